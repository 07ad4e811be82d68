/*
 * Checks, for TBFBandwidthController and TBFParallelBandwidthController alike, that close()
 * releases threads blocked in throttle. With rate 1 and a request of 100000, the test waits until
 * both callers show Thread.State.WAITING, then closes the controller; the 30-second timeout fails
 * the test if either join never returns.
 */
package com.sydalor.og.algorithm.bw;

import com.sydalor.og.LabHosts;
import com.sydalor.og.algorithm.BandwidthController;

import java.util.concurrent.Callable;

import org.junit.Test;

public class BandwidthControllerTest {

	@Test(timeout = 30000)
	public void closeReleasesEveryCallerWaitingInThrottle() throws Exception {
		BandwidthController[] controllers = {new TBFBandwidthController(), new TBFParallelBandwidthController()};
		for (int i = 0; i < controllers.length; i++) {
			final BandwidthController controller = controllers[i];
			controller.setRate(1);
			final Thread[] callers = new Thread[2];
			for (int j = 0; j < callers.length; j++) {
				callers[j] = new Thread() {
					public void run() {
						controller.throttle(100000);
					}
				};
				callers[j].start();
			}
			LabHosts.waitFor("both callers waiting", 10, new Callable() {
				public Object call() {
					return callers[0].getState() == Thread.State.WAITING && callers[1].getState() == Thread.State.WAITING;
				}
			});
			controller.close();
			callers[0].join();
			callers[1].join();
		}
	}
}
