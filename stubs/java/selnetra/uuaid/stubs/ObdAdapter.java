/*
 * Stand-in for a device: an OBD-II Bluetooth adapter with a car behind it, and the other
 * Bluetooth devices around the phone. It plays the adapter's side of the packet protocol over
 * the RFCOMM socket the app opens (see ShadowObdBluetoothDevice), answering each request with
 * its code plus 0x1000, computed from a simulated car whose values the tests and the start set.
 * Packets are those of the native library's stand-in (stubs/native/obdii_port.c).
 */
package selnetra.uuaid.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObdAdapter {
	private static final Map<String, ObdAdapter> s_Around = new ConcurrentHashMap<>();

	public final String address;
	public volatile String name;
	public volatile boolean paired;

	// The car: PID values as the car sends them (the car supports exactly these PIDs)
	private final Map<Integer, byte[]> m_Pids = new ConcurrentHashMap<>();
	public volatile float battery = 12.6f;
	public volatile int protocol = 5;
	public volatile String version = "SV2.1,HV1.3";
	public final List<String> storedCodes = new CopyOnWriteArrayList<>();
	public final List<String> currentCodes = new CopyOnWriteArrayList<>();
	/** Faults still present in the car: a clearing leaves them as current codes. */
	public final List<String> presentFaults = new CopyOnWriteArrayList<>();
	public final Map<Integer, byte[]> freezeFrame = new ConcurrentHashMap<>();
	public volatile boolean refuseClear = false;

	private volatile BluetoothSocket m_Socket;
	private volatile OutputStream m_Out;
	/** Links the app has opened to this adapter. */
	public volatile int links;

	/** Puts a device around the phone: a car standing with its engine idling behind it. */
	public static ObdAdapter place(String address, String name, boolean paired) {
		ObdAdapter _adapter = new ObdAdapter(address, name, paired);
		s_Around.put(address, _adapter);
		return _adapter;
	}

	public static ObdAdapter at(String address) {
		return address == null ? null : s_Around.get(address);
	}

	public static List<ObdAdapter> around() {
		return new CopyOnWriteArrayList<>(s_Around.values());
	}

	/** Takes every device away and drops their links. */
	public static void clear() {
		for (ObdAdapter _adapter : s_Around.values()) _adapter.dropLink();
		s_Around.clear();
	}

	private ObdAdapter(String address, String name, boolean paired) {
		this.address = address;
		this.name = name;
		this.paired = paired;
		coolant(90).rpm(800).speed(0).load(20).maf(2.5f).intakeAir(30);
	}

	public ObdAdapter coolant(int celsius) { return pid(0x05, celsius + 40); }
	public ObdAdapter rpm(int rpm) { return pid(0x0C, rpm * 4 >> 8, rpm * 4); }
	public ObdAdapter speed(int kmh) { return pid(0x0D, kmh); }
	public ObdAdapter load(int percent) { return pid(0x04, Math.round(percent * 255 / 100f)); }
	public ObdAdapter maf(float gramsPerSecond) { int _v = Math.round(gramsPerSecond * 100); return pid(0x10, _v >> 8, _v); }
	public ObdAdapter manifoldPressure(int kpa) { return pid(0x0B, kpa); }
	public ObdAdapter intakeAir(int celsius) { return pid(0x0F, celsius + 40); }

	/** Sets a PID's raw bytes, and so makes the car support it. */
	public ObdAdapter pid(int pid, int... bytes) {
		byte[] _raw = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) _raw[i] = (byte) bytes[i];
		m_Pids.put(pid, _raw);
		return this;
	}

	public ObdAdapter unsupport(int pid) {
		m_Pids.remove(pid);
		return this;
	}

	/** Called when the app opens an RFCOMM socket to this device. */
	void attach(BluetoothSocket socket) {
		ShadowObdBluetoothSocket _shadow = Shadow.extract(socket);
		InputStream _in = _shadow.deviceInput();
		OutputStream _out = _shadow.deviceOutput();
		m_Socket = socket;
		m_Out = _out;
		links++;
		Thread _session = new Thread(() -> serve(_in, _out), "ObdAdapter " + address);
		_session.setDaemon(true);
		_session.start();
	}

	/** Drops the link, as when the adapter loses power. */
	public void dropLink() {
		BluetoothSocket _socket = m_Socket;
		m_Socket = null;
		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void serve(InputStream in, OutputStream out) {
		try {
			int _prev = 0, _b;
			while ((_b = in.read()) >= 0) {
				if (_prev != 0x24 || _b != 0x24) {
					_prev = _b;
					continue;
				}
				_prev = 0;
				int _low = in.read(), _high = in.read();
				int _len = _low | (_high << 8);
				if (_low < 0 || _high < 0 || _len < 30 || _len > 1024) continue;
				byte[] _packet = new byte[_len];
				for (int i = 4; i < _len; i++) {
					int _c = in.read();
					if (_c < 0) return;
					_packet[i] = (byte) _c;
				}
				int _cmd = ((_packet[24] & 0xFF) << 8) | (_packet[25] & 0xFF);
				if (_cmd == 0x1416) return;
				byte[] _data = answer(_cmd, Arrays.copyOfRange(_packet, 26, _len - 4));
				if (_data != null) send(out, pack(_cmd + 0x1000, _data));
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	/** Sends a packet of the test's own to the app, unasked. */
	public void inject(byte[] packet) throws IOException {
		send(m_Out, packet);
	}

	private static void send(OutputStream out, byte[] packet) throws IOException {
		synchronized (out) {
			out.write(packet);
			out.flush();
		}
	}

	private byte[] answer(int cmd, byte[] request) {
		switch (cmd) {
		case 0x1401: // heartbeat
		case 0x1404: // choose vehicle
			return new byte[] {1};
		case 0x1405: // enter engine system
			return new byte[] {(byte) protocol};
		case 0x140E: // supported PIDs as support bitmaps
			return supportBitmaps();
		case 0x120E: // hardware version
			return (version + ",0").getBytes();
		case 0x140F: // PID data
			return records(m_Pids, request.length > 1 ? Arrays.copyOfRange(request, 1, request.length) : new byte[0]);
		case 0x1501: // battery voltage
			return new byte[] {(byte) Math.round(battery * 10)};
		case 0x1407:
			return codes(storedCodes);
		case 0x1408:
			return codes(currentCodes);
		case 0x140D: { // freeze frame
			byte[] _pids = new byte[freezeFrame.size()];
			int i = 0;
			for (int _pid : new TreeMap<>(freezeFrame).keySet()) _pids[i++] = (byte) _pid;
			return records(freezeFrame, _pids);
		}
		case 0x1409: // clear trouble codes
			if (refuseClear) return new byte[] {(byte) 0xFE};
			storedCodes.clear();
			currentCodes.clear();
			currentCodes.addAll(presentFaults);
			freezeFrame.clear();
			return new byte[] {1};
		default:
			return null;
		}
	}

	private byte[] supportBitmaps() {
		int _maps = 1;
		for (int _pid : m_Pids.keySet()) _maps = Math.max(_maps, (_pid - 1) / 32 + 1);
		byte[] _data = new byte[1 + 4 * _maps];
		_data[0] = (byte) _maps;
		for (int _pid : m_Pids.keySet()) {
			int _bit = _pid - 1;
			_data[1 + _bit / 8] |= (byte) (0x80 >> (_bit % 8));
		}
		return _data;
	}

	/** A count, then for each PID the car has: the PID, its length, its bytes. */
	private static byte[] records(Map<Integer, byte[]> values, byte[] pids) {
		ByteArrayOutputStream _out = new ByteArrayOutputStream();
		_out.write(0);
		int _count = 0;
		for (byte _pid : pids) {
			byte[] _value = values.get(_pid & 0xFF);
			if (_value == null) continue;
			_out.write(_pid);
			_out.write(_value.length);
			_out.write(_value, 0, _value.length);
			_count++;
		}
		byte[] _data = _out.toByteArray();
		_data[0] = (byte) _count;
		return _data;
	}

	/** A count, then each code in the standard two-byte form: "P0301" gives 0x03 0x01. */
	private static byte[] codes(List<String> codes) {
		byte[] _data = new byte[1 + 2 * codes.size()];
		_data[0] = (byte) codes.size();
		int i = 1;
		for (String _code : codes) {
			int _value = Integer.parseInt(_code.substring(1), 16);
			_data[i++] = (byte) (("PCBU".indexOf(_code.charAt(0)) << 6) | ((_value >> 8) & 0x3F));
			_data[i++] = (byte) _value;
		}
		return _data;
	}

	/** The adapter's packet: header, length, device id (zeros), code, data, check, tail. */
	public static byte[] pack(int cmd, byte[] data) {
		byte[] _p = new byte[30 + data.length];
		_p[0] = _p[1] = 0x24;
		_p[2] = (byte) _p.length;
		_p[3] = (byte) (_p.length >> 8);
		_p[24] = (byte) (cmd >> 8);
		_p[25] = (byte) cmd;
		System.arraycopy(data, 0, _p, 26, data.length);
		int _sum = 0;
		for (int i = 2; i < 26 + data.length; i++) _sum += _p[i] & 0xFF;
		_p[26 + data.length] = (byte) _sum;
		_p[27 + data.length] = (byte) (_sum >> 8);
		_p[_p.length - 2] = 0x0D;
		_p[_p.length - 1] = 0x0A;
		return _p;
	}
}
