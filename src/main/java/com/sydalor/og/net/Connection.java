/*
 * Wraps one socket as a framed, codec-encoded packet channel with its own daemon reader thread.
 * sendPacket builds a service packet, encodes it and writes it under the object lock. run
 * reassembles incoming frames and decodes them. It answers PING, wakes a waiting ping on PONG,
 * ends on CLOSE and hands every other decoded packet to the ConnectionListeners. A SpeedMeter
 * thread samples the byte counters every 3 s and pings a silent peer, closing the socket if no
 * PONG arrives within 5 s. Callers must call start() after construction.
 */
package com.sydalor.og.net;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.Config;
import com.sydalor.og.routing.NodeId;
import com.sydalor.og.util.ByteConverter;
import com.sydalor.uni.protocol.codec.CodecFactory;
import com.sydalor.uni.protocol.codec.CodecRegistry;
import com.sydalor.uni.protocol.codec.PacketCodec;
import com.sydalor.uni.protocol.service.ServicePacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.logging.Level;

public class Connection implements Runnable {

	private static final int DEFAULT_VERSION = 1;
	private static final byte PROTOCOL_VERSION = 1;
	/**
	 * Command bytes compared with byte 3 of decoded content; sendPacket takes them as its module
	 * argument.
	 */
	public static byte CMD_PING = 50;
    public static byte CMD_PONG = 51;
    private static byte CMD_CLOSE = 100;
    /**
     * Protocol version last read from byte 2 of incoming content; close sends its CLOSE packet
     * only while this is at least 1, and a 0 from the peer marks the peer as closed.
     */
    private byte protocolVersion = DEFAULT_VERSION;
	protected static final LogSink log = LogHolder.getLogger();
	private ArrayList listeners = new ArrayList();
	private ArrayList statusListeners = new ArrayList();
	protected CodecRegistry codecRegistry;
	protected PacketCodec codec;
	protected Thread thread;
	protected NodeId routing;
	protected Socket socket;
	protected BufferedOutputStream out;
	protected BufferedInputStream in;
    /**
     * Set by ping before it sends PING and cleared by the reader on PONG, both under pingLock.
     */
    private boolean pingPending = false;
    private Object pingLock = new Object();

    protected long connectedAt;
    protected long lastReceiveTime;
	/**
	 * readBuffer receives raw socket chunks, while packetBuffer accumulates one frame across
	 * chunks, so its length caps the frame size.
	 */
	private byte[] readBuffer = new byte[Config.bufferSizeSmall];
	private byte[] packetBuffer = new byte[Config.bufferSizeLarge];
	/**
	 * packetPos counts the bytes of the current frame. remaining goes negative during the 8-byte
	 * header and is then reset to the bytes still expected, so it reaches 0 exactly when the frame
	 * is complete.
	 */
	private int packetPos = 0;
	private int packetLength = 0;
	private int remaining = 0;
	private SpeedMeter speedMeter;
    /**
     * Byte counters added to by sendPacket and run, then read and zeroed by SpeedMeter every 3 s.
     */
    private int rxBytes;
    private int txBytes;
    private boolean notifyOnClose = true;
    private boolean peerClosed = false;
    private static Random random = new Random();
    /**
     * Per-instance id drawn from a shared Random; nothing checks that ids are unique.
     */
    private long id = random.nextLong();
    private int status;

	/**
	 * The buffered streams are opened here, but reading only begins after start().
	 */
	public Connection(Socket socket, PacketCodec codec) throws IOException {
		this.socket = socket;
		this.out = new BufferedOutputStream(this.socket.getOutputStream());
		this.in = new BufferedInputStream(this.socket.getInputStream());
		this.codecRegistry = CodecFactory.createRegistry();
		this.codec = codec;
		this.connectedAt = System.currentTimeMillis();
	}

	public void addListener(ConnectionListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeListener(ConnectionListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	public void addStatusListener(ConnectionStatusListener l) {
		synchronized (statusListeners) {
			statusListeners.add(l);
		}
	}

	public void removeStatusListener(ConnectionStatusListener l) {
		synchronized (statusListeners) {
			statusListeners.remove(l);
		}
	}
	
	public long getConnectTime() {
	    return connectedAt;
	}

	public long getId() {
	    return id;
	}

	public InetSocketAddress remoteAddress() {
	    // Any failure while reading the address yields null instead of an exception.
	    try {
	        return (InetSocketAddress) this.socket.getRemoteSocketAddress();
	    } catch (Exception e) {
	        return null;
	    }
	}

	public void setRouting(NodeId routing) {
		this.routing = routing;
	}
	
	public NodeId getRouting() {
	    return routing;
	}

	/**
	 * Synchronized so that PONG replies from the reader, PINGs from the meter and caller writes
	 * never interleave on the stream. txBytes counts the packet before encoding, and the method
	 * returns false only when out is null.
	 */
	public synchronized boolean sendPacket(byte[] payload, byte module) throws IOException {
		if (this.out != null) {
			byte[] buf = ServicePacket.build((short) 1, PROTOCOL_VERSION, module, payload);
			txBytes += buf.length;
			out.write(codec.encode(buf));
			this.out.flush();
			return true;
		}
		return false;
	}
	
	// # check method
	public static void main(String[] args) {
		byte[]  buf = ServicePacket.build((short) 1, PROTOCOL_VERSION, (byte) 2, new byte[] {});
		System.out.println(ByteConverter.bytesToInt(buf));
	}

    /**
     * The notify flag is kept for run, which skips the status listeners when it is false. The
     * CLOSE packet is attempted only once the reader thread exists, a send failure is ignored, and
     * the socket is closed either way.
     */
    public void close(boolean notify) {
        notifyOnClose = notify;
        if (thread != null && protocolVersion >= 1) {
            log.info("[" + this.thread.getName() + "] send end packet (Version "+PROTOCOL_VERSION+")");
            try {
                this.sendPacket(new byte[1], CMD_CLOSE);
            } catch (IOException e) {
            }
        }
        this.closeSocket();
    }

	public boolean isOpen() {
		return !socket.isClosed();
	}

	/**
	 * Reached from close, from run's finally block and from ping on the meter thread, so it can
	 * run more than once; each close failure is only printed.
	 */
	private void closeSocket() {
	    if (this.thread != null) {
	        log.info("[" + this.thread.getName() + "] close socket:" + this.socket.getRemoteSocketAddress());
        }
	    if (this.socket != null) {
			try {
				this.socket.close();
	            if (this.thread != null) {
	                log.info("[" + this.thread.getName() + "] close socket !!");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } 
		}
		if (this.out != null) {
		    try {
		        out.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
		if (this.in != null) {
		    try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		if (this.speedMeter != null) {
			try {
				this.stopSpeedMeter();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A second call does nothing because thread is already set. The reader is a daemon, so it does
	 * not keep the JVM alive.
	 */
	public void start() {
		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.setDaemon(true);
			this.thread.start();
			this.startSpeedMeter();
		}
	}

	public void run() {
        log.info("[" + this.thread.getName() + "] start Connection Thread");
		try {
			// No read timeout is set; a silent peer is caught instead by the meter's ping, which
			// closes the socket and makes this read fail.
			this.socket.setSoTimeout(0);
			while (this.thread == Thread.currentThread()) {
				int offset = 0;
				int len = in.read(readBuffer);
				this.lastReceiveTime = System.currentTimeMillis();
				if (len == -1) {
					log.fine("[" + this.thread.getName()
							+ "] socket reading error");
					break;
				}
				this.rxBytes += len;
				while (offset < len) {
					packetBuffer[packetPos++] = readBuffer[offset++];
					remaining--;
					// header complete: total packet length is stored at offset 3
					if (packetPos == 8) {
						this.packetLength = ByteConverter.bytesToIntAt(packetBuffer, 3);
						// A length below 12 or beyond packetBuffer ends the connection through the
						// generic Exception handler. For example, a length of 20 leaves remaining
						// at 12, so the frame completes after 12 more bytes.
						if (this.packetLength < 12 || packetLength > packetBuffer.length) {
							throw new Exception("Packet Length is illegal");
						}
						this.remaining = packetLength;
						this.remaining -= 8;
					}
					if (this.remaining == 0) {
						// The frame is copied out so that packetBuffer can be reused for the next
						// frame in the same chunk.
						byte[] raw = new byte[packetLength];
						for (int i = 0; i < raw.length; i++) {
							raw[i] = packetBuffer[i];
						}
						byte[] content = this.codecRegistry.decode(raw);
						// An undecodable frame is dropped, and framing restarts with the next
						// byte.
						if (content == null) {
							log.warning("[" + this.thread.getName()
									+ "] decoded data is null");
							packetPos = 0;
							remaining = 0;
							continue;
						}
						protocolVersion = content[2];
                        if (protocolVersion == 0) {
                            this.peerClosed = true;
                        }
						// CLOSE ends the loop through an IOException, so it is logged as a cut and
						// never reaches the listeners.
						if (content[3] == CMD_CLOSE) {
                            log.info("[" + this.thread.getName() + "] RECEIVE:CLOSE COMMAND (Version "+PROTOCOL_VERSION+")");
                            this.peerClosed = true;
							throw new IOException("success to cut connection");
						} else if (content[3] == CMD_PING) {
                            this.sendPacket(new byte[1], CMD_PONG);
                        } else if (content[3] == CMD_PONG) {
						    synchronized (pingLock) {
                                pingPending = false;
                                pingLock.notifyAll();
                            }
                        }
						// Listeners run on this reader thread while the list is locked, and they
						// also receive PING and PONG content.
						synchronized (listeners) {
							for (Iterator iter = listeners.iterator(); iter.hasNext();) {
								ConnectionListener l = (ConnectionListener) iter.next();
								l.onPacket(this, content);
							}
						}
						packetPos = 0;
						remaining = 0;
					}
				}
			}
		} catch (IOException e) {
            log.info("[" + this.thread.getName() + "] detect connection cut");
		} catch (Exception e) {
			e.printStackTrace();
			log.log(Level.WARNING, "[" + this.thread.getName()
							+ "] unknown error", e);
		} catch (Throwable e) {
		    log.severe("unknown throwable error");
		} finally {
			this.closeSocket();
		}
		try {
	        // Status listeners fire only after the socket is closed, and only for connections that
	        // have a routing id and were not closed with notify set to false.
	        if (this.notifyOnClose && this.routing != null) {
                    synchronized (statusListeners) {
                        for (Iterator iter = statusListeners.iterator(); iter.hasNext();) {
                            ConnectionStatusListener l = (ConnectionStatusListener) iter.next();
                            l.onStatus(this, status);
                        }
                    }
	        }
		}
		catch (Exception ex) {
		    log.log(Level.WARNING,"[" + this.thread.getName() + "] unknown error", ex);
		}
		
        log.info("[" + this.thread.getName() + "] end Connection Thread ");
	}

	public synchronized void startSpeedMeter() {
		if (this.speedMeter == null) {
			this.speedMeter = new SpeedMeter();
			this.speedMeter.start();
		}
	}

	public synchronized void stopSpeedMeter() {
		if (this.speedMeter != null) {
			this.speedMeter.stop();
			speedMeter = null;
		}
	}

	/**
	 * -1 means no meter is running, either before start or after closeSocket.
	 */
	public synchronized double getRxRate() {
		if (this.speedMeter != null) {
			return this.speedMeter.getRxRate();
		}
		return -1;
	}

	public synchronized double getTxRate() {
		if (this.speedMeter != null) {
			return this.speedMeter.getTxRate();
		}
		return -1;
	}
	
	public boolean isPeerClosed() {
	    return peerClosed;
	}
	
    /**
     * Runs on the meter thread. wait releases pingLock so the reader can clear pingPending on
     * PONG; if pingPending is still set after 5 s, the socket is closed, which also ends the
     * reader.
     */
    private void ping() {
        try {
            synchronized (this.pingLock) {
                this.pingPending = true;
                this.sendPacket(new byte[1], CMD_PING);
                this.pingLock.wait(5000);
                if (pingPending) {
                    throw new IOException("PING TIME OUT !!");
                }
            }
        } catch (IOException e) {
            this.closeSocket();
        } catch (Exception e) {
            e.printStackTrace();
            this.closeSocket();
        }
    }

	private class SpeedMeter implements Runnable {
		private double rxRate;
		private double txRate;
		private Thread meterThread;

		public void start() {
			if (this.meterThread == null) {
				this.meterThread = new Thread(this);
				this.meterThread.start();
			}
		}

		/**
		 * Only clears the thread reference; the loop then exits after its current 3 s sleep.
		 */
		public void stop() {
			this.meterThread = null;
		}

		public double getRxRate() {
			return this.rxRate;
		}

		public double getTxRate() {
			return this.txRate;
		}

		public void run() {
			try {
				while (this.meterThread != null) {
					Thread.sleep(3000);
					// Converts bytes over 3 s to kbit/s truncated to two decimals: 1234 bytes
					// gives 8*1234/3 = 3290.67 bit/s, dividing by 10 and casting gives 329, and
					// dividing by 100 gives 3.29.
					this.rxRate = (double) (int) (8 * rxBytes / 3.0 / 10) / 100.0;
					rxBytes = 0;
					this.txRate = (double) (int) (8 * txBytes / 3.0 / 10) / 100.0;
					txBytes = 0;
					// lastReceiveTime starts at 0, so the first tick pings unless data has already
					// arrived; the ping can block this loop for up to 5 s.
					if (System.currentTimeMillis() - lastReceiveTime > 3000) {
	                    ping();
					}
				}
			} catch (Exception ex) {
			}
		}
	}
}
