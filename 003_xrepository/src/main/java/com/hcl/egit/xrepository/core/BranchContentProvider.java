/*
 * Supplies a flat list of branch refs to a JFace tree viewer: getElements passes a Ref array input
 * straight through, and no element reports children or a parent.
 */
package com.hcl.egit.xrepository.core;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jgit.lib.Ref;

public class BranchContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getChildren(Object parentElem) {
		// No children
		return null;
	}

	@Override
	public Object[] getElements(Object inputElem) {
		if (inputElem instanceof Ref[])
			return (Ref[]) inputElem;

		return null;
	}

	@Override
	public Object getParent(Object elem) {
		// No parents
		return null;
	}

	@Override
	public boolean hasChildren(Object parentElem) {
		// No children
		return false;
	}

}
