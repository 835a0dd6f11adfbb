package com.brivaria.gochat;

import android.content.Context;
import android.content.Intent;

import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.update.MessageUpdate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

/**
 * Class that stores message groups of a person in the chat list
 * 
 */
public class ConversationBuffer extends ArrayList<MessageGroup> implements
		Comparable<ConversationBuffer> {
	/**
	 * Needed because ArrayList is Serializable.
	 */
	private static final long serialVersionUID = -2639191331350706807L;

	public Person mReceiver;
	private GtokChat mChat = null;
	private int mNewMessages;
	public MessageGroup mLastNewMessage;
	/**
	 * Set by incoming messages, incoming file transfers and sent messages. Never cleared in this
	 * class.
	 */
	private boolean mWasUsed = false; // Whether the conversation has been used
	private int mNumPendingMessageBlocks = 0; // The number of messages blocks to be
												// sent

	private ConversationObservable mConversationObservable;
	public String mLastNewMessageString;
	private boolean mIsGroupChat = false;
	private GtokApplication mApp = GtokApplication.getInstance();
	private Context mParentContext;

	/******************************** CONSTRUCTORS *************************************/
	public ConversationBuffer(Context context) {
		mConversationObservable = new ConversationObservable();
		mParentContext = context.getApplicationContext();
	}

	public ConversationBuffer(GtokChat chat, Context context) {
		mConversationObservable = new ConversationObservable();
		mChat = chat;
		mParentContext = context.getApplicationContext();
		mNewMessages = 0;
	}

	/**
	 * Start observing changes in message in the conversation.
	 * 
	 * @param observer
	 *            The observer instance to be added
	 */
	public void startObserve(Observer observer) {
		mConversationObservable.addObserver(observer);
	}

	/**
	 * Stop observing changes in message in the conversation.
	 * 
	 * @param observer
	 *            The observer instance to be removed
	 */
	public void stopObserve(Observer observer) {
		mConversationObservable.deleteObserver(observer);
	}

	/**
	 * @return The number of observers observing changes in the conversation
	 */
	public int countObservers() {
		return mConversationObservable.countObservers();
	}

	/**
	 * @return Whether the conversation has been used
	 */
	public synchronized boolean wasUsed() {
		return mWasUsed;
	}

	/**
	 * Sets the receiver of this conversation
	 * 
	 * @param receiver
	 *            The receiver instance
	 */
	public synchronized void setReceiver(Person receiver) {
		mReceiver = receiver;
		// The flag follows the current receiver, so reassigning a Group conversation to a plain
		// Person clears it.
		mIsGroupChat = mReceiver instanceof Group;
	}
	
	
	/**
	 * @return The receiver instance
	 */
	public synchronized Person getReceiver() {
		return mReceiver;
	}

	/**
	 * @return The receiver ID
	 */
	public synchronized String getReceiverId() {
		return mReceiver.mId;
	}

	/**
	 * Sets the chat for this conversation
	 * 
	 * @param chat
	 *            The chat instance to be added.
	 */
	public void setChat(GtokChat chat) {
		if (mChat != null) {
			// Listeners are removed from the old chat so it no longer delivers events for this
			// conversation.
			mChat.removeAllChatListeners();
		}
		mChat = chat;
	}

	/******************************** MESSAGE METHODS *************************************/
	/**
	 * @return Number of new messages
	 */
	public synchronized int getNumNewMessages() {
		return mNewMessages;
	}

	/**
	 * @return Last message received
	 */
	public String getLastNewMessageString() {
		return mLastNewMessageString;
	}

	/**
	 * @return If the current receiver is a group Chat
	 */
	public boolean isGroupChat() {
		return mIsGroupChat;
	}
	
	/**
	 * Adds a new message
	 * 
	 * @param author
	 *            The author
	 * @param message
	 *            The message logged
	 * @param isNewIncommingMessage
	 *            Whether the message received is an incoming one
	 * @param isQueued
	 *            The logged messages is unsent if the chat was disconnected
	 */
	public void addMessage(Person author, String message,
			boolean isNewIncommingMessage, boolean isQueued) {
		synchronized (this) {
			if (isNewIncommingMessage) {
				mWasUsed = true;
			}
		}
		addMessage(author, message, isQueued);
	}

	@Override
	public synchronized boolean equals(Object c) {
		// Equality compares receiver identity, not list contents. Any argument that is not a
		// ConversationBuffer is never equal.
		if (!(c instanceof ConversationBuffer)) {
			return false;
		}
		return ((ConversationBuffer) c).mReceiver == this.mReceiver;
	}

	@Override
	public synchronized int hashCode() {
		return System.identityHashCode(mReceiver);
	}
	
	/**
	 * Sets that the chat has been used
	 * @param isNewIncomingMessage Whether it's used because of an incoming message
	 * @param author The author
	 */
	private void setUsedChat(boolean isNewIncomingMessage, Person author) {
		synchronized (this) {
			if (isNewIncomingMessage) {
				mWasUsed = true;
			}
		}
	}
	/**
	 * Adds a new message
	 * 
	 * @param author
	 *            The author
	 * @param message
	 *            The message logged
	 * @param isNewIncommingMessage
	 *            Whether the message received is an incoming one
	 * @param isQueued
	 *            The logged messages is unsent if the chat was disconnected
	 * @param timestamp
	 *            The timestamp of the online logged messages.
	 */
	public void addMessage(Person author, String message,
			boolean isNewIncommingMessage, boolean isQueued, long timestamp) {
		setUsedChat(isNewIncommingMessage, author);
		addMessage(author, message, isQueued, timestamp);
	}

	/**
	 * Adds a new message
	 * 
	 * @param author
	 *            The author
	 * @param message
	 *            The message logged
	 * @param isQueued
	 *            The message is unsent if the chat was disconnected
	 */
	public synchronized void addMessage(Person author, String message,
			boolean isQueued) {
		// A timestamp of -1 marks a live message. Only groups with -1 can absorb a following
		// message in the merge check below.
		addMessage(author, message, isQueued, -1);
	}

	/**
	 * Adds a new message
	 * 
	 * @param author
	 *            The author
	 * @param message
	 *            The message logged
	 * @param isQueued
	 *            The message is unsent if the chat was disconnected
	 * @param specialData
	 *            The kind of special data the message has
	 */
	public synchronized void addMessage(Person author, String message,
			boolean isQueued, byte specialData) {
		addMessage(author, message, isQueued, -1, specialData);
	}
	
	/**
	 * Adds a new message
	 * 
	 * @param author
	 *            The author
	 * @param message
	 *            The message logged
	 * @param isQueued
	 *            The message is unsent if the chat was disconnected
	 * @param specialData
	 *            The kind of special data the message has
	 */
	public synchronized void addMessage(Person author, String message,
			boolean isNewIncomingMessage,boolean isQueued, byte specialData) {
		setUsedChat(isNewIncomingMessage, author);
		addMessage(author, message, isQueued, -1, specialData);
	}
	
	/**
	 * Adds a new message
	 * 
	 * @param author
	 *            The author
	 * @param message
	 *            The message logged
	 * @param isQueued
	 *            The message is unsent if the chat was disconnected
	 * @param timestamp
	 *            The timestamp of the logged message
	 */
	private synchronized void addMessage(Person author, String message,
			boolean isQueued, long timestamp) {
		// specialData 1 means the type is taken from the message text rather than forced by the
		// caller.
		addMessage(author, message, isQueued, timestamp, (byte) 1);
	}
	
	/**
	 * Adds a new message
	 * 
	 * @param author
	 *            The author
	 * @param message
	 *            The message logged
	 * @param isQueued
	 *            The message is unsent if the chat was disconnected
	 * @param specialData
	 *            The kind of special data the message has
	 */
	private synchronized void addMessage(Person author, String message,
			boolean isQueued, long timestamp, byte specialData) {
		boolean isHost = true;
		if (!author.isHost()) {
			isHost = false;
			mLastNewMessageString = message;
		}

		int size = size();
		if (size > 0) {
			MessageGroup lastMessageGroup = this.get(size - 1);
			// Consecutive messages by the same author are merged into the last group when
			// possible, instead of starting a new group.
			if (lastMessageGroup.getAuthor().equals(author)) {
				byte specialDataNewMessage = 0;
				// A merge needs all of the following: an auto-detected type that resolves to 1, a
				// last group that also holds type 1, the same send state (queued goes with 0, sent
				// goes with non-zero), and a live last group (timestamp -1). The group's own
				// addMessage is evaluated last, so it runs only when every other test passes.
				if (specialData == 1 &&
					(specialDataNewMessage = MessageGroup.getTypeSpecialDataContained(message))
					== 1
					&& lastMessageGroup.containsSpecialData() == 1
					&& ((isQueued == false ||
					(isQueued == true && lastMessageGroup.sendState == 0))
					&& (isQueued == true || (isQueued == false && lastMessageGroup.sendState != 0)))
					&& lastMessageGroup.mTimestamp == -1 
					&& lastMessageGroup.addMessage(message)  ) {

					increaseNewMessagesCount(isHost, lastMessageGroup);
					if (isQueued)
						this.mApp.saveQueuedMessagesAsync();
					mConversationObservable.notifyNewMessage(lastMessageGroup,
							true, this.size() - 1);
				} else {
					// specialDataNewMessage is still 0 here if the first test failed before
					// assignment, so a caller-forced type of 1 is not the only way to get type 0.
					MessageGroup newMessage = new MessageGroup(author,
							mParentContext, timestamp);
					increaseNewMessagesCount(isHost, newMessage);
					newMessage.addMessage(message, (specialData == 1
													? specialDataNewMessage
													: specialData));
					newMessage.sendState = isQueued ? (byte) 0
							: (byte) 1;
					add(newMessage, true);

					// Only the first queued group after a sent one is handed to the queue, and
					// never in group chats. A queued group that follows another queued group is
					// not enqueued here.
					if (isQueued
							&& lastMessageGroup.sendState != 0
							&& !mIsGroupChat) {
						mNumPendingMessageBlocks++;
						this.mApp.enqueueMessageAsync(mReceiver.mId, newMessage);
					}
				}
				notifyChatChange(isHost);
				return;
			}
		}

		MessageGroup newMessage = new MessageGroup(author, mParentContext,
				timestamp);
		if (specialData != 1)
			newMessage.addMessage(message, specialData);
		else
			newMessage.addMessage(message);
		increaseNewMessagesCount(isHost, newMessage);
		add(newMessage, true);

		// Only host messages can be queued. Incoming messages are always marked as sent.
		if (isHost && isQueued) {
			newMessage.sendState = 0;
			mNumPendingMessageBlocks++;
			this.mApp.enqueueMessageAsync(mReceiver.mId, newMessage);
		} else {
			newMessage.sendState = 1;
		}

		notifyChatChange(isHost);
	}

	/**
	 * Adds a new file transfer
	 * 
	 * @param author
	 *            The author of the file transfer
	 * @param fileName
	 *            The file name
	 * @param isQueued
	 *            The message is unsent if the chat was disconnected
	 * @param timestamp
	 *            The timestamp of the logged messages.
	 * @param idFileTransfer
	 *            The id of the file transfer initialization
	 */
	public synchronized void addNewFileTransfer(Person author, String fileName,
			boolean isQueued, long timestamp, Long idFileTransfer) {
		boolean isHost = true;
		if (!author.isHost()) {
			isHost = false;
			mLastNewMessageString = null;
			mWasUsed = true;
		}
		// File transfers always start a new group and never merge with the previous one.
		MessageGroup newMessage = new MessageGroup(author, Calendar
				.getInstance().getTimeInMillis(), mParentContext, timestamp,
				idFileTransfer);
		newMessage.addMessage(fileName);
		increaseNewMessagesCount(isHost, newMessage);
		add(newMessage, true);
		if (isHost && isQueued) {
			newMessage.sendState = 0;
			mNumPendingMessageBlocks++;
			this.mApp.enqueueMessageAsync(mReceiver.mId, newMessage);
		}

		notifyChatChange(isHost);
	}

	/**
	 * Increases the number of new message for this conversation
	 * 
	 * @param isHost
	 *            Whether the message was written by the host
	 * @param newMessage
	 *            The new message received
	 */
	private void increaseNewMessagesCount(boolean isHost,
			MessageGroup newMessage) {
		// Only messages from others count as new and update the last new message.
		if (!isHost) {
			mNewMessages++;
			mLastNewMessage = newMessage;
		}
	}

	/**
	 * Sends an update that the conversation has changed
	 * @param isHost Whether the change was made locally
	 */
	public void notifyChatChange(boolean isHost) {
		Intent intent = new Intent(GtokService.ACTION_UPDATE_CHAT);
		// The "sender" extra is true when the change came from the local user.
		intent.putExtra("sender", isHost);
		intent.putExtra("id", mReceiver.mId);
		mParentContext.sendBroadcast(intent);
	}

	/**
	 * Mark all new messages as read by the user
	 */
	public synchronized void markMessagesAsRead() {
		this.mNewMessages = 0;
		this.mLastNewMessage = null;
	}

	/**
	 * @return If there are new messages
	 */
	public synchronized boolean newMessages() {
		return mNewMessages > 0;
	}

	/**
	 * @return The last new message received
	 */
	public synchronized MessageGroup getLastNewMessage() {
		return mLastNewMessage;
	}

	/**
	 * @return The chat for the communication with the contact host
	 */
	public GtokChat getChat() {
		// The chat is created lazily on first use, keyed by the receiver id.
		if (mChat == null) {
			mChat = mApp.getNewChat(mReceiver.mId);
		}
		return mChat;
	}

	/**
	 * Sends a message
	 * 
	 * @param message
	 *            The message to send
	 */
	public void sendMessage(String message) throws GtokConnectionException, IllegalStateException {
		boolean isQueued = false;
		try {
			// A return value of 0 means the message was queued rather than delivered. It is still
			// logged locally, with send state 0.
			byte returnValue = mChat.sendMessage(message, mReceiver.mId, true);
			if (returnValue == 0)
				isQueued = true;
		} catch (GtokConnectionException e) {
			e.printStackTrace();
			Report.messageSent(GtokApplication.getInstance().uid);
			throw new GtokConnectionException();
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure while a chat exists is reported as a connection error. Only a null
			// chat (the NullPointerException path) gets one retry with a freshly created chat.
			if (mChat != null) {
				Report.messageSent(GtokApplication.getInstance().uid);
				throw new GtokConnectionException();
			}
			synchronized (this) {
				mChat = mApp.mService.getNewChat(mApp.getContactListInstance()
						.getContact(mReceiver.mId));
				if (mChat == null) {
					Report.messageSent(GtokApplication.getInstance().uid);
					throw new GtokConnectionException();
				}
			}
			byte returnValue = 0;
			try {
				returnValue = mChat.sendMessage(message, mReceiver.mId, true);
			} catch (GtokConnectionException e1) {
				e1.printStackTrace();
				Report.messageSent(GtokApplication.getInstance().uid);
				throw new GtokConnectionException();
			}
			if (returnValue == 0)
				isQueued = true;
		}

		synchronized (this) {

			this.addMessage(mApp.getContactListInstance().getHost(), message,
					isQueued);

			// The lookup result is discarded.
			mApp.getContactListInstance().getContact(mReceiver.mId);
			mWasUsed = true;
		}
		Report.messageSent(GtokApplication.getInstance().uid);		
	}

	/**
	 * @return The number messages groups within the conversation
	 */
	@Override
	public synchronized int size() {
		return super.size();
	}

	/**
	 * @param numMessages
	 *            Number of messages to retrieve
	 * @return The last messages up to numMessages in the conversation.
	 */
	public synchronized ArrayList<MessageGroup> getLastMessages(int numMessages) {
		/* Get last n message groups */
		ArrayList<MessageGroup> lastMessages = new ArrayList<MessageGroup>();
		int toCopy;
		// Copies the last min(size, numMessages) groups in their original order. With size 5 and
		// numMessages 3, indexes 2, 3 and 4 are copied.
		if (size() < numMessages) {
			toCopy = size();
		} else {
			toCopy = numMessages;
		}
		for (; toCopy > 0; toCopy--) {
			lastMessages.add(this.get(size() - toCopy));
		}
		return lastMessages;
	}

	/**
	 * Add a message group
	 */
	@Override
	public synchronized boolean add(MessageGroup msgGroup) {
		return add(msgGroup, false);
	}

	/**
	 * Adds a new message group
	 * 
	 * @param msgGroup
	 *            The message group to add
	 * @param isNewIncomingMessage
	 *            Whether it is an incoming message
	 * @return Whether it was added or not
	 */
	public synchronized boolean add(MessageGroup msgGroup,
			boolean isNewIncomingMessage) {
		// The new group's index is size()-1 after the append. Observers receive it on the posted
		// runnable, not during this call.
		boolean added = super.add(msgGroup);
		mConversationObservable.notifyNewMessageGroup(msgGroup,
				isNewIncomingMessage, this.size() - 1);
		return added;
	}

	/**
	 * Compares with other conversation buffers
	 */
	@Override
	public synchronized int compareTo(ConversationBuffer another) {
		// Conversations with unread messages sort first. Otherwise the order is equal, which is
		// not consistent with equals.
		if (another.newMessages() && !this.newMessages()) {
			return 1;
		} else if (!another.newMessages() && this.newMessages()) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * @return A full log of the messages logged in this conversation
	 */
	public String toString() {
		StringBuffer fullLog = new StringBuffer();
		for (MessageGroup message : this) {
			fullLog.append(message.getAuthorName()).append(": ")
					.append(message.getMessages()).append('\n');
		}
		return fullLog.toString();
	}

	/**
	 * Use to update online conversations with contacts of the messages that
	 * were not sent successfully before.
	 */
	public synchronized void notifyPendingMessagesSent() {
		MessageGroup msg;
		// Walks from newest to oldest and stops once mNumPendingMessageBlocks, raised for each
		// group handed to the send queue, reaches 0.
		for (int i = this.size() - 1; i >= 0 && mNumPendingMessageBlocks != 0; i--) {
			msg = this.get(i);
			if (msg.sendState == 0) {
				msg.sendState = 1;
				mNumPendingMessageBlocks--;
			}
		}
		notifyChatChange(true);
	}

	/******************************** OBSERVABLE *************************************/
	/**
	 * Implements the observer methods and operation on notifying of change in
	 * the logged messages to observers.
	 * 
	 * 
	 */
	private class ConversationObservable extends Observable {

		@Override
		public synchronized void addObserver(Observer observer) {
			super.addObserver(observer);
		}

		@Override
		public synchronized void deleteObserver(Observer observer) {
			super.deleteObserver(observer);
		}

		public synchronized void notifyNewMessage(MessageGroup msgGroup,
				int index) {
			notifyNewMessage(msgGroup, false, index);
		}

		public synchronized void notifyNewMessageGroup(MessageGroup msgGroup,
				int index) {
			notifyNewMessage(msgGroup, false, index);
		}

		/**
		 * Notifies new message group changes to observers.
		 * 
		 * @param msgGroup
		 *            The message group that was changed
		 * @param isNewIncomingMessage
		 *            Whether is a local change or an external one.
		 * @param index 
		 *            The index of change within the list of message groups
		 */
		public synchronized void notifyNewMessage(final MessageGroup msgGroup,
				final boolean isNewIncomingMessage, final int index) {

			// With no observers, only the conversation collection is told about an incoming
			// message from another person, and only if it has observers of its own.
			if (countObservers() == 0) {
				final ConversationCollection convs = mApp
						.getConversationCollectionInstance();
				if (!msgGroup.getAuthor().isHost && isNewIncomingMessage
						&& convs.hasObservers()) {
					mApp.postRunnable(new Runnable() {
						@Override
						public void run() {
							convs.notifyNewMessage(mReceiver);
						}
					}, 0);
				}
			} else {
				GtokApplication.getInstance().postRunnable(new Runnable() {
					@Override
					public void run() {
						// setChanged is called inside the posted runnable so the changed flag and
						// the notification happen together on the posting thread.
						setChanged();
						MessageUpdate update = new MessageUpdate();
						// Type 1 marks a message appended to an existing group, and type 0 marks a
						// new group.
						update.type = 1;
						update.msgGroup = msgGroup;
						update.index = index;
						notifyObservers(update);
						if (!msgGroup.getAuthor().isHost
								&& isNewIncomingMessage) {
							mApp.getConversationCollectionInstance()
									.notifyNewMessage(mReceiver);
						}
					}
				}, 0);
			}
		}

		/**
		 * Notifies new message group changes to observers.
		 * 
		 * @param msgGroup
		 *            The message group that was changed
		 * @param isNewIncomingMessage
		 *            Whether is a local change or an external one.
		 * @param index
		 *            The index of the change of the message group
		 */
		public synchronized void notifyNewMessageGroup(
				final MessageGroup msgGroup, final boolean isNewIncomingMessage, final int index) {
			if (countObservers() == 0) {
				final ConversationCollection convs = mApp
						.getConversationCollectionInstance();
				if (!msgGroup.getAuthor().isHost && isNewIncomingMessage
						&& convs.hasObservers()) {
					mApp.postRunnable(new Runnable() {
						@Override
						public void run() {
							convs.notifyNewMessage(mReceiver);
						}
					}, 0);
				}
			} else {
				mApp.postRunnable(new Runnable() {
					@Override
					public void run() {
						setChanged();
						MessageUpdate update = new MessageUpdate();
						update.type = 0;
						update.msgGroup = msgGroup;
						update.index = index;
						notifyObservers(update);
						if (!msgGroup.getAuthor().isHost
								&& isNewIncomingMessage) {
							mApp.getConversationCollectionInstance()
									.notifyNewMessage(mReceiver);
						}
					}
				}, 0);
			}
		}

	}

	public static ConversationBuffer swapChatOwners(final Person currentOwner,
			final Person newOwner) {
		// The current owner must already have a conversation, or this throws. The buffer object
		// itself moves, not a copy.
		ConversationBuffer conv = currentOwner.conversation;
		currentOwner.conversation = null;
		// The buffer's group-chat flag follows whether newOwner is a Group.
		conv.setReceiver(newOwner);
		newOwner.conversation = conv;
		

		GtokApplication
		.getInstance()
		.getContactListInstance()
		.notifyStateChanged(currentOwner,false,new Runnable(){

			@Override
			public void run() {
				// The hasConversation flags are changed inside the callbacks handed to
				// notifyStateChanged, not at the moment of the swap.
				currentOwner.hasConversation = false;					
			}				
		});
		
		GtokApplication
				.getInstance()
				.getContactListInstance()
				.notifyStateChanged(newOwner,true,new Runnable(){

					@Override
					public void run() {
						newOwner.hasConversation = true;					
					}				
				});
		return conv;
	}
}
