package com.hcl.egit.mergetool.core;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.internal.MergeViewerContentProvider;

/**
 * Class needed to allow the content in the right window to be editable.
 * 
 *
 */
public class MergeEditorContentProvider extends MergeViewerContentProvider {

	public MergeEditorContentProvider(CompareConfiguration cc) {
		super(cc);
	}

	/**
	 * Reports the right side as editable for any element, so the merged text can always be
	 * changed.
	 */
	public boolean isRightEditable(Object element) {
		return true;
	}

}
