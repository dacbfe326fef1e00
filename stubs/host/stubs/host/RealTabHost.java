/*
 * Host stand-in: Robolectric replaces TabHost and its TabSpec with fakes that never put the tab
 * indicators into the TabWidget. These empty shadows take their place, so the real Android TabHost
 * code runs, as on a device, and tab content starts through LocalActivityManager; there the SDK
 * sandbox check, which Robolectric's package manager can't answer, finds no sandbox, as on a device
 * without one (robolectric.properties registers them).
 */
package stubs.host;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
