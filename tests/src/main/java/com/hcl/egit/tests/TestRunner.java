package com.hcl.egit.tests;

import org.eclipse.ui.IStartup;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Runs the tests once the workbench is up, prints "N passed, N failed" and ends the IDE with
 * exit code 0 only when all passed.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		JUnitCore junit = new JUnitCore();
		junit.addListener(new RunListener() {
			@Override
			public void testStarted(Description description) {
				System.out.println("TEST " + description.getDisplayName());
			}

			@Override
			public void testFailure(Failure failure) {
				System.out.println("FAILED " + failure.getTestHeader() + "\n" + failure.getTrace());
			}
		});
		Result result = junit.run(LicenseTest.class, MergeToolTest.class, StashSearchTest.class,
				CrossRepositoryTest.class);
		int failed = result.getFailureCount();
		System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
		System.exit(failed == 0 && result.getRunCount() > 0 ? 0 : 1);
	}
}
