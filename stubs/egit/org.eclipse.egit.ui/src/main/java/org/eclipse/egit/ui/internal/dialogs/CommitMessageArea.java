/*
 * Stand-in for EGit: the commit message text of the Staging view.
 */
package org.eclipse.egit.ui.internal.dialogs;

import org.eclipse.swt.widgets.Composite;

public class CommitMessageArea extends SpellcheckableMessageArea {

	public CommitMessageArea(Composite parent, int style) {
		super(parent, style);
	}
}
