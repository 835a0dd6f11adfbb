// Stand-in for the Facebook Android SDK 3.x: SessionLoginBehavior (the stand-in's sign-in has no UI, so it changes nothing).
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
