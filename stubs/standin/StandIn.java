// Stand-in for the solar inverter and its Wi-Fi serial module (UDP 48899 scan and AT commands, Modbus RTU over
// TCP 8899), run on loopback so the app's code can run here: not the device.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs one {@link Module} per {@code IP,MAC,MODULEID,SLAVE} spec; {@link #start} binds, {@link #stop} releases. */
public final class StandIn {
	public static final String DEFAULT_MODULE = "127.0.0.1,ACCF23A10001,SOLAR001,1";
	public static final int UDP_PORT = 48899;
	public static final int TCP_PORT = 8899;
	static final String SCAN = "HF-A11ASSISTHREAD";

	private final List<Module> modules = new ArrayList<>();

	private StandIn() {
	}

	/** Binds every module (no specs: {@link #DEFAULT_MODULE}) and starts its daemon threads. */
	public static StandIn start(String... specs) {
		if (specs == null || specs.length == 0)
			specs = new String[] { DEFAULT_MODULE };
		StandIn s = new StandIn();
		try {
			for (String spec : specs)
				s.modules.add(new Module(s, spec));
		} catch (IOException e) {
			s.stop();
			throw new UncheckedIOException(e);
		} catch (RuntimeException e) {
			s.stop();
			throw e;
		}
		for (Module m : s.modules)
			m.run();
		return s;
	}

	/** Closes every socket and ends every thread; the ports can be bound again right after. */
	public void stop() {
		for (Module m : modules)
			m.stop();
	}

	public Module module(int i) {
		return modules.get(i);
	}

	/** The module on 127.0.0.1 answers a scan once for every module, its own answer first. */
	List<String> scanAnswers(Module asked) {
		if (!asked.ip().equals("127.0.0.1"))
			return List.of(asked.scanAnswer());
		List<String> all = new ArrayList<>();
		all.add(asked.scanAnswer());
		for (Module m : modules)
			if (m != asked)
				all.add(m.scanAnswer());
		return all;
	}

	public static void main(String[] args) throws InterruptedException {
		StandIn s = start(args);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		for (Module m : s.modules)
			System.out.printf("module %s (MAC %s): UDP %s:%d, Modbus slave %d on TCP %s:%d%n", m.moduleId(), m.mac,
					m.ip(), UDP_PORT, m.slave(), m.ip(), TCP_PORT);
		System.out.println("stand-in running until killed");
		Thread.currentThread().join();
	}

	static int crc(byte[] b, int n) {
		int c = 0xFFFF;
		for (int i = 0; i < n; i++) {
			c ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++)
				c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
		}
		return c;
	}

	/** One Wi-Fi module and the inverter behind it, with its own mutable state. */
	public static final class Module {
		private static final Pattern UART_SET = Pattern.compile("AT\\+UART=([1-9][0-9]{0,6}),8,1,NONE,NFC");

		private final StandIn owner;
		private final InetAddress ip;
		private final String mac;
		private final DatagramSocket udp;
		private final ServerSocket tcp;
		private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
		private final Set<Thread> threads = ConcurrentHashMap.newKeySet();
		private volatile boolean stopped, silent;
		private volatile String moduleId;
		private volatile int slave, baudrate = 9600, restarts;

		// guarded by this
		private final Set<SocketAddress> scanned = new HashSet<>(), commandMode = new HashSet<>();
		private final int[] input = { 3456, 512, 3400, 498, 1769, 1693, 2305, 1480, 5002, 3800, 0xFFCC, 452, 2000,
				3350, 99, 62, 185, 0x0001, 0xE240, 2, 0x0001, 0x1170 }; // 17-18: 123456, 20-21: 70000
		private final int[] history = { 3, 1, 25, 2, 40, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		private final boolean[] alarms = new boolean[61];
		private int enable = 0x0155, outputWhenOn = 3350;

		Module(StandIn owner, String spec) throws IOException {
			String[] f = spec.split(",", -1);
			if (f.length != 4 || f[1].isBlank() || f[2].isBlank())
				throw new IllegalArgumentException("module spec is IP,MAC,MODULEID,SLAVE: " + spec);
			this.owner = owner;
			ip = InetAddress.getByName(f[0].trim());
			mac = f[1].trim();
			moduleId = f[2].trim();
			slave = Integer.parseInt(f[3].trim());
			if (slave < 1 || slave > 255)
				throw new IllegalArgumentException("slave id 1..255: " + spec);
			for (int a : new int[] { 2, 7, 15, 40 })
				alarms[a] = true;
			udp = new DatagramSocket(new InetSocketAddress(ip, UDP_PORT));
			try {
				tcp = new ServerSocket();
				tcp.setReuseAddress(true);
				tcp.bind(new InetSocketAddress(ip, TCP_PORT));
			} catch (IOException e) {
				udp.close();
				throw e;
			}
		}

		public String ip() {
			return ip.getHostAddress();
		}

		public String moduleId() {
			return moduleId;
		}

		public int slave() {
			return slave;
		}

		public int baudrate() {
			return baudrate;
		}

		/** How many times AT+Z has restarted the module. */
		public int restarts() {
			return restarts;
		}

		/** Holding register 18 (inverter enable bits). */
		public synchronized int holding(int register) {
			if (register != 18)
				throw new IllegalArgumentException("no holding register " + register);
			return enable;
		}

		/** Input registers 0..21 (analog table) and 0x0100..0x0113 (history alarms), as 16-bit values. */
		public synchronized int inputRegister(int register) {
			if (register >= 0 && register < input.length)
				return input[register];
			if (register >= 0x100 && register < 0x100 + history.length)
				return history[register - 0x100];
			throw new IllegalArgumentException("no input register " + register);
		}

		/** A silent module ignores every UDP datagram (scan and command mode). */
		public void setSilent(boolean silent) {
			this.silent = silent;
		}

		String scanAnswer() {
			return ip() + "," + mac + "," + moduleId;
		}

		void run() {
			daemon(this::udpLoop, "udp");
			daemon(this::acceptLoop, "tcp");
		}

		void stop() {
			stopped = true;
			udp.close();
			try {
				tcp.close();
			} catch (IOException ignored) {
			}
			for (Socket s : connections)
				close(s);
			for (Thread t : threads)
				if (t != Thread.currentThread())
					try {
						t.join(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
		}

		private void daemon(Runnable r, String what) {
			Thread t = new Thread(() -> {
				try {
					r.run();
				} finally {
					threads.remove(Thread.currentThread());
				}
			}, "standin-" + ip() + "-" + what);
			t.setDaemon(true);
			threads.add(t);
			t.start();
		}

		private static void close(Socket s) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}

		// ---- UDP: scan and AT commands ----

		private void udpLoop() {
			byte[] buf = new byte[1024];
			while (!stopped) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					udp.receive(p);
				} catch (IOException e) {
					return;
				}
				if (silent)
					continue;
				String text = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.ISO_8859_1);
				List<String> replies = text.equals(SCAN) ? scanned(p.getSocketAddress()) : command(p.getSocketAddress(), text);
				for (String r : replies) {
					byte[] b = r.getBytes(StandardCharsets.ISO_8859_1);
					try {
						udp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
					} catch (IOException e) {
						break;
					}
				}
			}
		}

		private List<String> scanned(SocketAddress peer) {
			synchronized (this) {
				commandMode.remove(peer);
				scanned.add(peer);
			}
			return owner.scanAnswers(this);
		}

		private synchronized List<String> command(SocketAddress peer, String text) {
			String cmd = text.replaceAll("[\r\n]+$", "");
			if (!commandMode.contains(peer)) {
				if (cmd.equals("+ok") && scanned.remove(peer))
					commandMode.add(peer);
				return List.of();
			}
			if (cmd.equals("+ok"))
				return List.of();
			return List.of(at(cmd) + "\r\n\r\n");
		}

		private String at(String cmd) {
			if (cmd.equals("AT+UART"))
				return "+ok=" + baudrate + ",8,1,NONE,NFC";
			Matcher m = UART_SET.matcher(cmd);
			if (m.matches()) {
				baudrate = Integer.parseInt(m.group(1));
				return "+ok";
			}
			if (cmd.startsWith("AT+WRMID=")) {
				String name = cmd.substring("AT+WRMID=".length());
				if (!name.isEmpty() && !name.contains(",")) {
					moduleId = name;
					return "+ok";
				}
			}
			if (cmd.equals("AT+Z")) { // restart: every peer leaves command mode
				commandMode.clear();
				scanned.clear();
				restarts++;
				return "+ok";
			}
			return "+ERR=-2";
		}

		// ---- TCP: Modbus RTU ----

		private void acceptLoop() {
			while (!stopped) {
				Socket s;
				try {
					s = tcp.accept();
				} catch (IOException e) {
					return;
				}
				connections.add(s);
				if (stopped) {
					close(s);
					return;
				}
				daemon(() -> serve(s), "conn");
			}
		}

		/**
		 * Every request is read as exactly eight bytes, the length of a Modbus RTU read or
		 * single-register write. The standard also defines longer requests, such as
		 * multiple-register writes; here only functions 2, 3, 4 and 6 are served, other codes get
		 * exception 1, and a longer request would be split across reads.
		 */
		private void serve(Socket s) {
			try (s) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				byte[] q = new byte[8];
				while (true) {
					in.readFully(q);
					int c = crc(q, 6);
					if ((q[6] & 0xFF) != (c & 0xFF) || (q[7] & 0xFF) != (c >>> 8)) {
						in.skipNBytes(in.available()); // bad CRC: no answer; drop the rest of the burst to resync
						continue;
					}
					byte[] reply = modbus(q);
					if (reply != null) {
						out.write(reply);
						out.flush();
					}
				}
			} catch (IOException ignored) {
			} finally {
				connections.remove(s);
			}
		}

		private synchronized byte[] modbus(byte[] q) {
			// A frame for another address gets no reply. Unlike the Modbus standard, address 0 is
			// not taken as a broadcast, so a broadcast write changes nothing here.
			if ((q[0] & 0xFF) != slave)
				return null;
			int fn = q[1] & 0xFF, reg = u16(q, 2), n = u16(q, 4);
			switch (fn) {
			case 0x02: {
				if (n < 1 || n > 2000)
					return exception(fn, 3);
				if (reg + n > alarms.length)
					return exception(fn, 2);
				byte[] d = new byte[(n + 7) / 8];
				for (int i = 0; i < n; i++)
					if (alarms[reg + i])
						d[i / 8] |= 1 << (i % 8);
				return frame(fn, d);
			}
			case 0x03:
				if (n < 1 || n > 125)
					return exception(fn, 3);
				if (reg != 18 || n != 1)
					return exception(fn, 2);
				return frame(fn, words(new int[] { enable }, 0, 1));
			case 0x04:
				if (n < 1 || n > 125)
					return exception(fn, 3);
				if (reg + n <= input.length)
					return frame(fn, words(input, reg, n));
				if (reg >= 0x100 && reg - 0x100 + n <= history.length)
					return frame(fn, words(history, reg - 0x100, n));
				return exception(fn, 2);
			case 0x06:
				return write(q, reg, n);
			default:
				return exception(fn, 1);
			}
		}

		private byte[] write(byte[] q, int reg, int v) {
			switch (reg) {
			case 18:
				if (v > 0x01FF)
					return exception(6, 3);
				enable = v;
				break;
			case 96:
				if (v == 0x0055) { // power on: Normal, output restored
					input[19] = 2;
					input[13] = outputWhenOn;
				} else if (v == 0x00AA) { // power off: Waiting, no output
					if (input[13] != 0)
						outputWhenOn = input[13];
					input[19] = 0;
					input[13] = 0;
				} else
					return exception(6, 3);
				break;
			case 97: { // the module takes the new id first and echoes from it
				if (v < 1 || v > 255)
					return exception(6, 3);
				slave = v;
				byte[] e = Arrays.copyOf(q, 8);
				e[0] = (byte) v;
				return withCrc(e);
			}
			case 99:
				if (v != 0x0055)
					return exception(6, 3);
				Arrays.fill(history, 0);
				break;
			case 100:
				if (v != 0x0055)
					return exception(6, 3);
				input[17] = 0;
				input[18] = 0;
				break;
			default:
				return exception(6, 2);
			}
			return Arrays.copyOf(q, 8);
		}

		private static int u16(byte[] b, int i) {
			return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
		}

		private static byte[] words(int[] regs, int from, int n) {
			byte[] d = new byte[2 * n];
			for (int i = 0; i < n; i++) {
				d[2 * i] = (byte) (regs[from + i] >>> 8);
				d[2 * i + 1] = (byte) regs[from + i];
			}
			return d;
		}

		private byte[] frame(int fn, byte[] data) {
			byte[] f = new byte[data.length + 5];
			f[0] = (byte) slave;
			f[1] = (byte) fn;
			f[2] = (byte) data.length;
			System.arraycopy(data, 0, f, 3, data.length);
			return withCrc(f);
		}

		private byte[] exception(int fn, int code) {
			return withCrc(new byte[] { (byte) slave, (byte) (fn | 0x80), (byte) code, 0, 0 });
		}

		private static byte[] withCrc(byte[] f) {
			int c = crc(f, f.length - 2);
			f[f.length - 2] = (byte) c;
			f[f.length - 1] = (byte) (c >>> 8);
			return f;
		}
	}
}
