/*
 * Help wizard that walks through resolving a conflict in six pages; addPages creates them and adds
 * them in the order Next visits them.
 */
package com.hcl.egit.mergetool.ui.dialogs;

import com.hcl.egit.mergetool.ui.nls.Messages;

import org.eclipse.jface.wizard.Wizard;

public class HelpWizard extends Wizard {

	protected IntroPage intro;
	protected EditorHelpPage pageTwo;
	protected ManualResolveHelpPage pageThree;
	protected NavigateHelpPage pageFour;
	protected SaveHelpPage pageFive;
	protected StagingHelpPage pageSix;

	/**
	 * Create the wizard.
	 */
	public HelpWizard() {
		// The dialog gets no progress monitor area.
		setNeedsProgressMonitor(false);
	}

	public String getWindowTitle(){
		return Messages.WIZARD_TITLE;
	}
	
	/**
	 * Add pages.
	 */
	public void addPages() {
		intro = new IntroPage();
		pageTwo = new EditorHelpPage();
		pageThree = new ManualResolveHelpPage();
		pageFour = new NavigateHelpPage();
		pageFive = new SaveHelpPage();
		pageSix = new StagingHelpPage();
		
		addPage(intro);
		addPage(pageTwo);
		addPage(pageThree);
		addPage(pageFour);
		addPage(pageFive);
		addPage(pageSix);
	}

	/**
	 * Finish has nothing to apply; returning true just lets the dialog close.
	 */
	public boolean performFinish() {
		return true;
	}
	
}
