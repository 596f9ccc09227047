/*
 * Stand-in for EGit: the activator of org.eclipse.egit.core, holding the repository cache.
 */
package org.eclipse.egit.core;

import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {

	private static Activator plugin;

	private final RepositoryCache repositoryCache = new RepositoryCache();

	public Activator() {
		plugin = this;
	}

	public static Activator getDefault() {
		return plugin;
	}

	public RepositoryCache getRepositoryCache() {
		return repositoryCache;
	}
}
