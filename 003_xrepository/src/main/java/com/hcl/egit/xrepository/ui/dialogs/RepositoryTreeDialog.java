/*
 * Shows repositories and their branch refs as a checked tree in which the base repository and its
 * current branch stay fixed. setInput uses isRemote to record which repositories have
 * remote-tracking branches. The push-only checkbox adds or removes a filter that hides the other
 * repositories. A selection listener keeps parent and child check states in step: checking a
 * branch checks its repository, unchecking the last checked branch unchecks it, and checking a
 * repository selects only its current branch.
 */
package com.hcl.egit.xrepository.ui.dialogs;

import com.hcl.egit.xrepository.core.LicenseChecker;
import com.hcl.egit.xrepository.ui.nls.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;

public class RepositoryTreeDialog extends CheckedTreeSelectionDialog {

	private Repository baseRepo;
	private Repository[] repos;
	private ViewerFilter remoteFilter;
	private List<Repository> remoteRepos;

	public RepositoryTreeDialog(Shell shell, ILabelProvider labelProvider,
			ITreeContentProvider contentProvider, Repository baseRepo) {
		super(shell, labelProvider, contentProvider);
		if (!LicenseChecker.isLicensed()) {
			throw new RuntimeException(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE);
		}
		this.baseRepo = baseRepo;
		this.remoteRepos = new ArrayList<Repository>();
	}

	@Override
	public Control createDialogArea(Composite parent) {
		// Created before super.createDialogArea, so the checkbox comes ahead of the tree among the
		// parent's children.
		final Button showPushOnly = new Button(parent, SWT.CHECK);
		super.createDialogArea(parent);
		// Grayed marks the base repository as fixed; the listener below reverts any check change
		// on it.
		getTreeViewer().setGrayed(baseRepo, true);

		GridData data = new GridData(SWT.BOTTOM, SWT.CENTER, true, false);
		data.horizontalIndent = 10;
		data.verticalIndent = 10;
		showPushOnly.setLayoutData(data);
		super.setEmptyListMessage(Messages.NO_ELIGIBLE_REPOSITORIES);
		getTreeViewer().expandAll();
		try {
			getTreeViewer().setGrayed(baseRepo.findRef(baseRepo.getBranch()), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		getTreeViewer().getTree().addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				if (e.detail == SWT.CHECK) {
					// Toggling the check back undoes the click, so the base repository and its
					// current branch keep their state; matching is by identity, so findRef must
					// return the same Ref object the tree holds.
					if (e.item.getData() == baseRepo) {
						TreeItem item = (TreeItem) e.item;
						item.setChecked(!item.getChecked());
					} else {
						try {
							if (e.item.getData() == baseRepo.findRef(baseRepo.getBranch())) {
								TreeItem item = (TreeItem) e.item;
								item.setChecked(!item.getChecked());
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// A branch change updates its repository: checking a branch checks the
						// parent, and unchecking one clears the parent unless another sibling is
						// still checked.
						if (e.item.getData() instanceof Ref) {
							TreeItem item = (TreeItem) e.item;
							TreeItem parent = item.getParentItem();
							if (item.getChecked() && parent.getChecked() == false) {
								parent.setChecked(true);
							} else if (item.getChecked() == false) {
								// Example: with branches a and b checked, unchecking a clears the
								// parent, then the loop sees b still checked and sets the parent
								// again.
								parent.setChecked(false);
								for (TreeItem child : parent.getItems()) {
									if (child.getChecked()) {
										parent.setChecked(true);
									}
								}
							}
						} else if (e.item.getData() instanceof Repository) {
							Repository repository = (Repository) e.item.getData();
							TreeItem item = (TreeItem) e.item;
							// Checking a repository selects only its current branch and clears the
							// rest; if findRef fails, currBranch stays null and every child is
							// cleared.
							if (item.getChecked()) {
								Ref currBranch = null;
								try {
									currBranch = repository.findRef(repository.getBranch());
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								for (TreeItem child : item.getItems()) {
									Ref ref = (Ref) child.getData();
									if (ref == currBranch)
										child.setChecked(true);
									else
										child.setChecked(false);
								}
							} else {
								// Unchecking a repository clears all of its branches.
								for (TreeItem child : item.getItems()) {
									child.setChecked(false);
								}
							}
						}
					}
				}
			}
		});

		// Keeps only repositories found by isRemote when input was set; a branch stays with its
		// repository.
		remoteFilter = new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElem, Object elem) {
				if (!(elem instanceof Repository))
					return true;
				Repository repo = (Repository) elem;
				if (remoteRepos == null)
					return false;
				if (remoteRepos.contains(repo))
					return true;
				return false;
			}
		};
		showPushOnly.setText(Messages.SHOW_PUSH_ONLY);
		showPushOnly.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = ((Button) e.widget);
				// Adding the filter hides repositories without remote branches; removing it shows
				// every input repository again.
				if (button.getSelection()) {
					getTreeViewer().addFilter(remoteFilter);
				} else {
					getTreeViewer().removeFilter(remoteFilter);
				}
			}

		});
		try {
			// The base repository's current branch starts checked, and the listener keeps it that
			// way.
			getTreeViewer().setChecked(baseRepo.findRef(baseRepo.getBranch()), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return parent;
	}

	/**
	 * Lists branches in REMOTE mode and counts them; a repository with at least one
	 * remote-tracking branch counts as remote, and a GitAPIException yields false.
	 */
	private boolean isRemote(Repository repo) {
		try {
			Git git = new Git(repo);
			int numRemoteBranches = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call().size();
			git.close();
			if (numRemoteBranches > 0) {
				return true;
			}
			return false;
		} catch (GitAPIException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void setInput(Object input) {
		super.setInput(input);
		// Input must be a Repository array because it is cast here; repos keeps the first input,
		// and each repository with remote branches is appended to remoteRepos for the push-only
		// filter.
		if (repos == null)
			this.repos = (Repository[]) input;
		for (Repository repo : repos) {
			if (isRemote(repo)) {
				remoteRepos.add(repo);
			}
		}
	}

}
