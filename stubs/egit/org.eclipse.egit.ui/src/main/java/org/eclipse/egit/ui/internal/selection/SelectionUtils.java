/*
 * Stand-in for EGit: finds the repository of a selection.
 */
package org.eclipse.egit.ui.internal.selection;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.egit.core.Activator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class SelectionUtils {

	/**
	 * @return the repository of the first selected element's resource, or null
	 */
	public static Repository getRepository(IStructuredSelection selection) {
		IResource resource = selection == null ? null : Adapters.adapt(selection.getFirstElement(), IResource.class);
		if (resource == null || resource.getLocation() == null)
			return null;
		File gitDir = new FileRepositoryBuilder().findGitDir(resource.getLocation().toFile()).getGitDir();
		try {
			return gitDir == null ? null : Activator.getDefault().getRepositoryCache().lookupRepository(gitDir);
		} catch (IOException e) {
			return null;
		}
	}
}
