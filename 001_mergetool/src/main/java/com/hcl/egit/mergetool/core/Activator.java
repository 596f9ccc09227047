package com.hcl.egit.mergetool.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in.
 */
public class Activator extends AbstractUIPlugin {

	private static Activator instance;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}

	/**
	 * @return the started plug-in
	 */
	public static Activator getInstance() {
		return instance;
	}

	/**
	 * Writes the status to the plug-in's log.
	 */
	public static void log(IStatus status) {
		instance.getLog().log(status);
	}
}
