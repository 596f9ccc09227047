/*
 * Element factory meant to rebuild merge editor inputs from a saved memento, registered under ID;
 * createElement ignores the memento and returns null each time.
 */
package com.hcl.egit.mergetool.core;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Element factory for CompareInput editor inputs.
 */
public class CompareInputFactory implements IElementFactory {

	public static final String ID = "com.hcl.egit.mergetool.core.CompareInputFactory";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IElementFactory#createElement(org.eclipse.ui.IMemento)
	 */
	public IAdaptable createElement(IMemento memento) {
		return null;

	}
}
