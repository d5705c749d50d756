package selnetra.uuaid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import selnetra.uuaid.stubs.ObdAdapter;
import selnetra.uuaid.stubs.UpgradeServer;

/**
 * The start: runs the app under Robolectric as the system would, for -Dstart.seconds seconds
 * (10 by default), then prints the texts its window shows and saves a picture of it in
 * -Dstart.png (target/start.png by default). Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land")
public class StartApp {
	@Test
	public void start() throws Exception {
		// the adapter stand-in, saved and paired as after a first pick, with a car idling behind it
		ObdAdapter.place("00:11:22:33:44:55", "OBD IDD-211", true);
		// A second paired device that is not the saved one, so the app sees more than one bonded
		// device.
		ObdAdapter.place("00:11:22:33:44:77", "Phone", true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("bluetooth_device", "00:11:22:33:44:55").commit();
		// The upgrade server runs only when -Dstart.releases names a folder of releases; it
		// listens on port 18001, and without the property the app gets no upgrade server on that
		// port.
		UpgradeServer _upgrades = System.getProperty("start.releases") == null ? null
				: new UpgradeServer(18001, new java.io.File(System.getProperty("start.releases")));
		// Set before the activity is built, so the app finds external storage mounted from its
		// first start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() takes the activity through create, start and resume, so its window is laid out
		// before Host runs it.
		ActivityContainer _main = Robolectric.buildActivity(ActivityContainer.class).setup().get();
		Host _host = new Host(_main);
		// The property is in seconds and step takes milliseconds: the default of 10 gives 10000.
		_host.step(Long.getLong("start.seconds", 10) * 1000);
		System.out.println("=== The window shows:\n" + _host.shownTexts());
		for (android.content.Intent _intent : _host.systemIntents)
			System.out.println("=== The app asked the system for: " + _intent);
		View _decor = _main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, set by the qualifiers on the class;
		// NATIVE graphics mode is what makes draw() paint real pixels into it.
		Bitmap _bitmap = Bitmap.createBitmap(_decor.getWidth(), _decor.getHeight(), Bitmap.Config.ARGB_8888);
		_decor.draw(new Canvas(_bitmap));
		String _png = System.getProperty("start.png", "target/start.png");
		// FileOutputStream fails if the folder of the path does not exist, so target/ must already
		// be there; try-with-resources closes the file even when compress throws.
		try (FileOutputStream _out = new FileOutputStream(_png)) {
			_bitmap.compress(Bitmap.CompressFormat.PNG, 100, _out);
		}
		System.out.println("=== Picture of the window: " + _png);
		_host.shutdown();
		if (_upgrades != null) _upgrades.stop();
	}
}
