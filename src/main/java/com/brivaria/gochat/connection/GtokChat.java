package com.brivaria.gochat.connection;

import com.brivaria.gochat.contact.Person;

import java.util.ArrayList;

/**
 * One chat session, either one-to-one or a group; send methods report the outcome as one of the
 * RESULT_MESSAGE_ bytes.
 */
public interface GtokChat {

    /**
     * Result of a message sent, the message was queued
     */
    byte RESULT_MESSAGE_QUEUED = 0;

    /**
     * Result of a message sent, the message was sent
     */
    byte RESULT_MESSAGE_SENT = 1;

    /**
     * Result of a message sent, there was an error sending
     */
    byte RESULT_MESSAGE_ERROR = -1;


    /**
     * Returns the id of the chat (useful for group chats)
     *
     * @return the id
     */
    String getId();

    /**
     * Returns the participants of the chat
     *
     * @return the participants
     */
    ArrayList<String> getParticipants();

    /**
     * Restores a chat
     */
    void restoreChat(GtokConnection connection);

    /**
     * Removes all chat listeners
     */
    void removeAllChatListeners();

    /**
     * Sends a plain text message to the chat
     *
     * @param text           The text to send
     * @return one of the RESULT_MESSAGE_ values
     * @throws GtokConnectionException if sending the message fails
     */
    byte sendMessage(String text, String id, boolean queueWhenOffline)
            throws GtokConnectionException;

    /**
     * Sends a buzz to the chat
     *
     * @return one of the RESULT_MESSAGE_ values
     * @throws GtokConnectionException If sending the buzz failed
     */
    byte sendBuzz(String id, boolean tryBypass)
            throws GtokConnectionException;

    /**
     * Closes this chat
     */
    void closeChat() throws GtokConnectionException;

    /**
     * Tries to add a list of contacts to the GroupChat (server side)
     *
     * @param groupParticipants participants of the group
     * @param groupName         the name of the group
     */
    void addContactsGroupChat(ArrayList<Person> groupParticipants,
                              String groupName);
}
