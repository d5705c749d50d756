/*
 * Lets the user pick a Bluetooth device and returns its MAC address to the calling activity under
 * the Constant.device extra. onCreate switches the adapter on, registers a receiver and posts a
 * delayed MSG_SCAN. The handler polls until the adapter is on, lists bonded devices whose names
 * contain "IDD-211", then starts discovery. The receiver appends matching devices as discovery
 * finds them and reacts to the end of discovery. Tapping a row ends the activity with the address,
 * and onDestroy undoes the receiver registration and the pending scans.
 */
package selnetra.uuaid.component;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import selnetra.uuaid.Constant;
import selnetra.uuaid.R;

import java.lang.reflect.Method;
import java.util.Set;

public class DeviceListDialog extends Activity 
{
	private static final String TAG = "DeviceListActivity";
	private static final boolean Debug = true;
	
	private static final int MSG_SCAN = 0;
	
	private Button m_Scan = null;
	private BluetoothAdapter m_BtAdapter;
	private ArrayAdapter<String> m_NewDevicesArrayAdapter;
	private ArrayAdapter<String> m_PairedDevicesArrayAdapter;
	private String m_CurrentDevice = null;
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity; MSG_SCAN is its only message.
	 */
	private Handler m_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_SCAN:
				if (m_BtAdapter != null)
				{
					// Drops any queued scan, so a button press and the startup or retry message
					// cannot start two scans back to back.
					removeMessages(MSG_SCAN);
					setProgressBarIndeterminateVisibility(true);
					// Retry until the adapter has been switched on
					if (m_BtAdapter.getState() != BluetoothAdapter.STATE_ON)
					{
						// Retries every 1000 ms, because enable() in onCreate only asks for the
						// adapter to turn on; the break skips discovery while the progress
						// indicator stays shown.
						sendEmptyMessageDelayed(MSG_SCAN, 1000);
						break;
					}
					// Stops a running discovery so that startDiscovery below begins a fresh one.
					if (m_BtAdapter.isDiscovering()) 
					{
						m_BtAdapter.cancelDiscovery();
					}

					// The list is rebuilt on each scan: bonded matches come first, and the
					// receiver appends discovered ones after them.
					m_NewDevicesArrayAdapter.clear();
					Set<BluetoothDevice> pairedDevices = m_BtAdapter.getBondedDevices();
					if (pairedDevices.size() > 0)
					{
						for (BluetoothDevice device : pairedDevices) 
						{
							if (device.getName() != null && device.getName().contains("IDD-211"))
								m_NewDevicesArrayAdapter.add(device.getName() + " / " + device.getAddress());
						}
					}
						
					m_BtAdapter.startDiscovery();
				}
				break;
			}
		}		
	};
	
	 private AdapterView.OnItemClickListener m_DeviceClickListener = new AdapterView.OnItemClickListener()
	 {
	        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) 
	        {
	            // Rows come from R.layout.device_name and are cast to TextView; each entry has the
	            // form "name / address".
	            final String _info = ((TextView) v).getText().toString();
	            Intent intent = new Intent();
	            // A MAC address such as "00:11:22:33:44:55" is 17 characters, so "IDD-211 X /
	            // 00:11:22:33:44:55" yields that address; text of 17 characters or fewer ends as
	            // RESULT_CANCELED.
	            if (_info != null && _info.length() > 17)
	            {
	            	// The MAC address is the last 17 characters of the entry
	            	String _address = _info.substring(_info.length() - 17);
	            	intent.putExtra(Constant.device, _address);
	            	setResult(Activity.RESULT_OK, intent);
	            }
	            else
	            	setResult(Activity.RESULT_CANCELED, intent);
	            
	            finish();
	        }
	    };
	    
	    /**
	     * Registered in onCreate for ACTION_FOUND and ACTION_DISCOVERY_FINISHED and unregistered
	     * in onDestroy.
	     */
	    private final BroadcastReceiver m_Receiver = new BroadcastReceiver() 
	    {
	        public void onReceive(Context context, Intent intent) 
	        {
	            final String _action = intent.getAction();
	            if (BluetoothDevice.ACTION_FOUND.equals(_action)) 
	            {
	                final BluetoothDevice _device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                Log.e(TAG, _device.getAddress());
	                if (_device != null && _device.getName() != null)
	                {
	                	if (Debug)
	                		Log.e(TAG, " found device : " + _device.getName());
	                	{
		                	if (_device.getName().contains("IDD-211"))
		                	{
			                	// Compares the full "name / address" string, so a bonded device
			                	// that discovery also reports is not listed twice.
			                	for (int i = 0; i < m_NewDevicesArrayAdapter.getCount(); i++)
			                	{
			                		if (m_NewDevicesArrayAdapter.getItem(i).compareTo(_device.getName() + " / " + _device.getAddress()) == 0)
			                			return;
			                	}
			                	
			                	m_NewDevicesArrayAdapter.add(_device.getName() + " / " + _device.getAddress());
		                	}
	                	}
	                }
	            } 
	            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(_action))
	            {
	                setProgressBarIndeterminateVisibility(false);
	                m_Scan.setEnabled(true);
	                // The button is hidden in onCreate and first appears here, once the first
	                // discovery has finished.
	                if (m_Scan.getVisibility() == View.INVISIBLE)
	                	m_Scan.setVisibility(View.VISIBLE);
	                // Shows a placeholder row so the list is not left blank when nothing matched.
	                if (m_NewDevicesArrayAdapter.getCount() == 0) 
	                {
	                    String _noDevices = getResources().getText(R.string.none_found).toString();
	                    m_NewDevicesArrayAdapter.add(_noDevices);
	                }
	            }
	        }
	    };
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        // Window features must be requested before setContentView, otherwise the framework
	        // throws.
	        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	        this.setContentView(R.layout.device_list);
	        this.getWindow().setFeatureInt(Window.FEATURE_RIGHT_ICON, R.drawable.fault_list_refresh);
	        // Makes cancelled the default result, so leaving without a selection reports
	        // RESULT_CANCELED.
	        this.setResult(RESULT_CANCELED);
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        m_CurrentDevice = prefs.getString(Constant.device, null);
	        
	        m_Scan = (Button)findViewById(R.id.button_scan);
	        m_Scan.setVisibility(View.INVISIBLE);
	        m_Scan.setOnClickListener(new Button.OnClickListener()
	        {
				@Override
				public void onClick(View v) 
				{
					// The button stays disabled until ACTION_DISCOVERY_FINISHED enables it again.
					m_Handler.sendEmptyMessage(MSG_SCAN);
					m_Scan.setEnabled(false);
				}
	        	
	        });
	        
	        m_NewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

	        m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
	        if (m_BtAdapter != null)
				m_BtAdapter.enable();

			ListView _newDevicesListView = (ListView) findViewById(R.id.new_devices);
			_newDevicesListView.setAdapter(m_NewDevicesArrayAdapter);
			_newDevicesListView.setOnItemClickListener(m_DeviceClickListener);

			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			this.registerReceiver(m_Receiver, filter);
			this.setTitle(R.string.select_device);
			// The first scan runs 500 ms after creation; if the adapter is still off, the handler
			// keeps polling.
			m_Handler.sendEmptyMessageDelayed(MSG_SCAN, 500);
		}
	    
	    @Override
		protected void onDestroy() 
		{
			super.onDestroy();

			// Discovery is cancelled only when the adapter is on.
			if (m_BtAdapter != null && m_BtAdapter.getState() == BluetoothAdapter.STATE_ON)
				m_BtAdapter.cancelDiscovery();
			unregisterReceiver(m_Receiver);
			// Clears queued scans so that none runs after the activity is destroyed.
			m_Handler.removeMessages(MSG_SCAN);
		}
	    
	    /**
	     * Calls the hidden removeBond method through reflection; any failure is logged and
	     * swallowed.
	     */
	    private void removeBonded(BluetoothDevice device)
	    {
	    	if (device != null)
	    	{
		    	try
		        {
		            Method m = device.getClass()
		                .getDeclaredMethod("removeBond");
		            m.setAccessible(true);
		            m.invoke(device);
		        }
		        catch (Exception e)
		        {
		        	Log.e(this.getClass().getName(), e.toString());
		        }
	    	}
	    }

		@Override
		protected void onNewIntent(Intent intent) 
		{
			super.onNewIntent(intent);
		}
	    
}
