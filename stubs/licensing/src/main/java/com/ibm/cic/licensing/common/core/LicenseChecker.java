/*
 * Stand-in for the licence library com.ibm.cic.licensing.common.core. The licence server is not to
 * be had here, so this stand-in refuses every request.
 */
package com.ibm.cic.licensing.common.core;

import org.eclipse.core.runtime.Plugin;

public class LicenseChecker {

	/** The code returned for a refused request; 0 would grant the licence. */
	public static final int LICENSE_REFUSED = 1;

	/**
	 * Asks for the licence of a feature.
	 *
	 * @return always {@link #LICENSE_REFUSED}
	 */
	public static int requestLicense(Plugin plugin, String licenseId, String versionRange) {
		return LICENSE_REFUSED;
	}
}
