package com.brivaria.gochat;

import java.util.ArrayList;

/**
 * A single conversation, one-to-one or group, on top of a GtokConnection.
 */
public interface GtokChat {

    /*
     * RESULT_MESSAGE_QUEUED is used when a message / new chat it's not able to deliver directly to the other user.
     */
    public final static byte RESULT_MESSAGE_QUEUED = 0;
    public final static byte RESULT_MESSAGE_SENT = 1;

    /**
     * Send a Message to another user
     * 
     * @param id
     *            user to be addressed
     * @param message
     *            to be sent
     * @param isGroup
     *            Whether the message is from a group chat or not
     * @return result, it can be RESULT_MESSAGE_QUEUED or RESULT_MESSAGE_SENT
     * @throws GtokConnectionException
     */
    public abstract byte sendMessage(final String id, final String message, boolean isGroup)
            throws GtokConnectionException;

    /**
     * Restore a previous conversation and continue from there
     * 
     * @param gtokConnection
     *            connection to continue the conversation on
     */
    public abstract void restoreChat(final GtokConnection gtokConnection);

    /**
     * Send a Buzz / bell
     * 
     * @param id
     *            user to be addressed
     * @param isGroup
     *            Whether is from a group chat
     * @return result, it can be RESULT_MESSAGE_QUEUED or RESULT_MESSAGE_SENT
     * @throws GtokConnectionException
     */
    public abstract byte sendBuzz(String id, boolean isGroup) throws GtokConnectionException;

    /**
     * <b>IMPORTANT!</b><br>
     * Close the chat display<br>
     * It closes related items but not the protocol
     * 
     * @throws GtokConnectionException
     */
    public abstract void closeChat() throws GtokConnectionException;

    /**
     * Id of the chat.
     * 
     * @return Id
     */
    public abstract String getId();

    /**
     * Add a List of contacts to a group chat session
     * 
     * @param contacts
     * @param id
     *            corresponding to the title of a group chat
     */
    public void addContactsGroupChat(final ArrayList<Person> contacts, final String id);

    /**
     * Remove ALL connection and connection listeners
     */
    public void removeAllChatListeners();

    /**
     * Obtain participants of a group chat session (including the user name)
     * 
     * @return ArrayList<String> participants
     */
    public ArrayList<String> getParticipants();
}
