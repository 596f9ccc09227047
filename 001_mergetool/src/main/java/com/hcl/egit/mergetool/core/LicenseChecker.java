/*
 * Asks the licensing service once for the feature license and caches the answer in static fields,
 * so every later call returns the stored flag without asking again.
 */
package com.hcl.egit.mergetool.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Make sure that the tool is licensed
 * 
 *
 */
public class LicenseChecker {

	private static boolean licensedChecked = false;
	private static boolean licensed = false;

	private static final String LICENSE_ID = "com.hcl.egit.feature";
	private static final String LICENSE_VERSION_RANGE = "1.0.0";

	public static synchronized boolean isLicensed() {

		// The checked flag is set before the request, so a failing or throwing request is never
		// retried; synchronized keeps concurrent first calls to one request.
		if (!licensedChecked) {
			licensedChecked = true;
			int result = com.ibm.cic.licensing.common.core.LicenseChecker.requestLicense(Activator.getInstance(),
					LICENSE_ID, LICENSE_VERSION_RANGE);
			switch (result) {
			case 0:
				licensed = true;
				break;
			default:
				String errorMessage = "License check failed with code: " + String.valueOf(result);
				Activator.log(new Status(IStatus.ERROR, "com.hcl.egit.tool", errorMessage));
				break;
			}
		}

		return licensed;
	}

}
