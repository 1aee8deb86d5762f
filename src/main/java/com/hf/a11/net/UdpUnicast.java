/*
 * Exchanges datagrams with one module. open() replaces any earlier socket with a new
 * DatagramSocket and starts a daemon receiver thread bound to it. send() addresses every datagram
 * to the ip and port set at construction or by setParameters. Each received datagram is copied and
 * passed through onReceive to the TransparentTransmissionListener, on the receiver thread;
 * ATCommand registers itself as that listener in its constructor.
 */
package com.hf.a11.net;

import com.hf.a11.model.TransparentTransmissionListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Sends text to one module's ip:port over UDP and hands every datagram it receives to the listener.
 */
public class UdpUnicast implements INetworkTransmission {
	private String ip;
	private int port;
	private DatagramSocket socket;
	private TransparentTransmissionListener listener;

	public UdpUnicast(String ip, int port) {
		setParameters(ip, port);
	}

	public void setListener(TransparentTransmissionListener listener) {
		this.listener = listener;
	}

	@Override
	public void setParameters(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	@Override
	public synchronized boolean open() {
		// Closing first makes the old receiver's receive throw, so only one thread reads at a
		// time.
		close();
		try {
			final DatagramSocket s = new DatagramSocket();
			socket = s;
			Thread receiver = new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] buffer = new byte[1024];
					// close() ends this loop: once the socket is closed, receive throws and the
					// loop breaks.
					while (!s.isClosed()) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						try {
							s.receive(packet);
						} catch (IOException e) {
							break;
						}
						// The buffer is shared across datagrams, so the listener gets a copy cut
						// to the datagram's length; for example, a 27-byte answer becomes a
						// 27-byte array.
						onReceive(Arrays.copyOf(buffer, packet.getLength()), packet.getLength());
					}
				}
			});
			receiver.setDaemon(true);
			receiver.start();
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean send(String message) {
		return send(message.getBytes());
	}

	@Override
	public boolean send(byte[] message) {
		DatagramSocket s = socket;
		if (s == null) {
			return false;
		}
		try {
			// The ip is resolved on every send, so a new ip from setParameters applies to the next
			// send without reopening.
			s.send(new DatagramPacket(message, message.length, InetAddress.getByName(ip), port));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public synchronized void close() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	@Override
	public void onReceive(byte[] buffer, int length) {
		if (listener != null) {
			listener.onReceive(buffer, length);
		}
	}
}
