package selnetra.uuaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import selnetra.uuaid.component.DeviceListDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityContainerTest {
	@Test
	public void startsOnCarInfoAndAsksForTheAdapter() {
		ActivityController<ActivityContainer> controller = Robolectric.buildActivity(ActivityContainer.class).setup();
		ActivityContainer container = controller.get();
		assertEquals("CarInfoActivity", container.getLocalActivityManager().getCurrentId());
		assertNotNull(container.getLocalActivityManager().getCurrentActivity().findViewById(R.id.car_info_rpm));
		assertEquals(container.getString(R.string.car_info_title),
				((TextView) container.findViewById(R.id.titlebar_title)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent picker = shadowOf(container).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListDialog.class.getName(), picker.getComponent().getClassName());
	}
}
