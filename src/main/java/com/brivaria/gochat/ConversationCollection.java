/*
 * Keeps the open conversation buffers in a list and ties each one to its Person. On put, a buffer
 * is linked to its receiver, filled from the stored log and then from the application's queued
 * messages, and the contact list is told the person now has a conversation. Removal closes the
 * chat, saves the message groups from getLastMessages(MAX_LOG) when the "save_logs" preference is
 * on (it defaults to true), clears the person's conversation link and notifies observers. Saves
 * run either on the shared DB request queue (the async variants) or on the calling thread.
 * Observers register through startObserve and receive the Person whose conversation changed.
 */
package com.brivaria.gochat;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ConversationCollection extends ArrayList<ConversationBuffer> {
	private static final long serialVersionUID = -8150702251264638057L;
	private Handler mHandler;
	private ConversationCollectionObservable mObservable = new ConversationCollectionObservable();
	private Context mParentContext;
	/**
	 * Count passed to getLastMessages whenever a log is saved, so at most this many message groups
	 * are requested per conversation.
	 */
	private final static int MAX_LOG = 5;

	public ConversationCollection(Context context, Handler handler) {
		super();
		mParentContext = context.getApplicationContext();
		mHandler = handler;
	}

	/**
	 * Links receiver and buffer both ways before loading. The log is added before the queued
	 * messages, so stored history comes ahead of pending ones in the buffer.
	 */
	public void put(final Person receiver, final ConversationBuffer conv,
			boolean loadLogAsync) {
		conv.setReceiver(receiver);
		receiver.conversation = conv;
		if (loadLogAsync) {
			Runnable loadLogThread = new Runnable() {
				public void run() {
					loadLog(receiver.mId, conv);
					loadQueuedMessages(receiver.mId, conv);
					conv.notifyChatChange(false);
				}
			};
			// The load runs later on the DB request queue, but the buffer is added to this list at
			// once, so callers can see it before its log has arrived.
			GtokApplication.getDBRequestsQueueInstance().put(loadLogThread);

		} else {
			loadLog(receiver.mId, conv);
			loadQueuedMessages(receiver.mId, conv);
			conv.notifyChatChange(false);
		}
		GtokApplication.getInstance().getContactListInstance()
				.notifyStateChanged(receiver, true, new Runnable() {
					public void run() {
						receiver.hasConversation = true;
					}
				});

		add(conv);
	}

	/**
	 * Defaults to loading the log on the DB request queue.
	 */
	public void put(Person receiver, ConversationBuffer conv) {
		put(receiver, conv, true);

	}

	/**
	 * Scans from the newest end and returns the first buffer whose receiver id matches, or null.
	 * The method is not synchronized, so the catch skips an index that disappears if the list
	 * shrinks during the scan.
	 */
	public ConversationBuffer get(String id) {
		ConversationBuffer conv;
		for (int i = size() - 1; i >= 0; i--) {
			try {
				conv = get(i);


			if (conv.mReceiver.mId.equals(id))
				return conv;
			} catch (IndexOutOfBoundsException e) {
			}
		}
		return null;
	}

	public void notifyNewMessage(Person person) {
		mObservable.notifyNewMessage(person);
	}

	public void startObserve(Observer observer) {
		mObservable.addObserver(observer);
	}

	public void stopObserve(Observer observer) {
		mObservable.deleteObserver(observer);
	}

	public int countObservers() {
		return mObservable.countObservers();
	}

	public boolean hasObservers() {
		return mObservable.countObservers() > 0;
	}

	/**
	 * Sums the unread counts of every buffer.
	 */
	public synchronized int getNumNewMessages() {
		int numNewMessages = 0;
		for (int i = size() - 1; i >= 0; i--) {
			get(i).getNumNewMessages();
			numNewMessages += get(i).getNumNewMessages();
		}
		return numNewMessages;
	}

	/**
	 * Casts the argument, so anything other than a ConversationBuffer throws ClassCastException.
	 * The chat is closed, and connection errors ignored, before list removal. The receiver cleanup
	 * runs even when super.remove finds nothing.
	 */
	public synchronized boolean remove(Object object) {
		ConversationBuffer buffer = (ConversationBuffer) object;
		GtokChat chat = buffer.getChat();
		if (chat != null) {
			chat.removeAllChatListeners();
			try {
				chat.closeChat();
			} catch (GtokConnectionException e) {
			}
		}
		boolean returnValue = super.remove(object);
		if (buffer.mReceiver != null) {
			if (buffer.mReceiver instanceof Person
					&& mParentContext.getSharedPreferences(PreferencesMenu.PREFERENCES, 0)
							.getBoolean("save_logs", true))
				saveLogAsync(buffer);
			buffer.mReceiver.conversation = null;
			mObservable.notifyConversationClosed(buffer.mReceiver);
			GtokApplication.getInstance().getContactListInstance()
					.notifyStateChanged(buffer.mReceiver, false, new Runnable() {
						public void run() {
							buffer.mReceiver.hasConversation = false;
						}
					});

		}
		return returnValue;
	}

	/**
	 * Removes by position. The buffer to save is read from person.conversation after the list
	 * removal, which still works because that field is only cleared afterwards.
	 */
	public synchronized void remove(final Person person, int index) {
		if (person instanceof Person)
			try {
				get(index).getChat().closeChat();
			} catch (GtokConnectionException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
		remove(index);
		if (person instanceof Person
				&& mParentContext.getSharedPreferences(PreferencesMenu.PREFERENCES, 0)
						.getBoolean("save_logs", true))
			saveLogAsync(person.conversation);
		person.conversation = null;
		mObservable.notifyConversationClosed(person);
		GtokApplication.getInstance().getContactListInstance()
				.notifyStateChanged(person, false, new Runnable() {
					public void run() {
						person.hasConversation = false;
					}
				});
	}

	/**
	 * Removes only the first match found from the end. When no buffer matches, the link is still
	 * cleared and observers notified, but the contact list is not told.
	 */
	public synchronized void remove(final Person person) {
		if (person == null)
			return;
		String id = person.getId();
		ConversationBuffer conv;
		int i = size() - 1;
		for (; i >= 0; i--) {
			conv = get(i);
			if (conv.getReceiverId().equals(id)) {
				remove(i);
				try {
					conv.getChat().closeChat();
				} catch (GtokConnectionException e) {
				} catch (Exception e) {
				}
				if (person instanceof Person
						&& mParentContext.getSharedPreferences(PreferencesMenu.PREFERENCES, 0)
								.getBoolean("save_logs", true))
					saveLogAsync(person.conversation);
				person.conversation = null;
				mObservable.notifyConversationClosed(person);
				GtokApplication.getInstance().getContactListInstance()
						.notifyStateChanged(person, false, new Runnable() {
							public void run() {
								person.hasConversation = false;
							}
						});
				return;
			}
		}
		person.conversation = null;
		mObservable.notifyConversationClosed(person);
		return;
	}
	
	/**
	 * The message list is taken now on the calling thread, while the database write happens later
	 * on the DB request queue.
	 */
	public synchronized void saveLogAsync(ConversationBuffer buffer) {
		if(buffer==null)
			return;
		final ArrayList<MessageGroup> log = buffer.getLastMessages(MAX_LOG);
		Runnable save = new Runnable() {
			public void run() {
				saveLog(log, buffer.mReceiver.mId);
			}
		};
		GtokApplication.getDBRequestsQueueInstance().put(save);
	}

	/**
	 * A null result from get(id) is absorbed by the null check in the buffer overload.
	 */
	public synchronized void saveLogAsync(String id) {
		if (mParentContext.getSharedPreferences(PreferencesMenu.PREFERENCES, 0)
				.getBoolean("save_logs", true)) {
			saveLogAsync (get(id));
		}
	}

	/**
	 * Replaces the stored log for this host and receiver pair: existing entries are deleted first,
	 * then groups with an author are written. Any exception ends the loop silently, keeping the
	 * rows written so far.
	 */
	public void saveLog(ArrayList<MessageGroup> log, String id) {
		try {
			GtokApplication application = GtokApplication.getInstance();
			DBContacts db = application.getDBContacts();
			String hostId = application.getContactListInstance().getHost()
					.getId();
			db.removeLogEntry(hostId, id);
			for (MessageGroup message : log) {
				Person author = message.getAuthor();
				if (author != null)
					// only messages that were sent successfully are logged
					if (message.sendState == 1) {
						db.addLogEntry(hostId, id, author.getId(),
								message.getMessages(), message.getDate());
					}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Synchronous counterpart of saveLogAsync(String), run on the calling thread.
	 */
	public void saveLog(String id) {
		if (mParentContext.getSharedPreferences(PreferencesMenu.PREFERENCES, 0)
				.getBoolean("save_logs", true)) {
			ArrayList<MessageGroup> log;
			if ((get(id) != null)) {
				log = get(id).getLastMessages(MAX_LOG);
				saveLog(log, id);
			}
		}
	}

	/**
	 * Appends the pending messages in their queued order; a null list adds nothing.
	 */
	public void loadQueuedMessages(String id, ConversationBuffer buffer) {
		ArrayList<MessageGroup> pendingMessages = GtokApplication
				.getInstance().getQueuedMessages(id);
		if (pendingMessages != null) {
			for (int i = 0; i < pendingMessages.size(); i++) {
				buffer.add(pendingMessages.get(i));
			}
		}
	}

	/**
	 * Each cursor row gives sender, info and date. A sender the contact list does not know is
	 * shown as the host, so an unknown id is never left without an author. A
	 * NoExternalStorageException leaves the buffer with whatever was added before it.
	 */
	public void loadLog(String id, ConversationBuffer buffer) {
		try {

			DBContacts db = GtokApplication.getInstance().getDBContacts();
			GtokContactList contactList = GtokApplication.getInstance()
					.getContactListInstance();

			if (contactList != null) {

				Person host = contactList.getHost();
				if (host != null) {
					Cursor c = db.getLogById(host.getId(), id);
					if (c != null) {
						for (String sender = null, text = null; !c
								.isAfterLast(); c.moveToNext()) {
							sender = c
									.getString(c.getColumnIndex("sender"));
							text = c.getString(c
									.getColumnIndex("info"));
							long date = c.getLong(c
									.getColumnIndex("date"));
							Person contactPosition = contactList
									.getContact(sender);
							final MessageGroup message;
							if (contactPosition != null) {
								message = new MessageGroup(contactPosition,
										text, date, mParentContext);
							} else {
								message = new MessageGroup(host, text, date,
										mParentContext);
							}
							buffer.add(message);
						}
						c.close();
					}
				}
			}
		} catch (NoExternalStorageException e) {
		}
	}

	/**
	 * Queues one save per open buffer; the preference is checked again inside
	 * saveLogAsync(String).
	 */
	public synchronized void saveAllAsync() {
		if (mParentContext.getSharedPreferences(PreferencesMenu.PREFERENCES, 0)
				.getBoolean("save_logs", true)) {
			ConversationBuffer conv;
			for (int i = 0; i < size(); i++) {
				conv = get(i);
				saveLogAsync(conv.getReceiverId());
			}
		}
	}

	public synchronized void saveAll() {
		if (mParentContext.getSharedPreferences(PreferencesMenu.PREFERENCES, 0)
				.getBoolean("save_logs", true)) {
			ConversationBuffer conv;
			for (int i = 0; i < size(); i++) {
				conv = get(i);
				saveLog(conv.getReceiverId());
			}
		}
	}

	public ConversationBuffer get(int index) {
		return super.get(index);
	}

	/**
	 * Synchronized so that adds run one at a time with the synchronized removals.
	 */
	public synchronized boolean add(ConversationBuffer object) {
		return super.add(object);
	}

	/**
	 * Observable whose registration methods are synchronized on the same monitor as the
	 * notifications.
	 */
	private class ConversationCollectionObservable extends Observable {
		public synchronized void addObserver(Observer observer) {
			super.addObserver(observer);
		}

		public synchronized void deleteObserver(Observer observer) {
			super.deleteObserver(observer);
		}

		public synchronized void deleteObservers() {
			super.deleteObservers();
		}

		public synchronized void notifyNewMessage(Person person) {
			if (countObservers() != 0) {
				// Observable.notifyObservers does nothing unless the changed flag is set, and this
				// call is skipped when nobody listens.
				setChanged();
				notifyObservers(person);
			}
		}

		public synchronized void notifyConversationClosed(final Person person) {
			if (countObservers() != 0) {
				// Posted with a delay of 0, so observers hear of the closure later rather than
				// inside the remove call. They receive the same Person argument as for a new
				// message, so the two events look alike to them.
				GtokApplication.getInstance().postRunnable(new Runnable() {
					public void run() {
						notifyNewMessage(person);
					}
				}, 0);
			}
		}
	}
}
