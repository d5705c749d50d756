/*
 * Gathers in one class the intent action strings, intent extra keys, thresholds, intervals,
 * display indices, stored-setting keys, feedback mail settings, upgrade URLs and protocol codes
 * that the rest of the app shares. Every member is a public static final field read directly, so
 * no instance or setup call is needed. The upgrade prefixes and URLs are read from a system
 * property when the class is first loaded.
 */
package selnetra.uuaid;

/**
 * Shared intent actions, extra keys, thresholds and timings. Every field is a compile-time
 * constant except DevID, COMMON_FAULT_XML and the upgrade prefixes and URLs.
 */
public final class Constant {
	/**
	 * Each action is a full package-qualified string used as an intent action; starting an
	 * activity with one, as ExamineResultActivity does with ACTION_CHECK_FAULT, needs a component
	 * whose intent filter declares the same string.
	 */
	public static final String ACTION_BLUETOOTH_CONNECTED = "selnetra.uuaid.action.BLUETOOTH_CONNECTED";
	public static final String ACTION_BLUETOOTH_COMMUNICATING = "selnetra.uuaid.action.BLUETOOTH_COMMUNICATING";
	public static final String ACTION_BLUETOOTH_DISCONNECTED = "selnetra.uuaid.action.BLUETOOTH_DISCONNECTED";
	public static final String ACTION_COMMUNICATE_WITH_CAR_SUCCESS = "selnetra.uuaid.action.COMMUNICATE_WITH_CAR_SUCCESS";
	public static final String ACTION_START_PROTECTOR = "selnetra.uuaid.action.START_PROTECTOR";
	public static final String ACTION_PROTECT_WARN = "selnetra.uuaid.action.PROTECT_WARN";
	public static final String ACTION_CHECK_FAULT = "selnetra.uuaid.action.CHECK_FAULT";
	public static final String ACTION_START_INSPECTION = "selnetra.uuaid.action.START_INSPECTION";
	public static final String ACTION_EXAMINE_RESULT = "selnetra.uuaid.action.EXAMINE_RESULT";
	public static final String ACTION_VERSION_CONTROL = "selnetra.uuaid.action.VERSION_CONTROL";
	public static final String ACTION_INIT_CAR = "selnetra.uuaid.action.INIT_CAR";
	public static final String ACTION_BLUETOOTH_PAIRERROR = "selnetra.uuaid.action.PAIR_ERROR";
	public static final String ACTION_BLUETOOTH_PAIRSUCCESS = "selnetra.uuaid.action.PAIR_SUCCESS";
	public static final String ACTION_REFRESH_DATA = "selnetra.uuaid.action.REFRESH_DATA";
	public static final String ACTION_CHECK_ENV = "selnetra.uuaid.action.CHECK_ENV";
	public static final String ACTION_COMMUNICATE_WITH_CAR = "selnetra.uuaid.action.COMMUNICATE_WITH_CAR";
	public static final String ACTION_STOP_PROTECTOR = "selnetra.uuaid.action.STOP_PROTECTOR";
	public static final String ACTION_STOP_INSPECTION = "selnetra.uuaid.action.STOP_INSPECTION";
	public static final String ACTION_INSPECTION_COMPLETE = "selnetra.uuaid.action.INSPECTION_COMPLETE";
	public static final String ACTION_INSPECTION_INCOMPLETE = "selnetra.uuaid.action.INSPECTION_INCOMPLETE";
	public static final String RECEIVE_FAULT_WARN = "selnetra.uuaid.action.FAULT_WARN";
	
	/**
	 * Keys for intent extras; sender and receiver must use the same key string for a value to be
	 * found.
	 */
	public static final String EXTRA_LAST_ACTIVITY = "lastActivity";
	public static final String EXTRA_LANGUAGE = "language";
	public static final String PROTECT_WARN_EXTRA = "protect_warn_message";
	public static final String S_VERSION_EXTRA = "s_version";
	public static final String H_VERSION_EXTRA = "h_version";
	public static final String VERSION_EXTRA = "version";
	public static final String INSPECT_SYSTEM_EXTRA = "inspect_system";
	public static final String INSPECT_ITEM_EXTRA = "inspect_item";
	public static final String INSPECT_SCORE_EXTRA = "inspect_score";
	public static final String OCPHK_EXTRA = "ocphk";
	public static final String PROTECT_DIALOG_DISMISS = "protect_dialog_dismiss";
	public static final String START_DAEMON_EXTRA = "start_daemon";
	public static final String SERVICE_COMMAND_EXTRA = "service_command";
	
	/**
	 * Thresholds are floats except ETC_THRESHOLD, so RPM_THRESHOLD's 4500 is stored as 4500.0f.
	 */
	public static final float ACCELERATION_THRESHOLD = 0.35f;
	public static final float RPM_THRESHOLD = 4500;
	public static final float BRAKE_THRESHOLD = 0.5f;
	public static final float TIREDNESS_THRESHOLD = 3f;
	public static final float VSS_THRESHOLD = 120;
	public static final float BP_THRESHOLD = 10;
	public static final int ETC_THRESHOLD = 98;
	/**
	 * The product 15 * 60 * 1000 = 900000 is computed in int and then widened to long; it fits
	 * well within int range.
	 */
	public static final long IDLE_THRESHOLD = 15 * 60 * 1000;
	/**
	 * Interval values are in milliseconds, and the numeric suffix gives seconds: 2000 ms is 2 s,
	 * and 60 * 1000 ms is 60 s.
	 */
	public static final long PROTECT_INTERVAL_2 =  2000;
	public static final long PROTECT_INTERVAL_60 =  60 * 1000;
	public static final long DETECT_FAULT_INTERVAL_3 = 3 * 1000;
	
	/**
	 * Scores below LOW_SCORE and at or above HIGH_SCORE mark the two ends of a 60 to 80 band.
	 */
	public static final int LOW_SCORE = 60;
	public static final int HIGH_SCORE = 80;
	/**
	 * Display indices run 0 to 9 with no gaps or repeats, so they can serve as positions in an
	 * array of ten.
	 */
	public static final int DISPLAY_ETC = 0;
	public static final int DISPLAY_RPM = 1;
	public static final int DISPLAY_VSS = 2;
	public static final int DISPLAY_LOAD_PCT = 3;
	public static final int DISPLAY_BP = 4;
	public static final int DISPLAY_OCPUK = 5;
	public static final int DISPLAY_FAULT_COUNT = 6;
	public static final int DISPLAY_MAF = 7;
	public static final int DISPLAY_MAP = 8;
	public static final int DISPLAY_IAT = 9;
	
	public static final int LENGTH_OBDCOMMAND_WITHOUT_DATA = 30;
	public static final int DEFAULT_BUFFER_LEN = 1024;
	
	/**
	 * Extra keys for a data refresh: a type plus up to two values.
	 */
	public static final String DATA_TYPE = "refresh_data_type";
	public static final String DATA_VALUE1 = "value1";
	public static final String DATA_VALUE2 = "value2";
	
	public static final String CHECK_ENV = "check_env";

	/**
	 * File name and key strings for stored car settings, such as the Bluetooth device, fuel type,
	 * engine capacity and car type.
	 */
	public static final String CarType_Xml = "car_type.xml";
	public static final String device = "bluetooth_device";
	public static final String fuel_type = "fuel_type";
	public static final String engine_capacity = "engine_capacity";
	public static final String car_type = "car_type";
	public static final String inited = "inited";
	
	/**
	 * Mail server names, recipient and subject for feedback messages.
	 */
	public static final String Smtp_Server = "mail.vendor.example";
	public static final String Pop_Server = "mail.vendor.example";
	public static final String Email_To = "feedback@vendor.example";
	public static final String Email_Subject = "UUAID feedback";
	/**
	 * Timings in milliseconds: heartbeat 10000, default response limit 5000, response limit on
	 * entering a system 90000, and protect sampling 1000.
	 */
	public static final long DEFAULT_HEARTBEAT_INTERVAL_10 = 10 * 1000;
	public static final long DEFAULT_MAX_RESPONSE_TIME_5 = 5 * 1000;
	public static final long ENTER_SYSTEM_MAX_RESPONSE_TIME_90 = 90 * 1000;
	public static final long PROTECT_SAMPLE_INTERVAL_1 = 1 * 1000;
	/**
	 * The final keyword fixes only the array reference; any code can write its 20 bytes, and all
	 * users share that one array.
	 */
	public static final byte[] DevID = new byte[20];
	
	/**
	 * The system property uuaid.upgrade.prefix, when set, points both prefixes at another server.
	 */
	public static final String UPGRADE_PREFIX_CN = System.getProperty("uuaid.upgrade.prefix", "http://203.0.113.10:8008");
	/**
	 * Both prefixes read the same property, so once it is set they become identical; when it is
	 * unset, the two defaults differ only in port.
	 */
	public static final String UPGRADE_PREFIX_EN = System.getProperty("uuaid.upgrade.prefix", "http://203.0.113.10:8001");
	/**
	 * These URLs are built once, during class initialisation, so the property has to be set before
	 * Constant is first touched.
	 */
	public static final String Upgrade_URL_CN = UPGRADE_PREFIX_CN + "/orange_net_api.ashx";
	public static final String Upgrade_URL_EN = UPGRADE_PREFIX_EN + "/orange_net_api.ashx";
	public static final String Download_Path = "/UUAID";
	
	/**
	 * This is a resource id, not text; callers must resolve it, for example with getString, to get
	 * the string.
	 */
	public static final int COMMON_FAULT_XML = R.string.common_xml;
	
	/**
	 * Protocol codes are chars from 0 to 6, where 0 means no protocol is chosen.
	 */
	public static final char PROTOCOL_NONE = 0;
	public static final char PT_KWP = 1;
	public static final char PT_ISO = 2;
	public static final char PT_VPW = 3;
	public static final char PT_PWM = 4;
	public static final char PT_CAN = 5;
	public static final char PT_EXTCAN = 6;
}
