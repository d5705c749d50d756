/*
 * End-to-end tests of the car examination tab. Each test places an ObdAdapter with chosen readings
 * at ADDRESS, connects, opens the exam tab through the main window's button and presses start.
 * Host then runs the app's clock until the nested screen moves from CarBeforeExamActivity through
 * CarExaminingActivity to CarFinishExamActivity. The tests check the score, its colour and texts,
 * the saved inspect_score, the per-system results and the fault list they lead to, and whether a
 * kept result survives a restart. They also check how a moving car, a missing adapter, a second
 * press and a dropped link stop the exam.
 */
package selnetra.uuaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import selnetra.uuaid.component.CarInspection;
import selnetra.uuaid.stubs.ObdAdapter;

@RunWith(RobolectricTestRunner.class)
public class CarExamTest extends AppTestBase {
	/** While the exam runs the car info is paused, so the link goes at the pace of its heartbeat. */
	private static final long EXAM_TIME = 180000;

	/** A car whose readings all lie within CarInspection's ranges. */
	private static ObdAdapter soundCar() {
		// pid sets a raw one-byte reply; for the fuel-trim PIDs 128 works out as 128 * 199.2 / 255
		// - 100, about -0.01 %, well inside -20~+20 %.
		return ObdAdapter.place(ADDRESS, "OBD IDD-211", true).coolant(90).rpm(800).load(20).maf(2.5f)
				.pid(0x06, 128).pid(0x07, 128).pid(0x0E, 150).pid(0x11, 25).pid(0x15, 100);
	}

	/** Coolant, idle speed, bank 1 short trim and timing out of range; no throttle or O2 sensor. */
	private static ObdAdapter faultyCar() {
		// Bank 1 short trim 180 gives 180 * 199.2 / 255 - 100 = 40.6 %, outside -20~+20 %; coolant
		// 120 and 1200 rpm lie above 110 °C and 850.
		ObdAdapter _car = ObdAdapter.place(ADDRESS, "OBD IDD-211", true).coolant(120).rpm(1200).load(20).maf(2.5f)
				.pid(0x06, 180).pid(0x08, 128).pid(0x07, 128).pid(0x0E, 100);
		// P0301 goes into both code lists the adapter keeps, so the exam's fault check finds
		// exactly one fault.
		_car.currentCodes.add("P0301");
		_car.presentFaults.add("P0301");
		return _car;
	}

	private CarExamActivity examTab() {
		// The exam tab opens through the main window's button, and 200 ms of steps let the tab
		// switch finish before the cast.
		m_Main.findViewById(R.id.button_car_examination).performClick();
		m_Host.step(200);
		return (CarExamActivity) tab();
	}

	/**
	 * CarExamActivity holds its before, running and finish screens in its own
	 * LocalActivityManager, so the current screen is one level below tab().
	 */
	private static Activity screen(CarExamActivity exam) {
		return exam.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void pressStart(CarExamActivity exam) {
		exam.findViewById(R.id.car_exam_start_button).performClick();
		m_Host.step(100);
	}

	private CarFinishExamActivity runExam(CarExamActivity exam) {
		pressStart(exam);
		// Fails the test when the finish screen has not appeared within EXAM_TIME.
		assertTrue(m_Host.runUntil(() -> screen(exam) instanceof CarFinishExamActivity, EXAM_TIME));
		return (CarFinishExamActivity) screen(exam);
	}

	private List<String> inspected() {
		List<String> _result = new ArrayList<>();
		// Each inspected item is announced by a broadcast carrying inspect_system and inspect_item
		// extras; these become system/item strings in the order sent.
		for (Intent _i : shadowOf(m_App).getBroadcastIntents())
			if (_i.getStringExtra("inspect_system") != null) _result.add(_i.getStringExtra("inspect_system") + "/" + _i.getStringExtra("inspect_item"));
		return _result;
	}

	private AlertDialog shownDialog() {
		// Only the latest dialog is looked at, and only while it is an AlertDialog still showing;
		// otherwise null, which runUntil treats as not yet.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	/** Each group of the result screen: system, state, then each abnormal item's four texts. */
	private List<List<String>> results() {
		ExamineResultActivity _result = (ExamineResultActivity) tab();
		ExpandableListView _view = _result.getExpandableListView();
		ExpandableListAdapter _adapter = _result.getExpandableListAdapter();
		List<List<String>> _groups = new ArrayList<>();
		for (int g = 0; g < _adapter.getGroupCount(); g++) {
			// Views are built straight from the adapter with no recycled view, so the texts are
			// those the adapter binds, whether or not the list has laid them out.
			View _group = _adapter.getGroupView(g, false, null, _view);
			List<String> _texts = new ArrayList<>(Arrays.asList(((TextView) _group.findViewById(R.id.examine_result_system)).getText().toString(),
					((TextView) _group.findViewById(R.id.examine_result_state)).getText().toString()));
			for (int c = 0; c < _adapter.getChildrenCount(g); c++) {
				View _child = _adapter.getChildView(g, c, false, null, _view);
				for (int id : new int[] {R.id.examine_result_item, R.id.examine_result_item_value, R.id.examine_result_item_normal, R.id.examine_result_item_normal_value})
					_texts.add(((TextView) _child.findViewById(id)).getText().toString());
			}
			_groups.add(_texts);
		}
		return _groups;
	}

	@Test
	public void examOfASoundCarScoresItFull() {
		soundCar();
		connected(true);
		CarExamActivity _exam = examTab();
		assertTrue(screen(_exam) instanceof CarBeforeExamActivity);
		pressStart(_exam);
		// The scan view is visible only while an exam runs; it is checked again as GONE at the
		// end.
		assertEquals(View.VISIBLE, _exam.findViewById(R.id.car_exam_scan).getVisibility());
		assertTrue(screen(_exam) instanceof CarExaminingActivity);
		assertTrue(m_Host.runUntil(() -> screen(_exam) instanceof CarFinishExamActivity, EXAM_TIME));

		// every system and item was shown as it was inspected, then the fault check
		assertTrue(inspected().containsAll(Arrays.asList("Emission control system/Engine load", "Air and fuel system/Coolant temperature",
				"Air and fuel system/Oxygen sensor B1S1", "Speed and idle control system/Engine speed",
				"Ignition system/Ignition timing advance", "Fault codes/...")));
		Activity _finish = screen(_exam);
		// A full score of 100 maps to green text and the high evaluation and suggestion, and is
		// saved as inspect_score.
		assertEquals("100", text(_finish, R.id.car_finish_score));
		assertEquals(Color.GREEN, ((TextView) _finish.findViewById(R.id.car_finish_score)).getCurrentTextColor());
		assertEquals(m_App.getString(R.string.car_exam_evaluation_hight), text(_finish, R.id.car_exam_evaluation));
		assertEquals(m_App.getString(R.string.car_exam_evaluation_hight_suggestion), text(_finish, R.id.car_exam_evaluation_suggestion));
		assertEquals(100, prefs().getInt("inspect_score", -1));
		assertEquals(View.GONE, _exam.findViewById(R.id.car_exam_scan).getVisibility());
		// The start toggle is released when the exam ends by itself.
		assertFalse(((ToggleButton) _exam.findViewById(R.id.car_exam_start_button)).isChecked());
		// Every system's list of abnormal items stays empty for a sound car.
		for (List<?> _items : CarInspection.getInstance().getExamResult().values()) assertTrue(_items.isEmpty());
	}

	@Test
	public void aMovingCarIsInspectedOnlyWhenAsked() {
		// At speed 30 the conditions are invalid for an exam, so a confirmation dialog appears
		// before anything is inspected.
		soundCar().speed(30);
		connected(true);
		CarExamActivity _exam = examTab();
		pressStart(_exam);
		assertTrue(m_Host.runUntil(() -> shownDialog() != null, 15000));
		assertEquals(m_App.getString(R.string.car_exam_invalide_env), shadowOf(shownDialog()).getMessage().toString());
		// The negative button cancels: the before screen returns and the toggle is unchecked.
		shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(m_Host.runUntil(() -> screen(_exam) instanceof CarBeforeExamActivity, 5000));
		assertFalse(((ToggleButton) _exam.findViewById(R.id.car_exam_start_button)).isChecked());

		pressStart(_exam);
		assertTrue(m_Host.runUntil(() -> shownDialog() != null, 15000));
		// The positive button goes ahead despite the speed, and the sound readings still score
		// 100.
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(m_Host.runUntil(() -> screen(_exam) instanceof CarFinishExamActivity, EXAM_TIME));
		assertEquals("100", text(screen(_exam), R.id.car_finish_score));
	}

	@Test
	public void anExamStopsWithoutTheAdapter() {
		start(); // no adapter saved: nothing is connected
		CarExamActivity _exam = examTab();
		pressStart(_exam);
		// Without a link the exam falls back at once, with the not-connected toast.
		assertEquals(m_App.getString(R.string.bluetooh_unconnect), ShadowToast.getTextOfLatestToast());
		assertTrue(m_Host.runUntil(() -> screen(_exam) instanceof CarBeforeExamActivity, 5000));
		assertEquals(View.GONE, _exam.findViewById(R.id.car_exam_scan).getVisibility());
		m_Host.step(500); // the window's own start-up is over

		ObdAdapter _car = soundCar();
		// The address is saved before restart so the new window connects at launch, as connected
		// does.
		prefs().edit().putString("bluetooth_device", ADDRESS).putBoolean("inited", true).commit();
		restart();
		awaitLink();
		CarExamActivity _running = examTab();
		pressStart(_running); // pressed again while running: it stops
		assertTrue(screen(_running) instanceof CarExaminingActivity);
		pressStart(_running);
		assertTrue(m_Host.runUntil(() -> screen(_running) instanceof CarBeforeExamActivity, 5000));

		pressStart(_running); // a dropped link stops it too
		_car.dropLink();
		assertTrue(m_Host.runUntil(() -> screen(_running) instanceof CarBeforeExamActivity, 10000));
		// None of the stopped runs saved a score, so getInt returns its -1 default.
		assertEquals(-1, prefs().getInt("inspect_score", -1));
	}

	@Test
	public void resultShowsEachSystemAndTheAbnormalItemsAndOutlivesARestart() {
		faultyCar();
		connected(true);
		CarFinishExamActivity _finish = runExam(examTab());
		// 100 - 5 (coolant) - 2 (short trim) - 3 (idle speed) - 7 (timing) - 20 (a fault)
		assertEquals("63", text(_finish, R.id.car_finish_score));
		assertEquals(m_App.getString(R.string.car_exam_evaluation_middle), text(_finish, R.id.car_exam_evaluation));
		// The display-result button swaps the tab for ExamineResultActivity, which results reads
		// back.
		_finish.findViewById(R.id.car_exam_display_result).performClick();
		m_Host.step(200);
		// Groups keep a fixed system order. Each abnormal item adds its name, value, state and
		// normal range. The trim string is built with the same float formula, so the rounding
		// matches.
		List<List<String>> _expected = Arrays.asList(
				Arrays.asList("Emission control system", "Normal"),
				Arrays.asList("Air and fuel system", "Abnormal", "Coolant temperature", "120°C", "Normal", "60~110°C",
						"Short term fuel trim", String.valueOf(180 * 199.2f / 255 - 100) + "%", "Normal", "-20~+20%"),
				Arrays.asList("Speed and idle control system", "Abnormal", "Engine speed", "1200 ", "Normal", "550~850 "),
				Arrays.asList("Ignition system", "Abnormal", "Ignition timing advance", "-15°", "Normal", "8~15°"),
				Arrays.asList("Computer control system", "Normal"),
				Arrays.asList("Fault codes", "Faults found"));
		assertEquals(_expected, results());

		// tapping the fault group opens the fault list
		ExamineResultActivity _result = (ExamineResultActivity) tab();
		ExpandableListView _list = _result.getExpandableListView();
		// Group 5 is the fault-codes group; performItemClick with position and id 5 acts as a tap
		// on it.
		View _faults = _result.getExpandableListAdapter().getGroupView(5, false, null, _list);
		_list.performItemClick(_faults, 5, 5);
		m_Host.step(200);
		assertTrue(tab() instanceof FaultListActivity);

		restart();
		CarExamActivity _exam = examTab();
		Activity _before = screen(_exam);
		// After the restart the kept score and evaluation appear on the before screen, without a
		// new exam being run.
		assertEquals("63", text(_before, R.id.car_exam_before_score));
		assertEquals(m_App.getString(R.string.car_exam_evaluation_middle), text(_before, R.id.car_exam_before_evaluation));
		_before.findViewById(R.id.car_exam_before_button).performClick();
		m_Host.step(200);
		assertEquals(_expected.subList(0, 5), results().subList(0, 5));
	}

	@Test
	public void scoreRulesBoundsBanksFloorAndLanguage() {
		// load 20 % and 850 rpm lie on their ranges' bounds; the fuel trims have bank 2 only, the
		// short one out of range; no MAF, timing, throttle or O2 sensor
		ObdAdapter _car = ObdAdapter.place(ADDRESS, "OBD IDD-211", true).coolant(90).rpm(850).load(20).unsupport(0x10)
				.pid(0x08, 200).pid(0x09, 128);
		// Six faults at 20 points each: from 98 (100 less 2 for the short trim) that gives 98 -
		// 120 = -22, which the score floors at 0.
		_car.presentFaults.addAll(Arrays.asList("P0171", "P0301", "P0420", "P0505", "P0606", "P0700"));
		_car.currentCodes.addAll(_car.presentFaults);
		connected(true);
		CarFinishExamActivity _finish = runExam(examTab());
		assertEquals("0", text(_finish, R.id.car_finish_score)); // 98 less six faults, not below 0
		assertEquals(m_App.getString(R.string.car_exam_evaluation_low), text(_finish, R.id.car_exam_evaluation));
		// Only the short trim is abnormal in this system, at 200 * 199.2 / 255 - 100 = 56.2 %,
		// while the long trim of 128 stays near zero.
		assertEquals(Arrays.asList("Short term fuel trim:" + (200 * 199.2f / 255 - 100) + "%"), itemsOf("Air and fuel system"));
		// All six systems appear in the result even when none of their readings was supported.
		assertEquals(new HashSet<>(Arrays.asList("Emission control system", "Air and fuel system", "Speed and idle control system",
				"Ignition system", "Computer control system", "Fault codes")), CarInspection.getInstance().getExamResult().keySet());

		// a result kept in another language is dropped
		prefs().edit().putString("language", "zh").commit();
		restart();
		Activity _before = screen(examTab());
		assertEquals(View.INVISIBLE, _before.findViewById(R.id.car_exam_before_score_line).getVisibility());
		assertEquals(-1, prefs().getInt("inspect_score", -1));
	}

	private List<String> itemsOf(String system) {
		CarInspection.getInstance().isEmpty(); // reads the kept result, as the result buttons do
		List<String> _texts = new ArrayList<>();
		for (selnetra.uuaid.component.InspectItem _item : CarInspection.getInstance().getExamResult().get(system)) _texts.add(_item.getItemText() + ":" + _item.getScore());
		return _texts;
	}
}
