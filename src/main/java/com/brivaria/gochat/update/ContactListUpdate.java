/*
 * Represents one pending change to a contact (added, removed, state, conversation or favorite) and
 * applies batches of such changes to contact lists kept in sorted order. The map-based updateList
 * first groups updates by target group key with getGroupUpdates. Then, for each group, it removes
 * the affected contacts and reinserts those that isUpdateAdd accepts, at positions found by binary
 * search with Person.compareTo. Groups that become empty are dropped, and group names are sorted
 * when a group is created. Callbacks attached with addCallback run after placement, and each batch
 * takes its type from its first update.
 */
package com.brivaria.gochat.update;

import android.util.Log;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.adapter.FriendGroupsAdapter;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.Person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ContactListUpdate implements Comparable<ContactListUpdate> {
	/**
	 * Holds the callbacks only once a second one is added; until then the single callback lives in
	 * callback.
	 */
	private ArrayList<Runnable> callbackList = null;
	/**
	 * Set by the removal pass in updateList; types that skip that pass keep the current value,
	 * which starts as true.
	 */
	private boolean hasToAdd = true;

	public static final int TYPE_STATE_CHANGE = 0;

	public static final int TYPE_ADD = 1;

	public static final int TYPE_REMOVE = 2;

	public static final int TYPE_CONV_CHANGE = 3;

	public static final int TYPE_FAVORITE_CHANGE = 4;

	public int type;

	public Person contact;

	/**
	 * A value of -1 means no new state, so isUpdateAdd falls back to the contact's displayed
	 * state.
	 */
	public int newState = -1;

	/**
	 * Null means no change to the conversation flag, so hasConversation(update) uses
	 * contact.hasConversation instead.
	 */
	public Boolean hasConversation = null;

	public Boolean isFavorite = null;

	public Runnable callback = null;

	@Override
	public int compareTo(ContactListUpdate another) {
		int diff = contact.compareTo(another.contact, newState, another.newState, hasConversation,
										another.hasConversation);
		return diff;
	}

	@Override
	public boolean equals(Object o) {
		return contact.equals(((ContactListUpdate) o).contact);
	}

	/**
	 * Adding a and then b moves a into callbackList and leaves [a, b] with callback null, so the
	 * order of adding is kept.
	 */
	public void addCallback(Runnable cb) {
		if (callback == null && callbackList == null) {
			callback = cb;
		} else {
			if (callbackList == null) {
				callbackList = new ArrayList<Runnable>();
				callbackList.add(callback);
				callback = null;
			}
			callbackList.add(cb);
		}
	}

	/**
	 * Runs each stored callback once and clears it, so a second call does nothing.
	 */
	public void runCallbacks() {
		if (callback != null) {
			callback.run();
			callback = null;
		} else {
			if (callbackList != null) {
				for (Runnable c : callbackList) {
					c.run();
				}
				callbackList = null;
			}
		}
	}

	public static void updateList(ArrayList<ContactListUpdate> updatesTmp, ArrayList<Person> group, boolean showOffline) {
		// With update false, each entry's callbacks run as soon as it is placed in this one list.
		updateList(updatesTmp, group, false, false, false, false, showOffline);
	}

	private static ArrayList<Person> updateList(ArrayList<ContactListUpdate> updatesTmp, ArrayList<Person> group, boolean update,
									boolean offlineGroup, boolean openChatsGroup, boolean favoriteChatGroup) {
		return updateList(updatesTmp, group, update, offlineGroup, openChatsGroup, favoriteChatGroup, false);
	}

	/**
	 * Returns null for an empty batch and otherwise the list, which is created when group is null.
	 */
	private static ArrayList<Person> updateList(ArrayList<ContactListUpdate> updatesTmp, ArrayList<Person> group, boolean update,
									boolean offlineGroup, boolean openChatsGroup, boolean favoriteChatGroup, boolean showOffline) {
		if (updatesTmp.size() == 0) {
			return null;
		}
		ContactListUpdate update_act;
		int type = updatesTmp.get(0).type;
		if (group == null) {
			group = new ArrayList<Person>();
		}
		int i = 0;
		int max;
		int j;
		int min = 0;
		int d;
		// Remove the updated contacts and decide which of them have to be added again
		if ((type == TYPE_STATE_CHANGE) || ((type == TYPE_FAVORITE_CHANGE) && favoriteChatGroup)) {
			for (j = 0; j < updatesTmp.size(); ++j) {
				update_act = updatesTmp.get(j);
				// An update is reconsidered if its contact was present, or on the map path, or
				// when showOffline is set; with showOffline, state 5 is never reinserted.
				if (group.remove(update_act.contact) || showOffline || update) {
					if (!isUpdateAdd(update_act, update, offlineGroup, openChatsGroup, favoriteChatGroup)
									|| (showOffline && update_act.newState == 5)) {
						update_act.hasToAdd = false;
					} else {
						update_act.hasToAdd = true;
					}
				} else {
					update_act.hasToAdd = false;
				}
			}
		}
		max = group.size() - 1;
		int i_prev, max_prev, min_prev;
		// Walks the batch from its end. After each placement, min is reset to 0 and max is set
		// just before the placed slot, so the next search covers only that prefix, which suits a
		// batch in ascending order.
		for (j = updatesTmp.size() - 1; j >= 0; --j) {
			update_act = updatesTmp.get(j);
			// A removal on an empty list is skipped entirely, including its callbacks.
			if (group.size() != 0 || update_act.type != TYPE_REMOVE) {
				placed: {
					if (update_act.hasToAdd || (type == TYPE_REMOVE)) {
						// A negative i means the previous contact went to the front, so the search
						// is skipped unless the first element equals this contact.
						if ((group.size() != 0 && ((i >= 0) || group.get(0).equals(update_act.contact))) || (type == TYPE_REMOVE)) {
							// Returns at once, so the callbacks of the remaining updates do not
							// run.
							if ((group.size() == 0) && (type == TYPE_REMOVE)) {
								return group;
							}
							i = (min + (max - min) / 2);
							// Binary search of the position of the contact
							do {
								i_prev = i;
								max_prev = max;
								min_prev = min;
								// The list element is compared with its own state (-1) against the
								// update's new state and conversation flag.
								d = group.get(i).compareTo(update_act.contact, -1, update_act.newState, null,
												update_act.hasConversation);
								if ((min != max) && (d != 0)) {
									if (d < 0) {
										min = i + 1;
										if (min > max) {
											min = max;
										}
										// Rounds up. For example, min=0, max=3, i=1 and d<0 gives
										// min=2 and i=2+(3-2+1)/2=3.
										i = min + (max - min + 1) / 2;
									} else if (d > 0) {
										max = i - 1;
										if (max < min) {
											max = min;
										}
										i = min + (max - min) / 2;
									}
								} else {
									if (type != TYPE_REMOVE) { // Insert
										if (d < 0) { // Contact not found
											group.add(i + 1, update_act.contact);
											// The next search is limited to indices up to the slot
											// before the inserted contact.
											max = i;
										} else if (d > 0) { // Contact not found
											group.add(i, update_act.contact);
											if (i == 0) {
												max = 0;
											} else {
												max = i - 1;
											}
											// Inserting at index 0 leaves i=-1, which sends the
											// next update down the front-insert branch.
											i = i - 1;
										} else { // Contact found
											if (i == 0) {
												max = 0;
											} else {
												max = i - 1;
											}
										}
										min = 0;
									} else { // Remove
										if (d == 0) { // Contact found
											group.remove(i);
											if (i == 0) {
												max = 0;
											} else {
												max = i - 1;
											}
											i = i - 1;
										} else {
											// The contact was not found, so the range is reset to
											// the whole list for the next removal.
											i = 0;
											max = group.size() - 1;
										}
										min = 0;
									}
									break placed;
								}
							} while ((i != i_prev) || (max != max_prev) || (min != min_prev));
							Log.d("ContactListUpdate", "Bad update: max=" + max + " min=" + min + " i=" + i + " d=" + d);
							// In the fallback, the contact is appended at the end, and the next
							// search covers every element except the appended one.
							group.add(update_act.contact);
							if (group.size() < 2) {
								max = 0;
							} else {
								max = group.size() - 2;
							}
							min = 0;
							i = 0;
						} else {
							group.add(0, update_act.contact);
							i = -1;
							min = max = 0;
						}
					}
				}
				// On the map path, callbacks run once at the end, since one update can land in
				// several groups.
				if (!update) {
					update_act.runCallbacks();
				}
			}
		}
		return group;
	}

	public static void updateList(ArrayList<ContactListUpdate> updates, HashMap<String, ArrayList<Person>> groups,
									ArrayList<String> groupNames) {
		HashMap<String, ArrayList<ContactListUpdate>> groupUpdates = getGroupUpdates(updates);
		String[] keys;
		ArrayList<ContactListUpdate> updatesAux;
		ArrayList<Person> group;
		boolean created;
		boolean needSort = false;

		keys = groupUpdates.keySet().toArray(new String[] {});
		for (String key : keys) {
			group = groups.get(key);
			// Records whether the group already existed, so that only new groups are added to
			// groups and groupNames.
			if (group != null) {
				created = true;
			} else {
				created = false;
			}
			updatesAux = groupUpdates.get(key);
			// Each group's role flags come from its key, which decides how isUpdateAdd treats
			// state changes.
			group = updateList(updatesAux, group, true, key.equals(FriendGroupsAdapter.OFFLINE),
							(key.equals("     OPEN_CHATS") || key.equals("    GROUP_CHATS")),
							key.equals("      FAVORITE_GROUP"));
			if (group.size() == 0) {
				groups.remove(key);
				groupNames.remove(key);
			} else if (!created) {
				groups.put(key, group);
				groupNames.add(key);
				needSort = true;
			}
		}
		// Sorts only when a new group name was appended, which keeps groupNames ordered.
		if (needSort) {
			Collections.sort(groupNames);
		}
		runUpdatesCallbacks(updates);
	}

	private static void runUpdatesCallbacks(ArrayList<ContactListUpdate> updates) {
		for (ContactListUpdate u : updates) {
			u.runCallbacks();
		}
	}

	/**
	 * Maps group keys to updates; one update can fall under several keys, and a contact with no
	 * groups falls under OTHER_CONTACTS.
	 */
	public static HashMap<String, ArrayList<ContactListUpdate>> getGroupUpdates(ArrayList<ContactListUpdate> updates) {
		HashMap<String, ArrayList<ContactListUpdate>> groups = new HashMap<String, ArrayList<ContactListUpdate>>();
		ArrayList<String> updateGroups;
		String updateGroup;
		ContactListUpdate update;
		int i, j;

		for (i = 0; i < updates.size(); i++) {
			update = updates.get(i);
			updateGroups = update.contact.getGroups();
			if (!(update.contact instanceof Group)) {
				if (updateGroups.size() == 0) {
					updateGroups.add(FriendGroupsAdapter.OTHER_CONTACTS);
				}
				if (GtokApplication.showOpenChats && update.hasConversation != null) {
					addToGroupUpdates("     OPEN_CHATS", groups, update);
				}
				if (GtokApplication.showFavorites
								&& (update.contact.isFavorite() || update.contact.isDisplayedFavorite())) {
					addToGroupUpdates("      FAVORITE_GROUP", groups, update);
				}
				// Because && binds tighter than ||, this is (showOffline or a pending conversation
				// flag) with either state 5, or else a conversation whose state moves into or out
				// of 5.
				if ((GtokApplication.showOffline || update.hasConversation != null)
								&& ((update.contact.getDisplayedState() == 5) || (update.newState == 5))
								|| (update.contact.conversation != null
												&& update.newState != update.contact.getDisplayedState() && ((update.newState == 5) || (update.contact
								.getDisplayedState() == 5)))) {
					addToGroupUpdates(FriendGroupsAdapter.OFFLINE, groups, update);
				}
			} else {
				addToGroupUpdates("    GROUP_CHATS", groups, update);
			}
			// Favorite-change batches, judged by the first update's type, skip the contact's own
			// groups.
			if (updates.get(0).type != TYPE_FAVORITE_CHANGE) {
				for (j = updateGroups.size() - 1; j >= 0; --j) {
					updateGroup = updateGroups.get(j);
					addToGroupUpdates(updateGroup, groups, update);
				}
			}
		}
		return groups;
	}

	/**
	 * Creates a key's list on first use and keeps updates in the order they are added.
	 */
	private static void addToGroupUpdates(String group, HashMap<String, ArrayList<ContactListUpdate>> groups,
									ContactListUpdate update) {
		ArrayList<ContactListUpdate> updatesAux = groups.get(group);
		if (updatesAux == null) {
			updatesAux = new ArrayList<ContactListUpdate>();
			groups.put(group, updatesAux);
		}
		updatesAux.add(update);
	}

	/**
	 * Removals are never reinserted and additions always are. A state change is always reinserted
	 * off the map path; in a group, it depends on the group role, state 5 and conversation flags.
	 * A favorite change is reinserted only into the favorites group, when isFavorite is true and
	 * the contact is not in state 5 or has a conversation. A conversation change returns false.
	 */
	private static boolean isUpdateAdd(ContactListUpdate update_act, boolean update, boolean offlineGroup,
									boolean openChatsGroup, boolean favoritesGroup) {
		boolean isUpdateAdd = false;
		if (update_act.type == TYPE_REMOVE) {
			// Don't add
		} else if (update_act.type == TYPE_ADD) {
			isUpdateAdd = true; // add
		} else if (update_act.type == TYPE_STATE_CHANGE) {
			if (!update) {
				isUpdateAdd = true; // add
			} else if ((offlineGroup || openChatsGroup)
							&& (update_act.newState == 5 || (update_act.newState == -1 && update_act.contact
											.getDisplayedState() == 5)) && hasConversation(update_act)) {
				isUpdateAdd = true; // add
			} else if ((offlineGroup && (update_act.newState == 5 || (update_act.newState == -1 && update_act.contact
											.getDisplayedState() == 5))) && GtokApplication.showOffline) {
				isUpdateAdd = true; // add
			} else if (openChatsGroup && hasConversation(update_act)) {
				isUpdateAdd = true; // add
			} else if (!offlineGroup && !openChatsGroup) {
				if (update_act.newState != 5 && update_act.newState != -1) {
					isUpdateAdd = true; // add
				} else if (hasConversation(update_act)) {
					isUpdateAdd = true; // add
				} else if (update_act.newState == -1 && update_act.contact.getDisplayedState() != 5) {
					isUpdateAdd = true; // add
				}
			}
		} else if (update_act.type == TYPE_FAVORITE_CHANGE) {
			if (favoritesGroup && update_act.isFavorite != null && update_act.isFavorite) {
				Person p = update_act.contact;
				if (p.getDisplayedState() != 5 || p.hasConversation) {
					isUpdateAdd = true; // add
				}
			}
		}
		return isUpdateAdd;
	}

	private static boolean hasConversation(ContactListUpdate update_act) {
		// The pending flag wins when set, and otherwise the contact's own flag is used.
		return (update_act.hasConversation != null && update_act.hasConversation)
						|| (update_act.contact.hasConversation && update_act.hasConversation == null);
	}

	@Override
	public String toString() {
		// Prints the contact's current displayed state as oldState next to the pending values.
		return "\n Changing " + contact.getName() + "\n\t type:" + type + "\n\t oldState:"
						+ contact.getDisplayedState() + "\n\t newState:" + newState + "\n\t isFavorite:" + isFavorite
						+ "\n\t hasConversation:" + hasConversation + "\n";
	}

}
