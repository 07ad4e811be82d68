/*
 * Checks that CPUInfo agrees with /proc/cpuinfo. The speed is positive exactly when a cpu MHz line
 * exists and 0 otherwise, CPU id support follows vendor_id, and the CPU type is never empty.
 */
package com.sydalor.og.util.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class CPUInfoTest {

	@Test
	public void nativesAnswerFromProcCpuinfo() throws Exception {
		String cpuinfo = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")));
		if (cpuinfo.contains("cpu MHz")) {
			assertTrue(CPUInfo.getCPUSpeed() > 0);
		} else {
			assertEquals(0, CPUInfo.getCPUSpeed());
		}
		assertEquals(cpuinfo.contains("vendor_id"), CPUInfo.isSupportedCPUId());
		assertTrue(CPUInfo.getCPUType().length() > 0);
	}
}
