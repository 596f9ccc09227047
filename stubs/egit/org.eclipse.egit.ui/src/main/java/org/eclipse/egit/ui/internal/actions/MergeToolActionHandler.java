/*
 * Stand-in for EGit: the handler of the merge tool action.
 */
package org.eclipse.egit.ui.internal.actions;

public abstract class MergeToolActionHandler extends RepositoryActionHandler {
}
