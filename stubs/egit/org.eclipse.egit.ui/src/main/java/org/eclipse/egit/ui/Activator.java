/*
 * Stand-in for EGit: the activator of org.eclipse.egit.ui.
 */
package org.eclipse.egit.ui;

import org.eclipse.egit.core.RepositoryUtil;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	private final RepositoryUtil repositoryUtil = new RepositoryUtil();

	public Activator() {
		plugin = this;
	}

	public static Activator getDefault() {
		return plugin;
	}

	public RepositoryUtil getRepositoryUtil() {
		return repositoryUtil;
	}
}
