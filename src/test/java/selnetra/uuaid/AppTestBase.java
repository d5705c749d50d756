package selnetra.uuaid;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import selnetra.uuaid.component.OBDProxy;
import selnetra.uuaid.stubs.ObdAdapter;

/** Starts the app's main window under the Host, with or without the adapter stand-in. */
public abstract class AppTestBase {
	static final String ADDRESS = "00:11:22:33:44:55";
	protected final Application m_App = RuntimeEnvironment.getApplication();
	protected Host m_Host;
	protected ActivityContainer m_Main;

	protected void start() {
		m_Main = Robolectric.buildActivity(ActivityContainer.class).setup().get();
		m_Host = new Host(m_Main);
	}

	/** Starts with the adapter saved and paired, as after a first pick, and waits for the link. */
	protected ObdAdapter connected(boolean inited) {
		ObdAdapter _adapter = ObdAdapter.place(ADDRESS, "OBD IDD-211", true);
		prefs().edit().putString("bluetooth_device", ADDRESS).putBoolean("inited", inited).commit();
		start();
		assertTrue(m_Host.runUntil(() -> OBDProxy.getInstance() != null && OBDProxy.getInstance().isSupportPid(0x0C), 10000));
		return _adapter;
	}

	@After
	public void tearDown() {
		if (m_Host != null) m_Host.shutdown();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(m_App);
	}

	/** The activity of the tab the main window shows. */
	protected Activity tab() {
		return m_Main.getLocalActivityManager().getCurrentActivity();
	}

	protected String text(int id) {
		return ((TextView) tab().findViewById(id)).getText().toString();
	}
}
