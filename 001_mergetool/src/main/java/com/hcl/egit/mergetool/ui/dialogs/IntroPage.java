package com.hcl.egit.mergetool.ui.dialogs;

import com.hcl.egit.mergetool.ui.nls.Messages;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * First help page. Unlike the other pages, it also sets a description for the wizard header.
 */
public class IntroPage extends WizardPage {

	private Composite container;

	/**
	 * Create the wizard.
	 */
	public IntroPage() {
		this("Introduction");
	}

	/**
	 * @param pageName
	 */
	protected IntroPage(String pageName) {
		super(pageName);
		setDescription(Messages.INTRO_PAGE_DESCRIPTION);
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
		container.setLayout(new GridLayout(1, true));

		Label textLabel = new Label(container, SWT.CENTER);
		textLabel.setText(Messages.MERGE_CONFLICT_EXAMPLE);
		textLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

		// An empty label leaves a blank row between the text and the image.
		new Label(container, SWT.NONE);

		Label imgLabel = new Label(container, SWT.CENTER);
		// The absolute path is resolved from the classpath root. A missing resource yields null,
		// and the Image constructor then fails.
		showImage(imgLabel, "/com/hcl/egit/mergetool/ui/dialogs/images/conflict_example.PNG");
	}

	/**
	 * Shows the image at this resource path in the label, for every help page. The stream is
	 * closed once read, and the image is disposed with the label.
	 */
	static void showImage(Label label, String path) {
		try (InputStream imgStream = IntroPage.class.getResourceAsStream(path)) {
			final Image image = new Image(label.getDisplay(), imgStream);
			label.setImage(image);
			label.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					image.dispose();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
