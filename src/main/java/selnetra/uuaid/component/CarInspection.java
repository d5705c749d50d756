/*
 * Runs a vehicle health check over an OBD link. It requests sensor readings, compares each one
 * against a fixed normal range and deducts points from a score of 100, then takes off points for
 * fault counts and saves the result. Public calls such as checkEnv, startInspect and stopInspect
 * only set flags on one InspectionThread. That thread sends PID requests through OBDProxy, takes
 * replies from the callback queue, parses them into the m_ sensor fields and evaluates the items
 * again until every item has a score. checkEnv must run before startInspect, because checkEnv
 * registers the callback and sets m_Inspecting, and without those the fault and result steps never
 * run. Abnormal items go to an InspectResult file that is tied to the device language and is read
 * back into a separate map for display.
 */
package selnetra.uuaid.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import selnetra.uuaid.Constant;
import selnetra.uuaid.FaultListActivity;
import selnetra.uuaid.R;

import com.android.test.obdii;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CarInspection {
	private final static String Tag = "CarInspection";
	private static final boolean Debug = true;

	/**
	 * Command id that sendPIDCommand packs into every request. Replies are recognised by
	 * RESPONSE_PID in bytes 24 and 25 instead.
	 */
	private final static int COMMAND_PID = 0x140f;
	private final static int RESPONSE_PID = 0x240f;

	/**
	 * Two-byte request payloads. doCheckEnv and m_Calculater pick rows by index, and isSupportPid
	 * is checked against a row's second byte. Reordering rows changes which reading each caller
	 * requests, so every index used below must move with its row.
	 */
	private final static byte[][] PID = {
		{0x1, 0x6},
		{0x1, 0x7},
		{0x1, 0x8},
		{0x1, 0x9},
		{0x1, 0xe},
		{0x1, 0x11},
		{0x1, 0x15},
		{0x1, 0x5},
		{0x1, 0xc},
		{0x1, 0xb},
		{0x1, 0x4},
		{0x1, 0x10},
		{0x1, 0xd}
	};
	/**
	 * Sensor readings. MAX_VALUE of the field's type means no reading has arrived yet, and
	 * m_Calculater then sends a request instead of scoring.
	 */
	private int m_ETC = Integer.MAX_VALUE;
    private int m_RPM = Integer.MAX_VALUE;
    private float m_MAP = Float.MAX_VALUE;
    private float m_PCT = Float.MAX_VALUE;
    private float m_MAF = Float.MAX_VALUE;
    private float m_VSS = Float.MAX_VALUE;
    private float m_SHRTFT1 = Float.MAX_VALUE;
    private float m_SHRTFT2 = Float.MAX_VALUE;
    private float m_LONGFT1 = Float.MAX_VALUE;
    private float m_LONGFT2 = Float.MAX_VALUE;
    private int m_SPARKADV = Integer.MAX_VALUE;
    private float m_TP = Float.MAX_VALUE;
    private float m_O2B1S1 = Float.MAX_VALUE;
    /**
     * Starts at 100 for each pass. Each abnormal item costs its weight and each fault costs 20,
     * and the score is clamped to 0 before it is saved.
     */
    private int m_Score = 100;
    /**
     * Parallel tables: row n of INSPECT_ITEM_RESID, NORMAL_RANGE and UNIT_RESID describes the
     * items of system n, and column i must line up across all three. The last two systems have no
     * items, so their lists stay empty and their null ranges are never read.
     */
    private final static int[] INSPECT_SYSTEM_RESID = {R.string.car_exam_gas_control_system,  R.string.air_fuel_system, 
    												   R.string.speed_idlespeed_control_system, R.string.car_exam_ignition_system,
    												   R.string.computer_control_system, R.string.fault_item};
	private final static int[][] INSPECT_ITEM_RESID = {{R.string.load_pct}, {R.string.etc, R.string.shrtft, R.string.longft, 
															R.string.maf, R.string.map, R.string.tp, R.string.o2b1s1}, 
														{R.string.rpm}, {R.string.sparkadv}, {}, {}};
	/**
	 * Each range is a "low~high" string that m_Calculater splits on '~' and parses as int or float
	 * depending on the item. A leading '+' parses in both cases.
	 */
	private final static String[][] NORMAL_RANGE = {{"20~100"}, {"60~110", "-20~+20", 
			"-20~+20", "0~35", "20~60", "1~20", "0.1~1"}, {"550~850"}, {"8~15"}, {null}, {null}};
	/**
	 * -1 means no unit resource, and initInspectItem puts a single space in its place.
	 */
	private final static int[][] UNIT_RESID = {{R.string.unit_percent}, {R.string.unit_Centigrade, R.string.unit_percent, 
		R.string.unit_percent, R.string.unit_kgh, R.string.unit_kpa, R.string.unit_percent, R.string.unit_v}, {-1}, 
		{R.string.unit_other1}, {}, {}};
	/**
	 * Items of the current pass, keyed by localized system name in the order of
	 * INSPECT_SYSTEM_RESID. doInspect builds them on first use.
	 */
	private LinkedHashMap<String, ArrayList<InspectItem>> m_InspectItemList = new LinkedHashMap<String, ArrayList<InspectItem>>();
	/**
	 * Abnormal items loaded from the result file for display. Only readResultFromFile fills this
	 * map.
	 */
	private LinkedHashMap<String, ArrayList<InspectItem>> m_ValidInspectItemList = new LinkedHashMap<String, ArrayList<InspectItem>>();
    private boolean m_HasRegistered = false;
    private SharedPreferences m_SharedPreferences;
    // The ranges and units above are metric, the units ParseData gives for "zh", whatever the
    // device's language.
    private String m_Language = "zh";
    /**
     * The single worker that does all OBD traffic and scoring. The constructor creates and starts
     * it, and it starts paused.
     */
    private InspectionThread m_Thread;
    /**
     * True from checkEnv until the result is sent or stopInspect or stopAndWait clears it. The
     * worker's fault and result steps run only while it is true.
     */
    private boolean m_Inspecting;
    /**
     * Set at the end of the constructor and cleared in destroy, so getInstance returns null
     * outside that span.
     */
    private static CarInspection m_Instance = null;
    private String m_DBPath;
    
    /**
     * Starts the worker, which stays paused until resume, and works out where the result file
     * lives. Saved results are kept or dropped depending on whether the stored language matches
     * the device's. The current language is written back every time, so the next start compares
     * against it. Example: stored "en", device "zh" → the score key is removed and InspectResult
     * is deleted.
     */
    public CarInspection(final OBDProxy proxy, Context context) {
    	m_Context = context;
    	m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		m_Thread = new InspectionThread();
		m_Thread.start();
		m_DBPath = context.getApplicationInfo().dataDir + File.separator + "databases";
		
		String language = m_SharedPreferences.getString(Constant.EXTRA_LANGUAGE, null);
        SharedPreferences.Editor edit = m_SharedPreferences.edit();
        // A null stored language, as on first run, also takes the drop branch.
        if(null != language && language.compareTo(Locale.getDefault().getLanguage()) == 0) {
			readResultFromFile();
        } else {
        	// stored results belong to another language, drop the saved score and results
    		edit.remove(Constant.INSPECT_SCORE_EXTRA);
    		new File(m_DBPath + File.separator + "InspectResult").delete();
        }
        
        edit.putString(Constant.EXTRA_LANGUAGE, Locale.getDefault().getLanguage());
        edit.commit();
        m_Instance = this;
	}
    
    public synchronized static CarInspection getInstance() {
    	return m_Instance;
    }
    
    /**
     * Reads the file again first. If the file does not exist, readResultFromFile returns without
     * clearing, so the answer reflects whatever the map already holds.
     */
    public boolean isEmpty() {
    	readResultFromFile();
    	return m_ValidInspectItemList.isEmpty();
    }
    
    /**
     * Lifts the worker's pause. Because the thread starts paused, no request is processed until
     * this is called.
     */
    public void resume() {
    	if(null != m_Thread) {
    		m_Thread.requestResume();
    	}
    }

    public void pause() {
		if(null != m_Thread) {
			m_Thread.pause();
		}
	}
	
	/**
	 * Clears the singleton first, unregisters the callback only if registration succeeded, then
	 * blocks until the worker has exited.
	 */
	public void destroy() {
		m_Instance = null;
		if (m_HasRegistered && (m_Proxy != null)) {
			m_Proxy.unregisterCallBack(m_CallBack);
		}
		if(null != m_Thread) {
			m_Thread.stopAndWait();
		}
	}
    
    /**
     * Returns the live map, not a copy. A later readResultFromFile clears and refills this same
     * object.
     */
    public LinkedHashMap<String, ArrayList<InspectItem>> getExamResult() {
    	return m_ValidInspectItemList;
    }
    
	/**
	 * Entry point of a pass. With no OBD link up, it only shows a toast and reports
	 * INSPECTION_INCOMPLETE. Otherwise it caches the proxy and its obdii, registers the reply
	 * callback, marks the pass active, resets earlier readings and asks the worker to poll the
	 * environment.
	 */
	public void checkEnv() {
		if(OBDProxy.getInstance() == null || !OBDProxy.getInstance().isConnectToOBD()) {
			Toast.makeText(m_Context, m_Context.getString(R.string.bluetooh_unconnect), Toast.LENGTH_SHORT).show();
			m_Context.sendBroadcast(new Intent(Constant.ACTION_INSPECTION_INCOMPLETE));
		} else {
			m_Proxy = OBDProxy.getInstance();
			m_OBD = m_Proxy.getOBD();
	        m_HasRegistered = m_Proxy.registerCallBack(m_CallBack);
	        m_Inspecting = true;
			clearLastInspect();
			m_Thread.requestCheckEnv();
		}
	}
	
	/**
	 * Requests at most one missing value per call and returns false until both m_VSS and m_RPM are
	 * filled. The worker calls it again on every wake while m_RequestCheckEnv stays set. Once both
	 * exist it broadcasts CHECK_ENV 1 when m_VSS is 0 and m_RPM is above 0, otherwise 2. Example:
	 * m_VSS 0 and m_RPM 720 → 1; m_VSS 15.5 → 2.
	 */
	private boolean doCheckEnv() {
		boolean ret = true;
		if(m_VSS == Float.MAX_VALUE) {
			sendPIDCommand(PID[12]);
			ret = false;
		} else if(m_RPM == Integer.MAX_VALUE) {
			sendPIDCommand(PID[8]);
			ret = false;
		} else {
			Intent _i = new Intent(Constant.ACTION_REFRESH_DATA);
			_i.putExtra(Constant.CHECK_ENV, m_VSS == 0 && m_RPM > 0 ? 1 : 2);
			m_Context.sendBroadcast(_i);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Must run before each pass. It calls reset() on every built item so doInspect evaluates them
	 * again, and it sets the fields back to their sentinels so m_Calculater requests fresh
	 * readings instead of reusing old ones.
	 */
	private void clearLastInspect() {
		//清除之前的检测项值
		Collection<ArrayList<InspectItem>> _itemList = m_InspectItemList.values();
		Iterator<ArrayList<InspectItem>> _iterator = _itemList.iterator();
		while(_iterator.hasNext()) {
			ArrayList<InspectItem> _items = _iterator.next();
			if(_items != null && _items.size() > 0) {
				for(int i = 0; i < _items.size(); i++) {
					_items.get(i).reset();
				}
			}
		}
		
		Log.e(Tag, " clear last inspect.............................");
		m_ETC = Integer.MAX_VALUE;
		m_RPM = Integer.MAX_VALUE;
		m_MAP = Integer.MAX_VALUE;
		m_PCT = Float.MAX_VALUE;
		m_MAF = Float.MAX_VALUE;
		m_VSS = Float.MAX_VALUE;
		m_TP = Float.MAX_VALUE;
		m_O2B1S1 = Float.MAX_VALUE;
		m_SHRTFT1 = Float.MAX_VALUE;
		m_SHRTFT2 = Float.MAX_VALUE;
		m_LONGFT1 = Float.MAX_VALUE;
		m_LONGFT2 = Float.MAX_VALUE;
		m_SPARKADV = Integer.MAX_VALUE;
		m_Score = 100;
	}
    
	/**
	 * Without an OBD link it shows a dialog and reports INSPECTION_INCOMPLETE. Otherwise it resets
	 * readings and asks the worker to run doInspect. It does not set m_Inspecting, so only an
	 * earlier checkEnv lets the pass reach the fault and result steps.
	 */
	public void startInspect() {
        if(OBDProxy.getInstance() == null || !OBDProxy.getInstance().isConnectToOBD()) {
        	 AlertDialog dialog = new AlertDialog.Builder(m_Context)
        	.setTitle(R.string.dialog_title_hint)
        	.setMessage(R.string.bluetooh_unconnect)
        	.setNegativeButton(R.string.dismiss_dialog, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
        		
			}).create();
			
        	dialog.show();
        	m_Context.sendBroadcast(new Intent(Constant.ACTION_INSPECTION_INCOMPLETE));
			return;
		}
		clearLastInspect();
		m_Thread.requestInspect();
    }
    
    /**
     * Created while the object is constructed, so the default Handler constructor binds it to that
     * thread's looper. FaultDetector.refresh receives it, and MSG_REFRESH_RESULT is taken as the
     * end of fault detection, which lets the worker send the final result.
     */
    private Handler m_ForFaultDetectorHandle = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case FaultListActivity.MSG_REFRESH_RESULT:
    			if(null != m_Thread) {
    				m_Thread.faultDetectorComplete();
    			}
    			break;
    			
    		default:	
    		}
    	}
    	
    };
    
    /**
     * Rebuilds m_ValidInspectItemList from the file, one system per non-empty line. An I/O error
     * ends reading silently and keeps the lines parsed so far.
     */
    private void readResultFromFile() {
        File file = new File(m_DBPath + File.separator + "InspectResult");
        if(!file.exists()) {
        	if(Debug) Log.e(Tag, " file don't exit.");
        	return;
        }
        
        m_ValidInspectItemList.clear();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            tempString = reader.readLine();
            while(tempString != null) {
            	if(tempString.length() > 0) {
            		if(Debug) Log.e(Tag, "line: " + tempString);
            		ArrayList<InspectItem> _inspectList = new ArrayList<InspectItem>();
            		// line format: system;text:value:range:unit:id;...
            		String[] _strings = tempString.split("[;]");
            		String _system = _strings[0];
            		if(_strings.length > 1) {
            			for(int i = 1; i < _strings.length; i++) {
            				InspectItem _item = new InspectItem();
            				String[] _items = _strings[i].split("[:]");
            				_item.setItemText(_items[0]);
                			// Only abnormal items are written, so every loaded item is marked not
                			// normal.
                			_item.setResult(false);
                			_item.setItemValue(_items[1]);
                			_item.setNormalRange(_items[2]);
                			_item.setUnit(_items[3]);
                			_item.setID(Integer.parseInt(_items[4]));
                			_item.setCalculater(m_Calculater);
                			_inspectList.add(_item);
            			}
            		} 
            		// A line that holds only the system name still adds that system, with an empty
            		// list.
            		m_ValidInspectItemList.put(_system, _inspectList);
            	}
            	tempString = reader.readLine();
            }
        } catch(FileNotFoundException fe) {
        } catch(IOException e) {
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException el) {
                }
            }
        }
	}
    
    /**
     * Replaces the file with one line per system of the current pass, in map order. For a system
     * whose only abnormal item is the R.string.rpm item, the line is "<system>;<item
     * text>:<score>:550~850: :<id>", and the unit field is the single space that initInspectItem
     * uses. A system with no abnormal items still gets a line holding just its name.
     */
    private void writeResultToFile() {
		File _dir = new File(m_DBPath);
    	if(!_dir.exists()) {	//目录不存在则创建
    		_dir.mkdir();
    	}
    	
    	BufferedWriter writer = null;
    	Set<String> _items = m_InspectItemList.keySet();
    	Iterator<String> _iterator = _items.iterator();
    	try {
    		File file = new File(m_DBPath + File.separator + "InspectResult");
            if(file.exists()) {
            	file.delete();
            }
            file.createNewFile();
            writer = new BufferedWriter(new FileWriter(file));
            
            while(_iterator.hasNext()) {
            	String _system = _iterator.next();
            	ArrayList<InspectItem> _inspectList = m_InspectItemList.get(_system);
            	StringBuilder _stringBuilder = new StringBuilder();
            	_stringBuilder.append(_system);
            	// only abnormal items are stored
            	for(int i = 0; i < _inspectList.size(); i++) {
            		InspectItem _item = _inspectList.get(i);
            		if(_item != null && !_item.isNormal()) {
            			_stringBuilder.append(";");
            			_stringBuilder.append(_item.getItemText());
            			_stringBuilder.append(":");
            			// The value field carries getScore(), which readResultFromFile loads back
            			// with setItemValue.
            			_stringBuilder.append(_item.getScore());
            			_stringBuilder.append(":");
            			_stringBuilder.append(_item.getNormalRange());
            			_stringBuilder.append(":");
            			_stringBuilder.append(_item.getUnit());
            			_stringBuilder.append(":");
            			_stringBuilder.append(String.valueOf(_item.getID()));
            		} 
            	}
            	
            	writer.write(_stringBuilder.toString());
            	writer.flush();
            	writer.newLine();
            }
        } catch(IOException e) {
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch(IOException el) {
                }
            }
        }
	}
	
    /**
     * Acts only during an active pass. It reports INSPECTION_INCOMPLETE, then clears all worker
     * flags and queued replies so the loop goes idle.
     */
    public void stopInspect() {
    	if(m_Inspecting) {
    		m_Context.sendBroadcast(new Intent(Constant.ACTION_INSPECTION_INCOMPLETE));
			m_Inspecting = false;
    		m_Thread.stopInspect();
    	}
    }
    
	/**
	 * Walks the systems in table order and calculates each item whose score is still null. If an
	 * item is still null after calculate(), because m_Calculater only sent a request, it returns
	 * false at once and later items wait. The worker calls it again on a later wake, after the
	 * reply has filled the field. Items whose score is already set are not calculated again.
	 * Returns true only when no item is left with a null score.
	 */
	public boolean doInspect() {
		for(int i = 0; i < INSPECT_SYSTEM_RESID.length; i++) {
			String _system = m_Context.getString(INSPECT_SYSTEM_RESID[i]);
			ArrayList<InspectItem> _inspectItem = getSystem(_system);
			
			// The first pass builds the list. Later passes reuse it after clearLastInspect has
			// reset it.
			if(null == _inspectItem) {
				_inspectItem = initInspectItem(i);
			}

			if(Debug) Log.e(Tag, " inspect system:" + _system);
			// One intent is reused for the whole system. Each broadcast carries the system and the
			// item now being evaluated, including items that are still waiting for a reply.
			Intent _intent = new Intent(Constant.ACTION_REFRESH_DATA);
			_intent.putExtra(Constant.INSPECT_SYSTEM_EXTRA, _system);
			Iterator<InspectItem> _iterator = _inspectItem.iterator();
			while(_iterator.hasNext()) {
				InspectItem _item = _iterator.next();
				if(_item.getScore() == null) {
					_item.calculate();
					_intent.putExtra(Constant.INSPECT_ITEM_EXTRA, _item.getItemText());
					m_Context.sendBroadcast(_intent);
					if(Debug) Log.e(Tag, " inspect system item:" + _item.getItemText());
					if(_item.getScore() == null) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	
    /**
     * Returns null when doInspect has not yet built this system's list.
     */
    private ArrayList<InspectItem> getSystem(String item) {
    	ArrayList<InspectItem> ret = null;
    	Set<String> _items = m_InspectItemList.keySet();
    	Iterator<String> _iterator = _items.iterator();
    	
    	while(_iterator.hasNext()) {
    		String _item = _iterator.next();
    		if(_item.compareTo(item) == 0) {
    			ret = m_InspectItemList.get(_item);
    		}
    	}
    	return ret;
    }
	
	/**
	 * Builds the items of system num from the parallel tables and registers the list in
	 * m_InspectItemList. Each item's ID is its text resource id, which m_Calculater switches on.
	 */
	private ArrayList<InspectItem> initInspectItem(int num) {
		ArrayList<InspectItem> _inspectList = null;
		String _system = m_Context.getString(INSPECT_SYSTEM_RESID[num]);
		int len = INSPECT_ITEM_RESID[num].length;
		int[] _items = INSPECT_ITEM_RESID[num];
		_inspectList = new ArrayList<InspectItem>(len);
		for(int i = 0; i < len; i++) {
			InspectItem _item = new InspectItem();
			_item.setNormalRange(NORMAL_RANGE[num][i]);
			_item.setItemText(m_Context.getString(INSPECT_ITEM_RESID[num][i]));
			_item.setID(_items[i]);
			_item.setCalculater(m_Calculater);
			_item.setUnit(UNIT_RESID[num][i] < 0 ? " " : m_Context.getString(UNIT_RESID[num][i]));
			_inspectList.add(_item);
		}
		m_InspectItemList.put(_system, _inspectList);
		return _inspectList;
	}
	
	/**
	 * Evaluates one item from the cached reading, with three outcomes. If the PID is unsupported,
	 * the item is marked normal with the no-support text and costs nothing. If no reading has
	 * arrived, it sends the request and returns null. If a reading is present, it sets the result
	 * from the range check, returns the value plus unit, and deducts the item's weight when the
	 * value is abnormal. Weights: sparkadv 7; etc 5; rpm, maf, map and tp 3; load_pct, shrtft and
	 * longft 2; o2b1s1 1.
	 */
	private InspectItem.Icalculate m_Calculater = new InspectItem.Icalculate() {
		@Override
		public String onCalculate(InspectItem inspectItem) {
			String ret = null;
			String[] _range = inspectItem.getNormalRange().split("~");
			int _id = inspectItem.getID();
			switch(_id) {
			case R.string.load_pct:
				if(!OBDProxy.getInstance().isSupportPid(PID[10][1])) {
				    inspectItem.setResult(true);
					ret = m_Context.getString(R.string.no_support_item);
					break;
				}
				if(m_PCT != Float.MAX_VALUE) {
					// Worked example: range "20~100" and m_PCT 15.0 → below 20 → abnormal, the
					// score loses 2 and the text is "15.0" plus the unit.
					boolean _res = m_PCT < Float.parseFloat(_range[0]) || m_PCT > Float.parseFloat(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_PCT) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 2;
					} 
				} else {
					sendPIDCommand(PID[10]);
				}
				if(Debug) Log.e(Tag, " m_PCT:" + ret);
				break;
				
			case R.string.etc:
				if(!OBDProxy.getInstance().isSupportPid(PID[7][1])) {
				    inspectItem.setResult(true);
					ret = m_Context.getString(R.string.no_support_item);
					break;
				}
				if(m_ETC != Integer.MAX_VALUE) {
					boolean _res = m_ETC < Integer.parseInt(_range[0]) || m_ETC > Integer.parseInt(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_ETC) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 5;
					} 
				} else {
					sendPIDCommand(PID[7]);
				}
				break;
				
			case R.string.rpm:
				if(!OBDProxy.getInstance().isSupportPid(PID[8][1])) {
				    inspectItem.setResult(true);
					ret = m_Context.getString(R.string.no_support_item);
					break;
				}
				if(m_RPM != Integer.MAX_VALUE) {
					// Worked example: range "550~850" and m_RPM 900 → above 850 → abnormal and 3
					// points off. m_RPM 720 passes.
					boolean _res = m_RPM < Integer.parseInt(_range[0]) || m_RPM > Integer.parseInt(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_RPM) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 3;
					} 
				} else {
					sendPIDCommand(PID[8]);
				}
				break;
				
			case R.string.maf:
				if(!OBDProxy.getInstance().isSupportPid(PID[11][1])) {
				    inspectItem.setResult(true);
					ret = m_Context.getString(R.string.no_support_item);
					break;
				}
				if(m_MAF != Float.MAX_VALUE) {
					boolean _res = m_MAF < Float.parseFloat(_range[0]) || m_MAF > Float.parseFloat(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_MAF) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 3;
					} 
				} else {
					sendPIDCommand(PID[11]);
				}
				break;
				
			case R.string.map:
				if(!OBDProxy.getInstance().isSupportPid(PID[9][1])) {
				    inspectItem.setResult(true);
					ret = m_Context.getString(R.string.no_support_item);
					break;
				}
				// clearLastInspect() resets m_MAP to Integer.MAX_VALUE
				if(m_MAP != Integer.MAX_VALUE) {
					boolean _res = m_MAP < Integer.parseInt(_range[0]) || m_MAP > Integer.parseInt(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_MAP) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 3;
					} 
				} else {
					sendPIDCommand(PID[9]);
				}
				if(Debug) Log.e(Tag, " map:" + ret);
				break;
				
			case R.string.tp:
				if(!OBDProxy.getInstance().isSupportPid(PID[5][1])) {
				    inspectItem.setResult(true);
					ret = m_Context.getString(R.string.no_support_item);
					break;
				}
				if(m_TP != Float.MAX_VALUE) {
					boolean _res = m_TP < Float.parseFloat(_range[0]) || m_TP > Float.parseFloat(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_TP) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 3;
					} 
				} else {
					sendPIDCommand(PID[5]);
					if(Debug) Log.e(Tag, " send tp.");
				}
				break;
				
			case R.string.o2b1s1:
				if(!OBDProxy.getInstance().isSupportPid(PID[6][1])) {
				    inspectItem.setResult(true);
					ret = m_Context.getString(R.string.no_support_item);
					break;
				}
				if(m_O2B1S1 != Float.MAX_VALUE) {
					boolean _res = m_O2B1S1 < Float.parseFloat(_range[0]) || m_O2B1S1 > Float.parseFloat(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_O2B1S1) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 1;
					} 
				} else {
					sendPIDCommand(PID[6]);
					if(Debug) Log.e(Tag, " send o2b1s1.");
				}
				break;
				
			case R.string.shrtft:
				// Counted as unsupported only when neither bank's PID is supported.
				if(!OBDProxy.getInstance().isSupportPid(PID[0][1]) && !OBDProxy.getInstance().isSupportPid(PID[2][1])) {
				    inspectItem.setResult(true);
					ret = m_Context.getString(R.string.no_support_item);
					break;
				}
				// With no bank read yet, a request goes out for each supported bank. Once a reply
				// has filled a field, the next call scores it.
				if(m_SHRTFT1 == Float.MAX_VALUE && m_SHRTFT2 == Float.MAX_VALUE) {
					if(OBDProxy.getInstance().isSupportPid(PID[0][1])) {
						sendPIDCommand(PID[0]);
					} 
					if(OBDProxy.getInstance().isSupportPid(PID[2][1])) {
						sendPIDCommand(PID[2]);
					}
					if(Debug) Log.e(Tag, " send shrtft.");
				}else if(m_SHRTFT1 != Float.MAX_VALUE) {
					boolean _res = m_SHRTFT1 < Float.parseFloat(_range[0]) || m_SHRTFT1 > Float.parseFloat(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_SHRTFT1) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 2;
					} else if(m_SHRTFT2 != Float.MAX_VALUE) {
						// bank 1 is normal, bank 2 decides the result
						_res = m_SHRTFT2 < Float.parseFloat(_range[0]) || m_SHRTFT2 > Float.parseFloat(_range[1]) ? false : true;
						inspectItem.setResult(_res);
						ret = String.valueOf(m_SHRTFT2) + inspectItem.getUnit();
						if(!inspectItem.isNormal()) {
							m_Score -= 2;
						} 
					}
				} else if(m_SHRTFT2 != Float.MAX_VALUE) {
					boolean _res = m_SHRTFT2 < Float.parseFloat(_range[0]) || m_SHRTFT2 > Float.parseFloat(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_SHRTFT2) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 2;
					} 
				}
				break;
				
			case R.string.longft:
				if(!OBDProxy.getInstance().isSupportPid(PID[1][1]) && !OBDProxy.getInstance().isSupportPid(PID[3][1])) {
				    inspectItem.setResult(true);
					ret = m_Context.getString(R.string.no_support_item);
					break;
				}
				if(m_LONGFT1 == Float.MAX_VALUE && m_LONGFT2 == Float.MAX_VALUE) {
					if(OBDProxy.getInstance().isSupportPid(PID[1][1])) {
						sendPIDCommand(PID[1]);
					} 
					if(OBDProxy.getInstance().isSupportPid(PID[3][1])) {
						sendPIDCommand(PID[3]);
					}
					if(Debug) Log.e(Tag, " send longft.");
				}else if(m_LONGFT1 != Float.MAX_VALUE) {
					boolean _res = m_LONGFT1 < Float.parseFloat(_range[0]) || m_LONGFT1 > Float.parseFloat(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_LONGFT1) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 2;
					} else if(m_LONGFT2 != Float.MAX_VALUE) {
						// bank 1 is normal, bank 2 decides the result
						_res = m_LONGFT2 < Float.parseFloat(_range[0]) || m_LONGFT2 > Float.parseFloat(_range[1]) ? false : true;
						inspectItem.setResult(_res);
						ret = String.valueOf(m_LONGFT2) + inspectItem.getUnit();
						if(!inspectItem.isNormal()) {
							m_Score -= 2;
						} 
					}
				} else if(m_LONGFT2 != Float.MAX_VALUE) {
					boolean _res = m_LONGFT2 < Float.parseFloat(_range[0]) || m_LONGFT2 > Float.parseFloat(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_LONGFT2) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 2;
					} 
				}
				break;
				
			// Range "8~15" is parsed as int. This item carries the largest weight.
			case R.string.sparkadv:
				if(!OBDProxy.getInstance().isSupportPid(PID[4][1])) {
				    inspectItem.setResult(true);
					ret = m_Context.getString(R.string.no_support_item);
					break;
				}
				if(m_SPARKADV != Integer.MAX_VALUE) {
					boolean _res = m_SPARKADV < Integer.parseInt(_range[0]) || m_SPARKADV > Integer.parseInt(_range[1]) ? false : true;
				    inspectItem.setResult(_res);
					ret = String.valueOf(m_SPARKADV) + inspectItem.getUnit();
					if(!inspectItem.isNormal()) {
						m_Score -= 7;
					} 
				} else {
					sendPIDCommand(PID[4]);
					if(Debug) Log.e(Tag, " send sparkadv.");
				}
				break;
				
			default:
			}
			return ret;
		}
	};
	
    /**
     * Runs on whatever thread OBDProxy delivers on. It only queues matching replies and wakes the
     * worker, so parsing and field writes stay on the worker thread.
     */
    OBDProxy.WorkDoneCallBack m_CallBack = new OBDProxy.WorkDoneCallBack() {
        @Override
        public void onWorkDone(byte[] data) {
            if (!belongUs(data) || null == m_Thread) {
                return;
            }
            m_Thread.addResponse(data);
        }
    };
    
	/**
	 * Null or short packets pass as ours and are queued, and handleResponse then drops them.
	 * Otherwise bytes 24 and 25 form a big-endian id: 0x24 and 0x0f give 0x240f, which must equal
	 * RESPONSE_PID.
	 */
	private boolean belongUs(byte[] data) {
        if ((data == null) || (data.length < Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA)) {
            return true;
        }
        // bytes 24-25 carry the response id
        int ret = (((data[24] & 0xff) << 8) | (data[25] & 0xff));
        if (ret == RESPONSE_PID) {
            return true;
        }
        return false;
	}
    
    /**
     * Reads entries until the count runs out, fewer than two header bytes remain, or a length runs
     * past the packet end. Zero-length entries are skipped. Example: count 2 at byte 26, and the
     * first entry at 27 has length 1 → byte 29 is copied, and the second entry starts at 30.
     */
    private void handleResponse(byte[] data) {
		if ((data == null) || (data.length < Constant.LENGTH_OBDCOMMAND_WITHOUT_DATA)) {
			return;
		}
		int ret = (((data[24] & 0xff) << 8) | (data[25] & 0xff));
		if (ret != RESPONSE_PID) {
			return;
		}
		// byte 26 is the PID count, followed by [pid, length, data...] entries
		int count = data[26] & 0xff;
		int i = 27;
		while ((i + 1 < data.length) && (count-- > 0)) {
			byte pid = data[i++];
			int len = data[i++] & 0xff;
			if (len > data.length - i) {
				break;
			}
			if (len > 0) {
				byte[] buf = new byte[len];
				System.arraycopy(data, i, buf, 0, len);
				handlePID(pid, buf);
			}
			i += len;
		}
	}
    
    /**
     * Stores a parsed reading in the field that m_Calculater reads, chosen by the PID byte;
     * unknown PIDs are ignored. Most cases go through ParseData.parsePID with m_Language and take
     * the first element, whose boxed type must match the cast.
     */
    private void handlePID(byte pid, byte[] data) {
		if(Debug) Log.e(Tag, " handle PID. pid:" + String.format("%x %x", pid, data[0]));
		switch(pid) {
		case 4:
			Object[] _pct = ParseData.parsePID(pid, data, m_Language);
			m_PCT = (Float)_pct[0];
			break;
		
		case 5:
			Object[] _etc = ParseData.parsePID(pid, data, m_Language);
			m_ETC= (Integer)_etc[0];
			if(Debug) Log.e(Tag, " SPARKADV:" + String.valueOf(m_O2B1S1));
			break;
		
		case 6:
			Object[] _shrtft1 = ParseData.parsePID(pid, data, m_Language);
			m_SHRTFT1 = (Float)_shrtft1[0];
			if(Debug) Log.e(Tag, " SHRTFT1:" + String.valueOf(m_SHRTFT1));
			break;
			
		case 7:
			Object[] _longft1 = ParseData.parsePID(pid, data, m_Language);
			m_LONGFT1= (Float)_longft1[0];
			if(Debug) Log.e(Tag, " LONGFT1:" + String.valueOf(m_LONGFT1));
			break;
			
		case 8:
			// Converts the first byte inline: 0 gives -100, 255 gives about 99.2, and 128 gives
			// about 0.
			m_SHRTFT2 = (data[0] & 0xff) * 199.2f / 255.0f - 100.0f;
			if(Debug) Log.e(Tag, " SHRTFT2:" + String.valueOf(m_SHRTFT2));
			break;
			
		case 9:
			m_LONGFT2 = (data[0] & 0xff) * 199.2f / 255.0f - 100.0f;
			if(Debug) Log.e(Tag, " LONGFT2:" + String.valueOf(m_LONGFT2));
			break;
			
		case 11:
			Object[] _map = ParseData.parsePID(pid, data, m_Language);
			m_MAP= (Float)_map[0];
			break;
			
		case 12:
			if(Debug) Log.e(Tag, " handle rpm (((((((((((((((((((((((((");
			Object[] _rpm = ParseData.parsePID(pid, data, m_Language);
			m_RPM = (Integer)_rpm[0];
			break;
			
		case 13:
			if(Debug) Log.e(Tag, " handle vss &&&&&&&&&&&&&&&&&&&");
			Object[] _vss = ParseData.parsePID(pid, data, m_Language);
			// Rounds to two decimals: 12.3456 → 1234.56 → 1235 → 12.35.
			m_VSS = Math.round(((Float)_vss[0]).floatValue() * 100) / 100f;
			break;
			
		case 14:
			Object[] _sparkadv = ParseData.parsePID(pid, data, m_Language);
			m_SPARKADV= (Integer)_sparkadv[0];
			if(Debug) Log.e(Tag, " SPARKADV:" + String.valueOf(m_SPARKADV));
			break;
			
		case 16:
			Object[] _maf = ParseData.parsePID(pid, data, m_Language);
			m_MAF= (Float)_maf[0];
			break;
			
		case 17:
			Object[] _tp = ParseData.parsePID(pid, data, m_Language);
			m_TP= (Float)_tp[0];
			if(Debug) Log.e(Tag, " SPARKADV:" + String.valueOf(m_TP));
			break;
			
		case 21:
			Object[] _o2b1s1 = ParseData.parsePID(pid, data, m_Language);
			m_O2B1S1= (Float)_o2b1s1[0];
			if(Debug) Log.e(Tag, " SPARKADV:" + String.valueOf(m_O2B1S1));
			break;
			
		default:
		}
	}
    
    /**
     * Packs the two-byte request into a 32-byte buffer tagged with COMMAND_PID and Constant.DevID,
     * then queues it on the proxy with DEFAULT_MAX_RESPONSE_TIME_5 as its response limit. A
     * missing m_OBD or m_Proxy is fetched for later calls, and registration is tried again if it
     * failed before.
     */
    private void sendPIDCommand(byte[] arg) {
		if(Debug) Log.e(Tag, " sendPIDCommand.");
		byte[] buf = new byte[32];
		if (m_OBD != null) {
			m_OBD.DataPack(arg, 2, COMMAND_PID, Constant.DevID, buf);
		} else {
			if (m_Proxy != null) {
				m_OBD = m_Proxy.getOBD();
			}
		}
		if (m_Proxy != null) {
			if (!m_HasRegistered) {
				m_HasRegistered = m_Proxy.registerCallBack(m_CallBack);
			}
			m_Proxy.addCommand(buf, Constant.DEFAULT_MAX_RESPONSE_TIME_5);
		} else {
			m_Proxy = OBDProxy.getInstance();
		}
	}
    
    /**
     * Single consumer of all requests. The public methods set flags and notify m_Sync, and run()
     * chooses at most one request action per wake.
     */
    private class InspectionThread extends Thread {
    	volatile boolean m_RequestStop = false;
    	/**
    	 * Starts true, so the thread idles until requestResume.
    	 */
    	volatile boolean m_RequestPause = true;
    	Object m_Sync = new Object();
    	/**
    	 * Set under m_Sync when run() leaves its loop. stopAndWait waits for it.
    	 */
    	boolean m_Stoped = false;
    	boolean m_RequestFaultDetector = false;
    	boolean m_InspectComplete = false;
    	boolean m_RequestCheckEnv = false;
    	boolean m_RequestInspect = false;
    	/**
    	 * Filled from the callback thread and polled one entry at a time by run().
    	 * ConcurrentLinkedQueue lets both threads use it without the lock.
    	 */
    	ConcurrentLinkedQueue<byte[]> m_ResponseData = new ConcurrentLinkedQueue<byte[]>();
    	@Override
		public void run() {
    		boolean _doHandleResponse = false;
    		boolean _doInspect = false;
    		boolean _doCheckEnv = false;
    		boolean _doCheckFault = false;
    		boolean _doSendResult = false;
    		// The outer loop performs the chosen action, and the inner loop waits and chooses it.
    		while(!m_RequestStop) {
        		while(!m_RequestStop) {
	        		// An untimed wait: only resume, pause, stop or another notify wakes it. The
	        		// flags are checked again under the lock, so a notify just before it is not lost.
	        		if(m_RequestPause) {
	        			synchronized(m_Sync) {
		        			try {
								if(m_RequestPause && !m_RequestStop) m_Sync.wait();
							} catch (InterruptedException e) {
							}
	        			}
	        			if(m_RequestStop) {
	        				break;
	        			} else if(m_RequestPause) {
	        				continue;
	        			}
	        		}
	        		
	        		// Every pass waits up to one second or until notified. A request that is
	        		// waiting, such as the env check, is therefore retried about once a second
	        		// even when no reply comes.
	        		synchronized(m_Sync) {
		        		try {
		        			if(Debug) Log.e(Tag, " wait.");
							m_Sync.wait(1000);
						} catch (InterruptedException e) {
						}
		        		if(m_RequestStop) {
		    				break;
		    			} else if(m_RequestPause) {
		    				continue;
		    			}
	        		}
        		
	        		// A queued reply alone does not end the inner loop. It is processed in the
	        		// same pass as the next request action, one reply per pass.
	        		if(m_ResponseData.isEmpty() == false) {
	        			_doHandleResponse = true;
	        		}
	        		
	        		// Priority is env check, then inspection, then fault detection, then result;
	        		// the first flag found set ends the wait.
	        		if(m_RequestCheckEnv) {
	        			_doCheckEnv = true;
	        			break;
	        		}
	        		
	        		if(m_RequestInspect) {
	        			_doInspect = true;
	        			break;
	        		}
	        		
	        		// These two flags are consumed here, and they are dropped when no pass is
	        		// active.
	        		if(m_RequestFaultDetector) {
	        			m_RequestFaultDetector = false;
	        			if(m_Inspecting) {
	        				_doCheckFault = true;
	        				break;
	        			}
	        		}
	        		
	        		if(m_InspectComplete) {
	        			m_InspectComplete = false;
	        			if(m_Inspecting) {
	        				_doSendResult = true;
	        				break;
	        			}
	        		}
        		}
        		if(m_RequestStop) {
    				break;
    			}
        		// Parsing the reply first makes a value that just arrived visible to the check or
        		// evaluation in the same pass.
        		if(_doHandleResponse) {
        			_doHandleResponse = false;
        			if(Debug) Log.e(Tag, " have response data.");
        			handleResponse(m_ResponseData.poll());
        		}
        		if(_doCheckEnv) {
        			_doCheckEnv = false;
        			if(Debug) Log.e(Tag, " do env check.");
        			// Stays requested until doCheckEnv succeeds or the pass is no longer active.
        			m_RequestCheckEnv = !doCheckEnv() && m_Inspecting;
        		}
        		if(_doInspect) {
        			_doInspect = false;
        			if(Debug) Log.e(Tag, " do inspect.");
        			// When doInspect finishes during an active pass, fault detection is queued
        			// next.
        			m_RequestInspect = !doInspect() && m_Inspecting;
        			if(!m_RequestInspect && m_Inspecting) {
        				m_RequestFaultDetector = true;
        			}
        		}
        		if(_doCheckFault) {
        			_doCheckFault = false;
        			// With a FaultDetector, the handler's MSG_REFRESH_RESULT later queues the
        			// result step. Without one, the result step is queued directly.
        			if(FaultDetector.getInstance() != null) {
	    				FaultDetector.getInstance().refresh(m_ForFaultDetectorHandle);
	    				Intent _intent = new Intent(Constant.ACTION_REFRESH_DATA);
	    				_intent.putExtra(Constant.INSPECT_SYSTEM_EXTRA, m_Context.getString(R.string.fault_item));
	    				_intent.putExtra(Constant.INSPECT_ITEM_EXTRA, "...");
	    				m_Context.sendBroadcast(_intent);
        			} else {
        				m_InspectComplete = true;
        			}
        		}
        		if(_doSendResult) {
        			_doSendResult = false;
        			// Example: item deductions leave 91, and two faults subtract 40 → 51. Five
        			// faults would give -9, which is clamped to 0.
        			if(FaultDetector.getInstance() != null && FaultDetector.getInstance().getFaultCount() > 0) {
        				m_Score -= FaultDetector.getInstance().getFaultCount() * 20;
        			}
    				if(m_Score < 0) {
    					m_Score = 0;
    				}
    				SharedPreferences.Editor _edit = m_SharedPreferences.edit();
    				_edit.putInt(Constant.INSPECT_SCORE_EXTRA, m_Score);
    				_edit.commit();
    				// The score goes to preferences and the abnormal items go to the file before
    				// the completion broadcast, so listeners can read either one.
    				writeResultToFile();
    				Intent _stopIntent = new Intent(Constant.ACTION_INSPECTION_COMPLETE);
    				_stopIntent.putExtra(Constant.INSPECT_SCORE_EXTRA, m_Score);
    				m_Context.sendBroadcast(_stopIntent);
    				m_Inspecting = false;
        		}
    		}
    		// Signals stopAndWait under the lock, so the wake-up cannot be missed.
    		synchronized(m_Sync) {
    			m_Stoped = true;
    			m_Sync.notifyAll();
    		}
		}
		
		public void faultDetectorComplete() {
			m_InspectComplete = true;
			synchronized(m_Sync) {
				m_Sync.notifyAll();
			}
		}
		
		/**
		 * Drops replies queued from an earlier pass before polling starts.
		 */
		public void requestCheckEnv() {
			m_RequestCheckEnv = true;
			m_ResponseData.clear();
			synchronized(m_Sync) {
				m_Sync.notify();
			}
		}
		
		public void stopInspect() {
			m_RequestInspect = false;
			m_RequestCheckEnv = false;
			m_RequestFaultDetector = false;
			m_InspectComplete = false;
			m_ResponseData.clear();
			synchronized(m_Sync) {
				m_Sync.notify();
			}
		}
    	
		public void requestInspect() {
			m_RequestInspect = true;
			m_ResponseData.clear();
			synchronized(m_Sync) {
				m_Sync.notify();
			}
		}
		
		/**
		 * A null reply is queued as an empty array because ConcurrentLinkedQueue rejects null.
		 * handleResponse ignores it.
		 */
		public void addResponse(byte []data) {
			if(data != null) {
				m_ResponseData.add(data);
			} else {
				m_ResponseData.add(new byte[0]);
			}
			synchronized(m_Sync) {
				m_Sync.notify();
			}
		}
		
		public void requestResume() {
			if(Debug) Log.e(Tag, " requestResume.");
			m_RequestPause = false;
			synchronized(m_Sync) {
				m_Sync.notify();
			}
		}
		
		/**
		 * Takes effect at the top of the next inner pass. An action that is already running
		 * finishes first.
		 */
		public void pause() {
			if(Debug) Log.e(Tag, " Pause.");
			m_RequestPause = true;
			synchronized(m_Sync) {
				m_Sync.notify();
			}
		}
		
		/**
		 * Blocks the caller until run() leaves its loop. An active pass is reported
		 * INSPECTION_INCOMPLETE first. Interrupts are swallowed and the wait goes on.
		 */
		public void stopAndWait() {
			if(Debug) Log.e(Tag, " stopandwait.");
			if(m_Inspecting) {
				m_Context.sendBroadcast(new Intent(Constant.ACTION_INSPECTION_INCOMPLETE));
				m_Inspecting = false;
			}
			m_RequestStop = true;
			m_ResponseData.clear();
			synchronized(m_Sync) {
				m_Sync.notify();
				while(!m_Stoped) {
					try {
						m_Sync.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if(Debug) Log.e(Tag, " exit stopandwait.");
		}
    }
    
	/**
	 * Set from m_Proxy by checkEnv or sendPIDCommand and used to pack requests.
	 */
	private obdii m_OBD;
	private OBDProxy m_Proxy;
    /**
     * Used for strings, toasts, dialogs and every broadcast.
     */
    private Context m_Context;
}
