package com.hcl.egit.mergetool.core.actions;

import com.hcl.egit.mergetool.core.MergeToolHandler;

import org.eclipse.egit.ui.internal.actions.RepositoryAction;

/**
 * The class proving the action to be launched by the merge tool command
 * handler
 * 
 *
 */
public class MergeToolAction extends RepositoryAction {

	public static final String ID = "com.hcl.egit.mergetool.mergetoolaction";

	public MergeToolAction() {
		// Each action instance gets its own handler, so handler fields such as filesToEdit are not
		// shared between actions.
		super(ID, new MergeToolHandler());
	}
}
