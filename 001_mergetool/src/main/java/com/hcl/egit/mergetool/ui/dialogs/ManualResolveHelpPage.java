/*
 * Help page on customizing a resolution by hand: a centered instruction text over a picture of an
 * edited conflict.
 */
package com.hcl.egit.mergetool.ui.dialogs;

import com.hcl.egit.mergetool.ui.nls.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ManualResolveHelpPage extends WizardPage {

	private Composite container;

	/**
	 * Create the wizard.
	 */
	public ManualResolveHelpPage() {
		// The localized heading doubles as the page name the wizard knows this page by.
		this(Messages.CUSTOMIZING_RESOLUTION);
	}

	/**
	 * @param pageName
	 */
	protected ManualResolveHelpPage(String pageName) {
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
		// Single-column grid: text, a blank spacer row, then the image, each on its own row.
		GridData layoutData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		container.setLayoutData(layoutData);
		container.setLayout(new GridLayout(1, true));

		Label editLabel = new Label(container, SWT.CENTER);
		editLabel.setText(Messages.CUSTOMIZE_FURTHER);
		editLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		
		new Label(container, SWT.NONE);
		
		Label imgLabel = new Label(container, SWT.CENTER);
		// The image label keeps default layout data, unlike the text label; showImage ties the
		// image's disposal to this label.
		IntroPage.showImage(imgLabel, "/com/hcl/egit/mergetool/ui/dialogs/images/customize_conflict.PNG");
	}

}
