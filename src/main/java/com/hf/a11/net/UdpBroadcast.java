/*
 * Broadcasts a text and gathers the answers for a fixed window. open() replaces any earlier socket
 * with a new broadcast-enabled DatagramSocket. Each send() transmits once and starts a daemon
 * collector thread on that same socket. The collector passes each datagram to onReceived(packet)
 * as it arrives, then hands the whole list to onReceived(list) when 3000 ms have passed.
 * Subclasses supply both callbacks, and both run on the collector thread.
 */
package com.hf.a11.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the scan text to the broadcast address (system property hf.a11.broadcast) on port 48899,
 * then collects the answers for a scan window, off the main thread.
 */
public abstract class UdpBroadcast {
	private static final int PORT = 48899;
	private static final int SCAN_WINDOW = 3000;
	private DatagramSocket socket;

	public abstract void onReceived(DatagramPacket packet);

	public abstract void onReceived(List<DatagramPacket> packets);

	public synchronized boolean open() {
		close();
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
	}

	public synchronized void close() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	public boolean send(String text) {
		// The field is read once, so the collector keeps the socket this send used even if open()
		// replaces the field later.
		final DatagramSocket s = socket;
		if (s == null) {
			return false;
		}
		try {
			byte[] data = text.getBytes();
			// The property is read on every send; when it is unset, the limited broadcast address
			// is used.
			InetAddress address = InetAddress.getByName(System.getProperty("hf.a11.broadcast", "255.255.255.255"));
			s.send(new DatagramPacket(data, data.length, address, PORT));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		Thread collector = new Thread(new Runnable() {
			@Override
			public void run() {
				collect(s);
			}
		});
		collector.setDaemon(true);
		collector.start();
		return true;
	}

	/**
	 * A socket closed during the window ends the scan without the final call.
	 */
	private void collect(DatagramSocket s) {
		List<DatagramPacket> packets = new ArrayList<DatagramPacket>();
		// The deadline is fixed once, so each answer shortens the time left instead of restarting
		// the 3000 ms window.
		long end = System.nanoTime() + SCAN_WINDOW * 1000000L;
		try {
			// Integer milliseconds: with under 1 ms left the loop ends, so setSoTimeout never
			// receives 0, which would mean wait forever.
			for (long left; (left = (end - System.nanoTime()) / 1000000L) > 0;) {
				s.setSoTimeout((int) left);
				// Each packet gets a fresh buffer because the list keeps every packet, and a
				// shared buffer would be overwritten.
				byte[] buffer = new byte[1024];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					s.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
				packets.add(packet);
				onReceived(packet);
			}
		} catch (IOException e) {
			return;
		}
		onReceived(packets);
	}
}
