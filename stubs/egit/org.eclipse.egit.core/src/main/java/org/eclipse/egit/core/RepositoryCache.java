/*
 * Stand-in for EGit: one open JGit repository per git directory.
 */
package org.eclipse.egit.core;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class RepositoryCache {

	private final Map<File, Repository> repositories = new HashMap<>();

	/**
	 * @return the repository of that git directory, the same instance on every call
	 */
	public synchronized Repository lookupRepository(File gitDir) throws IOException {
		File key = gitDir.getCanonicalFile();
		Repository repository = repositories.get(key);
		if (repository == null) {
			repository = new FileRepositoryBuilder().setGitDir(key).setMustExist(true).build();
			repositories.put(key, repository);
		}
		return repository;
	}
}
