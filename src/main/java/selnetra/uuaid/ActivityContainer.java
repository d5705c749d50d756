/*
 * Hosts the main screen as an activity group: tab buttons swap embedded child screens (info, exam,
 * settings, fault list, exam result) under one title bar. Startup restores the last child from
 * shared preferences or the launching intent. After 500 ms a handler runs initialization: it
 * connects the stored Bluetooth OBD device or asks for one, builds the protection-warning dialog,
 * registers a broadcast receiver and checks for a newer version. The receiver turns service
 * broadcasts into handler messages or direct UI updates on the main thread. On exit the app either
 * keeps a background daemon running, when protection is on, or stops the OBD service and turns
 * Bluetooth off.
 */
package selnetra.uuaid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import selnetra.uuaid.component.AudioPlayer;
import selnetra.uuaid.component.DeviceListDialog;
import selnetra.uuaid.component.FaultDetector;
import selnetra.uuaid.component.InitCarDialog;
import selnetra.uuaid.component.OBDCarInfo;
import selnetra.uuaid.component.OBDProxy;
import selnetra.uuaid.component.OBDService;
import selnetra.uuaid.component.UpgradePromptDialog;
import selnetra.uuaid.component.VersionControl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序主界面/容器
 */
public class ActivityContainer extends BaseActivityGroup {
    /**
     * Gates every Log.e call in this class; all diagnostics here are logged at error level.
     */
    private static final boolean Debug = true;
    private static final String Tag = " ActivityContainer";
    /**
     * Child ids are used as local activity manager ids and also stored in preferences under
     * EXTRA_LAST_ACTIVITY and compared on restore, so changing a value stops saved ids from
     * matching.
     */
    public static final String CAR_INFO_ID = "CarInfoActivity";                                
    public static final String CAR_EXAM_ID = "CarExamActivity";                        
    private static final String CAR_SETTING_ID = "SettingActivity";                            
    public static final String CAR_CHECK_FAULT_ID = "FaultListActivity";                    
    /**
     * Never saved by onSaveInstanceState and never restored in onCreate; it is reached only
     * through startActivityFromChild or backToRecent.
     */
    private static final String EXAMINE_RESULT_ID = "ExamineResultActivity";                

    /**
     * Message codes handled by m_Handle; MSG_DOWNLOAD_RESULT is handed to App.downloadNewVersion
     * so the download result comes back to this handler.
     */
    private static final int MSG_INIT = 0x00;                               
    public static final int MSG_CONNECT_OBD = 0x01;                         
    public static final int MSG_PAIR_ERROR = 0x02;                         
    public static final int MSG_SHOW_PAIR = 0x03;                           
    public static final int MSG_SHOW_PROTECT_WARN = 0x04;                   
    public static final int MSG_DISMISS_WARN = 0x05;                        
    public static final int MSG_BRING_TO_FRONT = 0x06;                      
    public static final int MSG_FLASH_SIGN = 0x07;                          
    public static final int MSG_STOP_FLASH = 0x08;                          
    public static final int MSG_ON_BACK_PRESS = 0x09;                       
    public static final int MSG_VERSION_CONTROL = 0x0a;                     
    public static final int MSG_DOWNLOAD_RESULT = 0x0b;                     
    public static final int MSG_DISMISS_TOAST = 0x0c;
    
    /**
     * Request code for DeviceListDialog; onActivityResult handles only this code and passes any
     * other to the superclass.
     */
    public static final int SELECT_DEVICE = 1;

    /**
     * Created on the first call to showUpgradePrompt and reused afterwards.
     */
    private UpgradePromptDialog m_UpgradePromptDialog = null;
    /**
     * Version info from App.getNewVersion, read for its "version" and "uri" keys; set back to null
     * when "version" cannot be read.
     */
    private JSONObject m_VersionObject = null;
    private SharedPreferences m_SharedPreferences;

    /**
     * Created lazily by initCar and reused; dropped in onDestroy only if it is showing.
     */
    private InitCarDialog m_InitDialog = null;

    
    /**
     * Protection-warning dialog, built once by MSG_INIT. Being non-null also marks initialization
     * as done, and MSG_SHOW_PROTECT_WARN does nothing while it is null.
     */
    private AlertDialog m_Dialog;
    /**
     * Text of the warning last put in m_Dialog; it starts as an empty string so compareTo in the
     * warning branch never sees null.
     */
    private String m_WarnMessage = "";
    
    /**
     * Sound id from AudioPlayer.load for the alarm; it stays 0 when no AudioPlayer instance
     * existed at init.
     */
    private int m_SoundId;

    private TextView m_Title;
    /**
     * Read from preferences in onCreate, refreshed from OBDCarInfo.isProtecting on back press and
     * written back in onDestroy. While true, MSG_CONNECT_OBD does nothing and onDestroy starts the
     * daemon instead of stopping the service.
     */
    private boolean m_AsDaemon = false;
    
    private OBDProxy m_OBDProxy;
    /**
     * Keeps the device picker from opening twice; it is set when the click or MSG_INIT opens it
     * and cleared when its result arrives.
     */
    private boolean m_DeviceListShow = false;
    // 记录上个页面
    private String m_LastID = null;
    /**
     * One shared Toast that communicationToast reuses, so new text replaces the old toast instead
     * of stacking.
     */
    private Toast m_Toast = null;
    /**
     * Time when the communication toast was last shown; the success branch uses it to keep the
     * toast visible for at least 3000 ms.
     */
    private long m_Tick = 0L;
    /**
     * True until the first ACTION_COMMUNICATE_WITH_CAR after a connect, success or disconnect;
     * later broadcasts of that action count as failures.
     */
    private boolean m_FirstRun = true;
    /**
     * Counts repeated communicate broadcasts; every third one shows the fail-again text and the
     * count restarts from zero.
     */
    private int m_FailTimes = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {            
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main);
        
        // container for activity manager
        m_Container = (ViewGroup)findViewById(R.id.main_root);
        // 绑定点击事件
        findViewById(R.id.button_car_information).setOnClickListener(m_ClickListener);
        findViewById(R.id.button_car_examination).setOnClickListener(m_ClickListener);
        findViewById(R.id.button_car_setting).setOnClickListener(m_ClickListener);
        findViewById(R.id.bluetooth_click).setOnClickListener(m_ClickListener);
        // bind title view
        m_Title = (TextView)findViewById(R.id.titlebar_title);
        // Default title; runActivity replaces it to match the child it starts.
        m_Title.setText(R.string.car_info_title);
        m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // 程序是否作为守护进程运行
        m_AsDaemon = m_SharedPreferences.getBoolean(Constant.START_DAEMON_EXTRA, false);
        // saved instance states
        String _lastID = m_SharedPreferences.getString(Constant.EXTRA_LAST_ACTIVITY, null);
        // The launching intent's id is used only when preferences hold none, so a saved id wins.
        String _startID = getIntent().getStringExtra(Constant.EXTRA_LAST_ACTIVITY);
        if (_lastID == null) {
            _lastID = _startID;
        }
        // A null id or the info id opens the info child. Any other known id opens its child, and
        // the saved key is then removed so the restore happens once. For example, a saved
        // "SettingActivity" opens SettingActivity and clears the key. An unknown id opens nothing
        // but still clears the key.
        if (_lastID == null || _lastID.equals(CAR_INFO_ID)) {
            runActivity(CAR_INFO_ID, CarInfoActivity.class);
        } else {
            if (CAR_EXAM_ID.equals(_lastID)) {
                runActivity(CAR_EXAM_ID, CarExamActivity.class);
            } else if (CAR_SETTING_ID.equals(_lastID)){
                runActivity(CAR_SETTING_ID, SettingActivity.class);
            } else if (CAR_CHECK_FAULT_ID.equals(_lastID)) {
                runActivity(CAR_CHECK_FAULT_ID, FaultListActivity.class);
            }
            SharedPreferences.Editor _editor = m_SharedPreferences.edit();
            _editor.remove(Constant.EXTRA_LAST_ACTIVITY);
            _editor.commit();
        }

        // Both messages have the same delay and are handled in the order they were sent: init
        // first, then the version check. Cancelling the upgrade prompt sends MSG_INIT again, and
        // the m_Dialog guard turns that into a no-op.
        m_Handle.sendEmptyMessageDelayed(MSG_INIT, 500);
        m_Handle.sendEmptyMessageDelayed(MSG_VERSION_CONTROL, 500);
    }

    /**
     * Each tab starts its child only when a different child is current, so tapping the active tab
     * does nothing. The Bluetooth icon opens the device picker for a result unless it is already
     * open.
     */
    private View.OnClickListener m_ClickListener = new View.OnClickListener() {
        public void onClick(View v){
            // The current id is null before any child runs; the null checks below treat that as "a
            // different child is current".
            String _currentId = getLocalActivityManager().getCurrentId();
            switch (v.getId()) {
            // 点击蓝牙设置
            case R.id.bluetooth_click:
                if (m_DeviceListShow == false) {
                    Intent _intent = new Intent(ActivityContainer.this,
                            DeviceListDialog.class);
                    startActivityForResult(_intent, SELECT_DEVICE);
                    m_DeviceListShow = true;
                }
                break;
            case R.id.button_car_information: // 点击车辆信息
                if (_currentId == null
                        || _currentId.compareTo(CAR_INFO_ID) != 0) {
                    runActivity(CAR_INFO_ID, CarInfoActivity.class);
                }
                break;
            case R.id.button_car_examination: // 点击车辆检测
                if (_currentId == null
                        || _currentId.compareTo(CAR_EXAM_ID) != 0) {
                    runActivity(CAR_EXAM_ID, CarExamActivity.class);
                }
                break;
            case R.id.button_car_setting: // 点击设置
                if (_currentId == null
                        || _currentId.compareTo(CAR_SETTING_ID) != 0) {
                    runActivity(CAR_SETTING_ID, SettingActivity.class);
                }
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Shows or hides the shared communication toast. It sets the text, then uses reflection to get
     * the Toast's private "mTN" object and call its "hide" and, if asked, "show" methods directly,
     * so the toast can be hidden at any moment instead of after its duration. Calls with show
     * false and an empty string are how the rest of the class hides it. Any reflection failure is
     * only logged, and the new text stays set.
     */
    private void communicationToast(boolean show, String message) {
        if (m_Toast == null) {
            // The text given here is replaced by setText on the next line on every call.
            m_Toast = Toast.makeText(ActivityContainer.this, getString(R.string.communicate_with_car), Toast.LENGTH_SHORT);
        } 
        m_Toast.setText(message);
        try {
            Field _field = m_Toast.getClass().getDeclaredField("mTN");
            _field.setAccessible(true);
            Object _object = _field.get(m_Toast);
            // Hide always runs first, so a call with show true shows the new text again even if a
            // toast is already up.
            _object.getClass().getDeclaredMethod("hide").invoke(_object, (Object[])null);
            if (show == true) { 
                _object.getClass().getDeclaredMethod("show").invoke(_object, (Object[])null);
            }
        } catch (Exception e) {
            if (Debug == true) {
                Log.e(Tag, e.toString());
            }
        }
    }

    
    /**
     * Maps service and system broadcasts to UI updates. Bluetooth icon images are set directly,
     * while flashing, warnings and connect requests go through m_Handle.
     */
    private final BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String _action = intent.getAction();
            if (Constant.ACTION_BLUETOOTH_CONNECTED.equals(_action)) { 
                // 连接蓝牙成功, 进行初始化配置
                if (m_SharedPreferences.getBoolean(Constant.inited, false) == false) {
                    initCar();  
                }
                m_Handle.sendEmptyMessage(MSG_STOP_FLASH);
                ((ImageView)findViewById(R.id.bluetooth_button)).setImageResource(R.drawable.bluetooth_enable);
            } else if (Constant.ACTION_COMMUNICATE_WITH_CAR_SUCCESS.equals(_action)) {
                // On success the 3 s minimum display time is enforced. For example, if success
                // arrives 1200 ms after m_Tick, MSG_DISMISS_TOAST is posted after 1800 ms; at 3000
                // ms or later the toast hides at once.
                m_FirstRun = true; 
                long _s = System.currentTimeMillis() - m_Tick;
                if (_s < 3000) {
                    m_Handle.sendEmptyMessageDelayed(MSG_DISMISS_TOAST, 3000 - _s);
                } else {
                    communicationToast(false, "");
                }
            } else if (Constant.ACTION_COMMUNICATE_WITH_CAR.equals(_action)) {
                // The first communicate broadcast shows the toast and starts the clock. Later ones
                // increment m_FailTimes, and on the third the fail-again text is shown, the count
                // resets and the 3 s clock restarts.
                if (m_FirstRun == true) {
                    communicationToast(true, getString(R.string.communicate_with_car));
                    m_Tick = System.currentTimeMillis();
                    m_FirstRun = false; 
                } else {
                    ++m_FailTimes;
                    if (m_FailTimes >= 3) {
                        communicationToast(true, getString(R.string.communicate_fail_again));
                        m_FailTimes = 0;
                        m_Tick = System.currentTimeMillis();
                    }
                }
            } else if (Constant.ACTION_BLUETOOTH_DISCONNECTED.equals(_action)) {
                // 连接断开
                m_FirstRun = true;
                communicationToast(false, "");
                m_Handle.sendEmptyMessage(MSG_STOP_FLASH);
                ((ImageView)findViewById(R.id.bluetooth_button)).setImageResource(R.drawable.bluetooth_disable);
            } else if (Constant.ACTION_BLUETOOTH_COMMUNICATING.equals(_action)) {
                // 正在通讯
                ((ImageView)findViewById(R.id.bluetooth_button)).setImageResource(R.drawable.bluetooth_working);
                // Starts the icon flashing: after 400 ms the first MSG_FLASH_SIGN hides the icon,
                // and the handler keeps toggling it until MSG_STOP_FLASH arrives.
                Message _msg = m_Handle.obtainMessage();
                _msg.what = MSG_FLASH_SIGN;
                _msg.obj = new Boolean(false);
                m_Handle.sendMessageDelayed(_msg, 400);
            }  else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(_action)) {
                // connect to device if bluetooth has been paired.
                int _state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                BluetoothDevice _device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Connects only when the newly bonded device is the stored one. With no stored
                // device, the default "no" cannot match a real address, so nothing happens.
                if (_device.getAddress().compareTo(m_SharedPreferences.getString(Constant.device, "no")) == 0 && _state == BluetoothDevice.BOND_BONDED) {
                    Message _msg = m_Handle.obtainMessage();
                    _msg.what = MSG_CONNECT_OBD;
                    _msg.obj = _device.getAddress();
                    m_Handle.sendMessage(_msg);
                    if (Debug == true) {
                        Log.e(Tag, " state change bonded.");
                    }
                }
            } else if (Constant.ACTION_PROTECT_WARN.equals(_action)){
                // 车辆保护告警
                String _string = intent.getStringExtra(Constant.PROTECT_WARN_EXTRA);
                if (_string != null) {
                    Message _msg = m_Handle.obtainMessage();
                    _msg.what = MSG_SHOW_PROTECT_WARN;
                    _msg.obj = _string;
                    // arg1 carries the PROTECT_DIALOG_DISMISS extra, default 0; a value of 1 asks
                    // to close the dialog for this message rather than show it.
                    _msg.arg1 = intent.getIntExtra(Constant.PROTECT_DIALOG_DISMISS, 0);
                    m_Handle.sendMessage(_msg);
                }
            }
        }
    };
    
    // 初始化完毕后进行相关配置
    private Handler m_Handle = new Handler() {
        @SuppressLint("ShowToast")
        @Override
        public void handleMessage(Message msg){
            // Every message runs on the main thread, so the branches below may touch views and
            // dialogs directly.
            switch(msg.what) {
            case MSG_INIT:  // 初始化消息触发
                if (m_Dialog != null) {
                    // init has run already: its receiver stays registered once
                    break;
                }
                // Cleared so the next communicationToast call builds a fresh Toast.
                m_Toast = null;
                ((App)getApplication()).stopDaemon();
                // With no stored address the device picker opens. A bonded device is connected
                // through MSG_CONNECT_OBD. An unbonded one reopens the picker unless it is already
                // open. While the device is still bonding nothing happens, and the bond-state
                // broadcast does the connect later.
                String _device = m_SharedPreferences.getString(Constant.device, null);
                if (_device == null) {
                    Intent _intent = new Intent(ActivityContainer.this, DeviceListDialog.class);
                    startActivityForResult(_intent, SELECT_DEVICE);
                } else {
                    // 直接连接设备
                    try {
                        BluetoothDevice _bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(_device);
                        if (_bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            Message _msg = obtainMessage();
                            _msg.what = MSG_CONNECT_OBD;
                            _msg.obj = _device;
                            sendMessage(_msg);
                        } else if (_bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE && m_DeviceListShow == false) {
                            Intent _intent = new Intent(ActivityContainer.this, DeviceListDialog.class);
                            startActivityForResult(_intent, SELECT_DEVICE);
                            m_DeviceListShow = true; 
                        }
                    } catch (IllegalArgumentException e) {
                        
                    }
                }
                
                // Built once with only a title and a dismiss button; each warning sets the message
                // text before showing it.
                if (m_Dialog == null) {
                    m_Dialog = new AlertDialog.Builder(ActivityContainer.this)
                    .setTitle(R.string.protect_warn_title)
                    .setNegativeButton(R.string.dismiss_dialog, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        } 
                    })
                    .create();
                }
                // The receiver is registered only here, after m_Dialog exists; onDestroy
                // unregisters it.
                IntentFilter _filter = new IntentFilter(Constant.ACTION_BLUETOOTH_CONNECTED);
                _filter.addAction(Constant.ACTION_BLUETOOTH_DISCONNECTED);
                _filter.addAction(Constant.ACTION_BLUETOOTH_COMMUNICATING);
                _filter.addAction(Constant.ACTION_PROTECT_WARN);
                _filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                _filter.addAction(Constant.ACTION_COMMUNICATE_WITH_CAR);
                _filter.addAction(Constant.ACTION_COMMUNICATE_WITH_CAR_SUCCESS);
                registerReceiver(m_Receiver, _filter);
                // Coming back from daemon mode, the connection already exists, so the app sends
                // itself connected and communicating broadcasts. These set the icon and toast
                // without waiting for the service, and may also open the car setup dialog.
                if (m_AsDaemon == true) {
                    // 如果在蓝牙后台服务里，广播蓝牙已经连接和车辆在连接
                    Intent _daemon = new Intent(Constant.ACTION_BLUETOOTH_CONNECTED);
                    sendBroadcast(_daemon);
                    _daemon = new Intent(Constant.ACTION_COMMUNICATE_WITH_CAR);
                    sendBroadcast(_daemon);
                }
                if (AudioPlayer.getInstance() != null) {
                    m_SoundId = AudioPlayer.getInstance().load(R.raw.alarm);
                }
                // Drops any MSG_INIT still queued, such as one posted by the upgrade prompt's
                // cancel button.
                removeMessages(MSG_INIT);
                break;
            case MSG_CONNECT_OBD:
                // In daemon mode the service is already connected, so nothing is done. Otherwise
                // OBDService is stopped and restarted with the CONNECT command and the address in
                // the message. "pause_obdinfo" is added when the info child is not current.
                if (m_AsDaemon == false && msg.obj != null) {
                    stopService(new Intent(getApplication(), OBDService.class));
                    Intent _intent = new Intent(getApplication(), OBDService.class);  
                    _intent.putExtra(Constant.SERVICE_COMMAND_EXTRA, OBDService.CONNECT);
                    _intent.putExtra(Constant.device, (String)msg.obj);
                    if (getLocalActivityManager().getCurrentId().compareTo(CAR_INFO_ID) != 0) {
                        _intent.putExtra("pause_obdinfo", true);
                    }
                    startService(_intent);
                }
                break;
            case MSG_VERSION_CONTROL:
                // Compares the published version with the stored VERSION_EXTRA, or "V1.0" if none,
                // and shows the upgrade prompt when the current one is not the latest.
                m_VersionObject = ((App)getApplication()).getNewVersion();
                SharedPreferences _defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ActivityContainer.this);
                String _currentVersion = _defaultSharedPreferences.getString(Constant.VERSION_EXTRA, "V1.0");
                try {
                    if (m_VersionObject != null && !VersionControl.currentIsLatest(m_VersionObject.getString("version"), _currentVersion)) {
                        showUpgradePrompt();
                    } 
                } catch (JSONException e) {
                   //版本控制加载失败,不影响程序运行,设置对象为空
                    m_VersionObject = null;
                }
                
                break;
            case MSG_DOWNLOAD_RESULT:
                // A null path means the download failed, so a toast is shown. Otherwise the
                // package installer opens on the file. m_AsDaemon is cleared so onDestroy stops
                // the service and Bluetooth, and the activity finishes.
                String _apkPath = (String)msg.obj;
                if (_apkPath == null) {
                    Toast.makeText(ActivityContainer.this, getString(R.string.upgrade_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Intent _intent = new Intent(Intent.ACTION_VIEW);
                    _intent.setDataAndType(Uri.fromFile(new File(_apkPath)), "application/vnd.android.package-archive");
                    startActivity(_intent);
                    m_AsDaemon = false;
                    finish();
                }
                break;
            case MSG_SHOW_PAIR:
                // Opens the system Bluetooth settings so the user can pair the chosen device.
                Intent _intent2 = new Intent("android.settings.BLUETOOTH_SETTINGS");
                startActivity(_intent2);
                break;
            case MSG_SHOW_PROTECT_WARN:
                // With arg1 == 1, the dialog closes only if it is showing this same message; a
                // different warning stays up. Otherwise, the same message already showing is
                // ignored so the alarm does not replay. A new message replaces the old text, shows
                // the dialog and plays the alarm.
                if (m_Dialog != null) {
                    removeMessages(MSG_DISMISS_WARN);
                    String _string = (String)msg.obj;
                    if (msg.arg1 == 1) {
                        if (m_WarnMessage.compareTo(_string) == 0 && m_Dialog.isShowing() == true) {
                            m_Dialog.dismiss();
                        }
                    } else {
                        if (m_WarnMessage.compareTo(_string) == 0 && m_Dialog.isShowing() == true) {
                            break;
                        }
                        if (m_Dialog.isShowing() == true) {
                            m_Dialog.dismiss();
                        }
                        m_WarnMessage = _string;
                        m_Dialog.setMessage(m_WarnMessage);
                        m_Dialog.show();
                        if (AudioPlayer.getInstance() != null) {
                            AudioPlayer.getInstance().play(m_SoundId);
                        }
                    }
                }
                break;
            case MSG_ON_BACK_PRESS:
                doBackPress();
                break;
            case MSG_FLASH_SIGN:
                // Clearing pending flashes first keeps a single toggle chain. Each message flips
                // visibility and schedules the opposite value 400 ms later: false hides the icon,
                // then true shows it, and so on.
                removeMessages(MSG_FLASH_SIGN);
                boolean _visible = (Boolean)msg.obj;
                findViewById(R.id.bluetooth_button).setVisibility(_visible ? View.VISIBLE : View.INVISIBLE);
                Message _msg = obtainMessage();
                _msg.what = MSG_FLASH_SIGN;
                _msg.obj = new Boolean(!_visible);
                sendMessageDelayed(_msg, 400);
                break;
            case MSG_STOP_FLASH:
                // Ends the toggle chain and leaves the icon visible whatever state it was in.
                removeMessages(MSG_FLASH_SIGN);
                findViewById(R.id.bluetooth_button).setVisibility(View.VISIBLE);
                break;
            case MSG_DISMISS_TOAST:
                // Delayed hide posted by the success branch once the 3 s minimum has passed.
                communicationToast(false, "");
            }
        }
    };

    /**
     * 升级提示对话框
     */
    public void showUpgradePrompt() {
        // Builds the dialog and its listeners once. The upgrade button downloads through
        // App.downloadNewVersion, which reports back to m_Handle with MSG_DOWNLOAD_RESULT; cancel
        // posts MSG_INIT. The prompt text is rebuilt with the new version on every call, and a
        // showing dialog is dismissed and shown again. A missing "version" key means the prompt is
        // not shown.
        try {
            if (m_UpgradePromptDialog == null) {
                m_UpgradePromptDialog = new UpgradePromptDialog(this);
                m_UpgradePromptDialog.setOnUpgradeClickListener(new View.OnClickListener() {//下载新版本操作
                    @Override
                    public void onClick(View v) {
                        try {
                            // The download prefix follows the device language. For example,
                            // language "zh" gives UPGRADE_PREFIX_CN plus the "uri" value, and any
                            // other language gives UPGRADE_PREFIX_EN plus the same value.
                            String _uri = "zh".compareTo(Locale.getDefault().getLanguage()) == 0 ? 
                                    Constant.UPGRADE_PREFIX_CN + m_VersionObject.getString("uri") : 
                                    Constant.UPGRADE_PREFIX_EN + m_VersionObject.getString("uri");
                            ((App)getApplication()).downloadNewVersion(ActivityContainer.this, _uri, m_VersionObject.getString("version"), m_Handle, MSG_DOWNLOAD_RESULT);
                        } catch (JSONException e) {
                            
                        }
                    }
                });
                m_UpgradePromptDialog.setOnCancelClickListener(new View.OnClickListener() {//放弃此次更新
                    @Override
                    public void onClick(View v) {
                        // Lets startup continue; if init already ran, the m_Dialog guard makes
                        // this do nothing.
                        m_Handle.sendEmptyMessage(MSG_INIT);
                    }
                });
            }
            m_UpgradePromptDialog.setPrompt(new StringBuilder(getString(R.string.upgrade_prompt_text1))
                .append(" ").append(m_VersionObject.getString("version"))
                .append(" ").append(getString(R.string.upgrade_prompt_text2)).toString());
            if (m_UpgradePromptDialog.isShowing()) {
                m_UpgradePromptDialog.dismiss();
            }
            m_UpgradePromptDialog.show();
        } catch (JSONException e) {
            
        }
    }

    @Override
    protected void runActivity(String id, Class<?> activity) {
        // The previous child id is recorded before switching so backToRecent can return to it. The
        // title then follows the new id. The exam result shares the exam title, and an unknown id
        // leaves the title unchanged.
        m_LastID = getLocalActivityManager().getCurrentId();
        super.runActivity(id, activity);
        // 设置标题
        if (id.compareTo(CAR_INFO_ID) == 0) {
            m_Title.setText(R.string.car_info_title);
        } else if (id.compareTo(CAR_EXAM_ID) == 0 || id.compareTo(EXAMINE_RESULT_ID) == 0) {
            m_Title.setText(R.string.car_exam_title);
        } else if (id.compareTo(CAR_SETTING_ID) == 0) {
            m_Title.setText(R.string.setting_title);
        } else if (id.compareTo(CAR_CHECK_FAULT_ID) == 0) {
        	m_Title.setText(R.string.check_fault_title);
        }
    }
    
    @Override
    protected void runActivity(String id, Intent intent) {
        // This overload records the previous id the same way but never changes the title.
        m_LastID = getLocalActivityManager().getCurrentId();
        super.runActivity(id, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fault list and exam result are not saved, so preferences keep the last tab-level
        // child and a restart opens that one.
        if (getLocalActivityManager().getCurrentId().equals(CAR_CHECK_FAULT_ID) || getLocalActivityManager().getCurrentId().equals(EXAMINE_RESULT_ID)) {
            return;
        }
        SharedPreferences.Editor _editor = m_SharedPreferences.edit();
        // commit writes synchronously, so the id is on disk before the activity can be killed.
        _editor.putString(Constant.EXTRA_LAST_ACTIVITY, getLocalActivityManager().getCurrentId());
        _editor.commit();
    }
    
    /**
     * Returns to the child that was current before the last switch, or to the info child when none
     * was recorded. An id not listed here starts nothing.
     */
    private void backToRecent() {
        if (m_LastID != null) {
            if (m_LastID.equals(CAR_EXAM_ID)) {
                runActivity(m_LastID, CarExamActivity.class);
            } else if (m_LastID.equals(CAR_INFO_ID)) {
                runActivity(m_LastID, CarInfoActivity.class);
            } else if (m_LastID.equals(CAR_SETTING_ID)) {
                runActivity(m_LastID, SettingActivity.class);
            } else if (m_LastID.equals(EXAMINE_RESULT_ID)) {
                runActivity(m_LastID, ExamineResultActivity.class);
            } else if (m_LastID.equals(CAR_CHECK_FAULT_ID)) {
                runActivity(m_LastID, FaultListActivity.class);
            }
        } else {
            runActivity(CAR_INFO_ID, CarInfoActivity.class);
        }
    }
    
    private void doBackPress() {
        // The fault list returns to the previous child and the exam result returns to the exam.
        // Only the other children lead to the exit dialogs.
        if (getLocalActivityManager().getCurrentId().equals(CAR_CHECK_FAULT_ID)) {
            backToRecent();
        } else if (getLocalActivityManager().getCurrentId().equals(EXAMINE_RESULT_ID)) {
            runActivity(CAR_EXAM_ID, CarExamActivity.class);
        } else {
            if (OBDCarInfo.getInstance() != null) {
                // The protecting state decides the dialog. Yes keeps m_AsDaemon true and finishes,
                // so onDestroy starts the daemon. No clears it, so the service stops and Bluetooth
                // turns off. The negative button leaves everything as it is.
                m_AsDaemon = OBDCarInfo.getInstance().isProtecting();
            }
            if (m_AsDaemon == true) {
                AlertDialog.Builder _builder = new AlertDialog.Builder(ActivityContainer.this);  
                _builder.setTitle(getString(R.string.protect_warn_title))  
                       .setMessage(getString(R.string.start_protect_daemon))  
                       .setPositiveButton(getString(R.string.dialog_button_positive_yes), new DialogInterface.OnClickListener() {  
                        
                            @Override  
                            public void onClick(DialogInterface dialog, int which) {  
                                SharedPreferences.Editor _editor = m_SharedPreferences.edit();
                                // Every exit path removes the saved child id, so the next launch
                                // starts on the info child.
                                _editor.remove(Constant.EXTRA_LAST_ACTIVITY);
                                _editor.commit();
                                ActivityContainer.this.finish();
                            }  
                       }).setNegativeButton(R.string.dialog_button_negative,  
                             new DialogInterface.OnClickListener() {  
                                 public void onClick(DialogInterface dialog,  
                                         int which) { 
                                     // do nothing
                                 }  
                             }).setNeutralButton(getString(R.string.dialog_button_positive_no),  
                                    new DialogInterface.OnClickListener() {  
                                        public void onClick(DialogInterface dialog,  
                                                int which) {
                                            m_AsDaemon = false;
                                            SharedPreferences.Editor _editor = m_SharedPreferences.edit();
                                            _editor.remove(Constant.EXTRA_LAST_ACTIVITY);
                                            _editor.commit();
                                            ActivityContainer.this.finish();
                                        }  
                                    }).show(); 
            } else {
                // Without protection, a plain confirm dialog either finishes the activity or does
                // nothing.
                new AlertDialog.Builder(ActivityContainer.this).setTitle(getString(R.string.dialog_title_hint))
                .setMessage(getString(R.string.dialog_exit_hint))
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences.Editor _editor = m_SharedPreferences.edit();
                        _editor.remove(Constant.EXTRA_LAST_ACTIVITY);
                        _editor.commit();
                        ActivityContainer.this.finish();
                    }  
                }).setNegativeButton(getString(R.string.dialog_button_negative),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }

                }).show();
            }
        }
    }
    
    public void onBackPressed() {
        if(Debug == true) {
            Log.e(Tag, " check back pressed..................");
        }
        // The system back key and MSG_ON_BACK_PRESS share the same routing in doBackPress.
        doBackPress();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Debug == true) {
            Log.e(Tag, " on activity result.");
        }
        switch(requestCode) {
        // _address is the stored device. _address1 is the picked one, upper-cased because
        // checkBluetoothAddress accepts only uppercase hex, and saved only when valid. For
        // example, with nothing stored, a bonded "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF",
        // is saved and connected. An unbonded pick opens pairing. Re-picking the same bonded
        // device sends no connect.
        case SELECT_DEVICE:
            m_DeviceListShow = false;
            String _address = m_SharedPreferences.getString(Constant.device, null);
            String _address1 = _address;
            if (resultCode == RESULT_OK)  {
                _address1 = data.getStringExtra(Constant.device).toUpperCase();
                if (BluetoothAdapter.checkBluetoothAddress(_address1) == true) {
                    SharedPreferences.Editor _editor = m_SharedPreferences.edit();
                    _editor.putString(Constant.device, _address1);
                    _editor.commit();
                }
            }
            try {
                // A malformed address makes getRemoteDevice throw IllegalArgumentException, which
                // is swallowed, so nothing else happens.
                BluetoothDevice _device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(_address1);
                if (_device.getBondState() == BluetoothDevice.BOND_NONE) {
                    m_Handle.sendEmptyMessage(MSG_SHOW_PAIR);
                } else if (_device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (_address == null || !_address.equals(_address1)) {
                        Message _msg = m_Handle.obtainMessage();
                        _msg.what = MSG_CONNECT_OBD;
                        _msg.obj = _address1;
                        m_Handle.sendMessage(_msg);
                    }
                }
            } catch (IllegalArgumentException e) {
                
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        // Children ask the container for actions by starting intents. The car setup dialog and the
        // exam result and fault list children are handled inside this group. Protector start and
        // stop intents are dropped, and everything else goes to the superclass.
        if (Constant.ACTION_INIT_CAR.equals(intent.getAction())) {
            initCar();
        } else if (Constant.ACTION_EXAMINE_RESULT.equals(intent.getAction())) {
        	runActivity(EXAMINE_RESULT_ID, ExamineResultActivity.class);
        } else if (Constant.ACTION_CHECK_FAULT.equals(intent.getAction())) {
        	runActivity(CAR_CHECK_FAULT_ID, FaultListActivity.class);
        } else if (Constant.ACTION_START_PROTECTOR.equals(intent.getAction()) || Constant.ACTION_STOP_PROTECTOR.equals(intent.getAction())) {
            // do nothing
        } else {
            super.startActivityFromChild(child, intent, requestCode);
        }
    }
    
    private void initCar() {
        // Reuses one dialog, so repeated connects show the same instance.
        if (m_InitDialog == null) {
            m_InitDialog = new InitCarDialog(ActivityContainer.this);
        }
        m_InitDialog.show();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Proxy and fault detector follow this activity's visibility, resuming here and pausing in
        // onPause.
        if (m_OBDProxy != null) {
            m_OBDProxy.resume();
        }
        if (FaultDetector.getInstance() != null) {
            FaultDetector.getInstance().resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (FaultDetector.getInstance() != null) {
            FaultDetector.getInstance().pause();
        }
        if (m_OBDProxy != null) {
            m_OBDProxy.pause();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Teardown order: hide the toast, close the setup dialog, unregister the receiver, persist
        // m_AsDaemon for the next onCreate, then keep or stop the background work. Last, pending
        // handler messages are removed.
        if (Debug == true) {
            Log.e(Tag, " exit!!!!!!!!!!!!!!");
        }
        if (m_Toast != null) { 
            communicationToast(false, ""); 
        }
        if (m_InitDialog != null && m_InitDialog.isShowing() == true) {
            m_InitDialog.dismiss();
            m_InitDialog = null;
        }
        try {
            // Unregistering throws IllegalArgumentException when MSG_INIT never ran, for example
            // when the activity closes within the first 500 ms; the exception is ignored.
            unregisterReceiver(m_Receiver);
        } catch (IllegalArgumentException e) {
            
        }
        if (m_OBDProxy != null) {
            m_OBDProxy.destroy();
        }
        SharedPreferences.Editor _editor = m_SharedPreferences.edit();
        _editor.putBoolean(Constant.START_DAEMON_EXTRA, m_AsDaemon);
        _editor.commit();
        if (m_AsDaemon == true) {
            ((App)getApplication()).startDaemon(m_SharedPreferences.getString(Constant.device, null));
            // onPause already paused the fault detector and OBDCarInfo is resumed too, so both
            // keep working while the daemon runs without this screen.
            if (FaultDetector.getInstance() != null) {
                FaultDetector.getInstance().resume();
            }
            if (OBDCarInfo.getInstance() != null) {
                OBDCarInfo.getInstance().resume();
            }
        } else {
            // Without the daemon, the OBD service stops and Bluetooth is switched off only if it
            // is currently on.
            stopService(new Intent(getApplication(), OBDService.class)); 
            BluetoothAdapter _adapter = BluetoothAdapter.getDefaultAdapter();
            if (_adapter != null && _adapter.getState() == BluetoothAdapter.STATE_ON) {
                _adapter.disable();
            }
        }
        m_Handle.removeMessages(MSG_CONNECT_OBD);
        m_Handle.removeMessages(MSG_SHOW_PROTECT_WARN);
        m_Handle.removeMessages(MSG_FLASH_SIGN);
        m_Handle.removeMessages(MSG_INIT);
        m_Handle.removeMessages(MSG_VERSION_CONTROL);
        if (m_Dialog != null && m_Dialog.isShowing()) {
            m_Dialog.dismiss();
        }
        super.onDestroy();
    }
}
