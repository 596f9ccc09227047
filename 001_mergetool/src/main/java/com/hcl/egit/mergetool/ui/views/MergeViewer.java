/*
 * Extends Eclipse's text merge viewer into a conflict resolver whose right side is the editable
 * result. That result is written back to the working-tree file and then staged in the EGit Staging
 * view. The needed hooks are private in the superclass and in StagingView, so the code reaches
 * them by reflection. The constructor swaps in a custom document merger and content provider,
 * activates the right viewer and recolors outgoing changes; later calls read the merger's change
 * list and drive navigation. finishAndSave checks that every change looks resolved, writes the
 * right-hand text, then calls stageFile. Each reflective step catches its exceptions and prints
 * the stack trace instead of rethrowing.
 */
package com.hcl.egit.mergetool.ui.views;

import com.hcl.egit.mergetool.core.CompareInput;
import com.hcl.egit.mergetool.core.LicenseChecker;
import com.hcl.egit.mergetool.core.MergeEditorContentProvider;
import com.hcl.egit.mergetool.ui.editors.CustomDocumentMerger;
import com.hcl.egit.mergetool.ui.nls.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.internal.CompareHandlerService;
import org.eclipse.compare.internal.MergeSourceViewer;
import org.eclipse.compare.internal.MergeViewerContentProvider;
import org.eclipse.compare.internal.merge.DocumentMerger;
import org.eclipse.egit.ui.internal.staging.StagingEntry;
import org.eclipse.egit.ui.internal.staging.StagingView;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class MergeViewer extends TextMergeViewer {
	/**
	 * Holds the merger input read from the superclass's original DocumentMerger, which is passed
	 * to CustomDocumentMerger so the replacement works on the same input.
	 */
	private DocumentMerger.IDocumentMergerInput fInput;
	private Button leftToRight;
	/**
	 * This replaces the superclass's fMerger. finishedMerging reads this object's fChangeDiffs, so
	 * it is set in the constructor before any resolve check.
	 */
	private CustomDocumentMerger merger;
	/**
	 * stageFile points the Staging view at this repository, comparing it by reference with the
	 * view's current one.
	 */
	private Repository repository;
	/**
	 * Supplies the compare configuration and the working-tree file that finishAndSave overwrites
	 * and stageFile matches against.
	 */
	private CompareInput compareInput;
	/**
	 * Created in createControls for the compare container and the right viewer's shell.
	 */
	private CompareHandlerService handlerService;

	/**
	 * EDITOR_ACTIONS and VIEWER_ACTIONS are parallel arrays, both of length 8. The loop in
	 * createControls pairs them by index using EDITOR_ACTIONS.length, so both must keep the same
	 * length and order.
	 */
	public static final String[] EDITOR_ACTIONS = { ActionFactory.UNDO.getId(), ActionFactory.REDO.getId(),
			ActionFactory.CUT.getId(), ActionFactory.COPY.getId(), ActionFactory.PASTE.getId(),
			ActionFactory.DELETE.getId(), ActionFactory.SELECT_ALL.getId(), ActionFactory.FIND.getId() };

	public static final String[] VIEWER_ACTIONS = { "undo", "redo", "cut", "copy", "paste", "delete", "selectAll",
			"find" };

	/**
	 * The superclass constructor has already run by the time the license check fails. In that case
	 * a RuntimeException with the localized message is thrown before any reflective setup.
	 */
	public MergeViewer(Composite parent, int style, CompareInput input, Repository repository) {
		super(parent, style, input.getCompareConfiguration());
		this.repository = repository;
		compareInput = input;

		if (!LicenseChecker.isLicensed())
			throw new RuntimeException(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE);

		try {
			// swap the superclass's document merger for our own
			Field fMergeField = this.getClass().getSuperclass().getDeclaredField("fMerger");
			fMergeField.setAccessible(true);

			// Reads the merger the superclass created, then its private fInput, so the custom
			// merger is built from the same input.
			DocumentMerger fMerger = (DocumentMerger) fMergeField.get(this);

			Field mergerInputField = fMerger.getClass().getDeclaredField("fInput");
			mergerInputField.setAccessible(true);

			fInput = (DocumentMerger.IDocumentMergerInput) mergerInputField.get(fMerger);
			merger = new CustomDocumentMerger(fInput);
			// Writing the field back makes later superclass calls that read fMerger use the custom
			// merger.
			fMergeField.set(this, merger);

			// replace the default content provider
			Field contentProviderField = this.getClass().getSuperclass().getSuperclass()
					.getDeclaredField("fDefaultContentProvider");
			// fDefaultContentProvider is declared two levels up, in the superclass of
			// TextMergeViewer, hence the double getSuperclass.
			contentProviderField.setAccessible(true);
			MergeEditorContentProvider provider = new MergeEditorContentProvider(input.getCompareConfiguration());
			contentProviderField.set(this, provider);

		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
		// get the "copy left --> right" button
		Control center = getCenterControl();
		// Treats the center control's first child as the copy-left-to-right button. The cast
		// assumes that child is a Button. Nothing is stored if the center is not a Composite or
		// has no children.
		if (center instanceof Composite) {
			Composite centerComposite = (Composite) center;
			if (centerComposite.getChildren().length > 0) {
				leftToRight = (Button) centerComposite.getChildren()[0];
			}
		}
		

		try {
			Method setViewerMethod = this.getClass().getSuperclass().getDeclaredMethod("setActiveViewer",
					MergeSourceViewer.class, boolean.class);
			setViewerMethod.setAccessible(true);
		
			Field fRightField = this.getClass().getSuperclass().getDeclaredField("fRight");

			fRightField.setAccessible(true);
			// setActiveViewer is private in the superclass, so it is invoked reflectively with the
			// right viewer and true as its flag, making the right side the active viewer.
			setViewerMethod.invoke(this, fRightField.get(this), true);
			
		} catch (NoSuchMethodException | SecurityException | NoSuchFieldException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
		}
		try {

			// changes the outgoing RGB so that the copy arrow is modified
			RGB red = new RGB(255, 10, 10);
			RGB lightRed = new RGB(255, 247, 247);
			RGB mediumRed = new RGB(255, 42, 42);
			
			// OUTGOING, OUTGOING_FILL and OUTGOING_TEXT_FILL are instance fields of the
			// superclass. They are set to a strong red (255,10,10), a pale red fill (255,247,247)
			// and a medium red (255,42,42) respectively.
			Field outgoingRGB = this.getClass().getSuperclass().getDeclaredField("OUTGOING");
			Field outgoingFillField = this.getClass().getSuperclass().getDeclaredField("OUTGOING_FILL");
			Field outgoingTextField = this.getClass().getSuperclass().getDeclaredField("OUTGOING_TEXT_FILL");

			outgoingRGB.setAccessible(true);
			outgoingFillField.setAccessible(true);
			outgoingTextField.setAccessible(true);
			
			outgoingRGB.set(this, red);
			outgoingFillField.set(this, lightRed);
			outgoingTextField.set(this, mediumRed);
			
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {

			e.printStackTrace();
		}
		
	}

	@Override
	protected void createControls(Composite parent) {
		// super.createControls must run first so that fRight holds the right viewer when it is
		// read below.
		super.createControls(parent);

		try {
			// registers the right viewer's editor actions as global action handlers
			Field fRightField = this.getClass().getSuperclass().getDeclaredField("fRight");
			fRightField.setAccessible(true);

			MergeSourceViewer fRight = (MergeSourceViewer) fRightField.get(this);
			handlerService = CompareHandlerService.createFor(this.getCompareConfiguration().getContainer(),
					fRight.getSourceViewer().getControl().getShell());
			// At each index, the right viewer's action under VIEWER_ACTIONS[x] becomes the global
			// handler for EDITOR_ACTIONS[x]. For example, index 0 maps the viewer's "undo" action
			// to the workbench undo id.
			for (int x = 0; x < EDITOR_ACTIONS.length; x++) {
				IAction action = fRight.getAction(VIEWER_ACTIONS[x]);
				handlerService.setGlobalActionHandler(EDITOR_ACTIONS[x], action);
			}
			fRight.updateActions();

		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {

			e.printStackTrace();
		}

	}

	// make the right editor always editable
	@Override
	protected void setEditable(ISourceViewer sourceViewer, boolean state) {
		try {
			Field fRightField = this.getClass().getSuperclass().getDeclaredField("fRight");
			fRightField.setAccessible(true);

			MergeSourceViewer fRight = (MergeSourceViewer) fRightField.get(this);
			
			// Only the right viewer is forced to editable. If fRight is null, the viewer is a
			// different one, or reflection fails, the requested state is passed through unchanged.
			if (fRight != null && sourceViewer == fRight.getSourceViewer()) {
				super.setEditable(sourceViewer, true);
				return;
			}

		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}

		super.setEditable(sourceViewer, state);

	}

	@Override
	public ResourceBundle getResourceBundle() {
		return super.getResourceBundle();
	}

	public void nextDiff() {

		try {
			// Calls the superclass's private navigate with true as the first flag and false for
			// the other two. prevDiff differs only in passing false first.
			Method navigateMethod = this.getClass().getSuperclass().getDeclaredMethod("navigate", boolean.class,
					boolean.class, boolean.class);
			navigateMethod.setAccessible(true);
			navigateMethod.invoke(this, true, false, false);

		} catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException
				| InvocationTargetException e) {
			e.printStackTrace();
		}

	}

	public void prevDiff() {

		try {

			Method navigateMethod = this.getClass().getSuperclass().getDeclaredMethod("navigate", boolean.class,
					boolean.class, boolean.class);
			navigateMethod.setAccessible(true);
			navigateMethod.invoke(this, false, false, false);

		} catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException
				| InvocationTargetException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A change counts as resolved when its position in the right document is longer than two
	 * characters. With three diffs whose right lengths are 5, 0 and 3, numChanged is 2, which is
	 * below 3, so the result is false. An empty list gives 0 >= 0 and therefore true.
	 */
	public boolean finishedMerging() {
		// count number of conflicts and see if all of them are complete
		ArrayList<DocumentMerger.Diff> changeDiffs = null;
		
		try {
			// getDeclaredField finds only fields declared in the merger's own class, so
			// fChangeDiffs must be declared there rather than inherited.
			Field changeDiffsField = merger.getClass().getDeclaredField("fChangeDiffs");
			changeDiffsField.setAccessible(true);
			
			changeDiffs = (ArrayList<DocumentMerger.Diff>) changeDiffsField.get(merger);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}

		int numConflicts = changeDiffs.size();
		int numChanged = 0;
		for (DocumentMerger.Diff diff : changeDiffs) {
			if (diff.getPosition(MergeViewerContentProvider.RIGHT_CONTRIBUTOR).getLength() > 2) {
				numChanged++;
			}
		}

		if (numChanged >= numConflicts)
			return true;

		else
			return false;

	}

	/**
	 * Returns false without writing anything while any change is unresolved. A failed write is
	 * shown to the user and nothing is staged; true is still returned, as the merge itself is
	 * finished, so the editor adds no message of its own.
	 */
	public boolean finishAndSave() {
		// first check if all the conflicts have been resolved, if not, return false
		if (!finishedMerging())
			return false;

		// get right text editor contents
		byte[] bytes = super.getContents(false);
		// getContents(false) returns the right side. The bytes are decoded with the platform
		// default charset, the same one PrintWriter(File) uses to encode, so both ends agree.
		String contents = new String(bytes);

		// write over the working directory file we got the info from
		File destination = new File(compareInput.getFile().getPath());
		try {
			// PrintWriter creates the file or truncates it, so the whole file is replaced by the
			// right-hand text.
			PrintWriter writer = new PrintWriter(destination);
			writer.print(contents);
			writer.close();

		} catch (FileNotFoundException e) {

			e.printStackTrace();
			MessageDialog.openError(getControl().getShell(), Messages.ERROR, e.getMessage());
			return true;
		}

		// Staging runs only after the file was opened for writing without an exception.
		stageFile();
		return true;
	}

	/**
	 * Opens the Staging view, points it at this repository, and selects the saved file in the
	 * view's unstaged tree. It then calls the view's private stage method with that selection.
	 */
	@SuppressWarnings("deprecation")
	private void stageFile() {

		// show staging view to perform staging
		StagingView view = null;
		try {
			view = (StagingView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("org.eclipse.egit.ui.StagingView");

			// wait until it is opened in the bench
			while (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView("org.eclipse.egit.ui.StagingView") == null) {

				// Polls every 500 ms until findView returns the view. The loop has no time limit
				// and sleeps on the calling thread.
				Thread.sleep(500);

			}

			// When the references differ, the view's private currentRepository field is
			// overwritten directly instead of through a view method.
			if (view.getCurrentRepository() != repository) {
				try {
					Field currentRepoField = view.getClass().getDeclaredField("currentRepository");
					currentRepoField.setAccessible(true);
					
					currentRepoField.set(view, repository);
					
				} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
					e.printStackTrace();
				}
			}

		} catch (PartInitException | InterruptedException e1) {

			e1.printStackTrace();
		}

		// add selected file to Staging view
		Field unstagedField = null;
		TreeViewer unstagedViewer = null;
		try {
			unstagedField = view.getClass().getDeclaredField("unstagedViewer");
			unstagedField.setAccessible(true);

			unstagedViewer = (TreeViewer) unstagedField.get(view);

			// Selecting all items and reading the selection back is how the items are collected.
			// The selection is then cleared on both the tree widget and the viewer, so only the
			// matched file ends up selected.
			unstagedViewer.getTree().selectAll();// initially select all files

			TreeItem[] allFiles = unstagedViewer.getTree().getSelection();
			unstagedViewer.getTree().deselectAll();
			unstagedViewer.setSelection(null);

			// get the specific file and add it to the selection
			for (TreeItem item : allFiles) {
				// In the tree presentation a folder's item holds no staging entry.
				if (!(item.getData() instanceof StagingEntry))
					continue;
				StagingEntry entry = (StagingEntry) item.getData();
				// Matching is by absolute OS path; a file that no project holds has no workspace
				// file. If nothing matches, the selection stays empty.
				if (entry.getFile() != null
						&& entry.getFile().getLocation().toOSString().equals(compareInput.getFile().getAbsolutePath())) {
					unstagedViewer.getTree().select(item);

				}

			}

		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {

			e.printStackTrace();
		}

		// method is private, need to go around it
		Method stageMethod = null;
		try {
			stageMethod = view.getClass().getDeclaredMethod("stage", IStructuredSelection.class);
			stageMethod.setAccessible(true);
			// stage receives whatever the unstaged viewer reports as selected after the loop.
			// ClassCastException is also caught here.
			stageMethod.invoke(view, unstagedViewer.getStructuredSelection());

		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | ClassCastException e) {

			e.printStackTrace();
		}

	}

}
