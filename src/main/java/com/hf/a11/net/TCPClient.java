/*
 * Opens a TCP Socket to the stored ip and port on a daemon worker thread, so open() returns true
 * at once and the result arrives later through onConnect. After a successful connect, the same
 * worker reads up to 1024 bytes at a time and passes each chunk through onReceive to the listener,
 * until the stream ends or the socket is closed. send writes through whichever socket is current,
 * and close clears that field before closing it. setParameters only affects the next open().
 */
package com.hf.a11.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A TCP connection to the module: open() connects on a worker thread, reports through
 * onConnect, then hands every read to onReceive.
 */
public class TCPClient implements INetworkTransmission {
	private static final int CONNECT_TIMEOUT = 3000;
	private String ip;
	private int port;
	private volatile Socket socket;
	private TCPClientListener listener;

	public interface TCPClientListener {
		void onReceive(byte[] buffer, int length);

		void onConnect(boolean open);
	}

	public TCPClient(String ip, int port) {
		setParameters(ip, port);
	}

	public void setListener(TCPClientListener listener) {
		this.listener = listener;
	}

	@Override
	public void setParameters(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	@Override
	public boolean open() {
		final Socket s = new Socket();
		// The field is set before the worker starts so close() can reach a socket that is still
		// connecting; send returns false until the connect completes, because isConnected is still
		// false.
		socket = s;
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
				} catch (IOException e) {
					// A socket closed while connecting reports nothing.
					if (socket == s) {
						socket = null;
						listener.onConnect(false);
					}
					return;
				}
				listener.onConnect(true);
				byte[] buffer = new byte[1024];
				try {
					InputStream in = s.getInputStream();
					// read returns -1 at end of stream, which ends the loop; close() makes read
					// throw instead.
					for (int length; (length = in.read(buffer)) > 0;) {
						// The buffer is reused on every read, so each callback gets its own copy
						// trimmed to length.
						onReceive(Arrays.copyOf(buffer, length), length);
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		// A daemon thread blocked in read does not keep the JVM alive.
		worker.setDaemon(true);
		worker.start();
		return true;
	}

	@Override
	public boolean send(String message) {
		return send(message.getBytes());
	}

	@Override
	public boolean send(byte[] message) {
		Socket s = socket;
		if (s == null || !s.isConnected()) {
			return false;
		}
		try {
			s.getOutputStream().write(message);
			s.getOutputStream().flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void close() {
		Socket s = socket;
		// The field is cleared before closing, so the worker's failed connect sees that socket !=
		// s and stays silent.
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReceive(byte[] buffer, int length) {
		if (listener != null) {
			listener.onReceive(buffer, length);
		}
	}
}
