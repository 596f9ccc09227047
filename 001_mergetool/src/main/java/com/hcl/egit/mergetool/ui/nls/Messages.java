/*
 * Holds the merge tool's user-visible strings. When the class loads, NLS.initializeMessages fills
 * each public static String field from the messages bundle by matching property keys to field
 * names. Class initialization runs the static block before any field can be read.
 */
package com.hcl.egit.mergetool.ui.nls;

import org.eclipse.osgi.util.NLS;

public final class Messages extends NLS {
	/**
	 * This is the base name of the properties bundle, and locale variants are looked up from it.
	 * It must match the package and name of the properties file.
	 */
	private static final String BUNDLE_NAME = "com.hcl.egit.mergetool.ui.nls.messages"; //$NON-NLS-1$

	/**
	 * The constructor is private so the class is used only through its static fields.
	 */
	private Messages() {

	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Each field's name is also its key in the bundle, so renaming a field without renaming its
	 * key breaks the match.
	 */
	public static String STAGING_HELP;
	public static String CLICK_SAVE;
	public static String COPY_LEFT_RIGHT;
	public static String NAVIGATE_BUTTONS;
	public static String CUSTOMIZE_FURTHER;
	public static String CUSTOMIZING_RESOLUTION;
	public static String MERGE_CONFLICT_EXAMPLE;
	public static String INTRO_PAGE_DESCRIPTION;
	public static String WIZARD_TITLE;
	public static String REPLACE_INSTRUCTIONS;
	public static String BUTTON_PRESS_INSTRUCTIONS;
	public static String RESOLVING_A_CONFLICT;

	public static String MERGING_INCOMPLETE;
	public static String MERGING_INCOMPLETE_MESSAGE;
	public static String HELP;
	public static String PREVIEW;
	public static String FINAL;
	public static String LEFT;
	public static String RIGHT;

	public static String RESOLVING_FILE;
	public static String WRONG_INPUT;
	public static String NEXT_CONFLICT;
	public static String PREVIOUS_CONFLICT;
	public static String MARK_COMPLETE;

	public static String FINISH_AND_SAVE;

	public static String CONFIRM_SAVE;

	public static String ASK_CONFIRM;
	/**
	 * The MergeViewer constructor throws this text when LicenseChecker reports no license.
	 */
	public static String UNLICENSED_FUNCTION_ERROR_MESSAGE;
	public static String ERROR;

	public static String INCONSISTENT_GIT_MARKINGS;
}
