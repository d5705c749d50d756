/*
 * Stand-in for a part of the host (Android under Robolectric), not of the app.
 * Robolectric's Activity shadow answers getParent() from a field of its own that only a test
 * sets, so an activity that an ActivityGroup embeds would see no parent. This shadow answers
 * with the parent that the framework gave the activity, as Android does.
 */
package selnetra.uuaid.stubs;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
	@RealObject
	private Activity m_Activity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity _parent = super.getParent();
		return _parent != null ? _parent : ReflectionHelpers.<Activity>getField(m_Activity, "mParent");
	}
}
