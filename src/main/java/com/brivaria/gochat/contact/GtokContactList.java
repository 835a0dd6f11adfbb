package com.brivaria.gochat.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.connection.GtokRoster;
import com.brivaria.gochat.db.DBContacts;
import com.brivaria.gochat.message.ConversationCollection;
import com.brivaria.gochat.update.ContactListUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class GtokContactList extends ArrayList<Person> {
	
	private static final long serialVersionUID = 5829885132429010813L;
	private static final String TAG = GtokApplication.getDebugTag(GtokContactList.class);
	private ContactListObservable mUpdateContactListObservable = new ContactListObservable();
	private GtokApplication mApp = GtokApplication.getInstance();
	private Person mHost;
	private GtokRoster mRoster;
	private Handler mHandler;
	private Context mParentContext;
	
	public GtokContactList() { super(); }

	public GtokContactList(Person host, GtokRoster roster, Handler h, Context ctx) {
		super();
		mHost = host;
		mRoster = roster;
		mHandler = h;
		// Holds the application context, so the list does not keep a shorter-lived context alive.
		mParentContext = ctx.getApplicationContext();
	}
	
	/**
	 * Notifies to all the observers that the contact state has changed.
	 * @param p The contact which has changed it's state.
	 * @param onCompleteCallback - A callback that will be invoked by the ContactListObservable when
	 * 							   the observers has been notified of the state change. Null providing 
	 * 							   if you are not interested in it. 
	 */
	public void notifyStateChanged(Person p, Runnable onCompleteCallback) {
		// Passing -1 as the old state makes sure the change is never dropped as a no-op.
		mUpdateContactListObservable.notifyContactStateChanged(p, -1, -1, onCompleteCallback);
	}
		
	public void notifyStateChanged(Person p, int oldState, int newState, Runnable onCompleteCallback) {
		mUpdateContactListObservable.notifyContactStateChanged(p, oldState, newState, onCompleteCallback);
	}
	
	public void notifyStateChanged(Person p, boolean hasChatBuffer, Runnable onCompleteCallback) {
		mUpdateContactListObservable.notifyContactConversationChanged(p, hasChatBuffer, onCompleteCallback);
	}



	/**
	 * Notifies to all the observers that the contact favorite state has changed.
	 * @param p The contact which has changed it's state.
	 * @param isFavorite true if the contact is a favorite, false otherwise.
	 * @param onCompleteCallback - A callback that will be invoked by the ContactListObservable
	 * 							   when the observers has been notified of the favorite state
	 * 							   change. Null providing if you are not interested in it. 
	 */
	public void notifyFavoriteChanged(Person p, boolean isFavorite, Runnable onCompleteCallback) {
		
		mUpdateContactListObservable.notifyContactFavoriteChanged(p, isFavorite, onCompleteCallback);
	}

	public void startObserve(Observer o) {
		synchronized (mUpdateContactListObservable) {
			mUpdateContactListObservable.addObserver(o);
		}
	}

	public void stopObserve(Observer o) {
		synchronized (mUpdateContactListObservable) {
			mUpdateContactListObservable.deleteObserver(o);
		}
	}
	
	public int countObservers() {
		return mUpdateContactListObservable.countObservers();
	}
	
	/**
	 * Sets the host as an user ({@link Person} object which represents the logged
	 * user). 
	 * @param h the host ({@link Person} object).
	 */
	public synchronized void setHost(Person h) {
		mHost = h;
	}
	
	/**
	 * Returns the {@link Person} indicated by index (the index on
	 * getContacts.get(index)).
	 * @param index
	 * @return the {@link Person} at the index position in the
	 * contact list.
	 */
	@Override
	public synchronized Person get(int index) {
		return super.get(index);
	}

	/**
	 * Returns the {@link Person} object that represents the logged
	 * user at this moment (the host).
	 * @return The {@link Person} that is the logged user.
	 */
	public synchronized Person getHost() {
		return mHost;
	}
	
	@Override
	public synchronized int indexOf(Object object) {
		return super.indexOf(object);
	}
	
	/**
	 * Returns the {@link Person} associated with id, or null if 
	 * is not within the contact list.
	 * @param id - Unique identifier of a {@link Person}.
	 * @return the {@link Person} associated with id, or null if is not within
	 * the contact list.
	 */
	public synchronized Person getContact(String id) {
		Person p = null;
		if (id != null) {
			// Lookup builds a Person from the id only, so it relies on Person equality by id.
			int index = indexOf(new Person(id));
			if (index != -1) {
				p = get(index);
			}
		}
		
		return p;
	}
	
	public GtokRoster getRoster() {
		return mRoster;
	}

	public void setRoster(GtokRoster r) {
		mRoster = r;
	}

	/**
	 * Adds the specified object at the end of the ArrayList. 
	 * @param p Object to add.
	 * @returns true: always done
	 */
	@Override
	public synchronized boolean add(Person p) { 
		// Unlike add(int, Person), this also sends the ACTION_UPDATE_LIST broadcast with the
		// contact id.
		boolean returnValue = super.add(p);
		notifyContactListChanged(p.getId());
		mUpdateContactListObservable.notifyContactAdded(p, null);
		return returnValue;
	}

	/**
	 * Adds the specified object at the specified location in this ArrayList. 
	 * @param location Where to insert the object.
	 * @param object Object to add.
	 */
	@Override
	public synchronized void add(int location, Person object) { 
		super.add(location, object);
		mUpdateContactListObservable.notifyContactAdded(object, null);
	}
	
	/**
	 * Inserts the objects in the specified Collection at the specified location in
	 * the ArrayList. 
	 * @param location Where to insert the new objects.
	 * @param collection Collection of objects to be inserted.
	 */
	@Override
	public synchronized boolean addAll(int location, Collection<? extends Person> collection) { 
		return super.addAll(location, collection);
	}
	

	
	/**
	 * Removes the matching object from the ArrayList. 
	 * 
	 * @param object the object to remove
	 */
	@Override
	public synchronized boolean remove(Object object) { 
		boolean returnValue = super.remove(object);
		// The broadcast and observer notice are sent even when the object was not in the list; a
		// non-Person argument throws ClassCastException.
		notifyContactListChanged(((Person)object).getId());
		mUpdateContactListObservable.notifyContactRemoved((Person)object, null);
		return returnValue; 
	}

	/**
	 * Removes the object located at the specified location from the ArrayList. 
	 * 
	 * @param location
	 *				location of the object to remove
	 */

	@Override
	public synchronized Person remove(int location) {
		Person p = super.remove(location);
		mUpdateContactListObservable.notifyContactRemoved(p, null);
		return p;
	}

	public synchronized void removeAllOffline() {
		ConversationCollection convs = mApp.getConversationCollectionInstance();
		
		// Iterates backwards so that removing at i does not shift the items still to be visited.
		for(int i = size() - 1; i >= 0; i--) {
			Person p = get(i);
			// state 5: offline
			if(get(i).getState() == 5 &&
					convs.get(p.id) == null) {
				remove(i);
			}
		}
	}
	
	public void notifyContactListChanged(String id) {
		Intent i = new Intent(GtokService.ACTION_UPDATE_LIST);
		i.putExtra("id", id);
		
		try {
			mParentContext.sendBroadcast(i);
		}
		catch (NoSuchElementException e) {}
	}
	
	public void removeAllAlias() {	
		Thread t = new Thread() {
			public void run() {
				try {
					DBContacts db = mApp.getDBContacts();
					
					String id;
					// Reads the host under the list lock, since setHost writes it under the same
					// lock.
					synchronized(GtokContactList.this) {
						id = mHost.getId();						
					}
					
					db.removeAllAlias(id);
				}
				catch (NoExternalStorageException e) {}
				
				ArrayList<Person> contacts;
				synchronized(GtokContactList.this) {
					contacts = new ArrayList<Person>(GtokContactList.this);
				}
				for(Person p: contacts) {
					p.newAlias("");
				}	
			}
		};
		t.start();
	}
	
	public void deleteFavorites() {
		Thread t = new Thread() {
			public void run() {
				try {
					DBContacts db = mApp.getDBContacts();
					
					String id;
					synchronized(GtokContactList.this) {
						id = mHost.getId();
					}
					
					db.removeAllFavorites(id);
				}
				catch (NoExternalStorageException e) {}
				
				ArrayList<Person> contacts;
				synchronized(GtokContactList.this) {
					contacts = new ArrayList<Person>(GtokContactList.this);
				}
				for(Person p: contacts) {
					p.setFavorite(false, false, false, null);
				}	
			}
		};
		
		t.start();
	}

	
	
	/**
	 * Inserts the contents of the specified Collection to the end of the ArrayList
	 * but only if they not exists in the actual list. 
	 * @param collection Collection of objects.
	 */
	@Override
	public synchronized boolean addAll(Collection<? extends Person> collection) { 
		// If Collection contacts is a ArrayList is a manual process of adding and comparing
		if (collection instanceof ArrayList) {
			ArrayList<Person> contacts = (ArrayList<Person>) collection;
			
			// Adds each missing contact one at a time, last first, so each goes through
			// add(Person) and its notifications; the result is always true, even when nothing is
			// added.
			for(int i = contacts.size() - 1; i >= 0; i--) {
				Person p = contacts.get(i);
				if(!this.contains(p)) {
					this.add(p);
				}
			}
			
			return true; // added
		}
		
		// else, it's automatic through ArrayList<Person> parent
		return super.addAll(collection); 
	}
	
	public void deleteAllObservers() {
		mUpdateContactListObservable.deleteObservers();
		
		// A failure on one contact is logged and does not stop clearing the others.
		for(int i = size() - 1; i >= 0; i--) {
			try {
				get(i).deleteObservers();
			} catch(Exception e) {e.printStackTrace();}
		}
	}
	
/*
 * 
 * ContactListObservable class
 * ------------------------  
 * 
 */
	private class ContactListObservable extends Observable {
		
		private static final int DELAY_UPDATE = 1500;
		
		/**
		 * Queue of pending batches, oldest first. Each posted runnable takes index 0, so batches
		 * go out in the order they were posted, and each batch has exactly one runnable.
		 */
		private Vector<ArrayList<ContactListUpdate>> mUpdates = new Vector<ArrayList<ContactListUpdate>>();
		private boolean mUpdatesScheduledRemove = false;
		private boolean mUpdatesScheduledAdd = false;
		private boolean mUpdatesScheduledChange = false;
		
		private long mLastUpdate = -1;
		private int mLastUpdateType = -1;
		
		public ContactListObservable() { super(); }

		/**
		 * @see java.util.Observable#addObserver(java.util.Observer)
		 */
		@Override
		public synchronized void addObserver(Observer observer) {
			super.addObserver(observer);
		}
		
		/**
		 * Returns how long to wait so that scheduled batches run at least DELAY_UPDATE ms apart,
		 * and records the time the returned delay ends. For example, a call 400 ms after the last
		 * run gives 1100 and moves mLastUpdate 1100 ms ahead, so a third call right away waits
		 * about 1500 more.
		 */
		private long getDelay() {
			long now = System.currentTimeMillis();
			
			// On the first call the gap is zero, so the very first batch is also delayed by the
			// full DELAY_UPDATE.
			if(mLastUpdate == -1) mLastUpdate = now;
			
			long delay;
			if(now - mLastUpdate < DELAY_UPDATE) {
				delay = DELAY_UPDATE - (now - mLastUpdate);
				mLastUpdate = now + delay;
			} else {
				mLastUpdate = now;
				delay = 0;
			}
			
			return delay;
		}
		
		
		public synchronized void notifyContactAdded(final Person contact, final Runnable onCompleteCallback) {
			// With no observers nothing is queued and the callback runs at once on the calling
			// thread.
			if(countObservers() == 0) {
				if (onCompleteCallback!=null) {
					onCompleteCallback.run();
				}
			} else {
				final ContactListUpdate u = new ContactListUpdate();
				u.contact = contact;
				u.type = ContactListUpdate.TYPE_ADD; // add
				u.callback = onCompleteCallback;
				
				ArrayList<ContactListUpdate> set;
				// Joins the newest batch only while it is still pending and of the same type;
				// otherwise a new batch is started so the order of adds, removes and changes is
				// kept.
				if(mUpdatesScheduledAdd && mLastUpdateType == ContactListUpdate.TYPE_ADD) {
					mUpdates.get(mUpdates.size()-1).add(u);
					return;
				}
				
				set = new ArrayList<ContactListUpdate>();
				set.add(u);
				
				mUpdates.add(set);
				mLastUpdateType = ContactListUpdate.TYPE_ADD;
				mUpdatesScheduledAdd = true;
				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ArrayList<ContactListUpdate> set;
						synchronized(ContactListObservable.this) {
							mUpdatesScheduledAdd = false;
							// If every observer left during the delay, the callbacks still run so
							// callers are never left waiting, and the batch is dropped.
							if(countObservers() == 0) {
								runCallbacks(0);
								mUpdates.remove(0);
								return;
							}
							
							set = mUpdates.get(0);
							mUpdates.remove(0);
						}
						
						// Observers are notified outside the lock, so they may queue new updates
						// without blocking this runnable.
						setChanged();
						notifyObservers(set);
					}
				}, getDelay());
			}
		}

		
		public synchronized void notifyContactRemoved(final Person contact, final Runnable onCompleteCallback) {
			if(countObservers() == 0) {
				if (onCompleteCallback!=null) {
					onCompleteCallback.run();
				}
			} else {
				final ContactListUpdate u = new ContactListUpdate();
				u.contact = contact;
				u.type = ContactListUpdate.TYPE_REMOVE; // remove
				u.callback = onCompleteCallback;
				
				ArrayList<ContactListUpdate> set;
				if(mUpdatesScheduledRemove && mLastUpdateType == ContactListUpdate.TYPE_REMOVE) {
					mUpdates.get(mUpdates.size()-1).add(u);
					return;
				}
				
				set = new ArrayList<ContactListUpdate>();
				set.add(u);
				
				mUpdates.add(set);
				mLastUpdateType = ContactListUpdate.TYPE_REMOVE;
				mUpdatesScheduledRemove = true;
				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ArrayList<ContactListUpdate> set;
						synchronized(ContactListObservable.this) {
							mUpdatesScheduledRemove = false;
							if(countObservers() == 0) {
								runCallbacks(0);
								mUpdates.remove(0);
								return;
							}
	
							set = mUpdates.get(0);
							mUpdates.remove(0);
						}
						
						setChanged();
						notifyObservers(set);
					}
				}, getDelay());
			}
		}

		
		public synchronized void notifyContactStateChanged(Person person, int oldState, int newState,
				final Runnable onCompleteCallback) {
			if(countObservers() == 0) {
				if (onCompleteCallback!=null) {
					onCompleteCallback.run();
				}
			} else {
				// A change to the same state does nothing; -1 means the old state is unknown, so
				// the update always goes through.
				if(oldState != -1 && oldState == newState)
					return;
				
				boolean c = true;
				ArrayList<ContactListUpdate> set, set2 = null;
	
				// type 0: state change
				if(mUpdatesScheduledChange && mLastUpdateType == ContactListUpdate.TYPE_STATE_CHANGE) {
					set = mUpdates.get(mUpdates.size()-1);
					set2 = set;
					
					int i=0;
					for(; i<set.size(); i++) {
						// Matches by reference, not equals, so only the same Person object is
						// merged.
						if(set.get(i).contact == person)
							break;
					}
					
					if(i < set.size()) {
						ContactListUpdate u = set.get(i);
						u.addCallback(onCompleteCallback);
						u.newState = newState;
						return;
					}
				} else
				 c = false;
				
				final ContactListUpdate u = new ContactListUpdate();
				u.contact = person;
				u.type = ContactListUpdate.TYPE_STATE_CHANGE;
				u.newState = newState;
				u.addCallback(onCompleteCallback);
				
				if(!c) {
					set = new ArrayList<ContactListUpdate>();
					set.add(u);
					
					mUpdates.add(set);
					mLastUpdateType = ContactListUpdate.TYPE_STATE_CHANGE;
					mUpdatesScheduledChange = true;
					
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ArrayList<ContactListUpdate> set;
							synchronized(ContactListObservable.this) {
								mUpdatesScheduledChange = false;
								if(countObservers() == 0) {
									runCallbacks(0);
									mUpdates.remove(0);
									return;
								}
								
								set = mUpdates.get(0);
								mUpdates.remove(0);
							}
							
							setChanged();
							notifyObservers(set);
						}
					}, getDelay());
				} else 
					set2.add(u);
			}
		}

		public synchronized void notifyContactConversationChanged(Person person, Boolean hasConversation,
				final Runnable onCompleteCallback) {
			if(countObservers() == 0) {
				if (onCompleteCallback!=null) {
					onCompleteCallback.run();
				}
			} else {
				boolean c = true;
				ArrayList<ContactListUpdate> set;
	
				// Shares the state batch (type 0) with notifyContactStateChanged, so a
				// conversation flag and a state change for one contact can be merged into one
				// entry.
				if(mUpdatesScheduledChange && mLastUpdateType == ContactListUpdate.TYPE_STATE_CHANGE) {
					set = mUpdates.get(mUpdates.size()-1);
					
					int i=0;
					for(; i<set.size(); i++) {
						if(set.get(i).contact == person)
							break;
					}
					
					if(i < set.size()) {
						ContactListUpdate u = set.get(i);
						u.hasConversation = hasConversation;
						u.addCallback(onCompleteCallback);
					} else {
						final ContactListUpdate u = new ContactListUpdate();
						u.contact = person;
						u.type = ContactListUpdate.TYPE_STATE_CHANGE;
						u.hasConversation = hasConversation;
						u.addCallback(onCompleteCallback);
						set.add(u);
					}
					
					// Only the merge path calls notifyPersonChange; a freshly scheduled batch does
					// not.
					person.notifyPersonChange();
					return;
	
				} else
				 c = false;
				
				final ContactListUpdate u = new ContactListUpdate();
				u.contact = person;
				u.type = ContactListUpdate.TYPE_STATE_CHANGE;
				u.hasConversation = hasConversation;
				u.addCallback(onCompleteCallback);
				
				if(!c) {
					set = new ArrayList<ContactListUpdate>();
					set.add(u);
					
					mUpdates.add(set);
					mLastUpdateType = ContactListUpdate.TYPE_STATE_CHANGE;
					mUpdatesScheduledChange = true;
					
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ArrayList<ContactListUpdate> set;
							synchronized(ContactListObservable.this) {
								mUpdatesScheduledChange = false;
								if(countObservers() == 0) {
									runCallbacks(0);
									mUpdates.remove(0);
									return;
								}
								
								set = mUpdates.get(0);
								mUpdates.remove(0);
							}
							
							setChanged();
							notifyObservers(set);
						}
					}, getDelay());
				}
			}
		}
		
		public synchronized void notifyContactFavoriteChanged(Person person, Boolean isFavorite,
				final Runnable onCompleteCallback) {
			if(countObservers() == 0) {
				if (onCompleteCallback!=null) {
					onCompleteCallback.run();
				}
			} else {
				boolean c = true;
				ArrayList<ContactListUpdate> set, set2 = null;
	
				// type 4: favorite change
				if(mUpdatesScheduledChange && mLastUpdateType == ContactListUpdate.TYPE_FAVORITE_CHANGE) {
					set = mUpdates.get(mUpdates.size()-1);
					set2 = set;
					
					int i=0;
					for(; i<set.size(); i++) {
						if(set.get(i).contact == person)
							break;
					}
					
					if(i < set.size()) {
						ContactListUpdate u = set.get(i);
						u.isFavorite = isFavorite;
						u.addCallback(onCompleteCallback);
						return;
					}
				} else
				 c = false;
				
				final ContactListUpdate u = new ContactListUpdate();
				u.contact = person;
				u.type = ContactListUpdate.TYPE_FAVORITE_CHANGE;
				u.isFavorite = isFavorite;
				u.addCallback(onCompleteCallback);
				
				if(!c) {
					set = new ArrayList<ContactListUpdate>();
					set.add(u);
					
					mUpdates.add(set);
					mLastUpdateType = ContactListUpdate.TYPE_FAVORITE_CHANGE;
					mUpdatesScheduledChange = true;
					
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ArrayList<ContactListUpdate> set;
							synchronized(ContactListObservable.this) {
								mUpdatesScheduledChange = false;
								if(countObservers() == 0) {
									runCallbacks(0);
									mUpdates.remove(0);
									return;
								}
								
								set = mUpdates.get(0);
								mUpdates.remove(0);
							}
	
							setChanged();
							notifyObservers(set);
						}
					}, getDelay());
				} else 
					set2.add(u);
			}
		}
		
		private void runCallbacks(int index) {
			ArrayList<ContactListUpdate> updateSet = mUpdates.get(index);
			
			// Runs the callbacks of one batch from last entry to first.
			for(int i = updateSet.size() - 1; i >= 0; i--)
				updateSet.get(i).runCallbacks();
		}
		
	
		/**
		 * @see java.util.Observable#deleteObserver(java.util.Observer)
		 */
		@Override
		public synchronized void deleteObserver(Observer observer) {
			super.deleteObserver(observer);
		}

	}
}
