/*
 * Stand-in for EGit: the texts of EGit's UI that the plug-ins show.
 */
package org.eclipse.egit.ui.internal;

public class UIText {

	public static String CommitDialog_ErrorNoMessage = "No message";

	public static String CommitDialog_ErrorMustEnterCommitMessage = "You must enter a commit message.";

	public static String StagingView_committingNotPossible = "Committing not possible";

	public static String StagingView_noStagedFiles = "There are no staged files.";
}
