/*
 * Shows live vehicle readings from broadcasts and raises a pop-up for new fault warnings. onCreate
 * binds the views, posts MSG_INIT so the handler replays the values OBDCarInfo already holds, and
 * registers a receiver that stays registered until onDestroy. Refresh broadcasts and the replay
 * both pass through refreshUi, which picks the target view by DATA_TYPE. Fault warnings update the
 * count on the fault button and appear in one reused dialog, whose showing, sound and auto-dismiss
 * are driven through the handler. onPause turns warnings off and onResume turns them back on.
 */
package selnetra.uuaid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import selnetra.uuaid.component.AudioPlayer;
import selnetra.uuaid.component.FaultDetector;
import selnetra.uuaid.component.OBDCarInfo;
import selnetra.uuaid.ui.ElectricalCounter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;

public class CarInfoActivity extends Activity{
	private static final boolean Debug = false;
	private static final String Tag = "CarInfoActivity";
	
	private static final int MSG_INIT = 0;
	private static final int MSG_SHOW_DIALOG = 1;
	private static final int MSG_DISMISS_DIALOG = 2;
	
	private  ElectricalCounter m_RPM;
	private  ElectricalCounter m_ETC;
	private  TextView m_VSS;
	private  TextView m_PCT;
	private  TextView m_BP;
	private View m_Thermograph;
	private  TextView m_OCPUK;
	private  TextView m_OCPHKText;
	private  TextView m_OCPHKUnit;
	private  Button m_Fault;
	private ToggleButton m_Protector;
	
	private SharedPreferences m_Pref;
	/**
	 * Id returned by AudioPlayer.load for the alarm; it stays 0 when no player exists.
	 */
	private int m_SoundId;//声音标识符
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_information);
		m_Pref = PreferenceManager.getDefaultSharedPreferences(this);
		m_Fault = (Button)findViewById(R.id.car_info_check_fault);
		m_Fault.setOnClickListener(m_ClickListener);
		m_RPM = (ElectricalCounter)findViewById(R.id.car_info_rpm);
		m_ETC = (ElectricalCounter)findViewById(R.id.car_info_etc);
		
		m_VSS = (TextView)findViewById(R.id.car_info_vss);
		m_PCT = (TextView)findViewById(R.id.car_info_pct);
		m_BP = (TextView)findViewById(R.id.car_info_bp);	
		m_Protector = (ToggleButton)findViewById(R.id.car_protector);
		// The stored state is applied before the listener is attached, so this initial setChecked
		// neither starts nor stops protection.
		boolean _start = m_Pref.getBoolean(Constant.START_DAEMON_EXTRA, false);
		m_Protector.setChecked(_start);
		m_Protector.setOnCheckedChangeListener(m_CheckedListener);
		m_Thermograph = findViewById(R.id.car_info_thermograph);
		((MarginLayoutParams)m_Thermograph.getLayoutParams()).topMargin = 140;
		m_Thermograph.getLayoutParams().height = 0;
		m_Thermograph.requestLayout();
		m_OCPUK = (TextView)findViewById(R.id.car_info_ocpuk);
		m_OCPHKText = (TextView)findViewById(R.id.car_info_ocphk_text);
		m_OCPHKUnit = (TextView)findViewById(R.id.car_info_ocphk_unit);
		
		// Created once on the parent activity and reused for every warning.
		m_FaultDialog = new AlertDialog.Builder(this.getParent()).create();
		
		// Replays the readings already held, so the screen is filled before the first broadcast
		// arrives.
		m_Handle.sendEmptyMessage(MSG_INIT);
		
		IntentFilter _filter = new IntentFilter(Constant.ACTION_REFRESH_DATA);
		_filter.addAction(Constant.RECEIVE_FAULT_WARN);
		registerReceiver(m_receiver, _filter);
		if (AudioPlayer.getInstance() != null) {
			m_SoundId = AudioPlayer.getInstance().load(R.raw.alarm);	
		}
	}
	
	/**
	 * Cleared in onPause, so a warning that arrives while the screen is hidden closes the dialog
	 * instead of updating it.
	 */
	private boolean m_EnableFaultWarn = true;
	/**
	 * Text of the last queued warning; the same text arriving again raises no new dialog, so two
	 * identical warnings in a row give one pop-up.
	 */
	private String m_LastFaultString = "";
	
	private BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String _action = intent.getAction();
			if (Constant.ACTION_REFRESH_DATA.equals(_action)) {
				refreshUi(intent);
			} else if (Constant.RECEIVE_FAULT_WARN.equals(_action)) {
				if (!m_EnableFaultWarn) {
					if (m_FaultDialog != null && m_FaultDialog.isShowing()) {
						m_FaultDialog.dismiss();
					}
					return;
				}
				// A count of zero or less, including the default 0 when the extra is missing,
				// blanks the button, which also stops its click from opening the fault list.
				int _faultCount = intent.getIntExtra(Constant.DATA_VALUE1, 0);
				if (_faultCount <= 0) {
					m_Fault.setText("");
				} else {
					m_Fault.setText(String.valueOf(_faultCount));
				}
				String _warnString = intent.getStringExtra(Constant.DATA_VALUE2);
				if (_warnString != null) {
					if (m_LastFaultString.compareTo(_warnString) != 0) {
						Message _msg = m_Handle.obtainMessage();
						_msg.what = MSG_SHOW_DIALOG;
						_msg.obj = _warnString;
						// If a dialog is already up, the new warning waits 3 seconds before the
						// handler replaces the current one.
						if (m_FaultDialog.isShowing()) {
							m_Handle.sendMessageDelayed(_msg, 3000);
						} else {
							m_Handle.sendMessage(_msg);
						}
						// Recorded when the warning is queued, so a repeat arriving during the 3
						// second delay is dropped too.
						m_LastFaultString = _warnString;
					}
				}
			}
		}
	};
	
	private Handler m_Handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_INIT:{
				if (OBDCarInfo.getInstance() != null) {
					Intent _intent = new Intent();
					// One Intent is reused for all keys, and each pass overwrites DATA_VALUE1 and
					// DATA_TYPE before calling refreshUi. The map must hold an Integer for ETC and
					// RPM and a Float for the other listed keys, or the casts throw.
					HashMap<Integer, Object> _values = OBDCarInfo.getInstance().getCurrentValues();
					Iterator<Integer> _i = _values.keySet().iterator();
					while (_i.hasNext()) {
						Integer _key = _i.next();
						switch(_key.intValue()){
						case Constant.DISPLAY_ETC:
						case Constant.DISPLAY_RPM:
						{
							_intent.putExtra(Constant.DATA_VALUE1, ((Integer)_values.get(_key)).intValue());
						}
						break;
						case Constant.DISPLAY_VSS:
						case Constant.DISPLAY_LOAD_PCT:
						case Constant.DISPLAY_BP:
						case Constant.DISPLAY_OCPUK:
						{
							_intent.putExtra(Constant.DATA_VALUE1, ((Float)_values.get(_key)).floatValue());
						}
						break;
						}
						_intent.putExtra(Constant.DATA_TYPE, _key.intValue());
						//刷新界面
						refreshUi(_intent);
					}
				}
			}
			break;
			case MSG_SHOW_DIALOG: {
				String _faultString = (String)msg.obj;
				if (m_FaultDialog.isShowing()) {
					m_FaultDialog.dismiss();
				}
				showFaultAlertDialog(_faultString);
				if (AudioPlayer.getInstance() != null) {
					AudioPlayer.getInstance().play(m_SoundId);	
				}
				// Restarts the 10 second auto-dismiss timer, so each new warning gets its full
				// time on screen.
				removeMessages(MSG_DISMISS_DIALOG);
				sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 10 * 1000);
			}
			break;
			case MSG_DISMISS_DIALOG:
				if (m_FaultDialog != null && m_FaultDialog.isShowing()) {
					m_FaultDialog.dismiss();	
				}
				break;
			}
		}
	};
	
	private View.OnClickListener m_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.car_info_check_fault:
				// The text is empty exactly when no faults are counted, so an empty fault list is
				// not opened.
				if (m_Fault.getText().length() > 0) {
					Intent _intent = new Intent(Constant.ACTION_CHECK_FAULT);
					startActivity(_intent);
				}
				break;
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener m_CheckedListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView.getId() == R.id.car_protector) {
				if (isChecked && (OBDCarInfo.getInstance() != null)) {
					OBDCarInfo.getInstance().startProtect();
				} else if (OBDCarInfo.getInstance() != null) {
					OBDCarInfo.getInstance().stopProtect();
				} 
			}			
		}
	};
	
	private void refreshUi(Intent intent) {
		int _dataType = intent.getIntExtra(Constant.DATA_TYPE, -1);
		// "#0.0" always gives one decimal and at least one integer digit, e.g. 0.04 becomes "0.0".
		DecimalFormat _df = new DecimalFormat("#0.0");
		// Up to three integer digits are kept, so a full load of 100 shows as "100.0".
		_df.setMaximumIntegerDigits(3);
		switch(_dataType) {
		case Constant.DISPLAY_ETC: {
			int _value = intent.getIntExtra(Constant.DATA_VALUE1, 0);
			m_ETC.setValue(_value);
			// The counter above gets the raw value, but the bar uses it clamped to -20..120, so
			// its height stays within 0..140. For example, 80 gives height 100 and top margin 40,
			// and 150 is drawn like 120.
			if (_value > 120) {
				_value = 120;
			}
			if (_value < -20) {
				_value = -20;
			}
			((MarginLayoutParams)m_Thermograph.getLayoutParams()).topMargin = 140 - (_value + 20);
			m_Thermograph.getLayoutParams().height = (_value + 20);
			m_Thermograph.requestLayout();
		}
		break;
		case Constant.DISPLAY_RPM:
			m_RPM.setValue(intent.getIntExtra(Constant.DATA_VALUE1, 0));
			break;
		case Constant.DISPLAY_VSS:
			// The speed is rounded to two decimals and then printed with one, e.g. 12.34 becomes
			// 1234, then 12.34, then "12.3".
			m_VSS.setText(String.format("%2.1f", (float)Math.round(intent.getFloatExtra(Constant.DATA_VALUE1, 0.0f) * 100) / 100));
			break;
		case Constant.DISPLAY_LOAD_PCT:
			m_PCT.setText(_df.format(intent.getFloatExtra(Constant.DATA_VALUE1, 0.0f)));
			break;
		case Constant.DISPLAY_BP:
			m_BP.setText(_df.format(intent.getFloatExtra(Constant.DATA_VALUE1, 0.0f)));
			break;	
		case Constant.DISPLAY_OCPUK:
			// A stored fuel type above 1 hides the reading behind "*.*"; with none stored (-1),
			// the value is shown.
			if (m_Pref.getInt(Constant.fuel_type, -1) > 1) {
				m_OCPUK.setText("*.*");
			} else {
				m_OCPUK.setText(_df.format(intent.getFloatExtra(Constant.DATA_VALUE1, 0.0f)));
				// Without OCPHK_EXTRA, the first label and unit are used.
				m_OCPHKText.setText(intent.getBooleanExtra(Constant.OCPHK_EXTRA, true) ? R.string.ui_ocpuk : R.string.ui_LPK);
				m_OCPHKUnit.setText(intent.getBooleanExtra(Constant.OCPHK_EXTRA, true) ? R.string.ui_ocpuk_unit : R.string.ui_ocpuk_unit1);
			}
			break;
		}
	}
	
	private AlertDialog m_FaultDialog;
	
	private void showFaultAlertDialog(String message) {
		Window _window = m_FaultDialog.getWindow();
		// The dialog is shown before its window content is replaced, because showing builds the
		// standard alert layout, which would otherwise cover the custom one.
		m_FaultDialog.show();
		WindowManager.LayoutParams _lp = m_FaultDialog.getWindow().getAttributes();
		// The dialog gets a fixed 666 by 283 pixel size and landscape orientation.
		_lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		_lp.width = 666;
		_lp.height = 283;
		_window.setAttributes(_lp);  
		_window.setContentView(R.layout.alert_dialog);  
		
		TextView _faultMessage = (TextView)_window.findViewById(R.id.fault_alert_message);
		_faultMessage.setText(message.trim());
		
		_window.findViewById(R.id.fault_alert_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_FaultDialog.dismiss();
			}
		});
		
		_window.findViewById(R.id.fault_alert_checkout_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _intent = new Intent(Constant.ACTION_CHECK_FAULT);
				startActivity(_intent);
				m_FaultDialog.dismiss();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The OBDCarInfo source is resumed and paused together with this screen.
		if (OBDCarInfo.getInstance() != null) {
			OBDCarInfo.getInstance().resume();
		}
		m_EnableFaultWarn = true;
		if (FaultDetector.getInstance() != null) {
			int _faultCount = FaultDetector.getInstance().getFaultCount();
			// Picks up the fault count that the receiver skipped while the screen was paused.
			m_Fault.setText(_faultCount > 0 ? String.valueOf(_faultCount) : "");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (OBDCarInfo.getInstance() != null) {
			OBDCarInfo.getInstance().pause();
		}
		m_EnableFaultWarn = false;
	}
	
	@Override 
    protected void onDestroy() { 
		try {
			// Swallows the IllegalArgumentException that is thrown when the receiver is not
			// registered.
			unregisterReceiver(m_receiver);
		} catch (IllegalArgumentException e) {
		}
		// A warning still queued would show on the dialog nulled below.
		m_Handle.removeCallbacksAndMessages(null);
		if (m_FaultDialog != null && m_FaultDialog.isShowing()) {
			m_FaultDialog.dismiss();
			m_FaultDialog = null;
		}
        super.onDestroy();
	}
}
