/*
 * Shared base for the app tests. start builds ActivityContainer through its full lifecycle and
 * wraps it in a Host, through which the tests advance time. connected saves the adapter address
 * before starting, so the app finds it at launch. tearDown destroys the window and stops the
 * services after each test.
 */
package selnetra.uuaid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import selnetra.uuaid.component.OBDProxy;
import selnetra.uuaid.stubs.ObdAdapter;

/** Starts the app's main window under the Host, with or without the adapter stand-in. */
public abstract class AppTestBase {
	static final String ADDRESS = "00:11:22:33:44:55";
	protected final Application m_App = RuntimeEnvironment.getApplication();
	protected Host m_Host;
	protected ActivityContainer m_Main;
	private ActivityController<ActivityContainer> m_Controller;

	@Before
	public void takeTheDevicesAway() {
		ObdAdapter.clear(); // static, so kept from one test to the next otherwise
	}

	protected void start() {
		m_Controller = Robolectric.buildActivity(ActivityContainer.class).setup();
		m_Main = m_Controller.get();
		m_Host = new Host(m_Main);
	}

	/** Does the system's part when the main window has finished: destroys it. */
	protected void closeIfFinishing() {
		// Robolectric does not destroy a finished activity by itself, so tests that call finish
		// use this to run the lifecycle to its end.
		if (m_Main.isFinishing()) m_Controller.pause().stop().destroy();
	}

	/** Closes the main window and stops the service, then starts the app again. */
	protected void restart() {
		tearDown();
		start();
	}

	/**
	 * Starts with the adapter (the one placed at ADDRESS, or a new one) saved and paired, as after
	 * a first pick, and waits for the link.
	 */
	protected ObdAdapter connected(boolean inited) {
		// A test may place its own adapter at ADDRESS before calling this, as CarExamTest's
		// soundCar does; a default one is placed only when none is there.
		ObdAdapter _adapter = ObdAdapter.at(ADDRESS) != null ? ObdAdapter.at(ADDRESS) : ObdAdapter.place(ADDRESS, "OBD IDD-211", true);
		// commit writes synchronously, so the address and the inited flag are in place when start
		// launches the window.
		prefs().edit().putString("bluetooth_device", ADDRESS).putBoolean("inited", inited).commit();
		start();
		awaitLink();
		return _adapter;
	}

	protected void awaitLink() {
		// The link counts as up once OBDProxy exists and reports PID 0x0C as supported; after 10 s
		// of Host steps the wait gives up and the test fails.
		assertTrue(m_Host.runUntil(() -> OBDProxy.getInstance() != null && OBDProxy.getInstance().isSupportPid(0x0C), 10000));
	}

	/** Closes the window (and so its tabs and their worker threads) and stops the service. */
	@After
	public void tearDown() {
		// The isDestroyed check skips a window that closeIfFinishing has already destroyed.
		if (m_Controller != null && !m_Main.isDestroyed()) m_Controller.pause().stop().destroy();
		if (m_Host != null) m_Host.shutdown();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(m_App);
	}

	/** The activity of the tab the main window shows. */
	protected Activity tab() {
		return m_Main.getLocalActivityManager().getCurrentActivity();
	}

	/** How many receivers the main window has registered. */
	static int windowReceivers() {
		int _count = 0;
		for (ShadowApplication.Wrapper _w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (_w.getBroadcastReceiver().getClass().getName().startsWith(ActivityContainer.class.getName() + "$")) _count++;
		return _count;
	}

	protected String text(int id) {
		return ((TextView) tab().findViewById(id)).getText().toString();
	}
}
