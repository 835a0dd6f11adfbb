package com.solritix.gtok;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherSignsInAndReachesFriendList() throws Exception {
		Host.standIn();
		Host host = new Host();
		final Activity login = host.launch();
		assertTrue(login instanceof GoChatFBLoginActivity);
		login.findViewById(R.id.button_login_container).performClick();
		host.waitFor("friend list", 20000, () -> host.current() instanceof GoChatFBFriendListActivity);
		host.waitFor("authenticated", 20000, () -> GoChatFBApplication.getInstance_2().authenticated);
	}
}
