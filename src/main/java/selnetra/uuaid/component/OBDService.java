/*
 * Hosts the OBD connection: onCreate turns Bluetooth on if it is off and builds one OBDProxy plus
 * the OBDCarInfo and FaultDetector constructed with it. Start intents carrying CONNECT point the
 * proxy at a device address, and onDestroy tears everything down through the getInstance methods.
 */
package selnetra.uuaid.component;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import selnetra.uuaid.Constant;

import com.android.test.obdii;

public class OBDService extends Service
{
    private static final String Tag = "OBDServer";
    private static final boolean Debug = true;

    public static final int BIND_ADDRESS = 0;
    public static final int CONNECT = 1;

    private OBDProxy m_Proxy;
    private BluetoothAdapter m_Adapter;
    private BluetoothManager m_Bluetooth;
    private OBDCarInfo m_OBDInfo = null;
    private FaultDetector m_FaultDetector = null;
    private obdii m_OBD;

    @Override
    public void onCreate()
    {
        m_Adapter = BluetoothAdapter.getDefaultAdapter();
        // enable() returns before the adapter is on; early dial attempts can fail, and
        // ConnectThread retries with its backoff.
        if( m_Adapter != null && m_Adapter.getState() == BluetoothAdapter.STATE_OFF )
            m_Adapter.enable();
        m_Proxy = new OBDProxy( m_Adapter, getApplication() );
        m_OBD = m_Proxy.getOBD();
        m_OBDInfo = new OBDCarInfo( m_Proxy, getApplication() );
        m_FaultDetector = new FaultDetector( m_Proxy, getApplication() );
        Log.e( Tag, " service create." );
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        // Returns null, so the service cannot be bound and is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        Log.e( Tag, " onStartCommand" );
        int _command = -1;
        if( intent != null )
        {
            _command = intent.getIntExtra( Constant.SERVICE_COMMAND_EXTRA, -1 );
        }
        // A null intent or a missing or unknown command does nothing; CONNECT can only come from a
        // non-null intent, so its extras can be read.
        switch( _command )
        {
            case CONNECT:
            {
                m_Proxy.connectTo( intent.getStringExtra( Constant.device ) );
                m_Proxy.resume();
                m_FaultDetector.resume();
                // OBDCarInfo is resumed unless the caller sets the pause_obdinfo extra to true.
                if( !intent.getBooleanExtra( "pause_obdinfo", false ) )
                    m_OBDInfo.resume();
            }
            break;
        }
        // The system does not restart the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        clearUp();
        super.onDestroy();
        Log.e( Tag, " stop service........." );
        System.gc();
    }

    private void clearUp()
    {
        // The proxy is destroyed last, after the components constructed with it.
        if( FaultDetector.getInstance() != null )
            FaultDetector.getInstance().destroy();
        Log.e( Tag, " exit faultDetector." );
        if( OBDCarInfo.getInstance() != null )
            OBDCarInfo.getInstance().destroy();
        Log.e( Tag, " exit obdinfo." );
        if( OBDProxy.getInstance() != null )
            OBDProxy.getInstance().destroy();
        Log.e( Tag, " exit proxy." );

        m_OBDInfo = null;
        m_FaultDetector = null;
        m_Proxy = null;
    }
}
