package com.hcl.egit.tests;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * What the tests share: git repositories opened as workspace projects, the workbench driven from
 * the test thread, dialogs answered, and the plug-ins' cached licence result.
 */
public abstract class Fixtures {

	interface UiTask<T> {
		T call() throws Exception;
	}

	private static File root;

	@Rule
	public Timeout timeout = Timeout.seconds(180);

	@After
	public void closeEditorsAndDialogs() throws Exception {
		ui(() -> {
			for (Shell shell : Display.getCurrent().getShells())
				if (shell != page().getWorkbenchWindow().getShell())
					shell.close();
			return page().closeAllEditors(false);
		});
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			project.delete(false, true, null);
	}

	// ---- repositories and projects

	static File dir(String name) throws Exception {
		if (root == null)
			root = Files.createTempDirectory("repos").toFile();
		return new File(root, name);
	}

	static Git init(String name) throws Exception {
		return Git.init().setDirectory(dir(name)).setInitialBranch("master").call();
	}

	static File file(Git git, String path) {
		return new File(git.getRepository().getWorkTree(), path);
	}

	static void write(Git git, String path, String content) throws Exception {
		File file = file(git, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}

	static String read(Git git, String path) throws Exception {
		return Files.readString(file(git, path).toPath());
	}

	static RevCommit commit(Git git, String message) throws Exception {
		git.add().addFilepattern(".").call();
		return git.commit().setMessage(message).call();
	}

	/** Opens the work tree as a workspace project, as File > New > Project > General > Project does. */
	static IProject project(Git git) throws Exception {
		return project(git.getRepository().getWorkTree());
	}

	static IProject project(File dir) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(dir.getName());
		IProjectDescription description = workspace.newProjectDescription(dir.getName());
		description.setLocation(Path.fromOSString(dir.getAbsolutePath()));
		project.create(description, null);
		project.open(null);
		return project;
	}

	// ---- the workbench

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Runs in the UI thread and waits for it. */
	static <T> T ui(UiTask<T> task) throws Exception {
		CompletableFuture<T> result = later(task);
		return result.get();
	}

	/** Runs in the UI thread, waits, and returns the errors logged meanwhile, with their exceptions' messages. */
	static List<String> logged(UiTask<?> task) throws Exception {
		List<String> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() != IStatus.ERROR)
				return;
			logged.add(status.getMessage());
			if (status.getException() != null)
				logged.add(status.getException().getMessage());
		};
		Platform.addLogListener(listener);
		try {
			ui(task);
		} finally {
			Platform.removeLogListener(listener);
		}
		return logged;
	}

	/** Runs in the UI thread without waiting, for what opens a modal dialog. */
	static <T> CompletableFuture<T> later(UiTask<T> task) {
		CompletableFuture<T> result = new CompletableFuture<>();
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(200);
	}

	static List<Shell> visibleShells() {
		List<Shell> shells = new ArrayList<>(List.of(Display.getCurrent().getShells()));
		shells.removeIf(shell -> !shell.isVisible());
		return shells;
	}

	/** Waits for the visible shell with this title. */
	static Shell shell(String title) throws Exception {
		Shell[] found = new Shell[1];
		waitFor(() -> ui(() -> {
			for (Shell shell : visibleShells())
				if (title.equals(shell.getText()))
					found[0] = shell;
			return found[0] != null;
		}));
		assertNotNull("no dialog " + title, found[0]);
		return found[0];
	}

	/** Presses the button of the dialog with this title. */
	static void answer(String title, String button) throws Exception {
		Shell shell = shell(title);
		ui(() -> click(button(shell, button)));
	}

	static <T extends Widget> List<T> findAll(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(findAll(child, type));
		return found;
	}

	/** @return the visible button with this text */
	static Button button(Control control, String text) {
		for (Button button : findAll(control, Button.class))
			if (button.isVisible() && text.equals(button.getText()))
				return button;
		throw new AssertionError("no button " + text);
	}

	static boolean click(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
		return true;
	}

	/**
	 * Selects the resources in the Project Explorer and activates it, again until the explorer,
	 * which adds a new project to its tree later, holds them all.
	 */
	static void select(IResource... resources) throws Exception {
		waitFor(() -> ui(() -> {
			IViewPart explorer = page().showView(IPageLayout.ID_PROJECT_EXPLORER);
			((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(resources));
			page().activate(explorer);
			return ((IStructuredSelection) page().getSelection()).size() == resources.length;
		}));
	}

	/**
	 * Runs the popup-menu action with this id of plugin.xml on the resources selected in the
	 * Project Explorer, as the workbench runs it. Call it in the UI thread.
	 */
	static boolean runAction(String id) throws Exception {
		return runAction(id, page().getSelection());
	}

	/** Runs the action on the editor's file, as the editor's context menu hands it on. */
	static boolean runAction(String id, IEditorPart editor) throws Exception {
		return runAction(id, new StructuredSelection(Adapters.adapt(editor.getEditorInput(), IResource.class)));
	}

	static boolean runAction(String id, ISelection selection) throws Exception {
		for (IConfigurationElement contribution : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
			for (IConfigurationElement element : contribution.getChildren("action"))
				if (id.equals(element.getAttribute("id"))) {
					IActionDelegate delegate = (IActionDelegate) element.createExecutableExtension("class");
					Action action = new Action(element.getAttribute("label")) {
					};
					if (delegate instanceof IObjectActionDelegate)
						((IObjectActionDelegate) delegate).setActivePart(action, page().getActivePart());
					delegate.selectionChanged(action, selection);
					delegate.run(action);
					return true;
				}
		throw new AssertionError("no action " + id);
	}

	// ---- licence

	/** Sets the cached result of the plug-ins' own LicenseCheckers; the stand-in always refuses. */
	static void licensed(boolean licensed) throws Exception {
		for (Class<?> checker : List.of(com.hcl.egit.mergetool.core.LicenseChecker.class,
				com.hcl.egit.stashsearch.core.LicenseChecker.class, com.hcl.egit.xrepository.core.LicenseChecker.class)) {
			set(checker, null, "licensedChecked", true);
			set(checker, null, "licensed", licensed);
		}
	}

	static void set(Class<?> type, Object object, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Class<?> type, Object object, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}
}
