/*
 * Token-bucket throttle in which one worker thread serves queued requests in chunks of at most
 * chunkSize bytes. After each chunk, the remainder of a larger request goes back to the tail of
 * the queue, so concurrent large transfers interleave instead of one blocking the rest. throttle
 * blocks until its whole request has been paid for. Refill, capacity capping and sleeping on a
 * shortfall happen in consumeTokens under this controller's lock, and close ends the worker and
 * releases the callers still waiting.
 */
package com.sydalor.og.algorithm.bw;

import com.sydalor.og.algorithm.BandwidthController;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class TBFParallelBandwidthController implements BandwidthController, Runnable {
    /**
     * The size field holds the bytes still owed and reaches 0 only after the final chunk.
     */
    private class Request {
        int size;

        Request(int byteSize) {
            this.size = byteSize;
        }
    }

    private double bytesPerSecond;

    // the maximum size that the bucket can hold.
    private int capacity = 20 * 1024;

    // the current number of tokens that are in the bucket.
    private int tokens = capacity;

    // the timestamp of the last request and last bucket refill
    private long lastRefillTime = System.currentTimeMillis();

    private volatile Thread worker;
    private LinkedList queue = new LinkedList();

    private double rate;
    /**
     * A queued request is split into pieces of this size, with the last piece being whatever is
     * left.
     */
    private final int chunkSize = 5*1024; 
	public double getRate() {
        return rate;
    }
	
	public final void throttle(int byteSize) {
        Request request = new Request(byteSize);

        synchronized (queue) {
            queue.offer(request);
            queue.notify();
        }

        synchronized (request) {
            // Loops because the worker notifies only after the final chunk. An interrupt makes
            // throttle return before the request has been fully paid for.
            while (0 < request.size) {
                try {
                    request.wait();
                }
                catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Runs only on the worker thread. It refills the bucket by elapsed time, then either spends
     * tokens or sleeps for the missing ones.
     */
    private final void consumeTokens(int byteSize) {
        synchronized (this) {
	
            long now = System.currentTimeMillis();
            long elapsedTime = now - lastRefillTime;
	
            if (0 < elapsedTime) {
                // add new tokens to the bucket
                tokens += (int)(elapsedTime * bytesPerSecond / 1000);
                // For example, 100 ms elapsed at 350 KBps adds 35840 tokens, which the 20480 cap
                // cuts back to 20480.
                if (capacity < tokens)
                    tokens = capacity;
            }
	
            // The comparison is strict, so an exact match takes the sleep path with needed 0.
            if (byteSize < tokens) {
                tokens -= byteSize;
            }
            else {
                int needed = byteSize - tokens;
                tokens = 0;

                // The sub-millisecond remainder is dropped here. For example, 5120 bytes short at
                // 358400 B/s is 14.29 ms, so the worker sleeps 14 ms.
                long actualDelay = (long)(needed * 1000 / bytesPerSecond);
              
                try {
                    Thread.sleep(actualDelay);
                }
                catch (InterruptedException e) {
                     // close() interrupted the worker: keep the flag so its queue wait ends.
                     Thread.currentThread().interrupt();
                }
            }
            // Resetting the refill time after the sleep stops the slept interval from being
            // counted again as refill.
            lastRefillTime = System.currentTimeMillis();
        }
    }
    
    public void setRate(double rate){
        this.rate = rate;
        bytesPerSecond = rate * 1024;
    }
    
    /**
     * The worker starts at once. Tokens are added only after setRate gives a nonzero rate.
     */
    public TBFParallelBandwidthController() {
        worker = new Thread(this);
        worker.setName("TBFBandwidthController");
        worker.start();
    }

    public void run() {
        try {
            // The loop runs until close clears worker or an interrupt escapes queue.wait.
            while (worker == Thread.currentThread()) {

                Request request = null;
                synchronized (queue) {
                    try {
                        request = (Request)queue.poll();
                    }
                    catch (NoSuchElementException e) {
                    }

                    if (null == request) {
                        // Waits for throttle's notify, then loops to recheck worker and poll
                        // again.
                        queue.wait();
                        continue;
                    }
                }

                if (null == request)
                    continue;

                // A request over chunkSize pays for one chunk and is re-queued at the tail with
                // the rest. For example, 6144 bytes becomes a 5120-byte chunk now and a 1024-byte
                // remainder on a later turn.
                if (request.size > this.chunkSize){
                    consumeTokens(this.chunkSize);
                    request.size -= this.chunkSize;
                    // No notify is needed here because the worker is the thread that polls next.
                    synchronized (queue) {
                    	queue.offer(request);
                    	continue;
                	}
                }else{
                     // The final piece pays for the remainder, and only then is the caller woken.
                     consumeTokens(request.size);
                    request.size = 0;

                    synchronized (request) {
                        request.notify();
                    }
                }
            }
        }
        catch (InterruptedException e) {
        }
        finally {
            // Callers still waiting in throttle are released when the worker ends.
            synchronized (queue) {
                // When the worker exits, every still-queued caller is released by zeroing its size
                // and notifying it.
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
            // The interrupt wakes the worker from queue.wait or its token sleep. The restored flag
            // then makes the next queue.wait throw.
            worker.interrupt();
            worker = null;
        }
    }
    public static void main(String[] args){
    	TBFParallelBandwidthController b =new TBFParallelBandwidthController();
    	b.setRate(350);
    	// 6144 bytes per call at 350 KBps (358400 B/s) is about 17 ms each once the initial 20480
    	// tokens are used up.
    	int send = 1024*5 + 1024;
    	for(int i=0;i<100;i++){
    		long t1 = System.currentTimeMillis();
    		b.throttle(send);
    		long dt = System.currentTimeMillis() - t1; 
    		System.out.println("time:"+ dt);
    		// Avoids dividing by zero when a call finishes within the same millisecond.
    		if( dt == 0) dt = 1;
    		
    		// Converts bytes per elapsed millisecond into kilobytes per second.
    		System.out.println((int)(send/1024.0/(dt/1000.0))+"KBps");
    	}
    }

}
