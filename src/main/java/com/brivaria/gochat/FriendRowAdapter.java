/*
 * Backs an ExpandableListView with a single hidden group whose children are contacts from the
 * application's shared contact list. Each contact is drawn as a row with an avatar, a checkbox and
 * a slide-out menu. The adapter copies the shared list into mContacts and registers as an
 * Observer; each update either patches that copy, optionally animating inserted, removed and
 * shifted rows, or re-sorts and refreshes. In search mode a CancelableWorkerThread narrows the
 * list by name in the background and posts results back through GtokApplication.postRunnable,
 * after which getChild, getChildView and getChildrenCount read mFilteredList. One menu View is
 * shared by all rows through the MenuContainer methods, and callers stop observation with onPause,
 * onStop or onDestroy and re-attach with restore.
 */
package com.brivaria.gochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.CancelableWorkerThread;
import com.brivaria.gochat.tools.GoChatTools;
import com.brivaria.gochat.tools.StringTools;
import com.brivaria.gochat.update.ContactListUpdate;
import com.brivaria.gochat.view.AvatarView;
import com.brivaria.gochat.view.LastMessageTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements MenuContainer so that OnFrameClickListener and prepareMenu can keep the single open
 * menu, its host container and the frame that opened it on the adapter.
 */
public class FriendRowAdapter extends BaseExpandableListAdapter implements
		MenuContainer, Observer {
	private Activity mParentActivity;
	private LayoutInflater mInflater;
	private GtokContactList mFriendList;
	/**
	 * Persons are stored, not positions, so a checked contact stays checked when filtering moves
	 * it to another position.
	 */
	private ArrayList<Person> mCheckedItems;
	private ExpandableListView mListView;

	private FriendListActivity mFriendListActivity = null;
	private ViewGroup mMenuContainer = null;
	private View mMenu = null;
	/**
	 * Frame view of the row whose menu is open; hideMenu clicks it to slide the menu away.
	 */
	private View mLastFrame = null;
	/**
	 * True while a slide-out animation runs, so hideMenu does not start a second one.
	 */
	private boolean mIsHidingMenu = false;
	/**
	 * Working copy of the shared contact list that non-search rows are read from; update patches
	 * it in place.
	 */
	private ArrayList<Person> mContacts;
	/**
	 * Search results; when non-null, getChild and search-mode rows read from here instead of
	 * mContacts. It is only assigned inside a runnable posted through postRunnable.
	 */
	private ArrayList<Person> mFilteredList = null;
	/**
	 * Normalized previous query, including its leading space; lets filterList narrow mSearchList
	 * instead of rebuilding it when the new query extends the old one.
	 */
	private String lastSearch = null;
	/**
	 * Guards creation, cancellation and shutdown of mSearchThread.
	 */
	private Object mLock = new Object();
	private CancelableWorkerThread mSearchThread = null;
	/**
	 * Candidates surviving the current query, reused and filtered in place across keystrokes.
	 */
	private ArrayList<Person> mSearchList = null;
	/**
	 * Set by the search constructor so the first filterList call replaces mContacts with the full
	 * contact list.
	 */
	private boolean mNeedsResetAfterSearch = false;
	private boolean mIsSearch = false;
	private EditText mEditSearch;
	/**
	 * Cleared by resetSearch so a filter pass still running does not re-attach this adapter;
	 * filterListAsync sets it again.
	 */
	private boolean mSetSearchAdapter = true;
	/**
	 * Child count reported in search mode; refreshed from mFilteredList in notifyDataSetChanged
	 * and -1 until then.
	 */
	private int mListSize = -1;

	// Set to true when contacts are added with animation
	private boolean mAnimate = false;
	private static final int ANIM_DURATION = 300;
	private static final int TOTAL_ANIM_DURATION = ANIM_DURATION * 2;
	/**
	 * Positions already animated for the current update batch, used as a set with mObject as the
	 * placeholder value.
	 */
	private HashMap<Integer, Object> mAnimatePositions = new HashMap<Integer, Object>();
	/**
	 * Positions where the last add batch inserted each sorted update, or -1 for contacts already
	 * present; read by getChildView through getNumUpdatesAbove.
	 */
	private int[] mLastUpdateIndexesAdd;
	/**
	 * Positions of the contacts in the last remove batch, or -1 when a contact was not found.
	 */
	private int[] mLastUpdateIndexesRemove;
	/**
	 * Keeps getChildView from queuing more than one runnable that clears the index arrays.
	 */
	private boolean mPostedRestoreAnim = false;
	/**
	 * True while this adapter observes mFriendList; guards the lifecycle methods and restore.
	 */
	private boolean mIsInit = false;
	/**
	 * Holder of every row ever inflated, so stopUpdates can reset their avatar and subnick views.
	 */
	private ArrayList<PersonTag> mObserverTags = new ArrayList<PersonTag>();
	private boolean mHideAllOffline = false;
	/**
	 * Contacts excluded from this list, either one person or a group's members; updates for them
	 * only run their callbacks.
	 */
	private ArrayList<Person> mFilterContacts = null;
	private boolean mHideAllGroupChats = false;
	private Object mObject = new Object();

	/**
	 * Sorts the shared list and copies it while holding its lock, so later changes reach mContacts
	 * only through update. When no shared list exists, mContacts stays null and nothing is
	 * observed; restore can attach later.
	 */
	public FriendRowAdapter(Activity parentContext, ExpandableListView listView) {
		this.mParentActivity = parentContext;
		this.mInflater = (LayoutInflater) mParentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mCheckedItems = new ArrayList<Person>();
		this.mListView = listView;
		mFriendList = GtokApplication.getInstance().getContactListInstance();
		if (mFriendList != null) {
			synchronized (mFriendList) {
				try {
					// A sort failure is ignored and the copy keeps the current order.
					Collections.sort(mFriendList);
				} catch (Exception ignore) {
				}
				mContacts = new ArrayList<Person>(mFriendList);
			}
			mFriendList.startObserve(this);
			mIsInit = true;
		}
	}

	/**
	 * Builds the base list, then removes entries in this order: contacts whose displayed state
	 * equals 5 when hideAllOffline is set, then the filter person or each member of a filter
	 * group, then every Group when hideAllGroupChats is set. The loops run from the end so that
	 * removals do not shift indexes still to be visited.
	 */
	public FriendRowAdapter(Activity parentContext,
			ExpandableListView listView, boolean hideAllOffline,
			boolean hideAllGroupChats, Person filterContacts) {
		this(parentContext, listView);
		this.mHideAllOffline = hideAllOffline;
		if (mHideAllOffline) {
			for (int i = mContacts.size() - 1; i >= 0; i--) {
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

			for (int i = mFilterContacts.size() - 1; i >= 0; i--) {
				// remove(Object) drops only the first equal element, and a person absent from the
				// list is skipped.
				mContacts.remove(mFilterContacts.get(i));
			}
		}

		this.mHideAllGroupChats = hideAllGroupChats;
		if (mHideAllGroupChats) {
			for (int i = mContacts.size() - 1; i >= 0; i--) {
				if (mContacts.get(i) instanceof Group) {
					mContacts.remove(i);
				}
			}
		}
	}

	/**
	 * Search-mode adapter. The call resolves to the FriendListActivity constructor below, so
	 * mFriendListActivity is set as well. mContacts is replaced by the full list on the first
	 * filter pass.
	 */
	public FriendRowAdapter(FriendListActivity parentContext,
			ExpandableListView listView, EditText editSearchResource) {
		this(parentContext, listView);
		this.mNeedsResetAfterSearch = true;
		this.mIsSearch = true;
		this.mEditSearch = editSearchResource;
	}

	public FriendRowAdapter(FriendListActivity parentContext,
			ExpandableListView listView) {
		this((Activity) parentContext, listView);
		this.mFriendListActivity = parentContext;
	}

	/**
	 * Returns from mFilteredList when a search result exists, otherwise from mContacts. An
	 * out-of-range position in the filtered list yields null instead of throwing. groupPosition is
	 * ignored because there is only one group.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Person c = null;
		if (mFilteredList != null) {
			try {
				c = mFilteredList.get(childPosition);
			} catch (Exception ignore) {
			}
		} else {
			c = mContacts.get(childPosition);
		}
		return c;
	}

	/**
	 * Ids are plain positions, which matches hasStableIds returning false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * The flag is not read; this behaves like notifyDataSetChanged().
	 */
	public void notifyDataSetChanged(boolean updateFriendList) {
		notifyDataSetChanged();
	}

	/**
	 * Cancels pending callbacks and posts a job for the newest text at the front of the worker
	 * queue. The job shows the loading icon, filters on the worker thread, posts a refresh only
	 * when filterList reports a change, and then restores the search icon. All view work inside
	 * the job goes through postRunnable.
	 */
	public void filterListAsync(final String search) {
		synchronized (mLock) {
			if (mSearchThread == null) {
				mSearchThread = new CancelableWorkerThread();
			}
			mSetSearchAdapter = true;
			mSearchThread.cancelAllCallbacks();
			mSearchThread.postAtFront(new Runnable() {
				@Override
				public void run() {
					try {
						if (mEditSearch.getCompoundPaddingLeft() != R.drawable.gochat_ic_search) {
							GtokApplication.getInstance().postRunnable(
									new Runnable() {
										@Override
										public void run() {
											startSearchLoadingIcon();
										}
									}, 0);
						}
						if (filterList(search)) {
							GtokApplication.getInstance().postRunnable(
									new Runnable() {
										@Override
										public void run() {
											notifyDataSetChanged();
										}
									}, 0);
						}
						if (mEditSearch.getCompoundPaddingLeft() != R.drawable.gochat_progress_small_dark) {
							GtokApplication.getInstance().postRunnable(
									new Runnable() {
										@Override
										public void run() {
											restoreSearchIcon();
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

	private void restoreSearchIcon() {
		mEditSearch.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.gochat_ic_search, 0, 0, 0);
	}

	/**
	 * Swaps in the progress drawable and starts it; the cast requires that drawable to be an
	 * AnimationDrawable.
	 */
	@SuppressWarnings("deprecation")
	private void startSearchLoadingIcon() {
		mEditSearch.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.gochat_progress_small_dark, 0, 0, 0);
		AnimationDrawable frameAnimation = (AnimationDrawable) mEditSearch
				.getCompoundDrawables()[0];
		frameAnimation.start();
	}

	/**
	 * Runs on the search thread. The query and each name are lowercased, passed through
	 * StringTools.quitarTilde and prefixed with a space, so a match must begin right after a
	 * space. For a name whose normalized form is " ana lopez", the query "lo" becomes " lo" and
	 * matches, while "pez" becomes " pez" and does not. Returns false when loading the full list
	 * fails or the query equals the last one, and true otherwise.
	 */
	private boolean filterList(String search) {
		boolean changed = false;
		search = " " + StringTools.quitarTilde(search.toLowerCase());
		boolean setAdapter = false;
		// First pass of a search adapter: take the full contact list, and start observing if that
		// has not happened yet.
		if (mNeedsResetAfterSearch) {
			try {
				ArrayList<Person> contacts = GtokApplication.getInstance()
						.getFullContactList();
				mContacts = contacts;
				mNeedsResetAfterSearch = false;
				setAdapter = true;
				if (!mIsInit) {
					mFriendList.startObserve(this);
					mIsInit = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return changed;
			}
		} else if (mListView.getAdapter() != this) {
			setAdapter = true;
		}

		if (mSearchList == null) {
			mSearchList = new ArrayList<Person>(32);
		}

		// A query that does not extend the previous one restarts from every contact. An extension,
		// such as "an" after "a", filters only what the previous query kept.
		if (lastSearch == null || !search.startsWith(lastSearch)) {
			mSearchList.clear();
			for (int i = mContacts.size() - 1; i >= 0; i--) {
				mSearchList.add(mContacts.get(i));
			}
		} else if (search.equals(lastSearch)) {
			return changed;
		}

		for (int i = mSearchList.size() - 1; i >= 0; i--) {
			// The normalized name is cached on the Person in mNamePlain, so it is computed once
			// per person.
			String name = mSearchList.get(i).mNamePlain;
			if (name == null) {
				name = StringTools.quitarTilde(mSearchList.get(i).getName()
						.toLowerCase());
				name = " " + name;
			}
			mSearchList.get(i).mNamePlain = name;
			if (!name.contains(search)) {
				mSearchList.remove(i);
			}
		}
		lastSearch = search;
		// A copy is handed over for posting because mSearchList keeps changing on the next query.
		final ArrayList<Person> results = new ArrayList<Person>(mSearchList);
		GtokApplication.getInstance().postRunnable(new Runnable() {
			@Override
			public void run() {
				mFilteredList = results;
			}
		}, 0);
		// Setting the adapter and then expanding the only group is needed to make the hidden
		// group's children visible.
		if (setAdapter && mSetSearchAdapter) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					mListView.setAdapter(FriendRowAdapter.this);
					// add the following method to expand the group
					mListView.expandGroup(0);
				}
			};
			GtokApplication.getInstance().postRunnable(r, 0);
		}
		return true;
	}

	/**
	 * Stops and drops the search thread; a later filterListAsync creates a new one.
	 */
	public void finalizeSearchThread() {
		synchronized (mLock) {
			if (mSearchThread != null) {
				mSearchThread.cancelAllCallbacks();
				mSearchThread.quit();
				mSearchThread = null;
			}
		}
	}

	/**
	 * Clears the query memory so the next search rebuilds from all contacts, empties the shown
	 * results, and stops observing through onPause.
	 */
	public void resetSearch() {
		lastSearch = null;
		if (mFilteredList != null) {
			mFilteredList.clear();
		}
		mSetSearchAdapter = false;
		restoreSearchIcon();
		onPause();
	}

	/**
	 * In search mode the child count comes from mListSize, so it is refreshed here from
	 * mFilteredList, which is also sorted before views are rebound.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (mFilteredList != null) {
			mListSize = mFilteredList.size();
			try {
				Collections.sort(mFilteredList);
			} catch (Exception e) {
			}
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Reuses or inflates a row, binds the contact at position, restores or clears the shared menu
	 * for it, and shows the checkbox only in choice mode. While an update batch is pending, each
	 * position is animated once: an updated row enters or exits, and rows below updated ones slide
	 * by the number of updates above them. Any exception while binding hides the row.
	 */
	@Override
	public View getChildView(int groupPosition, int position,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View row;
		PersonTag tag;

		// check if we can reuse a normal convertView
		if (convertView != null) {
			row = convertView;
			row.setVisibility(View.VISIBLE);
			tag = (PersonTag) row.getTag();
		}

		// no convertView, create one
		else {
			if (mInflater == null) {
				return null;
			}
			row = (RelativeLayout) mInflater.inflate(R.layout.friend_row, null);

			// checkbox to make invites
			CheckBox cb = (CheckBox) row.findViewById(R.id.checkbox);
			cb.setChecked(false);

			// PersonTag holds the row's subviews so recycled rows skip findViewById. The frame
			// click listener is created once per row and retargeted later in prepareMenu.
			tag = new PersonTag();
			tag.avatar = (AvatarView) row.findViewById(R.id.avatar);
			tag.avatar.setImageDrawable(ThemesHelper.get_ic_default_avatar());
			tag.nick = (TextView) row.findViewById(R.id.nickname);
			tag.subnick = (LastMessageTextView) row.findViewById(R.id.subnick);
			tag.checkBox = (CheckBox) row.findViewById(R.id.checkbox);
			tag.checkBox.setButtonDrawable(ThemesHelper.get_cb_friendlist());
			tag.frame = (ImageView) row.findViewById(R.id.frame);
			FrameTag fTag = new FrameTag();
			fTag.frameFull = ThemesHelper.get_ic_frame_avatar_friendlist();
			// FrameTag travels with the frame view; mode starts at -1 and theme at the current
			// theme.
			fTag.mode = new AtomicInteger(-1);
			fTag.theme = new AtomicInteger(GtokApplication.currentTheme);
			tag.frame.setTag(fTag);
			ThemesHelper.set_ic_frame_avatar_friendlist_full(tag.frame);
			tag.sublayout = (LinearLayout) row.findViewById(R.id.sublayout);
			tag.state = (ImageView) row.findViewById(R.id.state);
			tag.blocked = (ImageView) row.findViewById(R.id.image_blocked);
			tag.silence = (ImageView) row.findViewById(R.id.image_silence);
			tag.frameClickListener = new OnFrameClickListener();
			tag.frameClickListener.view = row;
			tag.frameClickListener.parentActivity = mFriendListActivity;
			tag.frameClickListener.container = this;
			tag.frameClickListener.adapter = this;
			tag.frameClickListener.checkBox = tag.checkBox;
			tag.frame.setOnClickListener(tag.frameClickListener);

			final PersonTag personTag = tag;
			// Taps on the wider frame area are forwarded to the frame, so both open the same menu.
			row.findViewById(R.id.layout_frame).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							personTag.frame.performClick();
						}
					});

			row.setTag(tag);
			mObserverTags.add(tag);
		}

		// A recycled row may still carry an animation or a menu background from the person it
		// showed before.
		row.clearAnimation();
		((ViewGroup) tag.frame.getParent()).setBackgroundColor(0);

		// Collect the closest person interface of convertView, and populate it
		// with content of respectively
		try {
			Person friend = null;
			// Outside search mode rows come from mContacts. In search mode mFilteredList is used
			// when set, with mContacts as the fallback if the position is beyond the filtered
			// list.
			if (!mIsSearch) {
				friend = mContacts.get(position);

			} else {
				if (mFilteredList == null) {
					friend = mContacts.get(position);
				} else {
					try {
						friend = mFilteredList.get(position);
					} catch (Exception ex) {
						friend = mContacts.get(position);
					}
				}
			}
			tag.avatar.setOwner(friend);
			tag.avatar.load();

			// Must run on every bind so the shared menu follows the person, not the recycled view.
			FriendRowAdapter.prepareMenu(this, null, friend, tag, row);
			// If we're just looking, hide the checkbox
			if (mFriendListActivity == null || mFriendListActivity.getChoiceMode()) {
				tag.checkBox.setVisibility(View.VISIBLE);
				tag.checkBox.setChecked(isItemChecked(position));
			} else {
				tag.checkBox.setVisibility(View.GONE);
			}

			tag.frame.setFocusable(false);
			friend.setView(tag);
			if (friend instanceof Group) {
				tag.state.setVisibility(View.GONE);
			} else {
				tag.state.setVisibility(View.VISIBLE);
			}
			// Example for a removal batch with indexes {1, 4}: position 1 gets -1 and exits,
			// position 3 has one update above it and slides up one row height, and position 0 has
			// none above it and is not animated.
			if (mLastUpdateIndexesAdd != null
					|| mLastUpdateIndexesRemove != null) {
				if (!mAnimatePositions.containsKey(position)) {
					mAnimatePositions.put(position, mObject);
					int indexesAbove = getNumUpdatesAbove(position);
					if (indexesAbove == -1) {
						if (mLastUpdateIndexesAdd != null) {
							animateViewEnter(row);
						} else {
							animateViewExit(row);
						}
					} else if (mLastUpdateIndexesRemove != null
							&& indexesAbove > 0) {
						Log.d("GTOK", "Animating up, position=" + position
								+ " to " + indexesAbove + " positions above");
						animateViewUp(indexesAbove, row);
					} else if (mLastUpdateIndexesAdd != null && indexesAbove > 0) {
						animateViewDown(indexesAbove, row);
					}
					// The arrays are cleared 150 ms later (half of ANIM_DURATION), so only rows
					// bound within that window animate.
					if (!mPostedRestoreAnim) {
						Runnable r = new Runnable() {
							@Override
							public void run() {
								mLastUpdateIndexesRemove = null;
								mLastUpdateIndexesAdd = null;
								mPostedRestoreAnim = false;
							}
						};
						GtokApplication.getInstance().postRunnable(r,
								ANIM_DURATION / 2);
						mPostedRestoreAnim = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			row.setVisibility(View.GONE);
		}

		// return the row
		return row;
	}

	/**
	 * Enter slide with a start offset of ANIM_DURATION, so a new row appears after rows pushed
	 * down by animateViewDown, which has no offset, have finished. Fill before and fill after keep
	 * the start and end frames.
	 */
	private void animateViewEnter(View row) {
		Animation anim = AnimationUtils.makeInAnimation(mParentActivity, false);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		anim.setDuration(ANIM_DURATION);
		anim.setStartOffset(ANIM_DURATION);
		row.startAnimation(anim);
	}

	/**
	 * The exit slide starts at once, while rows below wait ANIM_DURATION in animateViewUp before
	 * closing the gap.
	 */
	private void animateViewExit(View row) {
		Animation anim = AnimationUtils
				.makeOutAnimation(mParentActivity, false);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		anim.setDuration(ANIM_DURATION);
		row.startAnimation(anim);
	}

	/**
	 * Moves the row up by numVal row heights after ANIM_DURATION. With a height of 80 px and
	 * numVal 2, the row ends 160 px higher.
	 */
	private void animateViewUp(int numVal, View row) {
		Log.d("GTOK", "Animating up " + numVal + " positions");
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
				(-1 * row.getHeight()) * numVal);
		anim.setStartOffset(ANIM_DURATION);
		anim.setDuration(ANIM_DURATION);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		row.startAnimation(anim);
	}

	/**
	 * Starts numVal row heights higher and settles at its real place, showing the row being pushed
	 * down by the inserted rows.
	 */
	private void animateViewDown(int numVal, View row) {
		TranslateAnimation anim = new TranslateAnimation(0, 0,
				(-1 * row.getHeight()) * numVal, 0);
		anim.setDuration(ANIM_DURATION);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		row.startAnimation(anim);
	}

	/**
	 * Search mode reports mListSize, even before any result exists. Otherwise it reports the size
	 * of mContacts, or 0 after reset.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		int childCount = 0;
		if (mIsSearch) {
			childCount = mListSize;
		} else {
			childCount = mContacts == null ? 0 : mContacts.size();
		}
		return childCount;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return "none";
	}

	@Override
	public int getGroupCount() {
		return 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * The only group's header is an empty, hidden layout, so the list looks flat.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new LinearLayout(mParentActivity);
		}
		convertView.setVisibility(View.GONE);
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

	/**
	 * Positions are resolved through getChild, so they refer to the list currently shown, filtered
	 * or full.
	 */
	public void setItemChecked(int position, boolean checked) {
		if (checked) {
			mCheckedItems.add((Person) getChild(0, position));
		} else {
			mCheckedItems.remove((Person) getChild(0, position));
		}
		notifyDataSetChanged();
	}

	/**
	 * contains is autoboxed, so b is never null.
	 */
	public boolean isItemChecked(int position) {
		Boolean b = mCheckedItems.contains((Person) getChild(0, position));
		return b == null ? false : b.booleanValue();
	}

	/**
	 * Toggles membership and returns the new checked state.
	 */
	public boolean invertChecked(Person c) {
		boolean prev = mCheckedItems.contains(c);
		if (prev) {
			mCheckedItems.remove(c);
		} else {
			mCheckedItems.add(c);
		}
		return !prev;
	}
	
	public boolean invertChecked(int pos) {
		return invertChecked((Person) getChild(0, pos));
	}

	public void clearCheckedItems() {
		mCheckedItems.clear();
	}

	/**
	 * Returns the live list, not a copy; despite the method's name, it holds persons.
	 */
	public ArrayList<Person> getCheckedItemPositions() {
		return mCheckedItems;
	}

	/**
	 * Replaces the checked list with the caller's list, which both sides then share.
	 */
	public void setCheckedItemPositions(ArrayList<Person> pos) {
		mCheckedItems = pos;
	}

	/**
	 * Drops references to the activity, inflater and data; afterwards getChildView returns null
	 * because mInflater is null.
	 */
	public void reset() {
		mFriendListActivity = null;
		mInflater = null;
		mContacts = null;
		mCheckedItems = null;
	}

	/**
	 * Reconciles a recycled row with the one open menu, whose container tag is the friend id
	 * concatenated with groupName. If the row now shows a different person, its menu container is
	 * emptied and hidden and the frame is drawn full. If it shows the owner of the open menu, the
	 * menu view moves into this row's container, which becomes the current container and frame. In
	 * every case the row's frame listener is retargeted to friend and groupName, with null stored
	 * as an empty string.
	 */
	public static void prepareMenu(MenuContainer container, String groupName,
			Person friend, PersonTag tag, View row) {
		ViewGroup c = container.getContainer();
		if (c != null) {
			String tagString;
			if (!c.getTag().equals(String.valueOf(friend.getId()) + groupName)) {
				ViewGroup llCurrent = ((ViewGroup) row
						.findViewById(R.id.layout_menu_container));
				llCurrent.removeAllViews();
				llCurrent.setVisibility(View.GONE);
				llCurrent.clearAnimation();
				ThemesHelper.set_ic_frame_avatar_friendlist_full(tag.frame);
			} else {
				ViewGroup llCurrent = ((ViewGroup) row
						.findViewById(R.id.layout_menu_container));
				container.setContainer(llCurrent);
				container.setLastFrame(tag.frame);
				ThemesHelper.set_ic_frame_avatar_friendlist_cut(tag.frame);
				tagString = String.valueOf(friend.getId()) + groupName;

				llCurrent.setTag(tagString);
				View menu = container.getMenu();

				// A View can have only one parent, so the menu is detached from its previous row
				// before it is added here.
				if (menu.getParent() != null) {
					((ViewGroup) menu.getParent()).removeAllViews();
				}
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.RIGHT_OF, R.id.frame);
				menu.setLayoutParams(lp);
				llCurrent.addView(menu);
				llCurrent.setVisibility(View.VISIBLE);
			}
		} else {
			ThemesHelper.set_ic_frame_avatar_friendlist_full(tag.frame);
		}
		tag.frameClickListener.friend = friend;
		if (groupName == null) {
			tag.frameClickListener.groupName = "";
		} else {
			tag.frameClickListener.groupName = groupName;
		}
	}

	/**
	 * Closes the open menu at once, without animation, and forgets its container and frame.
	 */
	public void resetMenu() {
		if (mMenuContainer != null) {
			mMenuContainer.removeAllViews();
			mMenuContainer.setVisibility(View.GONE);
			ThemesHelper.set_ic_frame_avatar_friendlist_full(mLastFrame);
			mMenuContainer = null;
			mLastFrame = null;
		}
	}

	@Override
	public ViewGroup getContainer() {
		return mMenuContainer;
	}

	@Override
	public void setContainer(ViewGroup container) {
		mMenuContainer = container;
	}

	@Override
	public void setLastFrame(View view) {
		mLastFrame = view;
	}

	@Override
	public View getLastFrame() {
		return mLastFrame;
	}

	@Override
	public View getMenu() {
		return mMenu;
	}

	@Override
	public void setMenu(View menu) {
		mMenu = menu;
	}

	@Override
	public void setIsHidingMenu(boolean isHiding) {
		mIsHidingMenu = isHiding;
	}

	/**
	 * Clicking the last frame takes the slide-out branch of OnFrameClickListener.onClick; this is
	 * skipped while a hide is already running.
	 */
	public void hideMenu() {
		if (mLastFrame != null && !mIsHidingMenu) {
			mLastFrame.performClick();
		}
	}

	/**
	 * The color comes from a fixed resource; c does not affect it.
	 */
	@SuppressWarnings("deprecation")
	static void setFrameParentBackground(View frameParent, Person c) {
		frameParent
				.setBackgroundColor(GtokApplication
						.getInstance()
						.getResources()
						.getColor(
								GtokApplication.RES_BG_FRIENDLIST_COLOR_ONLINE));
	}

	/**
	 * Observer callback from the shared contact list. When data is null, everything is refreshed;
	 * otherwise data is a list of ContactListUpdate, copied so entries can be dropped locally.
	 * Updates for excluded contacts, or for group chats when those are hidden, only run their
	 * callbacks. With list animation on, a batch is treated as additions when the first sorted
	 * update has type 1, as removals when it has type 2, and any other type just re-sorts; with
	 * animation off, ContactListUpdate.updateList patches mContacts.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data == null) { // Change all list
			notifyDataSetChanged();
		} else {
			ArrayList<ContactListUpdate> updates = new ArrayList<ContactListUpdate>(
					((ArrayList<ContactListUpdate>) data));
			// Search rows come from mFilteredList, so updates only run their callbacks and then
			// the view is redrawn.
			if (mIsSearch) {
				for (ContactListUpdate update : updates) {
					update.runCallbacks();
				}
				notifyDataSetChanged();
				return;
			}
			if (mFilterContacts != null) {
				// Each excluded contact consumes at most one matching update, because of the
				// break.
				for (int i = mFilterContacts.size() - 1; i >= 0; i--) {
					for (int u = updates.size() - 1; u >= 0; u--) {
						ContactListUpdate update = updates.get(u);
						if (update.contact.equals(mFilterContacts.get(i))) {
							update.runCallbacks();
							updates.remove(u);
							break;
						}
					}
				}
				if (updates.size() == 0) {
					return;
				}
			}
			if (mHideAllGroupChats) {
				for (int u = updates.size() - 1; u >= 0; u--) {
					ContactListUpdate update = updates.get(u);
					if (update.contact instanceof Group) {
						update.runCallbacks();
						updates.remove(u);
					}
				}
			}

			// Sort updates before computing their positions
			Collections.sort(updates);
			if (GtokApplication.animateLists && updates.size() > 0) {
				// Initialize arrays
				mLastUpdateIndexesRemove = null;
				mLastUpdateIndexesAdd = null;
				mAnimatePositions.clear();
				int[] updatedIndexes;

				// Add or remove arrays
				if (updates.get(0).type != 1 && updates.get(0).type != 2) {
					// Neither add nor remove, so just sort and notify
					Collections.sort(mContacts);
					notifyDataSetChanged();
					return;
				} else if (updates.get(0).type == 1) {
					Log.d("GTOK", "Update tipo add, " + updates.size()
							+ " updates");
					mLastUpdateIndexesAdd = new int[updates.size()];
					updatedIndexes = mLastUpdateIndexesAdd;
				} else {
					Log.d("GTOK", "Update tipo remove, " + updates.size()
							+ " updates");
					mLastUpdateIndexesRemove = new int[updates.size()];
					updatedIndexes = mLastUpdateIndexesRemove;
				}

				// Find new indexes for updates
				if (mLastUpdateIndexesAdd != null) { // Addition
					// Merges the sorted updates into the sorted mContacts in one pass, and index
					// never moves back. Example: with mContacts [A, C, E] and updates [B, D], B
					// stops at C (compare > 0) and is inserted at 1, and D stops at E and is
					// inserted at 3. That gives indexes {1, 3} and the list [A, B, C, D, E]. An
					// update equal to an existing element is not inserted, and its slot stays -1.
					if (updates.size() > 0) {
						Collections.sort(updates);
						int index = 0;
						ContactListUpdate update;
						for (int u = 0; u < updates.size(); u++) {
							update = updates.get(u);
							updatedIndexes[u] = -1;
							// The cursor is already past the end, as with an empty list: append
							// unless the last element equals the update.
							if (index == mContacts.size()
									&& (index == 0 || mContacts.get(index - 1)
											.compareTo(update.contact) != 0)) {
								mContacts.add(update.contact);
								updatedIndexes[u] = index;
								index++;
							}
							while (index < mContacts.size()) {
								int cmp = mContacts.get(index).compareTo(
										update.contact);
								if (cmp >= 0) {
									// Elements before or equal...check if equal
									if (cmp != 0) {
										// Element does not already exist, add
										// it
										mContacts.add(index, update.contact);
										updatedIndexes[u] = index;
										Log.d("GTOK", "Added at pos=" + index);
									}
									index++;
									break;
								} else {
									// The last element still compares lower: append, and record
									// the new last position, which is the incremented index.
									if (index == mContacts.size() - 1 && cmp != 0) {
										// It didn't find the contact in the
										// list...add it to the end
										mContacts.add(update.contact);
										index++;
										updatedIndexes[u] = index;
										Log.d("GTOK", "Added at pos=" + index);
										break;
									}
								}
								index++;
							}
						}
						mAnimate = true;
					}
				} else { // Removal
					// Records the last position whose contact equals the update's contact. If none
					// matches, the slot stays -1.
					for (int i = 0; i < updates.size(); i++) {
						ContactListUpdate update = updates.get(i);
						updatedIndexes[i] = -1;
						for (int pos = 0; pos < mContacts.size(); pos++) {
							if (mContacts.get(pos).equals(update.contact)) {
								updatedIndexes[i] = pos;
							}
						}
					}
				}

				// Log the indexes found
				for (int i = 0; i < updatedIndexes.length; i++) {
					Log.d("GTOK", "Indexes[" + i + "]="
							+ updatedIndexes[i]);
				}

				// Rows are redrawn while the index arrays are set, which starts the animations in
				// getChildView.
				notifyDataSetChanged();
				// We will need to remove offline elements from cache

				if (mLastUpdateIndexesRemove != null) {
					// We need to keep track of how many were removed previously
					Log.d("GTOK", "Remove elements");
					// Removed contacts stay in mContacts during the animation and are taken out
					// 800 ms later, after the 600 ms of exit and slide-up. Each index is lowered
					// by the count already removed, so {1, 4} removes position 1 and then position
					// 3. When showOffline is set the rows stay, and the list is only re-sorted.
					final int[] lastUpdateIndexesRemove = mLastUpdateIndexesRemove;
					Runnable r = new Runnable() {
						@Override
						public void run() {
							if (!GtokApplication.showOffline) {
								int numRemoved = 0;
								for (int i = 0; i < lastUpdateIndexesRemove.length; i++) {
									try {
										if (lastUpdateIndexesRemove[i] >= 0) {
											mContacts.remove(lastUpdateIndexesRemove[i]
													- numRemoved);
											numRemoved++;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							mLastUpdateIndexesRemove = null;
							Collections.sort(mContacts);
							notifyDataSetChanged();
						}
					};
					GtokApplication.getInstance().postRunnable(r, 800);
				} else if (GtokApplication.showOffline) {
					Log.d("GTOK", "Cleaning list, num updates = "
							+ updates.size());
					// We need to clean up the list depending on status
					final int[] lastUpdateIndexesAdd = mLastUpdateIndexesAdd;
					Runnable r = new Runnable() {
						@Override
						public void run() {
							int[] posRemoved = new int[updates.size()];
							int[] originalIndexes = lastUpdateIndexesAdd.clone();
							int removedIndex = 0;
							ContactListUpdate update;
							Log.d("GTOK", "Entering double for");
							for (int pos = mContacts.size() - 1; pos >= 0; pos--) {
								Log.d("GTOK", "Element " + pos
										+ " num updates=" + updates.size());
								for (int u = updates.size() - 1; u >= 0; u--) {
									Log.d("GTOK",
											"Has to remove at pos=" + pos + "?");
									update = updates.get(u);
									if (update.contact == mContacts.get(pos)) {
										int originalPos = originalIndexes[u];
										int removedAbove = getNumValuesSmaller(
												posRemoved, pos + 1);
										if (pos != originalPos - removedAbove) {
											Log.d("GTOK", "Removed at pos="
													+ pos);
											mContacts.remove(pos);
											updates.remove(u);
											System.arraycopy(originalIndexes, u + 1,
													originalIndexes, u,
													originalIndexes.length - u - 1);
											posRemoved[removedIndex] = pos + 1
													+ removedAbove;
											removedIndex++;
											break;
										}
									}
								}
							}
							notifyDataSetChanged();
						}
					};
					GtokApplication.getInstance().postRunnable(r, 800);
				}
				return;
			}
			// Path without animation: ContactListUpdate.updateList applies the batch to mContacts,
			// with mHideAllOffline passed through.
			ContactListUpdate.updateList(updates, mContacts, mHideAllOffline);
			Log.d("GTOK", "NOTIFY DATA SET CHANGED");
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns -2 when no batch is pending, -1 when position is itself an updated index, and
	 * otherwise the number of non-negative indexes below position. The scan stops at the first
	 * larger index, so it relies on the indexes ascending; entries of -1 are skipped.
	 */
	public int getNumUpdatesAbove(int position) {
		int[] indexes;
		if (mLastUpdateIndexesAdd != null) {
			indexes = mLastUpdateIndexesAdd;
		} else if (mLastUpdateIndexesRemove != null) {
			indexes = mLastUpdateIndexesRemove;
		} else {
			return -2;
		}
		int numValues = 0;
		Log.d("GTOK", "getNumUpdatesAbove");
		for (int i = 0; i < indexes.length; i++) {
			Log.d("GTOK", "indexes[" + i + "]="
					+ indexes[i]);
			if (indexes[i] >= 0) {
				if (indexes[i] < position) {
					numValues++;
				} else {
					if (indexes[i] > position) {
						break;
					} else if (indexes[i] == position) {
						numValues = -1;
						break;
					}
				}
			}
		}

		return numValues;
	}

	/**
	 * Counts entries below value, scanning up to and including the first 0, which is itself
	 * counted when value is positive. Example: values {3, 5, 0, 0} and value 4 give 2, counting
	 * the 3 and the first 0.
	 */
	public int getNumValuesSmaller(int[] values, int value) {
		int n = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] < value) {
				n++;
			}
			if (values[i] == 0) {
				break;
			}
		}
		return n;
	}

	/**
	 * Re-attaches after stopUpdates: re-reads the shared list, copies it sorted into mContacts,
	 * observes it and refreshes. It has no effect while the adapter is already observing.
	 */
	public void restore() {
		if (!mIsInit) {
			mFriendList = GtokApplication.getInstance()
					.getContactListInstance();
			if (mFriendList != null) {
				synchronized (mFriendList) {
					try {
						Collections.sort(mFriendList);
					} catch (Exception ignore) {
					}
					mContacts = new ArrayList<Person>(mFriendList);
				}
				mFriendList.startObserve(this);
				mIsInit = true;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stops observing and resets the avatar and subnick of every inflated row; setting mIsInit to
	 * false lets restore attach again.
	 */
	public void stopUpdates() {
		if (mFriendList != null) {
			mFriendList.stopObserve(this);
		}
		for (PersonTag tag : mObserverTags) {
			tag.avatar.reset();
			tag.subnick.reset();
		}
		mFriendList = null;
		mIsInit = false;
	}

	public void onPause() {
		if (mIsInit) {
			stopUpdates();
		}
	}

	public void onStop() {
		if (mIsInit) {
			stopUpdates();
		}
	}

	/**
	 * Reaches stopUpdates through onStop.
	 */
	public void onDestroy() {
		if (mIsInit) {
			onStop();
		}
	}

	public boolean isInit() {
		return mIsInit;
	}

	/**
	 * View holder stored as each row's tag.
	 */
	public static class PersonTag {
		public AvatarView avatar;
		public TextView nick;
		public CheckBox checkBox;
		public ImageView state;
		public ImageView frame;
		public ImageView blocked;
		public ImageView silence;
		public OnFrameClickListener frameClickListener;
		public LinearLayout sublayout;
		public LastMessageTextView subnick;
	}

	/**
	 * Attached to each row's frame view, holding the frame drawable and the two counters set in
	 * getChildView.
	 */
	public static class FrameTag {
		public Drawable frameFull;
		public AtomicInteger theme;
		public AtomicInteger mode;
	}

	/**
	 * There is one per row. It handles taps on the row's frame and, because it is also set on the
	 * shared menu buttons, taps on those buttons. Its fields are filled in getChildView and
	 * retargeted by prepareMenu, so friend is the person last bound to the row.
	 */
	public static class OnFrameClickListener implements OnClickListener {
		public Person friend;
		public MenuContainer container;
		public View frame;
		public View view;

		public FriendRowAdapter adapter;
		public FriendListActivity parentActivity;
		public CheckBox checkBox;

		public String groupName = "";

		public OnFrameClickListener() {

		}

		@Override
		public void onClick(View view) {
			if (parentActivity == null || parentActivity.getChoiceMode()) {
				if (adapter != null) {
					checkBox.setChecked(adapter.invertChecked(friend));
				}
				return;
			}
			if (view.getId() == R.id.open_chat) {
				parentActivity.openOrCloseChat(friend);
			} else if (view.getId() == R.id.favorite) {
				// Persons toggle their favorite state. For a Group the same button invites to the
				// group chat instead, then selects position 1 in the list.
				if (!(friend instanceof Group)) {
					friend.setFavorite(!friend.isFavorite(), true, false,
							GtokApplication.getInstance().mService);
					parentActivity.notificarCambiado(true);
				} else {
					ChooseFriendsDialog.inviteToGroupChat(parentActivity,
							friend, true, new Runnable() {
								@Override
								public void run() {
									try {
										@SuppressWarnings("deprecation")
										ExpandableListView elv = parentActivity
												.getExpandableListView();
										elv.setSelection(1);
									} catch (Exception e) {
									}
								}
							});
				}
				parentActivity.resetMenu();
			} else if (view.getId() == R.id.edit) {
				final Person friend = this.friend;
				GoChatTools.launchChangeAliasDialog(friend, parentActivity, new Runnable() {
					@Override
					public void run() {
						parentActivity.notificarCambiado(false);
					}
				});
				parentActivity.resetMenu();
			} else if (view.getId() == R.id.profile) {
				parentActivity.onContextMenuProfile(friend.mId);
				parentActivity.resetMenu();
			} else {
				// Frame tap. The menu view is inflated only while the container has none and is
				// then kept on it. Its buttons are pointed at this listener, and their icons are
				// set for this person's chat and favorite state.
				frame = view;
				final ViewGroup frameParent = (ViewGroup) frame.getParent();
				FriendRowAdapter.setFrameParentBackground(frameParent, friend);

				View menu = container.getMenu();
				if (container.getMenu() == null) {

					LayoutInflater inflater = (LayoutInflater) parentActivity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					@SuppressWarnings("deprecation")
					LinearLayout layout = (LinearLayout) inflater.inflate(
							R.layout.menu_row_friend_list, null);
					menu = layout;
					layout.setBackgroundDrawable(ThemesHelper
							.get_bg_slider_menu_right());
					ImageButton button = (ImageButton) layout
							.findViewById(R.id.open_chat);
					button.setImageDrawable(ThemesHelper
							.get_ic_slider_menu_open_chat());

					button = (ImageButton) layout.findViewById(R.id.favorite);
					button.setImageDrawable(ThemesHelper
							.get_ic_slider_menu_add_favorite());

					button = (ImageButton) layout.findViewById(R.id.edit);
					button.setImageDrawable(ThemesHelper
							.get_ic_slider_menu_edit());

					button = (ImageButton) layout.findViewById(R.id.profile);
					button.setImageDrawable(ThemesHelper
							.get_ic_slider_menu_user());
					container.setMenu(layout);
				}
				ImageButton openButton = (ImageButton) menu
						.findViewById(R.id.open_chat);
				openButton.setOnClickListener(this);
				if (GtokApplication.getInstance().isChatOpened(friend)) {
					openButton.setImageDrawable(ThemesHelper
							.get_ic_slider_menu_close_x());
				} else {
					openButton.setImageDrawable(ThemesHelper
							.get_ic_slider_menu_open_chat());
				}
				ImageButton agregarFavoritoButton = (ImageButton) menu
						.findViewById(R.id.favorite);
				agregarFavoritoButton.setOnClickListener(this);
				if (!(friend instanceof Group)) {
					agregarFavoritoButton.setImageDrawable(friend.isFavorite() ? ThemesHelper
							.get_ic_slider_menu_remove_favorite() : ThemesHelper
							.get_ic_slider_menu_add_favorite());
				} else {
					agregarFavoritoButton
							.setImageResource(R.drawable.gochat_slider_menu_add_group_chat);
				}
				menu.findViewById(R.id.edit).setOnClickListener(this);
				menu.findViewById(R.id.profile).setOnClickListener(this);
				ViewGroup llCurrent;
				// With no menu open, this row's container hosts the menu. A menu open for another
				// person (tag mismatch) is moved here and that row's frame is restored. For the
				// same person the current container is kept, so the code below closes it.
				if (container.getContainer() == null) {
					llCurrent = ((ViewGroup) this.view
							.findViewById(R.id.layout_menu_container));
					container.setContainer(llCurrent);
					container.setLastFrame(view);
					llCurrent.setVisibility(View.GONE);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					menu.setLayoutParams(params);
					llCurrent.addView(menu);
				} else {
					llCurrent = container.getContainer();
					llCurrent.clearAnimation();
					if (!llCurrent.getTag().equals(
							String.valueOf(friend.getId()) + groupName)) {
						llCurrent.removeAllViews();
						View lastFrame = container.getLastFrame();
						if (lastFrame != null) {
							ThemesHelper
									.set_ic_frame_avatar_friendlist_full(lastFrame);
							((ViewGroup) lastFrame.getParent())
									.setBackgroundColor(0);
						}
						llCurrent = ((ViewGroup) this.view
								.findViewById(R.id.layout_menu_container));
						llCurrent.setVisibility(View.GONE);

						container.setContainer(llCurrent);
						container.setLastFrame(view);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);
						menu.setLayoutParams(params);
						llCurrent.addView(menu);
					}
				}

				final ViewGroup c = llCurrent;
				llCurrent.clearAnimation();
				Animation slideAnim = null;
				// The tag holds the owner while the menu is shown and is set to an empty string
				// while hiding. onAnimationEnd tears down only if the tag is still empty, so a tap
				// that reopens the menu mid-slide keeps it.
				if (llCurrent.getVisibility() == View.GONE) {
					container.setIsHidingMenu(false);
					llCurrent.setTag(String.valueOf(friend.getId()) + groupName);
					slideAnim = AnimationUtils.loadAnimation(parentActivity,
							R.anim.slide_right);
					slideAnim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							ThemesHelper
									.set_ic_frame_avatar_friendlist_cut(frame);
							container.getContainer().setVisibility(
									View.VISIBLE);
							setFrameParentBackground(frameParent, friend);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							frameParent.setBackgroundColor(0);
						}
					});
				} else {
					llCurrent.setTag("");
					// Hiding menu
					container.setIsHidingMenu(true);
					slideAnim = AnimationUtils.loadAnimation(parentActivity,
							R.anim.slide_left);
					slideAnim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							setFrameParentBackground(frameParent, friend);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							ViewGroup container = FriendRowAdapter.OnFrameClickListener.this.container
									.getContainer();
							// Check if invisible, to avoid problems with user
							// faster-than-animation behavior
							if (container != null
									&& container.getTag().equals("")) {
								container.setVisibility(View.GONE);
								container.removeAllViews();

								FriendRowAdapter.OnFrameClickListener.this.container
										.setContainer(null);
								FriendRowAdapter.OnFrameClickListener.this.container
										.setLastFrame(null);
								FriendRowAdapter.OnFrameClickListener.this.container
										.setIsHidingMenu(false);
								ThemesHelper
										.set_ic_frame_avatar_friendlist_full(frame);
								frameParent.setBackgroundColor(0);
							}
						}
					});
				}
				c.startAnimation(slideAnim);
			}
		}
	}

}
