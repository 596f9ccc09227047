/*
 * Help page on the navigation buttons: instruction text, a spacer row, the button picture and a
 * trailing spacer row, in one centered column.
 */
package com.hcl.egit.mergetool.ui.dialogs;

import com.hcl.egit.mergetool.ui.nls.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class NavigateHelpPage extends WizardPage {

	private Composite container;

	/**
	 * Create the wizard.
	 */
	public NavigateHelpPage() {
		// Fixed English page name, not taken from the message bundle like the page text.
		this("Navigation Buttons");
	}

	/**
	 * @param pageName
	 */
	protected NavigateHelpPage(String pageName) {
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
		GridData layoutData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		container.setLayoutData(layoutData);
		// One column, so each label is placed below the previous one in the order created.
		container.setLayout(new GridLayout(1, true));

		Label textLabel = new Label(container, SWT.CENTER);
		textLabel.setText(Messages.NAVIGATE_BUTTONS);
		textLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		
		new Label(container, SWT.NONE);
		
		Label imgLabel = new Label(container, SWT.CENTER);
		IntroPage.showImage(imgLabel, "/com/hcl/egit/mergetool/ui/dialogs/images/navigate_buttons.PNG");
		
		// A trailing empty label adds blank space under the image.
		new Label(container, SWT.NONE);
	}

}
