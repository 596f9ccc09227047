/*
 * Workbench action that reads the stash list of the repository behind the current selection and
 * shows it in StashSearchDialog. If the dialog closes with OK, the stash the user picked is opened
 * in the commit editor. A single Git handle serves the whole run and is closed both on the early
 * return after a failed stash read and at the end.
 */
package com.hcl.egit.stashsearch.core.actions;

import com.hcl.egit.stashsearch.ui.dialogs.StashSearchDialog;
import com.hcl.egit.stashsearch.ui.nls.Messages;

import java.util.Collection;

import org.eclipse.egit.ui.internal.commit.CommitEditor;
import org.eclipse.egit.ui.internal.commit.RepositoryCommit;
import org.eclipse.egit.ui.internal.selection.SelectionUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class SearchAction implements IActionDelegate {

	/**
	 * Public constant-style identifier for this action; it is an instance field and is not read in
	 * this class.
	 */
	public final String ID = "com.hcl.egit.stashSearch.core.actions.searchaction"; //$NON-NLS-1$
	RevCommit[] stashedCommits;

	@Override
	public void run(IAction action) {
		// The selection is read from the active page rather than from selectionChanged, which
		// ignores its argument.
		final ISelection selection = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().getSelection();
		if ((selection != null) && (selection instanceof IStructuredSelection)) {
			final IStructuredSelection strucSelection = (IStructuredSelection) selection;

			Repository repository = SelectionUtils.getRepository(strucSelection);
			Git git = new Git(repository);
			Collection<RevCommit> stashes = null;
			try {
				stashes = git.stashList().call();
			} catch (final GitAPIException e) {
				e.printStackTrace();
				// the stashes cannot be read, so there is nothing to search
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						NLS.bind(Messages.DIALOG_TITLE, repository.getWorkTree().getName()), e.getMessage());
				git.close();
				return;
			}

			// Stash commits are handed to the dialog in the order the stash list returned them.
			stashedCommits = stashes.toArray(new RevCommit[stashes.size()]);

			final Shell shell = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell();

			StashSearchDialog dialog = new StashSearchDialog(shell, repository, stashedCommits);
			// OK is reached through okPressed, which the dialog calls on a double-click because
			// its OK button is hidden.
			if (dialog.open() == Dialog.OK) {
				final RevCommit result = dialog.getCurrentSelection();
				try {
					final RepositoryCommit repositoryCommit = new RepositoryCommit(
							repository, result);
					CommitEditor.open(repositoryCommit);
				} catch (final PartInitException e) {
					e.printStackTrace();
				}
			}
			git.close();
		}
	}

	/**
	 * Left empty because run reads the workbench selection itself.
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}
}
