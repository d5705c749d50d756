/*
 * Keeps one Bluetooth RFCOMM link to an OBD adapter and serialises request and reply traffic over
 * it. connectTo posts a reconnect message to a Handler; ConnectThread opens the socket and hands
 * it to connected, which starts ConnectedThread and posts a heartbeat. ConnectedThread cuts the
 * byte stream into frames, routes each through handleResponse and then calls doWork. doWork walks
 * a fixed handshake before draining the queue that addCommand fills, so at most one ordinary
 * request awaits its reply. Each write arms a delayed reconnect that a complete incoming frame
 * cancels, so a silent device leads to a full reset and redial.
 */
package selnetra.uuaid.component;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;

import selnetra.uuaid.Constant;

import com.android.test.obdii;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class OBDProxy
{
    private static final String Tag = "OBDProxy";
    private static final boolean Debug = false;

    private static final int DEFAULT_QUEUE_LENGTH = 50;

    private String m_DeviceAddress = null;
    private ConnectThread m_ConnectThread;
    private ConnectedThread m_ConnectedThread;
    /**
     * The Bluetooth Serial Port Profile service UUID; ConnectThread opens every socket with it.
     */
    private static final UUID m_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
    private BluetoothAdapter m_Adapter;
    /**
     * Set by the constructor and cleared by destroy, so getInstance returns null before
     * construction and after teardown, and a second construction replaces the first.
     */
    private static OBDProxy m_Instance = null;
    private boolean m_RequestStop = false;
    /**
     * FIFO of pending requests, filled by addCommand and emptied by doWork on the reader thread;
     * both lock the vector itself around their compound steps.
     */
    private Vector<Command> m_CommandList = new Vector<Command>( DEFAULT_QUEUE_LENGTH );
    /**
     * Becomes true in doWork only once every handshake stage has passed, and is reset on
     * reconnect; addCommand rejects commands while it is false.
     */
    private volatile boolean m_ReadyToSend;
    private obdii m_OBD;
    private BluetoothDevice m_Device;
    /**
     * PIDs reported by the device, filled by handleResponse on the reader thread; while it is
     * empty doWork keeps requesting the list, so it also acts as a handshake flag.
     */
    private Map<Integer, Boolean> m_SupportPid = new ConcurrentHashMap<Integer, Boolean>();
    /**
     * Receivers for replies that handleResponse does not consume itself.
     */
    private Vector<WorkDoneCallBack> m_CallList = new Vector<WorkDoneCallBack>();
    private SharedPreferences m_SharedPref;
    private Context m_Context;

    // 控制状态
    private boolean m_HeartBeat = false;
    /**
     * Handshake progress flags, set from matching replies in handleResponse and cleared on
     * reconnect; doWork sends the request for the first one still false.
     */
    private boolean m_HasChooseEngineSystem = false;
    private boolean m_HasEnterEngineSystem = false;
    /**
     * True when either saved version string is missing; doWork then requests the version once
     * after the PID list, and handleResponse clears it. The reconnect path leaves it alone.
     */
    private boolean m_GetHardwareVersion = false;

    private static final int MSG_CHECK_HEART = 0;
    private static final int MSG_RECONNECT = 1;
    /**
     * Built without an explicit Looper, so messages run on the thread that constructed the proxy.
     * MSG_RECONNECT doubles as a reply watchdog: write posts it delayed and each received frame
     * removes it.
     */
    private Handler m_Handle = new Handler() {
        public void handleMessage( Message msg )
        {
            switch( msg.what )
            {
                // 检测心跳
                case MSG_CHECK_HEART:
                {
                    // m_RequestStop turns both messages into no-ops after destroy, because delayed
                    // messages can still arrive.
                    if( !m_RequestStop )
                    {
                        byte[] _byteBuffer = new byte[Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA];
                        m_OBD.DataPack( new byte[1], 0, 0x1401, Constant.DevID, _byteBuffer );
                        // Without a reader there is nothing to write to, so the heartbeat becomes
                        // a reconnect.
                        if( m_ConnectedThread == null )
                        {
                            sendEmptyMessage( MSG_RECONNECT );
                            return;
                        }
                        // Drops other pending heartbeats so repeated empty-queue rounds in doWork
                        // do not stack extra writes.
                        removeMessages( MSG_CHECK_HEART );
                        // Not high priority: if a request still awaits its reply, write ignores
                        // this heartbeat.
                        m_ConnectedThread.write( _byteBuffer, Constant.DEFAULT_MAX_RESPONSE_TIME_5, false );
                    }
                }
                break;

                // 连接中断
                case MSG_RECONNECT:
                {
                    if( !m_RequestStop )
                    {
                        m_Context.sendBroadcast( new Intent( Constant.ACTION_BLUETOOTH_DISCONNECTED ) );
                        // Clearing these makes doWork restart the handshake from the heartbeat on
                        // the next link, and stops addCommand accepting commands meanwhile.
                        m_ReadyToSend = false;
                        m_HeartBeat = false;
                        m_HasChooseEngineSystem = false;
                        m_HasEnterEngineSystem = false;
                        m_SupportPid.clear();

                        if( m_ConnectedThread != null )
                        {
                            try
                            {
                                // Closing the socket makes the reader's blocking read fail; cancel
                                // set its m_Stop first, so that thread exits without posting
                                // another reconnect.
                                m_ConnectedThread.cancel();
                                m_ConnectedThread = null;
                            } catch( Exception e1 )
                            {}
                        }

                        // Null before the first connection and after connectTo; a new thread is
                        // then built for the current address.
                        if( m_ConnectThread == null )
                        {
                            m_ConnectThread = new ConnectThread( m_Adapter, m_DeviceAddress );
                            m_ConnectThread.start();
                        }
                        // Wakes a thread parked after an earlier connection so it dials again; a
                        // thread just started is not waiting yet, so the notify has no effect and
                        // its loop dials at once anyway.
                        m_ConnectThread.requestConnect();

                        // Discards reconnect timeouts still queued from earlier writes so one
                        // outage runs this reset once.
                        removeMessages( MSG_RECONNECT );
                    }
                }
                break;
            }
        }
    };;

    /**
     * Must run on a thread with a Looper, since the Handler field binds to it. Opens the native
     * obdii helper and logs its status string; destroy closes it.
     */
    public OBDProxy( BluetoothAdapter adapter, Context context )
    {
        super();
        m_Context = context;
        m_Adapter = adapter;
        m_OBD = new obdii();
        Log.e( Tag, m_OBD.Open() );
        m_SharedPref = PreferenceManager.getDefaultSharedPreferences( m_Context );
        // 未保存版本时需获取硬件版本
        if( m_SharedPref.getString( Constant.S_VERSION_EXTRA, null ) == null || m_SharedPref.getString( Constant.H_VERSION_EXTRA, null ) == null )
            m_GetHardwareVersion = true;
        m_Instance = this;
    }

    public static synchronized OBDProxy getInstance()
    {
        return m_Instance;
    }

    public obdii getOBD()
    {
        return m_OBD;
    }

    public void resume()
    {

    }

    public void pause()
    {

    }

    /**
     * Order matters: the instance is withdrawn, handler messages become no-ops, then the connect
     * thread is cancelled, which sends a 0x1416 packet and closes the link, before the native
     * helper is closed.
     */
    public void destroy()
    {
        m_Instance = null;
        m_RequestStop = true;
        if( m_ConnectThread != null )
            m_ConnectThread.cancel();
        m_SupportPid.clear();
        Log.e( Tag, m_OBD.Close() );
    }

    /**
     * Always returns true; a callback already registered is not added twice, so one unregister
     * removes it.
     */
    public boolean registerCallBack( WorkDoneCallBack callback )
    {
        if( !m_CallList.contains( callback ) )
            m_CallList.add( callback );

        return true;
    }

    public void unregisterCallBack( WorkDoneCallBack callback )
    {
        m_CallList.remove( callback );
    }

    public String getCurrentAddress()
    {
        return m_DeviceAddress;
    }

    /**
     * Null, empty or malformed addresses are ignored (checkBluetoothAddress wants upper-case,
     * colon-separated hex). A valid one becomes the target, the old dialing thread is stopped, and
     * the reconnect handler builds a new one for it.
     */
    public void connectTo( String address )
    {
        if( address != null && address.length() > 0 && BluetoothAdapter.checkBluetoothAddress( address ) )
        {
            m_DeviceAddress = address;
            if( m_ConnectThread != null )
            {
                m_ConnectThread.cancel();
                m_ConnectThread = null;
            }
            m_Handle.sendEmptyMessage( MSG_RECONNECT );
        }
    }

    /**
     * Reads the device's advertised service UUIDs through reflection and returns the first, or
     * null when the device is null, lists none, or the call throws.
     */
    private UUID getUUID( BluetoothDevice device )
    {
        UUID _result = null;
        if( device != null )
        {
            try
            {
                Class clazz = device.getClass();

                Method uuidsMethod = clazz.getDeclaredMethod( "getUuids" );
                uuidsMethod.setAccessible( true );
                ParcelUuid[] uuids = (ParcelUuid[])uuidsMethod.invoke( device );
                if( uuids != null && uuids.length > 0 )
                {
                    _result = uuids[0].getUuid();
                }
            } catch( Exception e )
            {
            }
        }

        return _result;
    }

    /**
     * Dials m_DeviceAddress over the first UUID it advertises and returns the connected socket, or
     * null when the adapter is missing or off, the address is rejected, or connecting fails. The
     * device is looked up once and kept in m_Device.
     */
    private BluetoothSocket connect()
    {
        BluetoothSocket _result = null;
        try
        {
            BluetoothAdapter _adapter = BluetoothAdapter.getDefaultAdapter();
            if( _adapter == null || _adapter.getState() != BluetoothAdapter.STATE_ON )
                return null;
            _adapter.cancelDiscovery();
            if( m_Device == null )
            {
                BluetoothDevice _device = _adapter.getRemoteDevice( m_DeviceAddress );
                if( _device == null )
                    return null;
                m_Device = _device;
            }

            UUID _uuid = getUUID( m_Device );

            BluetoothSocket _socket = m_Device.createRfcommSocketToServiceRecord( _uuid );
            if( _socket != null )
            {
                _socket.connect();
                _result = _socket;
            }
        } catch( IllegalArgumentException e )
        {

        } catch( IOException e )
        {
            if( _result != null )
            {
                try
                {
                    _result.close();
                } catch( IOException e1 )
                {}
            }
            _result = null;
        } catch( Exception e )
        {}
        return _result;
    }

    /**
     * True while a reader thread exists, which includes the handshake; it does not mean addCommand
     * accepts commands yet.
     */
    public boolean isConnectToOBD()
    {
        return m_ConnectedThread != null;
    }

    /**
     * Only membership counts. False for every PID until the supported list arrives, and again
     * after a reconnect clears it.
     */
    public boolean isSupportPid( int pid )
    {
        return m_SupportPid.containsKey( pid );
    }

    /**
     * A queued request: the packet bytes and how long write waits for a reply before the reconnect
     * watchdog fires.
     */
    private class Command
    {
        long SocketTimeOut;
        byte[] Data;

        public Command( byte[] data, long socketTimeOut )
        {
            SocketTimeOut = socketTimeOut;
            Data = data;
        }
    }

    /**
     * Returns false while the handshake is unfinished or when the same request is already queued.
     * The command code is bytes 24 and 25 read big-endian, so 0x14 then 0x0F gives 0x140F; for
     * that code byte 27 is compared too, so two 0x140F packets with different byte 27 both queue,
     * while any other code queues once. Packets need 26 bytes, 28 for 0x140F.
     */
    public boolean addCommand( byte[] commandData, long socketWaitTime )
    {
        if( !m_ReadyToSend )
            return false;

        boolean _ret = true;
        // Locked as a whole so the duplicate scan and the add happen together, against doWork's
        // removal on the reader thread.
        synchronized( m_CommandList )
        {
            for( int i = 0; i < m_CommandList.size(); i++ )
            {
                // 检查当前队列是否有此命令，有则不再添加
                int _cmd1 = 0;
                _cmd1 |= ( m_CommandList.get( i ).Data[24] & 0xFF ) << 8;
                _cmd1 |= m_CommandList.get( i ).Data[25] & 0xFF;

                int _cmd2 = 0;
                _cmd2 |= ( commandData[24] & 0xFF ) << 8;
                _cmd2 |= commandData[25] & 0xFF;
                if( _cmd1 == _cmd2 )
                {
                    // 对于PID命令
                    if( _cmd1 == 0x140F )
                    {
                        if( m_CommandList.get( i ).Data[27] == commandData[27] )
                        {
                            _ret = false;
                            break;
                        }
                    }
                    else
                    {
                        _ret = false;
                        break;
                    }
                }
            }

            if( _ret )
                m_CommandList.add( new Command( commandData, socketWaitTime ) );
        }
        return _ret;
    }

    /**
     * Runs on the reader thread after each reply and once per empty-queue heartbeat round. It
     * sends the request for the first unfinished stage, in the order heartbeat, vehicle type,
     * engine system entry, supported PIDs, then hardware version when needed; after that it sends
     * the oldest queued command. A stage whose reply reports failure is simply sent again on the
     * next call.
     */
    private void doWork()
    {
        byte[] _byteBuffer = null;
        // Handshake steps use the default timeout; engine entry and queued commands override it.
        long _waitTime = Constant.DEFAULT_MAX_RESPONSE_TIME_5;

        // 连上蓝牙设备
        if( !m_HeartBeat )
        {
            // 心跳检测
            _byteBuffer = new byte[Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA];
            m_OBD.DataPack( new byte[1], 0, 0x1401, Constant.DevID, _byteBuffer );
        }
        else if( !m_HasChooseEngineSystem )
        {
            // 设置车型
            _byteBuffer = new byte[Constant.DEFAULT_BUFFER_LEN];
            byte[] _car = new byte[1];
            _car[0] = 0x01;
            m_OBD.DataPack( _car, 1, 0x1404, Constant.DevID, _byteBuffer );
        }
        else if( !m_HasEnterEngineSystem )
        {
            // 进入发动机系统
            _byteBuffer = new byte[Constant.DEFAULT_BUFFER_LEN];
            m_OBD.DataPack( new byte[1], 0, 0x1405, Constant.DevID, _byteBuffer );
            // Engine entry gets the longer timeout, so write arms the reconnect watchdog later for
            // it.
            _waitTime = Constant.ENTER_SYSTEM_MAX_RESPONSE_TIME_90;
            // 发送通知
            m_Context.sendBroadcast( new Intent( Constant.ACTION_COMMUNICATE_WITH_CAR ) );
        }
        else if( m_SupportPid.size() <= 0 )
        {
            // 获取支持的PID
            _byteBuffer = new byte[Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA];
            m_OBD.DataPack( new byte[1], 0, 0x140E, Constant.DevID, _byteBuffer );
        }
        else if( m_GetHardwareVersion )
        {
            // 获取硬件版本
            _byteBuffer = new byte[Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA];
            m_OBD.DataPack( new byte[1], 0, 0x120E, Constant.DevID, _byteBuffer );
        }
        else
        {
            // Reached only when every handshake flag is set, so addCommand starts accepting from
            // here on.
            if( !m_ReadyToSend )
                m_ReadyToSend = true;
            Command _command = null;
            synchronized( m_CommandList )
            {
                if( m_CommandList.size() > 0 )
                    _command = m_CommandList.remove( 0 );
            }

            if( _command != null )
            {
                _byteBuffer = _command.Data;
                _waitTime = _command.SocketTimeOut;
            }
            else
            {
                // With nothing to send no write happens, so no reply would call doWork again; the
                // delayed heartbeat keeps the exchange going and its reply brings out the next
                // queued command.
                m_Handle.sendEmptyMessageDelayed( MSG_CHECK_HEART, 5000 );
            }
        }
        // _byteBuffer is null when the queue was empty, and the reader may be gone if a reconnect
        // ran meanwhile.
        if( _byteBuffer != null && m_ConnectedThread != null )
            m_ConnectedThread.write( _byteBuffer, _waitTime, false );
    }

    /**
     * Runs on the reader thread for frames that passed checkLink and checkValid. The code is bytes
     * 24 and 25 big-endian, so 0x24 then 0x05 gives 0x2405. Handshake replies update the flags
     * that doWork checks; every other code goes to the callbacks.
     */
    private void handleResponse( byte[] data )
    {
        int _cmd = 0;
        _cmd |= ( data[24] & 0xFF ) << 8;
        _cmd |= data[25] & 0xFF;
        // Scratch object passed to RecdateParse; the cases then read its dat field.
        obdii _obdii = new obdii();

        char _charBuffer[] = Utils.byteArray2CharArray( data );
        switch( _cmd )
        {
            // 硬件版本
            case 0x220E:
            {
                // 保存硬件版本
                byte[] _buffer = new byte[250];
                // Copies at most 250 bytes after the 26-byte prefix, so a 40-byte frame yields 14
                // bytes and the rest of the buffer stays zero.
                System.arraycopy( data, 26, _buffer, 0, Math.min( data.length - 26, 250 ) );
                String _string = new String( _buffer );
                // Cuts at the last 0x30 byte, the character '0'; when there is none, or it comes
                // first, nothing is saved. The text before it is split on commas into the
                // S_VERSION_EXTRA and H_VERSION_EXTRA values.
                int _end = _string.lastIndexOf( 0x30 );
                if( _end > 0 )
                {
                    String[] _version = _string.substring( 0, _end ).split( "," );
                    SharedPreferences.Editor _editor = m_SharedPref.edit();
                    if( _version[0] != null )
                        _editor.putString( Constant.S_VERSION_EXTRA, _version[0] );
                    if( _version.length > 1 && _version[1] != null )
                        _editor.putString( Constant.H_VERSION_EXTRA, _version[1] );

                    _editor.commit();
                }
                // Cleared even when nothing was saved, so the version is not requested again until
                // the next construction.
                m_GetHardwareVersion = false;
            }
            break;
            // 心跳检测
            case 0x2401:
            {
                m_OBD.RecdateParse( _charBuffer, _obdii );
                // Each handshake flag takes the decoder's result, so a failed check sets it back
                // to false and doWork resends that step before returning to the queue.
                m_HeartBeat = m_OBD.OBDCheckSocket( _obdii.dat );
            }
            break;

            // 选车
            case 0x2404:
            {
                m_OBD.RecdateParse( _charBuffer, _obdii );
                m_HasChooseEngineSystem = m_OBD.OBDSelectVehicleSystemType( _obdii.dat );
            }
            break;

            // 进入发动机系统
            case 0x2405:
            {
                m_OBD.RecdateParse( _charBuffer, _obdii );
                // Only a non-zero result counts; zero leaves the flag false, so doWork repeats the
                // entry request and its broadcast.
                if( m_OBD.OBDEnterVehicleSystem( _obdii.dat ) != 0 )
                {
                    m_HasEnterEngineSystem = true;
                    // 发送通知
                    m_Context.sendBroadcast( new Intent( Constant.ACTION_COMMUNICATE_WITH_CAR_SUCCESS ) );
                }
            }
            break;

            // 获取支持的PID
            case 0x240E:
            {
                // Zero-filled, so a parse that throws leaves a count of zero: the map stays empty
                // and doWork asks for the list again.
                byte[] _result = new byte[560];
                try
                {
                    m_OBD.RecdateParse( _charBuffer, _obdii );
                    m_OBD.OBDReadSupportedDataFlowPID( _obdii.dat, _result );
                } catch( Exception e )
                {
                }
                // Byte 0 is the count and bytes 1 to count are PIDs; a count of 3 stores
                // _result[1] to _result[3]. The count is at most 255, so the bound stays below the
                // 560-byte end.
                int _supportPidCount = ( _result[0] & 0xFF );
                if( _supportPidCount > 0 )
                {
                    // A new non-empty list replaces the old set rather than merging with it.
                    if( m_SupportPid.size() > 0 )
                        m_SupportPid.clear();
                    for( int i = 1; i < Math.min( _supportPidCount + 1, _result.length ); i++ )
                        m_SupportPid.put( _result[i] & 0xFF, true );
                }
            }
            break;

            // 默认
            default:
            {
                // Callbacks run on the reader thread.
                // over a copy, so a callback taken out meanwhile does not cut the loop
                for( WorkDoneCallBack _callBack : m_CallList.toArray( new WorkDoneCallBack[0] ) )
                    _callBack.onWorkDone( data );
            }
            break;
        }

    }

    /**
     * Returns false for null frames, frames shorter than the bare command length, code 0x2601, and
     * code 0x2406 whose byte 26 is 0xFE. A false result makes the reader stop and reconnect.
     */
    private boolean checkLink( byte[] data )
    {
        boolean _result = false;
        if( data != null && data.length >= Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA )
        {
            _result = true;
            // 链路握手或协议检测
            if( ( data[25] == 0x01 && data[24] == 0x26 ) || ( data[25] == 0x06 && data[24] == 0x24 && ( data[26] & 0xFF ) == 0xFE ) )
                _result = false;
        }

        return _result;
    }

    /**
     * Dials in a loop until cancelled. After a connect it hands the socket to connected and parks
     * in wait() until requestConnect wakes it for a redial or cancel interrupts it; failures close
     * the socket and sleep before retrying.
     */
    private class ConnectThread extends Thread
    {
        private BluetoothAdapter m_Adapter = null;
        private BluetoothDevice m_Device = null;
        /**
         * Set by cancel, which also interrupts the thread so a pending sleep or wait ends and the
         * loop rechecks it.
         */
        private Boolean m_Stop = false;
        private String m_Address;

        public ConnectThread( BluetoothAdapter adapter, String address )
        {
            super();
            this.m_Adapter = adapter;
            this.m_Address = address;
        }

        @Override
        public void run()
        {
            Log.e( Tag, "BEGIN mConnectThread" );
            setName( "ConnectThread" );

            // Build.VERSION.SDK is the API level as a string; the insecure socket call exists from
            // level 10, so it is used there.
            int _sdk = Integer.valueOf( Build.VERSION.SDK ).intValue();
            // Retry delay: starts at 2 s, grows by 1 s per failure and is capped at 60 s, giving
            // sleeps of 2, 3, 4 s and so on; a connect resets it to 1 s for the next outage.
            long _waitTime = 2000;

            while( !m_Stop )
            {
                BluetoothSocket _tmp = null;
                m_Context.sendBroadcast( new Intent( Constant.ACTION_BLUETOOTH_COMMUNICATING ) );
                try
                {
                    if( m_Device == null )
                        m_Device = m_Adapter.getRemoteDevice( m_Address );
                    if( _sdk >= 10 )
                        _tmp = m_Device.createInsecureRfcommSocketToServiceRecord( m_UUID );
                    else
                        _tmp = m_Device.createRfcommSocketToServiceRecord( m_UUID );

                    // An ongoing discovery scan slows RFCOMM connects, so it is stopped first.
                    m_Adapter.cancelDiscovery();
                    _tmp.connect();
                    connected( _tmp );
                    _waitTime = 1000;
                    // 等待重连请求
                    synchronized( this )
                    {
                        // Parks until requestConnect notifies, after which the loop dials again,
                        // or until cancel interrupts, which lands in the InterruptedException
                        // branch.
                        wait();
                    }
                } catch( NullPointerException e )
                {
                    // The failure branches share one pattern: unless stopping, close the socket,
                    // sleep the current delay, then lengthen it.
                    if( !m_Stop )
                    {
                        try
                        {
                            if( _tmp != null )
                                _tmp.close();
                            Thread.sleep( _waitTime );
                        } catch( IOException e1 )
                        {
                        } catch( InterruptedException e1 )
                        {
                        }
                        _waitTime += 1000;
                    }
                } catch (IllegalArgumentException iae){
                    if( !m_Stop )
                    {
                        try
                        {
                            if( _tmp != null )
                                _tmp.close();
                            Thread.sleep( _waitTime );
                        } catch( IOException e1 )
                        {
                        } catch( InterruptedException e1 )
                        {
                        }
                        _waitTime += 1000;
                    }
                }
                catch( IOException e )
                {
                    if( !m_Stop )
                    {
                        try
                        {
                            if( _tmp != null )
                                _tmp.close();
                            Thread.sleep( _waitTime );
                        } catch( IOException e1 )
                        {
                        } catch( InterruptedException e1 )
                        {
                        }
                        _waitTime += 1000;
                    }
                } catch( InterruptedException e )
                {
                    // cancel sets m_Stop before interrupting, so no backoff sleep is taken and the
                    // loop exits.
                    if( _tmp != null )
                    {
                        try
                        {
                            _tmp.close();
                        } catch( IOException e1 )
                        {}
                    }
                } catch( Exception e )
                {
                    if( !m_Stop )
                    {
                        try
                        {
                            if( _tmp != null )
                                _tmp.close();
                            Thread.sleep( _waitTime );
                        } catch( IOException e1 )
                        {
                        } catch( InterruptedException e1 )
                        {
                        }
                        _waitTime += 1000;
                    }
                }

                if( _waitTime > 60000 )
                    _waitTime = 60000;
            }

            Log.e( Tag, " exit connect thread." );
        }

        public void requestConnect()
        {
            synchronized( this )
            {
                notify();
            }
        }

        /**
         * Stops dialing and tears down the link: a 0x1416 packet is written with high priority,
         * skipping the wait for an outstanding reply, then the reader is closed and nulled so the
         * handler will not reuse it.
         */
        public void cancel()
        {
            m_Stop = true;
            if( m_ConnectedThread != null )
            {
                byte[] _byteBuffer = new byte[Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA];
                m_OBD.DataPack( new byte[1], 0, 0x1416, Constant.DevID, _byteBuffer );
                m_ConnectedThread.write( _byteBuffer, 0, true );
                try
                {
                    m_ConnectedThread.cancel();
                    m_ConnectedThread = null;
                } catch( Exception e )
                {
                    Log.e( Tag, " connectThread.cancel()" );
                }
            }

            if( isAlive() )
                interrupt();
        }
    }

    /**
     * Starts the reader for the new socket, then posts an immediate heartbeat whose reply begins
     * doWork's handshake.
     */
    public synchronized void connected( BluetoothSocket socket )
    {
        m_ConnectedThread = new ConnectedThread( socket );
        m_ConnectedThread.start();
        // 发布广播
        m_Context.sendBroadcast( new Intent( Constant.ACTION_BLUETOOTH_CONNECTED ) );

        m_Handle.sendEmptyMessage( MSG_CHECK_HEART );

    }

    /**
     * onWorkDone receives the whole frame, from the two 0x24 header bytes through the 0x0D 0x0A
     * trailer.
     */
    public interface WorkDoneCallBack
    {
        void onWorkDone( byte[] data );
    }

    /**
     * Owns the open socket: reads bytes into frames, passes each to the proxy, and writes
     * requests. m_Working marks a request whose reply has not arrived, which holds back ordinary
     * writes.
     */
    private class ConnectedThread extends Thread
    {
        private final BluetoothSocket m_Socket;
        private final InputStream m_InStream;
        private final OutputStream m_OutStream;
        private volatile boolean m_Working = false;
        /**
         * Set by cancel; once true, write does nothing and run ends without posting a reconnect.
         */
        private boolean m_Stop = false;

        public ConnectedThread( BluetoothSocket socket )
        {
            Log.d( Tag, "create ConnectedThread" );
            m_Socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch( IOException e )
            {
                Log.e( Tag, "temp sockets not created", e );
            }

            // A stream left null makes the first read or write throw; the reader then exits into a
            // reconnect.
            m_InStream = tmpIn;
            m_OutStream = tmpOut;
        }

        /**
         * Bytes 2 and 3 hold the frame length little-endian; 0x1E then 0x00 gives 30, which must
         * equal the received size. A frame that fails is not handled but still lets doWork send
         * the next request.
         */
        private boolean checkValid( byte[] data )
        {
            boolean _result = false;
            int _len = ( data[2] & 0xFF ) | ( ( data[3] & 0xFF ) << 8 );
            _result = _len == data.length;
            return _result;
        }

        public void run()
        {
            Log.e( Tag, "BEGIN mConnectedThread" );

            // 对于数据的处理， 包头 24 24，包长度 2位，包尾 0d 0a
            byte[] _tmp = new byte[1];
            // _start is the previous byte while hunting the header, _end the previous byte inside
            // a frame; _startPos and _readLen both count stored bytes, header included.
            boolean _dataStart = false;
            byte _start = 0;
            byte _end = 0;
            int _readLen = 0;
            int _startPos = 0;
            byte[] _buffer = new byte[Constant.DEFAULT_BUFFER_LEN];
            while( !m_Stop )
            {
                try
                {
                    m_InStream.read( _tmp );
                    // 第一个包头
                    if( !_dataStart && _tmp[0] == 0x24 && _start == 0x24 )
                    {
                        // 第二个包头
                        _buffer[0] = _buffer[1] = 0x24;
                        // Both header bytes are stored, so the first following byte lands at index
                        // 2 and the length in bytes 2 and 3 counts the header too.
                        _startPos = _readLen = 2;
                        // 开始读数据
                        _dataStart = true;
                        continue;
                    }
                    else if( !_dataStart )
                    {
                        _start = _tmp[0];
                        continue;
                    }

                    // 超出缓冲区长度，丢弃该包并重新寻找包头
                    if( _startPos >= _buffer.length )
                    {
                        _start = 0;
                        _end = 0;
                        _startPos = 0;
                        _readLen = 0;
                        _dataStart = false;
                        continue;
                    }

                    _buffer[_startPos++] = _tmp[0];
                    _readLen++;

                    // 包尾部
                    if( _tmp[0] == 0x0A && _end == 0x0D )
                    {
                        // 清除超时重连消息
                        m_Handle.removeMessages( MSG_RECONNECT );
                        // Copies exactly the bytes read, so checkValid compares the declared
                        // length with the real one.
                        byte[] _rec = new byte[_readLen];
                        System.arraycopy( _buffer, 0, _rec, 0, _readLen );
                        // 检验是否为该收到的数据，不是则断开重连
                        if( checkLink( _rec ) )
                        {
                            if( checkValid( _rec ) )
                                handleResponse( _rec );
                            // The reply is in, so the next request may go out; doWork sends it
                            // from this thread right away.
                            m_Working = false;
                            doWork();
                            _start = 0;
                            _end = 0;
                            _startPos = 0;
                            _readLen = 0;
                            _dataStart = false;
                        }
                        else
                            break;
                    }
                    else
                        // 没有包尾部
                        _end = _tmp[0];
                } catch( IOException e )
                {
                    break;
                } catch( Exception e )
                {
                    Log.e( Tag, e.toString() );
                    break;
                }
            }
            // Any pending timeout is cleared first; an unexpected exit, such as a read error or a
            // frame rejected by checkLink, posts one immediate reconnect, while an exit after
            // cancel posts none.
            m_Handle.removeMessages( MSG_RECONNECT );
            if( !m_Stop )
                m_Handle.sendEmptyMessage( MSG_RECONNECT );
        }

        /**
         * Sends when highPriority is set or no reply is outstanding, otherwise drops the buffer.
         * It arms a reconnect after maxWaitTime, raised to at least DEFAULT_MAX_RESPONSE_TIME_5,
         * before writing, so a failed write is only logged and the timeout then forces a
         * reconnect.
         */
        public void write( byte[] buffer, long maxWaitTime, boolean highPriority )
        {
            if( m_Stop )
                return;
            if( highPriority || ( !m_Stop && !m_Working ) )
            {
                try
                {
                    maxWaitTime = Math.max( maxWaitTime, Constant.DEFAULT_MAX_RESPONSE_TIME_5 );
                    m_Handle.sendEmptyMessageDelayed( MSG_RECONNECT, maxWaitTime );
                    m_Working = true;

                    m_OutStream.write( buffer );
                } catch( IOException e )
                {
                    Log.e( Tag, "Exception during write", e );
                } catch( Exception ignore )
                {
                    Log.e( Tag, "Exception during write", ignore );
                }
            }
        }

        /**
         * Setting m_Stop before closing lets run tell this close apart from a lost link.
         */
        public void cancel()
        {
            m_Stop = true;
            if( m_Socket != null )
            {
                try
                {
                    m_Socket.close();
                } catch( IOException e )
                {
                    Log.e( Tag, "close() of connect socket failed", e );
                }
            }
        }
    }
}
