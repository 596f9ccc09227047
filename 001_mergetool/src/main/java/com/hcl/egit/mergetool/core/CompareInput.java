package com.hcl.egit.mergetool.core;

import com.hcl.egit.mergetool.ui.nls.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PlatformUI;

/**
 * Editor input that shows a conflicted file twice: on the left as it sits on disk, markers
 * included, and on the right with every conflict block collapsed so the result can be edited
 * there.
 */
public class CompareInput extends CompareEditorInput implements IPersistableElement {

	private DiffNode input; // diffnode to be compared
	private Repository repository; // repo that the file is in
	private CompareItem left; // visible file on the left
	private CompareItem right; // visible file on the right, editable
	private File file; // the file to edit

	/**
	 * Create a new compare input
	 * 
	 * @param file
	 *            the repository file to edit
	 * @param config
	 *            the compare configuration
	 * @param repository
	 *            the repository that holds the file
	 * @param resources
	 *            unused
	 */
	public CompareInput(File file, CompareConfiguration config, Repository repository, IResource... resources) {
		super(config);
		this.repository = repository;
		this.file = file;
		// setup
		left = new CompareItem(Messages.LEFT, printFile(file.getAbsolutePath()));
		// The left text keeps the markers. The right text drops each block from "<<<<<<<" through
		// ">>>>>>>" and leaves one empty line in its place.
		right = new CompareItem(Messages.RIGHT, printFileWithoutConflicts(file.getAbsolutePath()));
		// The ancestor is an empty item, so no common base text is offered.
		CompareItem ancestor = new CompareItem("", "");

		input = new DiffNode(Differencer.DELETION, ancestor, left, right);

	}

	/**
	 * Used for the right diff node where there should be no conflict markings.
	 * Conflicting sections are replaced by an empty line.
	 * 
	 * @param path
	 *            file to remove conflict markings from
	 * @return string of file without the conflicting markings
	 */
	private String printFileWithoutConflicts(String path) {
		// Example: the lines "a", "<<<<<<< x", "b", "=======", "c", ">>>>>>> y", "d" give
		// "a\n\nd\n". If a file has no "<<<<<<<" or leaves a block unclosed, readLine returns null
		// mid-scan and control goes to the NullPointerException branch below.
		File file = new File(path);
		StringBuilder sb = new StringBuilder();
		String line = "";
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {

			// line starts as "", so the first pass copies lines up to the first marker. Later
			// passes begin on a marker line, or stop on null at end of file.
			while (line != null) {
				// Location marker (not part of file)
				if (!line.startsWith("<<<<<<<")) {
					while (!(line = br.readLine()).startsWith("<<<<<<<")) {
						sb.append(line + "\n");
					}
				}
				// Line will equal conflict marker here
				// Scroll until the conflict ends
				while (!(line = br.readLine()).startsWith(">>>>>>>")) {
				}
				// Inbetween conflicts
				sb.append("\n");
				line = br.readLine();
				while (line != null && !line.startsWith("<<<<<<<")) {
					sb.append(line + "\n");
					line = br.readLine();
				}

			}
			return sb.toString();
		} catch (NullPointerException e) {
			// Ensure correct markers are in place
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			// The user sees this before the RuntimeException propagates out of the constructor.
			MessageDialog.openError(shell, Messages.ERROR, Messages.INCONSISTENT_GIT_MARKINGS);
			throw new RuntimeException(Messages.INCONSISTENT_GIT_MARKINGS);
		} catch (IOException e) {
			// A read failure is shown like broken markers, so no empty right side can be saved
			// over the file.
			e.printStackTrace();
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageDialog.openError(shell, Messages.ERROR, e.getMessage());
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Print a given path's content
	 * 
	 * @param pathname
	 *            file to print
	 * @return file's content
	 */
	private String printFile(String pathname) {
		File file = new File(pathname);

		// Every line, the last included, gets "\n", so CRLF endings become LF and the text
		// always ends with a newline.
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			StringBuilder sb = new StringBuilder();
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			return sb.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is reached only after an IOException, and the left side is then empty.
		return "";
	}

	/**
	 * Required getter
	 * 
	 * @return this diffnode
	 */
	public DiffNode getDiffNode() {
		return input;
	}

	/**
	 * Required getter
	 * 
	 * @return the right side of the editor
	 */
	public CompareItem getRight() {
		return right;
	}

	/**
	 * Required getter
	 * 
	 * @return the left side of the editor
	 */
	public CompareItem getLeft() {
		return left;
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		return null;
	}

	/**
	 * Required getter
	 * 
	 * @return the repo that owns the file being edited
	 */
	public Repository getRepository() {
		return repository;
	}

	/**
	 * Required getter
	 * 
	 * @return the file being edited
	 */
	public File getFile() {
		return file;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IPersistableElement#saveState(org.eclipse.ui.IMemento)
	 */
	public void saveState(IMemento memento) {
		memento.putString("Right editor contents", null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IPersistableElement#getFactoryId()
	 */
	public String getFactoryId() {
		return null;
	}

}
