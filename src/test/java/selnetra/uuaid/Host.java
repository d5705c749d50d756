/*
 * Built once per main window, then driven only through step and runUntil. Each step idles the main
 * looper 20 ms and lets serve drain Robolectric's queues of stopped and started services and of
 * activities started for a result. It then sleeps 20 ms of real time, so the app's worker threads
 * advance alongside the looper clock. Services live in m_Services, one per class; opened
 * activities live in m_Opened with the request that started them, until they finish and their
 * result is handed back. shutdown ends each test so nothing carries over.
 */
package selnetra.uuaid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the app under Robolectric, for the tests and the start: runs the
 * main looper in step with real time, starts and stops the services and the activities the app
 * asks for, and hands activity results back to the activity that asked.
 */
public final class Host {
	private final Application m_App = RuntimeEnvironment.getApplication();
	private final Activity m_Main;
	/**
	 * One controller per service class: a repeated start reuses it, so onCreate runs once and each
	 * later start only delivers another startCommand.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> m_Services = new HashMap<>();
	/**
	 * LinkedHashMap keeps opening order, so opened returns the earliest match and shutdown closes
	 * activities in the order they were opened.
	 */
	private final Map<ActivityController<? extends Activity>, ShadowActivity.IntentForResult> m_Opened = new LinkedHashMap<>();
	/** Intents for activities outside the app (system settings, the package installer). */
	public final List<Intent> systemIntents = new ArrayList<>();

	public Host(Activity main) {
		m_Main = main;
	}

	/** Lets the app run for ms milliseconds of its clock and of real time. */
	public void step(long ms) {
		long _end = System.currentTimeMillis() + ms;
		do {
			// Each pass advances the looper clock 20 ms and then sleeps 20 ms, so clock and real
			// time move together apart from serve's own time; even ms of 0 runs one pass.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			serve();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the step early.
				return;
			}
		} while (System.currentTimeMillis() < _end);
	}

	/** Steps until the condition holds; false when it still does not after timeoutMs. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long _end = System.currentTimeMillis() + timeoutMs;
		// The condition is tested before the first step, so one that already holds returns true
		// without advancing time; it is tested again after each 50 ms step.
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a failed test of the condition, so a condition
			// met during the last step still returns true.
			if (System.currentTimeMillis() > _end) return false;
			step(50);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T opened(Class<T> clazz) {
		for (ActivityController<? extends Activity> _c : m_Opened.keySet())
			if (clazz.isInstance(_c.get())) return (T) _c.get();
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> clazz) {
		ServiceController<? extends Service> _c = m_Services.get(clazz);
		return _c == null ? null : (T) _c.get();
	}

	/** Closes the activities it opened and stops the services, as when the app's process ends. */
	public void shutdown() {
		for (ActivityController<? extends Activity> _c : m_Opened.keySet()) _c.pause().stop().destroy();
		m_Opened.clear();
		for (ServiceController<? extends Service> _c : m_Services.values()) _c.destroy();
		m_Services.clear();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void serve() {
		Intent _intent;
		// Stops are drained before starts, so a service stopped and started again in the same pass
		// is destroyed and built anew, rather than the new start being destroyed.
		while ((_intent = shadowOf(m_App).getNextStoppedService()) != null) {
			ServiceController<? extends Service> _c = m_Services.remove(classOf(_intent));
			// A stop for a service never started here is ignored.
			if (_c != null) _c.destroy();
		}
		while ((_intent = shadowOf(m_App).getNextStartedService()) != null) {
			Class _clazz = classOf(_intent);
			ServiceController<? extends Service> _c = m_Services.get(_clazz);
			if (_c == null) {
				_c = Robolectric.buildService(_clazz, _intent).create();
				m_Services.put(_clazz, _c);
			}
			// withIntent passes each start's own intent, and startCommand uses flags 0 and start
			// id 1 every time.
			_c.withIntent(_intent).startCommand(0, 1);
		}
		ShadowActivity.IntentForResult _request;
		// Only the main window's queue of started activities is read.
		while ((_request = shadowOf(m_Main).getNextStartedActivityForResult()) != null) {
			Class _clazz = classOf(_request.intent);
			// Intents with no component, or naming a class that cannot be loaded, are kept in
			// systemIntents instead of launched.
			if (_clazz == null) systemIntents.add(_request.intent);
			else m_Opened.put(Robolectric.buildActivity(_clazz, _request.intent).setup(), _request);
		}
		// The key set is copied because finished entries are removed during the loop.
		for (ActivityController<? extends Activity> _c : new ArrayList<>(m_Opened.keySet())) {
			Activity _activity = _c.get();
			if (!_activity.isFinishing()) continue;
			ShadowActivity.IntentForResult _asked = m_Opened.remove(_c);
			// A negative request code marks a launch that asked for no result, so nothing is
			// handed back.
			if (_asked.requestCode >= 0)
				shadowOf(m_Main).receiveResult(_asked.intent, shadowOf(_activity).getResultCode(), shadowOf(_activity).getResultIntent());
			// The finished activity is then run to destroyed, as the system would.
			_c.pause().stop().destroy();
		}
	}

	private Class<?> classOf(Intent intent) {
		try {
			return intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The texts shown by the main window, the activities opened over it and the dialogs. */
	public String shownTexts() {
		StringBuilder _out = new StringBuilder();
		texts(m_Main.getWindow().getDecorView(), _out);
		for (ActivityController<? extends Activity> _c : m_Opened.keySet())
			texts(_c.get().getWindow().getDecorView(), _out.append("--- ").append(_c.get().getTitle()).append('\n'));
		for (Dialog _d : ShadowDialog.getShownDialogs())
			if (_d.isShowing()) texts(_d.getWindow().getDecorView(), _out.append("--- dialog\n"));
		return _out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// isShown also checks ancestors, so a hidden parent hides the whole subtree; empty
		// TextViews are skipped.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
	}
}
