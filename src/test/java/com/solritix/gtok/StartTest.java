/*
 * Runs the app end to end under Robolectric. It launches the launcher activity and checks that it
 * is the login screen, then taps the login button. It then waits for the friend list, for an
 * online friend's name and for the loading view to leave the layout, saving a screenshot of each
 * screen.
 */
package com.solritix.gtok;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void launcherSignsInAndReachesFriendList() throws Exception {
		Host.standIn();
		// The peer stays open through the whole flow, and try-with-resources closes it even when a
		// wait fails.
		try (Peer bob = new Peer("bob")) {
			Activity login = host.launch();
			assertTrue(login instanceof GoChatFBLoginActivity);
			host.shot("screen-login");
			login.findViewById(R.id.button_login_container).performClick();
			host.waitFor("friend list", 20000, () -> host.current() instanceof GoChatFBFriendListActivity);
			// bob is online, carol is not: offline friends are hidden at first
			host.waitFor("bob in the friend list", 20000, () -> host.shows("Bob Marsh"));
			host.waitFor("loading view gone", 5000, () -> host.current().findViewById(R.id.loading) == null);
			host.shot("screen-friendlist");
		}
	}
}
