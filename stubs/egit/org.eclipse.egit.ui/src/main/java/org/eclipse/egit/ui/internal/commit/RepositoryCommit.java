/*
 * Stand-in for EGit: a commit of a repository, the input of the commit editor.
 */
package org.eclipse.egit.ui.internal.commit;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class RepositoryCommit implements IEditorInput {

	private final RevCommit commit;

	public RepositoryCommit(Repository repository, RevCommit commit) {
		// The repository argument is dropped here, whereas EGit's RepositoryCommit keeps it for
		// getRepository.
		this.commit = commit;
	}

	public RevCommit getRevCommit() {
		return commit;
	}

	@Override
	public String getName() {
		return commit.abbreviate(7).name() + " " + commit.getShortMessage();
	}

	@Override
	public String getToolTipText() {
		return commit.name();
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
