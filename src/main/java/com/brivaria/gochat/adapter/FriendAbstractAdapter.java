/*
 * Drives an animated, expandable friend list: it builds and recycles contact rows, applies batches
 * of contact-list updates as row animations, and manages one slide-out action menu shared by every
 * row. Menu state lives in mMenu (the single inflated menu view), mMenuContainer (the row
 * container holding it, tagged with friend id plus group name) and mLastViewRowClicked; each row's
 * OnSliderMenuClickListener reads and changes that state through the MenuContainer methods. A row
 * slides its avatar/info layout left to uncover the menu and right to cover it again. Subclasses
 * supply group names, friend lookup and the pairing of add, remove and favorite updates, while
 * onPause/onStop/onDestroy end observation through stopUpdates.
 */
package com.brivaria.gochat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.activity.FriendListActivity;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.GtokContactList;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.dialog.ChooseFriendsDialog;
import com.brivaria.gochat.message.ConversationCollection;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.tools.FlurryHelper;
import com.brivaria.gochat.tools.GoChatTools;
import com.brivaria.gochat.update.ContactListUpdate;
import com.brivaria.gochat.view.FlickInterceptEventsLayout;
import com.brivaria.gochat.view.FrameAvatarView;
import com.brivaria.gochat.view.imageview.RowIconImageView;
import com.brivaria.gochat.view.imageview.StateView;
import com.brivaria.gochat.view.textview.LastMessageTextView;
import com.brivaria.gochat.view.textview.NumNewMessagesTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observer;

/**
 * Adapter para la lista de contactos.
 */
public abstract class FriendAbstractAdapter extends AnimatedExpandableListAdapter 
	implements MenuContainer, Observer{

    public static final String TAG = "Go!Chat FriendAdapter-Abstract";
    public static final String SUBTAG_FLICKS = " FLICKS";

    public static final int ANIM_DURATION = 300;
    /**
     * 600 ms, two back-to-back slides of ANIM_DURATION.
     */
    public static final int TOTAL_ANIM_DURATION = 2 * ANIM_DURATION;
    /**
     * Null means no menu is shown, which is what isThereAVisibleMenu tests; while set, its tag is
     * the owner key (friend id + group name), or "" while a hide animation is running.
     */
    protected ViewGroup mMenuContainer = null;
    protected FriendListActivity mParentActivity;
    /**
     * Set true when a hide slide starts and false when a show starts; the delayed runnable in
     * hideMenu resets the menu only if it is still true, so a show started within those 300 ms
     * keeps the menu.
     */
    protected volatile boolean haveToEraseAll = false;
    protected LayoutInflater mInflater;
    protected ArrayList<ContactListUpdate> mUpdates;
    protected boolean mIsInit = false;
    protected GtokContactList mContactList;
    /**
     * Every holder created in getInitalizedView is added here so stopUpdates can reset all rows,
     * including ones not currently on screen.
     */
    protected ArrayList<ContactRowViewHolder> mObserverTags = new ArrayList<ContactRowViewHolder>();
    protected ConversationCollection mConversations;
  	/**
  	 * Inflated once by the first showMenu call and then moved between rows' containers, never
  	 * re-inflated while non-null.
  	 */
  	protected View mMenu;
  	/**
  	 * Row whose menu was last opened; the no-argument hideMenu/showMenu act on it and resetMenu
  	 * clears it.
  	 */
  	protected View mLastViewRowClicked;
  	
  	public FriendAbstractAdapter(FriendListActivity parentActivity, 
  			ExpandableListView view, View header) {
  		super(parentActivity, view, header, null);

  		mParentActivity = parentActivity;
    	mInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	// Taken from the application singleton; stopUpdates stops observing it and nulls it.
    	mContactList = GtokApplication.getInstance().getContactListInstance();
  	}
  	
  
    
    @Override
    public void setListView(ExpandableListView listView) {
    	// The previous list's recycler listener is cleared first so rows scrapped from it no
    	// longer reset holders; the new list gets one that resets row observers when rows go to
    	// the scrap heap.
    	mListView.setRecyclerListener(null);
      listView.setRecyclerListener(new FriendlistRecyclerListener());
      super.setListView(listView);
    }
  

  	public Context getContext() {
  		return mParentActivity;
  	}

  	/**
  	 * Processes the received friend list updates and animates
  	 * the list accordingly.
  	 */
  	protected void notifyAnimationUpdatesInContactList(ArrayList<ContactListUpdate> updates){
  		// Only the first update's type is read, so a batch is handled as all one type; an empty
  		// list fails at get(0).
  		PairGroupChildCollection matchPairs = null; 
  		Object[] groups = null;
  		Object[][] childs = null;
  		int notificationType = updates.get(0).type;
 
  		mUpdates = updates;
  		// Group/child pairs are computed only for add and remove; other types leave groups and
  		// childs null.
  		if(notificationType == ContactListUpdate.TYPE_ADD
  				|| notificationType == ContactListUpdate.TYPE_REMOVE){
  			matchPairs = prepareAddAndRemoveAnimation(updates);
  			groups = matchPairs.groups;
  			childs = matchPairs.childs;
  		}	

      switch(notificationType){
        case ContactListUpdate.TYPE_STATE_CHANGE: 
        	// With more than one state change the list is refreshed as a whole, so the per-contact
        	// loop below only ever runs for a single update.
        	if(updates.size()>1)  {
        		changeInElement(null, null, null, null);
        		notifyDataSetChanged();
        		break;
        	}
        		ArrayList<Person> oldContactList = new ArrayList<Person>();
        		ArrayList<Person> newContactList = new ArrayList<Person>();
        		ArrayList<String> oldGroupList = null;
        		ArrayList<String> newGroupList = null;
        		ArrayList<String> listOfGroups = null;
        		ContactListUpdate currentForCoupleUpdate = null;
        		Person _new;
        		Person _old;
        		int size = updates.size();
        		for(int i=0; i<size; i++){
        			currentForCoupleUpdate = updates.get(i);
        			
        			// _old is a snapshot of the contact as it is now; _new starts from the same id
        			// and name and takes each field from the update when the update carries it.
        			_old = new Person(currentForCoupleUpdate.contact.getId());
        			_old.setDisplayedState(currentForCoupleUpdate.contact.getDisplayedState());
        			_old.hasConversation = currentForCoupleUpdate.contact.hasConversation;
        			_old.setName(currentForCoupleUpdate.contact.getName());
        			_old.mIsFavorite = currentForCoupleUpdate.contact.mIsFavorite;
        			_old.mRealIsFavorite = currentForCoupleUpdate.contact.mRealIsFavorite;
        			_new = new Person(currentForCoupleUpdate.contact.getId());
        			// -1 means the update has no new state, e.g. a change that only flips
        			// hasConversation keeps the current displayed state in _new.
        			if(currentForCoupleUpdate.newState==-1){
        				_new.setDisplayedState(currentForCoupleUpdate.contact.getDisplayedState());	
        			}
        			else{
        				_new.setDisplayedState(currentForCoupleUpdate.newState);
        			}
        			
        			_new.setName(currentForCoupleUpdate.contact.getName());
        			// A null Boolean in the update means "unchanged", so the contact's current
        			// value is copied.
        			if(currentForCoupleUpdate.hasConversation!=null){
        				_new.hasConversation = currentForCoupleUpdate.hasConversation;
        			}
        			else{
        				_new.hasConversation = currentForCoupleUpdate.contact.hasConversation;
        			}
        			if(currentForCoupleUpdate.isFavorite!=null){
        				_new.mIsFavorite = currentForCoupleUpdate.isFavorite;
        			}
        			else{
        				
        				_new.mIsFavorite= currentForCoupleUpdate.contact.mIsFavorite;
        			}
        			// mRealIsFavorite is copied unchanged into both snapshots.
        			_new.mRealIsFavorite = currentForCoupleUpdate.contact.mRealIsFavorite;
        			
        			oldGroupList = new ArrayList<String>();
        			newGroupList = new ArrayList<String>();
        			listOfGroups = new ArrayList<String>();
        			// The subclass fills the old and new group name lists, which decide where the
        			// row is erased from and re-inserted.
        			populateOldAndNewGroups(currentForCoupleUpdate, _old, _new, oldGroupList, newGroupList, listOfGroups);

        				// Both snapshots with their group arrays are handed to eraseAndAdd to
        				// animate the move.
        				eraseAndAdd(_old, oldGroupList.toArray(), _new, newGroupList.toArray());
        		}
        	          	
  			break;
        case ContactListUpdate.TYPE_REMOVE: 
        try {
							// The exception is only printed; no other handling follows.
							removeElementsFromGroups(childs, groups);
						} catch (IllegalParametersException e) {
							e.printStackTrace();
						}
        break;
        case ContactListUpdate.TYPE_ADD: 
					try {
							addElementsToGroups(childs, groups);
					} catch (IllegalParametersException e) {
						e.printStackTrace();
					}
        break;
        case ContactListUpdate.TYPE_FAVORITE_CHANGE: 
        	// Favorite changes are delegated to the subclass; the empty default ends the switch.
        	addOrRemoveFavoriteAnimation(updates);
        default:
      }
 
    }
  	
	/**
	 * A convertView is reused only when its tag is a ContactRowViewHolder; otherwise row_friend is
	 * inflated and a new holder wired with its own slider listener, whose friend and groupName are
	 * rebound on every call.
	 */
	public View getInitalizedView(final int groupPosition, final int childPosition, 
					final boolean isLastChild, View convertView, final ViewGroup parent) {
		ContactRowViewHolder holder;
    View row = null;
		if (convertView != null && convertView.getTag() instanceof ContactRowViewHolder) {
      row =  convertView;
			// A recycled row may have been set GONE by an earlier null child or binding error.
			row.setVisibility(View.VISIBLE);
			holder = (ContactRowViewHolder) row.getTag();
		}
		else{		
      row = (FlickInterceptEventsLayout) mInflater.inflate(R.layout.row_friend, null);			
      holder = new ContactRowViewHolder();
      holder.animLayout = (RelativeLayout) row.findViewById(R.id.avatar_and_info_layout);
      holder.animLayout.setBackgroundDrawable(ThemesHelper.get_bg_contact_row());
      
      holder.frameAvatar = (FrameAvatarView) row.findViewById(R.id.frame_avatar_view);
      holder.itemRight = row.findViewById(R.id.avatar_and_info_layout);
      holder.state = (StateView) row.findViewById(R.id.state);
      holder.nick = (TextView) row.findViewById(R.id.nickname);
      
      holder.silence = (ImageView) row.findViewById(R.id.image_silence);
      holder.silence.setImageDrawable(ThemesHelper.get_ic_contact_row_mute());
      
      holder.counter = (NumNewMessagesTextView) row.findViewById(R.id.counter_message_unread);
      holder.sendImage = (RowIconImageView) row.findViewById(R.id.send_image);
      holder.lastMessage = (LastMessageTextView) row.findViewById(R.id.last_message);
      
      holder.menuContainer = (RelativeLayout) row.findViewById(R.id.layout_menu_container);
    	
      //Slider menu	
      holder.onClickListener = new OnSliderMenuClickListener();
      holder.onClickListener.container = FriendAbstractAdapter.this;
      
      holder.sliderLayoutRight = (ViewGroup) row.findViewById(R.id.slider_button_layout_right);
      holder.sliderLayoutRight.setOnClickListener(holder.onClickListener);
      holder.sliderViewRight = (ImageView) row.findViewById(R.id.slider_button_right);
      holder.sliderViewRight.setOnClickListener(holder.onClickListener);
      holder.sliderViewRight.setImageDrawable(ThemesHelper.get_bg_contact_row_slider());
      
      holder.sliderLayoutLeft = (ViewGroup) row.findViewById(R.id.slider_button_layout_left);
      holder.sliderLayoutLeft.setOnClickListener(holder.onClickListener);
      holder.sliderViewLeft = (ImageView) row.findViewById(R.id.slider_button_left);
      holder.sliderViewLeft.setOnClickListener(holder.onClickListener);      
    	
      row.setTag(holder);
      
      // Kept so stopUpdates can reset this holder's observing views later.
      mObserverTags.add(holder);
		}
		
		// Drops any slide left over from the row's previous binding; prepareMenu restarts one if
		// this row owns the menu.
		row.clearAnimation();

    try{   
      holder.counter.setBackgroundDrawable(ThemesHelper.get_ic_contact_row_new_messages());

      Person friend;
      String groupName = (String) getGroup(groupPosition);
      friend = (Person) getChild(groupPosition, childPosition);
		  // A missing child hides the row rather than binding it; any exception during binding
		  // does the same.
		  if(friend==null)
		    row.setVisibility(View.GONE);
		  else{
    	  holder.onClickListener.friend = friend;
        holder.onClickListener.groupName = groupName;
    	  
        holder.frameAvatar.setOwner(friend);
        // The menu state is applied before the holder is handed to the friend, so a recycled row
        // shows the correct slide position.
        prepareMenu(this, groupName, friend, holder, row);
      	setFrameParentBackground(holder.animLayout, friend);
      	
      	friend.setView(holder);

        // Group entries carry no presence state, so the state view is hidden for them.
        if(friend instanceof Group) holder.state.setVisibility(View.GONE);
        else holder.state.setVisibility(View.VISIBLE);
		  }
    }
		catch(Exception e) {
		  e.printStackTrace();
			row.setVisibility(View.GONE);
		}
		return row;
	}
	
	/**
	 * The owner key joins friend id and group name, e.g. id 42 in group "Work" gives "42Work", so
	 * one contact listed in two groups keeps separate menu ownership; a recycled row matching the
	 * key is redrawn slid left and the menu moved into it, and any other row is redrawn normal
	 * with its own container emptied.
	 */
	public void prepareMenu(MenuContainer container, String groupName, Person friend, ContactRowViewHolder holder, View view) {
    // Look for the MENU CONTAINER
    ViewGroup currentContainer = container.getContainer();

    // There IS a visible menu?
    if (isThereAVisibleMenu(currentContainer)) {
      // This IS the menu's owner?
      if (isMenusOwner(currentContainer, friend.getId()+groupName)) {
      	// Show the sliding layout in the right position
      	showLayoutAsTranslated(holder, friend);
      	
        // Since we're reusing the layout remember that this is the owner!!
      	setViewAsMenusOwner(container, view, friend.getId()+groupName);
      } else {
        // We're not the owner! Show the container as hidden
        showLayoutAsNormal(holder);
        // Clear the container so there won't be doubts
        clearViewContainerFromView(view);
      }
    } else {
      // Since there's no menu we don't do anything
    }
  }

  // ##################### MENU HELPERS ######################

  private boolean isThereAVisibleMenu(ViewGroup currentContainer) {
    // A null container is the only sign that no menu is shown.
    return currentContainer != null;
  }

  /**
   * Requires the container's tag to be non-null; showMenu and setViewAsMenusOwner always set it
   * when attaching a container.
   */
  private boolean isMenusOwner(View currentContainer, String id) {
    return currentContainer.getTag().equals(id);
  }

  /**
   * Reports the left slider's clickable flag.
   */
  private boolean wasShownAsTranslated(ContactRowViewHolder holder) {
    return holder.sliderLayoutLeft.isClickable();
  }

  private void showLayoutAsNormal(ContactRowViewHolder holder) {
    // A zero-duration slide with fillAfter snaps the layout to x = 0 with no visible motion.
    Animation anim = getSlideToRightAnimation(holder.animLayout);
    anim.setDuration(0);
    anim.setFillAfter(true);
    holder.animLayout.setVisibility(View.VISIBLE);
    holder.animLayout.startAnimation(anim);
  }

  private void clearViewContainerFromView(View view) {
    ViewGroup thisViewsContainer = (ViewGroup) view.findViewById(R.id.layout_menu_container);
    thisViewsContainer.removeAllViews();
    thisViewsContainer.setVisibility(View.GONE);
    thisViewsContainer.clearAnimation();
  }

  /**
   * The layout is made invisible and snapped to its slid-left position with no visible motion,
   * matching what showMenu leaves behind after its animation.
   */
  private void showLayoutAsTranslated(ContactRowViewHolder holder, Person friend) {
    holder.animLayout.clearAnimation();
  	holder.animLayout.setVisibility(View.INVISIBLE);
  	setFrameParentBackground(holder.animLayout, friend);
  	Animation anim = getSlideToLeftAnimation(holder.animLayout);
  	anim.setDuration(0);
  	anim.setFillAfter(true);
  	holder.animLayout.startAnimation(anim);
  }

  /**
   * The shared menu view can have only one parent, so it is detached from its old container before
   * addView; adding it while still attached would throw.
   */
  private void setViewAsMenusOwner(MenuContainer container, View view, String id) {
    ViewGroup newContainer = (ViewGroup) view.findViewById(R.id.layout_menu_container);
    // Set and Tag the view as the menu's owner
    container.setContainer(newContainer);
    newContainer.setTag(id);

    // Remove the menu from the old container
    View menu = container.getMenu();
    if(menu.getParent()!=null) {		
      ViewGroup parent = (ViewGroup)menu.getParent(); 		
      parent.removeAllViews();
    }

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
    // Places the menu to the right of the row's R.id.frame view.
    params.addRule(RelativeLayout.RIGHT_OF, R.id.frame);
    menu.setLayoutParams(params);

    newContainer.addView(menu);
    newContainer.setVisibility(View.VISIBLE);

    // Recorded so the no-argument hideMenu targets this recycled view.
    container.setLastViewRowClicked(view);
  }
  
  // ##################### MENU HELPERS ######################


  /**
   *	Resets the contact list menu, freeing the resources in the process
   */
  public void resetMenu(){
  	// Si hay un contenedor entonces hay un menú
  	if(mMenuContainer!=null){
  		// Liberamos los recursos para ahorrar memoria 
  		freeMenuResources();
  		// Resources are freed before removeAllViews, because freeMenuResources finds the avatar by
  		// searching inside the container.
  		mMenuContainer.removeAllViews();
      mMenuContainer.setVisibility(View.GONE);
      // Nulling the container is what later calls read as "no menu shown".
      mMenuContainer = null;
      mLastViewRowClicked = null;
  	}
  }
  
  private void freeMenuResources(){
  	try{
	  	if(mMenuContainer!=null){
	    	// Only the slider menu avatar is reset; any exception is printed and ignored.
	    	FrameAvatarView iv = (FrameAvatarView) mMenuContainer.findViewById(R.id.avatar_slider);
	    	if(iv!=null)
	    		iv.reset();
	  	}
  	}
  	catch(Exception e){
  		e.printStackTrace();
  	}
  }

  @Override
  public ViewGroup getContainer() {
    return mMenuContainer;
  }

  @Override
  public void setContainer(ViewGroup container) {
  	// Clearing the container first releases the avatar held by the old one.
  	if(container==null){
  		freeMenuResources();
  	}
    mMenuContainer = container;
  }
  
  @Override
  public void setLastViewRowClicked(View view){
  	mLastViewRowClicked = view;
  }
  
  @Override
  public View getLastViewRowClicked(){
  	return mLastViewRowClicked;
  }

  @Override
  public View getMenu() {
    return mMenu;
  }

  @Override
  public void setMenu(View menu) {
    mMenu = menu;
  }
  
  private void setFrameParentBackground(View frameParent, Person friend){
  }
  
  public void hideMenu(){
  	hideMenu(mLastViewRowClicked);
  }
  
  /**
   * Simulates a tap on the left slider, so the same listener path (analytics event and slide-back)
   * runs as for a real tap.
   */
  public void hideMenu(View v){
  	if(v!=null){
  		View slider = v.findViewById(R.id.slider_button_left);
  		if(slider!=null && slider.isClickable()){
  			slider.performClick();
  		}
  	}
  }
  
  /**
   * Hides the menu of the last clicked row without the slide animation
   */
  public void hideMenuNoAnimation(){
  	// Acts only when the menu container is visible and its tag matches the last clicked row's
  	// owner key; the zero-duration, fill-after animation puts the layout straight back in place
  	// before the menu is reset.
  	if(mLastViewRowClicked!=null){
  		ContactRowViewHolder holder = (ContactRowViewHolder) mLastViewRowClicked.getTag();
  		ViewGroup menuContainer = holder.onClickListener.container.getContainer();
  		if(menuContainer.getVisibility()!=View.GONE
  				&& menuContainer.getTag().equals(holder.onClickListener.friend.getId()+holder.onClickListener.groupName)){
  			Animation anim = AnimationUtils.makeInAnimation(mParentActivity, false);
  			anim.setDuration(0);
  			anim.setFillAfter(true);
  			holder.animLayout.setVisibility(View.VISIBLE);
  			holder.animLayout.startAnimation(anim);
  			resetMenu();
  		}
  	}
  }
  
  public void showMenu(){
  	showMenu(mLastViewRowClicked);
  }
  
  /**
   * The right slider is made non-clickable while its row's menu is open, so this only opens a menu
   * on a row where it is closed.
   */
  public void showMenu(View v){
  	if(v!=null){
  		View slider = v.findViewById(R.id.slider_button_right);
  		if(slider!=null && slider.isClickable()){
  			slider.performClick();
  		}
  	}
  }
  
  @Override
  protected int getChildHeight() {
  	// getDimension returns pixels as a float; the cast drops the fraction.
  	return (int)mParentActivity.getResources().getDimension(R.dimen.height_row);
  }
  
  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
  	return true;
  }
  
  /**
   * Resets the row's views so a recycled or stopped row stops reflecting the previous friend.
   */
  public void resetTagObservers(ContactRowViewHolder holder){
  	holder.frameAvatar.reset();
  	holder.lastMessage.reset();
  	holder.counter.reset();
  	holder.sendImage.reset();
  	holder.state.reset();
  }
  
  @Override
  protected int onGroupClickListener(int groupPosition){
		// Any open menu is closed when a group is clicked; the returned value is ANIM_DURATION,
		// 300 ms.
		hideMenu();
    return ANIM_DURATION;
  }
  
  public abstract String getGroupName(int groupPosition);
  
  /**
   * Find the friend in a group given its position in the item adapter
   */
  public abstract Person getFriend(int groupPosition, int childPosition);
    
  /**
   * Only rows tagged with a ContactRowViewHolder are reset when scrapped.
   */
  private class FriendlistRecyclerListener implements AbsListView.RecyclerListener  {
    @Override
    public void onMovedToScrapHeap(View view) {
    	Object tag = view.getTag();
    	if(tag!=null&&tag instanceof ContactRowViewHolder){
    		resetTagObservers((ContactRowViewHolder)tag);
    	}
    }	
  }
 
  @Override
  protected int compareItem(Object e1, Object e2) {
    Person pR = (Person) e1;
    Person pA = (Person) e2;
    // Full comparison; compareItemMovements below ignores the id and is what distinguishes a move
    // from a change of identity.
    return pR.compareTo(pA);
  }
  
  @Override
  protected int compareItemMovements(Object e1, Object e2) {
  	Person pR = (Person) e1;
    Person pA = (Person) e2;
    return pR.compareToIgnoreId(pA);
  }
 
  /**
   * We cleanup the onscreen user menu when sliding the list 
   */
  @Override
  protected void onScrollStateChanged() {
  	// A menu is open only while a last clicked row is recorded; scrolling then logs a "Scroll"
  	// close and hides it.
  	View lastViewClicked = getLastViewRowClicked();
  	if(lastViewClicked!=null){
  		FlurryHelper.onSliderMenuClose(GtokApplication.currentTheme, "Scroll");
  		hideMenu();
  	}
  }
  
	abstract public void addOrRemoveFavoriteAnimation(ArrayList<ContactListUpdate> updates);

	abstract public void populateOldAndNewGroups(ContactListUpdate update, Person oldPerson, Person newPerson,
			ArrayList<String> oldGroups, ArrayList<String> newGroups, ArrayList<String> groupNames);

	abstract public PairGroupChildCollection prepareAddAndRemoveAnimation(
			ArrayList<ContactListUpdate> updates) ;

  /*
   * On Click Listeners for the Slide View
   */  
  
  public class OnSliderMenuClickListener implements View.OnClickListener {

	  /**
	   * A favorite click hides the menu after 150 ms and toggles the favorite at 450 ms, once the
	   * 300 ms slide back has finished.
	   */
	  public static final int TIME_TO_SHOW_FAVORITE_CHANGES = 150;
	  public static final int SLIDER_ANIM_DURATION = 300;
	  /**
	   * Rebound on every row bind; container is the adapter itself, set once when the holder is
	   * created.
	   */
	  public String groupName;
    public Person friend;
    public MenuContainer container;

    @Override
    public void onClick(View v) {
    	int vId = v.getId();
      if(v.getId()==R.id.open_chat){
				FriendAbstractAdapter.this.hideMenu();
				// Opening or closing the chat waits 300 ms, one slide duration, so the menu is
				// already hidden when the chat changes.
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(friend.conversation!=null)
							FlurryHelper.onCloseChat("Slider", GtokApplication.currentTheme);
		    		mParentActivity.openOrCloseChat(friend);
		    		mParentActivity.resetMenu();
					}
				}, SLIDER_ANIM_DURATION);
      } else if (vId == R.id.favorite) {
      	if(GtokApplication.animateLists){
      		// The delay passed, 450 ms, is the moment the delayed favorite toggle below runs.
      		postAnimations(TIME_TO_SHOW_FAVORITE_CHANGES +SLIDER_ANIM_DURATION);
      	}
      	
        FlurryHelper.onFavoriteChange("Slider", GtokApplication.currentTheme);
        if (friend instanceof Group){
        	ChooseFriendsDialog.inviteToGroupChat(mParentActivity, friend, true,
							new Runnable() {
								@Override
								public void run() {

					      	try {
										// Selection is moved after the invite dialog's callback;
										// any exception there is ignored.
										mParentActivity.getExpandableListView().setSelection(1);
									} catch (Exception e) {
									}
								}
							});
        }
        else{
        	// The icon is set to what showMenu would display after the toggle, previewing the new
        	// state before the toggle itself runs at 450 ms.
        	boolean isFav = friend.isFavorite();
	        if(isFav){
	        	((ImageView)v).setImageDrawable(ThemesHelper.get_ic_slider_menu_favorite());
	        }
	        else{
	        	((ImageView)v).setImageDrawable(ThemesHelper.get_ic_slider_menu_favorite_off());
	        }
        }	
        
        v.postDelayed(new Runnable() {
					@Override
					public void run() {
						FriendAbstractAdapter.this.hideMenu();
					}
				}, TIME_TO_SHOW_FAVORITE_CHANGES);
        // Favorite state is read again when the runnable runs and then inverted, for groups as
        // well as contacts.
        v.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						boolean isFav = friend.isFavorite();
		        friend.setFavorite(!isFav, true, true, GtokApplication.getInstance().mService);
		        mParentActivity.resetMenu();
					}
				}, TIME_TO_SHOW_FAVORITE_CHANGES+SLIDER_ANIM_DURATION);
      
      } else if (vId == R.id.edit) {
        // The dialog's callback refreshes the list through notificarCambiado(false); the menu is
        // hidden at once without waiting for the dialog.
        GoChatTools.launchChangeAliasDialog(friend,mParentActivity, new Runnable() {
					
					@Override
					public void run() {
						mParentActivity.notificarCambiado(false);
						
					}
				});
        FriendAbstractAdapter.this.hideMenu();
      } else if (vId == R.id.mute) {
        FlurryHelper.onContactMute("Slider", GtokApplication.currentTheme);
        // After the toggle, a silenced contact shows the mute_off icon, the same rule showMenu
        // uses.
        boolean silence = friend.isSilence();
        friend.setSilence(!silence);
        silence = !silence;
        if(silence){
        	((ImageView)v).setImageDrawable(ThemesHelper.get_ic_slider_menu_mute_off());
        }
        else{
        	((ImageView)v).setImageDrawable(ThemesHelper.get_ic_slider_menu_mute());
        }	
        FriendAbstractAdapter.this.hideMenu();
        
        // The container is read after hideMenu, whose reset is delayed 300 ms, so it is still
        // attached; its parent is the row that holds the image_silence icon.
        ImageView muteIcon = (ImageView)((ViewGroup)container.getContainer().getParent()).findViewById(R.id.image_silence);
        if(muteIcon!=null){
        	if(silence){
        		muteIcon.setVisibility(View.VISIBLE);
        	}
        	else{
        		muteIcon.setVisibility(View.GONE);
        	}	
        }
      } else if (vId == R.id.avatar_slider) {
      	// Opens the profile, then hides the menu after 600 ms.
      	mParentActivity.onContextMenuProfile(friend.id);
      	
      	v.postDelayed(new Runnable() {
				
					@Override
					public void run() {
						FriendAbstractAdapter.this.hideMenu();
					}
				}, 600);
      }
      
      else if(vId == R.id.slider_button_right){
        FlurryHelper.onSliderMenuOpen(GtokApplication.currentTheme);
 	      // The right slider image sits two levels below the row and its layout one level, so both
 	      // lookups reach the row view whose tag is the holder.
 	      showMenu((ViewGroup)v.getParent().getParent());     	
      }
      
      else if(vId == R.id.slider_button_layout_right){
 	      showMenu((ViewGroup)v.getParent());     	
      }
      
      else if(vId == R.id.slider_button_left){
        
        FlurryHelper.onSliderMenuClose(GtokApplication.currentTheme, "Click");
    		// Both left slider views reach the row with a single getParent call.
    		hideMenu((ViewGroup)v.getParent());
      }
      
      else if(vId == R.id.slider_button_layout_left){
        
        FlurryHelper.onSliderMenuClose(GtokApplication.currentTheme, "Click");
    		hideMenu((ViewGroup)v.getParent());
      }     
    }
 
    /**
     * view must be a row tagged with its holder; the right sliders are made clickable again before
     * the visibility and owner checks, so the row can reopen its menu even when it was not the
     * owner.
     */
    public void hideMenu(ViewGroup view) {	
			ContactRowViewHolder holder = (ContactRowViewHolder) view.getTag();
			
      View viewToSlide = holder.animLayout;
      ViewGroup menuContainer = container.getContainer();
      
      // Si se ha vaciado el contenedor no hay nada
      if(menuContainer==null) return;
      
      menuContainer.clearAnimation();
      
      holder.sliderViewRight.setClickable(true);
      holder.sliderLayoutRight.setClickable(true);
      
      // Si el pointer está vacio no hay nada que ocultar
      if(menuContainer.getVisibility()==View.GONE) return; 
      
      // Si el propietario del menú no soy yo no debo hacer nada
      if(!menuContainer.getTag().equals(friend.getId()+groupName)) return;
      
      // Invalidamos la etiqueta
      menuContainer.setTag("");
      
      Animation anim = getSlideToRightAnimation(viewToSlide);
      // Checked by the delayed reset below; a show started before it fires sets this false and
      // keeps the menu.
      haveToEraseAll = true;
      
      setFrameParentBackground(viewToSlide, friend);
      
      // Cambio el icono del botón del slider
      holder.sliderViewLeft.setImageResource(android.R.color.transparent);
      // The layout was left invisible by the show animation, so it must be visible again before
      // sliding back.
      viewToSlide.setVisibility(View.VISIBLE);
      viewToSlide.startAnimation(anim);
      
      viewToSlide.postDelayed(new Runnable() {
				
				@Override
				public void run() {
	      	// After the 300 ms slide, the menu is reset only if no other show retagged the
	      	// container or cleared haveToEraseAll in between.
	      	ViewGroup container2 = container.getContainer();
	      	if(container2!=null
	      			&&container2.getTag()!=null
	      			&&container2.getTag().equals("")
	      			&&haveToEraseAll) 
	      		{
	      		  resetMenu();
	      		}
				}
			}, ANIM_DURATION);
    }

    /**
     * The menu is inflated and its buttons cached in a MenuTag only on first use, but listeners
     * and icons are rebound on every call for the current friend.
     */
    public void showMenu(View view) {
      View menu = container.getMenu();
			ContactRowViewHolder holder = (ContactRowViewHolder) view.getTag();
			final View viewToSlide = holder.animLayout;
			
			if (menu == null) {
      	LayoutInflater inflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menu = (LinearLayout) inflater.inflate(R.layout.menu_row_friend_list, null);
      
        MenuTag tag = new MenuTag();
        tag.edit = (ImageButton)menu.findViewById(R.id.edit);
        tag.favorite = (ImageButton)menu.findViewById(R.id.favorite);
        tag.openChat = (ImageButton)menu.findViewById(R.id.open_chat);
        tag.mute = (ImageButton)menu.findViewById(R.id.mute);
        tag.avatar = (FrameAvatarView)menu.findViewById(R.id.avatar_slider);
        
        tag.edit.setImageDrawable(ThemesHelper.get_ic_slider_menu_edit());

        menu.setTag(tag);
        container.setMenu(menu);
      }
      
      menu.findViewById(R.id.layout_menu_row_friend_list).setBackgroundDrawable(ThemesHelper.get_bg_slider_menu());
      
      // Listener code
      MenuTag tag = (MenuTag) menu.getTag();
      if(tag.avatar!=null) {
          tag.avatar.setOwner(friend);
          tag.avatar.setOnClickListener(this);
          tag.avatar.setBackgroundDrawable(ThemesHelper.get_button_slider_menu());
     	}
      	
			tag.openChat.setOnClickListener(this);
		  if(friend.hasConversation){
		  	tag.openChat.setImageDrawable(ThemesHelper.get_ic_slider_menu_closechat());
		  }
		  else{
		  	tag.openChat.setImageDrawable(ThemesHelper.get_ic_slider_menu_openchat());
		  }
		  tag.openChat.setBackgroundDrawable(ThemesHelper.get_button_slider_menu());
        
    tag.favorite.setOnClickListener(this);
    if(!(friend instanceof Group)){
      boolean isFav2 = friend.isFavorite();
      // A favorite contact gets the favorite_off icon as the action to unmark it; groups keep
      // whatever icon the button already shows.
      tag.favorite.setImageDrawable(isFav2?ThemesHelper.get_ic_slider_menu_favorite_off():ThemesHelper.get_ic_slider_menu_favorite());
    }
    tag.favorite.setBackgroundDrawable(ThemesHelper.get_button_slider_menu());

    // Blocked contacts also show the mute_off icon.
    if(friend.isSilence()||friend.isBlocked()){
  			tag.mute.setImageDrawable(ThemesHelper.get_ic_slider_menu_mute_off());
  	}
  	else{
  			tag.mute.setImageDrawable(ThemesHelper.get_ic_slider_menu_mute());
  	}
    tag.mute.setBackgroundDrawable(ThemesHelper.get_button_slider_menu());
    tag.mute.setOnClickListener(this);
    
    tag.edit.setOnClickListener(this);
    tag.edit.setBackgroundDrawable(ThemesHelper.get_button_slider_menu());   
    
    ViewGroup container2;
    // Three cases follow: no container yet, so this row's container takes the menu; another owner,
    // so the menu is moved here and the old row slides back; or the same owner, so the container
    // is reused as is.
    if (container.getContainer() == null) {
      // Con los datos marginales no tenemos container, lo construimos
    	container2 = holder.menuContainer;
      container.setContainer(container2);
      container2.setVisibility(View.GONE);
    
      RelativeLayout.LayoutParams  params =new  RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
      menu.setLayoutParams(params);
      container2.addView(menu);
    } else {
      container2 = container.getContainer();
      
    	// The container's tag must be non-null here, since every attached container is tagged.
    	if (!container2.getTag().equals(friend.getId()+groupName)) {
      	haveToEraseAll = false;
      	((ContactRowViewHolder)((ViewGroup)container2.getParent()).getTag()).sliderLayoutRight.setClickable(true);
      	((ContactRowViewHolder)((ViewGroup)container2.getParent()).getTag()).sliderViewRight.setClickable(true);
        container2.removeAllViews();
        container2 = holder.menuContainer;
        container2.setVisibility(View.GONE);
        container.setContainer(container2);
        RelativeLayout.LayoutParams params =new  RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
        menu.setLayoutParams(params);
        container2.addView(menu);
        
        if(container==null){
        	DebugLog.addLog("container==null");
				}
        
        // Only logs when no last clicked row is recorded.
        if(container.getLastViewRowClicked()==null){
        	DebugLog.addLog("container.getLastViewRowClicked()==null");
				}
                
        // Anulamos la última animación que se hizo
        if(container.getLastViewRowClicked()!=null) container.getLastViewRowClicked().clearAnimation();
        	if(container.getLastViewRowClicked()!=null){
        		View slideView = container.getLastViewRowClicked().findViewById(R.id.avatar_and_info_layout);
	          Animation anim = getSlideToRightAnimation(slideView);
	          anim.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
	          // The previous row's layout slides back over 300 ms; its listener does nothing.
	          slideView.startAnimation(anim);
        	}
      	}
    }
    	
    // Right sliders are disabled so repeated taps cannot restart the show; hideMenu enables them
    // again.
    holder.sliderLayoutRight.setClickable(false);
    holder.sliderViewRight.setClickable(false);
    container2.clearAnimation();
    // Only a container that is still hidden animates; for the same owner with the menu already
    // visible, nothing further happens.
    if (container2.getVisibility() == View.GONE) {
    	// Tagging with the owner key and clearing haveToEraseAll cancels any erase still pending
    	// from an earlier hide.
    	container2.setTag(friend.getId()+groupName);
      Animation anim = getSlideToLeftAnimation(viewToSlide);
      haveToEraseAll = false;
      anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// The container appears as the slide starts, so the menu is uncovered by the
					// moving row.
					if(container!=null && container.getContainer()!=null)
						container.getContainer().setVisibility(View.VISIBLE);
					
      		setFrameParentBackground(viewToSlide, friend);	
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Cuando la animación termina, ocultamos el elemento (para cambiar el foco de clics)
					viewToSlide.postDelayed(new Runnable() {
						
						@Override
						public void run() {
						viewToSlide.setVisibility(View.INVISIBLE);
						}
					}, 100);
					
					
				}
			});
      // Recorded so hideMenu() and hideMenuNoAnimation target this row later.
      container.setLastViewRowClicked(view);
      viewToSlide.startAnimation(anim);
    }  
  }
}

  private Animation getSlideToLeftAnimation(View v) {		
		// Ends the slide with the extra slider dimension of the row still showing, e.g. width 480
		// px and extra size 60 px give newX = -420.
		int newX = mParentActivity.getResources().getDimensionPixelOffset(R.dimen.extra_size_button_slider)-v.getWidth();
    TranslateAnimation anim = new TranslateAnimation(0, newX,0,0);
    anim.setFillAfter(true);
    anim.setDuration(ANIM_DURATION);
    return anim;
  }
  
  /**
   * Reverse of the left slide, e.g. from -420 back to 0 for the same 480 px row.
   */
  private Animation getSlideToRightAnimation(View v) {		
		int widthOfSlider = mParentActivity.getResources().getDimensionPixelOffset(R.dimen.extra_size_button_slider);
		int newX = widthOfSlider-v.getWidth();
    TranslateAnimation anim = new TranslateAnimation(newX, 0, 0, 0); 
    anim.setFillAfter(true);
    anim.setDuration(ANIM_DURATION);
    return anim;
  }	
  
  public boolean isInit() {
    return mIsInit;
  }
  
  public void onDestroy(){
  	// onStop runs first (only if initialised), so the rows are detached before the holder
  	// list is cleared.
  	if(mIsInit){
      onStop();
    }
  	if(mObserverTags!=null){
  		mObserverTags.clear();
  	}
  }
  
  /**
   * Pause and stop both call stopUpdates, and only while mIsInit is set.
   */
  public void onPause(){
    if(mIsInit){
      stopUpdates();
    }
  }
  
  public void onStop() {
    if(mIsInit){
      stopUpdates();
    }
  }
  
  /**
   * Stops observing the contact list and conversations, resets every stored holder and the menu
   * avatar, then nulls both references and clears mIsInit, so later onPause/onStop calls skip it
   * while mIsInit stays false.
   */
  public void stopUpdates(){
  	
		if(mContactList!=null){
		  mContactList.stopObserve(this);
		}
  	
  	Iterator<ContactRowViewHolder> iter = mObserverTags.iterator();
  	while(iter.hasNext()){
  		ContactRowViewHolder holder = iter.next();
  		resetTagObservers(holder);
  	}
  	
  	freeMenuResources();
  	
  	if(mConversations!=null){
  		mConversations.stopObserve(this);
  	}
  	mContactList = null;
  	mConversations = null;
    mIsInit = false;
  }

  /**
   * Per-row cache of subviews plus the row's slider listener; stored as the row's tag and
   * recognized by instanceof when rows are recycled or scrapped.
   */
  public class ContactRowViewHolder {
    public LastMessageTextView lastMessage;
    public TextView nick;
    public RelativeLayout notificationMessagesLayout;
    public StateView state;
    public TextView dateLastMessage;
    public OnSliderMenuClickListener onClickListener;
    public FrameAvatarView frameAvatar;
    public NumNewMessagesTextView counter;
    public RowIconImageView sendImage;
    public ImageView sliderViewRight;
    /**
     * Its clickable flag, kept in step with sliderViewRight, is false while this row's menu is
     * open.
     */
    public ViewGroup sliderLayoutRight;
    public View itemRight;
    public ImageView sliderViewLeft;
    public ViewGroup sliderLayoutLeft;
    public RelativeLayout animLayout;
    /**
     * The row's own container; showMenu moves the shared menu into it when this row takes
     * ownership.
     */
    public RelativeLayout menuContainer;
    public ImageView silence;

    public ImageView blocked;
  }
}
