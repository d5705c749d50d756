/*
 * Robolectric checks of ActivityContainer's start and close. The first asserts the car info tab,
 * its title and the adapter picker requested after the delayed start-up. The second destroys the
 * window at two moments and asserts that its receivers and queued flash messages are gone.
 */
package selnetra.uuaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import selnetra.uuaid.component.DeviceListDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityContainerTest {
	@Test
	public void startsOnCarInfoAndAsksForTheAdapter() {
		ActivityController<ActivityContainer> controller = Robolectric.buildActivity(ActivityContainer.class).setup();
		ActivityContainer container = controller.get();
		// The first tab is keyed by the id CarInfoActivity in the window's LocalActivityManager,
		// and its view already holds the RPM field.
		assertEquals("CarInfoActivity", container.getLocalActivityManager().getCurrentId());
		assertNotNull(container.getLocalActivityManager().getCurrentActivity().findViewById(R.id.car_info_rpm));
		assertEquals(container.getString(R.string.car_info_title),
				((TextView) container.findViewById(R.id.titlebar_title)).getText().toString());
		// One second of looper time lets the delayed start-up run; it asks for DeviceListDialog
		// for a result, so the request shows up in the started-for-result queue.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent picker = shadowOf(container).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListDialog.class.getName(), picker.getComponent().getClassName());
	}

	@Test
	public void aClosedWindowLeavesNoInitOrFlashingBehind() {
		// closed before its delayed init
		Robolectric.buildActivity(ActivityContainer.class).setup().pause().stop().destroy();
		// Idling after destroy runs any delayed init that was still queued; the window's receiver
		// count must stay at zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, AppTestBase.windowReceivers());

		// closed while the adapter's icon flashes
		ActivityController<ActivityContainer> controller = Robolectric.buildActivity(ActivityContainer.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The communicating broadcast starts the icon flashing, which keeps MSG_FLASH_SIGN
		// messages queued on the window's private m_Handle, read here by reflection.
		controller.get().sendBroadcast(new Intent(Constant.ACTION_BLUETOOTH_COMMUNICATING));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Handler handler = ReflectionHelpers.getField(controller.get(), "m_Handle");
		assertTrue(handler.hasMessages(ActivityContainer.MSG_FLASH_SIGN));
		controller.pause().stop().destroy();
		// Destroy must both remove the queued flash messages and unregister every receiver the
		// window registered.
		assertFalse(handler.hasMessages(ActivityContainer.MSG_FLASH_SIGN));
		assertEquals(0, AppTestBase.windowReceivers());
	}
}
