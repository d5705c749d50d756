/*
 * Stand-in for a part of the host (Android under Robolectric), not of the app.
 * At SDK 35 Robolectric cannot tell whether an activity that an ActivityGroup starts belongs to
 * an SDK sandbox (it has no system context for that), so no child activity could start. No
 * activity of this app is a sandbox activity: the answer is always no.
 */
package selnetra.uuaid.stubs;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
