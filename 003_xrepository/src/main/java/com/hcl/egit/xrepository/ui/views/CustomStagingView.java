/*
 * Extends the EGit staging view so that one set of staged files and one commit message can be
 * committed to the current repository and then replayed into chosen other repositories or other
 * branches of that repository, with an optional push. The inherited view's private widgets (staged
 * and unstaged viewers, commit message component and text) are reached by reflection, and its own
 * commit buttons are hidden and replaced by this class's buttons. The Add Repositories and Add
 * Branches buttons snapshot the staged paths into addedFiles, note the current repository and open
 * a dialog of eligible targets; picking targets disables the staging viewers and enables the
 * commit buttons. A commit first makes the base commit on the UI thread, then a Job replays it
 * into the selected repositories and then the selected branches, and finally resetFields runs on
 * the display thread. stagedFilesChanged checks the snapshot against the live staging view before
 * each dialog and each commit.
 */
package com.hcl.egit.xrepository.ui.views;

import com.hcl.egit.xrepository.core.BranchContentProvider;
import com.hcl.egit.xrepository.core.LicenseChecker;
import com.hcl.egit.xrepository.core.RepositoryContentProvider;
import com.hcl.egit.xrepository.ui.dialogs.BranchListDialog;
import com.hcl.egit.xrepository.ui.dialogs.RepositoryTreeDialog;
import com.hcl.egit.xrepository.ui.nls.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.egit.core.Activator;
import org.eclipse.egit.core.RepositoryCache;
import org.eclipse.egit.core.RepositoryUtil;
import org.eclipse.egit.ui.internal.UIText;
import org.eclipse.egit.ui.internal.dialogs.CommitMessageArea;
import org.eclipse.egit.ui.internal.dialogs.CommitMessageComponent;
import org.eclipse.egit.ui.internal.dialogs.SpellcheckableMessageArea;
import org.eclipse.egit.ui.internal.staging.StagingEntry;
import org.eclipse.egit.ui.internal.staging.StagingView;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;

public class CustomStagingView extends StagingView {

	/**
	 * Buttons put into the inherited view's button area. The two commit buttons stay disabled
	 * until a target dialog returns OK, and resetFields disables them again.
	 */
	private Button addBranchesButton;
	private Button addRepositoriesButton;
	private Button commitButton;
	private Button commitAndPushButton;

	/**
	 * Repository whose staged files were snapshotted. The base commit and the branch replay act on
	 * it, and stagedFilesChanged replaces it when the view's current repository has changed.
	 */
	private Repository repository;

	/**
	 * Used with repositoryUtil by getAllRepositories to turn each configured repository directory
	 * into a Repository.
	 */
	private final RepositoryCache repositoryCache;

	private final RepositoryUtil repositoryUtil;
	/**
	 * Both viewers belong to the superclass and are copied here by reflection. They stay null
	 * until an add button has run, so resetFields checks them before calling
	 * setStagingViewsEnabled.
	 */
	private TreeViewer stagedViewer;
	private TreeViewer unstagedViewer;
	/**
	 * Cached lazily by getCommitMessage and read again by clearCommitMessage.
	 */
	private CommitMessageComponent component;
	/**
	 * Targets from the repository dialog. A cancelled dialog sets this to an array holding only
	 * the current repository, not to null.
	 */
	private Repository[] selectedRepos;
	/**
	 * Targets from the branch dialog; null after a cancelled dialog or a reset.
	 */
	private Ref[] selectedBranches;
	/**
	 * Snapshot of the staged paths, relative to the work tree. It is null before the first
	 * snapshot and after a reset, and the replay copies exactly these paths.
	 */
	private Set<String> addedFiles;
	/**
	 * True once a snapshot exists. It lets the add buttons reuse the snapshot while
	 * stagedFilesChanged reports no change.
	 */
	private boolean repositorySet = false;
	private SpellcheckableMessageArea commitMessageText;

	public CustomStagingView() {
		// The repository cache comes from the EGit core plug-in and the configured-repository list
		// from the EGit UI plug-in.
		repositoryCache = Activator.getDefault().getRepositoryCache();
		repositoryUtil = org.eclipse.egit.ui.Activator.getDefault().getRepositoryUtil();
	}

	@Override
	public void createPartControl(final Composite parent) {
		// The inherited controls must exist first, because prepareButtonComposite walks their tree
		// and setMinimumCommitMessageHeight reads the message area.
		super.createPartControl(parent);

		// add buttons
		Composite buttonCompositeContainer = prepareButtonComposite(parent);
		// The inherited button area gets a new layout of two equal columns, with no top margin.
		GridLayout gridLayout = new GridLayout(2, true);
		gridLayout.marginTop = 0;
		buttonCompositeContainer.setLayout(gridLayout);
		setMinimumCommitMessageHeight(parent);
		
		// Inner two-column grid. Row one holds Add Repositories and Add Branches, row two holds
		// Commit and Commit and Push. Left-column buttons align right and right-column buttons
		// align left, so each pair meets in the middle.
		Composite buttonComposite = new Composite(buttonCompositeContainer, SWT.NONE);
		GridData buttonCompositeData = new GridData(SWT.CENTER, SWT.FILL, true, true);
		buttonComposite.setLayoutData(buttonCompositeData);
		buttonComposite.setLayout(new GridLayout(2, true));

		GridData rightData = new GridData(SWT.RIGHT, SWT.FILL, true, false);
		GridData leftData = new GridData(SWT.LEFT, SWT.FILL, true, false);

		// Each button is 150 pixels wide.
		rightData.widthHint = 150;
		leftData.widthHint = 150;

		addRepositoriesButton = new Button(buttonComposite, SWT.PUSH);

		addRepositoriesButton.setText("Add Repositories...");
		addRepositoriesButton.setLayoutData(rightData);
		addBranchesButton = new Button(buttonComposite, SWT.PUSH);
		addBranchesButton.setText(Messages.ADD_BRANCHES);
		addBranchesButton.setLayoutData(leftData);
		commitButton = new Button(buttonComposite, SWT.PUSH);
		commitAndPushButton = new Button(buttonComposite, SWT.PUSH);
		// Committing is possible only after targets are chosen, so both commit buttons start
		// disabled.
		commitButton.setEnabled(false);
		commitAndPushButton.setEnabled(false);
		commitButton.setToolTipText(Messages.COMMIT_TOOLTIP);
		commitAndPushButton.setToolTipText(Messages.COMMIT_AND_PUSH_TOOLTIP);
		commitButton.setText(Messages.COMMIT);
		commitAndPushButton.setText(Messages.COMMIT_AND_PUSH);
		commitButton.setLayoutData(rightData);
		commitAndPushButton.setLayoutData(leftData);

		// Each icon is a classpath resource decoded into an Image on the parent's display.
		InputStream input = CustomStagingView.class
				.getResourceAsStream("/com/hcl/egit/xrepository/ui/icons/add.png");
		Image addIcon = new Image(parent.getDisplay(), input);
		addRepositoriesButton.setImage(addIcon);
		addRepositoriesButton.setToolTipText(Messages.ADD_REPOSITORIES_TOOLTIP);

		addRepositoriesButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// When the license check fails, a RuntimeException with the message is thrown and
				// the handler does nothing else.
				if (!LicenseChecker.isLicensed())
					throw new RuntimeException(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE);
				
				// An existing snapshot is reused only when the staged set is unchanged. Otherwise
				// the || evaluates initializeFilesAndRepository, which takes a new snapshot, or
				// shows an error and returns false when nothing is staged.
				if ((repositorySet && !stagedFilesChanged()) || initializeFilesAndRepository()) {
					Set<Repository> eligibleRepos = getEligibleRepos();
					// Assigned even when the dialog is cancelled; the result is then an array
					// holding just the current repository.
					selectedRepos = launchRepositoriesDialog(eligibleRepos, parent);
				}
			}
		});

		addBranchesButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!LicenseChecker.isLicensed())
					throw new RuntimeException(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE);
				
				if ((repositorySet && !stagedFilesChanged()) || initializeFilesAndRepository()) {
					Set<Ref> eligibleBranches = getEligibleBranches();
					selectedBranches = launchBranchesDialog(eligibleBranches, parent);
				}
			}
		});

		InputStream branchImgInput = CustomStagingView.class
				.getResourceAsStream("/com/hcl/egit/xrepository/ui/icons/branch_obj.gif");
		Image branchesImg = new Image(parent.getDisplay(), branchImgInput);
		addBranchesButton.setImage(branchesImg);

		commitButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!LicenseChecker.isLicensed())
					throw new RuntimeException(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE);
				
				// An empty message gets EGit's standard warning and nothing is committed.
				if (getCommitMessage().length() == 0) {
					MessageDialog.openWarning(getSite()
							.getShell(), UIText.CommitDialog_ErrorNoMessage, UIText.CommitDialog_ErrorMustEnterCommitMessage);
				}
				else {

					// The targets were checked against the snapshot, so a staged set that changed
					// since then stops the commit before anything is written.
					if (stagedFilesChanged()) {
						MessageDialog.openError(getSite().getShell(), Messages.ERROR, Messages.STAGED_FILES_CHANGED);
						return;
					}
					// The base commit runs on the UI thread, so its error dialog can open
					// directly.
					RevCommit commit = executeBaseCommit();
					// a failed base commit has been shown; nothing is replayed
					if (commit == null)
						return;
					// Repository replays run before branch replays, each advancing its own
					// SubMonitor slice of the 100 units started here.
					Job job = new Job(Messages.COMMITTING) {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							monitor.beginTask(Messages.COMMITTING, 100);
							if (selectedRepos != null && addedFiles != null)
								executeCommits(selectedRepos, commit, false, monitor);
							if (selectedBranches != null && addedFiles != null)
								executeCommits(selectedBranches, commit.getFullMessage(), false, monitor);
							// resetFields touches widgets, so it is posted to the display thread.
							// It runs after both replays have finished.
							Display.getDefault().asyncExec(new Runnable() {

								@Override
								public void run() {
									resetFields();
								}
							});
							monitor.done();
							return Status.OK_STATUS;
						}
					};
					job.schedule();
				}
			}
		});

		InputStream commitImgInput = CustomStagingView.class
				.getResourceAsStream("/com/hcl/egit/xrepository/ui/icons/commit.png");
		Image commitIcon = new Image(parent.getDisplay(), commitImgInput);
		commitButton.setImage(commitIcon);

		commitAndPushButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!LicenseChecker.isLicensed())
					throw new RuntimeException(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE);
				
				if (getCommitMessage().length() == 0) {
					MessageDialog.openWarning(getSite()
							.getShell(), UIText.CommitDialog_ErrorNoMessage, UIText.CommitDialog_ErrorMustEnterCommitMessage);
				}
				else {
					if (stagedFilesChanged()) {
						MessageDialog.openError(getSite().getShell(), Messages.ERROR, Messages.STAGED_FILES_CHANGED);
						return;
					}
					RevCommit commit = executeBaseCommit();
					if (commit == null)
						return;
					// Same sequence as Commit, with push set to true. The base commit itself is
					// pushed only when the current repository or current branch is among the
					// targets, because executeCommits pushes it in that case.
					Job job = new Job(Messages.COMMITTING_AND_PUSHING) {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							monitor.beginTask(Messages.COMMITTING_AND_PUSHING, 100);
							if (selectedRepos != null && addedFiles != null)
								executeCommits(selectedRepos, commit, true, monitor);
							if(selectedBranches != null)
								executeCommits(selectedBranches, commit.getFullMessage(), true, monitor);
							Display.getDefault().asyncExec(new Runnable() {

								@Override
								public void run() {
									resetFields();
								}
							});
							monitor.done();
							return Status.OK_STATUS;
						}
					};
					job.schedule();	
				}
			}
		});

		InputStream pushImgInput = CustomStagingView.class
				.getResourceAsStream("/com/hcl/egit/xrepository/ui/icons/push.png");
		Image pushIcon = new Image(parent.getDisplay(), pushImgInput);
		commitAndPushButton.setImage(pushIcon);
		// The reset button spans both columns below a 10-pixel separator that also spans both.
		GridData resetData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		resetData.horizontalSpan=2;
		resetData.grabExcessVerticalSpace=false;
		
		Label separator = new Label(buttonComposite,SWT.HORIZONTAL|SWT.SEPARATOR);
		GridData separatorData = new GridData(GridData.FILL_HORIZONTAL);
		separatorData.heightHint=10;
		separatorData.horizontalSpan=2;
		separatorData.grabExcessVerticalSpace=false;
		separator.setLayoutData(separatorData);
		Button resetButton = new Button(buttonComposite,SWT.PUSH);
		resetButton.setText("Reset Selections");
		resetButton.setLayoutData(resetData);
		InputStream resetImgInput= CustomStagingView.class.getResourceAsStream("/com/hcl/egit/xrepository/ui/icons/reset.gif");
		Image resetImg = new Image(parent.getDisplay(),resetImgInput);
		resetButton.setImage(resetImg);
		resetButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Drops the snapshot and the selections, clears the message, disables the commit
				// buttons and re-enables the staging viewers.
				resetFields();
			}
		});
		resetButton.setToolTipText(Messages.RESET_TOOLTIP);
	}

	private void setMinimumCommitMessageHeight(Composite parent){
		try {
			// getSuperclass() finds the field only while this class's direct superclass declares
			// it. On a reflection failure the trace is printed and the layout is left as it is.
			final Field messageTextField = this.getClass().getSuperclass().getDeclaredField("commitMessageText");
			messageTextField.setAccessible(true);
			CommitMessageArea text = (CommitMessageArea) messageTextField.get(this);
			GridData data = (GridData) text.getLayoutData();
			// Keeps the message area at least 150 pixels high once the extra buttons share the
			// space.
			data.minimumHeight = 150;
			text.setLayoutData(data);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e2) {
			e2.printStackTrace();
		}
	}

	private void resetFields() {
		// Returns the view to its state before any dialog. With repositorySet false, the next add
		// button takes a fresh snapshot.
		clearCommitMessage();
		addedFiles = null;
		selectedRepos = null;
		selectedBranches = null;
		commitButton.setEnabled(false);
		commitAndPushButton.setEnabled(false);
		repositorySet = false;
		if (stagedViewer != null && unstagedViewer != null)
			setStagingViewsEnabled(true);
	}

	private Set<String> getStagedFiles() {
		Set<String> stagedFiles = null;
		try {
			// The staged viewer is fetched on every call. All its items are selected so that
			// getSelection can read them, and the tree is left fully selected.
			final Field stagedField = this.getClass().getSuperclass().getDeclaredField("stagedViewer");
			stagedField.setAccessible(true);
			stagedViewer = (TreeViewer) stagedField.get(this);
			stagedViewer.getTree().selectAll();
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		TreeItem[] allFiles = stagedViewer.getTree().getSelection();
		// Returns null, not an empty set, when nothing is staged. Each item's StagingEntry
		// supplies a work-tree-relative path.
		if (allFiles.length > 0) {
			stagedFiles = new HashSet<>();
			for (TreeItem item : allFiles) {
				StagingEntry entry = (StagingEntry) item.getData();
				stagedFiles.add(entry.getPath());
			}
		}
		return stagedFiles;
	}

	// Finds the button area of the inherited staging view and hides its original controls.
	private Composite prepareButtonComposite(final Composite parent){
		// The child indexes follow the inherited view's widget layout. A different layout makes
		// these casts or indexes throw.
		final Form f = (Form) parent.getChildren()[1];
		final Composite c1 = (Composite) f.getChildren()[1];
		final SashForm sf1 = (SashForm) c1.getChildren()[0];
		final Composite c2 = (Composite) sf1.getChildren()[1];
		final Section s1 = (Section) c2.getChildren()[1];
		final Composite c3 = (Composite) s1.getChildren()[2];
		final Composite c4 = (Composite) c3.getChildren()[2];
		final Composite c5 = (Composite) c4.getChildren()[4];
		final Composite buttonComposite = (Composite) c5.getChildren()[2];
		for (Control control : buttonComposite.getChildren()) {
			// Hiding a control alone would keep its space, so a zero height hint also collapses
			// it.
			GridData nullData = new GridData(SWT.FILL, SWT.FILL, true, true);
			nullData.heightHint = 0;
			control.setLayoutData(nullData);
			control.setVisible(false);
		}
		return buttonComposite;
	}

	private String getCommitMessage() {
		try {
			// The component is fetched once and then cached. If reflection fails, null is
			// returned.
			if(this.component == null){
				final Field componentField = StagingView.class.getDeclaredField("commitMessageComponent");
				componentField.setAccessible(true);
				this.component = (CommitMessageComponent) componentField.get(this);
			}
			return component.getCommitMessage();
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void clearCommitMessage() {
		try {
			// Both fields are read again on every call, and both the text widget and the component
			// are cleared so they cannot disagree.
			final Field componentField = StagingView.class.getDeclaredField("commitMessageComponent");
			componentField.setAccessible(true);
			this.component = (CommitMessageComponent) componentField.get(this);
			final Field messageTextField = StagingView.class.getDeclaredField("commitMessageText");
			messageTextField.setAccessible(true);
			this.commitMessageText = (SpellcheckableMessageArea)messageTextField.get(this);
			commitMessageText.setText("");
			component.setCommitMessage("");
		} catch ( NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	private boolean initializeFilesAndRepository() {
		// The view's current repository becomes the one the snapshot and the base commit belong
		// to.
		repository = getCurrentRepository();
		try {
			// The unstaged viewer is fetched here because setStagingViewsEnabled needs both
			// viewers once a dialog returns OK.
			final Field unstagedField = this.getClass().getSuperclass().getDeclaredField("unstagedViewer");
			unstagedField.setAccessible(true);
			unstagedViewer = (TreeViewer) unstagedField.get(this);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		addedFiles = getStagedFiles();
		// With nothing staged, EGit's usual error is shown and false is returned, so no dialog
		// opens.
		if (addedFiles == null || addedFiles.size() == 0 ) {
			MessageDialog md = new MessageDialog(getSite().getShell(), UIText.StagingView_committingNotPossible, null, UIText.StagingView_noStagedFiles, MessageDialog.ERROR, new String[] { IDialogConstants.CLOSE_LABEL }, 0);
			md.open();
			return false;
		}
		repositorySet = true;
		return true;
	}

	/**
	 * Returns true when the staged set differs from the snapshot. Example: snapshot {a, b} and
	 * current {a, c} have equal sizes, but c is missing from the snapshot, so the result is true.
	 * If the current repository has been switched, the new one is adopted and true is returned
	 * without comparing, since the snapshot belongs to the old one. The snapshot must not be null
	 * here.
	 */
	private boolean stagedFilesChanged() {
		if (repository != getCurrentRepository()) {
			repository = getCurrentRepository();
			return true;
		}
		Set<String> currentFiles = getStagedFiles();
		// A null current set means nothing is staged now, so it counts as changed.
		if (currentFiles == null || currentFiles.size() != addedFiles.size()) {
			return true;
		}
		for (String fileName : currentFiles) {
			if (!addedFiles.contains(fileName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Commits the current repository first, staging again each staged file that is modified in the
	 * work tree since, so the commit holds the contents that are replayed; other modified and
	 * untracked files are not added. If status or commit fails, the error is shown and null is
	 * returned.
	 */
	private RevCommit executeBaseCommit(){
		String commitMessage = getCommitMessage();
		try {
			Git git = new Git(repository);
			org.eclipse.jgit.api.Status status = git.status().call();
			// getModified lists tracked files whose work-tree contents differ from the index. Only
			// paths in the snapshot are added again.
			for(String modified : status.getModified()){
				if (addedFiles.contains(modified))
					git.add().addFilepattern(modified).call();
			}
			// The commit takes the whole index, and stagedFilesChanged has just matched it against
			// the snapshot.
			RevCommit commit = git.commit().setMessage(commitMessage).call();
			git.close();
			return commit;
		} catch (NoWorkTreeException | GitAPIException e) {
			e.printStackTrace();
			MessageDialog.openError(getSite().getShell(), Messages.ERROR, e.getMessage());
			return null;
		}
	}

	private void executeCommits(Repository[] repositories,RevCommit commit, boolean push, IProgressMonitor monitor) {
		// Turns the snapshot into an indexed array so that source and destination files line up by
		// index.
		String[] addedFilesArray = Arrays.copyOf(addedFiles.toArray(), addedFiles.size(),
				String[].class);
		SubMonitor subMonitor = SubMonitor.convert(monitor,repositories.length);
		File[] files = new File[addedFiles.size()];
		for (int x = 0; x < addedFiles.size(); x++) {
			// The work tree is taken as the parent of the .git directory, in the current
			// repository and in each target.
			files[x] = new File(repository.getDirectory().getParent() + "/" + addedFilesArray[x]);
		}
		
		for (Repository repo : repositories) {
			monitor.setTaskName(Messages.COMMITTING_TO + repo.getWorkTree().getName());
			// The current repository already has the base commit. It is only pushed, and only when
			// push is true.
			if (repo != repository) {
				for (int x = 0; x < files.length; x++) {
					File destination = new File(
							repo.getDirectory().getParent() + "/" + addedFilesArray[x]);
					try {
						// A copy that fails, for example for a staged deletion with no source
						// file, is printed and skipped, and the target keeps its version.
						Files.copy(files[x].toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The target repository had no uncommitted changes when it was found eligible, so
				// its modified files should be the copied ones. Each of them is staged and
				// committed with the view's current message.
				String commitMessage = component.getCommitMessage();
				Git git = new Git(repo);
				try {
					org.eclipse.jgit.api.Status status = git.status().call();
					for (String modified : status.getModified()) {
						git.add().addFilepattern(modified).call();
					}
					git.commit().setMessage(commitMessage).call();
					if (push)
						git.push().call();
				} catch (NoWorkTreeException | GitAPIException e) {
					e.printStackTrace();
				}
				git.close();
			}
			else if(push){
				monitor.setTaskName(Messages.PUSHING_TO + repo.getWorkTree().getName());
				Git git = new Git(repo);
				try {
					git.push().call();
				} catch (GitAPIException e) {
					e.printStackTrace();
				}
				git.close();
			}
			// One unit of the per-repository progress is consumed for each target, whether or not
			// it succeeded.
			subMonitor.worked(1);
		}
	
		
	}

	private void executeCommits(Ref[] selectedBranches, String commitMessage, boolean push, IProgressMonitor monitor) {
		Git git = new Git(repository);
		SubMonitor subMonitor = SubMonitor.convert(monitor,selectedBranches.length);
		// A repository with no remote-tracking branches cannot be pushed.
		if(push && !isRemote(repository)){
			// This runs in the commit job, so the dialog is opened on the display thread. The
			// branches are still committed, but not pushed.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog md = new MessageDialog(getSite().getShell(), Messages.ERROR, null, "Cannot Push to Repository " + repository.getWorkTree().getName() + " because it is not connected to a remote repository", MessageDialog.ERROR, new String[] { IDialogConstants.CLOSE_LABEL }, 0);
					md.open();
				}
			});
			push = false;
		}
		String[] addedFilesArray = Arrays.copyOf(addedFiles.toArray(), addedFiles.size(),
				String[].class);

		try {
			// The branch checked out now is remembered so that it can be restored after the
			// replay.
			Ref currBranch = repository.findRef(repository.getBranch());
			File[] files = new File[addedFiles.size()];
			String[] fileContents = new String[addedFiles.size()];
			// The contents are read before any checkout, because each checkout overwrites these
			// work-tree files with the branch's versions.
			for (int x = 0; x < addedFiles.size(); x++) {
				files[x] = new File(repository.getDirectory().getParent() + "/" + addedFilesArray[x]);
				fileContents[x] = printFile(files[x]);

			}

			for (Ref ref : selectedBranches) {
				monitor.setTaskName(Messages.COMMITTING_TO + ref.getName());
				git.checkout().setName(ref.getName()).call();
				// The current branch already holds the base commit, so it is only pushed, if push
				// is true.
				if (!ref.getName().equals(currBranch.getName())) {
					for (int x = 0; x < files.length; x++) {
						// A file that could not be read, such as a staged deletion, is left as
						// the branch has it, as the repository replay leaves a file it cannot copy.
						if (fileContents[x] == null)
							continue;
						File destination = new File(
								repository.getDirectory().getParent() + "/" + addedFilesArray[x]);
						try {
							// PrintWriter encodes with the default charset that printFile decoded
							// with, so the text makes the round trip unchanged.
							PrintWriter writer = new PrintWriter(destination);
							writer.print(fileContents[x]);
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}

					org.eclipse.jgit.api.Status status = git.status().call();
					// other files that are modified in the work tree came along with the
					// checkout and are not part of the replay
					for (String modified : status.getModified()) {
						if (addedFiles.contains(modified))
							git.add().addFilepattern(modified).call();
					}
					git.commit().setMessage(commitMessage).call();
				}
				if (push) {
					monitor.setTaskName(Messages.PUSHING_TO + ref.getName());
					// The push runs while the target branch is checked out.
					git.push().call();
				}
				subMonitor.worked(1);
			}
			// Restores the original branch. A checkout conflict jumps to the handler below, which
			// stops the loop and skips this restore, and the conflict message is shown on the
			// display thread.
			git.checkout().setName(currBranch.getName()).setForceRefUpdate(true).call();
			git.close();
		} catch (final CheckoutConflictException e){
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog md = new MessageDialog(getSite().getShell(), Messages.CHECKOUT_CONFLICT, null,e.getMessage() , MessageDialog.ERROR, new String[] { IDialogConstants.CLOSE_LABEL }, 0);
					md.open();
				}
			});
		}
		catch (NoWorkTreeException | GitAPIException | IOException e) {
			// Other Git and I/O failures are only printed. The job still reports OK.
			e.printStackTrace();
		}
	}

	private String printFile(File file) {
		// Reads every byte and decodes it with the platform default charset. Returns null when the
		// file cannot be read, for example when it has been deleted.
		String path = file.getAbsolutePath();
		Charset encoding = Charset.defaultCharset();

		byte[] encoded = null;
		try {
			encoded = Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return new String(encoded, encoding);
	}

	private boolean isRemote(Repository repo) {
		Git git;
		try {
			git = new Git(repo);
			// Counts remote-tracking branches. A repository with a remote that has never been
			// fetched has none, so it counts as not remote. Errors also give false.
			int numRemoteBranches = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call().size();
			git.close();
			if(numRemoteBranches>0)
				return true;
			else
				return false;
		} catch (GitAPIException e1) {
			e1.printStackTrace();
			return false;
		}
		
	}
	private Repository[] launchRepositoriesDialog(Set<Repository> eligibleRepos, Composite parent) {
		// Repositories show their work-tree folder name and refs show their last path segment, for
		// example refs/heads/feature/x as x.
		LabelProvider labelProvider = new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Repository) {
					Repository repo = (Repository) element;
					return repo.getWorkTree().getName();
				} else if (element instanceof Ref) {
					Ref curr = (Ref) element;
					return curr.getName().substring(curr.getName().lastIndexOf("/") + 1);
				}
				return null;
			}
		};
		RepositoryTreeDialog dialog = new RepositoryTreeDialog(parent.getShell(), labelProvider, new RepositoryContentProvider(),repository);
		dialog.setTitle(Messages.SELECT_REPOSITORIES);
		Repository[] repoArray = new Repository[eligibleRepos.size()];

		dialog.setInput(eligibleRepos.toArray(repoArray));
		try {
			// The current repository and its current branch start out selected.
			dialog.setInitialSelections(new Object[] { repository, repository.findRef(repository.getBranch()) });
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			
			// The result must hold only Repository objects, or the typed copy throws.
			Repository[] selected = Arrays.copyOf(result, result.length, Repository[].class);
			setStagingViewsEnabled(false);
			setButtonsEnabled(true);
			return selected;
		}
		// On cancel the buttons and viewers are left as they were.
		return new Repository[] { repository };

	}
	
	private Ref[] launchBranchesDialog(Set<Ref> eligibleBranches,Composite parent) {
		LabelProvider labelProvider = new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Repository) {
					Repository repo = (Repository) element;
					return repo.getWorkTree().getName();
				} else if (element instanceof Ref) {
					Ref curr = (Ref) element;
					return curr.getName().substring(curr.getName().lastIndexOf("/") + 1);
				}
				return null;
			}
		};
		BranchListDialog dialog = null;
		try {
			// The dialog receives the current branch's ref.
			dialog = new BranchListDialog(parent.getShell(), labelProvider, new BranchContentProvider(),repository.findRef(repository.getBranch()));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		dialog.setTitle("Select branches from " + repository.getWorkTree().getName());
		Ref[] branchArray = new Ref[eligibleBranches.size()];

		eligibleBranches.toArray(branchArray);
		dialog.setInput(branchArray);
		try {
			dialog.setInitialSelections(new Object[] { repository.findRef(repository.getBranch()) });
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			// OK disables the staging viewers, so the snapshot cannot be changed behind the
			// selection, and enables the commit buttons.
			Ref[] selected = Arrays.copyOf(result, result.length, Ref[].class);
			setStagingViewsEnabled(false);
			setButtonsEnabled(true);
			return selected;
		}
		// On cancel, null makes the commit job skip the branch replay.
		return null;

		
	}
	private void setStagingViewsEnabled(boolean enabled) {
		// Both viewers must already be set. A control is changed only when its state differs.
		if (this.stagedViewer.getControl().getEnabled() != enabled)
			this.stagedViewer.getControl().setEnabled(enabled);
		if (this.unstagedViewer.getControl().getEnabled() != enabled)
			this.unstagedViewer.getControl().setEnabled(enabled);
	}

	private void setButtonsEnabled(boolean enabled) {
		if (this.commitButton.isEnabled() != enabled)
			this.commitButton.setEnabled(enabled);
		if (this.commitAndPushButton.isEnabled() != enabled)
			this.commitAndPushButton.setEnabled(enabled);
	}
	
	private Set<Repository> getEligibleRepos() {
		final Set<Repository> allRepositories = getAllRepositories();

		Set<Repository> eligibleRepositories = new HashSet<>();
		// The current repository is added directly, since isEligible(Repository) rejects the
		// current repository's own directory.
		eligibleRepositories.add(repository);
		for (Repository repo : allRepositories) {
			if (isEligible(repo))
				eligibleRepositories.add(repo);
		}
		return eligibleRepositories;
	}


	private Set<Ref> getEligibleBranches() {
		// An empty snapshot shows the no-staged-files error and returns null, as does a Git or I/O
		// failure below.
		if (addedFiles.size() == 0) {
			MessageDialog md = new MessageDialog(getSite().getShell(), UIText.StagingView_committingNotPossible, null, UIText.StagingView_noStagedFiles, MessageDialog.ERROR, new String[] { IDialogConstants.CLOSE_LABEL }, 0);
			md.open();
			return null;
		}
		Git git = new Git(repository);
		try {
			ListBranchCommand branchCmd = git.branchList();
			// branchList with no mode lists only local branches.
			List<Ref> branchRefs = branchCmd.call();
			Set<Ref> eligibleBranches = new HashSet<>();
			for (Ref branch : branchRefs) {
				if (isEligible(branch))
					eligibleBranches.add(branch);
			}
			// The current branch is always offered, so the base commit can be pushed even when no
			// other branch qualifies.
			if(!eligibleBranches.contains(repository.findRef(repository.getBranch()))){
				eligibleBranches.add(repository.findRef(repository.getBranch()));
			}
			git.close();
			return eligibleBranches;
		} catch ( GitAPIException | IOException e2) {
			e2.printStackTrace();
			git.close();
			return null;
		}
	}

	// A repository qualifies when it has no uncommitted changes to tracked files, contains every staged path and its HEAD versions match the current repository's.
	private boolean isEligible(Repository repo) {

		// The current repository is matched by the absolute path of its .git directory.
		if (repo.getDirectory().getAbsolutePath().equals(repository.getDirectory().getAbsolutePath()))
			return false;
		Git git = new Git(repo);
		
		try {
			org.eclipse.jgit.api.Status status = git.status().call();
			// Uncommitted changes to tracked files, in the index or the work tree, rule the
			// repository out. Untracked files do not, and a status failure is only printed.
			if(status.hasUncommittedChanges()){
				git.close();
				return false;
			}
		} catch (NoWorkTreeException | GitAPIException e1) {
			e1.printStackTrace();
		}
		git.close();
		RevWalk otherRepoWalk = new RevWalk(repo);
		ObjectId otherId;
		try {
			otherId = repo.resolve("HEAD");
			// A repository without a HEAD commit has no tree to compare, so it is ineligible.
			if (otherId == null) {
				otherRepoWalk.close();
				return false;
			}
			RevCommit otherLastCommit = otherRepoWalk.parseCommit(otherId);
			otherRepoWalk.close();
			RevTree tree = otherLastCommit.getTree();
			// The first pass rejects the repository cheaply when any snapshot path is missing from
			// its HEAD tree, before any content is loaded.
			for (String path : addedFiles) {
				TreeWalk filteredWalk = TreeWalk.forPath(repo, path, tree);
				 if (filteredWalk == null)
					return false;
			}
			// The second pass compares each blob with the current repository's HEAD version, that
			// is, the content before the base commit. For example, a.txt with identical bytes in
			// both passes, and one differing byte rejects the repository.
			for (String path : addedFiles) {
				TreeWalk filteredWalk = TreeWalk.forPath(repo, path, tree);
				ObjectId id = filteredWalk.getObjectId(0);
				ObjectLoader loader = repo.open(id);
				ByteArrayOutputStream otherStream = new ByteArrayOutputStream();
				loader.copyTo(otherStream);
				String otherContents = otherStream.toString();

				RevWalk repoWalk = new RevWalk(repository);
				RevCommit repositoryCommit = repoWalk.parseCommit(repository.resolve("HEAD"));
				TreeWalk repositoryFile = TreeWalk.forPath(repository, path, repositoryCommit.getTree());
				// a file that the current HEAD lacks, a new one, differs from the other's version
				if (repositoryFile == null) {
					repoWalk.close();
					return false;
				}
				ObjectLoader repositoryLoader = repository.open(repositoryFile.getObjectId(0));
				repoWalk.close();
				ByteArrayOutputStream repositoryStream = new ByteArrayOutputStream();
				repositoryLoader.copyTo(repositoryStream);
				String repositoryContents = repositoryStream.toString();
				if(!otherContents.equals(repositoryContents))
					return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	// A branch qualifies when none of the staged paths differ between it and the current branch.
	private boolean isEligible(Ref branch){
		Git git = new Git(repository);
		try {
			Ref headRef = repository.findRef(repository.getBranch());
			RevWalk rw = new RevWalk(repository);
			RevCommit headCommit = rw.parseCommit(headRef.getObjectId());
			RevCommit otherCommit = rw.parseCommit(branch.getObjectId());
			rw.markStart(headCommit);
			rw.markStart(otherCommit);
			rw.setRevFilter(RevFilter.MERGE_BASE);
			rw.sort(RevSort.COMMIT_TIME_DESC);
			ObjectReader reader = repository.newObjectReader();
			CanonicalTreeParser baseParser = new CanonicalTreeParser();
			baseParser.reset(reader, otherCommit.getTree());
			CanonicalTreeParser newParser = new CanonicalTreeParser();
			newParser.reset(reader, headCommit.getTree());
			// Diffs the branch's tree (old) against the current HEAD's tree (new). An entry whose
			// old path is in the snapshot rejects the branch. For example, with snapshot {a.txt},
			// a branch that differs only in b.txt qualifies.
			List<DiffEntry> diffs = git.diff().setOldTree(baseParser).setNewTree(newParser).call();
			git.close();
			rw.close();
			reader.close();
			if(diffs!=null && diffs.size()==0)
				return true;
			else if(diffs != null){
				for(DiffEntry diff : diffs){
					if(addedFiles.contains(diff.getOldPath()))
						return false;
				}
				return true;
			}
			else
				return false;

		} catch (GitAPIException | IOException e) {
			// A Git or I/O failure makes the branch ineligible.
			e.printStackTrace();
		}
		return false;
	}

	private Set<Repository> getAllRepositories() {
		final Set<Repository> repositories = new HashSet<>();
		// Each configured directory is looked up in EGit's cache. One that fails is printed and
		// left out, and the current repository may be in the result.
		for (String dir : repositoryUtil.getConfiguredRepositories()) {
			final File repoDir = new File(dir);
			try {
				final Repository repo = repositoryCache.lookupRepository(repoDir);
				repositories.add(repo);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return repositories;
	}

}
