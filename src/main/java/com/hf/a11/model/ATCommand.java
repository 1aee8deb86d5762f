package com.hf.a11.model;

import android.os.Handler;
import android.os.Looper;

import com.hf.a11.net.UdpUnicast;
import com.hf.a11.utils.Utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Talks AT commands to one module over UDP. Every listener call is delivered on the main thread.
 */
public class ATCommand implements TransparentTransmissionListener {
	/**
	 * How long enterCMDMode waits for the scan answer, in milliseconds.
	 */
	private static final int CMD_MODE_TIMEOUT = 3000;
	private final UdpUnicast udpUnicast;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ATCommandListener listener;
	private volatile CountDownLatch moduleAnswer;

	public ATCommand(UdpUnicast udpUnicast) {
		this.udpUnicast = udpUnicast;
		// Registers itself as the transport's only listener, replacing any earlier one.
		udpUnicast.setListener(this);
	}

	public void setListener(ATCommandListener listener) {
		this.listener = listener;
	}

	/**
	 * Blocks until the module answers the scan text, then sends "+ok"; run it off the main thread.
	 */
	public void enterCMDMode() {
		// Created before the send. A latch counted down before await lets await return at once, so
		// an answer that comes first still counts.
		moduleAnswer = new CountDownLatch(1);
		boolean success = false;
		try {
			// Short-circuits: a failed send or a timeout skips "+ok" and reports false.
			success = udpUnicast.send(Utils.getCMDScanModules(null))
					&& moduleAnswer.await(CMD_MODE_TIMEOUT, TimeUnit.MILLISECONDS)
					&& udpUnicast.send("+ok");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		final boolean isSuccess = success;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onEnterCMDMode(isSuccess);
			}
		});
	}

	public boolean send(String cmd) {
		return udpUnicast.send(cmd);
	}

	@Override
	public void onOpen(boolean isSuccess) {
	}

	/**
	 * The module's "IP,MAC,MODULEID" answer ends the wait of enterCMDMode; any other text is a
	 * response.
	 */
	@Override
	public void onReceive(byte[] data, int length) {
		// This runs on the receiver thread. The text is decoded with the platform default charset.
		final String response = new String(data, 0, length);
		// Scan answers only release the wait and never reach onResponse. With no wait pending they
		// are dropped.
		if (Utils.decodeBroadcast2Module(response) != null) {
			CountDownLatch answer = moduleAnswer;
			if (answer != null) {
				answer.countDown();
			}
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onResponse(response);
			}
		});
	}
}
