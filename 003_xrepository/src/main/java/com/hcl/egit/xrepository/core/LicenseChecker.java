/*
 * Asks the licensing library once per runtime whether the feature is licensed and caches the
 * answer in two static flags, so later calls return the cached value without another request.
 */
package com.hcl.egit.xrepository.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LicenseChecker {

	/**
	 * Check if this product is licensed.
	 * @return true if licensed
	 */
	public static synchronized boolean isLicensed() {
		if (!licensedChecked) {
			// Set before the request, so a failed check is not retried; any nonzero result code
			// leaves licensed false for the rest of the session and is logged as an error.
			licensedChecked = true;
			int licenseCheckResult = com.ibm.cic.licensing.common.core.LicenseChecker.requestLicense(Activator.getInstance(), LICENSE_ID, LICENSE_VERSION_RANGE);
			switch (licenseCheckResult) {
			case 0:
				licensed = true;
				break;
			default:
				String errorMessage = "License check failed with code: " //$NON-NLS-1$
						+ String.valueOf(licenseCheckResult);
				Activator.log(new Status(IStatus.ERROR, "com.hcl.egit.crossrepositorysupport", errorMessage)); //$NON-NLS-1$
			}
		}
		return licensed;
	}

	private static boolean licensedChecked = false;
	private static boolean licensed = false;

	private static final String LICENSE_ID = "com.hcl.egit.feature"; //$NON-NLS-1$
	private static final String LICENSE_VERSION_RANGE = "1.0.0"; //$NON-NLS-1$
}
