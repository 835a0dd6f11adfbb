package com.brivaria.gochat.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.activity.FriendListActivity;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.gochat.update.ContactListUpdate;
import com.brivaria.gochat.tools.CancelableWorkerThread;
import com.brivaria.tools.StringTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

/**
 * Manages the population of the friend and groups views. It allows putting items
 * in different groups and implements back-end lists allowing filtering.
 * 
 */
public class FriendRowAdapter extends FriendAbstractAdapter implements
        MenuContainer, Observer {
    /**
     * Tag used for debugging.
     */
    private static final String TAG = GtokApplication
            .getDebugTag(FriendListActivity.class);

    private static final String SUBTAG_FAVORTE_OBSERVERS = " Observers Favorite";
    /**
     * Indexes of the contacts added in the last animated update.
     */
    private int[] mLastUpdateIndexesAdd;
    /**
     * Indexes of the contacts removed in the last animated update.
     */
    private int[] mLastUpdateIndexesRemove;
    /**
     * List containing the contacts in the order they must be displayed
     */
    private ArrayList<Person> mFilteredList = null;
    /**
     * Results of the last filter, only read and changed on the search thread.
     */
    private ArrayList<Person> mSearchResults = null;
    private String lastSearch = null;
    /**
     * Lock for independent access to shared code.
     */
    private Object mLock = new Object();
    /**
     * Thread that takes care of the asynchronous filter.
     */
    private CancelableWorkerThread mSearchThread = null;

    private boolean mNeedsResetAfterSearch = false;
    /**
     * Indicates if this adapter is from a search view, not just a normal
     * contact list.
     */
    private boolean mIsSearch = false;
    /**
     * Indicates whether the filter may set this adapter as the adapter of the
     * list view.
     */
    private boolean mSetSearchAdapter = true;
    /**
     * Number of the items in the filtered list. Also used to avoid some crashes
     * caused by unsynchronized access with array lists of different sizes.
     */
    private int mListSize = -1;
    /**
     * Id of the single invisible group that holds all the contacts.
     */
    private final String THE_INVISIBLE_GROUP = "none";
    /**
     * Object that stores the contacts that have animations defined (values of
     * index from the ExpandableListView). The default object is the one used.
     */
    private SparseArray<Object> mAnimatePositions = new SparseArray<Object>();
    /**
     * State variable to indicate if the delay post has been started to restore
     * the needed values for the animation.
     */
    private boolean mPostedRestoreAnim = false;

    private boolean mHideAllOffline = false;

    private ArrayList<Person> mFilterContacts = null;

    private boolean mHideAllGroupChats = false;

    private Object mObject;

	private ArrayList<Person> mCheckedItems;

    private ArrayList<Person> mContacts;

    private EditText mEditSearch;

    /**
     * Constructor for the adapter
     * 
     * @param parentContext
     *            The context of the parent{@link Activity} that creates this
     *            adapter.
     * @param listView
     *            The ExpandableListView parent of this adapter
     * @param header
     *            The view corresponding to the header of the lists of the
     *            contacts.
     */
    public FriendRowAdapter(FriendListActivity parentContext,
            ExpandableListView listView, View header) {
        super(parentContext, listView, header);
        mObject = new Object();
        mCheckedItems = new ArrayList<Person>();
        if (mContactList != null) {
            synchronized (mContactList) {
                try {
                    Collections.sort(mContactList);
                } catch (Exception e) {
                }
                mContacts = new ArrayList<Person>(mContactList);
            }

            mContactList.startObserve(this);

            mIsInit = true;

        }

    }

    /**
     * Constructor for the adapter.
     * 
     * @param parentContext
     *            The context of the parent{@link Activity} that creates this
     *            adapter.
     * @param listView
     *            The ExpandableListView parent of this adapter
     * @param header
     *            The view corresponding to the header of the lists of the
     *            contacts.
     * @param hideAllOffline
     *            Flag that indicates if this adapter must hide all offline
     *            contacts.
     * @param hideAllGroupChats
     *            Flag that indicates if this adapter must hide all contacts that
     *            are of type Group (group chats).
     * @param filterContacts
     *            The contact to be filtered (deleted), or the Group whose
     *            members are to be filtered.
     * @param searchBox
     *            EditText that is used for the search in this adapter
     */
    public FriendRowAdapter(FriendListActivity parentContext,
            ExpandableListView listView, View header, boolean hideAllOffline,
            boolean hideAllGroupChats, Person filterContacts, EditText searchBox) {
        this(parentContext, listView, header);
        mHideAllOffline = hideAllOffline;
        if (mHideAllOffline) {
            // Iterates from the end so that removing an entry does not shift the indexes still to
            // be visited.
            for (int i = mContacts.size() - 1; i >= 0; --i) {
                // 5 is the displayed state of an offline contact
                if (mContacts.get(i).getDisplayedState() == 5) {
                    mContacts.remove(i);
                }
            }
        }
        if (filterContacts != null) {
            if (!(filterContacts instanceof Group)) {
                mFilterContacts = new ArrayList<Person>();
                mFilterContacts.add(filterContacts);
            } else {
                mFilterContacts = ((Group) filterContacts).getMembers();
            }
            // Removal goes by equality, so each filtered contact takes out one matching entry of
            // the working copy; entries not present are ignored.
            for (int i = mFilterContacts.size() - 1; i >= 0; --i) {
                mContacts.remove(mFilterContacts.get(i));
            }
        }
        mHideAllGroupChats = hideAllGroupChats;
        if (mHideAllGroupChats) {
            // Applied after the offline and explicit filters, so a group chat is dropped whichever
            // of them is set.
            for (int i = mContacts.size() - 1; i >= 0; --i) {
                if (mContacts.get(i) instanceof Group) {
                    mContacts.remove(i);
                }
            }
        }
        mEditSearch = searchBox;
    }

    /**
     * Constructor that indicates that this adapter is used for search, hence it
     * acts differently at certain points.
     * 
     * @param parentContext
     *            The context of the parent{@link Activity} that creates this
     *            adapter.
     * @param listView
     *            The ExpandableListView parent of this adapter
     * @param header
     *            The view corresponding to the header of the lists of the
     *            contacts.
     * @param isSearch
     *            Flag that indicates that this adapter is used for search.
     * @param searchBox
     *            EditText that is used for the search in this adapter
     */
    public FriendRowAdapter(FriendListActivity parentContext,
            ExpandableListView listView, View header, boolean isSearch,
            EditText searchBox) {
        this(parentContext, listView, header);
        mNeedsResetAfterSearch = true;
        mIsSearch = true;
        mEditSearch = searchBox;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object o = null;
        // -2 is treated as "no child" and yields null without touching either list.
        if (childPosition != -2) {
            if (mFilteredList != null) {
                // The filtered list may be replaced or cleared between the count and this call,
                // so an out-of-range index returns null instead of throwing.
                try {
                    o = (mFilteredList.get(childPosition));
                } catch (Exception e) {
                    o = null;
                }
            } else {
                // Without a filter, positions past the end of the contact copy also return null.
                if (childPosition < mContacts.size()) {
                    o = (mContacts.get(childPosition));
                }
            }
        }
        return o;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public void filterListAsync(final String search) {
        synchronized (mLock) {
            // The worker thread is created lazily and shared by all later searches until
            // finalizeSearchThread clears it.
            if (mSearchThread == null) {
                mSearchThread = new CancelableWorkerThread();
            }
            mSetSearchAdapter = true;
            // Pending filters are dropped and the new one goes to the front, so only the latest
            // typed text is filtered.
            mSearchThread.cancelAllCallbacks();
            mSearchThread.postAtFront(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The UI refresh is posted only when filterList reports a change; an
                        // identical search or a failed reset posts nothing.
                        if (filterList(search)) {
                            final ArrayList<Person> results = new ArrayList<Person>(mSearchResults);
                            GtokApplication.getInstance().postRunnable(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mFilteredList = results;
                                            notifyDataSetChanged();
                                            mEditSearch.requestFocus();
                                        }
                                    }, 0);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * It is intended to access mSearchResults, since it may be null when this
     * method it is executed, it is handled. It should be always executed inside
     * a thread.
     * 
     * @param search
     * @return It indicates whether or not the value returned by this method was
     *         different. If it is different another update has to take place.
     */
    private boolean filterList(String search) {
        // The leading space matches the space prefixed to each cached name, so "an" matches the
        // start of any space-separated word, e.g. " ann lee" contains " le" but not " nn".
        String s = " " + StringTools.quitarTilde(search.toLowerCase());
        boolean setAdapter = false;
        // A search adapter reloads the full contact list once, on its first filter, and must then
        // be installed on the list view.
        if (mNeedsResetAfterSearch) {
            try {

                mContacts = GtokApplication.getInstance()
                        .getFullContactList();
                mNeedsResetAfterSearch = false;
                setAdapter = true;
                if (!mIsInit) {
                    mContactList.startObserve(this);
                    mIsInit = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // A normal adapter is installed only if the list view currently shows another one.
            if (mListView.getAdapter() != this) {
                setAdapter = true;
            }
        }
        if (mSearchResults == null) {
            mSearchResults = new ArrayList<Person>(32);
        }
        // A query that extends the previous one can narrow the existing results; otherwise the
        // list is rebuilt from all contacts. E.g. " ab" after " a" filters the previous matches,
        // while " b" after " a" starts again.
        if (lastSearch == null || !s.startsWith(lastSearch)) {
            // We must restore the full list
            mSearchResults.clear();
            for (int i = mContacts.size() - 1; i >= 0; --i) {
                mSearchResults.add(mContacts.get(i));
            }
        } else if (s.equals(lastSearch))
            return false;
        for (int i = mSearchResults.size() - 1; i >= 0; --i) {
            String name = (mSearchResults.get(i).mNamePlain);
            // The normalized name is computed once per contact and cached in mNamePlain, with the
            // same lower-case, accent-stripping and leading-space rules as the query.
            if (name == null) {
                name = StringTools.quitarTilde(mSearchResults.get(i).getName()
                        .toLowerCase());
                name = " " + name;
            }
            mSearchResults.get(i).mNamePlain = name;
            if (!name.contains(s)) {
                mSearchResults.remove(i);
            }
        }
        lastSearch = s;
        // resetSearch clears mSetSearchAdapter, so a filter still in flight after a reset does not
        // reinstall this adapter.
        if (setAdapter && mSetSearchAdapter) {
            GtokApplication.getInstance().postRunnable(new Runnable() {

                @Override
                public void run() {
                    mListView.setAdapter(FriendRowAdapter.this);
                    // The single hidden group must be expanded or no contact rows are shown.
                    mListView.expandGroup(0);
                }
            }, 0);
        }
        return true;
    }


    public void setSearchEditText(EditText editSearch) {
        this.mEditSearch = editSearch;
    }

    /**
     * Finalizes the search thread if it was launched.
     */
    public void finalizeSearchThread() {
        synchronized (mLock) {
            // Cancels pending filters before quitting; a later filterListAsync creates a fresh
            // thread.
            if (mSearchThread != null) {
                mSearchThread.cancelAllCallbacks();
                mSearchThread.quit();
                mSearchThread = null;
            }
        }
    }

    public void resetSearch() {
        // Clearing lastSearch forces the next filter to rebuild from the full list rather than
        // narrow stale results.
        lastSearch = null;
        if (mFilteredList != null) {
            mFilteredList.clear();
        }
        mSetSearchAdapter = false;
        onPause();

    }

    /**
     * Extends the behavior of this method in order to count the number of items
     * in the filtered list (if there is something defined for that).
     */
    @Override
    public void notifyDataSetChanged() {
        if (mFilteredList != null) {
            // The cached size is what getChildrenCount reports in search mode.
            mListSize = mFilteredList.size();
            try {
                Collections.sort(mFilteredList);
            } catch (Exception e) {
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public Person getFriend(int groupPosition, int childPosition) {
        Person f;
        // Outside search mode positions always index the contact copy.
        if (!mIsSearch)
            f = mContacts.get(childPosition);
        else {
            if (mFilteredList == null) {
                f = mContacts.get(childPosition);
            } else {
                // If the filtered list changed size under this call, the contact copy at the same
                // position is returned instead.
                try {
                    f = mFilteredList.get(childPosition);
                } catch (Exception e) {
                    f = mContacts.get(childPosition);
                }
            }
        }
        return f;
    }

    /**
     * Gets the name of the group whose index is the one defined as a parameter.
     * Only one invisible group is handled, so its name is always returned.
     * 
     * @param groupPosition
     *            The index of the group whose name is to be searched.
     * @return The name of the invisible group.
     */
    @Override
    public String getGroupName(int groupPosition) {
        return THE_INVISIBLE_GROUP;
    }

    @Override
    public View getNoAnimatedChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView,
            android.view.ViewGroup parent) {
        View child = getInitalizedView(groupPosition, childPosition,
                isLastChild, convertView, parent);
        /*
         * If the defined positions of children (Views that have animations
         * defined) have any values, and the given position is present, animate
         * the view and remove the position. If a delay post has not been
         * posted, do so to reset the value of the array that contains which
         * children have values.
         */
        try {
            // Each position is animated at most once per update; mAnimatePositions marks positions
            // already handled.
            if ((mLastUpdateIndexesAdd != null || mLastUpdateIndexesRemove != null)
                    && mAnimatePositions.get(childPosition) == null) {
                // was not animated
                mAnimatePositions.put(childPosition, mObject);
                int n = getNumUpdatesAbove(childPosition);
                // -1 means this position itself was added or removed, so it slides in or out;
                // otherwise rows below changes shift by n row heights.
                if (n == -1) {
                    if (mLastUpdateIndexesAdd != null) {
                        animateViewEnter(child);
                    } else {
                        animateViewExit(child);
                    }
                } else if (mLastUpdateIndexesRemove != null && n > 0) {
                    animateViewUp(n, child);
                } else if (mLastUpdateIndexesAdd != null && n > 0) {
                    animateViewDown(n, child);
                }
                // One delayed reset per update clears the index arrays 150 ms later so later binds
                // of the same rows are not animated again.
                if (!mPostedRestoreAnim) {
                    GtokApplication.getInstance().postRunnable(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mLastUpdateIndexesRemove = mLastUpdateIndexesAdd = null;
                                    mPostedRestoreAnim = false;
                                }
                            }, 150L);
                    mPostedRestoreAnim = true;
                }
            }
        } catch (Exception e) {// possible null pointer exception
            e.printStackTrace();
            // A row whose animation setup fails is hidden rather than shown in an unknown state.
            child.setVisibility(View.GONE);
        }
        return child;
    }

    /**
     * Method that animates a view that is entering from another group to
     * another different.
     * 
     * @param view
     *            The view that is being animated.
     */
    private void animateViewEnter(View view) {
        Animation a = AnimationUtils.makeInAnimation(mParentActivity, false);
        a.setFillBefore(true);
        a.setFillAfter(true);
        a.setDuration(300L);
        // Entry waits 300 ms, the length of the exit animation, so it starts after leaving rows
        // are gone.
        a.setStartOffset(300L);
        view.startAnimation(a);
    }

    /**
     * Method that animates a view that is exiting to another group.
     * 
     * @param view
     *            The view that is being animated.
     */
    private void animateViewExit(View view) {
        Animation a = AnimationUtils.makeOutAnimation(mParentActivity, false);
        a.setFillBefore(true);
        a.setFillAfter(true);
        a.setDuration(300L);
        view.startAnimation(a);
    }

    /**
     * Method that animates a view that is moving upwards
     * 
     * @param n
     *            The number of positions moving above
     * @param view
     *            The view that is being animated.
     */
    private void animateViewUp(int n, View view) {
        // Moves the view up by n row heights, e.g. n = 2 with 48 px rows ends at -96 px, after the
        // 300 ms exit.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -1
                * view.getHeight() * n);
        anim.setStartOffset(300L);
        anim.setDuration(300L);
        anim.setFillBefore(true);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    /**
     * Method that animates a view that is entering moving downwards.
     * 
     * @param n
     *            The number of positions moving above. It MUST be positive.
     * @param view
     *            The view that is being animated.
     */
    private void animateViewDown(int n, View view) {
        TranslateAnimation anim = new TranslateAnimation(0, 0,
                -1 * view.getHeight() * n, 0);
        anim.setDuration(300L);
        anim.setFillBefore(true);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // In search mode the count is the cached mListSize, which stays -1 until
        // notifyDataSetChanged first runs with a filtered list.
        return mIsSearch ? mListSize : (mContacts == null ? 0 : mContacts
                .size());
    }

    @Override
    public Object getGroup(int groupPosition) {
        return THE_INVISIBLE_GROUP;
    }

    /**
     * The number of groups. It must have always the same value for all calls
     * because only one group it is handled.
     */
    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getNoAnimatedGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            // override more expensive view for group
            convertView = new LinearLayout(mParentActivity);
        }
        // The single group header is never shown; contacts appear as one flat list.
        convertView.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public ImageView getGroupIndicatorView(View groupView) {
        return null;
    }

    @Override
    protected int compareGroup(Object group1, Object group2) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    protected void addNewElementsToGroupsCollection(Object[][] childs,
            Object[] groups) {

        // Pending updates are applied to the contact copy, honouring the hide-offline flag, then
        // the copy is resorted to keep display order.
        ContactListUpdate.updateList(mUpdates, mContacts, mHideAllOffline);
        Collections.sort(mContacts);
    }

    @Override
    protected void addNewGroupsToCollection(Object[] groups) {
        ContactListUpdate.updateList(mUpdates, mContacts, mHideAllOffline);
        Collections.sort(mContacts);
    }

    @Override
    protected void removeElementsFromGroupsCollection(Object[][] childsToDelete,
            Object[] groupNames) {
        ContactListUpdate.updateList(mUpdates, mContacts, mHideAllOffline);
    }

    @Override
    protected void removeGroupsFromCollection(Object[] groups) {
        ContactListUpdate.updateList(mUpdates, mContacts, mHideAllOffline);
    }

    @Override
    public void addOrRemoveFavoriteAnimation(ArrayList<ContactListUpdate> updates) {
	    return;


    }

    @Override
    public void populateOldAndNewGroups(ContactListUpdate cLU,
            Person oldPerson, Person newPerson, ArrayList<String> oldGroupsNames,
            ArrayList<String> newGroupsNames, ArrayList<String> groupNames) {
        oldGroupsNames.add(THE_INVISIBLE_GROUP);
        newGroupsNames.add(THE_INVISIBLE_GROUP);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data == null) {
            notifyDataSetChanged();
        } else if (data instanceof ArrayList) {
            int j;
            ArrayList<ContactListUpdate> updates = new ArrayList<ContactListUpdate>(
                    (ArrayList<ContactListUpdate>) data);
            // A search adapter only completes the updates' callbacks and refreshes; its contact
            // copy is replaced on the next reset.
            if (mIsSearch) {
                for (ContactListUpdate update : updates) {
                    update.runCallbacks();
                }
                notifyDataSetChanged();
                return;
            }
            // Updates for excluded contacts are completed and discarded; if none remain there is
            // nothing to show.
            if(mFilterContacts != null){
                for (int i = mFilterContacts.size() - 1; i >= 0; --i) {

                    // At most one update per excluded contact is removed, because of the break.
                    for (j = updates.size() - 1; j >= 0; --j) {
                        ContactListUpdate update = updates.get(j);
                        if (update.contact.equals(mFilterContacts.get(i))) {
                            update.runCallbacks();
                            updates.remove(j);
                            break;
                        }
                    }
                }
                if (updates.size() == 0)
                    return;
            }
            if(mHideAllGroupChats){
                for (j = updates.size() - 1; j >= 0; --j) {
                    ContactListUpdate update = updates.get(j);
                    if (update.contact instanceof Group) {
                        update.runCallbacks();
                        updates.remove(j);
                    }
                }
            }

            // Updates are sorted before being applied or animated, as updateList and the animation
            // expect them in order.
            Collections.sort(updates);
            if (!GtokApplication.animateLists) {
                ContactListUpdate.updateList(updates, mContacts, mHideAllOffline);
                notifyDataSetChanged();
            } else {

                notifyAnimationUpdatesInContactList(updates);
            }
        }
    }


    /**
     * Gets the number of updates that are above the defined position, using
     * the arrays that define the last updates that took place.
     * 
     * @param position
     *            The position of the child view
     * @return -2 if there are no updates.<br>
     *         -1 if there is an update matching the position<br>
     *         otherwise the number of updates above that position
     */

    public int getNumUpdatesAbove(int position) {
        int[] array;
        // Added indexes take precedence when both arrays are set.
        if (mLastUpdateIndexesAdd != null) {
            array = mLastUpdateIndexesAdd;
        } else if (mLastUpdateIndexesRemove != null) {
            array = mLastUpdateIndexesRemove;
        } else {
            return -2;
        }
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            // Assumes the array is ascending: counting stops at the first index past the position,
            // and negative entries are skipped. E.g. {1,3,7} for position 5 gives 2, for position
            // 3 gives -1.
            if (array[i] >= 0) {
                if (array[i] < position) {
                    ++n;
                } else if (array[i] > position) {
                    break;
                } else if (array[i] == position) {
                    return -1;
                }
            }
        }
        return n;
    }

    public int getNumValuesSmaller(int[] array, int value) {
        int n = 0;
        // Counts entries below value, stopping after the first 0 entry.
        for (int i = 0; i < array.length; ++i) {
            if (array[i] < value) {
                ++n;
            }
            if (array[i] == 0) {
                break;
            }
        }
        return n;
    }

    public void restore() {
        // Only re-subscribes if not already observing, mirroring the first constructor.
        if (!mIsInit) {
            mContactList = GtokApplication.getInstance()
                    .getContactListInstance();

            if (mContactList != null) {
                synchronized (mContactList) {
                    try {
                        Collections.sort(mContactList);
                    } catch (Exception e) {
                    }
                    mContacts = new ArrayList<Person>(mContactList);
                }

                mContactList.startObserve(this);

                mIsInit = true;
                notifyDataSetChanged();
            }
        }

    }

    @Override
    protected void changeInElement(Object childToErase, Object[] groupWhereErase,
            Object childToAdd, Object[] groupWhereAdd) {
        ContactListUpdate.updateList(mUpdates, mContacts, mHideAllOffline);
        Collections.sort(mContacts);

    }


    public void setItemChecked(int position, boolean value) {
    	if(value)
    		mCheckedItems.add((Person) getChild(0, position));
    	else
    		mCheckedItems.remove((Person) getChild(0, position));
    	notifyDataSetChanged();
	}
    
    public boolean isItemChecked(int position){
    	// Membership is by equals on the Person at the position, not by index.
    	Boolean value = mCheckedItems.contains((Person) getChild(0, position));
    	return value == null ? false : value;
    }

    
    public boolean invertChecked(Person c){
    	boolean isChecked = mCheckedItems.contains(c);
    	if(isChecked)
    		mCheckedItems.remove(c);
    	else
    		mCheckedItems.add(c);
    	return !isChecked;
    }
    
    public boolean invertChecked(int pos){
    	// Goes through getFriend so the toggled contact is the one displayed at the position.
    	return invertChecked(getFriend(0, pos));
    }
    
    public void clearCheckedItems(){
    	mCheckedItems.clear();
    }

	public ArrayList<Person> getCheckedItemPositions() {
		return mCheckedItems;
	}

	public void setCheckedItemPositions(ArrayList<Person> mCheckedItems) {
		// The given list is used as is, so later toggles change the caller's list.
		this.mCheckedItems = mCheckedItems;
	}
	
	/**
	 * After reset the adapter cannot be used again until its lists are reassigned.
	 */
	public void reset(){
		mInflater = null;
		mContacts = null;
		mCheckedItems = null;
	}

	@Override
	public AnimatedExpandableListAdapter.PairGroupChildCollection prepareAddAndRemoveAnimation(ArrayList<ContactListUpdate> mUpdates2) {
        // Every update is put into the single invisible group.
        Object[] groups = new String[] { (String) getGroup(0)};
        Object[][] childs = new Object[1][];
        ArrayList<Person> childsArray = new ArrayList<Person>();
        Person p;
        for (ContactListUpdate contac : mUpdates2) {
            p = contac.contact;
            childsArray.add(p);
        }
        childs[0] = childsArray.toArray();
        for (int i = 0; i < childs[0].length; ++i) {
            DebugLog.addLog("Person[" + i + "] =" + childs[0][i]);
        }
        DebugLog.addLog("Grupo:" + groups[0]);
        return new AnimatedExpandableListAdapter.PairGroupChildCollection(groups, childs);
	}
    
 
   
}
