/*
 * Runs the stash search action inside a live workbench and checks its dialog, using the Fixtures
 * helpers to build repositories, select projects and run code on the UI thread. The stash helper
 * gives each stash a distinct committer time so the stashes have a known order. The filter and
 * filterBy helpers change the dialog's inputs, fire the events the dialog listens for and read
 * back the table rows. The action is started through later, which lets the test find the dialog's
 * shell by its title and drive it.
 */
package com.hcl.egit.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.hcl.egit.stashsearch.ui.dialogs.StashSearchDialog;
import com.hcl.egit.stashsearch.ui.nls.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.eclipse.egit.ui.internal.commit.RepositoryCommit;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

@SuppressWarnings("restriction")
public class StashSearchTest extends Fixtures {

	static final String ACTION = "com.hcl.egit.stashSearch.core.actions.searchaction";

	/**
	 * pathsAndContents is read in pairs of path and content, so it must hold an even count.
	 */
	static void stash(Git git, String message, String committer, int minute, String... pathsAndContents)
			throws Exception {
		for (int i = 0; i < pathsAndContents.length; i += 2)
			write(git, pathsAndContents[i], pathsAndContents[i + 1]);
		// The time is a fixed base plus whole minutes, and the zone offset is 0, so minute 2 lands
		// 120000 ms after minute 0.
		git.stashCreate().setWorkingDirectoryMessage(message)
				.setPerson(new PersonIdent(committer, "x@example.com", 1700000000000L + minute * 60000L, 0))
				.call();
	}

	static List<String> filter(Text text, Table table, String filter) {
		text.setText(filter);
		// setText sends no key events, so KeyUp is fired by hand before the rows are read.
		text.notifyListeners(SWT.KeyUp, new Event());
		List<String> rows = new ArrayList<>();
		for (TableItem item : table.getItems())
			rows.add(item.getText(1));
		return rows;
	}

	static void filterBy(Combo combo, String what) {
		combo.select(combo.indexOf(what));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void searchListsFiltersAndOpensTheStashes() throws Exception {
		licensed(true);
		Git git = init("s1");
		write(git, "a.txt", "a\n");
		write(git, "b.txt", "b\n");
		commit(git, "base");
		stash(git, "first", "Alice", 1, "a.txt", "a\nab\ncd\n");
		stash(git, "second", "Bob", 2, "b.txt", "b\n++x\n");
		stash(git, "third", "Alice", 3, "a.txt", "a\nalpha\n", "b.txt", "b\nbeta\n");
		// stashList returns the newest stash first, which here is "third".
		RevCommit newest = git.stashList().call().iterator().next();
		select(project(git));
		// The action stays busy while the dialog is open, so it runs through later and run.get()
		// waits for it to finish.
		CompletableFuture<Boolean> run = later(() -> runAction(ACTION));
		Shell dialog = shell(NLS.bind(Messages.DIALOG_TITLE, "s1"));
		ui(() -> {
			Table table = findAll(dialog, Table.class).get(0);
			Text text = findAll(dialog, Text.class).get(0);
			Combo combo = findAll(dialog, Combo.class).get(0);
			assertEquals(List.of("third", "second", "first"), filter(text, table, ""));
			assertEquals(List.of("second"), filter(text, table, "sec"));
			assertEquals(List.of("third", "second", "first"), filter(text, table, ""));
			filterBy(combo, Messages.COMMITTER);
			assertEquals(List.of("second"), filter(text, table, "Bob"));
			filterBy(combo, Messages.STASHED_LINE_WITHIN_FILE);
			assertEquals(List.of("first"), filter(text, table, "cd"));
			assertEquals(List.of(), filter(text, table, "b+c"));
			assertEquals(List.of("second"), filter(text, table, "++x"));
			assertEquals(List.of("third"), filter(text, table, "beta"));
			table.setSelection(0);
			assertEquals(newest, ((StashSearchDialog) dialog.getData()).getFirstResult());
			// The DefaultSelection event on the selected newest row opens that stash, which is
			// checked below as the active editor's input.
			table.notifyListeners(SWT.DefaultSelection, new Event());
			return null;
		});
		run.get();
		RepositoryCommit opened = (RepositoryCommit) ui(() -> page().getActiveEditor().getEditorInput());
		assertEquals(newest, opened.getRevCommit());
	}

	@Test
	public void anUnreadableStashListIsReportedInsteadOfSearched() throws Exception {
		licensed(true);
		Git git = init("s3");
		commit(git, "base");
		// A stash ref that holds no object id makes reading the stash list fail. The test answers
		// the error with OK and checks that only one shell is left.
		write(git, ".git/refs/stash", "this line is no object id, but as long as one\n");
		select(project(git));
		CompletableFuture<Boolean> run = later(() -> runAction(ACTION));
		answer(NLS.bind(Messages.DIALOG_TITLE, "s3"), IDialogConstants.OK_LABEL);
		run.get();
		assertEquals(1, (int) ui(() -> visibleShells().size()));
	}

	@Test
	public void unlicensedSearchEndsWithTheLicenceMessageAndNoDialog() throws Exception {
		licensed(false);
		Git git = init("s2");
		commit(git, "base");
		select(project(git));
		// The failure inside ui surfaces as an ExecutionException, and its cause carries the
		// licence message.
		ExecutionException error = assertThrows(ExecutionException.class, () -> ui(() -> runAction(ACTION)));
		assertEquals(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE, error.getCause().getMessage());
		assertEquals(1, (int) ui(() -> visibleShells().size()));
	}
}
