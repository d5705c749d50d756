/*
 * Tests of fault reporting. With car_type set to TOYOTA and codes loaded into the connected
 * ObdAdapter, they wait for the fault alert dialog and for the fault count on the car info tab.
 * They then open FaultListActivity and read each group's visible texts. Other tests send
 * RECEIVE_FAULT_WARN broadcasts directly to check how queued alerts are dropped or replaced. The
 * rest drive the list's refresh button and check that clearing the codes in the car empties the
 * list, unless the adapter refuses.
 */
package selnetra.uuaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import selnetra.uuaid.component.FaultDetector;
import selnetra.uuaid.stubs.ObdAdapter;

@RunWith(RobolectricTestRunner.class)
public class FaultsTest extends AppTestBase {
	private static final int TOYOTA = 3; // its own fault file, malfunction_12_en.xml

	private ObdAdapter connectedWithCodes(String... codes) {
		// The car type is saved before connected starts the app, so the fault texts come from that
		// make's file; the codes are added only after the link is up.
		prefs().edit().putInt("car_type", TOYOTA).commit();
		ObdAdapter _adapter = connected(true);
		_adapter.storedCodes.addAll(Arrays.asList(codes));
		return _adapter;
	}

	private Dialog shownAlert() {
		// The alert is recognised by its fault_alert_message view among every dialog shown so far;
		// the first one still showing is returned.
		for (Dialog _d : ShadowDialog.getShownDialogs())
			if (_d.isShowing() && _d.findViewById(R.id.fault_alert_message) != null) return _d;
		return null;
	}

	private static String alertText(Dialog alert) {
		return ((TextView) alert.findViewById(R.id.fault_alert_message)).getText().toString();
	}

	private boolean onFaultList() {
		return tab() instanceof FaultListActivity;
	}

	private static List<String> texts(View view, List<String> out) {
		// Only the view's own visibility is checked, not its parents'; hidden TextViews add
		// nothing, and the walk goes depth-first in child order.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}

	/** The texts of each group of the fault list, with its child's texts after them. */
	private List<List<String>> faultList() {
		FaultListActivity _list = (FaultListActivity) tab();
		ExpandableListView _view = _list.getExpandableListView();
		ExpandableListAdapter _adapter = _list.getExpandableListAdapter();
		List<List<String>> _result = new ArrayList<>();
		for (int g = 0; g < _adapter.getGroupCount(); g++) {
			// Each group is rendered as expanded and followed by its single child, so one list
			// holds the group's title and code and then the child's details.
			List<String> _texts = texts(_adapter.getGroupView(g, true, null, _view), new ArrayList<>());
			texts(_adapter.getChildView(g, 0, true, null, _view), _texts);
			_result.add(_texts);
		}
		return _result;
	}

	@Test
	public void faultsRaiseTheAlertAndOpenTheFaultList() {
		ObdAdapter _car = connectedWithCodes("P0171", "P0301");
		_car.currentCodes.add("P0420");
		// the stored codes come first; the last one's alert stays
		assertTrue(m_Host.runUntil(() -> shownAlert() != null && alertText(shownAlert()).equals("Cylinder 1 misfire detected(P0301)"), 15000));
		shownAlert().findViewById(R.id.fault_alert_cancel).performClick();
		assertTrue(shownAlert() == null);

		// the current codes follow within 40 s, with the count
		assertTrue(m_Host.runUntil(() -> shownAlert() != null, 50000));
		assertEquals("Catalyst efficiency below threshold (bank 1)(P0420)", alertText(shownAlert()));
		// The count on the car info tab adds the two stored codes and the one current code.
		assertTrue(m_Host.runUntil(() -> "3".equals(text(R.id.car_info_check_fault)), 5000));
		// The checkout button moves the main window to the fault list and sets the title bar to
		// the check-fault title.
		shownAlert().findViewById(R.id.fault_alert_checkout_button).performClick();
		m_Host.step(100);
		assertTrue(onFaultList());
		assertEquals(m_App.getString(R.string.check_fault_title), ((TextView) m_Main.findViewById(R.id.titlebar_title)).getText().toString());

		m_Main.findViewById(R.id.button_car_information).performClick();
		m_Host.step(100);
		// The car info tab's fault count is a second way into the fault list.
		tab().findViewById(R.id.car_info_check_fault).performClick();
		m_Host.step(100);
		assertTrue(onFaultList());
	}

	private void faultWarn(String text) {
		// value2 carries the text the alert shows; 100 ms of idling lets the receiver show or
		// queue it.
		m_App.sendBroadcast(new Intent(Constant.RECEIVE_FAULT_WARN).putExtra("value1", 1).putExtra("value2", text));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void aWarningStillQueuedWhenTheWindowClosesIsDropped() {
		start();
		faultWarn("A");
		assertEquals("A", alertText(shownAlert()));
		faultWarn("B"); // waits 3 s behind the open one
		// The window finishes and is destroyed while B still waits in the queue.
		m_Main.finish();
		closeIfFinishing();
		// Four seconds run past the 3 s wait, so B's delayed show comes due after the window is
		// gone; the test needs that to pass without an exception.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(m_Main.isDestroyed());
	}

	@Test
	public void inTheBackgroundTheNewestOfTheFaultsThatWaitedShows() {
		((App) m_App).startDaemon(ADDRESS);
		try {
			faultWarn("B");
			assertEquals("B", alertText(shownAlert()));
			faultWarn("C"); // both wait 3 s behind B
			faultWarn("D");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			// Of the warnings that waited, only the newest one is shown once the wait is over.
			assertEquals("D", alertText(shownAlert()));
		} finally {
			((App) m_App).stopDaemon();
		}
	}

	@Test
	public void faultListShowsEachFaultAsTheFilesSayAndTheFreezeFrame() {
		ObdAdapter _car = connectedWithCodes("P0171", "P0301");
		_car.currentCodes.addAll(Arrays.asList("P0420", "P1234")); // P1234: no row and no text
		// Freeze-frame replies are raw bytes per PID; 0x0C 0x80 gives (12 * 256 + 128) / 4 = 800,
		// the engine speed shown further down.
		_car.freezeFrame.put(0x05, new byte[] {(byte) 130});
		_car.freezeFrame.put(0x0C, new byte[] {0x0C, (byte) 0x80});
		_car.freezeFrame.put(0x0D, new byte[] {0});
		_car.freezeFrame.put(0x11, new byte[] {0x40}); // a PID the car does not support
		// the detector reads the current codes and the freeze frame every 40 s
		assertTrue(m_Host.runUntil(() -> "4".equals(text(R.id.car_info_check_fault)), 50000));
		tab().findViewById(R.id.car_info_check_fault).performClick();
		m_Host.step(100);

		List<List<String>> _list = faultList();
		// Four fault groups plus one freeze-frame group.
		assertEquals(5, _list.size());
		// the car's own file first
		assertEquals(Arrays.asList("!", "Toyota: fuel system too lean (bank 1)", "P0171", "System:", "Air and fuel system",
				"Level:", "!", "Moderate", "Possible causes:", ".Air leak after the air flow meter", ".Clogged injector",
				"Advice:", ".Check the intake hoses", ".Clean the injectors"), _list.get(0));
		// then the common one
		assertEquals(Arrays.asList("!", "Cylinder 1 misfire detected", "P0301", "System:", "Ignition system",
				"Level:", "!", "Moderate", "Possible causes:", ".Worn spark plug", ".Faulty ignition coil",
				"Advice:", ".Replace the spark plug", ".Test the ignition coil"), _list.get(1));
		// no causes or advice in the file: the level's default text
		assertEquals(Arrays.asList("!", "Catalyst efficiency below threshold (bank 1)", "P0420", "System:", "Emission control system",
				"Level:", "!", "Minor", "Possible causes:", ".Have the car checked at the next service",
				"Advice:", ".Have the car checked at the next service"), _list.get(2));
		// no row and no text
		assertEquals(Arrays.asList("******", "P1234", "System:", "Air and fuel system", "Level:", "Unknown level",
				"Possible causes:", ".Have the car checked by a garage", "Advice:", ".Have the car checked by a garage"), _list.get(3));
		// the freeze frame, by name, without the PID the car does not support
		assertEquals(Arrays.asList("Current freeze frame", ".Coolant temperature", ".Engine speed", ".Vehicle speed",
				": 194", ": 800", ": 0.0"), _list.get(4));
	}

	@Test
	public void refreshClearsTheCodesInTheCarAndReadsThemAgain() {
		ObdAdapter _car = connectedWithCodes("P0171", "P0301");
		// Waits until the detector has counted both stored codes before the list is opened by its
		// action intent.
		assertTrue(m_Host.runUntil(() -> FaultDetector.getInstance().getFaultCount() == 2, 15000));
		tab().startActivity(new Intent(Constant.ACTION_CHECK_FAULT));
		m_Host.step(100);
		assertEquals(2, faultList().size());

		tab().findViewById(R.id.fault_list_refresh).performClick();
		// The progress view shows within 50 ms of the tap and hides once clearing and rereading
		// are done.
		m_Host.step(50);
		assertEquals(View.VISIBLE, tab().findViewById(R.id.fault_refresh_progress).getVisibility());
		assertTrue(m_Host.runUntil(() -> tab().findViewById(R.id.fault_refresh_progress).getVisibility() == View.GONE, 15000));
		// Clearing removed the stored codes in the car itself, and the reread list is empty.
		assertTrue(_car.storedCodes.isEmpty());
		assertEquals(0, faultList().size());
	}

	@Test
	public void aClearingTheAdapterRefusesLeavesTheList() {
		ObdAdapter _car = connectedWithCodes("P0171", "P0301");
		// With refuseClear set, the adapter declines the clear request.
		_car.refuseClear = true;
		assertTrue(m_Host.runUntil(() -> FaultDetector.getInstance().getFaultCount() == 2, 15000));
		tab().startActivity(new Intent(Constant.ACTION_CHECK_FAULT));
		m_Host.step(100);
		tab().findViewById(R.id.fault_list_refresh).performClick();
		assertTrue(m_Host.runUntil(() -> tab().findViewById(R.id.fault_refresh_progress).getVisibility() == View.GONE, 15000));
		// After the refusal the refresh button is visible again, and both the car's two codes and
		// the list's two groups remain.
		assertEquals(View.VISIBLE, tab().findViewById(R.id.fault_list_refresh).getVisibility());
		assertEquals(2, _car.storedCodes.size());
		assertEquals(2, faultList().size());
	}
}
