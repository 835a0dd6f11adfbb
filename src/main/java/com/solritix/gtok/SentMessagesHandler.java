/*
 * Tracks chat messages sent to each receiver until they are confirmed, then resends or reports the
 * ones that went missing. notifyMessageSent queues a Message under the receiver id, and
 * notifyMessageConfirmation drops one queued message with the same text hash. notifyInboxReceived
 * compares each receiver's queue with that receiver's inbox thread, or handles it alone when there
 * is no thread, using a ten-minute retry window. It then either resends pending texts as one
 * newline-joined chat message through sendMessages, or hands them to the application's error list
 * through notifyMessageError. All queues live in one map held by a single lazily created instance,
 * and resending only happens after setConnection has supplied a connected connection.
 */
package com.solritix.gtok;

import android.util.Log;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.message.RawMessage;
import com.brivaria.gochat.message.RawMessageSet;
import com.brivaria.tools.JavaTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;

public class SentMessagesHandler {
	/**
	 * 1000*60*10 = 600000 ms; a queued message stamped within this window of now is resent, and an
	 * older one is reported as an error.
	 */
	private static final int SEND_MESSAGE_RETRY_THRESHOLD = 1000*60*10;	//10 minutes 
	
	private static SentMessagesHandler sInstance = null;
	private HashMap<String, ArrayList<Message>> mHashedMessages;
	private GoChatFBConnection mConnection;
	
	private SentMessagesHandler() {
		mHashedMessages = new HashMap<String,ArrayList<Message>>();
	}
	
	/**
	 * The instance is created on the first call, and every later call returns that same object and
	 * its queues.
	 */
	public static SentMessagesHandler getInstance(){
		if(sInstance==null){
			sInstance = new SentMessagesHandler();
		}
		return sInstance;
	}
	
	public void setConnection(GoChatFBConnection connection){
		mConnection = connection;
	}
	
	public synchronized void notifyMessageSent(String receiverId, String message){
		ArrayList<Message> queue = getMessageQueue(receiverId);
		// The stored time is 5000 ms before now, so an inbox copy created up to 5 s before this
		// call still counts as at or after the oldest queued message in sendMissingMessages.
		queue.add(new Message(message, Calendar.getInstance().getTimeInMillis()-5*1000));
		Log.d("SENTMESSAGES", "Notify message sent: " + message);
	}
	
	
	public synchronized void notifyMessageConfirmation(String receiverId, String message){
		ArrayList<Message> queue = getMessageQueue(receiverId);
		// getMessageQueue has already put an empty list in the map, so this receiver now counts
		// for hasQueue.
		if(queue.size() == 0){
			//this is probably an own message
			return;
		}
		// Only the first queued message with a matching hash is removed, so two identical texts
		// need two confirmations.
		removeMessageFromQueue(JavaTools.getHash(message), queue);
		Log.d("SENTMESSAGES", "Notify message confirmation: " + message);
	}
	
	public synchronized void notifyInboxReceived(ArrayList<RawMessageSet> inbox){
		if(inbox == null){
			return;
		}
		Log.d("SENTMESSAGES", "Notify inbox received");
		ArrayList<String> inboxThreadIds = new ArrayList<String>();
		//check for all messages 
		for(int i=0; i<inbox.size(); i++){
			//send the messages since the last received message in the thread
			RawMessageSet thread = inbox.get(i);
			// Only receivers with a map entry, even an empty one, are compared with their thread.
			if(hasQueue(thread.from)){
				//has queue
				ArrayList<Message> queue = getMessageQueue(thread.from);
				sendMissingMessages(thread, queue);
			}
			inboxThreadIds.add(thread.from);
		}

		//check for messages not in inbox -> they have not even arrived to the server
		for(String key : mHashedMessages.keySet()){
			if(!inboxThreadIds.contains(key)){
				ArrayList<Message> queue = mHashedMessages.get(key);
				if(queue.size() != 0){
					Message newestMessage = queue.get(queue.size()-1);
					long timeNow = Calendar.getInstance().getTimeInMillis();
					if(timeNow - newestMessage.timestamp <= SEND_MESSAGE_RETRY_THRESHOLD){
						sendMessages(key, queue, true);
					}
					else{
						notifyMessageError(key, queue);
					}
				}
			}
		}
		
	}
	
	private synchronized ArrayList<Message> getMessageQueue(String receiverId){
		ArrayList<Message> queue = mHashedMessages.get(receiverId);
		if(queue == null){
			queue = new ArrayList<Message>();
			mHashedMessages.put(receiverId, queue);
		}
		return queue;
	}
	
	private synchronized void removeMessageFromQueue(String hash, ArrayList<Message> queue){
		for(int i=0; i<queue.size(); i++){
			if(hash.equals(queue.get(i).messageHash)){
				Log.d("SENTMESSAGES", "Removing message from queue");
				queue.remove(i);
				break;
			}
		}
	}
	
	private synchronized boolean hasQueue(String receiverId){
		return mHashedMessages.containsKey(receiverId);
	}
	
	private synchronized void sendMissingMessages(RawMessageSet thread, ArrayList<Message> queue){
		if(queue == null || queue.size()==0){
			return;
		}
		int i = 0;
		long oldestMessageTime = queue.get(0).timestamp;
		long newestMessageTime = queue.get(queue.size()-1).timestamp;
		long timeNow = Calendar.getInstance().getTimeInMillis();
		Log.d("SENTMESSAGES", "sending missing messages");
		// This finds i, the first inbox message created at or after the oldest queued time; if
		// none is found, i ends at the thread size.
		for(i=0; i<thread.messages.size(); i++){
			if(oldestMessageTime <= thread.messages.get(i).createdTimeMillis){
				break;
			}
		}
		if(i!=thread.messages.size()){
			ArrayList<Message> errorMessages = new ArrayList<SentMessagesHandler.Message>();
			// Each own inbox message can confirm at most one queued message, so two identical
			// queued texts need two inbox copies.
			boolean[] matchedInbox = new boolean[thread.messages.size()];
			for(int u_index=0;u_index<queue.size(); u_index++){
				//try to find the msg in the inbox
				//if message not found, not confirmed send it again
				Message unconfirmedMessage = queue.get(u_index);
				Log.d("SENTMESSAGES", "Checking sent message: " + unconfirmedMessage.messageText);
				if(timeNow-unconfirmedMessage.timestamp<=SEND_MESSAGE_RETRY_THRESHOLD){
					int m_index=i;
					for(;m_index<thread.messages.size(); m_index++){
						RawMessage inboxMessage = thread.messages.get(m_index);
						Log.d("SENTMESSAGES", "Checking INBOX message: " + inboxMessage.text);
						// A null sender marks the user's own message; its hash is computed once
						// and cached on the inbox object.
						if(inboxMessage.from == null){
							//own message
							if(inboxMessage.textHash == null){
								inboxMessage.textHash = JavaTools.getHash(inboxMessage.text);
							}
							if(!matchedInbox[m_index] && inboxMessage.textHash.equals(unconfirmedMessage.messageHash)){
								//already received
								matchedInbox[m_index] = true;
								queue.remove(u_index);
								// Stepping back after the removal keeps the next queued message
								// from being skipped.
								u_index--;
								break;
							}
						}
					}
					// Only reached with m_index at the end when no unclaimed own inbox message
					// matched the hash.
					if(m_index==thread.messages.size()){
						//not in inbox
						unconfirmedMessage.confirmedUnsent = true;
					}
				}
				else{
					// Expired messages are collected and reported together, and are removed from
					// the queue so they are not resent.
					errorMessages.add(unconfirmedMessage);
					queue.remove(u_index);
					u_index--;
				}
			}
			//send the messages created after the last received message in the inbox
			notifyMessageError(thread.from, errorMessages);
			// With sendAll false, only flagged messages are sent, but the whole queue is cleared
			// after a successful send.
			sendMessages(thread.from, queue, false);
		}
		else{
			Log.d("SENTMESSAGES", "Inbox messages are older, sending all messages");
			//resend if the newest message in the queue is within the threshold
			//otherwise trigger an error
			if(timeNow-newestMessageTime<=SEND_MESSAGE_RETRY_THRESHOLD){
				sendMessages(thread.from, queue, true);
			}
			else{
				Log.d("SENTMESSAGES", "NOTIFY SEND ERROR");
				notifyMessageError(thread.from, queue);
			}
		}
	}
	
	private synchronized void sendMessages(String receiverId, ArrayList<Message> messages, boolean sendAll){
		// Returning here leaves the queue intact for the next inbox check.
		if(mConnection == null || !mConnection.isConnectedChat()){
			Log.d("SENTMESSAGES", "Connection null or not connected");
			return;
		}
		try {
			Chat chat = mConnection.getChatManager().createChat(receiverId, null);
			String messagesText = "";
			for(int i=0;i<messages.size(); i++){
				Message message = messages.get(i);
				if(message.confirmedUnsent || sendAll){
					messagesText += message.messageText;
					//avoid adding a '\n' in the end
					if(i<messages.size()-1 && messages.size()>1){
						messagesText += '\n';
					}
				}
			}
			try {
				if(messagesText.length() > 0){
					Log.d("SENTMESSAGES", "Sending messages: " + messagesText);
					chat.sendMessage(messagesText);
				}
				// Clearing is skipped if sendMessage throws, so the messages stay queued.
				messages.clear();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * mHashedMessages.get returns null for an unknown receiver, and notifyMessageError ignores a
	 * null queue.
	 */
	public synchronized void notifyOwnMessageNotSelf(String receiverId){
		//the pending messages for this receiver were not sent
		notifyMessageError(receiverId, mHashedMessages.get(receiverId));
	}
	
	private synchronized void notifyMessageError(String receiverId, ArrayList<Message> queue){
		if(queue == null || queue.size() == 0){
			return;
		}
		//create a string with all pending messages and trigger a send error
		String messages = "";
		for(int i=0; i<queue.size(); i++){
			messages +=queue.get(i).messageText;
			if(i<queue.size()-1 && queue.size()>1){
				messages += '\n';
			}
		}
		Log.d("SENTMESSAGES", "Notifying send error: " + messages);
		// When it is passed the local errorMessages list, clearing it leaves the mapped queue
		// untouched.
		queue.clear();
		GtokApplication.getInstance().addErrorMessage(receiverId, messages);
	}
	
	
	/**
	 * The hash is what confirmations and inbox texts are matched against, and confirmedUnsent is
	 * set only in sendMissingMessages.
	 */
	private class Message{
		public String messageHash;
		public String messageText;
		public long timestamp;
		public boolean confirmedUnsent;
		
		public Message(String message, long timestamp){
			this.messageHash = JavaTools.getHash(message);
			this.messageText = message;
			this.timestamp = timestamp;
			this.confirmedUnsent = false;
		}
	}
}
