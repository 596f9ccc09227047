/*
 * Holds UI text in public static String fields that Eclipse NLS fills from a properties bundle
 * when the class loads.
 */
package com.hcl.egit.stashsearch.ui.nls;

import org.eclipse.osgi.util.NLS;

public final class Messages extends NLS {
	/**
	 * NLS sets each public static String field below from the bundle key with the same name.
	 */
	private static final String BUNDLE_NAME = "com.hcl.egit.stashsearch.ui.nls.messages"; //$NON-NLS-1$

	public static String STASH_MESSAGE;
	public static String DIALOG_TITLE;
	public static String FILTER_BY;
	public static String TYPE_TO_FILTER;
	public static String COMMITTER;
	public static String STASHED_LINE_WITHIN_FILE;
	public static String TIMESTAMP;
	public static String MESSAGE;
	public static String UNLICENSED_FUNCTION_ERROR_MESSAGE;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the strings are read only through the static fields.
	 */
	private Messages() {
	}

}
