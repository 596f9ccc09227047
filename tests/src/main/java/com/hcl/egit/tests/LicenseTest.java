package com.hcl.egit.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;

public class LicenseTest extends Fixtures {

	@Test
	public void eachPlugInAsksTheLicenceLibraryAndRefuses() throws Exception {
		List<Callable<Boolean>> checkers = List.of(com.hcl.egit.mergetool.core.LicenseChecker::isLicensed,
				com.hcl.egit.stashsearch.core.LicenseChecker::isLicensed,
				com.hcl.egit.xrepository.core.LicenseChecker::isLicensed);
		List<String> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				logged.add(status.getMessage());
		};
		Platform.addLogListener(listener);
		try {
			for (Callable<Boolean> isLicensed : checkers) {
				logged.clear();
				assertFalse(isLicensed.call());
				assertTrue(logged.toString(), logged.contains("License check failed with code: 1"));
			}
		} finally {
			Platform.removeLogListener(listener);
		}
	}
}
