/*
 * Stand-in for EGit's Staging view: the unstaged and staged files of the repository of the
 * workbench selection, reloaded when that repository changes, and the commit message. The
 * plug-ins reach its private members by reflection and walk its widgets by index, so names, types and nesting are kept as they expect:
 * the form (parent[1], after the child that the workbench puts there), [1] body, [0] sash, [1] right side, [1] commit section, [2] its client, [2], [4],
 * [2] the composite of the commit buttons.
 */
package org.eclipse.egit.ui.internal.staging;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.Status;
import org.eclipse.egit.ui.Activator;
import org.eclipse.egit.ui.internal.dialogs.CommitMessageArea;
import org.eclipse.egit.ui.internal.dialogs.CommitMessageComponent;
import org.eclipse.egit.ui.internal.selection.SelectionUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.events.ListenerHandle;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.ViewPart;

public class StagingView extends ViewPart {

	private TreeViewer unstagedViewer;

	private TreeViewer stagedViewer;

	private CommitMessageArea commitMessageText;

	private CommitMessageComponent commitMessageComponent;

	private Repository currentRepository;

	private Form form;

	private ListenerHandle indexListener;

	private ListenerHandle refsListener;

	private final ISelectionListener selectionListener = (part, selection) -> {
		if (part != this)
			reactOnSelection(selection);
	};

	@Override
	public void createPartControl(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		form = toolkit.createForm(parent);
		form.getBody().setLayout(new FillLayout());
		SashForm sash = new SashForm(form.getBody(), SWT.HORIZONTAL);

		unstagedViewer = createFileSection(toolkit, sash, "Unstaged Changes");
		Composite right = new Composite(sash, SWT.NONE);
		right.setLayout(new GridLayout(1, false));
		stagedViewer = createFileSection(toolkit, right, "Staged Changes");

		Section commitSection = toolkit.createSection(right, ExpandableComposite.TITLE_BAR | Section.DESCRIPTION);
		commitSection.setText("Commit Message");
		commitSection.setDescription("The message of the next commit");
		commitSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite client = new Composite(commitSection, SWT.NONE);
		client.setLayout(new GridLayout(1, false));
		commitSection.setClient(client);
		commitMessageText = new CommitMessageArea(client, SWT.NONE);
		commitMessageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		commitMessageComponent = new CommitMessageComponent(commitMessageText);
		new Label(client, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite persons = new Composite(client, SWT.NONE);
		persons.setLayout(new GridLayout(2, false));
		persons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(persons, SWT.NONE).setText("Author:");
		// The author and committer fields here are read-only and stay empty, whereas EGit's view
		// fills them with the user's identity and lets them be edited.
		new Text(persons, SWT.BORDER | SWT.READ_ONLY).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(persons, SWT.NONE).setText("Committer:");
		new Text(persons, SWT.BORDER | SWT.READ_ONLY).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite bottom = new Composite(persons, SWT.NONE);
		bottom.setLayout(new GridLayout(3, false));
		bottom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(bottom, SWT.NONE);
		new Label(bottom, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Composite buttons = new Composite(bottom, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		// These two buttons get no listener in this stub, so clicking them does nothing, whereas
		// EGit's commit buttons commit the staged changes.
		new Button(buttons, SWT.PUSH).setText("Commit and Push...");
		new Button(buttons, SWT.PUSH).setText("Commit");

		ISelectionService selectionService = getSite().getWorkbenchWindow().getSelectionService();
		selectionService.addSelectionListener(selectionListener);
		reactOnSelection(selectionService.getSelection());
		if (currentRepository == null)
			reactOnSelection(selectionService.getSelection(IPageLayout.ID_PROJECT_EXPLORER));
	}

	private TreeViewer createFileSection(FormToolkit toolkit, Composite parent, String title) {
		Section section = toolkit.createSection(parent, ExpandableComposite.TITLE_BAR);
		section.setText(title);
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		TreeViewer viewer = new TreeViewer(section, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new FlatContentProvider());
		viewer.setLabelProvider(LabelProvider.createTextProvider(e -> ((StagingEntry) e).getPath()));
		section.setClient(viewer.getControl());
		return viewer;
	}

	private void reactOnSelection(ISelection selection) {
		if (!(selection instanceof IStructuredSelection))
			return;
		Repository repository = SelectionUtils.getRepository((IStructuredSelection) selection);
		if (repository != null && repository != currentRepository) {
			removeRepositoryListeners();
			currentRepository = repository;
			// a commit, checkout or add through JGit changes the index or the refs
			indexListener = repository.getListenerList().addIndexChangedListener(event -> reloadLater());
			refsListener = repository.getListenerList().addRefsChangedListener(event -> reloadLater());
			reload();
		}
	}

	private void reloadLater() {
		Display.getDefault().asyncExec(() -> {
			if (!form.isDisposed())
				reload();
		});
	}

	private void removeRepositoryListeners() {
		if (indexListener != null) {
			indexListener.remove();
			refsListener.remove();
		}
	}

	/**
	 * Reads the status of the current repository into the two viewers.
	 */
	private void reload() {
		List<StagingEntry> unstaged = new ArrayList<>();
		List<StagingEntry> staged = new ArrayList<>();
		if (currentRepository != null) {
			form.setText(currentRepository.getWorkTree().getName());
			try (Git git = new Git(currentRepository)) {
				org.eclipse.jgit.api.Status status = git.status().call();
				Set<String> unstagedPaths = new TreeSet<>(status.getModified());
				unstagedPaths.addAll(status.getUntracked());
				unstagedPaths.addAll(status.getMissing());
				unstagedPaths.addAll(status.getConflicting());
				Set<String> stagedPaths = new TreeSet<>(status.getAdded());
				stagedPaths.addAll(status.getChanged());
				stagedPaths.addAll(status.getRemoved());
				unstagedPaths.forEach(path -> unstaged.add(new StagingEntry(currentRepository, path)));
				stagedPaths.forEach(path -> staged.add(new StagingEntry(currentRepository, path)));
			} catch (GitAPIException e) {
				Activator.getDefault().getLog().log(Status.error(e.getMessage(), e));
			}
		}
		unstagedViewer.setInput(unstaged);
		stagedViewer.setInput(staged);
	}

	/**
	 * Adds the selected entries to the index, or removes them from it where the file is missing.
	 */
	private void stage(IStructuredSelection selection) {
		try (Git git = new Git(currentRepository)) {
			for (Object element : selection) {
				StagingEntry entry = (StagingEntry) element;
				if (entry.exists())
					git.add().addFilepattern(entry.getPath()).call();
				else
					git.rm().setCached(true).addFilepattern(entry.getPath()).call();
			}
		} catch (GitAPIException e) {
			Activator.getDefault().getLog().log(Status.error(e.getMessage(), e));
		}
		reload();
	}

	public Repository getCurrentRepository() {
		return currentRepository;
	}

	@Override
	public void setFocus() {
		// This stub reloads the repository status whenever the view gets the focus; EGit's view
		// only moves the focus.
		reload();
		unstagedViewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(selectionListener);
		removeRepositoryListeners();
		super.dispose();
	}

	/**
	 * Entries are always listed flat here with no folders, whereas EGit's view can also group them
	 * in a tree by folder.
	 */
	private static class FlatContentProvider extends ArrayContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getChildren(Object parentElement) {
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return false;
		}
	}
}
