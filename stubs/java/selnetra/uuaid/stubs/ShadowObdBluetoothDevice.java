/*
 * Stand-in for a part of the host (the phone's Bluetooth under Robolectric): a device answers
 * with the name and bond state of the device around at its address (ObdAdapter), and each RFCOMM
 * socket opened to it is a new one, linked to that device; to an address where no device is, the
 * socket does not connect.
 */
package selnetra.uuaid.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowObdBluetoothDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice m_Device;

	@Implementation
	@Override
	protected String getName() {
		ObdAdapter _adapter = ObdAdapter.at(m_Device.getAddress());
		return _adapter != null ? _adapter.name : super.getName();
	}

	@Implementation
	@Override
	protected int getBondState() {
		ObdAdapter _adapter = ObdAdapter.at(m_Device.getAddress());
		if (_adapter == null) return super.getBondState();
		return _adapter.paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// a socket of its own each time (Robolectric's device hands out one socket for all)
		BluetoothSocket _socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ObdAdapter _adapter = ObdAdapter.at(m_Device.getAddress());
		// The adapter starts serving and counts a link as soon as the socket is made, before
		// connect(); on Android nothing reaches the device until connect() succeeds.
		if (_adapter != null) _adapter.attach(_socket);
		else ((ShadowObdBluetoothSocket) Shadow.extract(_socket)).setConnectException(new IOException("no device at " + m_Device.getAddress()));
		return _socket;
	}
}
