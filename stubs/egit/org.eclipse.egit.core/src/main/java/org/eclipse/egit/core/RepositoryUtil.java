/*
 * Stand-in for EGit: the configured repositories are those in which the workspace's open projects
 * lie.
 */
package org.eclipse.egit.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class RepositoryUtil {

	/**
	 * @return the git directories of the repositories that hold the workspace's open projects
	 */
	public List<String> getConfiguredRepositories() {
		List<String> gitDirs = new ArrayList<>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!project.isOpen() || project.getLocation() == null)
				continue;
			File gitDir = new FileRepositoryBuilder().findGitDir(project.getLocation().toFile()).getGitDir();
			if (gitDir != null && !gitDirs.contains(gitDir.getAbsolutePath()))
				gitDirs.add(gitDir.getAbsolutePath());
		}
		return gitDirs;
	}
}
