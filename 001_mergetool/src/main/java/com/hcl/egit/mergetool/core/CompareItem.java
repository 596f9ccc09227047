/*
 * A fixed name and text offered to the compare framework as one side of a merge, typed as plain
 * text and read back as a byte stream.
 */
package com.hcl.egit.mergetool.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.swt.graphics.Image;

/**
 * One side of the merge editor: a named text.
 */
public class CompareItem implements ITypedElement, IStreamContentAccessor {

	private final String name;
	private final String contents;

	public CompareItem(String name, String contents) {
		this.name = name;
		this.contents = contents;
	}

	public String getName() {
		return name;
	}

	public Image getImage() {
		return null;
	}

	public String getType() {
		return ITypedElement.TEXT_TYPE;
	}

	public InputStream getContents() {
		// Each call returns a new stream over the text, encoded in the platform's default charset,
		// so repeated reads start again from the first byte.
		return new ByteArrayInputStream(contents.getBytes());
	}
}
