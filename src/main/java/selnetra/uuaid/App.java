/*
 * Holds app-wide alert dialogs, an alarm sound, version checks and an ongoing notification.
 * startDaemon builds the protection-warning and fault dialogs as system-alert windows, registers a
 * receiver for Bluetooth, protection and fault broadcasts, and posts the notification. stopDaemon
 * undoes this and nulls the dialogs, so the receiver ignores events until startDaemon runs again.
 * Protection warnings are shown directly from the receiver, while fault warnings go through
 * m_Handle, which shows the fault dialog, plays the alarm and schedules its dismissal. onCreate
 * records the installed version name once and loads the alarm sound that both paths play.
 */
package selnetra.uuaid;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import selnetra.uuaid.component.AudioPlayer;
import selnetra.uuaid.component.FaultDetector;
import selnetra.uuaid.component.OBDCarInfo;
import selnetra.uuaid.component.OBDProxy;
import selnetra.uuaid.component.OBDService;
import selnetra.uuaid.component.VersionControl;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
	private static final boolean Debug = false;
	private static final String Tag = "App";
	private static final int MSG_SHOW_DIALOG = 0;
	private static final int MSG_DISMISS_DIALOG = 1;
	
	private AudioPlayer m_AudioPlayer ;
	/**
	 * Sound handle returned by m_AudioPlayer.load in onCreate and passed to play for both kinds of
	 * warning.
	 */
	private int m_SoundId;
	private VersionControl m_VersionControl ;
	
	/**
	 * Created only in startDaemon and nulled in stopDaemon; the receiver returns early while it is
	 * null.
	 */
	private AlertDialog m_WarnDialog ; // 保护警告
	/**
	 * Text of the protection warning last shown. Incoming text is compared with it to skip a
	 * repeat or to dismiss only the matching warning.
	 */
	private String m_WarnMessage = "";
	private AlertDialog m_FaultDialog ; // 故障警告
	private final BroadcastReceiver m_Receiver = new BroadcastReceiver (){
		@Override
		public void onReceive(Context context, Intent intent) {
			String _action = intent.getAction() ;
			if ( Constant.ACTION_BLUETOOTH_CONNECTED.equals( _action ) 
					|| Constant.ACTION_BLUETOOTH_DISCONNECTED.equals( _action )
					|| Constant.ACTION_BLUETOOTH_COMMUNICATING.equals( _action )){
				// 蓝牙状态变化无需弹框
			}else if ( Constant.ACTION_PROTECT_WARN.equals(_action  )){ // 保护警告
				String _string = intent.getStringExtra(Constant.PROTECT_WARN_EXTRA) ;
				// Both the dialog and the text must exist, so a broadcast that arrives after
				// stopDaemon is dropped here.
				if ( m_WarnDialog == null || _string == null )return ;
				// A PROTECT_DIALOG_DISMISS extra of 1 means close. The dialog closes only while it
				// shows this same text, so a late dismiss for an older warning leaves a newer one
				// on screen.
				if ( intent.getIntExtra( Constant.PROTECT_DIALOG_DISMISS, 0) == 1 ){
					if ( m_WarnMessage.compareTo( _string ) == 0
								&& m_WarnDialog.isShowing() )
						m_WarnDialog.dismiss() ;
				}else {
					// The same text is already on screen, so nothing happens and repeated
					// broadcasts do not replay the alarm.
					if ( m_WarnMessage.compareTo( _string ) == 0 
							&& m_WarnDialog.isShowing() ){
					}else {
						// New text, or the same text after the dialog was closed: the message is
						// replaced, shown and the alarm sounds.
						if ( m_WarnDialog.isShowing() )
							m_WarnDialog.dismiss() ;
						
						m_WarnMessage = _string ;
						m_WarnDialog.setMessage(_string);
						m_WarnDialog.show() ;
						m_AudioPlayer.play( m_SoundId );
						// Window attributes are changed after show() to force landscape
						// orientation on the alert window.
						WindowManager.LayoutParams _lp = m_WarnDialog.getWindow().getAttributes() ;
						_lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						m_WarnDialog.getWindow().setAttributes(_lp);
					}
				}
			}else if ( Constant.RECEIVE_FAULT_WARN.equals( _action )){
				String _warnString = intent.getStringExtra(Constant.DATA_VALUE2) ;
				if ( _warnString == null || m_FaultDialog == null ) return ;
				// A fault text identical to the last one scheduled is ignored, even after its
				// dialog closed, until a different fault text arrives.
				if ( m_LastFaultString.compareTo( _warnString ) == 0  )return ;
				Message _msg = m_Handle.obtainMessage() ;
				_msg.what = MSG_SHOW_DIALOG ;
				_msg.obj = _warnString ;
				// If a fault dialog is already up, the new one waits 3000 ms so the current
				// message stays readable; otherwise it is shown at once. In both cases
				// m_LastFaultString is updated immediately.
				if ( m_FaultDialog.isShowing() )
					m_Handle.sendMessageDelayed(_msg, 3000);	
				else
					m_Handle.sendMessage( _msg );
				m_LastFaultString = _warnString ;
			}
		}} ;
	/**
	 * Last fault text handed to m_Handle; stopDaemon does not reset it.
	 */
	private String m_LastFaultString = "" ;
	/**
	 * Runs the show and timed-dismiss messages for the fault dialog on the thread that constructed
	 * the Application.
	 */
	private Handler m_Handle = new Handler (){
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ){
			case MSG_DISMISS_DIALOG:
				if ( m_FaultDialog != null && m_FaultDialog.isShowing())
					m_FaultDialog.dismiss() ;
				break;
			case MSG_SHOW_DIALOG:
				String _faultString = (String)msg.obj ;
				// The current dialog must be closed first, because showFaultAlertDialog does
				// nothing while the dialog is showing.
				if ( m_FaultDialog.isShowing() )
					m_FaultDialog.dismiss() ;
				showFaultAlertDialog(_faultString) ;
				m_AudioPlayer.play( m_SoundId );
				// Any pending dismiss left from an earlier fault is removed, so the new fault
				// stays up for its full 10000 ms.
				removeMessages(MSG_DISMISS_DIALOG);
				sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 10000);
				break;
			}
		}} ;
	@Override
	public void onCreate() {
		super.onCreate();
		// The version is written only when nothing is stored yet, so the first recorded value is
		// kept afterwards. If the package lookup fails, the default "V1.0" is stored.
		if ( PreferenceManager.getDefaultSharedPreferences(this).getString(Constant.VERSION_EXTRA, null ) == null ){
			SharedPreferences.Editor _editor = PreferenceManager.getDefaultSharedPreferences(this).edit() ;
			String _version = "V1.0" ;
			try {
				PackageInfo _packageInfo ;
				_packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				_version = _packageInfo.versionName ;
			} catch (PackageManager.NameNotFoundException e) {}
			_editor.putString(Constant.VERSION_EXTRA, _version);
			_editor.commit();
		}
		m_VersionControl = new VersionControl(this) ;
		m_AudioPlayer = new AudioPlayer( this ) ;
		m_SoundId = m_AudioPlayer.load(R.raw.alarm) ;
	}

	/**
	 * Returns true only when an active network exists and its state name equals CONNECTED,
	 * ignoring case. A missing service, no active network or a null state gives false.
	 */
	public boolean connectionAvailable(){
		boolean _result = false ;
		ConnectivityManager _connectionManager = ((ConnectivityManager)getSystemService(android.content.Context.CONNECTIVITY_SERVICE)) ;
		if ( _connectionManager != null ){
			NetworkInfo _info = _connectionManager.getActiveNetworkInfo() ;
			if ( _info == null )return _result ;
			NetworkInfo.State _state = _info.getState() ;
			if ( _state == null || _state.name() == null )return _result ;
			if ( NetworkInfo.State.CONNECTED.name().equalsIgnoreCase( _state.name()) )
				_result = true ;
		}
		return _result ;
	}
	
	/***
	 * 获取最新版本
	 * @return 版本信息 JSONObject, 服务端返回错误时为null
	 */
	public JSONObject getNewVersion(){
		// A reply counts only when its code is 0, and then its ret object is returned. A null
		// reply, a non-zero code, a missing field or any JSONException gives null.
		JSONObject _result = m_VersionControl.versionCheck() ;
		if ( _result != null ){
			try {
				if ( _result.getInt("code") != 0 )return null ;
				_result = _result.getJSONObject("ret") ;
				if ( _result == null )return null ;
			} catch (JSONException e) {
				return null ;
			}
			return _result ;
		}
		return null ;
	}
	
	/***
	 * 下载最新版本
	 * @param url
	 * @param version 最新版本号
	 */
	public void downloadNewVersion( Context context, String url, String version, Handler handle, int what ){
		// Passes every argument through unchanged to m_VersionControl.
		m_VersionControl.downloadNewVersion(context, url, version, handle, what) ;
	}
	/**
	 * address is not read here. TYPE_SYSTEM_ALERT lets both dialogs be shown from the Application
	 * context, outside any activity window.
	 */
	public void startDaemon( String address ){
		// The negative button's listener is empty, so clicking it only triggers AlertDialog's
		// default close.
		m_WarnDialog = new AlertDialog.Builder( this )
		.setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
		.setTitle(R.string.protect_warn_title)
			.create() ;
		m_WarnDialog.getWindow().setType( WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ) ;
		// The fault dialog gets no content here; showFaultAlertDialog sets its layout each time it
		// is shown.
		m_FaultDialog = new AlertDialog.Builder(this).create();
		m_FaultDialog.getWindow().setType( WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ) ;
		IntentFilter _filter = new IntentFilter(Constant.ACTION_BLUETOOTH_CONNECTED) ;
		_filter.addAction(Constant.ACTION_BLUETOOTH_DISCONNECTED) ;
		_filter.addAction(Constant.ACTION_BLUETOOTH_COMMUNICATING) ;
		_filter.addAction(Constant.ACTION_PROTECT_WARN) ;
		_filter.addAction(Constant.RECEIVE_FAULT_WARN);
		registerReceiver(m_Receiver, _filter ) ;
		
		createNotification() ;
	}

	private void showFaultAlertDialog( String message ){
		// Does nothing before startDaemon or while a fault is on screen; callers dismiss first
		// when they need to replace the message.
		if ( m_FaultDialog == null || m_FaultDialog.isShowing() ) {
			return ;
		}
		Window _window = m_FaultDialog.getWindow() ;
		// Size, orientation and the content view are applied after show(). The button listeners
		// are attached again to the views of the freshly set layout on every call.
		m_FaultDialog.show() ;
		WindowManager.LayoutParams _lp = m_FaultDialog.getWindow().getAttributes() ;
		_lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		_lp.width = 666 ;
		_lp.height = 283 ;
		_window.setAttributes(_lp);
		
		_window.setContentView(R.layout.alert_dialog) ;
		((TextView)_window.findViewById(R.id.fault_alert_message)).setText( message );
		
		_window.findViewById(R.id.fault_alert_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_FaultDialog.dismiss() ;
			}
		});
		_window.findViewById(R.id.fault_alert_checkout_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
				// Application context. The extra selects the fault-check screen inside
				// ActivityContainer.
				Intent _intent = new Intent ( App.this, ActivityContainer.class ) ;
				_intent.putExtra(Constant.EXTRA_LAST_ACTIVITY, ActivityContainer.CAR_CHECK_FAULT_ID) ;
				_intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) ;
				// After the start, the ongoing notification is cancelled by the same id,
				// R.string.app_name, that createNotification posts it under.
				startActivity(_intent);
				//如果点击则清除Notification
				((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.app_name);
			}
		});
	}
	
	public void stopDaemon(){
		// Pending show and dismiss messages are removed first, so no delayed fault message runs
		// against the dialogs that are about to be nulled.
		m_Handle.removeMessages(MSG_DISMISS_DIALOG) ;
		m_Handle.removeMessages(MSG_SHOW_DIALOG);
		if ( m_WarnDialog != null 
				&& m_WarnDialog.isShowing() )
			m_WarnDialog.dismiss() ;
		if ( m_FaultDialog != null 
				&& m_FaultDialog.isShowing())
			m_FaultDialog.dismiss() ;
		try {
			// unregisterReceiver throws when the receiver is not registered, for example when this
			// runs twice or without startDaemon. The exception is ignored.
			unregisterReceiver(m_Receiver);
		} catch (Exception e) {}
		// With the dialogs null, the receiver and showFaultAlertDialog return early until
		// startDaemon creates new ones.
		m_WarnDialog = null ;
		m_FaultDialog = null ;
	}
	
	/***
	 * 创建驻留图标
	 */
	private void createNotification(){
		NotificationManager _nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE) ;
		Notification _notification = new Notification(R.drawable.launcher, getString(R.string.app_name), System.currentTimeMillis()) ;
		// FLAG_ONGOING_EVENT together with FLAG_NO_CLEAR keeps the icon from being cleared by the
		// user.
		_notification.flags = Notification.FLAG_ONGOING_EVENT|Notification.FLAG_AUTO_CANCEL|Notification.FLAG_NO_CLEAR;
		
        Intent intent = new Intent(this,ActivityContainer.class) ;
        // Request code R.string.app_name with FLAG_UPDATE_CURRENT reuses one PendingIntent, which
        // opens ActivityContainer.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,R.string.app_name,intent,PendingIntent.FLAG_UPDATE_CURRENT) ;
        _notification.setLatestEventInfo(this, null, getString(R.string.notification_message), pendingIntent) ;
        
        _nm.notify(R.string.app_name, _notification) ;
	}

	@Override
	public void onTerminate() {
		// Stops OBDService, then destroys each component singleton that exists. A failure stopping
		// the service is swallowed so the destroy calls still run.
		try {
			stopService( new Intent( this, OBDService.class ));
		} catch (Exception e) {}
		
		if ( OBDCarInfo.getInstance() != null )
			OBDCarInfo.getInstance().destroy();
		if ( FaultDetector.getInstance() != null )
			FaultDetector.getInstance().destroy();
		if ( OBDProxy.getInstance() != null )
			OBDProxy.getInstance().destroy();
		super.onTerminate();
	}
}
