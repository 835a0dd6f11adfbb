package com.brivaria.gochat;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Protocol-independent operations of one chat account connection, with capability checks for the
 * optional features.
 */
public interface GtokConnection {

    /**
     * User states; getSupportedStates reports which of these a protocol accepts.
     */
    public static final int AVAILABLE = 0;
    public static final int AWAY = 1;
    public static final int IDLE = 2;
    public static final int BUSY = 3;
    public static final int INVISIBLE = 4;
    public static final int OFFLINE = 5;
    
    /**
     * Kinds of incoming message event: text, or typing started or stopped.
     */
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_IS_WRITING = 1;
    public static final int TYPE_IS_NOT_WRITING = 2;

    /*
     * login
     */
    /**
     * Logs the user into the server
     * 
     * @param username
     *            username
     * @param password
     *            Password
     * @throws IllegalStateException
     *             if we're already connecting, connected or authenticated
     * @throws GtokConnectionException
     * @throws IncorrectPasswordException
     *             if the given password is incorrect
     * @throws AuthenticationFailedException
     *             if the authentication failed
     */
    public abstract void loginChat(String username, String password) throws GtokConnectionException,
            IllegalStateException, IncorrectPasswordException, AuthenticationFailedException;

    /**
     * Disconnect the user from the chat
     * 
     * @param force
     *            if true should close the connection no matter what.
     * @throws IllegalStateException
     *             it shouldn't be disconnecting or already disconnectd
     * @throws GtokConnectionException
     */
    public abstract void disconnectChat(boolean force) throws GtokConnectionException, IllegalStateException;

    /**
     * Connect to the chat
     * 
     * @throws GtokConnectionException
     */
    public abstract void connectChat() throws GtokConnectionException, IllegalStateException;

    /*
     * setters and getters
     */
    /**
     * Set status message in the server (Ex. "Not at home"). This should only be changed by the user
     * 
     * @param status
     *            status to be set
     * @throws GtokConnectionException
     */
    public abstract void setStatus(String status) throws GtokConnectionException;

    /**
     * Get status message from the server. This can be changed by the user or by the server (Ex. "Not at home")
     * 
     * @return status
     * @throws GtokConnectionException
     */
    public abstract String getStatus() throws GtokConnectionException;

    /**
     * Set name message in the server (Ex. "John Smith").
     * 
     * @param newName
     *            new name to be set
     * @return the name that was finally set in the server (maybe different from the newName)
     * @throws GtokConnectionException
     */
    public abstract String setName(String newName) throws GtokConnectionException;

    /**
     * Get the name of the given user
     * 
     * @param from
     *            user whose name we want to obtain
     * @return name
     * @throws GtokConnectionException
     */
    public abstract String getName(String from) throws GtokConnectionException;

    /**
     * Get the alternative avatar to be used in case the real avatar is not availible or was erased for some reason
     * 
     * @param id
     *            whose avatar we want to obtain
     * @return the Alternative Avatar Bitmap
     */
    public abstract Bitmap getAlternativeAvatar(String id);

    /**
     * Set the state of the user in the server
     * 
     * @param state
     *            to be set
     * @throws GtokConnectionException
     */
    public abstract void setState(int state) throws GtokConnectionException;

    /**
     * Obtain the info of a person from the server
     * 
     * @param from
     *            whose info we want to obtain
     * @return person info
     * @throws GtokConnectionException
     */
    public abstract PersonInfo getPersonInfo(String from) throws GtokConnectionException;

    /**
     * Set a new avatar for the user in the server
     * 
     * @param avatar
     *            Avatar Bitmap to be set
     * @throws GtokConnectionException
     */
    public abstract void setAvatar(Bitmap avatar) throws GtokConnectionException;

    /**
     * Remove the contact from the roster
     * 
     * @param from
     *            user to be removed
     * @throws GtokConnectionException
     */
    public abstract void removeContact(String from) throws GtokConnectionException;

    /*
     * List
     */
    /**
     * Return the current buddies list
     * 
     * @return buddies list
     * @throws GtokConnectionException
     */
    public abstract GtokRoster getRosterChat() throws GtokConnectionException;

    /*
     * Listeners
     */
    public abstract void setConnectionListeners();

    /*
     * Conversation
     */
    /**
     * Create a new conversation with the given user
     * 
     * @param id
     *            user to be addressed
     * @return the new conversation
     * @throws GtokConnectionException
     */
    public abstract GtokChat getNewChat(final String id) throws GtokConnectionException;

    /*
     * Friend requests
     */
    /**
     * Accept the friend user request from a user
     * 
     * @param from
     *            user to be accepted
     * @throws GtokConnectionException
     */
    public abstract void acceptFriendRequest(String from) throws GtokConnectionException;

    /**
     * User deny the friend request from the given user
     * 
     * @param from
     *            user to be denied
     * @throws GtokConnectionException
     */
    public abstract void denyFriendRequest(String from) throws GtokConnectionException;

    /**
     * Send a friend request to another user
     * 
     * @param to
     *            user to be addressed
     * @throws GtokConnectionException
     */
    public abstract void sendFriendRequest(String to) throws GtokConnectionException;

    /**
     * Start receiving and processing packets from the server
     */
    public abstract void startReceivingPackets();

    /*
     * Get methods
     */
    /**
     * Return the status of the login. True if the user is connected to the chat
     * 
     * @return login status
     */
    public abstract boolean isAuthenticatedChat();

    /**
     * Return the status of the connection
     * 
     * @return status of the connection
     */
    public abstract boolean isConnectedChat();

    /**
     * Return the email of the given user
     * 
     * @return email
     */
    public abstract String getEmail(String from);

    /**
     * Verify if a hash is equal to the hash obtain from the id (using the protocol)
     * 
     * @param id
     *            id to hash
     * @param hash
     *            value to check
     * @return verification value
     */
    public abstract boolean hashEquals(final String id, final String hash);

    /**
     * Supported states by the protocol.
     * 
     * @return list of states
     */
    public abstract ArrayList<Integer> getSupportedStates();

    /**
     * <b>It's Heavy Duty Process</b>
     * 
     * @return big avatar for the user <code>id</code>
     * @throws GtokConnectionException
     */
    public abstract byte[] getBigAvatar(String id) throws GtokConnectionException;

    /**
     * Send an invitation to a <b>id</b> to receive a file
     * 
     * @param id
     *            to send the file
     * @param file
     *            File absolute path
     * @return handle for a further Use
     * @throws GtokConnectionException
     */
    public abstract Long sendFileTransferRequest(String id, String file) throws GtokConnectionException;

    /**
     * Accept the file transfer requested
     * 
     * @param handle
     * @throws GtokConnectionException
     */
    public abstract void acceptFileTransfer(Long handle) throws GtokConnectionException;

    /**
     * Deny the file transfer requested
     * 
     * @param handle
     * @throws GtokConnectionException
     */
    public abstract void denyFileTransfer(Long handle) throws GtokConnectionException;

    /**
     * Get the state of the FileTransfer
     */
    public abstract FileTransfer getFileTransferState(Long handle);

    /*
     * Is Method
     */
    /**
     * Verify if the Connection support the Protocol
     * 
     * @return support
     */
    public abstract boolean supportsFileTransfer();

    /**
     * Verify if the Connection support the Protocol
     * 
     * @return support
     */
    public abstract boolean supportsBigAvatars();

    /**
     * Verify if the Connection support the Protocol
     * 
     * @return support
     */
    public abstract boolean supportsSendBuzz();

    /**
     * Verify if the Connection support the Protocol
     * 
     * @return support
     */
    public abstract boolean supportsAddFriendRequest();

    /**
     * Verify if the Connection support the Protocol
     * 
     * @return support
     */
    public abstract boolean supportsChangeAvatar();

    /**
     * Verify if the Connection support the Protocol
     * 
     * @return support
     */
    public abstract boolean supportsAlternativeAvatarSource();
    
    /**
     * Verify if the Connection support the Protocol
     * 
     * @return support
     */
    public abstract boolean supportsRemoveContact();
    
    /**
     * Verify if name can be changed in the aplication
     * 
     * @return support
     */
    public abstract boolean supportsChangeName();
    
    /**
     * Verify if status message can be changed in the aplication
     * 
     * @return support
     */
    public abstract boolean supportsChangeStatus();
    
    /**
     * Verify if state can be changed in the aplication
     * 
     * @return support
     */
    public abstract boolean supportsChangeState();
    
    /**
     * Verify if group chat can be created
     * 
     * @return support
     */
    public abstract boolean supportsGroupChat();
    
    /**
     * Verify if group can be renamed
     * @return support
     */
    public abstract boolean supportsRenameGroups();
    
    /**
     * Verify if avatar change notifications are received instantly
     * @return support
     */
    public abstract boolean supportsInstantAvatarChangeNotification();
    
    /**
     * Renames a group
     * 
     * @param chat_id the id of the chat room
     * @param newName the new name for the chat room
     * @param members a list of the current members in the group
     * @throws GtokConnectionException
     */
    public abstract void renameGroup(String chat_id,String newName,ArrayList<Person> members)throws GtokConnectionException;

    /**
     * Set the process as started
     */
    public abstract void setInit();

    /**
     * Notify if process has started
     * 
     * @return started
     */
    public abstract boolean isInit();
    
    /**
     * Verify if group name is allowed by the protocol
     * @param groupName
     * @return true if it has supported characters only, false otherwise
     */
    public abstract boolean isGroupStringAllowed(String groupName);

    
}
