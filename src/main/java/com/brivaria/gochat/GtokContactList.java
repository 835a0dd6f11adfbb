/*
 * Keeps the user's contacts as a list of Person, with several list methods synchronized on the
 * list, and turns additions, removals and state or conversation changes into ContactListUpdate
 * notices for registered Observers. The inner Observable gathers notices into batches: a notice
 * joins the newest batch while a batch of the same kind is still pending, and otherwise it opens a
 * new batch and posts a delayed delivery on mHandler. getDelay schedules each delivery at least
 * 1500 ms after the previous one, and each delivery takes the oldest batch from mUpdates.
 * add(Person) and remove(Object) also broadcast an intent carrying the contact id. Two helpers
 * clear aliases and favorites on a worker thread, first in the contact store and then on each
 * contact.
 */
package com.brivaria.gochat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brivaria.gochat.update.ContactListUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * It is an ArrayList<Person>, but blocks synchronization in some methods and implement Observable
 * that ping Observers with a ContactListUpdate when modifications ocurr in the list.
 */
public class GtokContactList extends ArrayList<Person> {
    private static final long serialVersionUID = 5829885132429010813L;
    
    /** Roster associated to the GtokContactList. */
	private GtokRoster mRoster;
	
	/** User itself. */
	private Person mHost;
	
	/** Observable to handle ContactListUpdate-Objects that represent contact-list modifications. */
	private ContactListObservable mUpdateContactListObservable = new ContactListObservable();
	
	/** Handler used to post the delayed updates. */
	private Handler mHandler;
	/**
	 * Always the application context of the context given to the constructor, so the list does not
	 * keep a shorter-lived context alive; used only to send the list-changed broadcast.
	 */
	private Context mParentContext;
		
	/**
	 * Read once when the list is built; supplies the conversation collection and the contact store
	 * used by removeAllOffline and the background clean-ups.
	 */
	private GtokApplication mApp = GtokApplication.getInstance();
	
	/**
	 * Leaves host, roster, handler and context null: add(Person) and remove(Object) then fail on
	 * the broadcast, and any notice queued while an observer is registered fails on mHandler.
	 */
	public GtokContactList() {
		
	}
	
	/**
	 * host and roster may be null, but parentContext is dereferenced here and handler is
	 * dereferenced once a notice is queued.
	 */
	public GtokContactList(Person host, GtokRoster roster, Handler handler, Context parentContext) {
		this.mHost = host;
		this.mRoster = roster;
		this.mHandler = handler;
		this.mParentContext = parentContext.getApplicationContext();
	}
	
	/**
	 * Notifies change in a contact to every observer. Use this function if the change modifies
	 * the position of the contact in the list (i.e. name-key changed, offline<->online contact)
	 */
	public void notifyStateChanged(Person person, Runnable onCompleteCallback) {
		// Passing -1 for both states skips the same-state check and the offline rewrite, so once
		// an observer exists the person is always queued as a plain change (type 0).
		this.mUpdateContactListObservable.notifyContactStateChanged(person, -1, -1, onCompleteCallback);
	}
	
	/**
	 * Notifies change in a contact to every observer. Use this function if the change modifies
	 * the position of the contact in the list (i.e. name-key changed, offline<->online contact)
	 */
	public void notifyStateChanged(Person person, int oldState, int newState, 
			Runnable onCompleteCallback) {
		// Equal known states queue nothing, and with list animation and offline display enabled a
		// move to or from state 5 is reported as a removal or an addition instead of a change.
		this.mUpdateContactListObservable.notifyContactStateChanged(person, oldState, newState,
			onCompleteCallback);
	}
	
	/**
	 * Queues a change (type 0) recording only whether the person has a conversation; it merges
	 * into a pending change batch like the state variants.
	 */
	public void notifyStateChanged(Person person, boolean hasConversation, 
			Runnable onCompleteCallback) {
		this.mUpdateContactListObservable.notifyContactConversationChanged(person, hasConversation,
			onCompleteCallback);
	}
	
	/**
	 * Adds an observer to the set of observers for this object,
	 * provided that it is not the same as some observer already in the set.
	 * @param observer an observer to be added.
	 */
	public void startObserve(Observer observer) {
		// Locks the observable itself, the same monitor its notify methods hold, so registration
		// does not interleave with a batch being queued or taken for delivery.
		synchronized (this.mUpdateContactListObservable) {
			this.mUpdateContactListObservable.addObserver(observer);
		}
	}
	
	/**
	 * Deletes an observer from the set of observers of this object.
	 * @param observer the observer to be deleted.
	 */
	public void stopObserve(Observer observer) {
		synchronized (this.mUpdateContactListObservable) {
			this.mUpdateContactListObservable.deleteObserver(observer);
		}
	}
	
	/**
	 * Returns the number of observers of this Observable object.
	 * @return the number of observers of this object.
	 */
	public int countObservers() {
		return this.mUpdateContactListObservable.countObservers();
	}
	
	/**
	 * Synchronized on the list because removeAllAlias and deleteFavorites read mHost under the
	 * same lock from their worker threads.
	 */
	public synchronized void setHost(Person host) {
		this.mHost = host; 
	}
	
	@Override
	public synchronized Person get(int location) {
		return super.get(location);
	}
	
	public synchronized Person getHost() {
		return this.mHost;
	}
		
	@Override
	public synchronized int indexOf(Object object) { 
		return super.indexOf(object);
	}
	
	/** 
	 * Returns the contact associated to the JID given as argument.
	 * @return Contact (null if not in the list).
	 */
	public synchronized Person getContact(String userId) {
		Person contact = null;
		if (userId != null) {
			// Finds the contact by list equality with a probe Person built from userId; a null
			// userId or no match yields null.
			int index = this.indexOf(new Person(userId));
			if (index != -1) {
				contact = this.get(index);
			}
		}
		
		return contact;
	}
	
	/**
	 * Gets this GtokContactList's roster.
	 * @return this GtokContactList's roster.
	 */
	public GtokRoster getRoster() {
		return this.mRoster;
	}
	
	/**
	 * Sets this GtokContactList's roster.
	 * @param roster New value to be set.
	 */
	public void setRoster(GtokRoster roster) {
		this.mRoster = roster;
	}

	@Override
	public synchronized boolean add(Person person) {
		boolean returnValue = super.add(person);
		// The broadcast and the add notice follow every append, even when an equal person was
		// already present, since ArrayList.add always appends.
		this.notifyContactListChanged(person.getId());
		this.mUpdateContactListObservable.notifyContactAdded(person, null);
		return returnValue;
	}
	
	/**
	 * Unlike add(Person), inserting at an index queues the add notice but sends no broadcast.
	 */
	@Override
	public synchronized void add(int i, Person person) {
		super.add(i, person);	
		this.mUpdateContactListObservable.notifyContactAdded(person, null);
	}
	
	/**
	 * Inserts under the lock only: no broadcast is sent and no notice is queued for the inserted
	 * persons.
	 */
	@Override
	public synchronized boolean addAll(int i, Collection<? extends Person> collection) {
		return super.addAll(i, collection);
	}
	
	@Override
	public synchronized boolean remove(Object person) {
		// A non-Person argument throws ClassCastException at the cast; otherwise the broadcast and
		// removal notice follow even when nothing matched and super.remove returned false.
		boolean returnValue = super.remove(person);
		this.notifyContactListChanged(((Person) person).getId());
		this.mUpdateContactListObservable.notifyContactRemoved((Person)person, null);
		return returnValue;
	}
	
	/**
	 * Queues a removal notice for the removed person but sends no broadcast; an out-of-range index
	 * throws before any notice.
	 */
	@Override
	public synchronized Person remove(int index) {
		Person person = super.remove(index);
		this.mUpdateContactListObservable.notifyContactRemoved(person, null);
		return person;
	}

	public synchronized void removeAllOffline() {
		ConversationCollection convs = this.mApp.getConversationCollectionInstance();
		// Walks from the end so each remove(i) only shifts elements already visited; offline
		// contacts that still have a conversation are kept, and each removal queues its own
		// notice, all joining one batch while it is pending.
		for (int i = this.size() - 1; i >= 0; i--) {
			Person person = this.get(i);
			// State 5: offline
			if ((this.get(i).getState() == 5) && (convs.get(person.mId) == null))
				this.remove(i);
		}
	}
	
	public void notifyContactListChanged(String id) {
		final Intent i = new Intent(GtokService.ACTION_UPDATE_LIST);
		i.putExtra("id", id);
		// A NoSuchElementException from sendBroadcast is swallowed; any other exception reaches
		// the caller.
		try {
			this.mParentContext.sendBroadcast(i);
		} catch (NoSuchElementException e) {
			
		}
	}
	
	/**
	 * Remove all aliases from contact list.
	 */
	public void removeAllAlias() {
		// Runs on a new thread, so the method returns before either step finishes.
		Thread t = new Thread() {
			public void run() {
				try {
					DBContacts dbContacts = GtokContactList.this.mApp.getDBContacts();
					String hostId;
					// Only the host id read is locked, so the database call runs without blocking
					// other users of the list.
					synchronized (GtokContactList.this) {
						hostId = GtokContactList.this.mHost.getId();
					}
					dbContacts.removeAllAlias(hostId);
				} catch (NoExternalStorageException e) {
					//Nothing to be done
				}
						
				// Copies the list under the lock and iterates the copy, so concurrent adds or
				// removals cannot break the iteration; contacts added after the copy are not
				// touched. Missing external storage skips only the database step, not this loop.
				ArrayList<Person> contacts;
				synchronized (GtokContactList.this) {
					contacts = new ArrayList<Person>(GtokContactList.this);
				}
				Iterator<Person> i = contacts.iterator();
				while (i.hasNext()) {
					Person person = i.next();
					person.newAlias("");
				}
			}
		};
		
		t.start();
	}
	
	/**
	 * Deletes all favorites and private contacts from contact list.
	 */
	public void deleteFavorites() {
		// Same two-step pattern as removeAllAlias: clear favorites in the contact store for the
		// host, then call setFavorite on a locked snapshot of the contacts.
		Thread t = new Thread() {
			public void run() {
				try {
					DBContacts dbContacts = mApp.getDBContacts();
					String hostId;
					synchronized (GtokContactList.this) {
						hostId = GtokContactList.this.mHost.getId();
					}
					dbContacts.removeAllFavorites(hostId);
				} catch (NoExternalStorageException e) {
					//Nothing to be done
				}
						
				ArrayList<Person> contacts;
				synchronized (GtokContactList.this) {
					contacts = new ArrayList<Person>(GtokContactList.this);
				}
				Iterator<Person> i = contacts.iterator();
				while (i.hasNext()) {
					Person person = i.next();
					person.setFavorite(false, false, false, null);
				}
			}
		};
		
		t.start();
	}

	/**
	 * Adds all persons that weren't already in list (by ID).
	 */
	@Override
	public synchronized boolean addAll(Collection<? extends Person> collection) {
		// Only ArrayList arguments get the duplicate check; the unchecked cast treats their
		// elements as Person.
		if (collection instanceof ArrayList) {
			ArrayList<Person> persons = (ArrayList<Person>)collection;
			// Each missing person goes through add(Person), so it is broadcast and queued
			// individually; walking backwards appends in reverse, e.g. [A, B, C] with B already
			// present appends C then A.
			for (int i = persons.size() - 1; i >= 0; i--) {
				Person person = persons.get(i);
				if (!this.contains(person)) {
					this.add(person);
				}
			}
			// Returns true even when every person was already present and nothing changed.
			return true;
		} else {
			// Other collection types go to the inherited bulk add, with no duplicate check.
			return super.addAll(collection);
		}
	}
	
	/** 
	 * Observable class that ping ContactListUpdate-Objects.
	 */
	private class ContactListObservable extends Observable {
		/** Vector to store stacks of updates. The older are first. */
		private Vector<ArrayList<ContactListUpdate>> mUpdates;
		
		/**
		 * Set when a delayed delivery of that kind is posted and cleared when it runs; together
		 * with mLastUpdateType they decide whether a new notice may join the newest batch.
		 */
		private boolean mUpdatesScheduledAdd;
		private boolean mUpdatesScheduledRemove;
		private boolean mUpdatesScheduledChange;
		
		/** Last update being stacked (0 change, 1 add, 2 remove). */
		private int mLastUpdateType;
		
		/**
		 * Time in ms at which the most recently scheduled delivery will run, or -1 before the
		 * first one.
		 */
		private long mLastUpdate;
		
		/** Interval of time beetwen each updates. */
		private static final int DELAY_UPDATE = 1500;
		
		public ContactListObservable() {
			this.mUpdates = new Vector<ArrayList<ContactListUpdate>>();
			this.mUpdatesScheduledRemove = false;
			this.mUpdatesScheduledAdd = false;
			this.mUpdatesScheduledChange = false;
			this.mLastUpdate = -1;
			this.mLastUpdateType = -1;
		}
		
		public synchronized void addObserver(Observer observer) {
			super.addObserver(observer);
		}
		
		/**
		 * Not synchronized itself; every caller holds the observable's monitor. Example: previous
		 * delivery at 10000 and now is 10500 gives delay 1000 and next 11500; a call at 10600 then
		 * gives 1500+900=2400 and next 13000. The first call ever gets 1500, and once DELAY_UPDATE
		 * has passed the delay is 0.
		 */
		private long getDelay() {
			long delay = 0, time = System.currentTimeMillis();
			if (this.mLastUpdate == -1)
				this.mLastUpdate = time;
			
			if (time - this.mLastUpdate < GtokContactList.ContactListObservable.DELAY_UPDATE) {
				delay = GtokContactList.ContactListObservable.DELAY_UPDATE - (time - this.mLastUpdate);
				this.mLastUpdate = time + delay;
			} else {
				this.mLastUpdate = time;
			}
			
			return delay;
		}
		
		/**
		 * With no observers the callback runs at once and nothing is queued. Otherwise the notice
		 * joins the newest batch only if an add delivery is pending and that batch is of kind add;
		 * any other kind in between starts a new batch, keeping batches in arrival order.
		 */
		public synchronized void notifyContactAdded(final Person contact, Runnable onCompleteCallback) {
			if (this.countObservers() == 0) {
				if (onCompleteCallback != null)
					onCompleteCallback.run();
				return;
			}
			
			ContactListUpdate update = new ContactListUpdate();
			update.contact = contact;
			update.type = 1;
			update.callback = onCompleteCallback;
			
			if (this.mUpdatesScheduledAdd && (GtokContactList.ContactListObservable.this.mLastUpdateType == 1)) {
				ArrayList<ContactListUpdate> updates = 
					GtokContactList.ContactListObservable.this.mUpdates.get(this.mUpdates.size()- 1);
				updates.add(update);
			} else {
				ArrayList<ContactListUpdate> updates = new ArrayList<ContactListUpdate>();
				updates.add(update);
				
				GtokContactList.ContactListObservable.this.mUpdates.add(updates);
				GtokContactList.ContactListObservable.this.mLastUpdateType = 1;
			
				this.mUpdatesScheduledAdd = true;
				// The task keeps no reference to its batch: it takes mUpdates.get(0), the oldest,
				// which is its own as long as mHandler runs tasks in the order of their increasing
				// delivery times.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						ArrayList<ContactListUpdate> updates;
						synchronized (GtokContactList.ContactListObservable.this) {
							GtokContactList.ContactListObservable.this.mUpdatesScheduledAdd = false;
							// If every observer left meanwhile, the batch's callbacks run here
							// instead of through an observer, and the batch is dropped.
							if (GtokContactList.ContactListObservable.this.countObservers() == 0) {
								GtokContactList.ContactListObservable.this.runCallbacks(0);
								GtokContactList.ContactListObservable.this.mUpdates.remove(0);
								return;
							}
							
							updates = 
								GtokContactList.ContactListObservable.this.mUpdates.get(0);
							GtokContactList.ContactListObservable.this.mUpdates.remove(0);
						}
						
						// Observers are notified outside the lock on mHandler's thread, with the
						// batch list as the argument; without setChanged,
						// Observable.notifyObservers does nothing.
						GtokContactList.ContactListObservable.this.setChanged();
						GtokContactList.ContactListObservable.this.notifyObservers(updates);
					}
				}, this.getDelay());
			}
		}
		
		/**
		 * Same batching as notifyContactAdded with kind 2; removal notices pending together are
		 * delivered as one list.
		 */
		public synchronized void notifyContactRemoved(final Person contact, Runnable onCompleteCallback) {
			if (this.countObservers() == 0) {
				if (onCompleteCallback != null)
					onCompleteCallback.run();
				return;
			}
			
			ContactListUpdate update = new ContactListUpdate();
			update.contact = contact;
			update.type = 2;
			update.callback = onCompleteCallback;
			
			if (this.mUpdatesScheduledRemove && (GtokContactList.ContactListObservable.this.mLastUpdateType == 2)) {
				ArrayList<ContactListUpdate> updates = 
					GtokContactList.ContactListObservable.this.mUpdates.get(this.mUpdates.size()- 1);
				updates.add(update);
			} else {
				ArrayList<ContactListUpdate> updates = new ArrayList<ContactListUpdate>();
				updates.add(update);
				
				GtokContactList.ContactListObservable.this.mUpdates.add(updates);
				GtokContactList.ContactListObservable.this.mLastUpdateType = 2;
			
				this.mUpdatesScheduledRemove = true;
				// Delivery task identical to the add one apart from clearing
				// mUpdatesScheduledRemove.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						ArrayList<ContactListUpdate> updates;
						synchronized (GtokContactList.ContactListObservable.this) {
							GtokContactList.ContactListObservable.this.mUpdatesScheduledRemove = false;
							if (GtokContactList.ContactListObservable.this.countObservers() == 0) {
								GtokContactList.ContactListObservable.this.runCallbacks(0);
								GtokContactList.ContactListObservable.this.mUpdates.remove(0);
								return;
							}
							
							updates = 
								GtokContactList.ContactListObservable.this.mUpdates.get(0);
							GtokContactList.ContactListObservable.this.mUpdates.remove(0);
						}
						
						GtokContactList.ContactListObservable.this.setChanged();
						GtokContactList.ContactListObservable.this.notifyObservers(updates);
					}
				}, this.getDelay());
			}
		}
		
		/**
		 * Change notices are merged per person: within a pending change batch, a second notice for
		 * the same Person object updates that entry's newState and adds its callback instead of
		 * adding an entry.
		 */
		@SuppressWarnings("unchecked")
		public synchronized void notifyContactStateChanged(final Person person,
				final int oldState, final int newState, Runnable onCompleteCallback) {
			if (this.countObservers() == 0) {
				if (onCompleteCallback != null)
					onCompleteCallback.run();
				return;
			}
			
			// Equal known states queue nothing, and onCompleteCallback is not run on this path.
			if (oldState != -1 && (oldState == newState)) {
				return;
			}
			
			// State 5: offline
			if (GtokApplication.animateLists && GtokApplication.showOffline && (oldState != -1)) {
				// These rewrites go through the add and remove paths, so they join pending add or
				// remove batches rather than change batches.
				if (newState == 5) {
					GtokContactList.ContactListObservable.this.notifyContactRemoved(person, onCompleteCallback);
					return;
				} else if (oldState == 5) {
					GtokContactList.ContactListObservable.this.notifyContactAdded(person, onCompleteCallback);
					return;
				}
			}
			
			if (this.mUpdatesScheduledChange && (GtokContactList.ContactListObservable.this.mLastUpdateType == 0)) {
				ArrayList<ContactListUpdate> lastUpdates = GtokContactList.ContactListObservable.this.mUpdates.get(GtokContactList.ContactListObservable.this.mUpdates.size() - 1);
				// Linear search by reference identity, not equals; i ends at size() when the
				// person has no entry yet.
				int i = 0;
				while ((i < lastUpdates.size()) && (lastUpdates.get(i).contact != person))
					i++;	
				// Keeps only the latest newState, while every merged callback is kept through
				// addCallback.
				if (i < lastUpdates.size()) {
					ContactListUpdate u = lastUpdates.get(i);
					u.addCallback(onCompleteCallback);
					u.newState = newState;
				} else {
					ContactListUpdate update = new ContactListUpdate();
					update.contact = person;
					update.type = 0;
					update.newState = newState;
					update.addCallback(onCompleteCallback);
					lastUpdates.add(update);
				}
			} else {
				ArrayList<ContactListUpdate> updates = new ArrayList<ContactListUpdate>();
			
				ContactListUpdate update = new ContactListUpdate();
				update.contact = person;
				update.type = 0;
				update.newState = newState;
				update.addCallback(onCompleteCallback);
				updates.add(update);
				GtokContactList.ContactListObservable.this.mUpdates.add(updates);
				GtokContactList.ContactListObservable.this.mLastUpdateType = 0;
			
				this.mUpdatesScheduledChange = true;
				// Same delivery task as the add and remove kinds, clearing
				// mUpdatesScheduledChange.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						ArrayList<ContactListUpdate> updates;
						synchronized (GtokContactList.ContactListObservable.this) {
							GtokContactList.ContactListObservable.this.mUpdatesScheduledChange = false;
							if (GtokContactList.ContactListObservable.this.countObservers() == 0) {
								GtokContactList.ContactListObservable.this.runCallbacks(0);
								GtokContactList.ContactListObservable.this.mUpdates.remove(0);
								return;
							}
							
							updates = 
								GtokContactList.ContactListObservable.this.mUpdates.get(0);
							GtokContactList.ContactListObservable.this.mUpdates.remove(0);
						}
						
						GtokContactList.ContactListObservable.this.setChanged();
						GtokContactList.ContactListObservable.this.notifyObservers(updates);
				    }
				}, this.getDelay());
			}
		}
		
		/**
		 * Shares change batches with notifyContactStateChanged, so one entry can carry both a
		 * newState and a hasConversation for the same person; there is no same-value check here.
		 */
		@SuppressWarnings("unchecked")
		public synchronized void notifyContactConversationChanged(final Person person,
				Boolean hasConversation, Runnable onCompleteCallback) {
			if (this.countObservers() == 0) {
				if (onCompleteCallback != null)
					onCompleteCallback.run();
				return;
			}
			
			if (this.mUpdatesScheduledChange && (GtokContactList.ContactListObservable.this.mLastUpdateType == 0)) {
				ArrayList<ContactListUpdate> lastUpdates = GtokContactList.ContactListObservable.this.mUpdates.get(GtokContactList.ContactListObservable.this.mUpdates.size() - 1);
				int i = 0;
				while ((i < lastUpdates.size()) && (lastUpdates.get(i).contact != person))
					i++;	
				// A later call overwrites hasConversation on the existing entry.
				if (i < lastUpdates.size()) {
					ContactListUpdate u = lastUpdates.get(i);
					u.hasConversation = hasConversation;
					u.addCallback(onCompleteCallback);
				} else {
					ContactListUpdate update = new ContactListUpdate();
					update.contact = person;
					update.type = 0;
					update.hasConversation = hasConversation; 
					update.addCallback(onCompleteCallback);
					lastUpdates.add(update);
				}
			} else {
				ArrayList<ContactListUpdate> updates = new ArrayList<ContactListUpdate>();
			
				ContactListUpdate update = new ContactListUpdate();
				update.contact = person;
				update.type = 0;
				update.hasConversation = hasConversation;
				update.addCallback(onCompleteCallback);
				updates.add(update);
				GtokContactList.ContactListObservable.this.mUpdates.add(updates);
				GtokContactList.ContactListObservable.this.mLastUpdateType = 0;
			
				this.mUpdatesScheduledChange = true;
				mHandler.postDelayed(new Runnable() {
					public void run() {
						ArrayList<ContactListUpdate> updates;
						synchronized (GtokContactList.ContactListObservable.this) {
							GtokContactList.ContactListObservable.this.mUpdatesScheduledChange = false;
							if (GtokContactList.ContactListObservable.this.countObservers() == 0) {
								GtokContactList.ContactListObservable.this.runCallbacks(0);
								GtokContactList.ContactListObservable.this.mUpdates.remove(0);
								return;
							}
							
							updates = 
								GtokContactList.ContactListObservable.this.mUpdates.get(0);
							GtokContactList.ContactListObservable.this.mUpdates.remove(0);
						}
						
						GtokContactList.ContactListObservable.this.setChanged();
						GtokContactList.ContactListObservable.this.notifyObservers(updates);
				    }
				}, this.getDelay());
			}
		}
		
		/**
		 * Called only with 0, under the monitor and before that batch is removed; runs each
		 * update's callbacks from the last entry to the first.
		 */
		private void runCallbacks(int index) {
			ArrayList<ContactListUpdate> updateSet = 
				GtokContactList.ContactListObservable.this.mUpdates.get(index); 
			for (int i = updateSet.size() - 1; i >= 0; i--) {
				ContactListUpdate update = updateSet.get(i);
				update.runCallbacks();
			}
		}
		
		public synchronized void deleteObserver(Observer observer) {
			super.deleteObserver(observer);
		}
	}
}
