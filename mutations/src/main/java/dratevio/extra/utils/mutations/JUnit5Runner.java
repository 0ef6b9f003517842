/*
 * Runs the JUnit Platform tests found by scanning from the root package and prints either a
 * success line or the failures to standard output. runAll fills the shared listener, so main reads
 * its summary only after that call.
 */
package dratevio.extra.utils.mutations;

import java.io.PrintWriter;

import org.junit.platform.engine.discovery.ClassNameFilter;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;

public class JUnit5Runner {

	/**
	 * Holds the results of the last runAll.
	 */
	SummaryGeneratingListener listener;

	public JUnit5Runner() {
		listener = new SummaryGeneratingListener();
	}

	public void runAll() {
    	LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectPackage(""))
            .filters(ClassNameFilter.excludeClassNamePatterns(".*Test.*Test.*"))
            .build();

    	
        Launcher launcher = LauncherFactory.create();


        // Registering before execute lets the listener record this run's events.
        launcher.registerTestExecutionListeners(listener);

        launcher.execute(request);
	}
	
	public static void main(String[] args) {
    	JUnit5Runner runner = new JUnit5Runner();
    	runner.runAll();
		TestExecutionSummary summary = runner.listener.getSummary();
		// An empty failure list also occurs when no tests were found.
		if (summary.getFailures().isEmpty()) {
			System.out.println("JUnit5 tests OK");
		} else {
			summary.printFailuresTo(new PrintWriter(System.out));
		}
	}

}
