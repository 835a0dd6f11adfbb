package com.brivaria.gochat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.update.ContactListUpdate;
import com.brivaria.gochat.view.AvatarView;
import com.brivaria.gochat.view.GroupNumNewMessagesTextView;
import com.brivaria.gochat.view.LastMessageTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adapter that sorts the contact list into named groups for an expandable list and keeps per-group
 * new-message counts. It observes the contact list and the conversations while initialized;
 * stopUpdates() and restore() end and restart that.
 */
public class FriendGroupsAdapter extends BaseExpandableListAdapter implements MenuContainer, Observer {
	/**
	 * Special group keys use leading spaces so that a plain sort of the names puts them ahead of
	 * group names that start with a letter. With 6, 5 and 4 spaces the sorted order is FAVORITE,
	 * OPEN_CHATS, GROUP_CHATS, since a space sorts before any letter.
	 */
	public static final String FAVORITE = "      FAVORITE_GROUP";
	public static final String GROUP_CHATS = "    GROUP_CHATS";
	public static final String OPEN_CHATS = "     OPEN_CHATS";
	/**
	 * Special group keys built from raw bytes; they are compared only by equals() and must never
	 * be shown as text. getGroupView maps them to string resources.
	 */
	public static final String OTHER_CONTACTS = new String(new byte[]{-1,-1,-1})+"OTHERS";	
	public static final String OFFLINE = new String(new byte[]{-1,-1,-1,-1,-1})+"OFFLINE";
	private ViewGroup mMenuContainer = null;
	private View mMenu;      ///<Keep the context menu
	private View mLastFrame;    ///<Keep the last clicked frame
	private boolean mIsHidingMenu = false;
	private FriendListActivity mParentContext;
	private LayoutInflater mInflater;
	/**
	 * Keyed by the same group names as mGroups. Rebuilt in full by updateMessageInfo(), or bumped
	 * one at a time by increaseGroupMessagesCounter().
	 */
	private HashMap<String, Integer> mNewGroupMessages; ///<  Keep the number of new messages in each group

	/**
	 * Kept sorted after every rebuild or rename. getGroup() relies on FAVORITE being at index 0
	 * when it exists.
	 */
	private ArrayList<String> mGroupNames; ///<  Keep all the group names
	private HashMap<String,ArrayList<Person>> mGroups;     ///<   Keep an array list with the contacts belonging to each group
	private int mOtherGroupsIndex = -1; ///<	Index of the list with the other's group
	private boolean mIsInit = false; ///< The instance has been already initialized

	private Drawable mFavoriteDrawable; ///<Drawable for a Favorite group
	private String mFavoriteString;  ///<String of favorite group

	private Drawable 		mChatsDrawable; ///<Drawable for a Chats group
	private String mChatsString; ///<String of Chats group

	private Drawable 		mGroupChatsDrawable; ///<Drawable for a GroupChat group
	private String mGroupChatsString; ///<String of chats for rooms group.

	//VARIABLES FOR OBSERVER PATTERN
	private ArrayList<FriendRowAdapter.PersonTag> mObserverTags = new ArrayList<FriendRowAdapter.PersonTag>(); ///<Keep the references to the rows to update
	/**
	 * Every group holder ever created, so stopUpdates() can reset their counters even when the
	 * rows are off screen.
	 */
	private ArrayList<GroupViewHolder> mGroupObserverTags = new ArrayList<GroupViewHolder>(); ///<Keep the references to the groups to update
	private GtokContactList mContactList; ///<The observed contact list
	private ConversationCollection mConversations; ///<The observed conversations
	private HashMap<String,ArrayList<Person>> mGroupsAux; ///<Groups auxiliar map
	private ArrayList<String> mGroupNamesAux; ///<Group names aux list

	private boolean mShowOpenChats = true;

	//HOLDER FOR GROUPS
	private class GroupViewHolder
	{
		public TextView groupName;
		public TextView online;
		public ImageView specialIcon;
		public GroupNumNewMessagesTextView newMessages;
	}        


	/**Creates a FriendGroupsAdapter for Favorites, Online, Offline and not categorized contacts
	 * @param friendListActivity pointer to the class that creates this instance
	 */
	public FriendGroupsAdapter (FriendListActivity friendListActivity) {       
		// The layout inflater must be ready before any view is built, and the maps must exist
		// before getGroups() fills them.
		super();  
		mParentContext = friendListActivity;

		mInflater = (LayoutInflater) mParentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//Hash map with the number of new messages
		mNewGroupMessages = new HashMap<String, Integer>();

		//Hash map with an array with the contacts in each group
		mGroupNames = new ArrayList<String>();
		mGroups = new HashMap<String, ArrayList<Person>>();

		//create here the drawable and string for favorite.
		mFavoriteString = mParentContext.getResources().getString(R.string.favorites);
		try{
			mFavoriteDrawable = ThemesHelper.get_ic_favorites_group();
			
			if (mFavoriteDrawable==null)
				mFavoriteDrawable = ThemesHelper.get_ic_favorites_group();
			mFavoriteDrawable.setBounds(0, 0, mFavoriteDrawable.getIntrinsicWidth(), mFavoriteDrawable.getIntrinsicHeight());
		}catch (Exception e) {
			mFavoriteDrawable = null;
		}

		//Create resources for chats
		mChatsString = mParentContext.getResources().getString(R.string.open_chats);
		try{
			mChatsDrawable = ThemesHelper.get_ic_openchats_group();
			
			if (mChatsDrawable==null)
				mChatsDrawable = ThemesHelper.get_ic_openchats_group();
			mChatsDrawable.setBounds(0, 0, mChatsDrawable.getIntrinsicWidth(), mChatsDrawable.getIntrinsicHeight());
		}catch (Exception e) {
			mChatsDrawable = null;
		}

		//Create resources for group chats
		if(GtokApplication.getInstance().supportsGroupChat())
		{
			mGroupChatsString = mParentContext.getResources().getString(R.string.group_chats);
			try{
				mGroupChatsDrawable = mParentContext.getResources().getDrawable(R.drawable.gochat_ic_expand_group_chats); 
				mGroupChatsDrawable.setBounds(0, 0, mGroupChatsDrawable.getIntrinsicWidth(), mGroupChatsDrawable.getIntrinsicHeight());
			}catch (Exception e) 
			{
				e.printStackTrace();
				mGroupChatsDrawable = null;
			}
		}



		//Register for updater
		mContactList = GtokApplication.getInstance().getContactListInstance();

		// With no contact list the adapter stays uninitialized (mIsInit false) and has no groups;
		// restore() can retry later.
		if(mContactList != null){
			// The list is locked while it is sorted and grouped, so an update cannot change it
			// midway. Observation starts inside the lock, so no change is missed between grouping
			// and registering.
			synchronized (mContactList)
			{
				//first sort the list
				try{
					// A failed sort is ignored; grouping then works on the list in its current
					// order.
					java.util.Collections.sort(mContactList);
				}catch (Exception e) {
					//nothing
				}

				//Construct the groups array list with the contacts
				getGroups(mContactList);
				mContactList.startObserve(this);
			}
			mConversations = GtokApplication.getInstance().getConversationCollectionInstance();
			mConversations.startObserve(this);

			// Set before updateMessageInfo() so the lifecycle methods know that stopUpdates() has
			// something to undo.
			mIsInit= true;
			//Update the number of new messages
			updateMessageInfo();	
		}

	}

	/** Creates a FriendGroupsAdapter for Favorites, Online, Offline and not categorized contacts
	 * @param friendListActivity pointer to the class that creates this instance
	 */
	public FriendGroupsAdapter (FriendListActivity friendListActivity, boolean showOpenChats) {       
		// The one-argument constructor builds the groups first; the flag then only changes how
		// many groups are reported.
		this(friendListActivity);
		mShowOpenChats = showOpenChats;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {   

		// Resolves the group through getGroup() so a hidden open-chats group is skipped. An
		// out-of-range child returns null, which getChildView hides.
		String group = (String)getGroup(groupPosition);
		Person child = null;
		if (group != null)
		{
			ArrayList<Person> children = mGroups.get(group);
			if (children != null && childPosition < children.size())
				child = children.get(childPosition);
		}        
		return child;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are only positions, consistent with hasStableIds() returning false.
		return childPosition;
	}	

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View convertViewRow = null;
		FriendRowAdapter.PersonTag viewHolder = null;
		//We first check if the View must be created
		if (convertView == null)
		{
			// ONE PERSON'S INFO
			convertViewRow = (RelativeLayout)mInflater.inflate(R.layout.friend_row,null);

			viewHolder = new FriendRowAdapter.PersonTag();
			viewHolder.avatar = (AvatarView)convertViewRow.findViewById(R.id.avatar);
			viewHolder.nick = (TextView)convertViewRow.findViewById(R.id.nickname);
			viewHolder.subnick = (LastMessageTextView)convertViewRow.findViewById(R.id.subnick);
			viewHolder.checkBox = (CheckBox)convertViewRow.findViewById(R.id.checkbox);
			
			viewHolder.frame = (ImageView) convertViewRow.findViewById(R.id.frame);
			// This tag is replaced at once by the FrameTag below.
			viewHolder.frame.setTag(new AtomicInteger(0));
			FriendRowAdapter.FrameTag fTag = new FriendRowAdapter.FrameTag();
			fTag.frameFull = ThemesHelper.get_ic_frame_avatar_friendlist();
			// A mode of -1 marks the frame as not yet drawn in any mode. The theme is captured so
			// a later theme change can be detected.
			fTag.mode = new AtomicInteger(-1);
			fTag.theme = new AtomicInteger (GtokApplication.currentTheme);
			viewHolder.frame.setTag(fTag);
			
			viewHolder.sublayout = (LinearLayout)convertViewRow.findViewById(R.id.sublayout);   
			viewHolder.state = (ImageView)convertViewRow.findViewById(R.id.state);       
			viewHolder.blocked = (ImageView)convertViewRow.findViewById(R.id.image_blocked);


            //Silence
            viewHolder.silence = (ImageView)convertViewRow.findViewById(R.id.image_silence);
            //End silence

			viewHolder.frameClickListener = new FriendRowAdapter.OnFrameClickListener();   
			viewHolder.frameClickListener.view = convertViewRow;
			viewHolder.frameClickListener.parentActivity = mParentContext;
			viewHolder.frameClickListener.container = this;


			viewHolder.frame.setOnClickListener(viewHolder.frameClickListener);
			final FriendRowAdapter.PersonTag viewHolder2 = viewHolder;
			// A tap anywhere on the frame layout is forwarded to the frame, so both share the same
			// menu click handling.
			convertViewRow.findViewById(R.id.layout_frame).setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					viewHolder2.frame.performClick();
				}
			});


			convertViewRow.setTag(viewHolder);
			// The holder is kept so stopUpdates() can reset its avatar and subnick.
			mObserverTags.add(viewHolder); //remember this reference
		}
		else
		{
			//nothing to do with row since all text will be set 
			convertViewRow = convertView; 
			viewHolder = (FriendRowAdapter.PersonTag)convertView.getTag();    
			// A recycled row may have been hidden by an earlier null contact, so it is made
			// visible again before it is filled.
			convertViewRow.setVisibility(View.VISIBLE);
		}


		ViewGroup menu = ((ViewGroup)viewHolder.frame.getParent());              
		// Clears any highlight left on a recycled row when its menu was open.
		menu.setBackgroundColor(Color.TRANSPARENT);
		try{
			String group = (String)getGroup(groupPosition);
			Person contactRow = ((Person)getChild(groupPosition,childPosition));

			viewHolder.avatar.setOwner(contactRow);
			viewHolder.avatar.load();
			FriendRowAdapter.prepareMenu(this, group, contactRow, viewHolder, convertViewRow);    	

			if(contactRow == null){
				// A null contact hides the row instead of showing stale data from a recycled view.
				convertViewRow.setVisibility(View.GONE);
			}else
			{
				viewHolder.checkBox.setVisibility(View.GONE);
				viewHolder.frame.setFocusable(false);

				// The contact keeps this holder so later updates can redraw the row directly.
				contactRow.setView(viewHolder);

				if(contactRow instanceof Group)
					viewHolder.state.setVisibility(View.GONE);
				else
					viewHolder.state.setVisibility(View.VISIBLE);

			}
		}catch(Exception e){
			e.printStackTrace();
			convertViewRow.setVisibility(View.GONE);
		}

		return convertViewRow;
	}

	/**Sets whether the open chats group is shown and refreshes the list
	 * @param showOpenChats true to show the open chats group
	 */
	public void setShowOpenChats(boolean showOpenChats){
		mShowOpenChats = showOpenChats;
		// The group count and positions depend on this flag, so the list must be redrawn.
		this.notifyDataSetChanged();
	}


	@Override
	public int getChildrenCount(int groupPosition) {    // how many items are there at this group
		String group = (String)getGroup(groupPosition);
		if (group == null) return 0;
		ArrayList<Person> children = mGroups.get(group);
		int numPerson = 0;
		if (children != null )
			numPerson = children.size();
		return numPerson;
	}

	/**
	 * Maps a visible position to a group name while the open-chats group is hidden. Position 0
	 * stays FAVORITE when it exists, the last position is taken as is, and the others shift by
	 * one. Example: names [FAVORITE, OPEN_CHATS, A, B] with chats hidden map positions 0,1,2 to
	 * FAVORITE, A, B.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return ((groupPosition >= mGroupNames.size())? null : 
			(groupPosition == 0) && (mGroupNames.get(0).equals(FAVORITE)) ? FAVORITE : 
				(groupPosition == mGroupNames.size()-1) ? mGroupNames.get(groupPosition) :
					(mShowOpenChats || mGroupNames.contains(OPEN_CHATS) == false) ? mGroupNames.get(groupPosition) : 
						mGroupNames.get(groupPosition+1));
	}

	@Override
	public int getGroupCount() { 	// Number of groups
		// One fewer group is reported when the open-chats group exists but is hidden.
		return ((mGroupNames == null)? 0 :
			(mShowOpenChats || mGroupNames.contains(OPEN_CHATS) == false) ? mGroupNames.size() : mGroupNames.size() - 1);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}


	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder = null;        

		//create a view for this group
		if (convertView == null) {
			// GROUP INFO
			convertView = mInflater.inflate(R.layout.group_row,null);

			viewHolder = new GroupViewHolder();  
			viewHolder.groupName = (TextView) convertView.findViewById(R.id.groupname);
			viewHolder.online = (TextView) convertView.findViewById(R.id.online);

			viewHolder.specialIcon = (ImageView) convertView.findViewById(R.id.special_icon);

			viewHolder.newMessages = (GroupNumNewMessagesTextView) convertView.findViewById(R.id.new_messages);

			convertView.setTag(viewHolder); 
			mGroupObserverTags.add(viewHolder);  
		}
		else
		{
			viewHolder = (GroupViewHolder)convertView.getTag();
			// A recycled group row may have been hidden for a null group.
			convertView.setVisibility(View.VISIBLE);
		}

		//Name of the group to show
		String group = (String) this.getGroup(groupPosition);		            

		if (group == null)
		{
			convertView.setVisibility(View.GONE);
		}
		else
		{
			int numPerson = ((ArrayList<Person>)mGroups.get(group)).size();
			// The text size shrinks as the count gains digits: 16sp for 0–9, 14sp for 10–99, 11sp
			// for 100–999, 9sp for 1000 and up.
			if (numPerson > 9)
			{
				if (numPerson < 100)
					viewHolder.online.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				else if (numPerson < 1000)
					viewHolder.online.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				else
					viewHolder.online.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			}
			else//With only one digit all works perfect
				viewHolder.online.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			viewHolder.online.setText(""+numPerson);

			int newMessages = 0;
			Integer aux = mNewGroupMessages.get(group); 
			if (aux != null)
				newMessages= aux.intValue();				
			// A group with no entry in the counter map shows 0 new messages.
			viewHolder.newMessages.setGroupId(group, newMessages);

			if (group.equals(FAVORITE))
			{
				viewHolder.specialIcon.setImageDrawable(mFavoriteDrawable);
				viewHolder.specialIcon.setVisibility(View.VISIBLE);        	
				viewHolder.groupName.setText (mFavoriteString);
			}
			else if (group.equals(OPEN_CHATS))
			{
				viewHolder.specialIcon.setImageDrawable(mChatsDrawable);
				viewHolder.specialIcon.setVisibility(View.VISIBLE);           	
				viewHolder.groupName.setText(mChatsString);
			}
			else if (group.equals(OFFLINE))
			{
				viewHolder.specialIcon.setVisibility(View.GONE);
				viewHolder.groupName.setText (R.string.offline_group);
			}
			else if (group.equals(OTHER_CONTACTS))
			{
				viewHolder.specialIcon.setVisibility(View.GONE);
				viewHolder.groupName.setText (R.string.other_contacts);
			}
			else if (GtokApplication.getInstance().supportsGroupChat() && group.equals(GROUP_CHATS))
			{
				viewHolder.specialIcon.setImageDrawable(mGroupChatsDrawable);
				viewHolder.specialIcon.setVisibility(View.VISIBLE);
				viewHolder.groupName.setText (mGroupChatsString);
			}
			else
			{	
				viewHolder.specialIcon.setVisibility(View.GONE);
				viewHolder.groupName.setText(group);
			}
			convertView.findViewById(R.id.grouplayout).setBackgroundDrawable(ThemesHelper.get_bg_group_friendlist(groupPosition));
			// Padding is in raw pixels and is set after the background, since setting a background
			// can replace the padding.
			convertView.findViewById(R.id.grouplayout).setPadding(45, 0, 13, 0);

		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}



	/**Notify that the data has changed
	 * @param active Flag that indicates if the contact list has changed, in which case the groups are rebuilt
	 * @param listContact contact list used to rebuild the groups
	 */

	public void notifyDataSetChanged(boolean active, GtokContactList listContact)
	{
		// With active false only the views are refreshed; the grouping is left as it is.
		if (active)
			getGroups(listContact);

		super.notifyDataSetChanged ();
	}


	/**
	 * Recomputes every group's count from scratch; entries for groups that no longer exist are
	 * dropped by the clear().
	 */
	private void updateMessageInfo(){
		mNewGroupMessages.clear();
		ArrayList<String> groups = new ArrayList<String>(mGroups.keySet());
		updateMessageInfo(groups);
	}

	/**
	 * Recomputes only the groups this contact can appear in: its own groups, plus favorites,
	 * others and open chats.
	 */
	private void updateMessageInfo(Person contact){
		updateMessageInfo(contact.getGroups());
		if(contact.isFavorite())
			updateMessageInfo(FAVORITE);
		if(contact.getGroups().size() == 0)
			updateMessageInfo(OTHER_CONTACTS);
		updateMessageInfo(OPEN_CHATS);
	}

	private void updateMessageInfo(ArrayList<String> groups){
		Iterator<String> currentGroup = groups.iterator();
		while(currentGroup.hasNext()){
			updateMessageInfo(currentGroup.next());
		}
	}

	/**
	 * A group unknown to mGroups gets no entry at all, which getGroupView reads as 0.
	 */
	private void updateMessageInfo(String currentGroup){
		int numMessages = 0;
		ArrayList<Person> list =mGroups.get(currentGroup);
		if(list != null){
			Iterator<Person> currentContact = list.iterator();
			while( currentContact.hasNext()){
				ConversationBuffer conv = currentContact.next().conversation;
				if(conv != null){
					numMessages +=  conv.getNumNewMessages();
				}
			}
			mNewGroupMessages.put(currentGroup,numMessages);
		}
	}



	/**
	 * Rebuilds all groups from the list. Existing group data is discarded first, so this must run
	 * with the list locked against changes.
	 */
	private void getGroups(GtokContactList friendList)
	{
		if(friendList == null){
			return;
		}
		//clear the arrays
		mGroupNames.clear();   
		mGroups.clear();
		mGroupsAux = null;
		mGroupNamesAux = null;
		mOtherGroupsIndex = -1;
		Person person;

		for(int i=0;i<friendList.size();i++){
			person = null;
			try
			{
				// The list may shrink during the loop; a missing index is treated as a null
				// contact and skipped.
				person = friendList.get(i);  
			}catch (IndexOutOfBoundsException e) {
			}
			//.get can raise an out of bounds exception. It is caught so the program
			//won't crash
			
			if (person == null || person instanceof Group) {
				if (person != null && person instanceof Group)
					addToGroup(GROUP_CHATS, person);
				continue;
			}
			ArrayList<String>personGroups = person.getGroups(); 
			// A displayed state of 5 with no conversation keeps the contact out of its normal,
			// favorite and others groups. It can still reach OFFLINE when offline contacts are
			// shown.
			if (person.getDisplayedState() == 5 && person.hasConversation == false) {
				// Don't add the offline contact to the lists
			} else {
				for(String group:personGroups) {
					addToGroup(group, person);
				}
				if(GtokApplication.showFavorites && person.isFavorite())
					addToGroup(FAVORITE, person);

				if((personGroups.size() == 0)) //OTHERS GROUP
					addToGroup(OTHER_CONTACTS, person);
			}
			// A contact with a conversation is listed under open chats as well as its other
			// groups, so one person can sit in several groups.
			if(GtokApplication.showOpenChats && person.hasConversation )
				addToGroup(OPEN_CHATS,person);
			if((GtokApplication.showOffline || person.hasConversation) && person.getDisplayedState() == 5)
				addToGroup(OFFLINE,person);
		}

		//sort the group names. We can't sort the contact within the group there's no business logic
		try{ 
			// Only the group names are sorted. Contacts keep the order of the source list, which
			// is sorted before this is called.
			java.util.Collections.sort(mGroupNames);  
		}catch (Exception e) {
			//nothing
		}

	}

	/**
	 * Creates the group on first use. Names and map keys are always added together, so the two
	 * stay in step.
	 */
	private void addToGroup(String group,Person person){
		ArrayList<Person> inGroup;
		if (mGroupNames.contains(group) == false)
		{
			//Create a new array List for this group
			inGroup = new ArrayList<Person>();
			mGroups.put(group, inGroup); 
			mGroupNames.add(group);	
		}
		else //array exist
			inGroup = mGroups.get(group);
		//append the contact at the end of the group
		inGroup.add(person);
	}


	/**Releases the references to the favorite drawable, the groups, the inflater and the new messages map.
	 * The context stays, as restore() needs it for a new inflater.
	 */
	public void reset (){
		mFavoriteDrawable = null;
		mGroups = null;
		mInflater = null;
		mNewGroupMessages = null;
	}

	/** Function that is in charge to know is a group is special or not <br>
	 * By special I mean contact not part of the list and containers for other contacts
	 * @param idGroup String with the group identification
	 * @return true is the group is special, false if it is not
	 */
	public static boolean isSpecialGroup(String idGroup)
	{
		return (idGroup == null || idGroup.equals(FAVORITE) || idGroup.equals(OFFLINE) || idGroup.equals(OPEN_CHATS) || idGroup.equals(OTHER_CONTACTS));	
	}

	/** Rename a group name. Get the contacts from the old group and add them to the new one<br>
	 * Notifies new data is added
	 * @param idGroup String that identifies the old group name
	 * @param newName String to put as the new group name
	 * @return Array list with the contacts that are in the renamed group. If the group to rename is not a valid one it returns null 
	 */
	public ArrayList<Person> updateGroupName(String idGroup, String newName){
		// Special groups cannot be renamed, and a rename onto an existing name is refused to avoid
		// merging two groups. Both cases return null.
		if (isSpecialGroup(idGroup) || this.mGroups.containsKey(newName))
			return null; // no changes to be done, duplicate groups are not allowed
		else
		{
			//Get the old group in the hash map
			ArrayList<Person> p = mGroups.get(idGroup);

			if (p != null)
			{
				//remove the old group from hashmap
				mGroups.remove(idGroup);

				//remove the old name in groups array
				mGroupNames.remove(idGroup);

				//put a new group hash map
				mGroups.put (newName, p);

				//move the new messages counter to the new name
				Integer count = mNewGroupMessages.remove(idGroup);
				if (count != null)
					mNewGroupMessages.put(newName, count);

				//add the new name to the group name array
				mGroupNames.add(newName);

				// The list is re-sorted so the renamed group moves to its alphabetical place.
				Collections.sort(mGroupNames);
				this.notifyDataSetChanged();

			}
			return p; 	

		}
	}

	/** Gets the container where to put the context menu*/
	@Override
	public ViewGroup getContainer() {
		return mMenuContainer;
	}

	/**Sets the menu container*/
	@Override
	public void setContainer(ViewGroup container) {
		mMenuContainer = container;
	}

	/**Gets the context Menu*/
	@Override
	public View getMenu() {
		return mMenu;
	}

	/**Sets the context menu that is going to be opened*/
	@Override
	public void setMenu(View menu) {
		mMenu = menu;
	}

	/**Sets the last frame clicked*/
	@Override
	public void setLastFrame(View frame) {
		mLastFrame = frame;
	}

	/**Gets the las frame clicked*/
	@Override
	public View getLastFrame() {
		return mLastFrame;
	}


	/**
	 * Clears the container and restores the frame's full avatar image. Both references are then
	 * dropped, so a second call does nothing.
	 */
	public void resetMenu() {
		if(mMenuContainer != null){

			mMenuContainer.removeAllViews();


			mMenuContainer.setVisibility(View.GONE);
	        ThemesHelper.set_ic_frame_avatar_friendlist_full(mLastFrame);
	         
			mMenuContainer = null;
			mLastFrame = null;
		}
	}


	@Override
	public void setIsHidingMenu(boolean isHiding) {
		mIsHidingMenu = isHiding;
	}


	public void hideMenu() {
		// Closes the open menu by repeating the click on its frame, unless a hide is already in
		// progress.
		if(mLastFrame != null && !mIsHidingMenu)
			mLastFrame.performClick();
	}


	/**
	 * Bumps the counters by one for each group the contact's new message belongs to. With no
	 * conversation it falls back to a full recount for the contact.
	 */
	private void increaseGroupNewMessages(Person contact){
		if(contact.conversation == null){
			updateMessageInfo(contact);
		}else {	
			ArrayList<String> arrayGroups = contact.getGroups();
			if(arrayGroups != null && arrayGroups.size() > 0){
				Iterator<String> currentGroup = arrayGroups.iterator();
				while(currentGroup.hasNext()){
					increaseGroupMessagesCounter(currentGroup.next());
				}
			}
			else if (!(contact instanceof Group))
				increaseGroupMessagesCounter(OTHER_CONTACTS);
			if (contact.isFavorite())
				increaseGroupMessagesCounter(FAVORITE);
			// Group conversations count toward GROUP_CHATS; person conversations count toward
			// OPEN_CHATS.
			if (!(contact instanceof Group))
				increaseGroupMessagesCounter(OPEN_CHATS);
			else
				increaseGroupMessagesCounter(GROUP_CHATS);
		}
	}






	@Override
	public void update(Observable observable, Object data) {
		// Null data means a general change; only the views are refreshed.
		if(data == null){
			notifyDataSetChanged();
		}else if(data instanceof Person){
			Person contact = (Person)data;
			if(contact.conversation != null){
				increaseGroupNewMessages(contact);
			}else{
				updateMessageInfo(contact);
			}
		}else{
			// Any other data is taken to be a list of contact-list updates.
			ArrayList<ContactListUpdate> array = (ArrayList<ContactListUpdate>)data;
			// Updates are applied in id order.
			Collections.sort(array); //sort by id

			// When list animation is on, this method applies nothing and leaves the updates to
			// other code.
			if (!GtokApplication.animateLists)
			{
				//updates the lists with the new information
				ContactListUpdate.updateList(array, mGroups, mGroupNames);
				//notify the adapter
				notifyDataSetChanged();
				mParentContext.expandGroups();
			}
			//else do nothing
		}
	}


	private void increaseGroupMessagesCounter(String groupId){
		Integer numMsg = mNewGroupMessages.get(groupId);
		// The first message in a group starts its counter at 1.
		if(numMsg == null){
			mNewGroupMessages.put(groupId, 1);
		}else {
			numMsg++;
			mNewGroupMessages.put(groupId, numMsg);
		}
	}


	/**
	 * Stops observing the contact list and the conversations and resets the observed rows and groups.
	 * Call restore() to start observing again.
	 */
	public void stopUpdates(){

		// Stops both observations so no callback arrives after the views are reset.
		if (mContactList != null) mContactList.stopObserve(this);	
		for (FriendRowAdapter.PersonTag tag : mObserverTags){
			tag.avatar.reset();
			tag.subnick.reset();
		}

		for (GroupViewHolder tag : mGroupObserverTags)
			tag.newMessages.reset();

		if (mConversations != null)
			//stop to observe both, the contact list and the conversations
			mConversations.stopObserve(this);

		mContactList = null;

		mConversations = null;
		// After this, onPause, onStop and onDestroy do nothing until restore() runs.
		mIsInit = false;
	}
	
	public void onPause(){
		if (mIsInit)
			stopUpdates();
	}
	
	public void onStop(){
		if (mIsInit)
			stopUpdates();		
	}
	
	public void onDestroy(){
		// Routes through onStop(), so teardown happens once whichever lifecycle call comes first.
		if (mIsInit)
			onStop();		
	}


	/**Gets a value that indicates whether the adapter is init
	 * @return boolean value that indicates if the adapter is init
	 */
	public boolean isInit(){
		return mIsInit;
	}


	/**
	 * Restore and observing and allocating memory
	 * After this method is called, you can call other methods in the class
	 */	
	public void restore(){
		// Does nothing while still initialized, so repeated calls cannot register the observer
		// twice.
		if(mIsInit == false){
			mContactList = GtokApplication.getInstance().getContactListInstance();

			if(mContactList != null){
				// New containers are created because reset() may have set the maps and the inflater to null.
				mInflater = (LayoutInflater) mParentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mGroups = new HashMap<String,ArrayList<Person>>();
				mGroupNames = new ArrayList<String>();
				mNewGroupMessages = new HashMap<String, Integer>();

				synchronized (mContactList)
				{
					//first sort the list
					try{
						java.util.Collections.sort(mContactList);
					}catch (Exception e) {
						//nothing
					}

					//Construct the groups array list with the contacts
					getGroups(mContactList);
					mContactList.startObserve(this);
				}				
				
				// Set before the counters are rebuilt, as in the constructor.
				mIsInit = true;
				updateMessageInfo();//Update the number of new messages

				mConversations = GtokApplication.getInstance().getConversationCollectionInstance();
				mConversations.startObserve(this);
				this.notifyDataSetChanged();
				
			}
		}

	}



}
