/*
 * Runs a background worker that polls an OBD device through an OBDProxy for trouble codes and
 * freeze-frame data. It then keeps the decoded results for callers to read. Send methods queue
 * request packets, and the proxy callback filters replies and hands them to the worker's queue.
 * The worker dispatches each reply by its command code to a handler that fills m_FaultList or
 * m_FreezeData, broadcasts warnings and answers the Handler given to refresh. The worker starts
 * paused, so resume() must be called before any command goes out, and destroy() ends it.
 */
package selnetra.uuaid.component;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import selnetra.uuaid.Constant;
import selnetra.uuaid.FaultListActivity;
import selnetra.uuaid.R;
import selnetra.uuaid.xml.XmlParser;

import com.android.test.obdii;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FaultDetector{

	private static final String Tag = "FaultDetector";
	
	private static final boolean Debug = true;
	
	/**
	 * Set at the end of the constructor and cleared by destroy, so getInstance returns null before
	 * construction and after teardown.
	 */
	private static FaultDetector m_Instance = null;
	
	private BluetoothSocket m_Socket = null;
	
	private OBDProxy m_Proxy;
	
	private obdii m_OBD;
	
	private DetectorThread m_Thread;
	
	private String m_Language = Locale.getDefault().getLanguage();
	
	private LinkedHashMap<String, FaultContent> m_FaultList = null;
	
	private static final String [] Code_Prefix = {"P","C","B","U"};
	/**
	 * Goes up when the proxy accepts a command and down for each reply the callback keeps; it is
	 * changed from both the worker and the proxy callback thread.
	 */
	private volatile int m_CommandSended = 0;

	/**
	 * Set by destroy. handleResponse and the DTC loop check it so a long parse ends early.
	 */
	private boolean m_RequestStop = false;
	
	private boolean m_StopBroadcast = false;
	
	Context m_Context;
	
	private XmlParser m_Xml;
	private DataBase m_DataBase;
	/**
	 * True from requestRefresh until a 0x2409 reply arrives. Meanwhile belongUs drops every other
	 * reply and the worker sends no read commands.
	 */
	private boolean m_ClearingCode = false;
	private SharedPreferences m_SharedPreferences;
	
	/**
	 * Car type index read from preferences (-1 when unset). handleDTC reloads m_FaultFile whenever
	 * the stored preference no longer matches it.
	 */
	private int m_FaultFileIndex = -2;
	
	private String m_FaultFile = null;
	
	/**
	 * Set by refresh. It gets exactly one MSG_REFRESH_RESULT and is then nulled; while it is
	 * non-null the worker polls every second and resends reads on each pass.
	 */
	private Handler m_Handle;
	
	/**
	 * Maps a parsed PID name to its value text. Access is locked on the map itself, and every
	 * freeze reply with a nonzero count rebuilds it from scratch.
	 */
	private TreeMap<String,String> m_FreezeData = new TreeMap<String, String>();
	
	/**
	 * One decoded trouble code. handleDTC sets DisplayCode and then hands the object to the
	 * database and XML lookups; content is what the warning broadcast shows.
	 */
	public class FaultContent {
		public String Description;
		public String DisplayCode;
		public String [] Cause;
		public String [] Resolvent;
		public String content;
		public int Level;
		public int SubSystemCode;
	}
	
	public static synchronized FaultDetector getInstance(){
		return m_Instance;
	}
	
	/**
	 * The worker thread is started here but stays parked until resume(). The fault file is chosen
	 * from the car_type preference, defaulting to -1.
	 */
	public FaultDetector(OBDProxy proxy,Context context){
		m_Proxy = proxy;
		m_OBD = m_Proxy.getOBD();
		m_Proxy.registerCallBack(m_FaultCallBack);
		m_Thread = new DetectorThread();
		m_Thread.start();
		m_Context = context;
		m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		m_DataBase = new DataBase(context);
		m_Xml = new XmlParser(context,context.getString(R.string.common_xml));
		m_Instance = this;
		m_FaultFileIndex = m_SharedPreferences.getInt(Constant.car_type, -1);
		m_FaultFile = XmlParser.getFaultFile(context, m_FaultFileIndex);
	}
	
	public void resume(){
		if(m_Thread != null)
			m_Thread.requestResume();
	}
	
	public void pause(){
		if(m_Thread != null)
			m_Thread.pause();
	}
	
	public void destroy(){
		m_Instance = null;
		m_Proxy.unregisterCallBack(m_FaultCallBack);
		m_RequestStop = true;
		// The worker stops first, so it never sees the proxy, OBD or database go.
		if(m_Thread != null)
			m_Thread.stopAndWait();
		if(m_FaultList != null)
			m_FaultList.clear();
		m_Proxy = null;
		m_OBD = null;
		m_FaultCallBack = null;
		m_DataBase.close();
	}
	
	public void enableBroadcast(boolean enable){
		m_StopBroadcast = !enable;
	}
	
	/**
	 * The clone is taken under the map's lock, so callers can iterate it while the worker clears
	 * and refills the original.
	 */
	public TreeMap<String,String> getFreezeData(){
		TreeMap<String,String> result;
		synchronized(m_FreezeData){
			result = (TreeMap<String,String>)m_FreezeData.clone();
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public LinkedHashMap<String, FaultContent> getFaultData(){
		LinkedHashMap<String, FaultContent> _result;
		if(m_FaultList == null)
			_result = null;
		else{
			synchronized (m_FaultList) {
				_result = (LinkedHashMap<String, FaultContent>)m_FaultList.clone();
			};
		}
		return _result;
		}
	
	public int getFaultCount(){
		int result;
		if(m_FaultList == null)
			result = 0;
		else
			synchronized (m_FaultList) {
				result = m_FaultList.size();
			}
		return result;
	}
	
	/**
	 * Runs on the proxy's thread and only enqueues; all parsing happens on the worker.
	 */
	OBDProxy.WorkDoneCallBack m_FaultCallBack = new OBDProxy.WorkDoneCallBack(){

		@Override
		public void onWorkDone(byte[] data) {
			if(belongUs(data)){
				m_Thread.addResponse(data);
				m_CommandSended --;
			}
		}
	};
	
	// Short or missing packets are accepted so the worker thread can react to them
	private boolean belongUs(byte[] data){
		// Bytes 24 and 25 form a big-endian command code, e.g. 0x24,0x08 gives 0x2408. Each
		// accepted reply code is the request code plus 0x1000 (0x1407 is answered by 0x2407).
		if(data != null && data.length >= Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA){
			int _cmd = ((data[24] & 0xff) << 8) | (data[25] & 0xff);
			if(_cmd == 0x2407 || _cmd == 0x2408
					|| _cmd == 0x2409|| _cmd == 0x240D){
				if(m_ClearingCode && _cmd != 0x2409)
					return false;
				return true;
			}else
				return false;
		}else
			return true;
			
	}

	private void handleResponse(byte[] data){
		// addResponse turns a null reply into an empty array, so it lands here. If a refresh is
		// waiting for its answer, the whole clear-then-read cycle is restarted.
		if(data == null || data.length < Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA || this.m_RequestStop){
			if(m_Handle != null)
				m_Thread.requestRefresh();
			return;
		}
		int _cmd = ((data[24] & 0xff) << 8) | (data[25] & 0xff);
		if(Debug)
			Log.e(Tag, " handle response. cmd:"+Integer.toHexString(_cmd));
		// Codes other than these four are ignored.
		switch(_cmd){
		case 0x2409:
			handleClearCode(data);
			break;
		case 0x2407:
			handleDTC(data,true);
			break;
		case 0x2408:
			handleDTC(data,false);
			break;
		case 0x240D:
			handleFreezeData(data);
			break;
		}
		
	}
	
	/**
	 * Layout: byte 26 holds the record count, and each record is a PID byte, a length byte, then
	 * that many data bytes. Example: count 2 followed by 0C 02 aa bb 0D 01 cc gives records at 27
	 * and 31. A record whose length runs past the packet stops the loop.
	 */
	private void handleFreezeData(byte [] rawData){
		//check have freeze data
		int _count = rawData[26] & 0xFF;
		int _startPos = 27;
		if(_count > 0){
			OBDProxy _proxy = OBDProxy.getInstance();
			synchronized(m_FreezeData){
				m_FreezeData.clear();
				String _log = "";
				while(_startPos + 1 < rawData.length && _count > 0){
					int _typePos = _startPos +1;
					byte _pid = rawData[_startPos];
					int _dataPos = _typePos +1;
					int _dataLength = rawData[_typePos] & 0xFF;
					if(_dataLength > rawData.length - _dataPos)
						break;
					if(Debug){
						_log  += "; pid:" + String.format("%x", _pid) + " value:";
						Log.e(Tag, "pid:" + String.format("%x", _pid));
					}
					// With no proxy every PID is treated as supported. Unsupported or empty
					// records are skipped, but the position still advances past them.
					if(_proxy == null || _proxy.isSupportPid(_pid)){
						if(_dataLength > 0){
							byte [] _data = new byte[_dataLength];
							System.arraycopy(rawData, _dataPos, _data, 0, _dataLength);
							if(Debug){
								for(int i=0;i<_data.length;i++){
									_log += String.format(" %x" , _data[i]);
									Log.e(Tag, "data:" + String.format("%x" , _data[i]));
								}
							}
							// Only the first cell of each row is used: row 0 supplies the key and
							// row 1 the value.
							String [][] _freezeItem = ParseData.parseFreeze(m_Xml, m_Context.getString(R.string.freeze_xml), _pid, _data, m_Language);
							if(_freezeItem != null)
								m_FreezeData.put(_freezeItem[0][0], _freezeItem[1][0]);
						}
					}
					_startPos = _dataPos + _dataLength;
					_count--;
				}
				if(Debug)
					Log.e(Tag,_log);
			}
		}
	}
	
	/**
	 * Any 0x2409 reply ends the clearing phase so reads can resume. Byte 26 is acted on only while
	 * a refresh Handler waits: 0xfe answers it with arg1 0 and drops it. 0x01 empties the list and
	 * keeps the Handler for the later current-code reply.
	 */
	private void handleClearCode(byte[]data){
		m_ClearingCode = false;
		if(m_Handle != null){
			if((data[26] & 0xFF) == 0xfe){
				Message _msg = m_Handle.obtainMessage();
				_msg.what = FaultListActivity.MSG_REFRESH_RESULT;
				_msg.arg1 = 0;
				m_Handle.sendMessage(_msg);
				m_Handle = null;
			}else if((data[26] & 0xFF) == 0x01){
				if(m_FaultList != null)
					synchronized (m_FaultList) {
						m_FaultList.clear();
					}						
			}
		}
	}
	
	/**
	 * The OBD library first decodes the raw packet into a receiver and then writes 3 bytes per
	 * code into _data. If it throws, the method returns without reporting to any Handler. Example:
	 * bytes 01 04 56 become "C0456". Codes already in the map are skipped, so the list grows
	 * across reads until a successful clear empties it.
	 */
	private void handleDTC(byte [] rawdata,boolean old){
		int _faultCount = rawdata[26] & 0xFF;
		if(_faultCount > 0){
			if(Debug){
				String _rawHex = "";
				for(int i=0;i<rawdata.length;i++){
					_rawHex += " " + String.format("%x", rawdata[i]);
				}
				Log.e(Tag, " rawdata:" + _rawHex);
			}
			byte [] _data = new byte[Constant.DEFAULT_BUFFER_LEN];
			try{
				obdii _receiver = new obdii();
				m_OBD.RecdateParse(Utils.byteArray2CharArray(rawdata), _receiver);
				if(old)
					m_OBD.OBDReadHistoryDTC(_receiver.dat, _data);
				else
					m_OBD.OBDCReadCurrentDTC(_receiver.dat, _data);
			}catch(Exception ex){
				return;
			}
			if(m_FaultList == null){
				m_FaultList = new LinkedHashMap<String, FaultDetector.FaultContent>();
			}
			int _carType = m_SharedPreferences.getInt(Constant.car_type, -1);
			if(m_FaultFileIndex != _carType){
				m_FaultFileIndex = _carType;
				m_FaultFile = XmlParser.getFaultFile(m_Context, m_FaultFileIndex);
			}
			synchronized (m_FaultList) {
				for(int i=0; i< _faultCount;i++){
					int _pos = i*3;
					if( this.m_RequestStop || _pos+2 >= _data.length)
						return;
					String _displayCode = Code_Prefix[_data[_pos] & 0xFF];
					_displayCode += String.format("%02x%02x", _data[_pos+1], _data[_pos+2]).toUpperCase();
					boolean _exist = false;
					for(String key:m_FaultList.keySet()){
						if(key.compareTo(_displayCode) == 0){
							_exist = true;
							break;
						}
						if(m_RequestStop)
							return;
					}
					if(!_exist){
						FaultContent _newItem = new FaultContent();
						_newItem.DisplayCode = _displayCode;
						this.m_DataBase.getFaultContent(_newItem);
						if(m_RequestStop)
							return;
						m_Xml.getFaultContent(_newItem,m_FaultFile);
						
						if(!this.m_StopBroadcast && this.m_FaultList != null){
							Intent _intent = new Intent(Constant.RECEIVE_FAULT_WARN);
							String _content = _newItem.content;
							// A missing lookup text is replaced by asterisks so the warning still
							// shows the code.
							if(_content == null || _content.length() <= 0 || _content.equals("") || _content.equals("null"))
								_content = "******";
							_intent.putExtra(Constant.DATA_VALUE2, _content+"("+_newItem.DisplayCode+")");
							m_Context.sendBroadcast(_intent);
						}
						m_FaultList.put(_displayCode, _newItem);
					}
				}
			}
		}
		// Reached even when the count is 0. History replies (0x2407) report nothing, while a
		// current-code reply answers the refresh Handler with arg1 1 and broadcasts the total
		// count.
		int _cmd = ((rawdata[24] & 0xff) << 8) | (rawdata[25] & 0xff);
		if(_cmd != 0x2407){
			if(m_Handle != null){
				Message _msg = m_Handle.obtainMessage();
				_msg.what = FaultListActivity.MSG_REFRESH_RESULT;
				_msg.arg1 = 1;
				m_Handle.sendMessage(_msg);
				m_Handle = null;
			}
			if(!this.m_StopBroadcast && this.m_FaultList != null){
				Intent _intent = new Intent(Constant.RECEIVE_FAULT_WARN);
				_intent.putExtra(Constant.DATA_VALUE1, m_FaultList.size());
				m_Context.sendBroadcast(_intent);
			}
		}
	}
	
	private void sendClearCodeCommand(){
		byte[] _argument = new byte[1];
		byte [] _data = new byte[Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA];
		m_OBD.DataPack(_argument, 0, 0x1409, Constant.DevID, _data);
		if(m_Proxy.addCommand(_data, Constant.DEFAULT_MAX_RESPONSE_TIME_5))
			m_CommandSended ++;
	}
	
	/**
	 * Unlike the other commands, the freeze request is queued with a 60000 response limit instead
	 * of DEFAULT_MAX_RESPONSE_TIME_5.
	 */
	private void sendFreezeCommand(){
		byte[] _argument = new byte[1];
		byte [] _data = new byte[Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA];
		m_OBD.DataPack(_argument, 0, 0x140D, Constant.DevID, _data);
		if(m_Proxy.addCommand(_data, 60000))
			m_CommandSended ++;
		if(Debug)
			Log.e(Tag, "send freeze command.");
	}
	
	private void sendReadOldDTC(){
		if(Debug)
			Log.e(Tag, " send read old DTC.");
		byte[] _argument = new byte[1];
		byte[] _data = new byte[Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA];
		this.m_OBD.DataPack(_argument, 0, 0x1407, Constant.DevID, _data);
		if(m_Proxy.addCommand(_data, Constant.DEFAULT_MAX_RESPONSE_TIME_5))
			m_CommandSended ++;
	}
	
	private void sendDTCCommand(){
		if(Debug)
			Log.e(Tag, " send read current DTC.");
		byte [] _data = new byte[Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA];
		byte [] _argument = new byte[1];
		m_OBD.DataPack(_argument, 0, 0x1408, Constant.DevID, _data);
		if(m_Proxy.addCommand(_data, Constant.DEFAULT_MAX_RESPONSE_TIME_5))
			m_CommandSended++;
	}
	
	/**
	 * Starts a clear-codes request. After its reply the worker re-reads history and, because the
	 * Handler is set, immediately sends freeze and current-code reads.
	 */
	public void refresh(Handler handle){
		m_Handle = handle;
		m_Thread.requestRefresh();	
	}
	
	/**
	 * The inner loop waits and sends reads. It breaks to the outer loop only to handle one queued
	 * reply or to send the clear command.
	 */
	private class DetectorThread extends Thread{
		volatile boolean m_RequestStop = false;
		/**
		 * Starts true, so nothing is sent until requestResume.
		 */
		volatile boolean m_RequestPause = true;
		/**
		 * The history read is sent once at start and again after every refresh.
		 */
		boolean m_RequestOldDTC = true;
		Object m_Sync = new Object();
		/**
		 * Set under m_Sync as the thread exits; stopAndWait waits for it.
		 */
		boolean m_Stoped = false;
		boolean m_RequestClearFaultCode = false;	
		ConcurrentLinkedQueue<byte[]> m_ResponseData = new ConcurrentLinkedQueue<byte[]>();
		
		@Override
		public void run() {
			boolean _doHandleMessage = false;
			boolean _doClearFaultCode = false;
			
			long _sendCommandInterval = System.currentTimeMillis();
			
			while(!m_RequestStop){
				while(!m_RequestStop){
					if(m_RequestPause)
						synchronized (m_Sync) {
							try{
								if(m_RequestPause && !m_RequestStop) m_Sync.wait();
							}catch(InterruptedException ex){
							}
						}
					if(m_RequestStop)
						break;
					
					if(m_RequestPause)
						continue;
					
					// Each pass sleeps 5 s, or 1 s while a refresh Handler waits. A notify from
					// addResponse, requestRefresh, pause or resume cuts the sleep short.
					synchronized(m_Sync){
						if(!m_RequestStop && !m_RequestPause)
							try{
								if(m_Handle == null)
									m_Sync.wait(5000);
								else
									m_Sync.wait(1000);
							}catch(InterruptedException ex){
							}
					}
					if(m_RequestStop)
						break;
					if(m_RequestPause)
						continue;
					
					// A pending clear request takes priority over queued replies.
					if(m_RequestClearFaultCode){
						m_RequestClearFaultCode = false;
						_doClearFaultCode = true;
						break;
					}
					
					if(m_ResponseData.size() > 0){
						_doHandleMessage = true;
						break;
					}
					
					if(!m_ClearingCode){
						if(m_RequestOldDTC){
							m_RequestOldDTC = false;
							sendReadOldDTC();
						}
						
						// Freeze and current-code reads go out every 40000 ms, or on every pass
						// while a Handler waits for a refresh result.
						if((System.currentTimeMillis()-_sendCommandInterval)>=40000 
								||(m_Handle!= null)){
							sendFreezeCommand();
							sendDTCCommand();
							_sendCommandInterval = System.currentTimeMillis();
						}						
					}
				}
				
				if(m_RequestStop)
					break;
				
				if(_doHandleMessage){
					_doHandleMessage = false;
					// Only one reply is handled per outer pass. Any others wait for the next
					// inner-loop sleep unless a new addResponse wakes it.
					handleResponse(m_ResponseData.poll());
				}
				
				if(_doClearFaultCode){
					_doClearFaultCode = false;
					sendClearCodeCommand();
				}
			}
			synchronized(m_Sync){
				m_Stoped = true;
				m_Sync.notifyAll();
			}
		}
		
		/**
		 * ConcurrentLinkedQueue rejects null, so a missing reply is stored as an empty array,
		 * which handleResponse treats as a short packet.
		 */
		public void addResponse(byte[] data){
			if(data != null)
				m_ResponseData.add(data);
			else
				m_ResponseData.add(new byte[0]);
			synchronized(m_Sync){
				m_Sync.notify();
			}
		}
		
		/**
		 * Runs on the caller's thread from refresh, or on the worker from handleResponse. Stale
		 * replies are dropped so none is handled during the clear phase.
		 */
		public void requestRefresh(){
			m_ResponseData.clear();
			m_ClearingCode = true;
			m_RequestClearFaultCode = true;
			m_RequestOldDTC = true;
			synchronized(m_Sync){
				m_Sync.notify();
			}
		}
		
		public void requestResume(){
			if(Debug)
				Log.e(Tag," requestResume.");
			this.m_RequestPause = false;
			synchronized(m_Sync){
				m_Sync.notify();
			}
		}
		
		public void pause(){
			if(Debug)
				Log.e(Tag," Pause.");
			this.m_RequestPause = true;
			synchronized (m_Sync) {
				m_Sync.notify();
			}
		}
		
		/**
		 * Runs on destroy's thread. It notifies the worker and then waits in 200 ms slices, which
		 * release m_Sync so the worker can set m_Stoped. Between slices it interrupts the worker,
		 * and it stops once m_Stoped is set or the thread is dead.
		 */
		public void stopAndWait(){
			if(Debug)
				Log.e(Tag, " fault detector stopandwait.");
			this.m_RequestStop = true;
			this.m_ResponseData.clear();
			if(m_Socket != null)
				try{
					m_Socket.close();
				}catch(IOException ex){
					
				}
			m_Xml.stopGetFaultContent();
			synchronized(m_Sync){
				while(!m_Stoped){
					m_Sync.notify();
					try{
						m_Sync.wait(200);
					}catch(InterruptedException ex){
						if(m_Thread.isAlive()){
							m_Thread.interrupt();
							continue;
						}
						if(Debug)
							Log.e(Tag, " break.######");
						break;
					}catch(Throwable ex){
						if(m_Thread.isAlive()){
							m_Thread.interrupt();
							throw ex;
						}
						if(Debug)
							Log.e(Tag, " break.######");
						break;
					}
					if(!m_Thread.isAlive()){
						if(Debug)
						Log.e(Tag, " break.######");
						break;
					}
					m_Thread.interrupt();
				}
			}
			if(Debug)
				Log.e(Tag, " fault detector exit stopandwait.");
		}
	}
}
