/*
 * Holds the default Bluetooth adapter and turns a stored address into a remote device, for
 * connections that use a fixed service UUID. The adapter is switched on at construction, and
 * release switches it off if it is on. getDevice resolves the address lazily and caches the device
 * until setAddress changes it.
 */
package selnetra.uuaid.component;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.UUID;

public class BluetoothManager {
	private static final boolean Debug = true;
	private static final String Tag = "uuaid.BluetoothManager";

	private static final UUID m_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter m_Adapter;
	private BluetoothDevice m_Device = null;
	private Context m_Context;

	private String m_Address = "";

	private boolean m_EnableConnect = true;

	public BluetoothManager(Context context) {
		m_Context = context;
		m_Adapter = BluetoothAdapter.getDefaultAdapter();
		if (m_Adapter != null) {
			m_Adapter.enable();
		}
	}

	public void setAddress(String address) {
		m_Address = address;
		// the device of the old address is not the one asked for now
		m_Device = null;
	}

	public BluetoothDevice getDevice() {
		BluetoothDevice _result = null;
		// Null is returned while discovery runs or when there is no adapter. An address that
		// getRemoteDevice rejects, such as the initial empty string, also gives null.
		if (m_Adapter != null && !m_Adapter.isDiscovering()) {
			if (m_Device == null) {
				try{
					m_Device = m_Adapter.getRemoteDevice(m_Address);
				}catch(IllegalArgumentException ex){
					m_Device = null;
				}
			}
			_result = m_Device;
		}

		return _result;
	}

	public UUID getUUID() {
		return m_UUID;
	}

	public void release() {
		if(m_Adapter != null && m_Adapter.getState() == BluetoothAdapter.STATE_ON){
			m_Adapter.disable();
		}
	}
}
