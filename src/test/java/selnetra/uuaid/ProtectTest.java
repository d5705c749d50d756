/*
 * Robolectric tests of the car protector connect a stub adapter, move its readings across the
 * limits and check the warning alerts, the alarm sound and the ACTION_PROTECT_WARN broadcasts that
 * raise and clear each warning. The helpers read the latest dialog, the recorded broadcasts, the
 * AudioPlayer's SoundPool and OBDCarInfo's current values, and protect() flips the tab's toggle
 * only when it has to. The later tests cover the back button's exit questions and how the app
 * keeps protecting from the background, with an ongoing notification and a fault alert that
 * reopens the fault list.
 */
package selnetra.uuaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import selnetra.uuaid.component.AudioPlayer;
import selnetra.uuaid.component.OBDCarInfo;
import selnetra.uuaid.component.OBDService;
import selnetra.uuaid.stubs.ObdAdapter;

@RunWith(RobolectricTestRunner.class)
public class ProtectTest extends AppTestBase {

	/** A car idling within every limit: 40 C (shown as 104 F) is under the app's 98 C. */
	private ObdAdapter idlingCar() {
		ObdAdapter _car = ObdAdapter.place(ADDRESS, "OBD IDD-211", true).coolant(40);
		connected(true);
		return _car;
	}

	/**
	 * Clicks the tab's toggle only when its state differs, so calling this twice with the same
	 * value leaves the switch as it is.
	 */
	private void protect(boolean on) {
		TextView _switch = (TextView) tab().findViewById(R.id.car_protector);
		if (((android.widget.ToggleButton) _switch).isChecked() != on) _switch.performClick();
	}

	/**
	 * Only the most recent dialog is checked, and only while it shows, so null also means that a
	 * warning was dismissed.
	 */
	private AlertDialog shownAlert() {
		Dialog _d = ShadowDialog.getLatestDialog();
		return _d instanceof AlertDialog && _d.isShowing() ? (AlertDialog) _d : null;
	}

	private String warning() {
		AlertDialog _d = shownAlert();
		return _d == null ? null : String.valueOf(shadowOf(_d).getMessage());
	}

	/**
	 * Reads AudioPlayer's private SoundPool and asks its shadow whether the alarm resource was
	 * ever played so far.
	 */
	private boolean alarmPlayed() {
		SoundPool _pool = ReflectionHelpers.getField(AudioPlayer.getInstance(), "m_SoundPool");
		return shadowOf(_pool).wasResourcePlayed(R.raw.alarm);
	}

	/**
	 * True once OBDCarInfo's latest speed value is exactly zero; that value is kept as a Float.
	 */
	private boolean standing() {
		return (Float) OBDCarInfo.getInstance().getCurrentValues().get(Constant.DISPLAY_VSS) == 0f;
	}

	/** The protect broadcasts so far: each warning's text, and "-" before it for a clearing. */
	private List<String> warnings() {
		List<String> _result = new ArrayList<>();
		for (Intent _i : shadowOf(m_App).getBroadcastIntents())
			if (Constant.ACTION_PROTECT_WARN.equals(_i.getAction()))
				_result.add((_i.getIntExtra("protect_dialog_dismiss", 0) == 1 ? "-" : "") + _i.getStringExtra("protect_warn_message"));
		return _result;
	}

	@Test
	public void protectWarnsOverTheLimitsAndClearsBackUnder() {
		ObdAdapter _car = idlingCar();
		// 5000 rpm is over the limit, yet 3 seconds pass without a protect broadcast while the
		// switch is off.
		_car.rpm(5000);
		m_Host.step(3000);
		assertTrue(warnings().isEmpty()); // the switch is off

		// With the switch on, the same reading raises the rpm alert under the protect title and
		// plays the alarm.
		protect(true);
		assertTrue(m_Host.runUntil(() -> m_App.getString(R.string.rpm_warn).equals(warning()), 10000));
		assertEquals(m_App.getString(R.string.protect_warn_title), shadowOf(shownAlert()).getTitle().toString());
		assertTrue(alarmPlayed());
		_car.rpm(2000);
		assertTrue(m_Host.runUntil(() -> shownAlert() == null, 10000));

		// battery is a plain field on the stub, not a chained setter; 9.5 raises bp_warn, and 12.6
		// clears it.
		_car.battery = 9.5f;
		assertTrue(m_Host.runUntil(() -> m_App.getString(R.string.bp_warn).equals(warning()), 10000));
		_car.battery = 12.6f;
		assertTrue(m_Host.runUntil(() -> shownAlert() == null, 10000));
	}

	@Test
	public void eachLimitWarnsAndClearsAndTheIdleClockRestartsWhenTheCarMoves() {
		ObdAdapter _car = idlingCar();
		protect(true);
		_car.coolant(100).speed(5); // 100 C is over 98 C; 5 km/h in a second is no hard acceleration
		assertTrue(m_Host.runUntil(() -> warnings().contains(m_App.getString(R.string.etc_warn)), 10000));
		_car.coolant(40);
		// Falling back under the limit must broadcast the clearing of the coolant warning, and the
		// slow 5 km/h change never counted as hard acceleration.
		assertTrue(m_Host.runUntil(() -> warnings().contains("-" + m_App.getString(R.string.etc_warn)), 10000));
		assertFalse(warnings().contains(m_App.getString(R.string.acceleration_warn)));

		_car.speed(130); // over 120 km/h, though shown as 80.7 mph
		// The jump from 5 to 130 km/h trips both the speed warning and the acceleration warning.
		assertTrue(m_Host.runUntil(() -> warnings().contains(m_App.getString(R.string.vss_warn)) && warnings().contains(m_App.getString(R.string.acceleration_warn)), 10000));
		_car.speed(20);
		// Dropping to 20 km/h clears the speed warning and counts as hard braking.
		assertTrue(m_Host.runUntil(() -> warnings().contains("-" + m_App.getString(R.string.vss_warn)) && warnings().contains(m_App.getString(R.string.brake_warn)), 10000));
		_car.speed(21);
		// A small step up to 21 km/h clears the acceleration warning.
		assertTrue(m_Host.runUntil(() -> warnings().contains("-" + m_App.getString(R.string.acceleration_warn)), 10000));

		// idling for 15 minutes warns; the car moving restarts the clock
		_car.speed(0);
		assertTrue(m_Host.runUntil(this::standing, 10000));
		m_Host.step(1500);
		// Instead of waiting, the idle start time is moved 16 minutes into the past, beyond the 15
		// minute limit.
		ReflectionHelpers.setField(OBDCarInfo.getInstance(), "m_IdleCarTime", System.currentTimeMillis() - 16 * 60 * 1000);
		assertTrue(m_Host.runUntil(() -> warnings().contains(m_App.getString(R.string.idle_warn)), 10000));
		_car.speed(3);
		assertTrue(m_Host.runUntil(() -> warnings().contains("-" + m_App.getString(R.string.idle_warn)), 10000));
		_car.speed(0);
		// Broadcasts are counted before stopping again so that only the new ones are searched; a
		// restarted idle clock must not warn within 3 seconds.
		int _warned = warnings().size();
		assertTrue(m_Host.runUntil(this::standing, 10000));
		m_Host.step(3000);
		assertFalse(warnings().subList(_warned, warnings().size()).contains(m_App.getString(R.string.idle_warn)));
	}

	@Test
	public void backAsksToExitAndWithProtectWhetherToKeepProtecting() {
		idlingCar();
		// Without protection, back only asks whether to exit, and the negative button keeps the
		// activity open.
		m_Main.onBackPressed();
		m_Host.step(100);
		assertEquals(m_App.getString(R.string.dialog_exit_hint), warning());
		shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		m_Host.step(100);
		assertFalse(m_Main.isFinishing());

		// With protection on, back asks instead whether to keep protecting in the background.
		protect(true);
		m_Main.onBackPressed();
		m_Host.step(100);
		assertEquals(m_App.getString(R.string.start_protect_daemon), warning());
		shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // cancel: stays
		m_Host.step(100);
		assertFalse(m_Main.isFinishing());

		m_Main.onBackPressed();
		m_Host.step(100);
		shownAlert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // no: stops everything
		m_Host.step(100);
		// The neutral button finishes the activity, stops OBDService, turns Bluetooth off and
		// stores start_daemon as false.
		assertTrue(m_Main.isFinishing());
		closeIfFinishing();
		m_Host.step(200);
		assertNull(m_Host.service(OBDService.class));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(prefs().getBoolean("start_daemon", true));
	}

	@Test
	public void inTheBackgroundTheAppKeepsWarningAndOpensOnTheFaultList() {
		ObdAdapter _car = idlingCar();
		protect(true);
		m_Main.onBackPressed();
		m_Host.step(100);
		// The positive button leaves OBDService running and stores start_daemon as true.
		shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // yes: keep protecting
		m_Host.step(100);
		closeIfFinishing();
		assertNotNull(m_Host.service(OBDService.class));
		assertTrue(prefs().getBoolean("start_daemon", false));
		// The ongoing notification is posted under the id R.string.app_name and opens
		// ActivityContainer.
		NotificationManager _nm = (NotificationManager) m_App.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification _notification = shadowOf(_nm).getNotification(R.string.app_name);
		assertTrue((_notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(ActivityContainer.class.getName(), shadowOf(_notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Alerts and the alarm still work after the activity has closed.
		_car.rpm(5000);
		assertTrue(m_Host.runUntil(() -> m_App.getString(R.string.rpm_warn).equals(warning()), 10000));
		assertTrue(alarmPlayed());
		_car.rpm(2000);
		assertTrue(m_Host.runUntil(() -> shownAlert() == null, 10000));

		// a new fault, read with the current codes within 40 s
		_car.currentCodes.add("P0301");
		assertTrue(m_Host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.fault_alert_message) != null, 50000));
		Dialog _fault = ShadowDialog.getLatestDialog();
		// The fault's description is shown with its code in parentheses.
		assertEquals("Cylinder 1 misfire detected(P0301)", ((TextView) _fault.findViewById(R.id.fault_alert_message)).getText().toString());
		// Checking it out reopens ActivityContainer on the fault list tab and removes the
		// notification.
		_fault.findViewById(R.id.fault_alert_checkout_button).performClick();
		assertTrue(m_Host.runUntil(() -> m_Host.opened(ActivityContainer.class) != null, 5000));
		ActivityContainer _reopened = m_Host.opened(ActivityContainer.class);
		assertEquals(ActivityContainer.CAR_CHECK_FAULT_ID, _reopened.getLocalActivityManager().getCurrentId());
		assertNull(shadowOf(_nm).getNotification(R.string.app_name));
	}
}
