/*
 * Robolectric tests cover the settings tab and what stands behind it. These are the car setup
 * spinners and their stored preferences, the feedback mail sent over SMTPS to a local GreenMail
 * server, and the upgrade check and download served by a local UpgradeServer from a temporary
 * folder of release files. Each upgrade test writes its releases, starts the server, lets the app
 * find the newest one and then waits for the install intent it fires; the server is stopped after
 * every test. VersionControl's version comparison and the Increaser widget are called directly.
 */
package selnetra.uuaid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;

import jakarta.mail.internet.MimeMessage;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import selnetra.uuaid.component.KeyValue;
import selnetra.uuaid.component.UpgradePromptDialog;
import selnetra.uuaid.component.UpgradingDialog;
import selnetra.uuaid.component.VersionControl;
import selnetra.uuaid.stubs.UpgradeServer;
import selnetra.uuaid.ui.Increaser;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
	/**
	 * Holds the release files the upgrade server serves; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder m_Releases = new TemporaryFolder();
	/**
	 * Set by serveReleases and stopped after each test; null when no server was started or it was
	 * already stopped.
	 */
	private UpgradeServer m_Upgrades;

	@Before
	public void setUp() throws Exception {
		// The download is saved to external storage, which must read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		if (m_Upgrades != null) m_Upgrades.stop();
	}

	/**
	 * Writes one file per version, named uuaid- plus the version plus .apk, and serves the folder
	 * on port 18001; TemporaryFolder.newFile throws if the name already exists, so each version
	 * can be given only once per test.
	 */
	private void serveReleases(String... versions) throws Exception {
		for (String _version : versions) Files.write(m_Releases.newFile("uuaid-" + _version + ".apk").toPath(), release());
		m_Upgrades = new UpgradeServer(18001, m_Releases.getRoot());
	}

	/**
	 * The seed 7 makes every call return the same 64 KiB, so a downloaded file can be compared
	 * with a fresh call.
	 */
	private static byte[] release() {
		byte[] _bytes = new byte[64 * 1024];
		new Random(7).nextBytes(_bytes);
		return _bytes;
	}

	/**
	 * Clicks the car setting button on the main screen and returns the tab activity it shows.
	 */
	private SettingActivity settingTab() {
		m_Main.findViewById(R.id.button_car_setting).performClick();
		m_Host.step(100);
		return (SettingActivity) tab();
	}

	/**
	 * Searches every dialog shown so far, not just the latest, for one of this class that still
	 * shows; null if there is none.
	 */
	private Dialog shown(Class<? extends Dialog> clazz) {
		for (Dialog _d : ShadowDialog.getShownDialogs())
			if (clazz.isInstance(_d) && _d.isShowing()) return _d;
		return null;
	}

	@Test
	public void carSetupShowsAndKeepsTheCarAndTheVersions() {
		// Car type 3, fuel 1 and 1.8 L are stored first, so the spinners and the edit box must
		// show them.
		prefs().edit().putInt("car_type", 3).putInt("fuel_type", 1).putFloat("engine_capacity", 1.8f).commit();
		connected(true);
		// The hardware version only arrives after the adapter answers, so the tab is opened once
		// it is stored.
		assertTrue(m_Host.runUntil(() -> prefs().getString("h_version", null) != null, 10000));
		SettingActivity _setting = settingTab();
		Spinner _cars = (Spinner) _setting.findViewById(R.id.setting_car_type_spinner);
		Spinner _fuels = (Spinner) _setting.findViewById(R.id.setting_fuel_type_spinner);
		EditText _capacity = (EditText) _setting.findViewById(R.id.setting_engine_capacity_edit);
		assertEquals(6, _cars.getCount());
		assertEquals("Toyota", _cars.getSelectedItem());
		assertEquals(4, _fuels.getCount());
		assertEquals(m_App.getString(R.string.dieseloil), _fuels.getSelectedItem().toString());
		assertEquals("1.8", _capacity.getText().toString());
		assertEquals("V1.0", text(R.id.version));
		// The software and hardware versions are shown together, separated by a space.
		assertEquals("SV2.1 HV1.3", text(R.id.setting_hardware_version));

		// leaving the tab keeps the setup; a capacity of 0 leaves the car not set up
		_cars.setSelection(4);
		_fuels.setSelection(3);
		_capacity.setText("0");
		// Switching to the car information tab is what stores the edits.
		m_Main.findViewById(R.id.button_car_information).performClick();
		m_Host.step(100);
		assertEquals(4, prefs().getInt("car_type", -1));
		assertEquals(3, prefs().getInt("fuel_type", -1));
		assertEquals(0f, prefs().getFloat("engine_capacity", -1), 0);
		assertFalse(prefs().getBoolean("inited", true));

		// With a capacity of 2.4, the car counts as set up again.
		_setting = settingTab();
		((EditText) _setting.findViewById(R.id.setting_engine_capacity_edit)).setText("2.4");
		m_Main.findViewById(R.id.button_car_information).performClick();
		m_Host.step(100);
		assertEquals(2.4f, prefs().getFloat("engine_capacity", -1), 0.001f);
		assertTrue(prefs().getBoolean("inited", false));

		// the car table as spinner items, each at the position that mapIndex gives its value
		Spinner _table = new Spinner(_setting);
		KeyValue.initSpinner(_setting, _table, KeyValue.InitTarget.CAR_TYPE);
		// The full car table has 22 entries, while the setup spinner shows only 6.
		assertEquals(22, _table.getCount());
		// mapIndex turns a stored value into the position of its item, and the value 0 maps to the
		// other entry.
		int _position = KeyValue.mapIndex(R.string.toyota_xml, KeyValue.InitTarget.CAR_TYPE);
		assertEquals(R.string.toyota_xml, ((KeyValue) _table.getItemAtPosition(_position)).getValue());
		assertEquals(m_App.getString(R.string.other), _table.getItemAtPosition(KeyValue.mapIndex(0, KeyValue.InitTarget.CAR_TYPE)).toString());
	}

	@Test
	public void feedbackMailReachesTheServerAndBadInputSendsNothing() throws Exception {
		// SMTP over SSL, as the mail server takes it; the app trusts the test server's certificate
		TrustManagerFactory _trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		_trust.init(new DummySSLServerSocketFactory().getKeyStore());
		SSLContext _tls = SSLContext.getInstance("TLS");
		_tls.init(null, _trust.getTrustManagers(), null);
		// The JVM-wide default SSL context is replaced so that the app's connection accepts the
		// test certificate; the finally block puts the old one back.
		SSLContext _default = SSLContext.getDefault();
		SSLContext.setDefault(_tls);
		// The SMTPS port is read from the uuaid.smtp.port system property.
		GreenMail _smtp = new GreenMail(new ServerSetup(Integer.getInteger("uuaid.smtp.port"), "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		_smtp.setUser("feedback@mail.example", "feedback@mail.example", "feedback");
		_smtp.start();
		try {
			start();
			SettingActivity _setting = settingTab();
			EditText _sender = (EditText) _setting.findViewById(R.id.setting_email_sender);
			EditText _content = (EditText) _setting.findViewById(R.id.setting_email_content);
			_sender.setText("driver@example.org");
			_content.setText("The coolant reads high.");
			_setting.findViewById(R.id.setting_send_email_button).performClick();
			// The sending label is set at once on the click and cleared once the success toast
			// shows.
			assertEquals(m_App.getString(R.string.email_sending), text(R.id.setting_sending_email));
			assertTrue(m_Host.runUntil(() -> m_App.getString(R.string.email_send_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
			assertEquals("", text(R.id.setting_sending_email));
			MimeMessage[] _received = _smtp.getReceivedMessages();
			assertEquals(1, _received.length);
			assertEquals("driver@example.org", _received[0].getFrom()[0].toString());
			assertTrue(GreenMailUtil.getBody(_received[0]).contains("The coolant reads high."));

			// Each case holds the sender, the content and the name of the string resource its
			// toast must show; a content of one space counts as empty.
			String[][] _cases = {{"", "Hello", "email_address_null"}, {"driver@", "Hello", "email_invalid_address"},
					{"driver@example.org", " ", "send_email_no_content"}};
			for (String[] _case : _cases) {
				_sender.setText(_case[0]);
				_content.setText(_case[1]);
				_setting.findViewById(R.id.setting_send_email_button).performClick();
				m_Host.step(800);
				// The expected text is looked up by resource name through getIdentifier.
				assertEquals(m_App.getString(m_App.getResources().getIdentifier(_case[2], "string", m_App.getPackageName())), ShadowToast.getTextOfLatestToast());
			}
			// With no active network, the send stops with the upgrade_checking_error toast, and
			// the server still holds only the first message.
			shadowOf((ConnectivityManager) m_App.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			_sender.setText("driver@example.org");
			_content.setText("Hello");
			_setting.findViewById(R.id.setting_send_email_button).performClick();
			m_Host.step(800);
			assertEquals(m_App.getString(R.string.upgrade_checking_error), ShadowToast.getTextOfLatestToast());
			assertEquals(1, _smtp.getReceivedMessages().length);
		} finally {
			_smtp.stop();
			SSLContext.setDefault(_default);
		}
	}

	@Test
	public void upgradeFromTheTabDownloadsTheNewestReleaseAndAsksToInstallIt() throws Exception {
		// Only V1.0, the app's own version, is served, so the check reports that the app is up to
		// date.
		serveReleases("V1.0");
		start();
		SettingActivity _setting = settingTab();
		_setting.findViewById(R.id.upgrade).performClick();
		m_Host.step(300);
		assertEquals(m_App.getString(R.string.upgrade_is_latest), text(R.id.upgrade_process));

		// V1.10 must win over V1.2 because versions are compared number by number; a string
		// comparison would pick V1.2.
		Files.write(m_Releases.newFile("uuaid-V1.2.apk").toPath(), release());
		Files.write(m_Releases.newFile("uuaid-V1.10.apk").toPath(), release());
		_setting.findViewById(R.id.upgrade).performClick();
		m_Host.step(300);
		assertEquals(m_App.getString(R.string.upgrade_the_latest), text(R.id.upgrade_process));
		assertEquals("V1.10", text(R.id.upgrade_version));
		m_Upgrades.pausePerKiB = 10; // the download lasts long enough to see its dialog
		_setting.findViewById(R.id.upgrade_version).performClick();
		m_Host.step(50);
		assertTrue(shown(UpgradingDialog.class) != null);
		// The install intent is an ACTION_VIEW with the APK type, pointing to the saved file under
		// /UUAID/ whose bytes equal the served release; the progress dialog is closed by then.
		assertTrue(m_Host.runUntil(() -> !m_Host.systemIntents.isEmpty(), 15000));
		Intent _install = m_Host.systemIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, _install.getAction());
		assertEquals("application/vnd.android.package-archive", _install.getType());
		assertArrayEquals(release(), Files.readAllBytes(new File(_install.getData().getPath()).toPath()));
		assertTrue(_install.getData().getPath().endsWith("/UUAID/uuaid-V1.10.apk"));
		assertNull(shown(UpgradingDialog.class));

		// With the server gone, the check reports upgrade_checking_error; m_Upgrades is cleared so
		// that the @After method does not stop it a second time.
		m_Upgrades.stop();
		m_Upgrades = null;
		_setting.findViewById(R.id.upgrade).performClick();
		m_Host.step(300);
		assertEquals(m_App.getString(R.string.upgrade_checking_error), text(R.id.upgrade_process));
	}

	@Test
	public void upgradeAtStartPromptsAndCanBeDeclined() throws Exception {
		// V1.1 is newer than the running V1.0, so a prompt appears shortly after start.
		serveReleases("V1.0", "V1.1");
		start();
		m_Host.step(700);
		UpgradePromptDialog _prompt = (UpgradePromptDialog) shown(UpgradePromptDialog.class);
		assertEquals("Version V1.1 is out. Upgrade now?", ((TextView) _prompt.findViewById(R.id.upgrade_prompt_message)).getText().toString());
		// Cancel closes the prompt without a download or an install.
		_prompt.findViewById(R.id.upgrade_prompt_cancel_button).performClick();
		m_Host.step(200);
		assertNull(shown(UpgradePromptDialog.class));
		assertTrue(m_Host.systemIntents.isEmpty());
		assertEquals(1, windowReceivers());

		// After a restart the prompt shows again; choosing to upgrade downloads V1.1, fires the
		// install intent and finishes the activity.
		restart();
		m_Host.step(700);
		shown(UpgradePromptDialog.class).findViewById(R.id.upgrade_prompt_upgrade_button).performClick();
		assertTrue(m_Host.runUntil(() -> !m_Host.systemIntents.isEmpty(), 15000));
		assertTrue(m_Host.systemIntents.get(0).getData().getPath().endsWith("/UUAID/uuaid-V1.1.apk"));
		assertTrue(m_Main.isFinishing());
	}

	@Test
	public void aDownloadAbortedFromTheDialogInstallsNothing() throws Exception {
		serveReleases("V1.3");
		// A pause of 50 per KiB slows the download so that both aborts land before it ends.
		m_Upgrades.pausePerKiB = 50;
		start();
		SettingActivity _setting = settingTab();
		_setting.findViewById(R.id.upgrade).performClick();
		m_Host.step(300);
		// aborted at once, while the download still connects
		_setting.findViewById(R.id.upgrade_version).performClick();
		shown(UpgradingDialog.class).findViewById(R.id.upgrade_abort_button).performClick();
		assertTrue(m_Host.runUntil(() -> text(R.id.upgrade_process).equals(m_App.getString(R.string.upgrade_checking_error)), 10000));
		// 4 more seconds pass to show that the aborted download never turns into an install.
		m_Host.step(4000);
		assertTrue(m_Host.systemIntents.isEmpty());

		// aborted while it downloads
		_setting.findViewById(R.id.upgrade).performClick();
		m_Host.step(300);
		_setting.findViewById(R.id.upgrade_version).performClick();
		// 700 ms in, the download is under way when it is aborted, and the offered version is
		// cleared as well.
		m_Host.step(700);
		shown(UpgradingDialog.class).findViewById(R.id.upgrade_abort_button).performClick();
		assertTrue(m_Host.runUntil(() -> text(R.id.upgrade_process).equals(m_App.getString(R.string.upgrade_checking_error)), 10000));
		assertEquals("", text(R.id.upgrade_version));
		assertTrue(m_Host.systemIntents.isEmpty());
	}

	@Test
	public void currentIsLatestComparesVersionsNumberByNumber() {
		// The result is true when the first version is not above the second, comparing part by
		// part: V1.10 against V1.9 compares 10 with 9 and gives false, and V2 against V10 compares
		// 2 with 10 and gives true.
		assertTrue(VersionControl.currentIsLatest("V1.0", "V1.0"));
		assertFalse(VersionControl.currentIsLatest("V1.1", "V1.0"));
		assertTrue(VersionControl.currentIsLatest("V1.0", "V1.1"));
		assertFalse(VersionControl.currentIsLatest("V1.10", "V1.9"));
		assertTrue(VersionControl.currentIsLatest("V2", "V10"));
		// An extra nonzero part makes a version larger, while an extra zero part leaves it equal,
		// so V1.0.0 counts as V1.0.
		assertFalse(VersionControl.currentIsLatest("V1.0.1", "V1.0"));
		assertTrue(VersionControl.currentIsLatest("V1.0.0", "V1.0"));
		// A null first version counts as latest, and a null second one does not.
		assertTrue(VersionControl.currentIsLatest(null, "V1.0"));
		assertFalse(VersionControl.currentIsLatest("V1.1", null));
	}

	@Test
	public void increaserStepsByATenthWithinItsBounds() {
		Locale.setDefault(Locale.GERMANY); // a comma before the decimals; the host restores it
		Activity _activity = Robolectric.buildActivity(Activity.class).setup().get();
		Increaser _increaser = new Increaser(_activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.default_value, "1.5").addAttribute(R.attr.minimum_value, "1.4")
				.addAttribute(R.attr.maximum_value, "1.7").build());
		// Child 1 raises the value by 0.1 and stops at the maximum, going 1.6, 1.7, then 1.7
		// again; the text keeps a dot despite the German locale.
		assertEquals(1.5f, _increaser.getValue(), 0);
		for (int i = 0; i < 3; i++) _increaser.getChildAt(1).performClick();
		assertEquals(1.7f, _increaser.getValue(), 0);
		assertEquals("1.7", ((TextView) _increaser.getChildAt(0)).getText().toString());
		// Child 2 lowers the value by 0.1 down to the minimum, going 1.6, 1.5, 1.4, then 1.4
		// again.
		for (int i = 0; i < 4; i++) _increaser.getChildAt(2).performClick();
		assertEquals(1.4f, _increaser.getValue(), 0);
		// A value below the minimum is raised to 1.4.
		_increaser.setValue(1.0f);
		assertEquals(1.4f, _increaser.getValue(), 0);
	}
}
