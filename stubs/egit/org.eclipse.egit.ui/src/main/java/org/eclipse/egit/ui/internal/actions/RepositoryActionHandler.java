/*
 * Stand-in for EGit: the base of the handlers of repository actions, holding the selection it is
 * handed.
 */
package org.eclipse.egit.ui.internal.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IPath;
import org.eclipse.egit.ui.internal.selection.SelectionUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public abstract class RepositoryActionHandler extends AbstractHandler {

	private IStructuredSelection selection = StructuredSelection.EMPTY;

	void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

	/**
	 * @return the selection handed to the handler
	 */
	protected IStructuredSelection getSelection() {
		return selection;
	}

	/**
	 * @return the file-system locations of the selected resources
	 */
	protected IPath[] getSelectedLocations() {
		List<IPath> locations = new ArrayList<>();
		for (Object element : selection) {
			IResource resource = Adapters.adapt(element, IResource.class);
			if (resource != null && resource.getLocation() != null)
				locations.add(resource.getLocation());
		}
		return locations.toArray(new IPath[locations.size()]);
	}

	@Override
	public boolean isEnabled() {
		return SelectionUtils.getRepository(selection) != null;
	}
}
