/*
 * Keeps one conversation's messages as an ordered list of MessageGroup entries, merging
 * consecutive messages from the same author into a single group when it can. Every addMessage
 * overload ends in the private five-argument addMessage, which updates the unread counter, the
 * used flag, the recent-text queues, pending-delivery bookkeeping, observers and a chat-update
 * broadcast. sendMessage sends through the GtokChat first and then records the text as a host
 * message, using the chat's return value as its delivery status. Most state is guarded by the
 * buffer's own monitor, while the two recent-text queues use a separate lock. Observer updates are
 * posted through the application's postRunnable instead of being delivered inline.
 */
package com.brivaria.gochat.message;

import android.content.Context;
import android.content.Intent;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.connection.GtokChat;
import com.brivaria.gochat.connection.GtokConnectionException;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.reports.Report;
import com.brivaria.gochat.update.MessageUpdate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * An ArrayList holding messages. It handles differences between
 * Conversations the user has started, and conversations started by other users.
 */
public class ConversationBuffer extends ArrayList<MessageGroup> implements
		Comparable<ConversationBuffer> {
	private static final long serialVersionUID = -2639191331350706807L;
	/**
	 * Reference to the application context
	 */
	private Context mParentContext;

	/**
	 * Application singleton used to enqueue and save pending messages, create chats and post
	 * observer callbacks.
	 */
	private GtokApplication mApp = null;

	/**
	 * The chat associated to this ConversationBuffer
	 */
	private GtokChat mChat = null;

	/**
	 * Set by incoming messages, by sends and by any add flagged as new; it is never reset, so once
	 * true it stays true.
	 */
	private boolean mWasUsed = false;

	/** Count the number of pending message groups */
	private int mNumPendingMessageBlocks = 0;

	/**
	 *The receiver of this buffer's chat
	 */
	public Person receiver;

	/**
	 * The last new message added to the buffer
	 */
	public MessageGroup lastNewMessage;

	/**
	 * Unread counter; only grows for incoming messages while GtokService.hasToNotifyNewMessages()
	 * is true, and drops to zero whenever the host adds a message.
	 */
	private int mNewMessages;

	/**
	 * Set only by setReceiver when the receiver is a Group; a later non-group receiver leaves it
	 * true.
	 */
	private boolean mIsGroupChat = false;

	public ConversationBuffer(Context context) {
		mApp = GtokApplication.getInstance();
		// Only the application context is kept, so the buffer can outlive the caller's context and
		// still send broadcasts.
		mParentContext = context.getApplicationContext();
	}

	public ConversationBuffer(GtokChat chat, Context context) {
		mApp = GtokApplication.getInstance();
		mChat = chat;
		mParentContext = context.getApplicationContext();
		// Resets the unread counter for a buffer built around an existing chat.
		markMessagesAsRead();
	}

	public void startObserve(Observer observer) {
		mConversationObservable.addObserver(observer);
	}

	public void stopObserve(Observer observer) {
		mConversationObservable.deleteObserver(observer);
	}
	
	public int countObservers() {
		return mConversationObservable.countObservers();
	}

	/**
	 * This method is used to know if this conversation
	 * has been used.
	 * 
	 * @return true if messages were added or sent in this conversation
	 */
	public synchronized boolean wasUsed() {
		return mWasUsed;
	}

	public synchronized void setReceiver(Person person){
		receiver = person;
		
		if(person instanceof Group){
			mIsGroupChat = true;
		}
	}
	
	public synchronized Person getReceiver(){
		return receiver;
	}

	public synchronized String getReceiverId() {
		return receiver.id;
	}

	public void setChat(GtokChat chat){
		// Listeners are removed from the old chat before it is replaced, so it stops delivering
		// events.
		if(mChat != null){
			mChat.removeAllChatListeners();
		}
		
		mChat = chat;
	}

	public synchronized int getNumNewMessages(){
		return mNewMessages;
	}

	public synchronized void setNumNewMessages(int numNewMessages){
		mNewMessages = numNewMessages;
	}
	
	public String getLastNewMessageString() {
		return lastNewMessageString;
	}

	public boolean isGroupChat() {
		return mIsGroupChat;
	}

	/**
	 * Adds a message, if it is a new incoming message
	 * this method sets the corresponding flag
	 * 
	 * @param message
	 *            The content of the message
	 * @param isNewIncommingMessage
	 *            Flag indicating if it is a new message
	 *            from a third party
	 * @param deliveryStatus The delivery status of this message
	 */
	public void addMessage(Person author, String message, boolean isNewIncommingMessage,
			byte deliveryStatus) {
		// Only the flag update needs the monitor here; the delegated overload takes the lock
		// itself.
		synchronized(this){
			if(isNewIncommingMessage){
				mWasUsed = true;
			}
		}
		addMessage(author, message, deliveryStatus);
	}

	@Override
	public synchronized boolean equals(Object buffer) {
		// Equality is by receiver identity, not list contents; a non-ConversationBuffer is never
		// equal.
		if (!(buffer instanceof ConversationBuffer)) {
			return false;
		}
		return ((ConversationBuffer) buffer).receiver == this.receiver;
	}

	@Override
	public synchronized int hashCode() {
		// Hashes the receiver by identity, matching equals, which compares receivers with ==, so
		// equal buffers always share a hash code.
		return System.identityHashCode(receiver);
	}

	public String lastNewMessageString;
	
	private void setUsedChat(boolean isNewIncommingMessage, Person author) {
		synchronized(this){
			if(isNewIncommingMessage){
				mWasUsed = true;
			}
		}
	}

	/**
	 * Uses the given timestamp; the overloads without one pass -1L instead.
	 */
	public void addMessage(Person author, String message, boolean isNewIncommingMessage,
			long timestamp, byte deliveryStatus) {
		setUsedChat(isNewIncommingMessage, author);
		addMessage(author, message, timestamp, deliveryStatus);
	}

	public synchronized void addMessage(Person author, String message, byte deliveryStatus){
		addMessage(author, message, -1L, deliveryStatus);
	}

	public synchronized void addMessage(Person author, String message, byte specialData, byte deliveryStatus){
		addMessage(author, message, -1L, specialData, deliveryStatus);
	}

	public synchronized void addMessage(Person author, String message, boolean isNewIncommingMessage,
			byte specialData, byte deliveryStatus) {
		setUsedChat(isNewIncommingMessage, author);
		addMessage(author, message, -1L, specialData, deliveryStatus);
	}

	private synchronized void addMessage(Person author, String message, long timestamp, byte deliveryStatus) {
		addMessage(author, message, timestamp, MessageGroup.NO_SPECIAL_DATA,
				deliveryStatus);
	}

	public synchronized MessageGroup addImageUpload(String idUpload) {
		return addFileUpload(idUpload, MessageGroup.IMAGE_DATA);
	}
	
	public synchronized MessageGroup addVideoUpload(String idUpload) {
		return addFileUpload(idUpload, MessageGroup.VIDEO_DATA);
	}
	
	public synchronized MessageGroup addVoiceUpload(String idUpload) {
		return addFileUpload(idUpload, MessageGroup.VOICE_DATA);
	}
	
	/**
	 * The group is authored by the host and dated now; counting it as a host message resets the
	 * unread counter, and the add is flagged as new, which marks the buffer used.
	 */
	public synchronized MessageGroup addFileUpload(String idUpload, byte type) {
		MessageGroup newMessage = new MessageGroup(
				GtokApplication.getInstance().getContactListInstance().getHost(),
				Calendar.getInstance().getTimeInMillis(), mParentContext,
				-1L, type, idUpload);
		
		increaseNewMessagesCount(true, newMessage);

		add(newMessage, true);
		this.lastNewMessage = newMessage;
		
		return newMessage;
	}

	private synchronized void addMessage(Person author, String message, long timestamp,
			byte specialData, byte deliveryStatus) {
		
		boolean isHost = author.isHost();
		
		int size = this.size();
		// Records the raw text before any grouping, so it holds the latest message even when it is
		// merged into an existing group.
		lastNewMessageString = message;
		
		// Incoming text always goes to the received queue, while host text goes to the sent queue
		// only when its status is not -1.
		if (!isHost) {
			addMessageToReceivedQueue(message);
		} else if (deliveryStatus != -1) {
			addMessageToSentQueue(message);
		}
		
		if (size > 0) {
			MessageGroup lastMessageGroup = this.get(size - 1);
			
			// A message can join the previous group only when the author matches; otherwise that
			// group is closed and a new one is started below.
			if(lastMessageGroup.getAuthor().equals(author)){
				byte specialDataNewMessage = 0;

				// Merging needs all of: no special data passed, none detected in the text, none in
				// the last group, the same delivery status, and the last group accepting the text.
				// Detection runs only if no special data was passed, and its result is reused when
				// the new group is built. For example, two plain messages from the same author
				// with status 0 merge, but a following message with status 1 opens a new group.
				if (specialData != MessageGroup.NO_SPECIAL_DATA
						|| (specialDataNewMessage = MessageGroup
								.getTypeSpecialDataContained(message)) != MessageGroup.NO_SPECIAL_DATA
						|| lastMessageGroup.containsSpecialData() != MessageGroup.NO_SPECIAL_DATA
						|| deliveryStatus != lastMessageGroup.deliveryStatus
						|| !lastMessageGroup.addMessage(message, timestamp)) {
					// If the new message cannot be inserted in the last group
					// we create a new one and put the message there
					lastMessageGroup.isComplete = true;
					
					MessageGroup newMessage = new MessageGroup(author, mParentContext, timestamp);
					this.lastNewMessage = newMessage;
					
					increaseNewMessagesCount(isHost, newMessage);
					
					// TODO: The special data is set here but not in the
					// MessageGroup
					// constructor
					
					if (specialData != MessageGroup.NO_SPECIAL_DATA) {
						newMessage.addMessage(message, specialData, timestamp);
					} else {
						newMessage.addMessage(message, specialDataNewMessage,
								timestamp);
					}
					
					newMessage.deliveryStatus = deliveryStatus;
					
					this.add(newMessage, true);
					
					// Only a new host group with status 0 counts as pending and is handed to the
					// application queue; notifyPendingMessagesSent later moves these groups to
					// status 1.
					if (isHost
							&& deliveryStatus == 0){
						mNumPendingMessageBlocks++;
						mApp.enqueueMessageAsync(receiver.id, newMessage);
					}
				} else {
					// The merged text needs no new group, so a status-0 merge only asks the
					// application to save its queue again, and observers get a TYPE_NEW_MESSAGE
					// update for the last index.
					increaseNewMessagesCount(isHost, lastMessageGroup);
					
					if(deliveryStatus == 0){
						mApp.saveQueuedMessagesAsync();
					}
					
					this.lastNewMessage = lastMessageGroup;
					
					mConversationObservable.notifyNewMessage(
							MessageUpdate.TYPE_NEW_MESSAGE, lastMessageGroup,
							true, this.size() - 1);
				}

				notifyChatChange(isHost);
				return;
			}
			
			// A different author closes the previous group before the new one is created.
			lastMessageGroup.isComplete = true;
		}

		MessageGroup newMessage = new MessageGroup(author, mParentContext, timestamp);
		
		this.lastNewMessage = newMessage;
		
		if (specialData != MessageGroup.NO_SPECIAL_DATA) {
			newMessage.addMessage(message, specialData);
		} else {
			newMessage.addMessage(message, timestamp);
		}
		
		increaseNewMessagesCount(isHost, newMessage);
		
		newMessage.deliveryStatus = deliveryStatus;
		// The add is flagged as new, which marks the buffer used and sends a
		// TYPE_NEW_MESSAGE_GROUP update.
		this.add(newMessage, true); // This will notify a new message change

		if (isHost 
				&& deliveryStatus == 0) {
			mNumPendingMessageBlocks++;
			mApp.enqueueMessageAsync(receiver.id, newMessage);
		}
		
		notifyChatChange(isHost);
	}

	public synchronized void addNewFileTransfer(Person author, String fileName, boolean isQueued, Long idFileTransfer) {
		boolean isHost = true;

		// An incoming transfer clears the last text preview and marks the buffer used; host
		// transfers leave both as they are.
		if(!author.isHost()){
			isHost = false;
			lastNewMessageString = null;
			this.mWasUsed = true;
		}

		MessageGroup newMessage = new MessageGroup(author, Calendar.getInstance().getTimeInMillis(), mParentContext, idFileTransfer);
		
		newMessage.addMessage(fileName, -1L);
		
		increaseNewMessagesCount(isHost, newMessage);

		add(newMessage, true);
		
		// Status 0 is set after the add, so the observer update already posted carries the group
		// before it is marked pending.
		if (isHost && isQueued) {
			newMessage.deliveryStatus = 0;
			mNumPendingMessageBlocks++;
			mApp.enqueueMessageAsync(receiver.id, newMessage);
		}
		
		notifyChatChange(isHost);
	}

	private void increaseNewMessagesCount(boolean isHost, MessageGroup newMessage) {
		// A host message counts as the user having seen the conversation, so the counter returns
		// to zero instead of growing.
		if(isHost){
			markMessagesAsRead();
		} else{
			if(GtokService.hasToNotifyNewMessages()){
				mNewMessages++;
			}
		}
	}

	public void notifyChatChange(boolean isHost) {
		
		// The broadcast carries whether the host caused the change and the receiver id; receiver
		// must be set or this throws.
		Intent i = new Intent(GtokService.ACTION_UPDATE_CHAT);
		i.putExtra("sender", isHost);
		i.putExtra("id", receiver.id);
		mParentContext.sendBroadcast(i);
	}

	public synchronized void markMessagesAsRead() {
		mNewMessages = 0;
	}

	public synchronized boolean newMessages(){
		return mNewMessages > 0;
	}

	public synchronized MessageGroup getLastNewMessage() {
		return lastNewMessage;
	}

	public GtokChat getChat() {
		// The chat is created on first use from the receiver id, so receiver must be set before
		// the first call.
		if(mChat == null){
			mChat = mApp.getNewChat(receiver.id);
		}
		
		return mChat;
	}

	public boolean sendMessage(String message) throws GtokConnectionException,
			IllegalStateException {
		byte returnValue;

		boolean isQueued;
		try {
			// With no chat, this call throws NullPointerException, which the generic handler below
			// uses to create a chat and try once more.
			returnValue = mChat.sendMessage(message, receiver.id, true);
			
			isQueued = returnValue == GtokChat.RESULT_MESSAGE_QUEUED;
		} catch (GtokConnectionException e) {
			e.printStackTrace();
			
			Report.messageSent(GtokApplication.getInstance().uid);
			
			throw new GtokConnectionException();
		} catch (Exception e) {
			e.printStackTrace();

			// A chat is rebuilt only when none existed; any other failure with an existing chat is
			// reported and turned into a connection exception.
			if (mChat == null) {
				synchronized(this){
					mChat = mApp.mService.getNewChat(receiver);
		
					if (mChat == null) {
						Report.messageSent(GtokApplication.getInstance().uid);
						
						throw new GtokConnectionException();
					}
				}
			} else {
				Report.messageSent(GtokApplication.getInstance().uid);
				
				throw new GtokConnectionException();
			}

			try {
				returnValue = mChat.sendMessage(message, receiver.id, true);
			} catch (GtokConnectionException e1) {
				e1.printStackTrace();
				
				Report.messageSent(GtokApplication.getInstance().uid);
				
				throw new GtokConnectionException();
			}
			
			isQueued = returnValue == GtokChat.RESULT_MESSAGE_QUEUED;
		}

		synchronized (this) {
			// The chat's return value becomes the delivery status, so a queued result can make the
			// new group pending.
			addMessage(mApp.getContactListInstance().getHost(), message, returnValue);
			mWasUsed = true;
		}

		Report.messageSent(GtokApplication.getInstance().uid);
		
		return isQueued;
	}

	public boolean retrySendMessage(MessageGroup message) {
		// Only groups with status -1 are resent, and only through an existing chat. Success sets
		// status 1 and returns true; any exception is printed and gives false, leaving the status
		// as it was.
		if(message != null && message.deliveryStatus == -1 && mChat != null) {
			try {
				mChat.sendMessage(message.getMessages(), receiver.id, false);
				
				message.deliveryStatus = 1;
				return true;
			} catch (GtokConnectionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}

	@Override
	public synchronized int size() {
		return super.size();
	}

	public synchronized ArrayList<MessageGroup> getLastMessages(int numMessages) {
		ArrayList<MessageGroup> lastMessages = new ArrayList<MessageGroup>();
		int toCopy;
		// Copies min(size, numMessages) groups in their stored order, oldest first. With 5 groups
		// and numMessages 3, indexes 2, 3 and 4 are returned; zero or a negative count gives an
		// empty list.
		if (this.size() < numMessages) {
			toCopy = this.size();
		} else {
			toCopy = numMessages;
		}

		for (int i = toCopy; i > 0; i--) {
			lastMessages.add(this.get(this.size() - i));
		}

		return lastMessages;
	}
	
	public void setLastNewMessageString(String lastNewMessage) {
		lastNewMessageString = lastNewMessage;
	}

	@Override
	public synchronized boolean add(MessageGroup msgGroup) {
		// Plain list adds also update lastNewMessage and notify observers, but are not flagged as
		// new.
		this.lastNewMessage = msgGroup;
		return add(msgGroup, false);
	}

	public synchronized boolean add(MessageGroup msgGroup, boolean isNewIncommingMessage) {
		boolean isOk = super.add(msgGroup);
		
		if(isNewIncommingMessage){
			mWasUsed = true;
		}
		
		mConversationObservable.notifyNewMessage(
				MessageUpdate.TYPE_NEW_MESSAGE_GROUP, msgGroup, isNewIncommingMessage, this.size() - 1);

		return isOk;
	}

	@Override
	public synchronized int compareTo(ConversationBuffer convBuf2) {
		// Newest conversations sort first. The long difference is reduced to its sign.
		long diff = convBuf2.getLastMessageTime() - this
				.getLastMessageTime();
		// With this buffer last active at 1000 and the other at 3000, diff is 2000 and the result
		// is 1, so this buffer sorts after the newer one.
		return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
	}

	@Override
	public String toString() {
		StringBuffer fullLog = new StringBuffer();

		for (int i = 0; i < this.size(); i++) {
			MessageGroup message = this.get(i);
			fullLog.append("(").append(message.getDateString()).append(") ")
					.append(message.getAuthor().getName()).append(":\n")
					.append(message.getMessages()).append("\n\n");
		}

		return fullLog.toString();
	}

	public long getLastMessageTime() {
		// An empty buffer reports time 0, so compareTo places it after buffers whose last message
		// is later.
		if (this.size() == 0) {
			return 0;
		}

		return this.get(this.size() - 1).getDate();
	}

	public synchronized void notifyPendingMessagesSent() {
		
		// Walks from the newest group back and stops once the pending counter reaches zero, moving
		// each status-0 group to status 1.
		for(int i = size() - 1; i >= 0 && mNumPendingMessageBlocks != 0; i--){
			MessageGroup msg = this.get(i);
			
			if(msg.deliveryStatus == 0){
				msg.deliveryStatus = 1;
				mNumPendingMessageBlocks--;
			}
		}
		
		
		// The broadcast is sent even when no group was pending.
		notifyChatChange(true);
	}

	public static ConversationBuffer swapChatOwners(final Person currentOwner, final Person newOwner){
		// Moves the same buffer object to the new owner and points its receiver there; both
		// contact states are then updated through the contact list with runnables that set
		// hasConversation.
		ConversationBuffer conv = currentOwner.conversation;
		
		currentOwner.conversation = null;
		
		conv.setReceiver(newOwner);
		
		newOwner.conversation = conv;
		
		GtokApplication.getInstance().getContactListInstance().notifyStateChanged(currentOwner, false, new Runnable() {
			@Override
			public void run() {
				 currentOwner.hasConversation = false;
			}
		});

		GtokApplication.getInstance().getContactListInstance().notifyStateChanged(newOwner, true, new Runnable() {
			@Override
			public void run() {
				 newOwner.hasConversation = true;
			}
		});

		return conv;
	}

	public synchronized MessageGroup getFileUploadMessage(String uploadId) {
		MessageGroup msg;
		
		// Searches from the newest group back and returns the first one with a matching upload id,
		// or null when none matches.
		for(int i = size() - 1 ; i>=0; i--){
			msg = get(i);
			
			if(msg.uploadId != null && msg.uploadId.equals(uploadId)){
				return msg;
			}
		}
		
		return null;
	}

	public boolean hasToDisplayDate(MessageGroup msgGroup, int index) {
		// A date is shown for status -1 groups, for groups that need a new card at the current
		// time, and for every group but the last.
		return msgGroup.deliveryStatus == -1 || 
				msgGroup.needsNewCardMessage(Calendar.getInstance().getTimeInMillis()) || index < size() - 1;
	}

	public void deleteAllObservers() {
		mConversationObservable.deleteObservers();
	}
	
	/**
	 * Each queue holds at most the last ten texts; when it is full the oldest text is dropped to
	 * make room, so an eleventh message evicts the first.
	 */
	private ArrayBlockingQueue<String> mReceivedMessagesQueue = 
			new ArrayBlockingQueue<String>(10);

	private ArrayBlockingQueue<String> mSentMessagesQueue = 
			new ArrayBlockingQueue<String>(10);
	
	/**
	 * The queues have their own lock, so membership checks do not wait on the buffer's monitor.
	 */
	private Object mMessagesQueuesLock = new Object();

	private ConversationObservable mConversationObservable = new ConversationObservable();

	private void addMessageToQueue(String message, ArrayBlockingQueue<String> queue){
		synchronized (mMessagesQueuesLock) {
			// offer fails only when the queue is full; polling the head first frees one slot for
			// the new text.
			if(!queue.offer(message)){
				queue.poll();
				queue.offer(message);
			}			
		}
	}

	private void addMessageToSentQueue(String message){
		addMessageToQueue(message, mSentMessagesQueue);
	}

	private void addMessageToReceivedQueue(String message){
		addMessageToQueue(message, mReceivedMessagesQueue);
	}

	private boolean isMessageInQueue(String message, 
			ArrayBlockingQueue<String> queue){
		synchronized (mMessagesQueuesLock) {
			return queue.contains(message);
		}
	}
	
	public boolean isMessageInSentQueue(String message){
		return isMessageInQueue(message, mSentMessagesQueue);
	}

	public boolean isMessageInReceivedQueue(String message){
		return isMessageInQueue(message, mReceivedMessagesQueue);
	}

	public class ConversationObservable extends Observable {
		@Override
		public synchronized void addObserver(Observer observer) {
			super.addObserver(observer);
		}

		@Override
		public synchronized void deleteObserver(Observer observer) {
			super.deleteObserver(observer);
		}

		public synchronized void notifyNewMessage(final int updateType, final MessageGroup msgGroup, final int index){
			notifyNewMessage(updateType, msgGroup, false, index);
		}

		public synchronized void notifyNewMessageGroup(final int updateType, 
				final MessageGroup msgGroup, final int index){
			notifyNewMessage(updateType, msgGroup, false, index);
		}

		public synchronized void notifyNewMessage(final int updateType, final MessageGroup msgGroup, 
				final boolean isNewIncommingMessage, final int index){
			final ConversationCollection convs =
					mApp.getConversationCollectionInstance();

			if(convs == null){
				return;
			}

			// countObservers here is the Observable's own count. With no buffer observers, only
			// incoming messages are passed on, and only to a collection that has observers.
			if(countObservers() == 0){
				if(isNewIncommingMessage && convs.hasObservers()){
					// Notify the conversation collection observers
					mApp.postRunnable(new Runnable() {
						@Override
						public void run() {
							convs.notifyNewMessage(msgGroup.getAuthor());
						}
					}, 0);
				}
				
				return;
			}

			mApp.postRunnable(new Runnable() {
				@Override
				public void run() {
					// Observable.notifyObservers does nothing unless the changed flag is set
					// first, so it is set inside the posted runnable right before notifying.
					setChanged();
												
					MessageUpdate update = new MessageUpdate();
					update.type = updateType;
					update.msgGroup = msgGroup;
					update.index = index;

					notifyObservers(update);

					// Incoming messages also notify the conversation collection, after the
					// buffer's own observers.
					if(isNewIncommingMessage){
						// Notify the conversation collection observers
						convs.notifyNewMessage(msgGroup.getAuthor());
					}
				}
			}, 0);
		}

	}
}
