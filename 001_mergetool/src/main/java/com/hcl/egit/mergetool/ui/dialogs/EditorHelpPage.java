/*
 * Second help-wizard page: button instructions, a picture of a copied conflict, then replace
 * instructions, stacked top to bottom and centered.
 */
package com.hcl.egit.mergetool.ui.dialogs;

import com.hcl.egit.mergetool.ui.nls.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class EditorHelpPage extends WizardPage {

	private Composite container;

	/**
	 * Create the wizard.
	 */
	public EditorHelpPage() {
		this(Messages.RESOLVING_A_CONFLICT);
	}

	/**
	 * @param pageName
	 */
	protected EditorHelpPage(String pageName) {
		super(pageName);
	}

	/**
	 * Create contents of the wizard.
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		setControl(container);
		// One-column grid, so each control below takes its own row in creation order; the
		// container itself is centered and grabs extra width.
		GridData layoutData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		container.setLayoutData(layoutData);
		container.setLayout(new GridLayout(1, true));

		Label textLabel = new Label(container, SWT.CENTER);
		textLabel.setText(Messages.BUTTON_PRESS_INSTRUCTIONS);
		textLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		// An empty label fills one grid cell, giving a blank row between the text and the image;
		// the same trick follows the image.
		new Label(container, SWT.NONE);

		Label imgLabel = new Label(container, SWT.CENTER);
		// showImage loads the picture from the class path and disposes it together with the label.
		IntroPage.showImage(imgLabel, "/com/hcl/egit/mergetool/ui/dialogs/images/conflict_copied.PNG");
		
		new Label(container, SWT.NONE);
		
		Label changeVersionLbl = new Label(container, SWT.CENTER);
		changeVersionLbl.setText(Messages.REPLACE_INSTRUCTIONS);
		changeVersionLbl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
	}

}
