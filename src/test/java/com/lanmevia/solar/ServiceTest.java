/*
 * Drives SolarTcpDataService's request path against the modules DeviceTestCase starts on loopback.
 * Tasks record their callbacks, and the tests advance Robolectric's clock to make timeouts fall
 * due. The tests cover the busy result, connect and receive timeouts, closeActions cancelling a
 * pending timeout, a failed send on a dropped connection, and the failure toast for a module that
 * stays silent.
 */
package com.lanmevia.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanmevia.solar.modbus.ModbusHelper;
import com.lanmevia.solar.view.R;
import com.lanmevia.solar.view.activity.SolarSendResult;
import com.lanmevia.solar.view.activity.SolarTcpDataService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServiceTest extends DeviceTestCase {
	private final SolarTcpDataService tcp = SolarTcpDataService.getInstance();

	@Test
	public void aSecondRequestWhileOneIsPendingIsBusy() {
		knownDevice("ACCF23A10001");
		openHome();
		RecordingTask first = new RecordingTask();
		// The test expects 0 for a request that is accepted and 1 for a second request made while
		// the first is still waiting.
		assertEquals(0, tcp.sendModbusRequest(ModbusHelper.exReadAlert(1), first));
		assertEquals(1, tcp.sendModbusRequest(ModbusHelper.exReadData(1), new RecordingTask()));
		waitFor("the first reply", () -> first.response != null);
		// 2 matches exReadAlert's function code 0x02.
		assertEquals(Integer.valueOf(2), first.response);
	}

	@Test
	public void noListenerIsAConnectTimeoutAndNoReplyAReceiveTimeout() {
		tcp.setmIP("127.0.0.3");
		RecordingTask refused = new RecordingTask();
		tcp.sendModbusRequest(ModbusHelper.exReadData(1), refused);
		waitFor("the connect timeout", () -> refused.timeout != null);
		assertEquals(Integer.valueOf(1), refused.timeout);

		tcp.setmIP("127.0.0.1");
		RecordingTask connected = new RecordingTask();
		tcp.sendModbusRequest(ModbusHelper.exReadData(1), connected);
		waitFor("the connection", () -> connected.response != null);
		RecordingTask unanswered = new RecordingTask();
		tcp.sendModbusRequest(ModbusHelper.exReadData(5), unanswered);
		// Slave 5 never answers. The receive timeout must not have fired by 4400 ms and must have
		// fired by 4600 ms, with type 2.
		idleFor(4400);
		assertNull(unanswered.timeout);
		idleFor(200);
		assertEquals(Integer.valueOf(2), unanswered.timeout);
		assertNull(unanswered.response);

		// closing the session takes the pending request's timeout with it
		tcp.sendModbusRequest(ModbusHelper.exReadData(5), new RecordingTask());
		// Without cancellation, the pending timer would fall due within the 3000 + 1600 ms idled,
		// and next would see a timeout.
		idleFor(3000);
		tcp.closeActions();
		RecordingTask next = new RecordingTask();
		tcp.sendModbusRequest(ModbusHelper.exReadData(5), next);
		idleFor(1600);
		assertNull(next.timeout);
	}

	@Test
	public void aSendOnADroppedConnectionIsAFailure() throws InterruptedException {
		tcp.setmIP("127.0.0.1");
		RecordingTask connected = new RecordingTask();
		tcp.sendModbusRequest(ModbusHelper.exReadData(1), connected);
		waitFor("the connection", () -> connected.response != null);
		device.stop();
		// the first write after the drop may still go out; the next one fails
		int result = SolarSendResult.SUCCESS;
		for (int i = 0; i < 2 && result == SolarSendResult.SUCCESS; i++) {
			// Real time passes here so the socket close can take effect; the 4600 ms idle clears
			// any pending request, so the next call is not answered as busy.
			Thread.sleep(100);
			result = tcp.sendModbusRequest(ModbusHelper.exReadData(1), new RecordingTask());
			idleFor(4600);
		}
		assertEquals(SolarSendResult.FAIL_UNCONNECT, result);
	}

	@Test
	public void aModuleThatDoesNotEnterCommandModeFailsTheBaudRateRead() {
		// The test silences module(1), opens MODULE2 and expects the read-config-failed toast.
		device.module(1).setSilent(true);
		openDevice(MODULE2);
		waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.activitymain_txt_readconfig_failed), ShadowToast.getTextOfLatestToast());
	}
}
