package com.brivaria.gochat.connection;

import android.graphics.Bitmap;

import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.contact.PersonInfo;
import com.brivaria.gochat.message.RawMessageSet;

import java.util.ArrayList;

/**
 * This class is an abstraction of a connection to the chat server.
 *
 */
public interface GtokConnection {

    /**
     * State is available.
     */
    int AVAILABLE = 0;

    /**
     * State is away.
     */
    int AWAY = AVAILABLE + 1;

    /**
     * State is idle.
     */
    int IDLE = AWAY + 1;

    /**
     * State is busy.
     */
    int BUSY = IDLE + 1;

    /**
     * State is invisible.
     */
    int INVISIBLE = BUSY + 1;

    /**
     * State is offline
     **/
    int OFFLINE = INVISIBLE + 1;

    /**
     * A message received.
     */
    int TYPE_MESSAGE = 0;

    /**
     * The other person is writing.
     */
    int TYPE_IS_WRITING = TYPE_MESSAGE + 1;

    /**
     * The other person stopped writing.
     */
    int TYPE_IS_NOT_WRITING = TYPE_IS_WRITING + 1;

    /**
     * The other user is writing to another connection of the same user.
     */
    int TYPE_OWN_MESSAGE = TYPE_IS_NOT_WRITING + 1;

    /**
     * Connects the the chat server. This method may block the calling thread.
     *
     * @throws GtokConnectionException if it failed to connect for some
     *                                 reason, like IO error, timeout, etc.
     * @throws IllegalStateException   if it is already connected
     */
    void connectChat() throws GtokConnectionException, IllegalStateException;

    /**
     * Logs in using the given parameters. This method may block the
     * calling thread.
     *
     * @param uid      Name, email to log in.
     * @param password Password to log in.
     * @throws GtokConnectionException       if it failed to log in for some
     *                                       reason, like IO error, timeout, etc.
     * @throws IllegalStateException         if it is not connected
     * @throws IncorrectPasswordException    if the password was incorrect
     * @throws AuthenticationFailedException if the user or token was incorrect
     */
    void loginChat(String uid, String password) throws GtokConnectionException,
            IllegalStateException, IncorrectPasswordException,
            AuthenticationFailedException;

    /**
     * Checks if the connection is has successfully connected.
     *
     * @return True if this connection is connected.
     */
    boolean isConnectedChat();

    /**
     * Checks if the user is authenticated.
     *
     * @return True if this connection is logged in.
     */
    boolean isAuthenticatedChat();

    /**
     * Access the roster of this connection. If it is not connected it
     * will throw an exception.
     *
     * @return the GtokRoster.
     * @throws GtokConnectionException if it is not connected.
     */
    GtokRoster getRosterChat() throws GtokConnectionException;

    /**
     * Gets the PersonInfo of a Person. This is a synchronous call which may
     * block the calling thread.
     *
     * @param id of the person
     * @return the PersonInfo. If it contains null fields, they were null in the
     * chat.
     * @throws GtokConnectionException
     */
    PersonInfo getPersonInfo(String id) throws GtokConnectionException;

    /**
     * Retrieves the status of the person.
     *
     * @return the status.
     * @throws GtokConnectionException
     */
    String getStatus() throws GtokConnectionException;

    /**
     * Gets the byte[] representation of an avatar.
     * This method may block the calling thread.
     *
     * @param id
     * @return the byte[] of the avatar, or null.
     * @throws GtokConnectionException
     */
    byte[] getBigAvatar(String id) throws GtokConnectionException;

    /**
     * Retrieves the supported states of the host. This may vary within
     * different protocols.
     *
     * @return the supported states, as one of the int of GtokConnection.
     */
    ArrayList<Integer> getSupportedStates();

    /**
     * Checks if the protocol implementation supports change of the status.
     *
     * @return true if it supports change, false otherwise.
     */
    boolean supportsChangeStatus();

    /**
     * Checks if the protocol implementation supports change of the state.
     *
     * @return true if it supports change, false otherwise.
     */
    boolean supportsChangeState();

    /**
     * Checks if the protocol implementation supports changing the avatar.
     * This may vary within different protocols.
     *
     * @return true if it supports change, false otherwise.
     */
    boolean supportsChangeAvatar();

    /**
     * Checks if the protocol implementation supports fetching CHAT avatars
     * as full Bitmaps. This may vary within different protocols.
     *
     * @return true if it supports getting full Bitmaps.
     */
    boolean supportsBigAvatars();

    /**
     * Sets the status message of the person.
     *
     * @throws GtokConnectionException
     */
    void setStatus(String status) throws GtokConnectionException;

    /**
     * Sets the avatar of the host.
     *
     * @param avatar
     * @throws GtokConnectionException
     */
    void setAvatar(Bitmap avatar) throws GtokConnectionException;

    /**
     * Sets the state of the person.
     *
     * @throws GtokConnectionException
     */
    void setState(int state) throws GtokConnectionException;

    /**
     * Disconnects from the server.
     *
     * @throws GtokConnectionException If it failed to disconnect.
     * @throws IllegalStateException   if it is already disconnected.
     */
    void disconnectChat(boolean forced) throws GtokConnectionException,
            IllegalStateException;

    /**
     * Checks if a sent hash is equal to a received hash.
     *
     * @param hashReceived The hash that should be equal to ours
     * @param hashsent     The hash sent to the server.
     * @return true if both hashes are equal.
     */
    boolean hashEquals(String hashsent, String hashReceived);

    /**
     * Sets the connection listener to receive events from this objects.
     */
    void setConnectionListeners();

    /**
     * Gets an alternative avatar to be used in case the usual avatar
     * retrieved from the chat is null.
     *
     * @param string id
     * @return the alternative avatar.
     */
    Bitmap getAlternativeAvatar(String string);

    /**
     * Checks if the protocol supports file transfers.
     *
     * @return true if it does, false otherwise.
     */
    boolean supportsFileTransfer();

    /**
     * Checks if the protocol supports sending buzzes.
     *
     * @return true if it does, false otherwise.
     */
    boolean supportsSendBuzz();

    /**
     * Marks the connection as initialized.
     */
    void setInit();

    /**
     * Checks if the connection has been inited.
     *
     * @return true if already inited.
     */
    boolean isInit();

    /**
     * Checks if the protocol notifies avatar changes instantly.
     *
     * @return true if it does, false otherwise.
     */
    boolean supportsInstantAvatarChangeNotification();

    /**
     * Accessor to know whether the implemented protocol supports an
     * alternative source of the avatar.
     *
     * @return true if it does, false otherwise.
     */
    boolean supportsAlternativeAvatarSource();

    /**
     * Returns if the implemented chat supports a group chat.
     *
     * @return true if it supports group chat, false otherwise.
     */
    boolean supportsGroupChat();

    /**
     * Starts to receive packets.
     */
    void startReceivingPackets();

    /**
     * Gets the email of a Person. This is a synchronous call which may
     * block the calling thread.
     *
     * @param username of the person
     * @return the email
     */
    String getEmail(String username);

    /**
     * Gets the name of a Person.
     *
     * @param id of the person
     * @return the name
     * @throws GtokConnectionException
     */
    String getName(String id) throws GtokConnectionException;

    /**
     * Establishes if a String of a group is allowed by the current protocol.
     *
     * @param strGroup String of the group.
     * @return true if allowed, false otherwise.
     */
    boolean isGroupStringAllowed(String strGroup);

    /**
     * Checks if the protocol supports renaming the group.
     *
     * @return true if it supports renaming, false otherwise.
     */
    boolean supportsRenameGroups();

    /**
     * Renames an existing group.
     *
     * @param idGroup
     * @param newName
     * @param persons
     */
    void renameGroup(String idGroup, String newName,
                     ArrayList<Person> persons) throws GtokConnectionException;

    /**
     * Sets the nickname of the host.
     *
     * @param nick
     * @throws GtokConnectionException
     */
    String setName(String nick) throws GtokConnectionException;

    /**
     * Supports the use of the set name method to change your visible name.
     *
     * @return true if the protocol supports it, false otherwise.
     */
    boolean supportsChangeName();

    /**
     * Sends a keep alive request.
     *
     * @throws GtokConnectionException
     */
    void sendKeepAlive() throws GtokConnectionException;

    /**
     * Accepts a file transfer.
     *
     * @param id the ID of the transfer.
     * @throws GtokConnectionException
     */
    void acceptFileTransfer(Long id) throws GtokConnectionException;

    /**
     * Denies a file transfer.
     *
     * @param id the ID of the transfer.
     * @throws GtokConnectionException
     */
    void denyFileTransfer(Long id) throws GtokConnectionException;

    /**
     * Sends a file transfer request for the given file.
     *
     * @param path
     * @param id
     * @return the ID of the transfer.
     * @throws GtokConnectionException
     */
    Long sendFileTransferRequest(String path, String id)
            throws GtokConnectionException;

    /**
     * This will give the progress of a file transfer instance. Make sure
     * to always do a null check.
     *
     * @param id To obtain the file transfer
     * @return The file transfer or null if it was not found.
     */
    FileTransfer getFileTransferState(Long id);

    /**
     * Sends an request to a person to become a contact.
     *
     * @param idPerson Person to send the request to.
     */
    void sendFriendRequest(String idPerson) throws GtokConnectionException;

    /**
     * This must let the person we requested for know that we
     * accept their friend request
     *
     * @param idPerson
     */
    void acceptFriendRequest(String idPerson) throws GtokConnectionException;

    /**
     * This will allow a friend request from a person, to be denied.
     *
     * @param idPerson
     */
    void denyFriendRequest(String idPerson) throws GtokConnectionException;

    /**
     * Blocks a friend from seeing us and sending us messages
     *
     * @param idPerson
     * @param checked
     */
    void blockFriend(String idPerson, boolean checked)
            throws GtokConnectionException;

    /**
     * Removes a contact from our list of contacts.
     *
     * @param idPerson
     */
    void removeContact(String idPerson) throws GtokConnectionException;

    /**
     * Checks if the protocol supports sending friend requests.
     *
     * @return true if it does, false otherwise.
     */
    boolean supportsAddFriendRequest();

    /**
     * Checks if the protocol supports removing contacts.
     *
     * @return true if it does, false otherwise.
     */
    boolean supportsRemoveContact();

    /**
     * Gets messages that have occurred since a given timestamp.
     *
     * @param idPerson The person from whom we get the messages.
     * @param l        the timestamp.
     * @return the list of messages afterwards.
     */
    ArrayList<RawMessageSet> getMessagesSince(String idPerson, long l);

    /**
     * This will create a new chat with a single person. (One-to-One chat).
     *
     * @param idPerson
     * @throws GtokConnectionException
     */
    GtokChat getNewChat(String idPerson) throws GtokConnectionException;

    /**
     * This will get a number of messages when starting a chat.
     *
     * @param idUser
     * @return the messages of the chat.
     */
    ArrayList<RawMessageSet> getInitialMessages(String idUser);
}
