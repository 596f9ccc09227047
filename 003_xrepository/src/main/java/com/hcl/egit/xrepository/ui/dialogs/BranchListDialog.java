package com.hcl.egit.xrepository.ui.dialogs;

import com.hcl.egit.xrepository.core.LicenseChecker;
import com.hcl.egit.xrepository.ui.nls.Messages;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;

/**
 * Checked list of branch refs in which the current branch's check state cannot be changed.
 */
public class BranchListDialog extends CheckedTreeSelectionDialog {

	private Ref currBranch;

	public BranchListDialog(Shell parent, ILabelProvider labelProvider,
			ITreeContentProvider contentProvider, Ref currBranch) {
		super(parent, labelProvider, contentProvider);

		// Construction throws when unlicensed, so callers must expect it before opening the
		// dialog.
		if (!LicenseChecker.isLicensed()) {
			throw new RuntimeException(Messages.UNLICENSED_FUNCTION_ERROR_MESSAGE);
		}

		this.currBranch = currBranch;
	}

	@Override
	public Control createDialogArea(Composite parent) {
		Control area = super.createDialogArea(parent);

		getTreeViewer().getTree().addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				// The current branch is matched by identity, so it must be the same Ref object the
				// tree shows; flipping the check back keeps it fixed.
				if (e.detail == SWT.CHECK) {
					// Undo any check change on the current branch
					if (e.item.getData() == currBranch) {
						TreeItem item = (TreeItem) e.item;
						item.setChecked(!item.getChecked());
						return;
					}
				}
			}
		});

		return area;
	}

}
