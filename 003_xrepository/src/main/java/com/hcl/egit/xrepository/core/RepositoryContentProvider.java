/*
 * Feeds a Repository array input to a tree viewer as its top-level elements; any other input
 * yields null, and only Repository elements report that they have children.
 */
package com.hcl.egit.xrepository.core;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jgit.lib.Repository;

public class RepositoryContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getChildren(Object parentElem) {
		// No children
		return null;
	}

	@Override
	public Object[] getElements(Object inputElem) {
		if (inputElem instanceof Repository[])
			return (Repository[]) inputElem;

		return null;
	}

	@Override
	public Object getParent(Object elem) {
		// No parents
		return null;
	}

	@Override
	public boolean hasChildren(Object elem) {
		return elem instanceof Repository;
	}

}
