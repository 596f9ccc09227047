package com.hcl.egit.mergetool.core;

import com.hcl.egit.mergetool.ui.nls.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.egit.ui.internal.actions.MergeToolActionHandler;
import org.eclipse.egit.ui.internal.selection.SelectionUtils;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class MergeToolHandler extends MergeToolActionHandler {

	private File[] filesToEdit; // files to resolve in this merge tool
								// session
	private Repository repository; // repo where conflicts are located

	/**
	 * Opens one merge editor for each conflicting file that lies under the current selection.
	 */
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// nothing from an earlier run is opened again
		filesToEdit = new File[0];

		// get the selected files that the action hands on; in an editor's context menu, the
		// editor's file
		ISelection selection = getSelection();
		if (selection != null && selection instanceof IStructuredSelection) {
			IStructuredSelection strucSelection = (IStructuredSelection) selection;
			this.repository = SelectionUtils.getRepository(strucSelection);

			// find the conflicting files
			Git git = new Git(repository);
			Status status = null;
			Set<String> conflicting = null;
			try {
				status = git.status().call();
				// The Git wrapper is closed as soon as the status has been read.
				git.close();
				conflicting = status.getConflicting();
			} catch (NoWorkTreeException | GitAPIException e1) {
				e1.printStackTrace();
			}
			// A failed status call is treated as having no conflicts, so no editor opens.
			if (conflicting == null) {
				conflicting = Collections.emptySet();
			}
			// get the path selected like: /team/plant/package
			IPath[] path = getSelectedLocations();
			List<File> files = new ArrayList<>();

			// getDirectory() is the .git folder. Its parent is the work tree.
			File workTree = repository.getDirectory().getParentFile();
			// A single selection of the work tree itself stands for the whole repository, so
			// every conflict is opened.
			if (path.length == 1 && path[0].equals(IPath.fromFile(workTree))) {
				// add all files
				for (String conflict : conflicting) {
					files.add(new File(repository.getDirectory().getParent() + "/" + conflict));
				}
			} else {
				// filter by packages/files
				for (String conflictPath : conflicting) {
					// Each selected path is taken relative to the work tree, e.g. "/ws/team/plant/package"
					// with work tree "/ws/team" gives "plant/package", and the work tree itself the
					// empty path. A conflict matches the path itself or a folder above it, and is
					// added once even when it lies under two selected paths.
					for (IPath iPath : path) {
						// Get the path relative to the repository
						IPath relativePath = iPath.makeRelativeTo(IPath.fromFile(repository.getWorkTree()));

						// compare the conflict to the path
						if (relativePath.isPrefixOf(IPath.fromOSString(conflictPath))) {
							// add to list of files to edit
							files.add(new File(repository.getDirectory().getParent() + "/" + conflictPath));
							break;
						}
					}

				}
			}
			filesToEdit = files.toArray(new File[files.size()]);
		}

		for (File file : filesToEdit) {
			CompareConfiguration config = new CompareConfiguration();
			config.setLeftLabel(NLS.bind(Messages.PREVIEW, file.getName()));
			config.setRightLabel(NLS.bind(Messages.FINAL, file.getName()));
			config.setLeftEditable(false);
			// The left preview is read-only; only the right, final text can be edited.
			config.setRightEditable(true);

			CompareInput input = new CompareInput(file, config, repository);
			input.setTitle(NLS.bind(Messages.RESOLVING_FILE, file.getName()));

			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

			try {
				// This id must match the editor registered for this input.
				page.openEditor(input, "com.hcl.egit.mergetool.ui.editors.mergeeditor");
			} catch (PartInitException e) {
				e.printStackTrace();
			}

		}

		return null;
	}

	@Override
	public boolean isEnabled() {

		return super.isEnabled();
	}
}
