/*
 * Stand-in for EGit: a popup-menu action that hands the selection to its handler and runs it.
 */
package org.eclipse.egit.ui.internal.actions;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Status;
import org.eclipse.egit.ui.Activator;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public abstract class RepositoryAction implements IObjectActionDelegate {

	private final RepositoryActionHandler handler;

	protected RepositoryAction(String commandId, RepositoryActionHandler handler) {
		this.handler = handler;
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// the handler reads what it needs from the selection
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection)
			handler.setSelection((IStructuredSelection) selection);
		action.setEnabled(handler.isEnabled());
	}

	@Override
	public void run(IAction action) {
		try {
			handler.execute(new ExecutionEvent());
		} catch (ExecutionException e) {
			Activator.getDefault().getLog().log(Status.error(e.getMessage(), e));
		}
	}
}
