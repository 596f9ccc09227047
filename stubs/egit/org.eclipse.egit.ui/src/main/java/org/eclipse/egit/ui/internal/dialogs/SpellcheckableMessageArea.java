/*
 * Stand-in for EGit: a multi-line message text.
 */
package org.eclipse.egit.ui.internal.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SpellcheckableMessageArea extends Composite {

	private final Text text;

	public SpellcheckableMessageArea(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		// Plain Text without spell check, unlike EGit's StyledText source viewer.
		text = new Text(this, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
	}

	public Text getTextWidget() {
		return text;
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String message) {
		text.setText(message);
	}
}
