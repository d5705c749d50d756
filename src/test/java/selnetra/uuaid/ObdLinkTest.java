/*
 * Robolectric tests drive the app against stub OBD adapters placed with ObdAdapter, going through
 * the main screen, the device picker and the OBD service. They check what ends up in the shared
 * preferences, the broadcasts, the displayed counters and the OBDProxy singleton. Each test places
 * or connects an adapter, then polls with m_Host.runUntil until the asynchronous link has produced
 * the expected state or the timeout runs out. The private helpers read that state from the
 * broadcast intents recorded by the application shadow, the picker's list adapter and the digit
 * arrays kept inside counter views. ParseData and BluetoothManager are also called directly,
 * without the UI.
 */
package selnetra.uuaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import selnetra.uuaid.component.BluetoothManager;
import selnetra.uuaid.component.DeviceListDialog;
import selnetra.uuaid.component.InitCarDialog;
import selnetra.uuaid.component.OBDProxy;
import selnetra.uuaid.component.OBDService;
import selnetra.uuaid.component.ParseData;
import selnetra.uuaid.stubs.ObdAdapter;

@RunWith(RobolectricTestRunner.class)
public class ObdLinkTest extends AppTestBase {
	/**
	 * A second adapter address, distinct from ADDRESS, used where a listed device must be told
	 * apart from the main adapter.
	 */
	static final String SPARE = "00:11:22:33:44:66";

	/**
	 * True when the view with this id shows exactly this text, as read by the base class's
	 * text(id); used inside runUntil conditions.
	 */
	private boolean shows(int id, String text) {
		return text.equals(text(id));
	}

	/**
	 * Rebuilds the number a counter view shows from its private m_Value digit array, which keeps
	 * the ones digit at index 0: the loop starts at the last index, so {4, 9, 1} gives 1, then 19,
	 * then 194.
	 */
	private static int counter(Activity activity, int id) {
		int[] _digits = ReflectionHelpers.getField(activity.findViewById(id), "m_Value");
		int _value = 0;
		for (int i = _digits.length - 1; i >= 0; i--) _value = _value * 10 + _digits[i];
		return _value;
	}

	/**
	 * Every broadcast action sent so far, in send order, so tests can compare positions with
	 * indexOf and lastIndexOf.
	 */
	private List<String> actions() {
		List<String> _result = new ArrayList<>();
		for (Intent _intent : shadowOf(m_App).getBroadcastIntents()) _result.add(_intent.getAction());
		return _result;
	}

	/**
	 * True once any ACTION_REFRESH_DATA broadcast carried this display type and value; value1 is
	 * read both as an int and as a float because either extra type may be sent, and reading it as
	 * the other type yields the default -1 instead of the value.
	 */
	private boolean refreshed(int type, float value) {
		for (Intent _intent : shadowOf(m_App).getBroadcastIntents())
			if (Constant.ACTION_REFRESH_DATA.equals(_intent.getAction()) && _intent.getIntExtra("refresh_data_type", -1) == type
					&& (_intent.getIntExtra("value1", -1) == value || _intent.getFloatExtra("value1", -1) == value))
				return true;
		return false;
	}

	/**
	 * Texts of the picker's rows; the list is empty while no DeviceListDialog is open, so runUntil
	 * can wait on its size for the picker to appear and fill.
	 */
	private List<String> pickerItems() {
		DeviceListDialog _picker = m_Host.opened(DeviceListDialog.class);
		List<String> _items = new ArrayList<>();
		if (_picker == null) return _items;
		ListAdapter _adapter = ((ListView) _picker.findViewById(R.id.new_devices)).getAdapter();
		for (int i = 0; i < _adapter.getCount(); i++) _items.add((String) _adapter.getItem(i));
		return _items;
	}

	/**
	 * Clicks a picker row the way a tap does, passing a freshly built row view and the position as
	 * both the position and the id.
	 */
	private void tapPickerItem(int position) {
		ListView _list = (ListView) m_Host.opened(DeviceListDialog.class).findViewById(R.id.new_devices);
		_list.performItemClick(_list.getAdapter().getView(position, null, _list), position, position);
	}

	@Test
	public void pickerListsTheAdaptersAroundAndHandsThePickBack() {
		// Four devices are placed, but only the two adapters are expected in the list, paired or
		// not, each shown as name, slash, address; the phone and the headset are left out.
		ObdAdapter.place(ADDRESS, "OBD IDD-211", true);
		ObdAdapter.place(SPARE, "IDD-211 spare", false);
		ObdAdapter.place("00:11:22:33:44:77", "Phone", true);
		ObdAdapter.place("00:11:22:33:44:88", "Headset", false);
		start();
		List<String> _expected = Arrays.asList("OBD IDD-211 / " + ADDRESS, "IDD-211 spare / " + SPARE);
		assertTrue(m_Host.runUntil(() -> pickerItems().size() == 2, 5000));
		assertEquals(_expected, pickerItems());

		tapPickerItem(1); // not paired: the Bluetooth settings open
		assertTrue(m_Host.runUntil(() -> !m_Host.systemIntents.isEmpty(), 5000));
		assertEquals("android.settings.BLUETOOTH_SETTINGS", m_Host.systemIntents.get(0).getAction());
		// The chosen address is stored even though no link can be made to an unpaired device.
		assertEquals(SPARE, prefs().getString("bluetooth_device", null));

		// Reopening the picker from the main screen's Bluetooth control lists the same two entries
		// again.
		m_Main.findViewById(R.id.bluetooth_click).performClick();
		assertTrue(m_Host.runUntil(() -> pickerItems().size() == 2, 5000));
		tapPickerItem(0); // paired: the service connects to it
		// The service connects asynchronously, so the test waits for the OBDProxy singleton to
		// exist and report a link before it checks the stored and the current address.
		assertTrue(m_Host.runUntil(() -> OBDProxy.getInstance() != null && OBDProxy.getInstance().isConnectToOBD(), 10000));
		assertEquals(ADDRESS, prefs().getString("bluetooth_device", null));
		assertEquals(ADDRESS, OBDProxy.getInstance().getCurrentAddress());
	}

	@Test
	public void connectsLearnsTheCarAndConnectsAgainAfterADrop() {
		ObdAdapter _adapter = connected(true);
		// After linking, the versions the stub answers, SV2.1 and HV1.3, must be stored in the
		// preferences.
		assertTrue(m_Host.runUntil(() -> "SV2.1".equals(prefs().getString("s_version", null)), 10000));
		assertEquals("HV1.3", prefs().getString("h_version", null));
		// The supported-PID table is learned on connect: the stub reports 0x10 but not 0x0B, a set
		// the car info test later reverses.
		assertTrue(OBDProxy.getInstance().isSupportPid(0x10));
		assertFalse(OBDProxy.getInstance().isSupportPid(0x0B));
		List<String> _actions = actions();
		// The communicating broadcast must come before the connected one.
		assertTrue(_actions.indexOf(Constant.ACTION_BLUETOOTH_COMMUNICATING) < _actions.indexOf(Constant.ACTION_BLUETOOTH_CONNECTED));
		ImageView _icon = (ImageView) m_Main.findViewById(R.id.bluetooth_button);
		assertEquals(R.drawable.bluetooth_enable, shadowOf(_icon.getDrawable()).getCreatedFromResId());

		// dropLink cuts the link from the adapter's side; the service must notice it, broadcast
		// the disconnect and link again on its own, which raises the stub's links count to at
		// least 2.
		_adapter.dropLink();
		assertTrue(m_Host.runUntil(() -> actions().contains(Constant.ACTION_BLUETOOTH_DISCONNECTED), 10000));
		// lastIndexOf requires a connected broadcast sent after the disconnect, not only the first
		// one.
		assertTrue(m_Host.runUntil(() -> _adapter.links >= 2 && actions().lastIndexOf(Constant.ACTION_BLUETOOTH_CONNECTED)
				> actions().indexOf(Constant.ACTION_BLUETOOTH_DISCONNECTED), 10000));
		// Reconnecting relearns the PID table, so 0x0C must be reported as supported again.
		assertTrue(m_Host.runUntil(() -> R.drawable.bluetooth_enable == shadowOf(_icon.getDrawable()).getCreatedFromResId()
				&& OBDProxy.getInstance().isSupportPid(0x0C), 10000));
	}

	@Test
	public void staysUnlinkedWhileTheAdapterIsAwayAndLinksByItselfWhenItIsBack() {
		connected(true);
		ImageView _icon = (ImageView) m_Main.findViewById(R.id.bluetooth_button);
		ObdAdapter.clear(); // the adapter loses power
		// Once the adapter is gone, the icon must leave the enabled drawable.
		assertTrue(m_Host.runUntil(() -> R.drawable.bluetooth_enable != shadowOf(_icon.getDrawable()).getCreatedFromResId(), 10000));
		// runUntil returning false means the condition never held during the whole 4 seconds, so
		// no link was made to the absent adapter.
		assertFalse(m_Host.runUntil(() -> R.drawable.bluetooth_enable == shadowOf(_icon.getDrawable()).getCreatedFromResId()
				|| OBDProxy.getInstance().isConnectToOBD(), 4000));

		// Placing the adapter again, with no tap, must be enough for the service to link and show
		// the stub's 2000 rpm.
		ObdAdapter.place(ADDRESS, "OBD IDD-211", true).rpm(2000);
		assertTrue(m_Host.runUntil(() -> R.drawable.bluetooth_enable == shadowOf(_icon.getDrawable()).getCreatedFromResId()
				&& counter(tab(), R.id.car_info_rpm) == 2000, 30000));
	}

	@Test
	public void carInfoShowsTheLiveDataOfTheCar() {
		ObdAdapter _adapter = connected(true);
		// 90 C is sent as 130, which the app shows in Fahrenheit as 130 * 459 / 255 - 40
		assertTrue(m_Host.runUntil(() -> counter(tab(), R.id.car_info_etc) == 194 && counter(tab(), R.id.car_info_rpm) == 800
				&& shows(R.id.car_info_pct, "20.0") && shows(R.id.car_info_bp, "12.6") && shows(R.id.car_info_ocpuk, "0.8"), 15000));
		// The car stands still, so speed reads 0.0 and consumption is shown in the ui_ocpuk_unit1
		// unit; for the coolant, 130 * 459 / 255 is 234, and minus 40 gives the 194 above.
		assertEquals("0.0", text(R.id.car_info_vss));
		assertEquals(m_App.getString(R.string.ui_ocpuk_unit1), text(R.id.car_info_ocphk_unit));

		// 60 km/h shows as 60 * 158 / 255; 0.83 L/h at that speed is 2.2 L/100km
		_adapter.speed(60).rpm(2000);
		// 37.2 is 9480 / 255 rounded to one decimal, and 2.2 matches 0.83 / 37.2 * 100, the
		// consumption over the displayed speed; once moving, the unit becomes ui_ocpuk_unit.
		assertTrue(m_Host.runUntil(() -> shows(R.id.car_info_vss, "37.2") && shows(R.id.car_info_ocpuk, "2.2")
				&& counter(tab(), R.id.car_info_rpm) == 2000, 15000));
		assertEquals(m_App.getString(R.string.ui_ocpuk_unit), text(R.id.car_info_ocphk_unit));

		// a car without MAF: speed density from MAP 35 kPa, 800 rpm, intake 30 C, 1.6 L
		prefs().edit().putFloat("engine_capacity", 1.6f).commit();
		_adapter.unsupport(0x10).manifoldPressure(35).speed(0).rpm(800);
		// The PID table is only learned on connect, so the link is dropped to make the app learn
		// the set without 0x10 and fall back on manifold pressure.
		_adapter.dropLink();
		assertTrue(m_Host.runUntil(() -> _adapter.links >= 2 && OBDProxy.getInstance().isSupportPid(0x0B)
				&& shows(R.id.car_info_vss, "0.0") && shows(R.id.car_info_ocpuk, "1.2"), 20000));
	}

	@Test
	public void firstConnectSetsUpTheCar() {
		// With false, connecting leads to the car setup dialog, which the other tests avoid by
		// passing true.
		connected(false);
		assertTrue(m_Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InitCarDialog, 5000));
		InitCarDialog _dialog = (InitCarDialog) ShadowDialog.getLatestDialog();
		assertTrue(_dialog.isShowing());
		Spinner _cars = (Spinner) _dialog.findViewById(R.id.init_dialog_car_type_spinner);
		Spinner _fuels = (Spinner) _dialog.findViewById(R.id.init_dialog_fuel_type_spinner);
		EditText _capacity = (EditText) _dialog.findViewById(R.id.init_engine_capacity_edit);
		// The dialog offers 6 car types with Toyota at index 3, 4 fuels with diesel at index 1,
		// and a capacity of 1.5 to start with.
		assertEquals(6, _cars.getAdapter().getCount());
		assertEquals("Toyota", _cars.getAdapter().getItem(3));
		assertEquals(4, _fuels.getAdapter().getCount());
		assertEquals(m_App.getString(R.string.dieseloil), _fuels.getAdapter().getItem(1).toString());
		assertEquals("1.5", _capacity.getText().toString());

		// The close button must store these picks: position 3 as car_type, 1 as fuel_type, 1.8 as
		// engine_capacity, and inited as true.
		_cars.setSelection(3);
		_fuels.setSelection(1);
		_capacity.setText("1.8");
		_dialog.findViewById(R.id.init_dialog_closebutton).performClick();
		m_Host.step(100);
		assertFalse(_dialog.isShowing());
		assertEquals(3, prefs().getInt("car_type", -1));
		assertEquals(1, prefs().getInt("fuel_type", -1));
		assertEquals(1.8f, prefs().getFloat("engine_capacity", 0), 0.001f);
		assertTrue(prefs().getBoolean("inited", false));
	}

	@Test
	public void repliesOfTheWrongLengthOrALinkFaultAndCutRecordsAreNotTaken() throws Exception {
		ObdAdapter _adapter = connected(true);
		// The frame is altered by bumping its third byte; the app must drop it, since no battery
		// value of 5.0 is seen until the unaltered frame is sent.
		byte[] _battery = ObdAdapter.pack(0x2501, new byte[] {50});
		_battery[2]++;
		_adapter.inject(_battery);
		// a speed record, then an RPM record that claims more bytes than the reply holds
		_adapter.inject(ObdAdapter.pack(0x240F, new byte[] {2, 0x0D, 1, 100, 0x0C, 10, 0x1F, 0x40}));
		// A speed of 100 is expected as 100 * 158 / 255, about 62.0, so the record ahead of the
		// cut one was kept.
		assertTrue(m_Host.runUntil(() -> refreshed(Constant.DISPLAY_VSS, 100 * 158 / 255f), 10000));
		assertFalse(refreshed(Constant.DISPLAY_BP, 5.0f));
		// Under the standard (A * 256 + B) / 4 formula, the bytes 0x1F and 0x40 would give 8000 /
		// 4 = 2000 rpm, so the missing refresh shows that the overlong record was discarded.
		assertFalse(refreshed(Constant.DISPLAY_RPM, 2000));
		// The same battery reply unaltered is taken, and the byte 50 shows as 5.0.
		_adapter.inject(ObdAdapter.pack(0x2501, new byte[] {50}));
		assertTrue(m_Host.runUntil(() -> refreshed(Constant.DISPLAY_BP, 5.0f), 10000));

		_adapter.inject(ObdAdapter.pack(0x2601, new byte[0])); // the link's own fault code
		// The link's fault code makes the service link again, which raises the stub's links count.
		assertTrue(m_Host.runUntil(() -> _adapter.links >= 2, 10000));
	}

	@Test
	public void pickerWithNoAdapterAroundAndAddressesThatAreNotValid() {
		// Only a device that is not an adapter is around, so the picker shows a single none_found
		// row.
		ObdAdapter.place("00:11:22:33:44:77", "Phone", true);
		start();
		assertTrue(m_Host.runUntil(() -> pickerItems().size() == 1, 5000));
		assertEquals(m_App.getString(R.string.none_found), pickerItems().get(0));
		// Tapping that row closes the picker and stores no address.
		tapPickerItem(0);
		m_Host.step(200);
		assertNull(m_Host.opened(DeviceListDialog.class));
		assertNull(prefs().getString("bluetooth_device", null));

		m_Main.findViewById(R.id.bluetooth_click).performClick();
		m_Host.step(100);
		// A result whose address has a prefix and only five groups must be rejected: nothing is
		// stored, no Bluetooth settings open and no service starts.
		m_Host.opened(DeviceListDialog.class).setResult(Activity.RESULT_OK, new Intent().putExtra("bluetooth_device", "xx 00:11:22:33:44"));
		m_Host.opened(DeviceListDialog.class).finish();
		m_Host.step(200);
		assertNull(prefs().getString("bluetooth_device", null));
		assertTrue(m_Host.systemIntents.isEmpty());
		assertNull(m_Host.service(OBDService.class));
	}

	@Test
	public void readingsOutsideChinaAreInFahrenheitAndMiles() {
		// Bytes of all ones give each PID its largest raw value.
		byte[] _full = {(byte) 255, (byte) 255};
		// 215 C is 419 F, and 65535 km are 40721 miles
		assertEquals(419f, ParseData.parsePID((byte) 0x0F, _full, "en")[0]);
		// assertEquals compares boxed objects here, so the result's type is checked too: 0x0F
		// yields a Float, while 0x46 and 0x31 yield an Integer.
		assertEquals(419, ParseData.parsePID((byte) 0x46, _full, "en")[0]);
		assertEquals(40721, ParseData.parsePID((byte) 0x31, _full, "en")[0]);
		// 6513.5 C is 11756.3 F
		assertEquals(11756.3f, (Float) ParseData.parsePID((byte) 0x3C, _full, "en")[0], 0.01f);
	}

	@Test
	public void bluetoothManagerGivesTheDeviceOfTheAddressSetLast() {
		// Each setAddress replaces the target, so getDevice follows the last address set.
		BluetoothManager _manager = new BluetoothManager(m_App);
		_manager.setAddress(ADDRESS);
		assertEquals(ADDRESS, _manager.getDevice().getAddress());
		_manager.setAddress(SPARE);
		assertEquals(SPARE, _manager.getDevice().getAddress());

		ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a phone without Bluetooth
		_manager = new BluetoothManager(m_App);
		// Without Bluetooth support there is no device, so getDevice returns null; release is
		// still called on that manager.
		assertNull(_manager.getDevice());
		_manager.release();
	}
}
