/*
 * Modal dialog that lists stash commits in a table with time, message and committer columns and
 * narrows the list as the user types. The full stash array stays unchanged; currStashes is the
 * table's live input, and each key release re-checks every stash against the text and the chosen
 * combo mode, adding or removing rows in newest-first order. The line mode diffs each stash
 * against its first parent and searches only the added lines. A double-click records the row and
 * closes with OK, after which the caller reads getCurrentSelection.
 */
package com.hcl.egit.stashsearch.ui.dialogs;

import com.hcl.egit.stashsearch.core.LicenseChecker;
import com.hcl.egit.stashsearch.ui.nls.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class StashSearchDialog extends Dialog {
	private Text text;
	/**
	 * Last text typed in the filter box; starts empty.
	 */
	private String filter;
	private Label lblFilterBy;
	private ComboViewer comboViewer;
	private Repository repository;
	/**
	 * Full stash list as passed in; every filter pass starts from it.
	 */
	private RevCommit[] stashes;
	private Table table;
	private TableViewer tableViewer;
	/**
	 * Row selected most recently; null until a row is chosen, and null again when the selection is
	 * cleared.
	 */
	private RevCommit currSelection;
	/**
	 * Holds one of the three combo message strings; filterStashes compares it with equals to pick
	 * the mode.
	 */
	private String comboSelection;
	private TableViewerColumn timestampColumn;
	private TableViewerColumn messageColumn;
	private TableViewerColumn committerColumn;
	private Composite contents;
	/**
	 * Table input edited in place by addIfNotPresent and removeIfPresent; the viewer shows it
	 * after refresh.
	 */
	private ArrayList<RevCommit> currStashes;

	public StashSearchDialog(Shell parentShell, Repository repository, RevCommit[] stashes) {
		super(parentShell);
		// The license is checked before any field is set, so an unlicensed caller gets a
		// RuntimeException out of the constructor and no dialog.
		if (!LicenseChecker.isLicensed()) {
		    // Refuse to build the dialog without a license
		    throw new RuntimeException(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE);
		}

		this.repository = repository;
		this.stashes = stashes;
		this.filter = ""; //$NON-NLS-1$
		currStashes = new ArrayList<RevCommit>();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The stream is closed once read, and the icon is disposed with the dialog's shell.
		try (InputStream iconInput = StashSearchDialog.class
				.getResourceAsStream("/com/hcl/egit/stashsearch/ui/icons/search_blue_16.png")) { //$NON-NLS-1$
			final Image icon = new Image(this.getShell().getDisplay(), iconInput);
			this.getShell().setImage(icon);
			this.getShell().addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					icon.dispose();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		contents = new Composite(parent, SWT.NONE);
		GridData contentData = new GridData(SWT.FILL, SWT.FILL, true, true);
		contents.setLayoutData(contentData);
		contents.setLayout(new GridLayout(1, false));

		Composite filters = new Composite(contents, SWT.BORDER);
		filters.setLayout(new GridLayout(2, false));
		filters.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));



		Label lblTypeToFilter = new Label(filters, SWT.NONE);
		lblTypeToFilter.setText(Messages.TYPE_TO_FILTER);

		text = new Text(filters, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Set directly because the combo's setSelection below runs before addListeners attaches
		// the combo listener, so no event would record the default mode.
		comboSelection = Messages.STASH_MESSAGE;
		ISelection selection = new StructuredSelection(Messages.STASH_MESSAGE);

		lblFilterBy = new Label(filters,SWT.NONE);
		lblFilterBy.setText(Messages.FILTER_BY);

		comboViewer = new ComboViewer(filters, SWT.READ_ONLY);
		comboViewer.add(Messages.STASH_MESSAGE);
		comboViewer.add(Messages.COMMITTER);
		comboViewer.add(Messages.STASHED_LINE_WITHIN_FILE);
		comboViewer.setSelection(selection);
		Combo combo = comboViewer.getCombo();
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		tableViewer = new TableViewer(contents, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setHeaderBackground(new Color(Display.getCurrent(), 155, 214, 228));



		timestampColumn = new TableViewerColumn(tableViewer, SWT.LEFT | SWT.BORDER);
		timestampColumn.getColumn().setText(Messages.TIMESTAMP);
		timestampColumn.getColumn().setWidth(100);
		timestampColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
				// getCommitTime is in seconds since the epoch; the long multiplier keeps
				// milliseconds from overflowing int, e.g. 1700000000 * 1000 is far above the int
				// maximum.
				Date date = new Date(((RevCommit) element).getCommitTime() * 1000L);
				return simpleFormat.format(date);
			}
		});



		messageColumn = new TableViewerColumn(tableViewer, SWT.LEFT | SWT.BORDER);
		messageColumn.getColumn().setText(Messages.MESSAGE);
		messageColumn.getColumn().setWidth(350);
		messageColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((RevCommit) element).getShortMessage();
			}
		});


		committerColumn = new TableViewerColumn(tableViewer, SWT.LEFT | SWT.BORDER);
		committerColumn.getColumn().setText(Messages.COMMITTER);
		committerColumn.getColumn().setWidth(100);
		committerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((RevCommit)element).getCommitterIdent().getName();
			}
		});

		// Listeners are attached once all widgets and columns exist and before the input is set.
		addListeners();

		// Copied into a mutable list so filtering can add and remove rows without touching the
		// stashes array; at first every stash is shown.
		for(RevCommit c : stashes) {
			currStashes.add(c);
		}

		tableViewer.setInput(currStashes);

		return parent;
	}



	private void addListeners() {
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// getFirstElement is null on an empty selection, so clearing the selection resets
				// currSelection to null.
				if(tableViewer.getTable().getColumnCount() > 0) {
					currSelection = (RevCommit) ((IStructuredSelection)event.getSelection()).getFirstElement();
				}


			}
		});

		tableViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Records the double-clicked row and closes with OK, the only way to do so because
				// create hides the OK button.
				tableViewer.setSelection(event.getSelection());
				currSelection = (RevCommit)((IStructuredSelection)event.getSelection()).getFirstElement();
				okPressed();
			}
		});

		contents.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle area = contents.getClientArea();
				// Usable width is the client width minus both table borders, and minus the
				// vertical scroll bar when the rows are taller than the area.
				int width = area.width - 2 * table.getBorderWidth();
				Point preferredSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				if (preferredSize.y > area.height + table.getHeaderHeight()) {
					Point vBarSize = table.getVerticalBar().getSize();
					width -= vBarSize.x;
				}
				Point oldSize = table.getSize();
				// If the table is wider than the area, the columns are narrowed before the table
				// is resized, and the timestamp column gets 10 pixels less; otherwise the table is
				// resized first. Example: width 698 in the else branch gives 174, 349 and 698 -
				// 523 - 10 = 165.
				if (oldSize.x > area.width) {
					timestampColumn.getColumn().setWidth(width / 4 - 10);
					messageColumn.getColumn().setWidth(width / 2);
					committerColumn.getColumn().setWidth(width - (timestampColumn.getColumn().getWidth() + messageColumn.getColumn().getWidth()) - 10);
					table.setSize(area.width, area.height);
				} else {
					table.setSize(area.width, area.height);
					timestampColumn.getColumn().setWidth(width / 4);
					messageColumn.getColumn().setWidth(width / 2);
					committerColumn.getColumn().setWidth(width - (timestampColumn.getColumn().getWidth() + messageColumn.getColumn().getWidth()) - 10);
				}
			}
		});

		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Only records the mode; the table is not filtered again until the next key
				// release in the text box.
				comboSelection = (String) event.getStructuredSelection().getFirstElement();


			}
		});

		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Runs on every key release, arrows included, so each key triggers a full pass
				// and, in line mode, a diff of every stash.
				filter = text.getText();
				filterStashes(filter);
			}
		});
	}

	public RevCommit getCurrentSelection() {
		return currSelection;
	}


	@Override
	protected Point getInitialSize() {
		return new Point(700, 500);
	}

	/**
	 * Matching uses case-sensitive contains, so an empty filter matches every stash and restores
	 * the full list. If comboSelection matches none of the three modes, nothing changes. One
	 * refresh at the end shows all additions and removals.
	 */
	private void filterStashes(String filter) {

		for (int i = 0; i < stashes.length; i++ ) {
			if(comboSelection.equals(Messages.STASH_MESSAGE)) {
				if(stashes[i].getShortMessage().contains(filter)) {
					addIfNotPresent(stashes[i]);
				} else {
					removeIfPresent(stashes[i]);
				}
			} else if(comboSelection.equals(Messages.COMMITTER)) {
				if(stashes[i].getCommitterIdent().getName().contains(filter)) {
					addIfNotPresent(stashes[i]);
				} else {
					removeIfPresent(stashes[i]);
				}
			} else if(comboSelection.equals(Messages.STASHED_LINE_WITHIN_FILE)) {
				if(lineWithinStash(stashes[i], filter)) {
					addIfNotPresent(stashes[i]);
				} else {
					removeIfPresent(stashes[i]);
				}
			}
		}
		tableViewer.refresh();
	}

	private void removeIfPresent(RevCommit revCommit) {
		if(currStashes.contains(revCommit)) {
			currStashes.remove(revCommit);
		}
	}

	/**
	 * Compares the stash commit with its first parent and searches only the added lines. Each
	 * keeps its leading '+' and ends with a line break, so a filter never matches across two lines.
	 */
	private boolean lineWithinStash(RevCommit revCommit, String line) {
		try {
			RevWalk walk = new RevWalk(repository);
			// In a stash commit the first parent is the HEAD commit at stash time, so the diff
			// shows the stashed work-tree changes.
			RevCommit[] parents = revCommit.getParents();
			RevCommit parentCommit = walk.parseCommit(parents[0].getId());
			List<DiffEntry> diffs = diffFile(repository, parentCommit, revCommit);
			walk.close();
			// diffFile returns null when the trees do not differ, which counts as no match.
			if (diffs == null) {
				return false;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DiffFormatter df = new DiffFormatter(out);
			df.setRepository(repository);
			StringBuilder added = new StringBuilder();
			for (DiffEntry diff : diffs) {
				// Zero context keeps unchanged lines out of the output; getAddedLines keeps only
				// '+' lines anyway.
				df.setContext(0);
				df.format(diff);
				// out is never reset, so str holds every entry formatted so far; repeated lines in
				// added only repeat text and do not change the contains result.
				String str = out.toString();

				added.append(getAddedLines(str));

				df.close();
			}
			String allAddedLines = added.toString();
			if (allAddedLines.contains(line)) {
				return true;
			}
			return false;
		} catch(IOException | GitAPIException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Example: for "diff --git a/f b/f", "+++ b/f", "@@ -0,0 +1 @@", "+hello", the header line
	 * "+++ b/f" is skipped because no hunk has started, and the result is "+hello\n".
	 */
	private String getAddedLines(String str) {
		StringBuilder addedLines = new StringBuilder();
		String[] lines = str.split("\n"); //$NON-NLS-1$
		boolean inHunk = false;
		for(String line : lines) {
			// A file's header lines, "+++" among them, come before its first "@@" hunk line; only
			// lines inside the hunks are changes.
			if (line.startsWith("diff ")) { //$NON-NLS-1$
				inHunk = false;
			} else if (line.startsWith("@@")) { //$NON-NLS-1$
				inHunk = true;
			} else if(inHunk && line.startsWith("+")) { //$NON-NLS-1$
				addedLines.append(line).append('\n');
			}
		}
		return addedLines.toString();
	}

	private void addIfNotPresent(RevCommit revCommit) {
		// testFindItem finds a table item only for a stash that is shown, and the table is
		// refreshed after each pass, so a stash already shown is not added twice.
		if(tableViewer.testFindItem(revCommit) != null) {
			return;
		}
		int index = 0;
		// Skips entries strictly newer than the new stash, so currStashes stays in descending
		// commit-time order as long as it already is. Example: times [300, 200, 100] and a stash
		// at 250 give index 1 and [300, 250, 200, 100].
		while(index < currStashes.size() && currStashes.get(index).getCommitTime() > revCommit.getCommitTime()) {
			index++;
		}
		currStashes.add(index, revCommit);
	}

	/**
	 * Unlike getCurrentSelection, reads the viewer's live selection, so the table must already
	 * have been created.
	 */
	public RevCommit getFirstResult() {
		return (RevCommit) this.tableViewer.getStructuredSelection().getFirstElement();
	}

	private List<DiffEntry> diffFile(Repository repo, RevCommit oldCommit, RevCommit newCommit) throws IOException, GitAPIException {

		List<DiffEntry> diffs;

		try (Git git = new Git(repo)) {
			// Compares two commit trees directly; try-with-resources closes the Git handle.
			diffs = git.diff().setOldTree(prepareTreeParser(repo, oldCommit)).setNewTree(prepareTreeParser(repo, newCommit)).call();
		}
		// An empty diff is returned as null, which lineWithinStash checks for.
		if(diffs.size() == 0) {
			return null;
		}
		return diffs;
	}

	private AbstractTreeIterator prepareTreeParser(Repository repository, RevCommit commit) throws IOException {
		// from the commit we can build the tree which allows us to construct the TreeParser
		try (RevWalk walk = new RevWalk(repository)) {
			RevTree tree = walk.parseTree(commit.getTree().getId());
			CanonicalTreeParser oldTreeParser = new CanonicalTreeParser();
			try (ObjectReader oldReader = repository.newObjectReader()) {
				// reset reads the tree's entries into the parser, so the reader can be closed
				// right after.
				oldTreeParser.reset(oldReader, tree.getId());
			}

			walk.dispose();
			return oldTreeParser;
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The title uses the work-tree directory name, the same title SearchAction shows on a
		// stash-read error.
		final String title = NLS.bind(Messages.DIALOG_TITLE, repository.getWorkTree().getName());
		shell.setText(title);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	public void create() {
		super.create();
		// Buttons exist only after super.create, so the OK button can be hidden only at this
		// point; the dialog is then closed with OK by a double-click.
		this.getButton(IDialogConstants.OK_ID).setVisible(false);
	}
}
