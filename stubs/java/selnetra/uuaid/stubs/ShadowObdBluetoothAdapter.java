/*
 * Stand-in for a part of the host (the phone's Bluetooth under Robolectric): the paired devices
 * are the paired ones around (ObdAdapter), and a discovery finds every device around, then ends.
 */
package selnetra.uuaid.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.HashSet;
import java.util.Set;

@Implements(BluetoothAdapter.class)
public class ShadowObdBluetoothAdapter extends ShadowBluetoothAdapter {
	@RealObject
	private BluetoothAdapter m_Adapter;

	@Implementation
	@Override
	protected Set<BluetoothDevice> getBondedDevices() {
		Set<BluetoothDevice> _result = new HashSet<>();
		for (ObdAdapter _device : ObdAdapter.around())
			if (_device.paired) _result.add(m_Adapter.getRemoteDevice(_device.address));
		return _result;
	}

	@Implementation
	@Override
	protected boolean startDiscovery() {
		if (!super.startDiscovery()) return false;
		for (ObdAdapter _device : ObdAdapter.around()) {
			Intent _found = new Intent(BluetoothDevice.ACTION_FOUND);
			// The broadcasts go out for every device around, paired or not, and discovery is
			// cancelled before this returns, unlike Android, where devices are reported over
			// several seconds after startDiscovery returns.
			_found.putExtra(BluetoothDevice.EXTRA_DEVICE, m_Adapter.getRemoteDevice(_device.address));
			RuntimeEnvironment.getApplication().sendBroadcast(_found);
		}
		super.cancelDiscovery();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return true;
	}
}
