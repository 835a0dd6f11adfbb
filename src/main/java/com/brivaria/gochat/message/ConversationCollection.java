/*
 * Keeps the open conversations as a list of ConversationBuffer, each tied to one Person through
 * the buffer's receiver and the person's conversation field. put links a buffer to its person,
 * optionally fills it from the stored log and the application's queued messages (on the shared DB
 * request queue or inline), flags the contact as having a conversation and then appends the
 * buffer. The remove variants close the chat, save up to MAX_LOG recent messages when the buffer
 * was used, clear the link, and tell both the observers and the contact list. Every save honours
 * the "save_logs" preference, which defaults to on, and the inner observable passes new-message
 * and closed events to registered observers.
 */
package com.brivaria.gochat.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.connection.GtokChat;
import com.brivaria.gochat.connection.GtokConnectionException;
import com.brivaria.gochat.contact.GtokContactList;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.db.DBContacts;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Extends ArrayList directly, so callers can iterate and index it. Only add, the remove variants,
 * the save-all loops and getNumNewMessages lock on the collection; put, get(String) and
 * deleteAllObservers do not.
 */
public class ConversationCollection extends ArrayList<ConversationBuffer>{
	private Context mParentContext;
	private ConversationCollectionObservable mObservable = new ConversationCollectionObservable();
	/**
	 * Number of most recent messages taken from a buffer whenever a log is saved. Older messages
	 * are not written, because saveLog first removes the stored entries for the pair.
	 */
	private static final int MAX_LOG = 20;
	private static final String TAG = GtokApplication.getDebugTag(ConversationCollection.class);
	private static final long serialVersionUID = -8150702251264638057L;

	public ConversationCollection(Context context) {
		super();
		// Keeps the application context rather than the one passed in, so the collection does not
		// hold on to an activity; it is used only to read SharedPreferences.
		mParentContext = context.getApplicationContext();
		
	}
	
	// Links the conversation and its receiver, optionally loading the stored log
	public void put(final Person receiver, ConversationBuffer conv, boolean loadLog, boolean loadLogAsync) {
			
		// Both directions of the link are set before any log loading, because the loaders and
		// later save runnables read receiver.id from here.
		conv.setReceiver(receiver);
		
		receiver.conversation = conv;
		
		if (loadLog){
			if (loadLogAsync){ // Load logs in another thread
				// The runnable runs later on the DB request queue, so in this branch the buffer is
				// appended to the list before its history arrives.
				Runnable loadLogThread = new Runnable(){
					public void run(){
						loadLog(receiver.id, conv);
						// Queued messages are added after the stored log, so they follow the
						// history in the buffer.
						loadQueuedMessages(receiver.id, conv);
						conv.notifyChatChange(false);
					}
				};
				GtokApplication.getDBRequestsQueueInstance().put(loadLogThread);
			}else { // Load logs in the same thread
				loadLog(receiver.id, conv);
				loadQueuedMessages(receiver.id, conv);
				conv.notifyChatChange(false);
			}
		}
		
		GtokContactList contactList = GtokApplication.getInstance().getContactListInstance();
		if (contactList != null){
			// hasConversation is set inside the runnable handed to notifyStateChanged, so the
			// contact list decides when the flag flips.
			contactList.notifyStateChanged(receiver, true, new Runnable(){
				public void run(){
					receiver.hasConversation = true;
				}				
			});
		}
		
		this.add(conv);
	}
	public void put(final Person receiver, ConversationBuffer conv, boolean loadLog) {	
		// Defaults to asynchronous loading whenever loadLog is true.
		put(receiver,conv,loadLog,true);
	}
	
	// Return the conversation associated with this person if there is. If not, returns null
	public ConversationBuffer get(String id){
		ConversationBuffer conv;
		// Searches from the newest entry backwards and returns the first receiver id match. The
		// catch lets the loop go on if the list shrinks meanwhile, since this method does not
		// lock.
		for (int i = size()-1; i>= 0; i--){
			try{
				conv = get(i);
				if (conv.receiver.id.equals(id)){
					return conv;
				}
			}catch(IndexOutOfBoundsException e){ /*Should not happen*/ }
		}
		return null;
	}
	
	public void notifyNewMessage (final Person p){
		mObservable.notifyNewMessage(p);
	}
	
	public void startObserve(Observer obs){
		mObservable.addObserver(obs);
	}
	public void stopObserve(Observer obs){
		mObservable.deleteObserver(obs);
	}
	public int countObservers(){
		return mObservable.countObservers();
	}
	public boolean hasObservers(){
		return mObservable.countObservers() > 0;
	}
	/**
	 * Sums the unread count of every buffer; an empty collection gives 0.
	 */
	public synchronized int getNumNewMessages(){
		int count = 0;
		for (int i = size()-1; i>= 0; i--){
			count += get(i).getNumNewMessages();
		}
		return count;
	}
	@Override
	public synchronized boolean remove(Object object) {

		// The argument must be a ConversationBuffer, or the cast throws before anything is closed.
		final ConversationBuffer buffer = (ConversationBuffer)object;
		
		GtokChat chat = buffer.getChat();
		if (chat != null){
			// Listeners are detached first, then the chat is closed. A GtokConnectionException
			// from the close is ignored, so the buffer is still removed.
			chat.removeAllChatListeners();
			try{ chat.closeChat(); }catch(GtokConnectionException e){ }
		}
		
		boolean returnValue = super.remove(object);
		
		if (buffer.receiver != null){
			// Only used buffers are saved. The last MAX_LOG messages are taken now and written
			// later on the DB queue.
			if (buffer.receiver instanceof Person && buffer.wasUsed()){
				saveLogAsync(buffer);
			}
			
			buffer.receiver.conversation = null;
			// Observers hear of this only if any are registered, and the notice is posted to run
			// later rather than delivered here.
			mObservable.notifyConversationClosed(buffer.receiver);
			GtokApplication.getInstance().getContactListInstance().notifyStateChanged(buffer.receiver, false, new Runnable(){
				public void run(){
					buffer.receiver.hasConversation = false;
				}				
			});
		}
		return returnValue;
	}
	/**
	 * Removes by position. The person is taken to own the buffer at that index, because its
	 * conversation is saved and cleared without a check. Any exception from closing the chat is
	 * caught, so the removal still happens.
	 */
	public synchronized void remove(final Person person, int index){
		if (person instanceof Person){
			try{ get(index).getChat().closeChat(); } catch (GtokConnectionException e){ e.printStackTrace(); }catch(Exception e){}
		}
		// Goes to ArrayList.remove(int), not the overridden remove(Object), so the cleanup steps
		// are repeated inline below.
		remove(index);
		if (person instanceof Person && person.conversation.wasUsed()){
			saveLogAsync(person.conversation);
		}
		
		person.conversation = null;
		mObservable.notifyConversationClosed(person);
		GtokApplication.getInstance().getContactListInstance().notifyStateChanged(person, false, new Runnable(){
			public void run(){
				person.hasConversation = false;
			}				
		});
		
	}
	/**
	 * Removes only the newest buffer whose receiver id equals the person's id. If none matches,
	 * the person's link is still cleared and observers are told, but the contact list is not.
	 */
	public synchronized void remove(final Person person){
		if (person != null){
			String id = person.getId();
			for (int i = size()-1; i >= 0; i--){
				ConversationBuffer conv = get(i);
				if (conv.getReceiverId().equals(id)){
					remove(i);
					// The chat is closed after the buffer has left the list. Any exception,
					// including one from a null chat, is caught.
					try{ conv.getChat().closeChat();} catch (GtokConnectionException e){ }catch(Exception e){}
					if (person instanceof Person && conv.wasUsed()){
						saveLogAsync(conv);
					}

					person.conversation = null;
					mObservable.notifyConversationClosed(person);
					GtokApplication.getInstance().getContactListInstance().notifyStateChanged(person, false, new Runnable(){
						public void run(){
							person.hasConversation = false;
						}				
					});
					
					return;
				}
			}
			person.conversation = null;
			mObservable.notifyConversationClosed(person);
		}
	}
	/**
	 * The messages are taken from the buffer at call time on the calling thread; only the database
	 * write runs on the DB request queue. A null buffer, such as get(String) returns for an
	 * unknown id, does nothing.
	 */
	public synchronized void saveLogAsync (final ConversationBuffer buffer){
		if(buffer!=null){
    		final ArrayList<MessageGroup> log = buffer.getLastMessages(MAX_LOG);
	    	Runnable save = new Runnable(){
	    		public void run(){
	    			saveLog(log,buffer.receiver.id);
	    		}
			};
			GtokApplication.getDBRequestsQueueInstance().put(save);
		}
	}
	/**
	 * Checks save_logs (default true) before looking up the buffer for that receiver id and
	 * queuing its save.
	 */
	public synchronized void saveLogAsync(String idReceiver){
		SharedPreferences prefs = mParentContext.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
		if(prefs.getBoolean(PreferencesMenuActivity.SAVE_LOGS, true)){
			saveLogAsync(get(idReceiver));
		}
	}
	/**
	 * Replaces the stored log for the host and receiver pair: the old entries are removed first,
	 * then each message that has an author is added in list order. Nothing is written while
	 * save_logs is off. Any exception, for example a missing host or database, ends the save
	 * silently.
	 */
	public void saveLog (ArrayList<MessageGroup> log, String idReceiver){
		SharedPreferences prefs = mParentContext.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
		if(!prefs.getBoolean(PreferencesMenuActivity.SAVE_LOGS, true)){
			return;
		}
		try{			
			GtokApplication application = GtokApplication.getInstance();
			DBContacts db = application.getDBContacts();
			Person host = application.getContactListInstance().getHost();
			String idHost = host.getId();
			
			db.removeLogEntry(idHost,idReceiver,false);
			
			Person p;
			for(MessageGroup msg : log){
				p = msg.getAuthor(); // Messages without author are not saved
				if (p != null){
					// Plain text is stored only when delivered. For example, a message with
					// deliveryStatus 1 and no uploadId takes this branch, one with deliveryStatus
					// 0 and no uploadId is skipped, and any message with an uploadId is stored
					// with its special-data URL instead of its text.
					if (msg.deliveryStatus == 1 &&
							msg.uploadId == null ){
						db.addLogEntry(idHost,
								idReceiver, 
								p.getId(),
								msg.getMessages(),
								msg.getDate(),
								msg.containsSpecialData(),
								msg.uploadId);
					}else if (msg.uploadId != null){ // Uploading file: save its URL with the upload id
						db.addLogEntry(idHost,
								idReceiver, 
								p.getId(),
								msg.getSpecialDataURL(),
								msg.getDate(),
								msg.containsSpecialData(),
								msg.uploadId);
					}
				}
		}
		}catch(Exception e){
		}
	}
	@Override
	public ConversationBuffer get(int index){
		return super.get(index);
	}
	
	/**
	 * Synchronous form of saveLogAsync(String): the database work runs on the calling thread.
	 * Nothing happens when the preference is off or no buffer has that id.
	 */
	public void saveLog(String idReceiver){
		SharedPreferences prefs = mParentContext.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
		if(prefs.getBoolean(PreferencesMenuActivity.SAVE_LOGS, true) && get(idReceiver) != null){
    		ArrayList<MessageGroup> log = get(idReceiver).getLastMessages(MAX_LOG);
			saveLog(log, idReceiver);
		}
	}
	/**
	 * Appends the messages the application holds queued under the given id, in queue order; a null
	 * result adds nothing. put passes the receiver's id here.
	 */
	public void loadQueuedMessages(String idHost, ConversationBuffer buffer){
		ArrayList<MessageGroup> queued = GtokApplication.getInstance().getQueuedMessages(idHost);
		if (queued != null){
			for (int i = 0; i < queued.size(); i++){
				buffer.add(queued.get(i));
			}
		}
	}
	/**
	 * Reads the stored log for the host and this contact and appends one MessageGroup per row, in
	 * cursor order. Nothing is added when the contact list, the host or the cursor is missing, and
	 * NoExternalStorageException is ignored.
	 */
	public void loadLog(String idContact, ConversationBuffer buffer){

		try{
			DBContacts db = GtokApplication.getInstance().getDBContacts();
			GtokContactList contactList = GtokApplication.getInstance().getContactListInstance();
			if (contactList != null){
				Person host = contactList.getHost();
				if (host != null){
					Cursor c = db.getLogById(host.getId(), idContact);
					if (c != null){
						String idUploading = null;
						MessageGroup group = null;
						// Reads from the cursor's current position without first moving to the
						// first row.
						while (!c.isAfterLast()){
							String from = c.getString(c.getColumnIndex("sender"));
							String info = c.getString(c.getColumnIndex("info"));
							long date = c.getLong(c.getColumnIndex("date"));
							int index = c.getColumnIndex("id_upload");
							// The id_upload column is read only when the cursor has it.
							if (index >= 0) { idUploading = c.getString(index); }
							byte type = (byte) c.getInt(c.getColumnIndex("type"));
							Person author = contactList.getContact(from);
							// A row whose sender is a known contact becomes a plain text group.
							// Any other row is credited to the host and keeps its stored type and
							// upload id.
							if (author != null){
								group = new MessageGroup(author, info, date, mParentContext);
							}else group = new MessageGroup(host,info, date, mParentContext,-1L,type, idUploading);
							buffer.add(group);
							c.moveToNext();
						}
						// The last row's text becomes the buffer's last-new-message string; an
						// empty cursor leaves that string unchanged.
						if (group != null)
							buffer.setLastNewMessageString(group.getMessages());
						c.close();
					}
				}
			}
		}catch(NoExternalStorageException e){}
	}
	
	/**
	 * Queues one save per buffer. Each call re-reads the preference and finds the buffer again by
	 * its receiver id.
	 */
	public synchronized void saveAllAsync(){
		SharedPreferences prefs = mParentContext.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
		if(prefs.getBoolean(PreferencesMenuActivity.SAVE_LOGS, true)){
		
	    	for(ConversationBuffer buffer: this){
	    		saveLogAsync(buffer.getReceiverId());
	    	}
		}
	}
	/**
	 * Saves every buffer on the calling thread while holding this collection's lock for the whole
	 * loop.
	 */
	public synchronized void saveAll(){
		SharedPreferences prefs = mParentContext.getSharedPreferences(PreferencesMenuActivity.PREFERENCES, Context.MODE_PRIVATE);
		if(prefs.getBoolean(PreferencesMenuActivity.SAVE_LOGS, true)){
		
	    	for(ConversationBuffer buffer : this){
	    		saveLog(buffer.getReceiverId());
	    	}
		}
	}
	@Override
	public synchronized boolean add(ConversationBuffer object){
		return super.add(object);
	}
	/**
	 * Clears the collection's observers and then each buffer's. A failure on one buffer is
	 * printed, and the rest are still cleared.
	 */
	public void deleteAllObservers(){
		mObservable.deleteObservers();
		for (int i = size()-1; i >= 0; i--){
			try{
				get(i).deleteAllObservers();
			}catch(Exception e){ e.printStackTrace(); }
		}
	}
	
	/**
	 * Adds only the two notify methods to Observable. setChanged is called inside them because
	 * Observable.notifyObservers delivers nothing without it.
	 */
	private class ConversationCollectionObservable extends Observable{

		@Override
		public synchronized void addObserver(Observer observer) {
			super.addObserver(observer);
		}

		@Override
		public synchronized void deleteObserver(Observer observer) {
			super.deleteObserver(observer);
		}

		@Override
		public synchronized void deleteObservers() {
			super.deleteObservers();
		}
		/**
		 * Not synchronized: Observable locks itself only to take its observers, and calls them
		 * outside that lock, so an observer that waits for a buffer's lock holds no lock that the
		 * buffer's thread waits for in hasObservers.
		 */
		public void notifyNewMessage(final Person person){
			if (countObservers() != 0){
				setChanged();
				notifyObservers(person);
			}
		}
		/**
		 * A closed conversation is reported through notifyNewMessage with the same person, posted
		 * through the application with no delay. The observer count is checked again when the
		 * posted runnable runs.
		 */
		public void notifyConversationClosed(final Person person){
			if (countObservers() != 0){
				GtokApplication.getInstance().postRunnable(new Runnable(){
					public void run(){
						notifyNewMessage(person);
					}
				 }, 0L);
			}
		}
	}	
}
