/*
 * Supplies the Facebook chat XMPP host, service name and standard client port 5222 for the
 * connection.
 */
package com.solritix.gtok;

import com.brivaria.gochat.GtokService;

public class GoChatFBGtokService extends GtokService {
	
	@Override
	public String getConnectionHostName() {
		return "chat.facebook.com";
	}

	@Override
	public int getConnectionPort() {
		return 5222;
	}

	@Override
	public String getConnectionData() {
		return "chat.facebook.com";
	}
}
