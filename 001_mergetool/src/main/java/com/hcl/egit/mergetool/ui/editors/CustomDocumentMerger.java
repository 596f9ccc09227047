package com.hcl.egit.mergetool.ui.editors;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.compare.internal.merge.DocumentMerger;
import org.eclipse.core.runtime.CoreException;

/**
 * The merge editor's document merger. It keeps its own list of the change diffs, which
 * MergeViewer.finishedMerging reads to tell whether every conflict has been resolved.
 */
@SuppressWarnings("restriction")
public class CustomDocumentMerger extends DocumentMerger {

	private ArrayList<DocumentMerger.Diff> fChangeDiffs = new ArrayList<>();

	public CustomDocumentMerger(DocumentMerger.IDocumentMergerInput input) {
		super(input);
	}

	@Override
	public void doDiff() throws CoreException {
		super.doDiff();
		fChangeDiffs = new ArrayList<>();
		for (Iterator<DocumentMerger.Diff> iterator = changesIterator(); iterator.hasNext();) {
			fChangeDiffs.add(iterator.next());
		}
	}
}
