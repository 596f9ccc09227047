/*
 * Checks that each of the three plug-ins' LicenseChecker.isLicensed, run in the UI thread, returns
 * false and logs an error containing "License check failed with code: 1".
 */
package com.hcl.egit.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class LicenseTest extends Fixtures {

	@Test
	public void eachPlugInAsksTheLicenceLibraryAndRefuses() throws Exception {
		List<Callable<Boolean>> checkers = List.of(com.hcl.egit.mergetool.core.LicenseChecker::isLicensed,
				com.hcl.egit.stashsearch.core.LicenseChecker::isLicensed,
				com.hcl.egit.xrepository.core.LicenseChecker::isLicensed);
		for (Callable<Boolean> isLicensed : checkers) {
			List<String> logged = logged(() -> {
				assertFalse(isLicensed.call());
				return null;
			});
			// The logged list is the failure message, so a missing entry shows what was logged
			// instead.
			assertTrue(logged.toString(), logged.contains("License check failed with code: 1"));
		}
	}
}
