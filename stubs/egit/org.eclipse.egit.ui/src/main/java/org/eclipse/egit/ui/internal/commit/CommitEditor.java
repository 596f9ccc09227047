/*
 * Stand-in for EGit: an editor that shows a commit's id, author, date and full message.
 */
package org.eclipse.egit.ui.internal.commit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

public class CommitEditor extends EditorPart {

	public static final String ID = "org.eclipse.egit.ui.commitEditor";

	private Text text;

	/**
	 * Opens the commit in the active page.
	 */
	public static IEditorPart open(RepositoryCommit commit) throws PartInitException {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(commit, ID);
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof RepositoryCommit))
			throw new PartInitException("Not a commit: " + input);
		setSite(site);
		setInput(input);
		setPartName(input.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		RevCommit commit = ((RepositoryCommit) getEditorInput()).getRevCommit();
		PersonIdent author = commit.getAuthorIdent();
		// The commit appears as a single read-only text in this stub, whereas EGit's commit editor
		// is a form editor with several pages.
		text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		text.setText("commit " + commit.name() + "\nAuthor: " + author.getName() + " <" + author.getEmailAddress()
				+ ">\nDate: " + author.getWhen() + "\n\n" + commit.getFullMessage());
	}

	@Override
	public void setFocus() {
		text.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// read-only
	}

	@Override
	public void doSaveAs() {
		// read-only
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
