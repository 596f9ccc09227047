/*
 * Drives the merge tool end to end: builds git repositories whose merge left conflicts, opens
 * their work trees as workspace projects, runs the popup action on Project Explorer selections or
 * on editors, and checks which merge editors open, what their sides hold, and how Finish and Save
 * writes and stages the file. Runs that may open a modal dialog are started with later, and the
 * dialog is then answered from the test thread with answer; ui would block on such a run. Private
 * viewer fields are read by reflection through get.
 */
package com.hcl.egit.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hcl.egit.mergetool.core.CompareInput;
import com.hcl.egit.mergetool.core.CompareItem;
import com.hcl.egit.mergetool.core.actions.MergeToolAction;
import com.hcl.egit.mergetool.ui.dialogs.StagingHelpPage;
import com.hcl.egit.mergetool.ui.editors.MergeEditor;
import com.hcl.egit.mergetool.ui.nls.Messages;
import com.hcl.egit.mergetool.ui.views.MergeViewer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.internal.MergeSourceViewer;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jgit.api.Git;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

@SuppressWarnings("restriction")
public class MergeToolTest extends Fixtures {

	/**
	 * Merge editors are told apart from other open editors by comparing each editor reference's id
	 * with this.
	 */
	static final String EDITOR = "com.hcl.egit.mergetool.ui.editors.mergeeditor";

	/** A repository whose merge left conflicts in a.txt (two blocks), src/a/x.txt and src/ab.txt. */
	static Git conflicts(String name) throws Exception {
		Git git = init(name);
		write(git, "a.txt", "1\n2\n3\n4\n5\n6\n7\n");
		write(git, "src/a/x.txt", "x\n");
		write(git, "src/ab.txt", "y\n");
		commit(git, "base");
		git.branchCreate().setName("other").call();
		write(git, "a.txt", "1\nmine\n3\n4\n5\nmine\n7\n");
		write(git, "src/a/x.txt", "mine\n");
		write(git, "src/ab.txt", "mine\n");
		commit(git, "mine");
		git.checkout().setName("other").call();
		write(git, "a.txt", "1\ntheirs\n3\n4\n5\ntheirs\n7\n");
		write(git, "src/a/x.txt", "theirs\n");
		write(git, "src/ab.txt", "theirs\n");
		commit(git, "theirs");
		git.checkout().setName("master").call();
		git.merge().include(git.getRepository().findRef("other")).call();
		return git;
	}

	static List<CompareInput> mergeEditors() throws Exception {
		// Editor references are read in the UI thread; the cast expects each merge editor's input
		// to be a CompareInput.
		return ui(() -> {
			List<CompareInput> inputs = new ArrayList<>();
			for (IEditorReference editor : page().getEditorReferences())
				if (EDITOR.equals(editor.getId()))
					inputs.add((CompareInput) editor.getEditorInput());
			return inputs;
		});
	}

	static List<String> names(List<CompareInput> inputs) {
		List<String> names = new ArrayList<>();
		inputs.forEach(input -> names.add(input.getFile().getName()));
		// Sorting makes the comparison independent of the order in which the editors opened.
		names.sort(null);
		return names;
	}

	static String text(CompareItem item) throws Exception {
		return new String(item.getContents().readAllBytes());
	}

	/** Opens the merge editor on one file through the action and returns its viewer. */
	static MergeViewer open(IProject project, String path) throws Exception {
		// select waits until the explorer holds the file, since runAction with no selection
		// argument reads the page's current selection.
		select(project.getFile(path));
		return ui(() -> {
			runAction(MergeToolAction.ID);
			// The viewer is a private field of the editor, so it is read by reflection from the
			// editor the action just activated.
			return get(MergeEditor.class, page().getActiveEditor(), "viewer");
		});
	}

	static StyledText right(MergeViewer viewer) throws Exception {
		// fRight is a private field of TextMergeViewer; its widget holds the editable right side.
		MergeSourceViewer right = get(TextMergeViewer.class, viewer, "fRight");
		return right.getSourceViewer().getTextWidget();
	}

	/** Moves the mouse down the centre of the viewer and clicks the copy button over each change. */
	static void copyLeftToRight(MergeViewer viewer) throws Exception {
		Button copy = get(TextMergeViewer.class, viewer, "fLeftToRightButton");
		Composite center = copy.getParent();
		// Every second pixel down the middle of the centre column gets a mouse move, and the copy
		// button is clicked whenever it is visible after a move, so each change it shows for is
		// copied.
		for (int y = 0; y < center.getSize().y; y += 2) {
			Event move = new Event();
			move.x = center.getSize().x / 2;
			move.y = y;
			center.notifyListeners(SWT.MouseMove, move);
			if (copy.getVisible())
				click(copy);
		}
	}

	@Test
	public void mergeToolOpensOneEditorPerConflictingFileUnderTheSelection() throws Exception {
		// Sets the cached licence result, so the action runs without asking the licence library.
		licensed(true);
		// the work tree's name "app" also stands earlier in its location, in "happy", and names a
		// folder in it
		Git git = conflicts("happy/app");
		write(git, "app/notes.txt", "no conflict\n");
		IProject project = project(git);
		// The whole project is selected, so all three conflicting files open and notes.txt does
		// not.
		select(project);
		ui(() -> runAction(MergeToolAction.ID));
		List<CompareInput> inputs = mergeEditors();
		assertEquals(List.of("a.txt", "ab.txt", "x.txt"), names(inputs));
		CompareInput a = inputs.stream().filter(input -> input.getFile().getName().equals("a.txt")).findFirst().get();
		assertEquals(read(git, "a.txt"), text(a.getLeft()));
		assertTrue(text(a.getLeft()).contains("<<<<<<<"));
		assertEquals("1\n\n3\n4\n5\n\n7\n", text(a.getRight()));

		ui(() -> page().closeAllEditors(false));
		select(project.getFolder("src/a"));
		ui(() -> runAction(MergeToolAction.ID));
		assertEquals(List.of("x.txt"), names(mergeEditors()));

		ui(() -> page().closeAllEditors(false));
		// The file also lies in the selected folder, yet it gets only one editor.
		select(project.getFolder("src"), project.getFile("src/ab.txt"));
		ui(() -> runAction(MergeToolAction.ID));
		assertEquals(List.of("ab.txt", "x.txt"), names(mergeEditors()));

		ui(() -> page().closeAllEditors(false));
		// A project and a file inside it still give one editor per conflicting file, three in all.
		select(project, project.getFile("src/ab.txt"));
		ui(() -> runAction(MergeToolAction.ID));
		assertEquals(List.of("a.txt", "ab.txt", "x.txt"), names(mergeEditors()));

		ui(() -> page().closeAllEditors(false));
		// Folder app holds only notes.txt, which does not conflict, so no editor opens although
		// "app" also occurs in the location.
		select(project.getFolder("app"));
		ui(() -> runAction(MergeToolAction.ID));
		assertEquals(List.of(), names(mergeEditors()));
	}

	@Test
	public void mergeToolInATextEditorOpensThatFileIfItConflicts() throws Exception {
		licensed(true);
		Git git = conflicts("editor");
		write(git, "notes.txt", "no conflict\n");
		IProject project = project(git);
		// The editor's input is adapted to its file; notes.txt does not conflict, so no merge
		// editor opens.
		ui(() -> runAction(MergeToolAction.ID, IDE.openEditor(page(), project.getFile("notes.txt"))));
		assertTrue(mergeEditors().isEmpty());

		ui(() -> runAction(MergeToolAction.ID, IDE.openEditor(page(), project.getFile("src/ab.txt"))));
		assertEquals(List.of("ab.txt"), names(mergeEditors()));
	}

	@Test
	public void inconsistentMarkersOrAMissingFileGiveAnErrorAndNoEditor() throws Exception {
		licensed(true);
		Git git = conflicts("broken");
		// Removing every ">>>>>>>" line leaves conflict starts without ends.
		write(git, "a.txt", read(git, "a.txt").replaceAll(">>>>>>>.*\n", ""));
		IProject project = project(git);
		select(project.getFile("a.txt"));
		CompletableFuture<Boolean> run = later(() -> runAction(MergeToolAction.ID));
		answer(Messages.ERROR, IDialogConstants.OK_LABEL);
		// The failure of the action reaches the test as the future's ExecutionException, whose
		// cause carries the message.
		ExecutionException error = assertThrows(ExecutionException.class, run::get);
		assertEquals(Messages.INCONSISTENT_GIT_MARKINGS, error.getCause().getMessage());
		assertTrue(mergeEditors().isEmpty());

		// a conflicting file that is gone from the work tree cannot be read
		file(git, "src/a/x.txt").delete();
		select(project.getFolder("src/a"));
		CompletableFuture<Boolean> gone = later(() -> runAction(MergeToolAction.ID));
		answer(Messages.ERROR, IDialogConstants.OK_LABEL);
		// Only the failure is checked here, not its message.
		assertThrows(ExecutionException.class, gone::get);
		assertTrue(mergeEditors().isEmpty());
	}

	@Test
	public void unlicensedEditorDoesNotOpenItsViewer() throws Exception {
		// With the cached result false, the action logs the unlicensed error instead of opening
		// the viewer.
		licensed(false);
		IProject project = project(conflicts("unlicensed"));
		select(project.getFile("a.txt"));
		List<String> logged = logged(() -> runAction(MergeToolAction.ID));
		assertTrue(logged.contains(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE));
		assertFalse(ui(() -> page().getActiveEditor()) instanceof MergeEditor);
	}

	@Test
	public void rightSideIsEditedByNavigationAndCopy() throws Exception {
		licensed(true);
		IProject project = project(conflicts("m2"));
		MergeViewer viewer = open(project, "a.txt");
		ui(() -> {
			StyledText right = right(viewer);
			Composite editor = viewer.getControl().getParent();
			assertTrue(right.getEditable());
			// x of the selection is its start offset; Next must move it forward and Previous must
			// bring it back to the first conflict.
			int first = right.getSelection().x;
			click(button(editor, Messages.NEXT_CONFLICT));
			int second = right.getSelection().x;
			assertTrue(first + " < " + second, first < second);
			click(button(editor, Messages.PREVIOUS_CONFLICT));
			assertEquals(first, right.getSelection().x);
			String before = right.getText();
			copyLeftToRight(viewer);
			assertNotEquals(before, right.getText());
			// The left side holds the work-tree file, whose markers include "mine", so copying
			// puts that text on the right.
			assertTrue(right.getText().contains("mine"));
			return null;
		});
	}

	@Test
	public void finishAndSaveWritesAndStagesOnlyOnceAllConflictsAreResolved() throws Exception {
		licensed(true);
		Git git = conflicts("m3");
		IProject project = project(git);
		MergeViewer viewer = open(project, "a.txt");
		Composite editor = ui(() -> viewer.getControl().getParent());
		String before = read(git, "a.txt");

		// Saving before any copy asks for confirmation, then reports the merge as incomplete, and
		// leaves the file and its conflict state unchanged.
		later(() -> click(button(editor, Messages.FINISH_AND_SAVE)));
		answer(Messages.CONFIRM_SAVE, IDialogConstants.OK_LABEL);
		answer(Messages.MERGING_INCOMPLETE, IDialogConstants.OK_LABEL);
		assertEquals(before, read(git, "a.txt"));
		assertTrue(git.status().call().getConflicting().contains("a.txt"));

		String resolved = ui(() -> {
			copyLeftToRight(viewer);
			return right(viewer).getText();
		});
		// a file that cannot be written is reported and not staged
		file(git, "a.txt").delete();
		// A directory now stands at the file's path, so writing the result fails with an error
		// dialog.
		file(git, "a.txt").mkdir();
		later(() -> click(button(editor, Messages.FINISH_AND_SAVE)));
		answer(Messages.CONFIRM_SAVE, IDialogConstants.OK_LABEL);
		answer(Messages.ERROR, IDialogConstants.OK_LABEL);
		assertTrue(git.status().call().getConflicting().contains("a.txt"));

		file(git, "a.txt").delete();
		write(git, "a.txt", before);
		later(() -> click(button(editor, Messages.FINISH_AND_SAVE)));
		answer(Messages.CONFIRM_SAVE, IDialogConstants.OK_LABEL);
		// The conflict state is polled until staging has happened, after which the file holds the
		// right side's text and is staged as changed.
		waitFor(() -> !git.status().call().getConflicting().contains("a.txt"));
		assertEquals(resolved, read(git, "a.txt"));
		assertFalse(git.status().call().getConflicting().contains("a.txt"));
		assertTrue(git.status().call().getChanged().contains("a.txt"));
	}

	@Test
	public void finishAndSaveStagesTheFileOfAProjectInsideTheWorkTree() throws Exception {
		licensed(true);
		Git git = conflicts("m5");
		// the project is the folder src, so the other changes of the work tree lie in no project
		MergeViewer viewer = open(project(file(git, "src")), "ab.txt");
		Composite editor = ui(() -> viewer.getControl().getParent());
		ui(() -> {
			copyLeftToRight(viewer);
			return null;
		});
		later(() -> click(button(editor, Messages.FINISH_AND_SAVE)));
		answer(Messages.CONFIRM_SAVE, IDialogConstants.OK_LABEL);
		// Status paths are relative to the work tree, so the file shows as src/ab.txt although the
		// project is rooted at src.
		waitFor(() -> git.status().call().getChanged().contains("src/ab.txt"));
		assertTrue(git.status().call().getChanged().contains("src/ab.txt"));
	}

	@Test
	public void helpWizardPagesThroughItsSixPages() throws Exception {
		licensed(true);
		MergeViewer viewer = open(project(conflicts("m4")), "a.txt");
		later(() -> click(button(viewer.getControl().getParent(), Messages.HELP)));
		Shell help = shell(Messages.WIZARD_TITLE);
		ui(() -> {
			// Five presses of Next move from the first page to the sixth.
			for (int page = 1; page < 6; page++)
				click(button(help, IDialogConstants.NEXT_LABEL));
			// The shell's data is the wizard dialog; its last page must be the staging help page
			// before Finish is pressed.
			assertTrue(((WizardDialog) help.getData()).getCurrentPage() instanceof StagingHelpPage);
			return click(button(help, IDialogConstants.FINISH_LABEL));
		});
	}
}
