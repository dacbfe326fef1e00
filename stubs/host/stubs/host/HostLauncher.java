/*
 * Host launcher: starts the content server's stand-in, launches the manifest's launcher activity under
 * Robolectric (the host), runs the main looper through the splash and prints each screen it reaches.
 * Run it with the README's start command; -Dnavigation_type=dash_board|left_drawer_menu serves that
 * navigation type instead of the store's.
 */
package stubs.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostLauncher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(HostLauncher.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ContentServer server = ContentServer.start();
		try {
			String navigation = System.getProperty("navigation_type");
			if (navigation != null && navigation.length() > 0)
				server.setSetting("navigation_type", navigation);
			Host host = new Host();
			host.launch();
			int shown = 0;
			shown = print(host, shown);
			host.settle();
			shown = print(host, shown);
			// the splash's timer (2 s after the settings) routes to the navigation root
			host.advance(2000);
			shown = print(host, shown);
			Activity front = host.current();
			if (front != null)
				System.out.println("in front: " + Host.screen(front));
		} finally {
			server.stop();
		}
	}

	private static int print(Host host, int shown) {
		for (int i = shown; i < host.reached().size(); i++)
			System.out.println("screen: " + Host.screen(host.reached().get(i)));
		return host.reached().size();
	}
}
