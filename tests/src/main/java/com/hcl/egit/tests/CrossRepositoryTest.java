/*
 * UI tests of the cross-repository staging view. Before each test they build a bare remote, a
 * clone named base with extra branches, and two other repositories, same and differs. They then
 * stage a change in base and open the view on it. Each test drives the view's buttons and the
 * dialogs they open from the UI thread, then checks branch heads and file contents directly
 * through JGit. The view's private stagedViewer and commitMessageText fields are read by
 * reflection on StagingView.
 */
package com.hcl.egit.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hcl.egit.xrepository.ui.nls.Messages;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.egit.ui.internal.UIText;
import org.eclipse.egit.ui.internal.dialogs.CommitMessageArea;
import org.eclipse.egit.ui.internal.staging.StagingView;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("restriction")
public class CrossRepositoryTest extends Fixtures {

	static final String VIEW = "com.hcl.egit.xrepository.ui.views.CustomStagingView";
	static final String ADD_REPOSITORIES = "Add Repositories...";
	/**
	 * Gives each test its own name prefix, x1 for the first test and x2 for the next, so no
	 * repository, directory or project name is shared between tests.
	 */
	static int run;

	String name;
	Git remote, base, same, differs;
	IViewPart view;

	/**
	 * base, a clone of the bare remote, with branch feature (as master) and diverged (shared.txt
	 * differs); same holds shared.txt as base does, differs holds other content. shared.txt is
	 * changed and staged in base, and the view is open on base. base also tracks notes.txt.
	 */
	@Before
	public void openViewWithAStagedFile() throws Exception {
		name = "x" + ++run;
		Git seed = init(name + "-seed");
		write(seed, "shared.txt", "one\n");
		write(seed, "notes.txt", "notes\n");
		commit(seed, "base");
		// base is cloned from the bare remote rather than from seed, so its origin is a repository
		// that a push can reach.
		remote = Git.cloneRepository().setBare(true).setURI(seed.getRepository().getDirectory().toURI().toString())
				.setDirectory(dir(name + "-remote.git")).call();
		base = Git.cloneRepository().setURI(remote.getRepository().getDirectory().toURI().toString())
				.setDirectory(dir(name + "-base")).call();
		// feature is created at master's commit, so it holds shared.txt as "one". diverged gets
		// "two", and the work tree then returns to master.
		base.branchCreate().setName("feature").call();
		base.checkout().setCreateBranch(true).setName("diverged").call();
		write(base, "shared.txt", "two\n");
		commit(base, "diverged");
		base.checkout().setName("master").call();
		same = init(name + "-same");
		write(same, "shared.txt", "one\n");
		commit(same, "same");
		differs = init(name + "-differs");
		write(differs, "shared.txt", "other\n");
		commit(differs, "differs");
		project(same);
		project(differs);
		// Only base's project is selected, so the view opens on base, while same and differs are
		// projects the view can offer as targets.
		select(project(base));
		// The staged change to shared.txt is the one the view commits and replays into the other
		// repositories and branches.
		write(base, "shared.txt", "changed\n");
		base.add().addFilepattern("shared.txt").call();
		view = ui(() -> page().showView(VIEW));
		reload();
	}

	@After
	public void hideView() throws Exception {
		ui(() -> {
			page().hideView(view);
			return null;
		});
	}

	/** The view's visible button with this text. Call it in the UI thread. */
	static Button button(String text) {
		return button(page().getWorkbenchWindow().getShell(), text);
	}

	/** Reads the staged files again, as the view does when it gets the focus. */
	void reload() throws Exception {
		ui(() -> {
			view.setFocus();
			return null;
		});
	}

	/** Selects the project of this repository, which the view then shows. */
	void switchTo(Git git) throws Exception {
		// The project is looked up by the name of the repository's work-tree folder, for example
		// x3-same for same in the third test.
		select(ResourcesPlugin.getWorkspace().getRoot().getProject(git.getRepository().getWorkTree().getName()));
		reload();
	}

	boolean stagingEnabled() throws Exception {
		// The staged list is read through the view's private stagedViewer field. Its enabled state
		// shows whether target choices are pending, because choosing targets disables it.
		return ui(() -> ((TreeViewer) get(StagingView.class, view, "stagedViewer")).getControl().getEnabled());
	}

	void message(String message) throws Exception {
		ui(() -> {
			((CommitMessageArea) get(StagingView.class, view, "commitMessageText")).setText(message);
			return null;
		});
	}

	/** Opens the dialog by this button, checks the items with these texts and confirms. */
	List<String> choose(String button, String title, String... check) throws Exception {
		// The click opens a modal dialog, so it is queued instead of awaited, and the dialog is
		// then found by its title.
		later(() -> click(button(button)));
		Shell dialog = shell(title);
		return ui(() -> {
			Tree tree = findAll(dialog, Tree.class).get(0);
			List<String> items = new ArrayList<>();
			for (TreeItem item : tree.getItems()) {
				items.add(item.getText());
				if (List.of(check).contains(item.getText())) {
					// setChecked alone sends no event, so a Selection event with detail CHECK is
					// sent by hand for the dialog's check listeners to see.
					item.setChecked(true);
					Event event = new Event();
					event.item = item;
					event.detail = SWT.CHECK;
					tree.notifyListeners(SWT.Selection, event);
				}
			}
			// Every item's text is returned, checked or not, sorted so that the assertions do not
			// depend on the dialog's order.
			items.sort(null);
			click(button(dialog, IDialogConstants.OK_LABEL));
			return items;
		});
	}

	static RevCommit head(Repository repository, String branch) throws Exception {
		return repository.parseCommit(repository.resolve(branch));
	}

	static String content(Repository repository, RevCommit commit, String path) throws Exception {
		TreeWalk walk = TreeWalk.forPath(repository, path, commit.getTree());
		return new String(repository.open(walk.getObjectId(0)).getBytes());
	}

	@Test
	public void viewShowsItsButtonsInPlaceOfTheCommitButtons() throws Exception {
		// Only the four lookups are the check here; the list they build is never compared with
		// anything.
		ui(() -> List.of(button(ADD_REPOSITORIES), button(Messages.ADD_BRANCHES), button(Messages.COMMIT_AND_PUSH),
				button("Reset Selections")));
		assertFalse(ui(() -> button(Messages.COMMIT).isEnabled()));
		// EGit's own Commit and Push... button may still exist among the shell's widgets, but none
		// of its instances may be visible.
		assertTrue(ui(() -> findAll(page().getWorkbenchWindow().getShell(), Button.class).stream()
				.filter(b -> b.getText().equals("Commit and Push...")).noneMatch(Button::isVisible)));
	}

	@Test
	public void unlicensedAddRepositoriesIsRefused() throws Exception {
		licensed(false);
		List<String> logged = logged(() -> click(button(ADD_REPOSITORIES)));
		assertTrue(logged.toString(), logged.contains(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE));
		// Only the workbench window's shell is visible, so refusing the licence opened no dialog.
		assertEquals(1, (int) ui(() -> visibleShells().size()));
	}

	@Test
	public void commitReplaysTheStagedFileIntoTheChosenRepositoriesAndBranches() throws Exception {
		licensed(true);
		// notes.txt is changed but not staged, so the later checks can prove that only staged
		// changes are committed.
		write(base, "notes.txt", "not staged\n");
		// differs is not offered because its committed shared.txt is "other", while base's is
		// "one". same is offered because its shared.txt matches base's.
		assertEquals(List.of(name + "-base", name + "-same"),
				choose(ADD_REPOSITORIES, Messages.SELECT_REPOSITORIES, name + "-same"));
		// Once targets are chosen, the staged list is disabled and Commit becomes enabled.
		assertFalse(stagingEnabled());
		assertTrue(ui(() -> button(Messages.COMMIT).isEnabled()));
		// diverged is not offered because its shared.txt is "two". feature and master both hold
		// "one", as base's master does.
		assertEquals(List.of("feature", "master"),
				choose(Messages.ADD_BRANCHES, "Select branches from " + name + "-base", "feature"));

		RevCommit before = head(base.getRepository(), "master");
		later(() -> click(button(Messages.COMMIT)));
		// With an empty message, the commit is refused with EGit's no-message dialog and master
		// keeps its head.
		answer(UIText.CommitDialog_ErrorNoMessage, IDialogConstants.OK_LABEL);
		assertEquals(before, head(base.getRepository(), "master"));

		message("cross commit");
		ui(() -> click(button(Messages.COMMIT)));
		// The commit completes off the UI thread, so the test waits for the last branch to carry
		// the message.
		waitFor(() -> head(base.getRepository(), "feature").getFullMessage().equals("cross commit"));
		for (RevCommit commit : List.of(head(base.getRepository(), "master"), head(base.getRepository(), "feature"),
				head(same.getRepository(), "master"))) {
			assertEquals("cross commit", commit.getFullMessage());
		}
		assertEquals("changed\n", content(base.getRepository(), head(base.getRepository(), "feature"), "shared.txt"));
		assertEquals("changed\n", content(same.getRepository(), head(same.getRepository(), "master"), "shared.txt"));
		// differs was never chosen, so its shared.txt keeps its own content.
		assertEquals("other\n", content(differs.getRepository(), head(differs.getRepository(), "master"), "shared.txt"));
		// the change that was not staged is in no commit and stays in the work tree
		assertEquals("notes\n", content(base.getRepository(), head(base.getRepository(), "feature"), "notes.txt"));
		assertEquals("not staged\n", read(base, "notes.txt"));
		assertTrue(base.status().call().getModified().contains("notes.txt"));
		waitFor(() -> stagingEnabled());
		assertTrue(stagingEnabled());
		assertFalse(ui(() -> button(Messages.COMMIT).isEnabled()));

		// the view has reloaded: nothing is staged any more, so nothing is offered to commit again
		assertEquals(0, (int) ui(() -> ((TreeViewer) get(StagingView.class, view, "stagedViewer")).getTree().getItemCount()));
		later(() -> click(button(ADD_REPOSITORIES)));
		// With nothing left staged, Add Repositories answers with EGit's "Committing not possible"
		// dialog instead of a choice.
		answer(UIText.StagingView_committingNotPossible, IDialogConstants.CLOSE_LABEL);
		assertFalse(ui(() -> button(Messages.COMMIT).isEnabled()));
	}

	@Test
	public void aRepositoryWithUncommittedChangesIsNotOffered() throws Exception {
		licensed(true);
		write(same, "notes.txt", "notes\n");
		commit(same, "notes");
		write(same, "notes.txt", "not committed\n");
		// same is dropped from the offer while its notes.txt has an uncommitted change, leaving
		// only base.
		assertEquals(List.of(name + "-base"), choose(ADD_REPOSITORIES, Messages.SELECT_REPOSITORIES));
	}

	@Test
	public void aStagedNewFileThatOnlyAnotherRepositoryHoldsKeepsItOut() throws Exception {
		licensed(true);
		write(same, "new.txt", "new\n");
		commit(same, "new");
		write(base, "new.txt", "new\n");
		base.add().addFilepattern("new.txt").call();
		reload();
		// base's staged new.txt is absent from base's own commit, so same, which already holds
		// new.txt, is left out of the offer.
		assertEquals(List.of(name + "-base"), choose(ADD_REPOSITORIES, Messages.SELECT_REPOSITORIES));
	}

	@Test
	public void commitIsRefusedOnceTheStagedFilesOrTheRepositoryChanged() throws Exception {
		licensed(true);
		choose(ADD_REPOSITORIES, Messages.SELECT_REPOSITORIES, name + "-same");
		message("late");
		RevCommit baseHead = head(base.getRepository(), "master");
		RevCommit sameHead = head(same.getRepository(), "master");
		// Staging late.txt after the targets were chosen changes the staged set, so the next
		// commit is refused with an error.
		write(base, "late.txt", "late\n");
		base.add().addFilepattern("late.txt").call();
		reload();
		later(() -> click(button(Messages.COMMIT)));
		answer(Messages.ERROR, IDialogConstants.OK_LABEL);

		// the view turns to same, where another file is staged
		write(same, "solo.txt", "solo\n");
		same.add().addFilepattern("solo.txt").call();
		switchTo(same);
		later(() -> click(button(Messages.COMMIT)));
		answer(Messages.ERROR, IDialogConstants.OK_LABEL);
		// This empty UI task runs only after the work queued before it, so both heads are checked
		// once the refused commits have been handled.
		ui(() -> null);
		assertEquals(baseHead, head(base.getRepository(), "master"));
		assertEquals(sameHead, head(same.getRepository(), "master"));
	}

	@Test
	public void aRejectedBaseCommitIsShownAndNothingIsReplayed() throws Exception {
		licensed(true);
		File hook = new File(base.getRepository().getDirectory(), "hooks/pre-commit");
		hook.getParentFile().mkdirs();
		// A pre-commit hook that exits with 1 makes the commit in base fail, and the test checks
		// that same then receives nothing.
		Files.writeString(hook.toPath(), "#!/bin/sh\nexit 1\n");
		hook.setExecutable(true);
		choose(ADD_REPOSITORIES, Messages.SELECT_REPOSITORIES, name + "-same");
		message("rejected");
		RevCommit sameHead = head(same.getRepository(), "master");
		later(() -> click(button(Messages.COMMIT)));
		answer(Messages.ERROR, IDialogConstants.OK_LABEL);
		assertEquals(sameHead, head(same.getRepository(), "master"));
	}

	@Test
	public void aStagedDeletionStillLetsTheBranchesBeCommitted() throws Exception {
		licensed(true);
		base.rm().addFilepattern("shared.txt").call();
		reload();
		choose(Messages.ADD_BRANCHES, "Select branches from " + name + "-base", "feature");
		message("deleted");
		ui(() -> click(button(Messages.COMMIT)));
		waitFor(() -> head(base.getRepository(), "feature").getFullMessage().equals("deleted"));
		assertEquals("deleted", head(base.getRepository(), "feature").getFullMessage());
		// Committing to feature leaves base checked out on master.
		assertEquals("master", base.getRepository().getBranch());
	}

	@Test
	public void commitAndPushWithoutARemoteStillCommitsTheBranches() throws Exception {
		licensed(true);
		same.branchCreate().setName("side").call();
		write(same, "shared.txt", "two\n");
		same.add().addFilepattern("shared.txt").call();
		switchTo(same);
		choose(Messages.ADD_BRANCHES, "Select branches from " + name + "-same", "side");
		message("no remote");
		// same has no remote, so the push part fails with an error dialog, while side still gets
		// the commit and same stays on master.
		ui(() -> click(button(Messages.COMMIT_AND_PUSH)));
		answer(Messages.ERROR, IDialogConstants.CLOSE_LABEL);
		waitFor(() -> head(same.getRepository(), "side").getFullMessage().equals("no remote"));
		assertEquals("two\n", content(same.getRepository(), head(same.getRepository(), "side"), "shared.txt"));
		assertEquals("master", same.getRepository().getBranch());
	}

	@Test
	public void commitAndPushPushesToTheRemote() throws Exception {
		licensed(true);
		// No repository is checked, so base alone is committed and then pushed, and the remote's
		// master must end on base's new head.
		choose(ADD_REPOSITORIES, Messages.SELECT_REPOSITORIES);
		message("pushed commit");
		ui(() -> click(button(Messages.COMMIT_AND_PUSH)));
		waitFor(() -> head(remote.getRepository(), "master").getFullMessage().equals("pushed commit"));
		assertEquals(head(base.getRepository(), "master"), head(remote.getRepository(), "master"));
	}

	@Test
	public void resetSelectionsClearsTheMessageAndTheChoices() throws Exception {
		licensed(true);
		choose(ADD_REPOSITORIES, Messages.SELECT_REPOSITORIES, name + "-same");
		message("not yet");
		ui(() -> click(button("Reset Selections")));
		// Reset clears the message and the chosen targets, which also re-enables the staged list
		// and disables Commit.
		assertEquals("", ui(() -> ((CommitMessageArea) get(StagingView.class, view, "commitMessageText")).getText()));
		assertTrue(stagingEnabled());
		assertFalse(ui(() -> button(Messages.COMMIT).isEnabled()));
	}
}
