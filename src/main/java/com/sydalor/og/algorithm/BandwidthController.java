/*
 * Contract for pacing byte transfers, with rates in kilobytes per second.
 */
package com.sydalor.og.algorithm;

public interface BandwidthController {
	public void throttle(int byteSize);
	public double getRate();//[KBps]
	public void setRate(double kBps);
	public void close();
}
