package com.solritix.gtok;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.connection.GtokChat;
import com.brivaria.gochat.connection.GtokConnection;
import com.brivaria.gochat.connection.GtokConnectionException;
import com.brivaria.gochat.contact.Person;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;

/**
 * One-to-one chat with a Facebook contact, over a Smack chat of the connection. Incoming messages
 * are read by the connection's packet listener, so this chat only sends.
 */
public class GoChatFBChat implements GtokChat {

	private final String mId;
	private GoChatFBConnection mConnection;
	private Chat mChat;

	public GoChatFBChat(String id, GoChatFBConnection connection) {
		mId = id;
		mConnection = connection;
		mChat = connection.getChatManager().createChat(id, null);
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public ArrayList<String> getParticipants() {
		ArrayList<String> participants = new ArrayList<String>();
		participants.add(mId);
		return participants;
	}

	/**
	 * After a reconnection the chat goes on over the new connection.
	 */
	@Override
	public void restoreChat(GtokConnection connection) {
		mConnection = (GoChatFBConnection) connection;
		mChat = mConnection.getChatManager().createChat(mId, null);
	}

	@Override
	public void removeAllChatListeners() {
		for (MessageListener listener : mChat.getListeners()) {
			mChat.removeMessageListener(listener);
		}
	}

	/**
	 * While not logged in, a new message (queueWhenOffline) waits in the application's queue for
	 * the next login; a resend or a file link fails instead. A sent text waits in
	 * SentMessagesHandler until the server's copy or the inbox confirms it.
	 */
	@Override
	public byte sendMessage(String text, String id, boolean queueWhenOffline)
			throws GtokConnectionException {
		// A chat kept from before a reconnection goes on over the application's new connection.
		if (mConnection != GtokApplication.getInstance().connection) {
			restoreChat(GtokApplication.getInstance().connection);
		}
		if (!mConnection.isConnectedChat() || !mConnection.isAuthenticatedChat()) {
			if (queueWhenOffline) {
				return RESULT_MESSAGE_QUEUED;
			}
			throw new GtokConnectionException();
		}
		try {
			mChat.sendMessage(text);
		} catch (XMPPException e) {
			e.printStackTrace();
			throw new GtokConnectionException();
		}
		SentMessagesHandler.getInstance().notifyMessageSent(id, text);
		return RESULT_MESSAGE_SENT;
	}

	/**
	 * Facebook chat has no buzz (GoChatFBConnection.supportsSendBuzz).
	 */
	@Override
	public byte sendBuzz(String id, boolean tryBypass) throws GtokConnectionException {
		return RESULT_MESSAGE_ERROR;
	}

	/**
	 * Smack keeps no open state for a chat (its manager holds chats weakly), so there is nothing
	 * to close.
	 */
	@Override
	public void closeChat() throws GtokConnectionException {
	}

	/**
	 * Facebook chat has no group chats (GoChatFBConnection.supportsGroupChat).
	 */
	@Override
	public void addContactsGroupChat(ArrayList<Person> groupParticipants, String groupName) {
	}
}
