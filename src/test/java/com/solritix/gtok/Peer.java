/*
 * Signs a second user into the chat server over a raw XMPP socket so that tests can watch and
 * drive the app's traffic from the other side. The constructor starts a daemon thread that appends
 * every decoded chunk from the socket to one shared buffer. It then walks the sign-in handshake in
 * a fixed order: open the stream, send the SASL auth, answer the challenge, wait for success,
 * reopen the stream, bind, start the session and send presence. Each step polls that buffer
 * through await, and openStream empties it so a later wait cannot match text from an earlier
 * stream.
 */
package com.solritix.gtok;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: a raw XMPP client of the stand-in chat server, signed in as another user of
 * stubs/server/users.json (X-FACEBOOK-PLATFORM with that user's token), that the app talks to.
 */
public class Peer implements AutoCloseable {

	private final Socket mSocket;
	private final OutputStream mOut;
	/**
	 * Written by the reader thread and read by await and received on the test thread;
	 * StringBuffer's synchronized methods let both touch it.
	 */
	private final StringBuffer mIn = new StringBuffer();

	public Peer(String username) throws Exception {
		mSocket = new Socket("chat.facebook.com", 5222);
		mOut = mSocket.getOutputStream();
		final InputStream in = mSocket.getInputStream();
		Thread reader = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[8192];
				try {
					// The loop stops when read reports end of stream; an exception, such as the
					// one close causes, ends the thread without a report.
					for (int n; (n = in.read(buffer)) > 0;) {
						mIn.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
					}
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread does not keep the JVM alive once the tests finish.
		reader.setDaemon(true);
		reader.start();
		openStream();
		send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='X-FACEBOOK-PLATFORM'/>");
		// Group 1 is the Base64 text between the challenge tags, decoded here to a query string.
		String challenge = new String(Base64.getDecoder().decode(await("<challenge[^>]*>([^<]*)</challenge>")),
				StandardCharsets.UTF_8);
		// Greedy .* on both sides leaves only the value. For example,
		// "version=1&method=auth.xmpp_login&nonce=ABC" gives "auth.xmpp_login" here and "ABC" on
		// the next line. If the key is absent, the whole challenge comes back unchanged.
		String method = challenge.replaceAll(".*method=([^&]*).*", "$1");
		String nonce = challenge.replaceAll(".*nonce=([^&]*).*", "$1");
		String answer = "api_key=YOUR_FACEBOOK_API_KEY&call_id=" + System.currentTimeMillis() + "&method=" + method
				+ "&nonce=" + nonce + "&access_token=standin-token-" + username + "&v=1.0";
		send("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
				+ Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)) + "</response>");
		// The group is only there because await answers group 1.
		await("(<success)");
		// After SASL success the stream must be opened again, and this also clears the buffer.
		openStream();
		send("<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>");
		// The "." accepts either quote style around the id.
		await("(id=.b1.)");
		send("<iq type='set' id='s1'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
		await("(id=.s1.)");
		send("<presence/>");
	}

	private void openStream() throws Exception {
		// Clears what came before, so the features of an earlier stream cannot satisfy the wait
		// below.
		mIn.setLength(0);
		send("<stream:stream to='chat.facebook.com' xmlns='jabber:client' "
				+ "xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		await("(</stream:features>)");
	}

	public void send(String xml) throws Exception {
		mOut.write(xml.getBytes(StandardCharsets.UTF_8));
		mOut.flush();
	}

	/** Sends a chat message to the user with this Facebook id. */
	public void sendMessage(String toId, String text) throws Exception {
		send("<message to='-" + toId + "@chat.facebook.com' type='chat'><body>" + text
				+ "</body><active xmlns='http://jabber.org/protocol/chatstates'/></message>");
	}

	/** Waits up to 20 s for what the server sent to match; answers the pattern's first group. */
	public String await(String regex) throws Exception {
		// DOTALL lets "." span the line breaks in the server's XML. The pattern needs at least one
		// group, because group(1) is read.
		Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Matcher matcher = pattern.matcher(mIn);
			if (matcher.find()) {
				return matcher.group(1);
			}
			// Polls every 20 ms until the 20 s deadline. On timeout it throws an AssertionError
			// carrying the whole buffer, which fails the calling test.
			Thread.sleep(20);
		}
		throw new AssertionError("peer saw no " + regex + " in " + mIn);
	}

	/** Everything the server sent since the stream opened. */
	public String received() {
		return mIn.toString();
	}

	@Override
	public void close() throws Exception {
		// Ends the stream before the socket closes. The closed socket then ends the reader thread.
		send("</stream:stream>");
		mSocket.close();
	}
}
