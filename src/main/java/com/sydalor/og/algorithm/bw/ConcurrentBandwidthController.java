/*
 * Paces callers by sleeping for as long as their bytes take at the configured rate. That rate is
 * split evenly among the threads currently inside throttle.
 */
package com.sydalor.og.algorithm.bw;

import com.sydalor.og.algorithm.BandwidthController;

public class ConcurrentBandwidthController implements BandwidthController {
    private double rate;
    private double bytesPerSecond;
    private int activeCount = 0;

    public double getRate() {
        return rate;
    }

    public void throttle(int byteSize) {
        try {
        	synchronized (this) {
        		activeCount++;
        	}
            // Each active caller gets an equal share. For example, at 100 KBps (102400 B/s) with
            // two callers, Bps is 51200, so 10240 bytes sleeps 200 ms.
            final double Bps = bytesPerSecond / activeCount;
            long waitTime = (long)((byteSize / Bps) * 1000);
            
            try {
                if (0 <= waitTime)
                    Thread.sleep(waitTime);
                else
                    System.out.println("ERROR:" + waitTime + " counter:" + activeCount + " Bps:" + Bps + " byteSize:" + byteSize);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
        	// Decrementing in finally keeps the count right even when the sleep is interrupted or
        	// fails.
        	synchronized (this) {
        		activeCount--;
        	}
        }
    }
    
    public void setRate(double rate){
        this.rate = rate;
        bytesPerSecond = rate * 1024;
    }
    
    public void close() {
    }
}
