// Stand-in for the Facebook Android SDK 3.x: HttpMethod, the verbs of a Graph request.
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
