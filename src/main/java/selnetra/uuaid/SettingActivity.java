/*
 * Shows and stores the user's car settings, and offers an upgrade check and a feedback mail.
 * Settings are read from the default SharedPreferences in onResume and written back in onPause,
 * where the inited flag is also set from the engine capacity and fuel type. Button work is routed
 * through m_Handle: the upgrade button posts MSG_GET_VERSION, whose result fills m_JSONObject and
 * the underlined version text. Tapping that text starts a download, which comes back as
 * MSG_DOWNLOAD_RESULT and opens the package installer. The mail button checks the fields and posts
 * MSG_SEND_EMAIL, which sends on a worker thread and reports back with MSG_EMAIL_RESULT.
 */
package selnetra.uuaid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import selnetra.uuaid.component.KeyValue;
import selnetra.uuaid.component.Mail;
import selnetra.uuaid.component.Utils;
import selnetra.uuaid.component.VersionControl;
import selnetra.uuaid.ui.CustomSpinner;
import selnetra.uuaid.xml.XmlParser;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity {

	private static final boolean Debug = true;
	private static final String Tag = "SettingActivity";

	/**
	 * Bundle keys carrying the sender address and mail body from the click listener to the
	 * MSG_SEND_EMAIL case.
	 */
	private static final String Extra_Content = "content";
	private static final String Extra_Sender = "sender";

	/**
	 * Message codes 0 to 3 for m_Handle. MSG_DOWNLOAD_RESULT is also passed to downloadNewVersion
	 * as the code for its reply.
	 */
	private static final int MSG_GET_VERSION = 0;
	private static final int MSG_DOWNLOAD_RESULT = MSG_GET_VERSION + 1;
	private static final int MSG_SEND_EMAIL = MSG_DOWNLOAD_RESULT + 1;
	private static final int MSG_EMAIL_RESULT = MSG_SEND_EMAIL + 1;

	private SharedPreferences m_SharedPreferences;
	private EditText m_EmailContent, m_Sender;
	private TextView m_Version, m_HardwareVersion, m_UpgradeProcess;
	private TextView m_UpgradeVersion, m_SendingEmail;
	private Button m_Upgrade, m_SendEmail;
	private String m_Language = Locale.getDefault().getLanguage();
	/**
	 * JSON of the newer version, read for its "version" and "uri" fields. It is non-null only
	 * while an upgrade is on offer, and the version text's click downloads only then.
	 */
	private JSONObject m_JSONObject;

	/**
	 * The handler is created with the activity on the main thread, so every case runs on the UI
	 * thread. The mail thread posts its result back here so that views are touched only from this
	 * thread.
	 */
	private Handler m_Handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_EMAIL:
				final Bundle _data = msg.getData();
				// The mail goes out on its own thread: no network on the main thread.
				new Thread() {
					@Override
					public void run() {
						Mail _mail = new Mail("feedback@mail.example", "feedback");
						_mail.setFrom(_data.getString(Extra_Sender));
						_mail.setBody(_data.getString(Extra_Content));
						int _result;
						try {
							// The string resource id for the toast travels back in arg1 of the
							// result message.
							_result = _mail.send() ? R.string.email_send_success : R.string.email_send_fail;
						} catch (Exception e) {
							_result = R.string.upgrade_checking_error;
						}
						m_Handle.obtainMessage(MSG_EMAIL_RESULT, _result, 0).sendToTarget();
					}
				}.start();
				break;
			case MSG_EMAIL_RESULT:
				Toast.makeText(SettingActivity.this, getString(msg.arg1),
						Toast.LENGTH_LONG).show();
				m_SendingEmail.setText("");
				break;
			case MSG_GET_VERSION:
				// A null JSON is shown as a checking error and clears any offered version.
				// Otherwise the fetched "version" is compared with the one stored under
				// VERSION_EXTRA.
				JSONObject _json = ((App) getApplication()).getNewVersion();
				String _currentVersion = m_SharedPreferences.getString(
						Constant.VERSION_EXTRA, null);
				if (_json == null) {
					m_UpgradeProcess.setText(R.string.upgrade_checking_error);
					m_JSONObject = null;
				} else {
					try {
						// The JSON is kept only when VersionControl.currentIsLatest returns false,
						// so that a later tap on the version text has something to download. A
						// JSONException leaves the status text as it was.
						if (VersionControl.currentIsLatest(
								_json.getString("version"), _currentVersion)) {
							m_UpgradeProcess
									.setText(R.string.upgrade_is_latest);
						} else {
							m_JSONObject = _json;
							m_UpgradeProcess.setText(getString(R.string.upgrade_the_latest));
							m_UpgradeVersion.setText(Html
									.fromHtml("<u>"
											+ _json.getString("version")
											+ "</u>"));
						}
					} catch (JSONException e) {
					}
				}
				break;
			case MSG_DOWNLOAD_RESULT:
				// obj holds the path of the downloaded package, or null when the download failed.
				String _apkPath = (String) msg.obj;
				if (_apkPath == null) {
					m_UpgradeProcess.setText(R.string.upgrade_checking_error);
					m_UpgradeVersion.setText("");
				} else {
					// An ACTION_VIEW intent on the file with the package-archive MIME type hands
					// it to the system installer.
					Intent _intent = new Intent(Intent.ACTION_VIEW);
					_intent.setDataAndType(Uri.fromFile(new File(_apkPath)),
							"application/vnd.android.package-archive");
					startActivity(_intent);
				}
				break;
			}
		}
	};

	private View.OnClickListener m_UpgradeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// m_JSONObject is cleared first, so a tap on the old version text cannot start a
			// download while the new check runs.
			m_UpgradeProcess.setText(R.string.upgrade_checking_version);
			m_UpgradeVersion.setText("");
			m_JSONObject = null;
			m_Handle.sendEmptyMessage(MSG_GET_VERSION);
		}
	};

	private View.OnClickListener m_SendEmailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			App _app = (App) getApplication();

			// The checks run in this order and stop at the first failure with a toast: connection,
			// non-empty sender, sender format via Utils.emailFormat, then non-empty body.
			if (!_app.connectionAvailable()) {
				Toast.makeText(SettingActivity.this,
						getString(R.string.upgrade_checking_error),
						Toast.LENGTH_SHORT).show();
				return;
			}

			String _sender = m_Sender.getEditableText().toString().trim();
			if (_sender == null || _sender.length() <= 0) {
				Toast.makeText(SettingActivity.this,
						getString(R.string.email_address_null),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (!Utils.emailFormat(_sender)) {
				Toast.makeText(SettingActivity.this,
						getString(R.string.email_invalid_address),
						Toast.LENGTH_SHORT).show();
				return;
			}

			String _content = m_EmailContent.getEditableText().toString()
					.trim();
			if (_content == null || _content.length() <= 0) {
				Toast.makeText(SettingActivity.this,
						getString(R.string.send_email_no_content),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The status text set here is cleared when MSG_EMAIL_RESULT arrives. The send itself
			// starts 500 ms later.
			m_SendingEmail.setText(R.string.email_sending);
			Message _msg = m_Handle.obtainMessage();
			_msg.what = MSG_SEND_EMAIL;
			Bundle _bundle = new Bundle();
			_bundle.putString(Extra_Sender, _sender);
			_bundle.putString(Extra_Content, _content);
			_msg.setData(_bundle);
			m_Handle.sendMessageDelayed(_msg, 500);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		m_SharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		m_EmailContent = (EditText) findViewById(R.id.setting_email_content);
		m_Sender = (EditText) findViewById(R.id.setting_email_sender);
		m_SendEmail = (Button) findViewById(R.id.setting_send_email_button);
		m_SendingEmail = (TextView) findViewById(R.id.setting_sending_email);
		m_SendEmail.setOnClickListener(m_SendEmailListener);
		m_Upgrade = (Button) findViewById(R.id.upgrade);
		m_Upgrade.setOnClickListener(m_UpgradeListener);
		m_UpgradeProcess = (TextView) findViewById(R.id.upgrade_process);
		m_UpgradeVersion = (TextView)findViewById(R.id.upgrade_version);
		// The URL is the CN prefix plus "uri" when the default locale's language is "zh", and the
		// EN prefix plus "uri" otherwise.
		m_UpgradeVersion.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(m_JSONObject != null){
					try {
						String _path = null;
						if("zh".compareTo(Locale.getDefault().getLanguage()) == 0){
							_path = Constant.UPGRADE_PREFIX_CN + m_JSONObject.getString("uri");
						}else {
							_path = Constant.UPGRADE_PREFIX_EN + m_JSONObject.getString("uri");
						}
						((App)getApplication()).downloadNewVersion(getParent(), _path, m_JSONObject.getString("version"), m_Handle, MSG_DOWNLOAD_RESULT);
					} catch (JSONException e) {
					}
				}
			}
		});
		m_HardwareVersion = (TextView) findViewById(R.id.setting_hardware_version);
		// init runs after the views are found because it fills the spinners that onResume later
		// selects in.
		init();
	}

	private void init() {
		// The car-type spinner gets an adapter only when the parsed list has entries.
		String[] _carList = XmlParser.getCarTypeList(this);
		if (_carList != null && _carList.length > 0) {
			ArrayAdapter<String> _adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,
					Arrays.asList(_carList));
			_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			((CustomSpinner) findViewById(R.id.setting_car_type_spinner))
					.setAdapter(_adapter);
		}
		// The fuel-type items are KeyValue entries, which onPause reads back as KeyValue. The
		// version field shows V1.0 when no version is stored.
		KeyValue.initSpinner(this,
				(CustomSpinner) findViewById(R.id.setting_fuel_type_spinner),
				KeyValue.InitTarget.FUEL_TYPE);
		((TextView) findViewById(R.id.version))
				.setText(PreferenceManager.getDefaultSharedPreferences(this)
						.getString(Constant.VERSION_EXTRA, "V1.0"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The two stored strings are joined with a space. With neither stored, the field reads "
		// Unknow".
		String _hardVersion = m_SharedPreferences.getString(Constant.S_VERSION_EXTRA, "");
		_hardVersion = new StringBuilder()
				.append(_hardVersion)
				.append(" ")
				.append(m_SharedPreferences.getString(Constant.H_VERSION_EXTRA, "Unknow"))
				.toString();
		m_HardwareVersion.setText(_hardVersion);
		// Settings are read again on every resume, so values saved in onPause show up here.
		// Capacity defaults to 1.5, and fuel and car type default to 0. The stored fuel value is
		// turned into a spinner position by KeyValue.mapIndex.
		m_UpgradeProcess.setText("");

		((EditText) findViewById(R.id.setting_engine_capacity_edit))
				.setText(String.valueOf(m_SharedPreferences.getFloat(
						Constant.engine_capacity, 1.5f)));
		((CustomSpinner) findViewById(R.id.setting_fuel_type_spinner))
				.setSelection(KeyValue.mapIndex(
						m_SharedPreferences.getInt(Constant.fuel_type, 0),
						KeyValue.InitTarget.FUEL_TYPE));
		((CustomSpinner) findViewById(R.id.setting_car_type_spinner))
				.setSelection(m_SharedPreferences.getInt(Constant.car_type, 0));
	}

	@Override
	public void onBackPressed() {
		// Back presses go to the parent activity that hosts this one.
		getParent().onBackPressed();
	}

	@Override
	protected void onPause() {
		// Saving happens whenever the screen is left. Capacity text "1.5" stores 1.5, while empty
		// or "abc" stores 0.
		SharedPreferences.Editor _editor = m_SharedPreferences.edit();
		float _capacity;
		try {
			_capacity = Float
					.valueOf(((EditText) findViewById(R.id.setting_engine_capacity_edit))
							.getEditableText().toString());
		} catch (NumberFormatException e) {
			// empty or malformed input counts as no capacity
			_capacity = 0;
		}
		_editor.putFloat(Constant.engine_capacity, _capacity);
		KeyValue _item = (KeyValue) ((CustomSpinner) findViewById(R.id.setting_fuel_type_spinner))
				.getSelectedItem();
		int _fuelType = _item.getValue();
		_editor.putInt(Constant.fuel_type, _fuelType);
		// For an ArrayAdapter the item id equals the position, which is what onResume passes back
		// to setSelection.
		_editor.putInt(Constant.car_type, (int) ((CustomSpinner) findViewById(R.id.setting_car_type_spinner))
				.getSelectedItemId());
		// Example: capacity 1.5 with fuel value 0 gives inited true, and capacity 0 gives false
		// whatever the fuel type.
		if (_capacity > 0 && _fuelType > -1) {
			_editor.putBoolean(Constant.inited, true);
		} else {
			_editor.putBoolean(Constant.inited, false);
		}
		// commit writes synchronously, so the values are stored before the activity finishes
		// pausing.
		_editor.commit();
		super.onPause();
	}
}
