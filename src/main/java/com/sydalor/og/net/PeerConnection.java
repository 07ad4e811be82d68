/*
 * Speaks a small command protocol between two peers over one TCP socket. The public constructor
 * connects and writes a handshake. Request methods then write a command byte and its arguments,
 * flush, read any reply, and finish through endRequest with a boolean that says whether to close.
 * The protected constructor takes an accepted socket and runs serve at once. serve reads each
 * command byte, answers it with the matching private handler, then reads that boolean. All
 * connections share one static peers list, locked by synchronizing on it, which addPeer fills,
 * deletePeer trims and sendPeers reads.
 */
package com.sydalor.og.net;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.util.ByteConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * ピアとのコネクション
 */
public class PeerConnection {

	private LogSink   logger = LogHolder.getLogger();
	/**
	 * Written as an int right after the handshake bytes by the connecting constructor.
	 */
	public final static int END_MARKER =  -1;

	/** アップロードテスト */
	private static final byte CMD_UPLOAD_TEST   = (byte) 1;
	/** ダウンロードテスト */
	private static final byte CMD_DOWNLOAD_TEST = (byte) 2;
	/** ピアを追加する */
	private static final byte CMD_ADD_PEER = (byte) 3;
	/** ピアのリストを要求する */
	private static final byte CMD_GET_PEERS = (byte) 4;
	/** コネクションを閉じる */
	private static final byte CMD_CLOSE = (byte) 5;
	/** ピアを削除する */
	private static final byte CMD_DELETE_PEER = (byte) 6;

	/** 帯域測定テスト(ソース送受)の時間(ms) */
	private static final int MEASURE_DURATION_MS = 250;
	
	/** ソケット */
	private Socket socket;
	/** 出力ストリーム */
	private DataOutputStream out;
	/** 入力ストリーム */
	private DataInputStream in;
	
	/** 自分が知っている接続リスト */
	private static ArrayList peers = new ArrayList();

	/**
	 * ピアを接続する
	 * 
	 * @param remoteAddress 接続先ピアのアドレス
	 * @param port 接続先ピアのポート
	 * @param localAddress ローカルのバインドするアドレス
	 * @throws IOException 接続に失敗した場合
	 */
	public PeerConnection(InetAddress remoteAddress, int port, InetAddress localAddress) throws IOException {
		socket = new Socket();
		// Binding to port 0 lets the system pick a free local port on the chosen interface;
		// without localAddress the system picks both address and port during connect.
		if (localAddress != null) {
			socket.bind(new InetSocketAddress(localAddress, 0));
		}
		socket.connect(new InetSocketAddress(remoteAddress, port));
		initStreams();

		// The handshake is 20 bytes left at their default zero value, followed by END_MARKER. The
		// flush is needed because the stream is buffered.
		byte handshake[] = new byte[20];
		out.write(handshake, 0, handshake.length);
		out.writeInt(PeerConnection.END_MARKER);
		out.flush();
	}

	/**
	 * ピアが接続要求し、コネクションが受け入れられた場合
	 * 
	 * @param socket 接続したピアへのソケット
	 */
	protected PeerConnection(Socket socket) {
		try {
			this.socket = socket;
			// 20000 * 6 is 120000 ms, so a silent peer makes readByte in serve throw after two
			// minutes, and the catch below then closes the socket.
			this.socket.setSoTimeout(20000 * 6);
			initStreams();
			// serve runs inside the constructor, so the accepting thread is held until the peer
			// closes, sends an unknown command, or a read fails.
			serve();
			
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignore) {
				;
			}
		}
	}

	/**
	 * リモートからの命令を中継
	 * 
	 * @throws IOException 
	 */
	private void serve() throws IOException {
		while (true) {
			if (socket == null) {
				break;
			}
			byte cmd = in.readByte();
			// Command names follow the requester's view: a peer asking for an upload test makes
			// this side receive, and a download test makes it send.
			if (cmd == CMD_UPLOAD_TEST) {
				downloadTest();
			} else if (cmd == CMD_DOWNLOAD_TEST) {
				uploadTest();
			} else if (cmd == CMD_ADD_PEER) {
				addPeer();
			} else if (cmd == CMD_GET_PEERS) {
				sendPeers();
			} else if (cmd == CMD_CLOSE) {
				close();
				break;
			} else if(cmd == CMD_DELETE_PEER) {
				deletePeer();
			} else {
				// An unknown command byte closes the connection and stops serving.
				this.close();
				break;
			}

			// Every handled command except CMD_CLOSE is followed by the requester's endRequest
			// flag. When the flag is true, close sets socket to null and the check at the loop top
			// ends serving.
			boolean closeWhenDone = in.readBoolean();
			if (closeWhenDone) {
				this.close();
			}
		}
	}


	/**
	 * The serving side breaks out on CMD_CLOSE without reading a flag, so no endRequest follows
	 * here.
	 */
	public void requestClose() throws IOException {
		out.writeByte(CMD_CLOSE);
		out.flush();
		close();
	}
	
	private void close() {
		try {
			socket.close();
			socket = null;
		} catch (Exception e) {
			// 例外は無視
		}
	}

	/**
	 * Both streams are buffered, so every request or reply must be flushed before the other side
	 * can see it.
	 */
	private void initStreams() throws IOException {
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	}

	/**
	 * 相手が知っているピアのリストを取得する
	 * 
	 * @param num ピア数
	 * @param closeWhenDone trueの場合、コネクションを閉じる
	 * @return ピアリスト
	 * @throws IOException 送受信に失敗した場合
	 */
	public InetSocketAddress[] getPeers(int num, boolean closeWhenDone) throws IOException {
		out.writeByte(CMD_GET_PEERS);
		out.writeInt(num);
		out.flush();
		
		// The count arrives as one signed byte, matching the (byte) cast in sendPeers; addPeer
		// keeps the shared list at 20 entries.
		int n = in.readByte();
		
		InetSocketAddress[] addresses = new InetSocketAddress[n];
		for (int i = 0; i < n; i++) {
			// Each entry is 4 address bytes then 4 port bytes, so only IPv4 addresses fit this
			// layout.
			byte[] addressbytes = new byte[4];
			byte[] portbytes = new byte[4];
			in.readFully(addressbytes, 0, addressbytes.length);
			in.readFully(portbytes, 0, portbytes.length);
			
			InetAddress address = InetAddress.getByAddress(addressbytes);
			int port = ByteConverter.bytesToInt(portbytes);
			addresses[i] = new InetSocketAddress(address, port);
		}
		endRequest(closeWhenDone);

		return addresses;
	}

	/**
	 * 自分が知っているピアリストをリクエスト元に返送
	 * 
	 * @throws IOException 送受信に失敗した場合
	 */
	public void sendPeers() throws IOException {
		System.out.println("supportServe");
		int num = in.readInt();
		
		ArrayList ret = new ArrayList();
		synchronized (peers) {
			for (Iterator it = peers.iterator(); it.hasNext(); ) {
				InetSocketAddress address = (InetSocketAddress) it.next();
				// The limit is checked before adding, so num 0 yields an empty reply. Entries with
				// the requester's own IP are skipped whatever their port: with peers A:5000,
				// B:6000 and C:7000, a request from B with num 2 returns A and C.
				if (num == ret.size()) {
					break;
				}
				if (!address.getAddress().equals(socket.getInetAddress())) {
					ret.add(address);
				}
					
			}
		}
		
		out.writeByte((byte) ret.size());

		for (Iterator it = ret.iterator(); it.hasNext(); ) {
			InetSocketAddress address = (InetSocketAddress) it.next();
			InetAddress ip = address.getAddress();
			int port = address.getPort();
			out.write(ip.getAddress());
			out.write(ByteConverter.intToBytes(port));
			out.flush();
		}
		out.flush();
	}

	private void deletePeer() throws IOException {
		System.out.println("delete address");
		byte addressbytes[] = new byte[4];

		// Reads the layout requestDeletePeer writes: 4 address bytes, then the port as an int.
		this.in.readFully(addressbytes, 0, addressbytes.length);
		
		InetAddress address = InetAddress.getByAddress(addressbytes);
		int port = in.readInt();
		InetSocketAddress deleteAddress = new InetSocketAddress(address, port);
		System.out.println("address is " + deleteAddress);
		
		synchronized (peers) {
			// InetSocketAddress equality compares address and port, so only an exact match is
			// removed; an unknown address leaves the list unchanged.
			peers.remove(deleteAddress);
			System.out.println(peers);
		}
	}
	
	public void requestDeletePeer(InetSocketAddress deleteAddress, boolean closeWhenDone) throws IOException {
		out.writeByte(CMD_DELETE_PEER);
		out.write(deleteAddress.getAddress().getAddress());
		out.writeInt(deleteAddress.getPort());
		out.flush();
		endRequest(closeWhenDone);
	}
	
	/**
	 * 接続元のピアをピアリストに追加する
	 * 
	 * @throws IOException 送受信に失敗した場合
	 */
	private void addPeer() throws IOException {
		// The IP comes from the connection itself and only the port comes from the peer. A peer
		// therefore registers the port it listens on, at the address this side sees.
		InetAddress ip = socket.getInetAddress();
		int port = in.readInt();
        InetSocketAddress peerSocketAddress = new InetSocketAddress(ip, port);
        synchronized (peers) {
            if (!peers.contains(peerSocketAddress)) {
                peers.add(peerSocketAddress);
            }
            
            // At most one entry is added per call, so dropping index 0, the oldest, keeps the list
            // at 20 entries.
            if (peers.size() > 20) {
            	peers.remove(0);
            }
        }
	}
	
	public void registerPort(int port, boolean closeWhenDone) throws IOException {
		out.writeByte(CMD_ADD_PEER);
		out.writeInt(port);
		out.flush();
		
		endRequest(closeWhenDone);
	}

	/**
	 * アップロードの速度を計測する(ネットワーク帯域)
	 * 
	 * @param closeWhenDone trueの場合、コネクションを閉じる
	 * @return 計測結果 [kbps]
	 * @throws IOException 送受信に失敗した場合
	 */
	public double measureUploadSpeed(boolean closeWhenDone) throws IOException {
		// The command is flushed before uploadTest starts writing, so the peer enters downloadTest
		// and begins timing.
		out.writeByte(CMD_UPLOAD_TEST);
		out.flush();

		double speed = uploadTest();

		endRequest(closeWhenDone);
		return speed;
	}

	/**
	 * ダウンロード速度を計測する(ネットワーク帯域)
	 * 
	 * @param closeWhenDone  trueの場合、コネクションを閉じる
	 * @return 計測結果 [kbps]
	 * @throws IOException 送受信に失敗した場合
	 */
	public double measureDownloadSpeed(boolean closeWhenDone) throws IOException {
		out.writeByte(CMD_DOWNLOAD_TEST);
		out.flush();
		
		double speed = downloadTest();

		endRequest(closeWhenDone);
		return speed;
	}
	
	/**
	 * Every request ends with this flag, which serve reads after handling the command; a true
	 * value also closes this side's socket.
	 */
	private void endRequest(boolean closeWhenDone) throws IOException {
		// 接続を閉じるかどうかのマーカーを送信
		out.writeBoolean(closeWhenDone);
		
		if (closeWhenDone && socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException ignore) {
				;
			}
		}
	}
	
	/**
	 * 該当ピアにつながるアップロード帯域を計測する
	 * 
	 * @return 計測結果 [kbps]
	 * @throws IOException 送受信に失敗した場合
	 */
	private double uploadTest() throws IOException {
		double result = -1;

		// The 3000 ms timeout set here stays on the socket afterwards, so later reads on this
		// connection also give up after 3000 ms.
		try {
			// テストをするので時間的には長く待たない
			socket.setSoTimeout(3000);
			
			byte buf[] = new byte[1024];
			long t1 = System.currentTimeMillis();
			long t2;
			// Writes 1024-byte buffers of zero bytes until at least 250 ms have passed; how many
			// buffers go out depends on how fast the socket accepts them.
			for (;;) {
				out.write(buf, 0, buf.length);
				t2 = System.currentTimeMillis();
				if (t2 - t1 >= MEASURE_DURATION_MS) {
					break;
				}
			}

			// A single byte 1 ends the data. downloadTest stops when the last byte of a read is 1,
			// and since the payload is all zeros only this marker can be 1.
			byte b[] = new byte[1];
			b[0] = 1;
			out.write(b, 0, b.length);
			out.flush();

			// 計測結果をリモートピアから受信
			result = in.readDouble();
			logger.info("bw from me to other(" + socket.getRemoteSocketAddress() + "):" + result + "kbps");

		} catch (IOException e) {
			throw e;
		}
		
		return result;
	}
	
	/**
	 * 該当ピアにつながるダウンロード帯域を計測する
	 * 
	 * @return 計測結果 [kbps]、失敗した場合は-1
	 */
	private double downloadTest() {
		// Any exception, including a read timeout, is swallowed and -1 is returned. Timing starts
		// before the first read, so the wait for the first data is counted.
		double result = -1;
		
		try {
			// テストをするので時間的には長く待たない
			socket.setSoTimeout(3000);
			
			long t1 = System.currentTimeMillis();
			byte buf[] = new byte[1024];
			long size = 0;

			int readsize;
			for (;;) {
				// read returns whatever is available, so chunk sizes vary. At stream end it gives
				// -1, and indexing buf[-2] then throws into the catch.
				readsize = in.read(buf);
				size += readsize;
				if (buf[readsize - 1] == 1) {
					break;
				}
			}

			long t2 = System.currentTimeMillis();
			// 8 * bytes / milliseconds is bits per millisecond, which equals kbps. Both operands
			// are long, so the quotient is truncated: 256001 bytes over 250 ms gives 2048008 / 250
			// = 8192.0. A zero elapsed time throws ArithmeticException, and -1 is returned.
			result = (8 * size) / (t2 - t1);

			// 計測結果を送信元(リモートピア)に送信
			out.writeDouble(result);
			logger.info("bw from other(" + socket.getRemoteSocketAddress() + ") to me:" + result + "kbps");
			out.flush();
		} catch (Exception e) {
		}

		return result;
	}
}
