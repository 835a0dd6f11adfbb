package com.brivaria.gochat.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.activity.FriendListActivity;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.GtokContactList;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.themes.ThemesConstants;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.update.ContactListUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class FriendGroupsAdapter extends FriendAbstractAdapter implements
		MenuContainer, Observer {

	public static final String TAG = "Go!Chat FriendAdapter-Group";
	/**
	 * The leading spaces make this name sort before ordinary group names under String ordering, so
	 * FAVORITE lands at index 0 after Collections.sort. getGroup relies on that position.
	 */
	public static final String FAVORITE = "      FAVORITE_GROUP"; // Special
																	// group
																	// FAVORITE_GROUP
	public static final String OPEN_CHATS = "     OPEN_CHATS"; // Special group
																// OPEN_CHATS
	public static final String OTHER_CONTACTS = new String(new byte[] { -1, -1,
			-1 }) + "OTHERS"; // Special group OTHERS
	/**
	 * This prefix is meant to sort OFFLINE away from ordinary names. compareGroup also forces
	 * OFFLINE after the other named groups.
	 */
	public static final String OFFLINE = new String(new byte[] { -1, -1, -1,
			-1, -1 }) + "OFFLINE"; // Special group OFFLINE
	public static final String GROUP_CHATS = "    GROUP_CHATS"; // Special group

	private int mOtherGroupsIndex = -1;
	private ArrayList<GroupViewHolder> mGroupObserverTags = new ArrayList<GroupViewHolder>();
	private boolean mShowOpenChats = true;

	private HashMap<String, Integer> mNewGroupMessages = new HashMap<String, Integer>();

	private ArrayList<String> mGroupNames = new ArrayList<String>();

	private HashMap<String, ArrayList<Person>> mGroups = new HashMap<String, ArrayList<Person>>();

	private String mFavoriteString = mParentActivity.getResources().getString(
			R.string.favorites);
	private String mGroupChatsString;
	private Drawable mFavoriteDrawable;
	private Drawable mGroupChatsDrawable;

	public FriendGroupsAdapter(FriendListActivity parent,
			ExpandableListView list, View progress) {
		super(parent, list, progress);

		// If the theme cannot supply the favorite icon, any failure leaves the drawable null
		// instead of aborting construction.
		try {
			if (mFavoriteDrawable == null) {
				mFavoriteDrawable = ThemesHelper.get_ic_group_row_favorite();
			}
			mFavoriteDrawable.setBounds(0, 0,
					mFavoriteDrawable.getIntrinsicWidth(),
					mFavoriteDrawable.getIntrinsicHeight());
		} catch (Exception e) {
			mFavoriteDrawable = null;
		}

		// The group chat label and icon are loaded only when the application supports group chat.
		// Otherwise both stay null.
		if (GtokApplication.getInstance().supportsGroupChat()) {

			mGroupChatsString = mParentActivity.getResources().getString(
					R.string.group_chats);
			try {
				mGroupChatsDrawable = mParentActivity.getResources()
						.getDrawable(R.drawable.gochat_ic_expand_group_chats);

				mGroupChatsDrawable.setBounds(0, 0,
						mGroupChatsDrawable.getIntrinsicWidth(),
						mGroupChatsDrawable.getIntrinsicHeight());
			} catch (Exception e) {
				e.printStackTrace();
				mGroupChatsDrawable = null;
			}
		}

		// Sorting and grouping happen while holding the contact list lock, so the list cannot
		// change between sort and scan. Observing starts inside the same lock, so no update is
		// missed before the groups exist.
		if (mContactList != null) {
			synchronized (mContactList) {
				try {
					Collections.sort(mContactList);
				} catch (Exception e) {
				}
				getGroups(mContactList);
				mContactList.startObserve(this);
			}
			mConversations = GtokApplication.getInstance()
					.getConversationCollectionInstance();
			if (mConversations != null) {
				mConversations.startObserve(this);
			}
			// mIsInit marks that groups were built. restore() does nothing once this is set.
			mIsInit = true;
			updateMessageInfo();
		}

	}

	public FriendGroupsAdapter(FriendListActivity parent,
			ExpandableListView list, View progress, boolean showOpenChats) {
		this(parent, list, progress);
		mShowOpenChats = showOpenChats;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		// A position past the group list yields null instead of throwing.
		String groupName = (String) getGroup(groupPosition);
		if (groupName == null)
			return null;
		ArrayList<Person> friends = mGroups.get(groupName);
		// An out-of-range child position returns null rather than throwing.
		if (friends != null && childPosition < friends.size()
				&& childPosition >= 0)
			return friends.get(childPosition);

		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public Person getFriend(int groupPosition, int childPosition) {
		return (Person) getChild(groupPosition, childPosition);
	}

	@Override
	public String getGroupName(int groupPosition) {
		return (String) getGroup(groupPosition);
	}

	@Override
	public View getNoAnimatedChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View v = super.getInitalizedView(groupPosition, childPosition,
				isLastChild, convertView, parent);

		return v;
	}

	public void setShowOpenChats(boolean show) {
		mShowOpenChats = show;
		this.notifyDataSetChanged();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int ret = 0;
		String groupName = (String) getGroup(groupPosition);
		if (groupName == null)
			return 0;

		ArrayList<Person> friends = mGroups.get(groupName);
		if (friends != null) {
			ret = friends.size();
		}

		return ret;
	}

	@Override
	public Object getGroup(int groupPosition) {
		Object obj = null;
		try {
			synchronized (mGroupNames) {
				if (groupPosition >= mGroupNames.size())
					return null;
				// When OPEN_CHATS is hidden, the visible position is mapped to the stored index.
				// Position 0 stays on FAVORITE and the last position stays on the last name. Every
				// other position reads the next stored name, which skips the hidden entry.
				if (groupPosition == 0
						&& mGroupNames.get(0).equals(
								FriendGroupsAdapter.FAVORITE)) { // If this is
																	// the
																	// favorite
																	// group
					obj = FriendGroupsAdapter.FAVORITE;
				} else if (groupPosition == mGroupNames.size() - 1) {
					obj = mGroupNames.get(groupPosition);
				} else if (!mShowOpenChats
						&& mGroupNames.contains(FriendGroupsAdapter.OPEN_CHATS)) {
					obj = mGroupNames.get(groupPosition + 1);
				} else {
					obj = mGroupNames.get(groupPosition);
				}
			}
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}

		return obj;

	}

	@Override
	public int getGroupCount() {
		if (mGroupNames == null) {
			return 0;
		}
		// This must stay in step with the index shift in getGroup, so hiding OPEN_CHATS removes
		// exactly one row.
		if (!mShowOpenChats && mGroupNames.contains(FriendGroupsAdapter.OPEN_CHATS)) {
			return mGroupNames.size() - 1;
		} else {
			return mGroupNames.size();
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getNoAnimatedGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		// Recycled rows are reused only if their tag is our holder. Rows hidden earlier for a null
		// group are made visible again.
		if (convertView != null && convertView.getTag() instanceof GroupViewHolder) {
			holder = (GroupViewHolder) convertView.getTag();
			convertView.setVisibility(View.VISIBLE);

		} else {

			convertView = mInflater.inflate(R.layout.row_group, null);
			holder = new GroupViewHolder();
			holder.groupLayout = (ViewGroup) convertView
					.findViewById(R.id.grouplayout);
			holder.specialIcon = (ImageView) convertView
					.findViewById(R.id.special_icon);
			holder.groupName = (TextView) convertView
					.findViewById(R.id.groupname);
			holder.addFriends = (ImageButton) convertView
					.findViewById(R.id.add_friend);

			holder.online = (TextView) convertView.findViewById(R.id.online);

			holder.online
					.setBackgroundDrawable(ThemesHelper
							.get_bg_group_cnt_contacts());

			holder.flapCollapsed = (ImageView) convertView
					.findViewById(R.id.group_flap_collapsed);
			holder.flapExpanded = (ImageView) convertView
					.findViewById(R.id.group_flap_expanded);

			convertView.setTag(holder);
			// Every inflated holder is kept in mGroupObserverTags for the adapter's lifetime.
			mGroupObserverTags.add(holder);
		}
		// With animated lists the row handles its own clicks, so expand and collapse go through
		// the animated listener.
		if (GtokApplication.animateLists) {
			convertView.setOnClickListener(getGroupClickListener(groupPosition));
		}
		holder.groupLayout.setBackgroundDrawable(ThemesHelper
				.get_bg_group_row());
		holder.flapCollapsed.setImageDrawable(ThemesHelper
				.get_bg_group_collapsed());
		holder.flapExpanded.setImageDrawable(ThemesHelper
				.get_bg_group_expanded());

		// A null group, for example from a position beyond the list, is rendered as a GONE row
		// instead of failing.
		String group = (String) getGroup(groupPosition);
		if (group == null) {
			convertView.setVisibility(View.GONE);
			return convertView;
		}

		int groupSize = 0;
		// The counter shows the number of contacts in the group. The text size shrinks with digit
		// count: 7 uses 12sp, 42 uses 11sp, 350 uses 9sp and 1200 uses 8sp.
		groupSize = mGroups.get(group).size();
		// Shrink the counter text as the number of digits grows
		if (groupSize > 9) {

			if (groupSize < 100) {
				holder.online.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			} else if (groupSize < 1000)
				holder.online.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			else
				holder.online.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

		} else
			holder.online.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		holder.online.setText("" + groupSize);

		if (group.equals(FriendGroupsAdapter.FAVORITE)) { // If this is the
															// favorite group
			holder.specialIcon.setImageDrawable(ThemesHelper
					.get_ic_group_row_favorite());
			// Under theme 502, group labels are shown in upper case.
			if (GtokApplication.currentTheme == ThemesConstants.HOLO_THEME) {
				holder.groupName.setText(mFavoriteString.toUpperCase());
			} else {
				holder.groupName.setText(mFavoriteString);
			}

		}
		else if (group.equals(OFFLINE)) {
			holder.specialIcon.setImageDrawable(ThemesHelper
					.get_ic_group_row_offline());
			if (GtokApplication.currentTheme == ThemesConstants.HOLO_THEME) {
				String replace = getContext().getString(R.string.offline_group);
				holder.groupName.setText(replace.toUpperCase());
			} else {
				holder.groupName.setText(R.string.offline_group);
			}

		} else if (group.equals(OTHER_CONTACTS)) { // Other group, set the text
			holder.specialIcon.setImageDrawable(ThemesHelper
					.get_ic_group_row(groupPosition));
			if (GtokApplication.currentTheme == ThemesConstants.HOLO_THEME) {
				String otherContacts = getContext().getString(
						R.string.other_contacts);
				holder.groupName.setText(otherContacts.toUpperCase());
			} else {
				holder.groupName.setText(R.string.other_contacts);
			}
		} else if (GtokApplication.getInstance().supportsGroupChat()
				&& group.equals(GROUP_CHATS)) {
			holder.specialIcon
					.setImageDrawable(ThemesHelper.get_ic_group_row(groupPosition));
			holder.groupName.setText(mGroupChatsString);
		} else {
			holder.specialIcon.setImageDrawable(ThemesHelper.get_ic_group_row(groupPosition));
			if (GtokApplication.currentTheme == ThemesConstants.HOLO_THEME) {
				holder.groupName.setText(group.toUpperCase());
			} else {
				holder.groupName.setText(group);
			}

		}
		// The add-friend button is only hidden here and never shown again, so a recycled row keeps
		// whatever visibility it had.
		if (!GtokApplication.getInstance().supportsSendFriendRequest()) {
			holder.addFriends.setVisibility(View.INVISIBLE);
		}
		if (isExpanded) {
			holder.flapCollapsed.setVisibility(View.INVISIBLE);
			holder.flapExpanded.setVisibility(View.VISIBLE);
		} else {
			holder.flapExpanded.setVisibility(View.INVISIBLE);
			holder.flapCollapsed.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Groups are rebuilt only when contacts were added. Otherwise only the views are refreshed.
	 */
	public void notifyDataSetChanged(boolean hasNewContacts,
			GtokContactList friendList) {

		if (hasNewContacts) {
			getGroups(friendList);
		}
		super.notifyDataSetChanged();

	}

	private void updateMessageInfo() {
		mNewGroupMessages.clear();
		ArrayList<String> keys = new ArrayList<String>(mGroups.keySet());
		updateMessageInfo(keys);
	}

	/**
	 * A contact's counters touch each of its groups, FAVORITE if it is a favorite, OTHER_CONTACTS
	 * if it has no groups, and always OPEN_CHATS.
	 */
	private void updateMessageInfo(Person friend) {

		updateMessageInfo(friend.getGroups());

		if (friend.isFavorite()) {
			updateMessageInfo(FriendGroupsAdapter.FAVORITE);
		}

		if (friend.getGroups().size() == 0) {
			updateMessageInfo(FriendGroupsAdapter.OTHER_CONTACTS);
		}

		updateMessageInfo(FriendGroupsAdapter.OPEN_CHATS);

	}

	private void updateMessageInfo(ArrayList<String> groups) {
		for (String group : groups) {
			updateMessageInfo(group);
		}
	}

	/**
	 * Counts are recomputed from scratch by summing new messages of every member. For example,
	 * members with 2, 0 and 3 new messages give 5. Groups not in mGroups are left untouched.
	 */
	private void updateMessageInfo(String group) {
		ArrayList<Person> friends = mGroups.get(group);
		if (friends != null) {

			int total = 0;
			for (Person fr : friends) {
				ConversationBuffer buf = fr.conversation;
				if (buf != null) {
					total += buf.getNumNewMessages();
				}
			}
			mNewGroupMessages.put(group, total);
		}
	}

	private void getGroups(final GtokContactList friendList) {

		if (friendList == null)
			return;

		mGroupNames.clear();
		mGroups.clear();
		for (int i = 0; i < friendList.size(); i++) {
			Person fr = null;
			try {
				fr = friendList.get(i);
			} catch (IndexOutOfBoundsException ex) {}
			if (fr != null && !(fr instanceof Group)) {
				// get the list of groups
				ArrayList<String> groups = fr.getGroups();
				// A contact in displayed state 5 is placed in its own, favorite or other groups
				// only if it has a conversation. Otherwise it appears only in OPEN_CHATS or
				// OFFLINE below.
				if (fr.getDisplayedState() != 5
						|| fr.hasConversation) {
					for (String group : groups) {
						this.addToGroup(group, fr);
					}

					// for favorites
					if (GtokApplication.showFavorites && fr.isFavorite()) {
						this.addToGroup(FAVORITE, fr);
					}

					// for other group
					if (groups.size() == 0) {
						this.addToGroup(OTHER_CONTACTS, fr);
					}
				}

				// For open chat
				if (GtokApplication.showOpenChats && fr.hasConversation) {
					this.addToGroup(OPEN_CHATS, fr);
				}

				// for offline
				if (GtokApplication.showOffline || fr.hasConversation) {
					if (fr.getDisplayedState() == 5) {
						this.addToGroup(OFFLINE, fr);
					}
				}
			} else {
				// Group chats never enter the per-contact groups; they are collected only under
				// GROUP_CHATS.
				if (fr != null && (fr instanceof Group)) {
					this.addToGroup(GROUP_CHATS, fr);
				}
			}
		}
		// mGroupNames is rebuilt in insertion order, so it must be sorted before getGroup's index
		// rules hold. A sort failure is ignored and the list is left unsorted.
		try {
			Collections.sort(mGroupNames);
		} catch (Exception e) {

		}
	}

	/**
	 * mGroupNames and mGroups are kept as parallel views. A name is added to both together, and
	 * duplicates are prevented by the contains check.
	 */
	private void addToGroup(String group, Person fr) {
		ArrayList<Person> friendsOfGroup = null;

		if (!mGroupNames.contains(group)) {
			friendsOfGroup = new ArrayList<Person>();
			mGroups.put(group, friendsOfGroup);
			mGroupNames.add(group);

		} else {
			friendsOfGroup = mGroups.get(group);
		}

		friendsOfGroup.add(fr);
	}

	/**
	 * After reset, mGroups and mNewGroupMessages are null, so methods that read them must not run
	 * until the adapter is rebuilt.
	 */
	public void reset() {
		if (mIsInit) {
			stopUpdates();
		}

		mFavoriteDrawable = null;
		mGroups = null;
		mInflater = null;
		mNewGroupMessages = null;
	}

	/**
	 * Null counts as special. GROUP_CHATS is not listed here.
	 */
	public static boolean isSpecialGroup(String group) {
		return (group == null || group.equals(FAVORITE)
				|| group.equals(OFFLINE) || group.equals(OPEN_CHATS) || group
					.equals(OTHER_CONTACTS));
	}

	public ArrayList<Person> updateGroupName(String oldGroupName,
			String newGroupName) {
		// Special groups cannot be renamed, and a rename onto an existing name is refused with
		// null.
		if (isSpecialGroup(oldGroupName) || mGroups.containsKey(newGroupName)) {
			return null;
		}
		ArrayList<Person> group = mGroups.get(oldGroupName);
		if (group != null) {
			mGroups.remove(oldGroupName);
			mGroups.put(newGroupName, group);
			// The new name is appended and the list is re-sorted, so index-based lookups stay in
			// order.
			mGroupNames.remove(oldGroupName);
			mGroupNames.add(newGroupName);
			Collections.sort(mGroupNames);
			notifyDataSetChanged();
		}
		return group;
	}

	/**
	 * With no conversation buffer, counters are recomputed for the contact. Otherwise each
	 * affected group is incremented by one without recounting.
	 */
	private void increaseGroupNewMessages(Person person) {

		if (person.conversation == null) {
			this.updateMessageInfo(person);
		} else {

			ArrayList<String> groups = person.getGroups();
			if (groups != null && groups.size() > 0) {
				for (String group : groups) {
					increaseGroupMessagesCounter(group);
				}
			}
			if (person.isFavorite()) {
				increaseGroupMessagesCounter(FAVORITE);
			}
			// Hardcode the open chats group!
			if (!(person instanceof Group)) {
				increaseGroupMessagesCounter(FriendGroupsAdapter.OPEN_CHATS);
			} else {
				increaseGroupMessagesCounter(FriendGroupsAdapter.GROUP_CHATS);
			}

		}
	}

	/**
	 * Only the first update is used. A contact with no conversation in state 5 skips the animation
	 * and runs its callback directly.
	 */
	@Override
	public void addOrRemoveFavoriteAnimation(ArrayList<ContactListUpdate> updates) {
		String[] groups = { FriendGroupsAdapter.FAVORITE };
		Object[][] childsPerGroup = { { updates.get(0).contact } };
		ContactListUpdate new_ele = updates.get(0);

		if (!new_ele.contact.hasConversation
				&& new_ele.contact.getState() == 5) {
			new_ele.callback.run();
		}

		else if (updates.get(0).isFavorite) {

			try {
				this.addElementsToGroups(childsPerGroup, groups);
			} catch (AnimatedExpandableListAdapter.IllegalParametersException e) {
				e.printStackTrace();
			}

		} else {
			try {
				this.removeElementsFromGroups(childsPerGroup, groups);
			} catch (AnimatedExpandableListAdapter.IllegalParametersException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public AnimatedExpandableListAdapter.PairGroupChildCollection prepareAddAndRemoveAnimation(
			ArrayList<ContactListUpdate> updates) {
		HashMap<String, ArrayList<ContactListUpdate>> groupUpdates = ContactListUpdate
				.getGroupUpdates(updates);

		// groups and childs are filled from keySet and values of the same map, so index i in each
		// refers to the same group.
		Object[] groups = groupUpdates.keySet().toArray();
		Object[][] childs = new Object[groups.length][];
		int i = 0;

		for (ArrayList<ContactListUpdate> ele : groupUpdates.values()) {
			ArrayList<Person> childsI = new ArrayList<Person>();
			for (int j = 0; j < ele.size(); j++) {
				childsI.add(ele.get(j).contact);
			}
			childs[i] = childsI.toArray();
			i++;
		}

		return new AnimatedExpandableListAdapter.PairGroupChildCollection(groups, childs);

	}

	/**
	 * The callers' lists are filled in place. groups receives the old contact's groups, or
	 * OTHER_CONTACTS when it has none. old_groups and new_groups receive where the contact was and
	 * where it goes.
	 */
	@Override
	public void populateOldAndNewGroups(ContactListUpdate new_ele,
			Person element_old, Person element_new,
			ArrayList<String> old_groups, ArrayList<String> new_groups,
			ArrayList<String> groups) {

		for (String group : element_old.getGroups()) {
			groups.add(group);
		}

		if (groups.size() == 0)
			groups.add(OTHER_CONTACTS);

		// For Offline
		if (element_old.getDisplayedState() == 5
				&& !element_old.hasConversation) {
			old_groups.add(OFFLINE);
		} else {
			old_groups.addAll(groups);
		}

		if (element_new.getDisplayedState() == 5) {
			new_groups.add(OFFLINE);
		} else {
			new_groups.addAll(groups);
		}

		if (!(new_ele.contact instanceof Group)) {
			groups.clear();
			old_groups.clear();
			new_groups.clear();

			for (String group : element_old.getGroups()) {
				groups.add(group);
			}
			// If the list of group is empty, is considered other contact
			if (groups.size() == 0)
				groups.add(OTHER_CONTACTS);

			// For Offline
			if (element_old.getDisplayedState() == 5) {
				old_groups.add(OFFLINE);
			}

			if (element_new.getDisplayedState() == 5) {
				new_groups.add(OFFLINE);
			}

			// For Open Chats
			if (new_ele.hasConversation != null) {
				if (new_ele.hasConversation) {
					if (GtokApplication.showOpenChats) {
						new_groups.add(OPEN_CHATS);
					}
					new_groups.addAll(groups);
					if (element_old.getDisplayedState() != 5) {
						old_groups.addAll(groups);
					}
				} else {
					if (GtokApplication.showOpenChats) {
						old_groups.add(OPEN_CHATS);
					}
					old_groups.addAll(groups);
					if (element_new.getDisplayedState() != 5) {
						new_groups.addAll(groups);
					}
				}
			} else {// keep same attribute
				if (new_ele.contact.hasConversation) {
					new_groups.addAll(groups);
					old_groups.addAll(groups);

					if (GtokApplication.showOpenChats) {
						new_groups.add(OPEN_CHATS);
						old_groups.add(OPEN_CHATS);
					}
				} else {
					if (element_old.getDisplayedState() != 5) {
						old_groups.addAll(groups);
					}
					if (element_new.getDisplayedState() != 5) {
						new_groups.addAll(groups);
					}
				}
			}

			// Favorite (never to offline)
			if (GtokApplication.showFavorites && new_ele.contact.isFavorite()) {
				if (element_new.getDisplayedState() != 5
						|| element_new.hasConversation) {
					new_groups.add(FAVORITE);
				}
				if (element_old.getDisplayedState() != 5
						|| element_old.hasConversation) {
					old_groups.add(FAVORITE);
				}
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// A null payload means a full refresh. A Person payload updates message counters. Any
		// other payload is treated as a list of contact list updates.
		if (mGroups == null) {
			return;
		}
		if (data == null) {
			this.notifyDataSetChanged();
		} else {
			if (data instanceof Person) {// update the new message counters
				Person contact = (Person) data;
				// Counters are incremented only for a non-host contact with a conversation.
				// Otherwise they are recomputed.
				if (contact.conversation != null && !contact.isHost) {
					increaseGroupNewMessages(contact);
				} else {
					updateMessageInfo(contact);
				}
			} else {// update the contact list!
				ArrayList<ContactListUpdate> updates = (ArrayList<ContactListUpdate>) data;

				// Updates are sorted before they are applied or animated.
				Collections.sort(updates);

				// Without animation, updates are applied directly to mGroups and mGroupNames, and
				// the groups are re-expanded.
				if (!GtokApplication.animateLists) {
					ContactListUpdate.updateList(updates, this.mGroups,
							mGroupNames);
					this.notifyDataSetChanged();
					mParentActivity.expandGroups();
				} else {
					this.notifyAnimationUpdatesInContactList(updates);
				}
			}
		}
	}

	private class GroupViewHolder {
		public ViewGroup groupLayout;
		public ImageView specialIcon;
		public TextView groupName;
		public ImageButton addFriends;
		public TextView online;
		public ImageView flapExpanded;
		public ImageView flapCollapsed;
	}

	/**
	 * A group with no counter yet starts at 1.
	 */
	private void increaseGroupMessagesCounter(String group) {
		Integer count = mNewGroupMessages.get(group);
		if (count == null) {
			mNewGroupMessages.put(group, 1);
		} else {
			count += 1;
			mNewGroupMessages.put(group, count);
		}
	}

	public void restore() {
		if (!mIsInit) {
			mContactList = GtokApplication.getInstance()
					.getContactListInstance();
			if (mContactList != null) {
				// The group collections and the inflater are recreated, since reset() may have
				// nulled them.
				mInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mGroups = new HashMap<String, ArrayList<Person>>();
				mGroupNames = new ArrayList<String>();
				mNewGroupMessages = new HashMap<String, Integer>();
				synchronized (mContactList) {
					try {
						Collections.sort(mContactList);
					} catch (Exception e) {
					}
					getGroups(mContactList);
					mContactList.startObserve(this);
				}
				mIsInit = true;
				updateMessageInfo();
				mConversations = GtokApplication.getInstance()
						.getConversationCollectionInstance();
				mConversations.startObserve(this);
			}
		}
	}

	// Group rows have no indicator view
	@Override
	public ImageView getGroupIndicatorView(View groupView) {
		return null;
	}

	/**
	 * Nulls go last. The special groups are pinned in this order: FAVORITE first, then OPEN_CHATS,
	 * then GROUP_CHATS. OFFLINE and OTHER_CONTACTS go to the end. The checks run only when the
	 * plain comparison differs, so two equal names still return 0.
	 */
	@Override
	protected int compareGroup(Object groupId1, Object groupId2) {
		int ret;
		if (groupId1 == null && groupId2 == null) {
			ret = 0;
		} else if (groupId1 == null) {
			ret = 1;
		} else if (groupId2 == null) {
			ret = -1;
		} else {
			ret = ((String) groupId1).compareTo((String) groupId2);

			if (ret != 0) {
				if (((String) groupId1).equalsIgnoreCase(FAVORITE)) {
					ret = -1;
				} else if (((String) groupId2).equalsIgnoreCase(FAVORITE)) {
					ret = 1;
				} else if (((String) groupId1).equalsIgnoreCase(OPEN_CHATS)) {
					ret = -1;
				} else if (((String) groupId2).equalsIgnoreCase(OPEN_CHATS)) {
					ret = 1;
				}
				else if (((String) groupId1).equalsIgnoreCase(GROUP_CHATS)) {
					ret = -1;
				} else if (((String) groupId2).equalsIgnoreCase(GROUP_CHATS)) {
					ret = 1;
				}

				else if (((String) groupId1).equalsIgnoreCase(OFFLINE)) {
					ret = 1;
				} else if (((String) groupId2).equalsIgnoreCase(OFFLINE)) {
					ret = -1;
				} else if (((String) groupId1).equalsIgnoreCase(OTHER_CONTACTS)) {
					ret = 1;
				} else if (((String) groupId2).equalsIgnoreCase(OTHER_CONTACTS)) {
					ret = -1;
				}
			}
		}
		return ret;
	}

	/**
	 * Whatever change the animation reports, the stored mUpdates are applied the same way and the
	 * groups are re-expanded.
	 */
	@Override
	protected void addNewElementsToGroupsCollection(Object[][] childsPerGroup,
			Object[] groups) {
		ContactListUpdate.updateList(mUpdates, this.mGroups, mGroupNames);
		mParentActivity.expandGroups();
	}

	@Override
	protected void addNewGroupsToCollection(Object[] groups) {
		ContactListUpdate.updateList(mUpdates, this.mGroups, mGroupNames);
		mParentActivity.expandGroups();
	}

	@Override
	protected void removeElementsFromGroupsCollection(Object[][] childsPerGroup,
			Object[] groups) {
		ContactListUpdate.updateList(mUpdates, this.mGroups, mGroupNames);
		mParentActivity.expandGroups();
	}

	@Override
	protected void removeGroupsFromCollection(Object[] groups) {
		ContactListUpdate.updateList(mUpdates, this.mGroups, mGroupNames);
		mParentActivity.expandGroups();
	}

	@Override
	protected void changeInElement(Object childToErase, Object[] groupWhereErase,
			Object childToAdd, Object[] groupWhereAdd) {
		ContactListUpdate.updateList(mUpdates, this.mGroups, mGroupNames);
		mParentActivity.expandGroups();
	}

	private class GroupClickListener extends
			AnimatedExpandableListAdapter.AnimatedGroupClickListener {

		ExpandableListView listView;
		int groupPosition;
		boolean isExpanding = false;
		ImageView topFlap;
		ImageView bottomFlap;

		public GroupClickListener(ExpandableListView listView, int groupPosition, ImageView top, ImageView bottom) {

			super(groupPosition);
			this.listView = listView;
			this.groupPosition = groupPosition;
			this.topFlap = top;
			this.bottomFlap = bottom;
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			// The flaps are swapped only on the first click. Later clicks on this listener leave
			// them as they are.
			if (!isExpanding) {
				isExpanding = true;
				if (listView.isGroupExpanded(groupPosition)) {
					topFlap.setVisibility(View.VISIBLE);
					bottomFlap.setVisibility(View.INVISIBLE);
				} else {
					bottomFlap.setVisibility(View.VISIBLE);
					topFlap.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
