/*
 * Groups incoming packets, starting a new group at each marked packet whose timestamp jumps back
 * or lands more than toleranceMillis past the group start. It serves them two ways: takePacket
 * hands out packets from the oldest groups once each is playbackDelay old, and getStreams walks
 * per-stream cursors created by connect. write holds playback back until prebufferCount groups are
 * stored, wakes takePacket, and then moves one oldest group to readyGroups per boundary. Packets
 * older than the last accepted one are dropped, and restartBuffering puts the buffer back into
 * waiting.
 */
package com.sydalor.og.buffer;

import com.sydalor.og.Config;
import com.sydalor.og.gui.BalloonTray;
import com.sydalor.og.gui.SplashWindow;
import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.diag.log.SysLogClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class SlideBuffer implements StreamSource {
	private boolean playing = false;
	private LogSink log = LogHolder.getLogger();
	private boolean buffering = true;
	/**
	 * Used both as the maximum time span of a group and as the per-group share of playbackDelay.
	 */
	private int toleranceMillis = 1000;
	private int prebufferCount;
	private List currentGroup;
	private long playbackDelay;
	private long lastSequenceTime;
	private int lastSequence; 
	private long lastUpdateTime;
	private List groups;
	private List readyGroups; // ready to play
	private List readQueue; // buffer
	/**
	 * Maps a stream id to its Cursor.
	 */
	private Map cursors;
	/**
	 * Set in write when groups arrive far slower than their timestamps advance, and reported by
	 * getStreamCount as -1.
	 */
	private boolean lagging = false;
	private SysLogClient syslog;
	private String id;

	private int lastReceivedSeq = -1;
	private long lastReceivedTime = -1;
	private int timeMachineWarnings = 0;
	
	public SlideBuffer(int precount) {
		prebufferCount = precount;
		groups = Collections.synchronizedList(new ArrayList());
		cursors = new ConcurrentHashMap();
		readyGroups = Collections.synchronizedList(new ArrayList());
	}
	
	public void setSysLog(SysLogClient syslog) {
		this.syslog = syslog;
	}
	public void setId(String id)
	{
		this.id = id;
	}

	private int lastPlayedSeq = -1;
	public synchronized int write(byte[] buffer) {
		if (Config.splashMode)
			SplashWindow.setMessage("バッファーをためています");
		
		Packet now = new Packet(buffer);

		// A repeat of the sequence just received is ignored but still reported as that sequence.
		if (lastReceivedSeq == now.getSequence()) 
			return now.getSequence();

		// time machine 
		if (now.getTimestamp() < lastReceivedTime)
		{
			// A packet timestamped earlier than the last accepted one is rejected without touching
			// the last-received state. In simulation mode, the process exits.
			if (syslog != null)
			{
				syslog.sendMessage(SysLogClient.INFORMATIONAL, "TIME MACHINE");
				syslog.sendMessage(SysLogClient.INFORMATIONAL, "statSeq:" + lastSequence + " nowSeq:" + now.getSequence());
			}
			if (Config.simulationMode)
				System.exit(0);
			return now.getSequence();
		}
		lastReceivedSeq = now.getSequence();
		lastReceivedTime = now.getTimestamp();
		
		// Packets before the first marked packet are discarded with -1, so every group begins with
		// a marked packet.
		if (currentGroup == null) {
			if (!now.isMarked())
				return -1;
			currentGroup = Collections.synchronizedList(new ArrayList());
			lastSequenceTime = now.getTimestamp();
			lastSequence = now.getSequence();
			lastUpdateTime = System.currentTimeMillis();
		}
		
		// next group arrived
		if (lastSequenceTime > now.getTimestamp() && now.isMarked() ||
				(now.getTimestamp() - lastSequenceTime > toleranceMillis && now.isMarked())) {
			// Reached on a group boundary. For example, if a group started at timestamp 5000, a
			// marked packet at 6200 closes it.
			long timegap = now.getTimestamp() - lastSequenceTime;
			long currentTime = System.currentTimeMillis() - lastUpdateTime;
			
			if (lastSequenceTime > now.getTimestamp())
			{
				if (Config.simulationMode && syslog != null)
				{
					syslog.sendMessage(SysLogClient.INFORMATIONAL, "TIME MACHINE");
					syslog.sendMessage(SysLogClient.INFORMATIONAL, "statSeq:" + lastSequence + " nowSeq:" + now.getSequence());
				}
				try {
					if (timeMachineWarnings < 3)
						this.log.info("time machine patch: in WMWindowSlideBuffer. statSeq:" + lastSequence + " nowSeq:" + now.getSequence() + " id:" + id + " :" + InetAddress.getLocalHost());
					timeMachineWarnings++;
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}
			}
			else {
				// The buffer counts as lagging when the wall time since the last boundary exceeds
				// three times the timestamp gap. For example, a 1000 ms gap that took over 3000 ms
				// to arrive counts as lagging.
				if (timegap*3 < currentTime)
					lagging  = true;
				else
					lagging = false;
			}
			// The finished group is stored and a new empty one starts. The marked packet that
			// triggered the boundary is added to that new group at the end of write.
			synchronized (groups) {
				groups.add(currentGroup);
				currentGroup = null;
				currentGroup = Collections.synchronizedList(new ArrayList());	
			}
		
			if (buffering) {
				// still buffering: finish once enough groups are stored
				if (groups.size() >= prebufferCount) {
					// Example: with prebufferCount 5 and packet timestamps trailing the wall clock
					// by 300 ms, the delay is 5300, so takePacket releases a packet 5300 ms after
					// its timestamp.
					playbackDelay = System.currentTimeMillis() - 
					now.getTimestamp() + (toleranceMillis * prebufferCount);
					synchronized(this) {
						buffering = false;
						// Wakes a takePacket call that is waiting for buffering to finish.
						notifyAll();
						try {
							this.log.info("finish buffering:" + InetAddress.getLocalHost());
							this.log.info("------- SYSTEM IS WORKING -------");
							if (Config.splashMode || Config.serverMode)
								SplashWindow.stop();
						} 
						catch (UnknownHostException e1)	{
							e1.printStackTrace();
						}

						if (Config.alertOn) 
							BalloonTray.notifyInfo(com.sydalor.og.Messages.infoStartBuffering);
						if (syslog != null)
							syslog.sendMessage(SysLogClient.INFORMATIONAL, "finish buffering");
						
					}
					
				}
			}

			else {
				
				synchronized (groups) {
					// Each boundary removes the oldest group once more than prebufferCount are
					// stored. That group goes to the player only while playing is set; otherwise
					// it is dropped.
					if (groups.size() > prebufferCount) {
						List first = (List)groups.remove(0);
						if (playing)
							readyGroups.add(first);
						playbackDelay = System.currentTimeMillis() - 
						now.getTimestamp() + (toleranceMillis * prebufferCount);
					}
				}
			}
			lastSequenceTime = now.getTimestamp();
			lastUpdateTime = System.currentTimeMillis();
			lastSequence = now.getSequence();
		}
		// The append happens under the groups lock, the same lock held by readers that swap or
		// search groups.
		synchronized (groups) {
			currentGroup.add(now);
		}
		return now.getSequence();
	}
	/**
	 * Holds the per-stream read state: the group being read, the position in it (-1 until located)
	 * and the next sequence wanted.
	 */
	private class Cursor {
		int index = -1;
		int lastSeq;
		String streamId;
		List packets;
		Cursor(String streamId, int lastSeq, List packets) {
			this.lastSeq = lastSeq;
			this.streamId = streamId;
			this.packets = packets;
		}
	}
	public byte[][] getStreams(String streamId) {
		try {
			Cursor cursor = (Cursor)cursors.get(streamId);
			
			if (cursor == null) return null;
			synchronized (cursor) {
				// A cursor without a group attaches to the group being filled and returns nothing
				// on this call.
				if (cursor.packets == null) {
					cursor.packets = currentGroup;
					return null;
				}
				// On the first read of a group, the index advances to the packet matching lastSeq.
				// If nothing matches, it stops at the last packet.
				if (cursor.index == -1) {
					cursor.index = -1;
					synchronized(cursor.packets) {
						for (Iterator i = cursor.packets.iterator(); i.hasNext();) {
							Packet p = (Packet)i.next();
							cursor.index++;
							if (p.getSequence() == cursor.lastSeq) break;
						}
					}
				}
				try {
					Packet now;
					now = (Packet)cursor.packets.get(cursor.index);
					cursor.index++;
					byte[][] result = new byte[1][];
					// Points at the following sequence, which is what findGroup searches for once
					// this group is exhausted.
					cursor.lastSeq = now.getSequence() + 1;
					result[0] = now.getRaw();
					return result;
				}
				catch (IndexOutOfBoundsException e) {
					synchronized(groups) {
						// Past the end of a finished group, the cursor moves to the group holding
						// lastSeq and restarts at index 0. The group still being filled is left in
						// place to grow.
						if (cursor.packets.size() <= cursor.index) {
							if (!cursor.packets.equals(currentGroup)) {
								cursor.packets = findGroup(cursor.lastSeq);
								cursor.index = 0;
							}
							return null;
						}
					}
					
					return null;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		} catch (Exception e1) {
			log.log(Level.SEVERE, "unknown error in buffer", e1);
		}
		return null;
	}

	/**
	 * req is the last sequence the client holds, and the cursor starts at req+1. A request of -1
	 * becomes 0, which picks the first packet of the middle stored group; for example, with 6
	 * groups that is groups[3].
	 */
	public boolean connect(String streamId, int req) {
		req++;
		if (req == 0)
		{
			synchronized(groups) {
				try {
					req = ((Packet)(((List)groups.get(groups.size() / 2)).get(0))).getSequence();
				} catch (Exception e) {}
			}
		}
		log.info("request sequence number: (" + req + ")");
		synchronized (groups) {
			List group = findGroup(req);
			Cursor cursor = new Cursor(streamId, req, group);
			cursors.put(streamId, cursor);
		}
		return true;
	}
	
	/**
	 * Scans the stored groups linearly for the one holding sequence req, falling back to the group
	 * being filled. Both callers hold the groups lock.
	 */
	private List findGroup(int req) {
		for (Iterator iter = groups.iterator(); iter.hasNext();) {
			List group = (List) iter.next();
			synchronized (group) {
				for (Iterator iter2 = group.iterator(); iter2.hasNext();) {
					Packet element = (Packet)iter2.next();
					if (element.getSequence() == req) return group;
				}
			}
		}
		return currentGroup;
	}
	
	public void setUrl(String c) {
		// Detaches the stream's cursor. Taking the cursor's lock lets a getStreams call already in
		// progress finish first.
		Cursor cursor = (Cursor)cursors.get(c);
		if (cursor != null) {
			synchronized (cursor) {
				cursors.remove(c);	
			}
		}
	}
	
	public final synchronized byte[] readPacket() throws IOException {
		return null;
	}

	public final synchronized Packet takePacket() throws InterruptedException
	{
		synchronized (this)
		{
			// Waits for write's notifyAll when buffering finishes.
			if (buffering)
			{
				try {
					wait();
				} catch (InterruptedException e) {
					throw e;
				}
			}
		}
		playing = true;
		// With no group being read, the next ready group is taken. If none is ready, the oldest
		// stored group is moved to readyGroups and null is returned; if none is stored either,
		// buffering restarts.
		if (readQueue == null)
		{
			try {
				readQueue = (List)readyGroups.remove(0);
			} catch (Exception e1) {
				synchronized (groups) {
					try {
						List first = (List)groups.remove(0);
						readyGroups.add(first);
						return null;
					} catch (Exception e) {
						restartBuffering();
						return null;
					}
				}
			}
		}
		Packet p = null;
		try {
			// An emptied group clears readQueue, so the next call fetches another group.
			p = (Packet)readQueue.get(0);
		} catch (Exception e) {
			readQueue = null;	
			return null;
		}
		// A packet is released only once it is playbackDelay old by the wall clock. Earlier calls
		// return null, and the caller must retry.
		if ((System.currentTimeMillis() - p.getTimestamp()) >= playbackDelay)
		{
			// Tracks consecutive sequences. For example, after 10, packet 13 is reported as a
			// skip, tracking resets to -1 and the next packet seeds it again.
			if (lastPlayedSeq != -1)
			{
				lastPlayedSeq++;
				if (lastPlayedSeq != p.getSequence())
				{
					if (syslog != null)
						syslog.sendMessage(SysLogClient.INFORMATIONAL, "skip packet(prev:" + (lastPlayedSeq-1) + " current:" + p.getSequence());
					lastPlayedSeq = -1;
				}
			}
			else
			{
				lastPlayedSeq = p.getSequence();
			}

			readQueue.remove(0);
			return p;
		}
		else
			return null;
	}

	 public void restartBuffering() {
		// Acts only on a buffer that is playing. Setting buffering makes takePacket wait and makes
		// write finish buffering at the next boundary where groups holds prebufferCount.
		if (buffering == false)
		{
			if (Config.alertOn)
				BalloonTray.notifyInfo(com.sydalor.og.Messages.infoStartRebuffering);
			if (syslog != null)
				syslog.sendMessage(SysLogClient.INFORMATIONAL, "restart buffering");
			try {
				System.out.println("*************************************");
				this.log.info("restart Buffering ....:" + InetAddress.getLocalHost());
				this.log.info("------- SYSTEM IS NOT WORKING -------");
				System.out.println("*************************************");
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
			buffering = true;
		}
	 }
	public boolean isBuffering() {
		return buffering;
	}
	/**
	 * Stops feeding readyGroups and drops packets from the read queue up to the next marked
	 * packet, so reading resumes at the start of a group. If no marked packet remains, readQueue
	 * is set to null.
	 */
	public synchronized void reset() {
		this.log.info("PLAYER CLEAR");
		playing = false;
		if (readQueue != null) {
			try {
				while (!((Packet)readQueue.get(0)).isMarked()) {
					readQueue.remove(0);
				}
			} catch (Exception e) {
				readQueue = null;
			}
		}
	}
	/**
	 * Discards the reading state and cursors. The stored and ready groups are kept.
	 */
	public void close() {
		if (readQueue != null) {
			readQueue.clear();
			readQueue = null;
		}
		if (currentGroup != null) {
			currentGroup.clear();
			currentGroup = null;
		}
		if (cursors != null) {
			cursors.clear();
			cursors = null;
		}
		this.log.info("close buffer");
	}
	
	public int getStreamCount() {
		// -1 means lagging; otherwise the result is the number of stored groups.
		if (lagging) return -1;
		int count = 0;
		synchronized (groups) {
			count = groups.size();
		}
		return count;
	}
}
