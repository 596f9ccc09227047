/*
 * Stand-in for EGit: the commit message of a message area, readable from any thread.
 */
package org.eclipse.egit.ui.internal.dialogs;

public class CommitMessageComponent {

	private final SpellcheckableMessageArea messageArea;

	private volatile String commitMessage = "";

	public CommitMessageComponent(SpellcheckableMessageArea messageArea) {
		this.messageArea = messageArea;
		messageArea.getTextWidget().addModifyListener(e -> commitMessage = messageArea.getText());
	}

	public String getCommitMessage() {
		return commitMessage;
	}

	public void setCommitMessage(String message) {
		messageArea.setText(message);
		commitMessage = message;
	}
}
