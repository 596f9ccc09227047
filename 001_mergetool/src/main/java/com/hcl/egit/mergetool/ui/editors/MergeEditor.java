/*
 * Editor part that shows a MergeViewer for a CompareInput, with a row of push buttons beneath it.
 * init accepts only a CompareInput and names the part after its title. createPartControl gives
 * that input a compare container bound to this editor, then builds the viewer on the input's
 * repository and diff node. It wires the buttons to the viewer's previous and next diff, to
 * finishAndSave and to a help wizard. The workbench save path does nothing and isDirty is always
 * false, so results are written only through the viewer's finishAndSave after a confirm dialog.
 */
package com.hcl.egit.mergetool.ui.editors;

import com.hcl.egit.mergetool.core.CompareInput;
import com.hcl.egit.mergetool.ui.dialogs.HelpWizard;
import com.hcl.egit.mergetool.ui.nls.Messages;
import com.hcl.egit.mergetool.ui.views.MergeViewer;

import org.eclipse.compare.internal.CompareContainer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.services.IServiceLocator;

/**
 * The merge editor: a MergeViewer on a CompareInput, with buttons to move between the conflicts,
 * to finish and save, and to open the help.
 */
@SuppressWarnings("restriction")
public class MergeEditor extends EditorPart {

	private MergeViewer viewer;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// createPartControl casts the editor input to CompareInput without checking, so this guard
		// is what keeps that cast from failing.
		if (!(input instanceof CompareInput))
			throw new PartInitException(Messages.WRONG_INPUT);
		setSite(site);
		setInput(input);
		setPartName(((CompareInput) input).getTitle());
	}

	@Override
	public void createPartControl(Composite parent) {
		CompareInput input = (CompareInput) getEditorInput();
		// The viewer registers its edit actions with the editor, as in a compare editor.
		input.setContainer(new CompareContainer() {
			@Override
			public IServiceLocator getServiceLocator() {
				// The container answers with this editor's own site, action bars and part, so
				// whatever the viewer registers through it lands on this editor.
				return getSite();
			}

			@Override
			public IActionBars getActionBars() {
				return getEditorSite().getActionBars();
			}

			@Override
			public IWorkbenchPart getWorkbenchPart() {
				return MergeEditor.this;
			}
		});
		parent.setLayout(new GridLayout(1, false));
		viewer = new MergeViewer(parent, SWT.NONE, input, input.getRepository());
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The viewer is given the input's diff node only after it has been created and laid out to
		// fill the editor's single grid column.
		viewer.setInput(input.getDiffNode());

		Composite buttons = new Composite(parent, SWT.NONE);
		buttons.setLayout(new RowLayout());
		Button previousButton = new Button(buttons, SWT.PUSH);
		previousButton.setText(Messages.PREVIOUS_CONFLICT);
		previousButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				viewer.prevDiff();
			}
		});
		Button nextButton = new Button(buttons, SWT.PUSH);
		nextButton.setText(Messages.NEXT_CONFLICT);
		nextButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				viewer.nextDiff();
			}
		});
		Button finishButton = new Button(buttons, SWT.PUSH);
		finishButton.setText(Messages.FINISH_AND_SAVE);
		finishButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				finishAndSave();
			}
		});
		Button helpButton = new Button(buttons, SWT.PUSH);
		helpButton.setText(Messages.HELP);
		helpButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				new WizardDialog(getSite().getShell(), new HelpWizard()).open();
			}
		});
	}

	/**
	 * Asks for confirmation, then saves; the user is told when a conflict is still unresolved.
	 */
	private void finishAndSave() {
		Shell shell = getSite().getShell();
		// The && short-circuits: Cancel in the confirm dialog skips saving and shows nothing.
		// After OK, the information dialog appears only when the viewer's finishAndSave returns
		// false.
		if (MessageDialog.openConfirm(shell, Messages.CONFIRM_SAVE, Messages.ASK_CONFIRM) && !viewer.finishAndSave())
			MessageDialog.openInformation(shell, Messages.MERGING_INCOMPLETE, Messages.MERGING_INCOMPLETE_MESSAGE);
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// saving is done by the finish and save button
	}

	@Override
	public void doSaveAs() {
		// saving is done by the finish and save button
	}

	@Override
	public boolean isDirty() {
		// Because the editor never reports itself dirty, closing it raises no save prompt and the
		// workbench Save command has nothing to do here.
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
