/*
 * Token-bucket throttle in which callers queue requests and one worker thread, started in the
 * constructor, serves them in arrival order. throttle enqueues a Request and blocks on it until
 * the worker has spent tokens for it, zeroed its size and notified it. Tokens refill from elapsed
 * time at the configured rate, capped at capacity, and any shortfall is paid by sleeping in the
 * worker. close interrupts the worker, whose exit releases the callers still queued.
 */
package com.sydalor.og.algorithm.bw;

import com.sydalor.og.algorithm.BandwidthController;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class TBFBandwidthController implements BandwidthController, Runnable {
    /**
     * The size field doubles as the completion flag: the worker sets it to 0 before notifying.
     */
    private class Request {
        int size;

        Request(int byteSize) {
            this.size = byteSize;
        }
    }

    private double bytesPerSecond;

    // the maximum size that the bucket can hold.
    private int capacity = 2 * 1024;

    // the current number of tokens that are in the bucket.
    private int tokens = capacity;

    // the timestamp of the last request and last bucket refill
    private long lastRefillTime = System.currentTimeMillis();

    private volatile Thread worker;
    private LinkedList queue = new LinkedList();

    /**
     * Carries the sub-millisecond remainder of each computed delay into the next one, so
     * truncating to whole milliseconds does not add up to a rate error.
     */
    double fractionalDelay;
    private double rate;

	public double getRate() {
        return rate;
    }
	
	public void throttle(int byteSize) {
        Request request = new Request(byteSize);

        synchronized (queue) {
            queue.offer(request);
            queue.notify();
        }

        synchronized (request) {
            // Skips waiting when the worker has already zeroed the size. The worker notifies only
            // while holding this request's monitor, so that notify cannot slip in between this
            // check and the wait.
            if (0 < request.size) {
                try {
                    request.wait();
                }
                catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Runs only on the worker thread, and holds this controller's lock while it spends tokens or
     * sleeps off the deficit.
     */
    private void waitForTokens(int byteSize) {
        synchronized (this) {
	
            long now = System.currentTimeMillis();
            long elapsedTime = now - lastRefillTime;
	
            if (0 < elapsedTime) {
                // add new tokens to the bucket
                tokens += (int)(elapsedTime * bytesPerSecond / 1000);
                // For example, 50 ms elapsed at 102400 B/s adds 5120 tokens, which the 2048 cap
                // cuts back to 2048.
                if (capacity < tokens)
                    tokens = capacity;
            }
	
            // The comparison is strict, so a request equal to the tokens on hand takes the sleep
            // path with needed 0.
            if (byteSize < tokens) {
                tokens -= byteSize;
            }
            else {
                int needed = byteSize - tokens;
                tokens = 0;

                // Example at 100 KBps: a request for 12340 bytes with 2048 tokens needs 10292
                // more, which is 100.51 ms, so the worker sleeps 100 ms and carries 0.51 ms
                // forward.
                double waittime = (needed * 1000) / bytesPerSecond + fractionalDelay;
                long actualDelay = (long)waittime;
                fractionalDelay = waittime - actualDelay;

                try {
                    Thread.sleep(actualDelay);
                }
                catch (InterruptedException e) {
                     // close() interrupted the worker: keep the flag so its queue wait ends.
                     Thread.currentThread().interrupt();
                }
            }

            // Resetting the refill time after the sleep stops the slept interval from being
            // credited again as new tokens.
            lastRefillTime = System.currentTimeMillis();
        }
    }
    
    public void setRate(double rate){
        this.rate = rate;
        bytesPerSecond = rate * 1024;
    }
    
    /**
     * The worker starts at once. No tokens are added until setRate gives a nonzero rate.
     */
    public TBFBandwidthController() {
        worker = new Thread(this);
        worker.setName("TBFBandwidthController");
        worker.start();
    }

    public void run() {
        try {
            // The loop ends when close clears worker or an interrupt escapes queue.wait.
            while (worker == Thread.currentThread()) {

                Request request = null;
                synchronized (queue) {
                    try {
                        request = (Request)queue.poll();
                    }
                    catch (NoSuchElementException e) {
                    }

                    if (null == request) {
                        // Waits for throttle's notify. The continue then rechecks whether close
                        // has cleared worker.
                        queue.wait();
                        continue;
                    }
                }

                if (null == request)
                    continue;

                waitForTokens(request.size);

                // The size is zeroed before the notify so that a caller reaching its check
                // afterwards sees the request as done and does not wait.
                request.size = 0;

                synchronized (request) {
                    request.notify();
                }
            }
        }
        catch (InterruptedException e) {
        }
        finally {
            // Callers still waiting in throttle are released when the worker ends.
            synchronized (queue) {
                // Releases every caller still blocked in throttle by zeroing and notifying its
                // request.
                for (Object o : queue) {
                    Request request = (Request)o;
                    synchronized (request) {
                        request.size = 0;
                        request.notify();
                    }
                }
                queue.clear();
            }
        }
    }

    public void close() {
        if (null != worker) {
            // The interrupt wakes the worker from queue.wait or from the token sleep. Because the
            // sleep's catch restores the flag, the next queue.wait throws and the loop ends.
            worker.interrupt();
            worker = null;
        }
    }
    /**
     * Demo: at 100 KBps, once the initial 2048 tokens are spent, each 12340-byte call should take
     * about 120 ms.
     */
    public static void main(String[] args){
    	TBFBandwidthController b =new TBFBandwidthController();
    	b.setRate(100);
    	for(int i=0;i<100;i++){
    		long t1 = System.currentTimeMillis();
    		b.throttle(12340);
    		System.out.println("time:"+ (System.currentTimeMillis() - t1));
    	}
    }

}
