/*
 * Stand-in for EGit: a file of the Staging view.
 */
package org.eclipse.egit.ui.internal.staging;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jgit.lib.Repository;

public class StagingEntry {

	private final Repository repository;

	private final String path;

	public StagingEntry(Repository repository, String path) {
		this.repository = repository;
		this.path = path;
	}

	/**
	 * @return the path relative to the work tree
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return the workspace file at this location, or null when no project holds it
	 */
	public IFile getFile() {
		File file = new File(repository.getWorkTree(), path);
		return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(Path.fromOSString(file.getAbsolutePath()));
	}

	boolean exists() {
		return new File(repository.getWorkTree(), path).exists();
	}
}
