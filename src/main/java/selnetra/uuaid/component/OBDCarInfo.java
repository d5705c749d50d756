/*
 * Polls a vehicle over OBD on a background thread and turns the replies into live readings and
 * driving alerts. The constructor registers a callback with OBDProxy and starts CarInfoThread
 * paused. The callback queues replies whose header matches this class. After resume() the thread
 * sends a BP request plus one request per supported PID in CARINFO_PID on each polling pass, and
 * an OCPUK request every seventh pass. Queued replies are decoded one at a time by handleResponse
 * and handlePID, which update the m_ fields and broadcast ACTION_REFRESH_DATA. While
 * startProtect() is in effect they also broadcast ACTION_PROTECT_WARN alerts. destroy()
 * unregisters the callback and blocks until the thread has ended.
 */
package selnetra.uuaid.component;

import android.content.Intent;
import android.preference.PreferenceManager;

import selnetra.uuaid.Constant;
import selnetra.uuaid.R;

import com.android.test.obdii;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OBDCarInfo {

	private final boolean Debug = false; 
	private final String Tag="OBDCarInfo";
	
	//命令的CommandHeader
	private static final int COMMAND_PID = 0x140F;
	private static final int COMMAND_BP = 0x1501;
	
	//响应的ResponseHeader
	private static final int RESPONSE_PID = 0x240F;
	/**
	 * Replies are recognised by comparing these with the big-endian 16-bit value held in bytes 24
	 * and 25 of a reply.
	 */
	private static final int RESPONSE_BP = 0x2501;
	
	//车况PID
	private static final byte[][] CARINFO_PID = new byte[][]{
		{0x01, 0x05},			//发动机冷却液温度
		{0x01, 0x0D},			//汽车速度
		{0x01, 0x0C},			//发动机转速
		{0x01, 0x04},			//发动机负载
	};
	
	private android.content.Context m_Context;
	
	private obdii m_OBD;
	
	private OBDProxy m_Proxy;
	
	private CarInfoThread m_Thread;
	
	//State Data
	private int m_ETC = 0;
	/**
	 * The raw byte is kept alongside the parsed value because the Celsius threshold check and the
	 * 0x0B calculation both read the byte itself.
	 */
	private byte m_ETCB = 0;
	private int m_RPM = 0;
	/**
	 * Raw RPM bytes in reply order; the 0x0B calculation copies them in swapped order.
	 */
	private byte[] m_RPMB = new byte[2];
	/**
	 * Only read by the 0x0B calculation, as the raw byte of the latest 0x0F reply.
	 */
	private byte m_IAT = 0;
	private float m_MAP = 0;
	private float m_BP = 0;
	private float m_PCT = 0;
	private float m_OCPHK = 0;
	
	/**
	 * Each flag is true while a warning for its quantity has been broadcast and not yet dismissed.
	 */
	private boolean m_ETCAlert = false;
	private boolean m_VSSAlert = false;
	private boolean m_AcceAlert = false;
	private boolean m_RPMAlert = false;
	private boolean m_BPAlert = false;
	private boolean m_IdleAlert = false;
	
	private float m_VSS = 0;
	
	//Protect Data
	private long m_StartTime = 0;
	/**
	 * m_StartProtectTime is the base of the three-hour check and moves forward after each
	 * tiredness warning; m_StartTime is the time of the previous speed sample during protection.
	 */
	private long m_StartProtectTime = 0;
	private boolean m_StartProtect = false;
	/**
	 * Start of the current idle stretch; handlePID moves it to now whenever the idle condition is
	 * false.
	 */
	private long m_IdleCarTime = 0;
	private boolean m_IdleCondition = false;
	/**
	 * -1 means no OCPUK reply has been handled yet, so the first interval defaults to one second.
	 */
	private long m_OCPUKTime = -1;
	
	private String m_Language = Locale.getDefault().getLanguage();
	
	private static OBDCarInfo m_Instance = null;
	/**
	 * Returns the most recently constructed instance, or null before any construction and after
	 * destroy().
	 */
	public static synchronized OBDCarInfo getInstance() {
		return m_Instance;
	}
	
	public OBDCarInfo(OBDProxy proxy, android.content.Context context) {
		m_Proxy = proxy;
		
		m_Context = context;
		
		m_OBD = m_Proxy.getOBD();
		
		// The callback is registered before the thread starts, but the thread begins paused, so
		// nothing is requested until resume() is called.
		m_Proxy.registerCallBack(m_InfoCallBack);

		m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_Context);
		
		m_Thread = new CarInfoThread();
		m_Thread.start();
		
		m_Instance = this;
		
	}
	
	public void resume() {
		if(m_Thread != null) {
			m_Thread.requestResume();
		}
	}
	
	public void pause() {
		if(m_Thread != null) {
			m_Thread.pause();
		}
	}
	
	public void destroy() {
		
		// Clearing the instance and unregistering first stops new replies reaching the queue;
		// stopAndWait then blocks the caller until run() has set m_Stoped or the thread has died.
		m_Instance = null;
		
		m_Proxy.unregisterCallBack(m_InfoCallBack);
		if(m_Thread != null) {
			m_Thread.stopAndWait();
		}
	}
	
	public void startProtect() {
		// All three timers start from the same moment, so tiredness, acceleration and idle timing
		// are measured from here; the alert flags keep their previous values.
		m_StartTime = System.currentTimeMillis();
		m_StartProtectTime = m_StartTime;
		m_IdleCarTime = m_StartTime;
		m_StartProtect = true;
	}
	
	public boolean isProtecting() {
		return m_StartProtect;
	}
	
	public void stopProtect() {
		m_StartProtect = false;
		// Clearing m_IdleCondition also makes the next handlePID call move m_IdleCarTime to now.
		m_IdleCondition = false;
	}
	
	public HashMap<Integer, Object> getCurrentValues() {
		// The values come from separate fields, so one snapshot can mix readings from different
		// replies.
		HashMap<Integer, Object> _result = new HashMap<Integer, Object>();
		_result.put(Constant.DISPLAY_VSS, m_VSS);
		_result.put(Constant.DISPLAY_ETC, m_ETC);
		_result.put(Constant.DISPLAY_RPM, m_RPM);
		_result.put(Constant.DISPLAY_BP, m_BP);
		_result.put(Constant.DISPLAY_LOAD_PCT, m_PCT);
		_result.put(Constant.DISPLAY_OCPUK, m_OCPHK);
		
		return _result;
	}
	
	private android.content.SharedPreferences m_SharedPreferences;
	
	/**
	 * A null or too-short buffer counts as ours: it is queued (null as an empty array) and
	 * handleResponse drops it. A longer one matches only by header, e.g. bytes 24 and 25 of 0x25
	 * and 0x01 give 0x2501, RESPONSE_BP.
	 */
	private boolean belongUs(byte[] data) {
		boolean _result = true;
		if(data != null && data.length >= Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA) {
			int _cmd = (data[25]&0xFF) | ((data[24]&0xFF)<<8);
			_result = (_cmd == RESPONSE_PID) || (_cmd == RESPONSE_BP);
		}
		return _result;
	}
	
	/**
	 * Runs on whichever thread OBDProxy calls back on and only queues; all decoding happens on
	 * CarInfoThread.
	 */
	OBDProxy.WorkDoneCallBack m_InfoCallBack = new OBDProxy.WorkDoneCallBack() {
		
		@Override
		public void onWorkDone(byte[] data) {
			if(belongUs(data)) {
				if(m_Thread != null) {
					m_Thread.addResponse(data);
				}
			}
		}
	};
	
	/**
	 * A single worker both sends requests and decodes replies. Every waiting and notifying step
	 * synchronizes on m_Sync, and each request method sets its flag before it notifies.
	 */
	private class CarInfoThread extends Thread {
		volatile boolean m_RequestStop = false;
		volatile boolean m_RequestPause = true;
		Object m_Sync = new Object();
		boolean m_Stoped = false;
		
		/**
		 * Filled by the callback thread and drained one reply per outer pass by run().
		 */
		ConcurrentLinkedQueue<byte[]> m_ResponseData = new ConcurrentLinkedQueue<byte[]>();
		
		@Override
		public void run() {
			boolean _doHandleResponse = false;
			long _OCPUKTime = 0;
			
			while(!m_RequestStop) {
				while(!m_RequestStop) {
					//如果是暂停状态则等待
					if(m_RequestPause) {
						synchronized(m_Sync) {
							try {
								// checked again under the lock, so a resume just before is not lost
								if(m_RequestPause && !m_RequestStop) m_Sync.wait();
							} catch (InterruptedException e) {}
						}
						//wake up后，再依次判断线程停止、继续暂停、继续运行
						if(m_RequestStop) break;
						if(m_RequestPause) continue;
					}
					
					//Begin Work
					if(m_StartProtect) {
						//连续驾驶超过3小时，报警
						if(System.currentTimeMillis() - m_StartProtectTime > (3 * 60 * 60 * 1000)) {
							android.content.Intent _intent = new android.content.Intent(Constant.ACTION_PROTECT_WARN);
							_intent.putExtra(Constant.PROTECT_WARN_EXTRA, m_Context.getString(R.string.tiredness_warn));
							m_Context.sendBroadcast(_intent);
							m_StartProtectTime = System.currentTimeMillis();
						}
					}
					// Queued replies take precedence: no requests are sent while a reply is
					// waiting, so the backlog drains one reply per outer pass before polling
					// resumes.
					if(!m_ResponseData.isEmpty()) {
						_doHandleResponse = true;
						break;
					}
					synchronized(m_Sync) {
						//如果正好在这里恢复/暂停、停止，则不再等待
						if(!m_RequestStop && !m_RequestPause){
							// The counter grows by 500 per pass while the wait lasts up to 1000
							// ms. The check below therefore trips on the seventh pass, where 3500
							// > 3000.
							_OCPUKTime += 500;
							try {
								// Any notify ends the wait early, including one from addResponse.
								// A round of requests is still sent, and the queued reply is
								// picked up on the next pass.
								m_Sync.wait(1000);
							} catch (InterruptedException e) {}
						}
					}
					//如果是停止响应则退出
					if(m_RequestStop) break;
					//如果是暂停响应则退出当前循环，重新判断
					if(m_RequestPause) continue;
					
					sendCarInfoCommand();

					if(_OCPUKTime > 3000)
					{
						sendOCPUKCommand();
						_OCPUKTime = 0;
					}
					
				}
				if(m_RequestStop) break;
				if(_doHandleResponse) {
					_doHandleResponse = false;
					// handleResponse ignores a null, which poll returns if stopAndWait emptied the
					// queue in between.
					handleResponse(m_ResponseData.poll());
				}
			}
			
			synchronized(m_Sync) {
				m_Stoped = true;
				m_Sync.notifyAll();
			}
		}
		
		/**
		 * ConcurrentLinkedQueue rejects null, so a null reply becomes an empty array, which
		 * handleResponse then drops; the notify cuts the polling wait short.
		 */
		public void addResponse(byte[] data) {
			if(data != null) {
				m_ResponseData.add(data);
			} else {
				m_ResponseData.add(new byte[0]);
			}
			synchronized (m_Sync) {
				m_Sync.notify();
			}
		}
		
		public void requestResume() {
			m_RequestPause = false;
			synchronized(m_Sync) {
				m_Sync.notify();
			}
		}
		
		public void pause() {
			m_RequestPause = true;
			synchronized(m_Sync) {
				m_Sync.notify();
			}
		}
		
		/**
		 * Called on the caller's thread. The queue is cleared so the worker decodes no backlog. It
		 * then notifies every 200 ms and interrupts the worker (the outer m_Thread) until m_Stoped
		 * is set or the thread is no longer alive.
		 */
		public void stopAndWait() {
			m_RequestStop = true;
			m_ResponseData.clear();
			synchronized(m_Sync) {
				while(!m_Stoped) {
					m_Sync.notify();
					try {
						m_Sync.wait(200);
					} catch (InterruptedException e) {
						//中断异常时，如果线程还活着则继续打断它
						if(m_Thread.isAlive()) {
							m_Thread.interrupt();
							
							//打断后，继续让其运行
							continue;
							
						} else {
							//线程已经死亡了，不再等待直接退出
							break;
						}
					} catch (Throwable e){
						//其他异常通知上一级，但是如果线程还活着则继续打断
						if(m_Thread.isAlive()) {
							m_Thread.interrupt();
							throw e;
						} else {
							//线程已经死亡了，不再等待直接退出
							break;
						}
					}
					//如果线程已经死亡了则不再外循环等待，直接退出
					if(!m_Thread.isAlive()) break;
					//如果进程没有死亡，虽然没有异常但是强行打断
					m_Thread.interrupt();
					
				}
				
			}
			
		}
	};
	
	/**
	 * data is the payload of one PID entry, without its pid and length bytes. Unlisted PIDs only
	 * reach the idle check at the end.
	 */
	private void handlePID(byte pid, byte[] data) {
		
		Intent _intent = new Intent(Constant.ACTION_REFRESH_DATA);
		switch(pid) {
		case 0x05:		//发动机冷却液温度
			m_ETC = (Integer) ParseData.parsePID(pid, data, m_Language)[0];
			m_ETCB = data[0];
			
			if(m_StartProtect) {
				// Alarms are edge-triggered: one broadcast on crossing the limit, and one with
				// protect_dialog_dismiss on crossing back. The limit is in Celsius, read from the
				// raw byte, whatever unit the reading is shown in; the speed's is in km/h.
				if(!m_ETCAlert && (m_ETCB & 0xFF) - 40 > Constant.ETC_THRESHOLD) {
					Intent warningIntent = new Intent(Constant.ACTION_PROTECT_WARN);
					warningIntent.putExtra(Constant.PROTECT_WARN_EXTRA, m_Context.getString(R.string.etc_warn));
					m_ETCAlert = true;
					m_Context.sendBroadcast(warningIntent);
				}
				else if(m_ETCAlert && (m_ETCB & 0xFF) - 40 <= Constant.ETC_THRESHOLD) {
					Intent warningIntent = new Intent(Constant.ACTION_PROTECT_WARN);
					warningIntent.putExtra(Constant.PROTECT_WARN_EXTRA, m_Context.getString(R.string.etc_warn));
					warningIntent.putExtra(Constant.PROTECT_DIALOG_DISMISS, 1);
					
					m_ETCAlert = false;
					m_Context.sendBroadcast(warningIntent);
				}
			}
			
			_intent.putExtra(Constant.DATA_TYPE, Constant.DISPLAY_ETC);
			_intent.putExtra(Constant.DATA_VALUE1, m_ETC);
			
			m_Context.sendBroadcast(_intent);
			break;
		case 0x0F:		//进气温度
			m_IAT = data[0];
			break;
		case 0x04:		//发动机负载
			m_PCT = (Float) ParseData.parsePID(pid, data, m_Language)[0];
			_intent.putExtra(Constant.DATA_TYPE, Constant.DISPLAY_LOAD_PCT);
			_intent.putExtra(Constant.DATA_VALUE1, m_PCT);
			
			m_Context.sendBroadcast(_intent);
			break;
		case 0x0C:		//发动机转速
			m_RPM = (Integer) ParseData.parsePID(pid, data, m_Language)[0];
			
			if(data.length >= 2) {
				m_RPMB[0] = data[0];
				m_RPMB[1] = data[1];
			}
			
			if(m_StartProtect) {
				if(!m_RPMAlert && m_RPM > Constant.RPM_THRESHOLD) {
					Intent warningIntent = new Intent(Constant.ACTION_PROTECT_WARN);
					warningIntent.putExtra(Constant.PROTECT_WARN_EXTRA, m_Context.getString(R.string.rpm_warn));
					m_RPMAlert = true;
					m_Context.sendBroadcast(warningIntent);
				} else if(m_RPMAlert && m_RPM <= Constant.RPM_THRESHOLD) {
					Intent warningIntent = new Intent(Constant.ACTION_PROTECT_WARN);
					warningIntent.putExtra(Constant.PROTECT_WARN_EXTRA, m_Context.getString(R.string.rpm_warn));
					warningIntent.putExtra(Constant.PROTECT_DIALOG_DISMISS, 1);
					
					m_RPMAlert = false;
					m_Context.sendBroadcast(warningIntent);
				}
			}
			
			_intent.putExtra(Constant.DATA_TYPE, Constant.DISPLAY_RPM);
			_intent.putExtra(Constant.DATA_VALUE1, m_RPM);
			
			m_Context.sendBroadcast(_intent);
			break;
		case 0x0D:		//汽车速度
			float _vss = (Float) ParseData.parsePID(pid, data, m_Language)[0];
			if(m_StartProtect) {
				// Time since the previous speed sample, or since startProtect() for the first one.
				long _deltaT = (System.currentTimeMillis() - m_StartTime);
				m_StartTime = System.currentTimeMillis();
				if(!m_VSSAlert && (data[0] & 0xFF) > Constant.VSS_THRESHOLD) {
					Intent warningIntent = new Intent(Constant.ACTION_PROTECT_WARN);
					warningIntent.putExtra(Constant.PROTECT_WARN_EXTRA, m_Context.getString(R.string.vss_warn));
					m_VSSAlert = true;
					m_Context.sendBroadcast(warningIntent);
				}
				else if(m_VSSAlert && (data[0] & 0xFF) <= Constant.VSS_THRESHOLD) {
					Intent warningIntent = new Intent(Constant.ACTION_PROTECT_WARN);
					warningIntent.putExtra(Constant.PROTECT_WARN_EXTRA, m_Context.getString(R.string.vss_warn));
					warningIntent.putExtra(Constant.PROTECT_DIALOG_DISMISS, 1);
					
					m_VSSAlert = false;
					m_Context.sendBroadcast(warningIntent);
				}
				
				if(_deltaT > 0) {
					Intent _intentAccel = new Intent(Constant.ACTION_PROTECT_WARN);
					//km/h每毫秒换算为重力加速度的倍数
					float accel = (_vss-m_VSS)*2500/_deltaT/9/9.8f;
					if(accel != 0) {
						
						String _message;
						if(Math.signum(accel) > 0) {
							_message = m_Context.getString(R.string.acceleration_warn);
						} else {
							_message = m_Context.getString(R.string.brake_warn);
						}
						// Unlike the other alerts, this broadcasts on every sample above the
						// threshold, and the sign picks the acceleration or brake message; a zero
						// change neither warns nor dismisses.
						if(Math.abs(accel) > Constant.ACCELERATION_THRESHOLD) {
							_intentAccel.putExtra(Constant.PROTECT_WARN_EXTRA, _message);
							m_AcceAlert = true;
							m_Context.sendBroadcast(_intentAccel);
						} 
						else if(m_AcceAlert) {
							_intentAccel.putExtra(Constant.PROTECT_WARN_EXTRA, _message);
							_intentAccel.putExtra(Constant.PROTECT_DIALOG_DISMISS, 1);
							
							m_AcceAlert = false;
							m_Context.sendBroadcast(_intentAccel);
						}
					}
				}
			}
			// Updated only after the comparison, so the acceleration above uses the previous
			// speed.
			m_VSS = _vss;
			_intent.putExtra(Constant.DATA_TYPE, Constant.DISPLAY_VSS);
			_intent.putExtra(Constant.DATA_VALUE1, m_VSS);
			
			m_Context.sendBroadcast(_intent);
			break;
			
			
		case 0x10:		//空气流量
			
			float _maf = (Float) ParseData.parsePID(pid, data, m_Language)[0];
			Intent _myintent = new Intent(Constant.ACTION_REFRESH_DATA);
	        byte[] _data = new byte[2];
	        if(data.length >= 2)
	        {
		        _data[0] = data[0];
		        _data[1] = data[1];
		        
	        }
			
	        float _lph = 0;
	        
			float _interval = 1;
			
			// The interval is the time since the previous OCPUK reply of either kind, 0x10 or
			// 0x0B.
			if(m_OCPUKTime > 0){
				// In seconds with their fraction: 2999 ms becomes 2.999.
				_interval = (System.currentTimeMillis() - m_OCPUKTime)/1000f;
			}	
			m_OCPUKTime = System.currentTimeMillis();
			
			// The parameter block carries only the two MAF bytes, at indexes 2 and 3, with the
			// rest zero. The engine capacity comes from preferences and defaults to 1.0 here.
			byte[] _t33Tmp = new byte[8];
			_t33Tmp[2] = _data[0];
			_t33Tmp[3] = _data[1];
			
			float _EngineCapacity=m_SharedPreferences.getFloat(Constant.engine_capacity, 1.0f);

			_lph = m_OBD.GetLPHvaluPID10(_t33Tmp, _EngineCapacity, _interval);
			
			_myintent.putExtra(Constant.DATA_TYPE, Constant.DISPLAY_MAF);
	        _myintent.putExtra(Constant.DATA_VALUE1, _maf);
	        m_Context.sendBroadcast(_myintent);
			
			// Example: an _lph of 6 at 60 km/h gives 6*100/60 = 10; at speed 0 the raw _lph is
			// broadcast instead, with OCPHK_EXTRA false.
			m_OCPHK = m_VSS > 0 ? (_lph * 100)/m_VSS : 0;
			
	        _myintent = new Intent(Constant.ACTION_REFRESH_DATA);
	        _myintent.putExtra(Constant.DATA_TYPE, Constant.DISPLAY_OCPUK);
	        if (m_VSS == 0){
	        	_myintent.putExtra(Constant.DATA_VALUE1, _lph);
		        _myintent.putExtra(Constant.OCPHK_EXTRA, false);
	        }else{
		        _myintent.putExtra(Constant.DATA_VALUE1, m_OCPHK);
		        _myintent.putExtra(Constant.OCPHK_EXTRA, true);
	        }
	        m_Context.sendBroadcast(_myintent);
			
			break;
			
		case 0x0B:		//进气压力
			
			m_MAP = (Float) ParseData.parsePID(pid, data, m_Language)[0];
			_intent.putExtra(Constant.DATA_TYPE, Constant.DISPLAY_MAP);
	        _intent.putExtra(Constant.DATA_VALUE1, m_MAP);
	        m_Context.sendBroadcast(_intent);
	        			
			float _lph1 = 0;
			float _interval1 = 1;
			
			if(m_OCPUKTime > 0){
				_interval1 = (System.currentTimeMillis() - m_OCPUKTime)/1000f;
			}	
			m_OCPUKTime = System.currentTimeMillis();
			
			// The block is built from the latest cached samples of other PIDs: raw coolant byte,
			// RPM bytes swapped, intake temperature and this MAP byte. Fields not yet received
			// stay zero.
			byte[] _tmp = new byte[8];		//新进气压力的计算参数
			_tmp[1] = m_ETCB;
			_tmp[4] = m_RPMB[1];
			_tmp[5] = m_RPMB[0];
			_tmp[6] = m_IAT;
			_tmp[7] = data[0];
			float _EngineCapacity1 = m_SharedPreferences.getFloat(Constant.engine_capacity, 0.0f);

			_lph1 = m_OBD.GetLPHvaluPID0b(_tmp,_EngineCapacity1, _interval1);
			
			m_OCPHK = m_VSS > 0 ? (_lph1 * 100)/m_VSS : 0;
			
	        _myintent = new Intent(Constant.ACTION_REFRESH_DATA);
	        _myintent.putExtra(Constant.DATA_TYPE, Constant.DISPLAY_OCPUK);
	        if(m_VSS == 0){
		        _myintent.putExtra(Constant.DATA_VALUE1, _lph1);
		        _myintent.putExtra(Constant.OCPHK_EXTRA, false);
	        }else{
		        _myintent.putExtra(Constant.DATA_VALUE1, m_OCPHK);
		        _myintent.putExtra(Constant.OCPHK_EXTRA, true);
	        }
	        m_Context.sendBroadcast(_myintent);

			break;
		}
		//处理怠速状态
		if(m_StartProtect) {
			if(!m_IdleAlert && (System.currentTimeMillis() - m_IdleCarTime) > Constant.IDLE_THRESHOLD
					&& m_IdleCondition) {
				Intent warningIntent = new Intent(Constant.ACTION_PROTECT_WARN);
				warningIntent.putExtra(Constant.PROTECT_WARN_EXTRA, m_Context.getString(R.string.idle_warn));
				m_IdleAlert = true;
				m_Context.sendBroadcast(warningIntent);
			}
			else if(m_IdleAlert && !m_IdleCondition) {
				Intent warningIntent = new Intent(Constant.ACTION_PROTECT_WARN);
				warningIntent.putExtra(Constant.PROTECT_WARN_EXTRA, m_Context.getString(R.string.idle_warn));
				warningIntent.putExtra(Constant.PROTECT_DIALOG_DISMISS, 1);
				m_IdleAlert = false;
				m_Context.sendBroadcast(warningIntent);
			}
			m_IdleCondition = (m_VSS <= 0 && m_RPM > 0);
			 
		}
		// Any non-idle sample restarts the idle stretch, so IDLE_THRESHOLD is measured from the
		// last non-idle sample.
		if(!m_IdleCondition) {
			m_IdleCarTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Reply layout: bytes 24 and 25 hold the header, byte 26 the entry count, and from byte 27
	 * each entry is a PID byte, a length byte and that many payload bytes.
	 */
	private void handleResponse(byte[] data) {
		if(data != null && data.length >= Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA) {
			int _cmd = (data[25]&0xFF) | ((data[24]&0xFF)<<8);
			switch(_cmd) {
			case RESPONSE_BP:
				m_BP = (Float) ParseData.parseCommand(RESPONSE_BP, data)[0];
				
				Intent _intent = new Intent(Constant.ACTION_REFRESH_DATA);
				
				if(m_StartProtect) {
					if(!m_BPAlert && m_BP < Constant.BP_THRESHOLD) {
						Intent warningIntent = new Intent(Constant.ACTION_PROTECT_WARN);
						warningIntent.putExtra(Constant.PROTECT_WARN_EXTRA, m_Context.getString(R.string.bp_warn));
						m_BPAlert = true;
						m_Context.sendBroadcast(warningIntent);
					}
					else if(m_BPAlert && m_BP >= Constant.BP_THRESHOLD) {
						Intent warningIntent = new Intent(Constant.ACTION_PROTECT_WARN);
						warningIntent.putExtra(Constant.PROTECT_WARN_EXTRA, m_Context.getString(R.string.bp_warn));
						warningIntent.putExtra(Constant.PROTECT_DIALOG_DISMISS, 1);
						
						m_BPAlert = false;
						m_Context.sendBroadcast(warningIntent);
					}
				}
				
				_intent.putExtra(Constant.DATA_TYPE, Constant.DISPLAY_BP);
				_intent.putExtra(Constant.DATA_VALUE1, m_BP);
				
				m_Context.sendBroadcast(_intent);
				break;
			case RESPONSE_PID:
				// Example: count 2 followed by 05 01 a 0D 01 b yields handlePID(0x05, [a]) then
				// handlePID(0x0D, [b]). Parsing stops when the count runs out, fewer than two
				// bytes remain or a length overruns the buffer; zero-length entries are skipped.
				int _count = (data[26]&0xFF);
				int _startPos = 27;
				while(_startPos + 1 < data.length && _count-- > 0) {
					byte _pid = data[_startPos++];
					int _dataLength = (data[_startPos++] & 0xFF);
					if(_dataLength > data.length - _startPos) {
						break;
					}

					if(_dataLength > 0) {
						byte[] _data = new byte[_dataLength];
						System.arraycopy(data, _startPos, _data, 0, _dataLength);
						handlePID(_pid, _data);
					}
					_startPos += _dataLength;
				}
				break;
			}
		}
	}
	
	/**
	 * Requests are only queued with the proxy; their replies come back through m_InfoCallBack. The
	 * BP request carries no data, and each PID in the table is sent only if isSupportPid accepts
	 * its second byte.
	 */
	private void sendCarInfoCommand() {
		byte[] _bpBuffer = new byte[Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA];
		m_OBD.DataPack(new byte[1], 0, COMMAND_BP, Constant.DevID, _bpBuffer);
		m_Proxy.addCommand(_bpBuffer, Constant.DEFAULT_MAX_RESPONSE_TIME_5);
		for(int i = 0; i < CARINFO_PID.length; i++) {
			byte[] _byteBuffer = new byte[32];
			if(m_Proxy.isSupportPid(CARINFO_PID[i][1])) {
				m_OBD.DataPack(CARINFO_PID[i], 2, COMMAND_PID, Constant.DevID, _byteBuffer);
				m_Proxy.addCommand(_byteBuffer, Constant.DEFAULT_MAX_RESPONSE_TIME_5);
			}
		}
	}
	
	/**
	 * The 0x10 request is preferred. Otherwise 0x0F, which feeds m_IAT, is queued before 0x0B,
	 * whose calculation reads m_IAT.
	 */
	private void sendOCPUKCommand() {
		byte[] _byteBuffer = new byte[Constant.DEFAULT_BUFFER_LEN];
		
	    if(m_Proxy.isSupportPid(0x10)){
	    	m_OBD.DataPack(new byte[]{0x01, 0x10}, 2, COMMAND_PID, Constant.DevID, _byteBuffer);
	        m_Proxy.addCommand(_byteBuffer, Constant.DEFAULT_MAX_RESPONSE_TIME_5);
	    }	
		else{
			if(m_Proxy.isSupportPid(0x0f)){
				m_OBD.DataPack(new byte[]{0x01, 0x0f}, 2, COMMAND_PID, Constant.DevID, _byteBuffer);
				m_Proxy.addCommand(_byteBuffer, Constant.DEFAULT_MAX_RESPONSE_TIME_5);
			}
			if(m_Proxy.isSupportPid(0x0b)){
				_byteBuffer = new byte[40];
				m_OBD.DataPack(new byte[]{0x01, 0x0b}, 2, COMMAND_PID, Constant.DevID, _byteBuffer);
				m_Proxy.addCommand(_byteBuffer, Constant.DEFAULT_MAX_RESPONSE_TIME_5);
			}
		}

	}
}
