/*
 * Asks the licensing library once whether this feature is licensed, then caches the answer in
 * static fields that every later call returns; only result code 0 counts as licensed, and any
 * other code is logged as an error and leaves the answer false.
 */
package com.hcl.egit.stashsearch.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LicenseChecker {

	private static boolean licensedChecked = false;
	private static boolean licensed = false;

	private final static String LICENSE_ID = "com.hcl.egit.feature";

	private final static String LICENSE_VERSION_RANGE = "1.0.0";

	/**
	 * Synchronized on the class, so callers racing on the first check make one request and all see
	 * its cached result. The flag is set before the request, so a request that throws is not
	 * retried and later calls return false.
	 */
	public synchronized static boolean isLicensed() {
		if (!licensedChecked) {
			licensedChecked = true;
			final int result = com.ibm.cic.licensing.common.core.LicenseChecker
					.requestLicense(Activator.getInstance(), LICENSE_ID,
							LICENSE_VERSION_RANGE);
			switch (result) {
			case 0:
				licensed = true;
				break;

			default:
				final String errorMessage = "License check failed with code: " //$NON-NLS-1$
						+ result;
				Activator.log(new Status(IStatus.ERROR, "stashsearch", errorMessage)); //$NON-NLS-1$

				break;
			}
		}

		return licensed;
	}
}
