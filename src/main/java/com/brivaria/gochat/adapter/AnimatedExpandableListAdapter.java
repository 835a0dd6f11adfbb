/*
 * Adds animated insertion, removal, move, expand and collapse of rows to an expandable list
 * adapter whose data and row views come from a subclass. animationMode holds the current phase: a
 * public request stores pending groups and children, picks a phase and calls
 * notifyDataSetChanged(true), so each rebuilt row gets that phase's animation in getGroupView or
 * getChildView. One end callback per phase, a delayed post or the first started animation, moves
 * to the next phase, changes the subclass data and repositions the list. Requests made meanwhile
 * queue in Warehouse and replay each time the mode returns to NO_ANIM.
 */
package com.brivaria.gochat.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses own the group and child collections and the row views; this class only decides which
 * rows animate, by how many pixels, and when the subclass collection is changed through the
 * abstract add and remove methods.
 */
public abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter implements OnScrollListener{
	
	private static final short ALL_GO_DOWN = 1;
	private static final short SOME_GO_DOWN_SOME_GO_UP = 2;
	private static final short ALL_GO_UP = 3;
	
	/**
	 * These values and the phase constants below are what animationMode holds. An add runs
	 * BEFORE_ADD_ANIM then ADD_ANIM, a removal REMOVE_ANIM then AFTER_REMOVE_ANIM, a click
	 * ON_EXPAND/AFTER_ON_EXPAND or ON_COLLAPSE/AFTER_ON_COLLAPSE, and a move MOVE_ERASE,
	 * MOVE_TRANSLATE and, when a row has to appear, MOVE_ADD; each chain finishes by setting
	 * NO_ANIM.
	 */
	private static final int MOVE_ERASE = 9;
	private static final int MOVE_TRANSLATE = 10;
	private static final int MOVE_ADD = 11;
	
	private static final int BEFORE_ADD_ANIM = 1;
	private static final int ADD_ANIM = 2;
	private static final int REMOVE_ANIM = 3;
	private static final int AFTER_REMOVE_ANIM = 4;
	private static final int ON_EXPAND_ANIM = 5;
	private static final int AFTER_ON_EXPAND_ANIM = 6;
	private static final int ON_COLLAPSE_ANIM = 7;
	private static final int AFTER_ON_COLLAPSE_ANIM = 8;
	private static final int NO_ANIM = 0;
	/**
	 * No case in getGroupView or getChildView matches this value, so rows get no animation while
	 * it is set, and because it differs from NO_ANIM every request made meanwhile is queued
	 * instead of started.
	 */
	private static final int FAKE_ANIM = 999;
	private static final float OPAQUE = 1;
	private static final float TRANSPARENT = 0;
	/**
	 * Used for both translateDuration and fadeDuration, in milliseconds; the end-of-phase handler
	 * posts wait the same amount so they fire when row animations would have finished.
	 */
	private static final int CUSTOM_DURATION = 400;
	private static final String TAG = "Go!Chat AnimatedExpandableListAdapter";
	private static final String SUBTAG_MOVEMENTS = " Movements";
	private static final String SUBTAG_REMOVE_HEADER = " Header Remove";
	private static final String SUBTAG_COLLAPSE_HEADER = " Header Collapse";
	private static final String SUBTAG_EXPANDABLE = " ExpandableGroup";
	/**
	 * Passed as childPosition when the row being prepared is a group header, and stored in
	 * PairGroupChildPosition.childPosition for header rows, so it must not collide with any real
	 * child index.
	 */
	protected static final int GROUP = -2;
	
	protected ExpandableListView mListView;

	private AnimationListener onExpandAnimListener;
	private AnimationListener afterOnExpandAnimationListener;
	private AnimationListener onCollapseAnimListener;
	private AnimationListener afterOnCollapseAnimationListener;
	
	/**
	 * Expansion state keyed by the group object itself (HashMap, so equals/hashCode of the
	 * subclass groups matter). It is filled from the application at construction and by
	 * saveExpandOrCollapseGroups just before data changes, read when a group can no longer be
	 * found in the data, and cleared at the end of add, remove and move sequences.
	 */
	private HashMap<Object,Boolean> wasGroupExpanded;
	/**
	 * Groups of the current add request that were not yet in the data when it started; only these
	 * get the slide-in animation as groups.
	 */
	private ArrayList<Object> newGroups = new ArrayList<Object>();
	private ArrayList<Object> groupsToRemove = new ArrayList<Object>();
	/**
	 * Parallel to groupsToRemove: how many child rows each group showed when the removal was
	 * requested, captured then because the group cannot be queried after it is gone.
	 */
	private ArrayList<Integer> childsShownGroupsRemove = new ArrayList<Integer>();
	
	
	/**
	 * Each of these flags marks that the end callback of its phase is already scheduled. Whichever
	 * comes first, a prepare method posting a delayed runnable or a listener's onAnimationStart,
	 * sets the flag and owns the single end call; the end method clears it.
	 */
	private volatile boolean hasExpandAnimationThread = false;
	private volatile boolean hasAfterExpandAnimationThread = false;
	private volatile boolean hasCollapseAnimationThread = false;
	private volatile boolean hasAfterCollapsedAnimationThread = false;
	
	/**
	 * Pending single-element move started by eraseAndAdd or the queue: one child leaves every
	 * group in groupsMoveWhereRemove and one child enters every group in groupsMoveWhereAdd.
	 */
	private Object childMoveAdded;
	private Object childMoveRemoved;
	private Object[] groupsMoveWhereAdd;
	private Object[] groupsMoveWhereRemove;
	
	// BEFORE ADDING
	
	private Object[] groupsWhereAdd;
	/**
	 * Parallel to groupsWhereAdd: childsToAdd[i] are the children going into groupsWhereAdd[i]; a
	 * null entry means nothing for that group.
	 */
	private Object[][] childsToAdd;
	
	private volatile boolean hasBeforeAddingAnimationThread = false;
	private volatile boolean hasAddingAnimationThread = false;
	private volatile boolean hasRemoveAnimationThread = false;
	private volatile boolean hasAfterRemoveAnimationThread = false;
	private volatile boolean hasMoveEraseAnimationThread = false;
	private volatile boolean hasMoveTranslateAnimationThread = false;
	private volatile boolean hasMoveAddAnimationThread = false;
	private volatile boolean hasMoveAddPhase = false;
	private Object[] groupsWhereRemove;
	private Object[][] childsToRemove;
	/**
	 * The visible window as last reported by onScroll (or -1 when nothing is visible); all offset
	 * and reposition arithmetic compares against these values captured before the data changes.
	 */
	private int oldFirstVisiblePosition = 0;
	private int oldLastVisiblePosition = 0;
	private Object oldFirstVisibleGroup = null;
	private Object oldFirstVisibleChild = null;
	private PairGroupChildPosition oldFirstPairPosition = new PairGroupChildPosition(0, 0);
	private int visibleItemCount = 0;
	private ArrayList<Object> stillElements = new ArrayList<Object>();
	/**
	 * oldTop is the top of the first visible row; oldDown is how many pixels the last visible row
	 * extended below the list, clamped to zero.
	 */
	private int oldTop = 0;
	private int oldDown = 0;
	private View header;
	private View footer;
	/**
	 * Pixel height of the rows removed above the old last visible row; prepareAfterRemoveAnimation
	 * subtracts each row's own share from it.
	 */
	private int scrollDistance = 0;
	private int childHeight = 0;
	private int groupHeight = 0;
	/**
	 * Group whose header was last clicked while idle and its child count at that moment; the
	 * expand and collapse phases compute every offset from these two values.
	 */
	private int positionGroupClicked;
	private int countGroupClicked;
	/**
	 * Layout case chosen by calculateCollapseCase / calculateRemoveCase: 1 when the list was
	 * scrolled to its end, 2 when the whole list fits on screen after the change, 3 otherwise.
	 */
	private int caseOnCollapse = -1;
	private int caseInRemove = -1;
	private int translateDuration = CUSTOM_DURATION;
	private int fadeDuration = CUSTOM_DURATION;
	private boolean wasFirstVisibleViewGroup;
	private int oldTotalVisibleItemCount;
	private int listViewHeight;
	private Animation outAnimation;
	private Animation inAnimation;
	private Warehouse warehouse;
	private Interpolator interpolator;
	/**
	 * Public so callers can read the phase; set() notifies the Warehouse observer when the mode
	 * becomes NO_ANIM.
	 */
	public volatile IntegerModification animationMode = new IntegerModification();
	private Context context;
	/**
	 * Default state for groups with no saved expansion, used both when expanding and when counting
	 * rows a new group will show.
	 */
	private boolean showNewGoupsExpanded = true;
	/**
	 * Caches one AnimatedGroupClickListener per group position, keyed by position, so the listener
	 * instance and its lastClickTime survive view recycling.
	 */
	private SparseArray<OnClickListener> onClickListenerGetter;
	private Handler handler;
	/**
	 * The list's top padding, taken as the resting top of the first row when the list is at its
	 * start.
	 */
	private int headerTop;
	/**
	 * When false, getChildView writes pending changes straight to the data without animating; any
	 * plain notifyDataSetChanged() turns it off.
	 */
	private boolean shouldAnim = true;
	
	/**
	 * The built-in group indicator is removed because subclasses return their own indicator
	 * through getGroupIndicatorView, which is what the expand and collapse phases rotate; the
	 * adapter also registers itself as the list's scroll listener to track the visible window.
	 */
	public AnimatedExpandableListAdapter(Context context,ExpandableListView list,View headerView, View footerView) {
		this.context = context;
		list.setGroupIndicator(null);
		list.setOnScrollListener(this);
		this.mListView = list;
		this.header = headerView;
		this.footer = footerView;
		this.warehouse = new Warehouse();
		this.interpolator = new AccelerateDecelerateInterpolator();
		// The listeners must exist before the first getGroupView/getChildView call, since the
		// prepare methods attach them to row animations.
		initListener();
		initWasGroupExpanded();
		onClickListenerGetter = new SparseArray<OnClickListener>();
		handler = new Handler();
		headerTop = list.getPaddingTop();
	}

	// METODO OBLIGATORIOS DE IMPLEMENTAR
	
	protected abstract void removeGroupsFromCollection(Object[] groups);
	protected abstract void addNewGroupsToCollection(Object[] groups) ;
	protected abstract void addNewElementsToGroupsCollection(Object[][] elements,Object[] groups) ;
	protected abstract void removeElementsFromGroupsCollection(Object[][] elements,Object[] groups) ;
	protected abstract int compareGroup(Object group1,Object group2);
	public abstract View getNoAnimatedGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent);
	protected abstract void onScrollStateChanged();
	protected abstract void changeInElement(Object childToErase,Object[] groupsWhereErase,Object childToAdd,Object[] groupsWhereAdd);
	public abstract ImageView getGroupIndicatorView(View v);
	public abstract View getNoAnimatedChildView(int groupPosition,int childPosition,boolean isLastChild, View convertView, ViewGroup parent); 
	protected abstract int getChildHeight();
	protected abstract int compareItem(Object item1, Object item2);
	protected abstract int onGroupClickListener(int groupPosition);
	protected abstract int compareItemMovements(Object childRemoved, Object childAdded);
	
	// FIN DE LOS METODOS OBLIGATORIOS DE IMPLEMENTAR
	
	private void initWasGroupExpanded(){
		wasGroupExpanded = new HashMap<Object,Boolean>();
		try {
			// Every name returned here is stored with true, which expandOrCollapseGroups reads as
			// expanded; if external storage is unavailable the map stays empty and defaults apply.
			ArrayList<String> temporalExpanded = GtokApplication.getInstance().getCollapsedGroups();
			
			for (String  g : temporalExpanded) {
				wasGroupExpanded.put(g, true);
			}
			
		} catch (NoExternalStorageException e1) {
			e1.printStackTrace();
		}
		
	}
	
	private void initListener(){
		onExpandAnimListener = new OnExpandAnimationListener();
		afterOnExpandAnimationListener = new AfterOnExpandAnimationListener();
		onCollapseAnimListener = new OnCollapseAnimationListener();
		afterOnCollapseAnimationListener = new AfterOnCollapseAnimationListener();
		onEraseAnimListener = new RemoveAnimationListener();
		afterOnEraseAnimationListener = new AfterRemoveAnimationListener();
		beforeOnAddAnimationListener = new BeforeAddAnimationListener();
		onAddAnimationListener = new AddingAnimationListener();
		onMoveEraseListener = new MoveEraseListener();
		onMoveTranslateListener = new MoveTranslateListener();
		onMoveAddListener = new MoveAddListener();
	}
	
	/**
	 * Observable integer holding the phase. Warehouse registers as observer while requests are
	 * queued, and is woken only when the phase returns to NO_ANIM.
	 */
	public class IntegerModification extends Observable{
		private int integer;
		private boolean wasModificated = false;
		public void set(int integer) {
			// Setting the same value again does nothing, so neither the modification flag nor the
			// observers react to a repeated set.
			if(integer!=this.integer){
				
				this.integer = integer;
				wasModificated = true;
				// setChanged() is required before notifyObservers() or java.util.Observable
				// ignores the call; observers run synchronously here, so the next queued request
				// starts inside this set().
				if(integer == NO_ANIM && countObservers()!=0){
							setChanged();
							notifyObservers();
				}
			}
			
		}
		public int get(){
			return integer;
		}
		
		/**
		 * Paired with endCheckMod: clears the flag, and endCheckMod later reports whether any
		 * set() changed the value in between; the click watchdog uses this to detect a stuck
		 * phase.
		 */
		public void startChekingMod(){
			wasModificated = false;
		}
		
		public boolean endCheckMod(){
			return wasModificated;
		}
		
		/**
		 * FAKE_ANIM (999) and any other value not listed fall to the default text.
		 */
		@Override
		public String toString() {
			String s; 
			switch (integer) {
			case 0:
				s = "NO_ANIM";break;
			case 1: 
				s = "BEFORE_ADD_ANIM";break;	
			case 2:
				s = "ADD_ANIM";break;
			case 3:
				s = "REMOVE_ANIM";break;
			case 4:
				s = "AFTER_REMOVE_ANIM";break;
			case 5:
				s = "ON_EXPAND_ANIM";break;
			case 6:
				s = "AFTER_ON_EXPAND_ANIM";break;
			case 7:
				s = "ON_COLLAPSE_ANIM";break;
			case 8:
				s = "AFTER_ON_COLLAPSE_ANIM";break;
			case 9:
				s = "MOVE_ERASE";break;
			case 10:
				s = "MOVE_TRANSLATE";break;
			case 11:
				s = "MOVE_ADD";break;
			default:
				s = "UNKNOWN ANIMATION !!!!!!!!!!!";
				break;
			}
			
			return s;
		}
	}
	
	/**
	 * The subclass builds the row; this method only clears a stale animation left from a recycled
	 * view and attaches the one for the current phase.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		
		
		View v = getNoAnimatedChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		
		
		//REFRESCAMOS LA VISTA
		v.clearAnimation();
		
		// Asked from the subclass lazily and kept once non-zero; a subclass returning 0 is asked
		// again on every child row.
		if(childHeight==0){
			childHeight = getChildHeight();
		}

		
		//PREPARAMOS LAS ANIMACIONES
		
		if(shouldAnim){
			// Each prepare method receives the real child position, so child rows can be matched
			// against the pending child arrays.
			switch (animationMode.get()) {
			
				case BEFORE_ADD_ANIM:
					prepareBeforeAddAnimation(v, groupPosition, childPosition);break;
				case ADD_ANIM:
					prepareAddAnimation(v, groupPosition, childPosition);break;
				case REMOVE_ANIM:
					prepareRemoveAnimation(v, groupPosition, childPosition);break;
				case AFTER_REMOVE_ANIM:
					prepareAfterRemoveAnimation(v, groupPosition, childPosition);break;
				case ON_EXPAND_ANIM:
					prepareExpandAnimation(v, groupPosition, childPosition);break;
				case AFTER_ON_EXPAND_ANIM:
					prepareAfterExpandAnimation(v, groupPosition, childPosition);break;
				case ON_COLLAPSE_ANIM:
					prepareCollapseAnimation(v, groupPosition, childPosition);break;
				case AFTER_ON_COLLAPSE_ANIM:
					prepareAfterCollapseAnimation(v, groupPosition, childPosition);break;
				case MOVE_ERASE:
					prepareMoveEraseAnimation(v, groupPosition, childPosition);break;
				case MOVE_TRANSLATE:
					prepareMoveTranslateAnimation(v, groupPosition, childPosition);break;
				case MOVE_ADD:
					prepareMoveAddAnimation(v, groupPosition, childPosition);break;
				case NO_ANIM:

					break;

			}
		}else{	
			
			// With animation off the pending additions and removals are applied to the data at
			// once. Each pending field is cleared right after use, so the notifyDataSetChanged
			// below rebuilds rows without finding work again.
			boolean change = false;
			
			if(childsToAdd!=null){
				addNewElementsToGroupsCollection(childsToAdd, groupsWhereAdd);
				childsToAdd = null;
				groupsWhereAdd = null;
				change = true;

			}
			
			if(newGroups!=null && !newGroups.isEmpty()){
				addNewGroupsToCollection(newGroups.toArray());
				newGroups.clear();
				change = true;
			}
			
			if(childsToRemove!=null){
				removeElementsFromGroupsCollection(childsToRemove, groupsWhereRemove);
				childsToRemove = null;
				groupsWhereRemove = null;
				change = true;
			}
			
			if(groupsToRemove!=null && !groupsToRemove.isEmpty()){
				removeGroupsFromCollection(groupsToRemove.toArray());
				groupsToRemove.clear();
				change = true;
			}

			// Passes the current shouldAnim, which is false here, so the refresh keeps animations
			// disabled.
			if(change){
				notifyDataSetChanged(shouldAnim);

			}
		}
		
		return v;

	}
	
	/**
	 * Lets the adapter be moved to another list; the scroll listener must be registered again or
	 * the visible window stops updating.
	 */
	public void setListView(ExpandableListView v){
		this.mListView = v;
		if(v!=null){
			mListView.setOnScrollListener(this);
		}
	}
	
		
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		// groupHeight below is read from View.getHeight(), which is 0 for a view that has not been
		// laid out yet, so the value is meaningful only once rows have been measured or recycled.
		View v = getNoAnimatedGroupView(groupPosition, isExpanded, convertView, parent);

		//REFRESCAMOS LA VISTA
		v.clearAnimation();
		
		//Guardamos la altura del grupo
		groupHeight = v.getHeight();
		
		//PREPARAMOS LAS ANIMACIONES
		if(shouldAnim){
			// Group rows pass GROUP as childPosition so the prepare methods treat them as headers.
			switch (animationMode.get()) {

				case BEFORE_ADD_ANIM:
					prepareBeforeAddAnimation(v, groupPosition,GROUP);break;
				case ADD_ANIM:
					prepareAddAnimation(v, groupPosition);break;
				case REMOVE_ANIM:
					prepareRemoveAnimation(v, groupPosition, GROUP);break;
				case AFTER_REMOVE_ANIM:
					prepareAfterRemoveAnimation(v, groupPosition, GROUP);break;
				case ON_EXPAND_ANIM:
					prepareExpandAnimation(v, groupPosition, GROUP);break;
				case AFTER_ON_EXPAND_ANIM:
					prepareAfterExpandAnimation(v, groupPosition, GROUP);break;
				case ON_COLLAPSE_ANIM:
					prepareCollapseAnimation(v, groupPosition, GROUP);break;
				case AFTER_ON_COLLAPSE_ANIM:
					prepareAfterCollapseAnimation(v, groupPosition, GROUP);break;
				case MOVE_ERASE:
					prepareMoveEraseAnimation(v, groupPosition, GROUP);break;
				case MOVE_TRANSLATE:
					prepareMoveTranslateAnimation(v, groupPosition, GROUP);break;
				case MOVE_ADD:
					prepareMoveAddAnimation(v, groupPosition, GROUP);break;
				case NO_ANIM:
					
					break;

			}
		}
		
		return v;

	}
	
	
	/**
	 * An external refresh disables animation until the next notifyDataSetChanged(true) from this
	 * class.
	 */
	@Override
	public void notifyDataSetChanged() {
		this.notifyDataSetChanged(false);
	}
	/**
	 * Stores the flag before the refresh so the row rebuilds it triggers see the new value.
	 */
	public void notifyDataSetChanged(boolean shouldAnim) {
		this.shouldAnim = shouldAnim;
		super.notifyDataSetChanged();
	}
	
	/**
	 * Example: two calls for position 3 return the same listener; position 4 gets a new one. The
	 * listener is tied to a position, not to a group object.
	 */
	protected OnClickListener getGroupClickListener(int groupPosition){
		OnClickListener l = onClickListenerGetter.get(groupPosition);
		if(l == null){
			l = new AnimatedGroupClickListener(groupPosition);
			onClickListenerGetter.put(groupPosition,l);
		}
		return l;
	}
	
	
	/**
	 * Holds off new requests for time milliseconds: FAKE_ANIM makes them queue, and the posted
	 * NO_ANIM wakes Warehouse to run them. Setting FAKE_ANIM replaces whatever phase is current.
	 */
	public void postAnimations(int time){

		animationMode.set(FAKE_ANIM);

		
		handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					animationMode.set(NO_ANIM);
					
				}
			}, time);
		
	
	}
	
	/**
	 * Like postAnimations but also disables per-row animation for the period. NO_ANIM is set
	 * before shouldAnim is restored, so queued requests begin while shouldAnim is still false.
	 */
	public void pauseAnimations(int time){
		final Handler handler = new Handler();

		animationMode.set(FAKE_ANIM);
		
		shouldAnim = false;
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				animationMode.set(NO_ANIM);
				shouldAnim = true;
				
			}
		}, time);
	
	}
	
	/**
	 * When idle, records the request and starts the add chain; otherwise queues it and registers
	 * Warehouse, which Observable adds only once.
	 */
	public void addGroups(Object[] groups){

		
		if(animationMode.get()==NO_ANIM){
			groupsWhereAdd = groups;
			newGroups.clear();
			for (int i = 0; i < groups.length; i++) {
				// Only groups not already present become newGroups; existing ones are kept in
				// groupsWhereAdd but get no slide-in.
				if(getGroupPosition(groups[i])==-1){
					newGroups.add(groups[i]);
				}
			}
			
			// With rows on screen the BEFORE_ADD phase first opens gaps; with an empty list there
			// is nothing to push aside, so the data is added now and the list goes straight to the
			// slide-in phase.
			if(getGroupCount()>0){
				animationMode.set(BEFORE_ADD_ANIM);
			}else{
				animationMode.set(ADD_ANIM);
				addNewGroupsToCollection(groups);
			}
			
			notifyDataSetChanged(true);
			
		}else{
			warehouse.addNewGroupsToAddStack(groups);
			animationMode.addObserver(warehouse);
		}
		
	}
	
	/**
	 * Throws IllegalParametersException when either array is null or their lengths differ, because
	 * elements[i] is paired with groups[i] everywhere below.
	 */
	public void addElementsToGroups(Object[][] elements,Object[] groups) throws IllegalParametersException{
		if(elements==null || groups == null){
			throw new IllegalParametersException();
		}
		if(elements.length != groups.length){
			throw new IllegalParametersException();
		}
		
		if(animationMode.get()==NO_ANIM){

			groupsWhereAdd = groups;
			childsToAdd = elements;
			newGroups.clear();
			for (int i = 0; i < groups.length; i++) {
				if(getGroupPosition(groups[i])==-1){
					newGroups.add(groups[i]);
				}
			}
			
			if(getGroupCount()>0){
				animationMode.set(BEFORE_ADD_ANIM);
			}else{
				animationMode.set(ADD_ANIM);
				addNewElementsToGroupsCollection(elements, groups);
			}
			
			notifyDataSetChanged(true);
			
		}else{
			warehouse.addNewElementsToAddStack(elements, groups);
			animationMode.addObserver(warehouse);
		}
		
	}
	
	/**
	 * Groups the pairs by group in first-seen order using equals. Example: (A,x), (B,y), (A,z)
	 * gives groups [A, B] and elements [[x, z], [y]].
	 */
	public void addElementsToGroups(ArrayList<PairGroupChild> pairs){
		
		ArrayList<Object> groups = new ArrayList<Object>();
		ArrayList<ArrayList<Object>> childs = new ArrayList<ArrayList<Object>>();
		
		
		for(int i = 0;i<pairs.size();i++){
			Object group = pairs.get(i).group;
			if(!groups.contains(group)){
				groups.add(group);
				childs.add(new ArrayList<Object>());
			}
			
			childs.get(groups.indexOf(group)).add(pairs.get(i).child);
		}
		
		Object[][] elements = new Object[groups.size()][];
		
		for(int i = 0; i <groups.size();i++){
			elements[i] = childs.get(i).toArray();
		}
		
		// The pending fields are set only when no animation is running. Otherwise the arrays are
		// queued for later.
		if(animationMode.get()==NO_ANIM){
			groupsWhereAdd = groups.toArray();
			childsToAdd = elements;
			newGroups.clear();
		}
		
		// Same checks and phase choice as the array version of addElementsToGroups.
		if(animationMode.get()==NO_ANIM){
		
			for (int i = 0; i < groupsWhereAdd.length; i++) {
				if(getGroupPosition(groupsWhereAdd[i])==-1){
					newGroups.add(groupsWhereAdd[i]);
				}
			}
			
			if(getGroupCount()>0){
				animationMode.set(BEFORE_ADD_ANIM);
			}else{
				animationMode.set(ADD_ANIM);
				addNewElementsToGroupsCollection(childsToAdd, groupsWhereAdd);
			}
			
			notifyDataSetChanged(true);
			
		}else{
			warehouse.addNewElementsToAddStack(elements, groups.toArray());
			animationMode.addObserver(warehouse);
		}
		
	}
	
	
	/**
	 * Groups not found in the data are ignored. For each found group the number of child rows it
	 * shows is recorded for the row counts made after removal.
	 */
	public void removeGroups(Object[] groups){
		if(animationMode.get()==NO_ANIM){

			groupsToRemove.clear();
			childsShownGroupsRemove.clear();
			
			
			for (int i = 0; i < groups.length; i++) {
				int gPosition= getGroupPosition(groups[i]);
				if(gPosition!=-1){
					groupsToRemove.add(groups[i]);
					// A collapsed group contributes only its header row, so 0 children are
					// recorded.
					if(mListView.isGroupExpanded(gPosition)){
						childsShownGroupsRemove.add(getChildrenCount(gPosition));
					}else{
						childsShownGroupsRemove.add(0);
					}
					
				}
			}
			
			// With no groups the mode stays NO_ANIM and the refresh below runs without a removal
			// phase.
			if(getGroupCount()>0){
				animationMode.set(REMOVE_ANIM);
			}
			
			notifyDataSetChanged(true);
			
		}else{
			warehouse.addNewGroupsToRemoveStack(groups);
			animationMode.addObserver(warehouse);
		}
	}
	
	/**
	 * Same argument checks as addElementsToGroups; whole groups disappear later only when all
	 * their children are listed.
	 */
	public void removeElementsFromGroups(Object[][] elements,Object[] groups) throws IllegalParametersException{
		if(elements==null || groups == null){
			throw new IllegalParametersException();
		}
		if(elements.length != groups.length){
			throw new IllegalParametersException();
		}
		
		if(animationMode.get()==NO_ANIM){
			groupsWhereRemove = groups;
			childsToRemove = elements;
			
			if(getGroupCount()>0){
				animationMode.set(REMOVE_ANIM);
			}
			
			notifyDataSetChanged(true);
			
		}else{
			warehouse.addNewElementsToRemoveStack(elements, groups);
			animationMode.addObserver(warehouse);

		}
	}
	
	
	/**
	 * Starts the three-phase move: the old child leaves its groups, the remaining rows slide, and
	 * the new child appears. No argument checks are made; the arrays must be non-null for the
	 * prepare methods.
	 */
	public void eraseAndAdd(Object childToErase,Object[] groupsWhereErase,Object childToAdd,Object[] groupsWhereAdd) {
		if(animationMode.get()==NO_ANIM){
			childMoveRemoved = childToErase;
			groupsMoveWhereRemove = groupsWhereErase;
			childMoveAdded = childToAdd;
			groupsMoveWhereAdd = groupsWhereAdd;
			
			
			animationMode.set(MOVE_ERASE);
			notifyDataSetChanged(true);
			
		}else{
			warehouse.addNewMovement(childToErase, groupsWhereErase, childToAdd, groupsWhereAdd);
			animationMode.addObserver(warehouse);
		}
	}
	
	/**
	 * Setting NO_ANIM from any other phase also wakes Warehouse if requests are queued.
	 */
	public void resetAnimations(){
		animationMode.set(NO_ANIM);
	}
	
	/**
	 * Applies the saved state to every group; a group with none saved is expanded when
	 * showNewGoupsExpanded is set, except the one equal to FriendGroupsAdapter.OFFLINE, which is
	 * collapsed.
	 */
	public void expandOrCollapseGroups(){
		for(int i = 0; i<getGroupCount();i++){
			Object group = getGroup(i);
			Boolean expand = wasGroupExpanded.get(group);
			if(expand==null){
				if(showNewGoupsExpanded && !group.equals(FriendGroupsAdapter.OFFLINE)){
					mListView.expandGroup(i);
				}else{
					mListView.collapseGroup(i);
				}
				
			}else if(expand){
				mListView.expandGroup(i);
			}else{
				mListView.collapseGroup(i);
			}
		}
		
	}

	
	/**
	 * Snapshot taken just before the data changes so that later counts can still tell whether a
	 * group that is gone, or about to be, was expanded.
	 */
	public void saveExpandOrCollapseGroups(){
		for(int i = 0; i<getGroupCount();i++){
			Object group = getGroup(i);
			wasGroupExpanded.put(group, mListView.isGroupExpanded(i));			
		}
	}
	
	
	// METODOS AUXILIARES PARALA ANIMACION
	
	private int countVisibleGroupsBeforeGroup(int position,Object[] groupsToAddOrRemoved){
		int count = 0;

		
		Object group = getGroup(position);
		
		
		// Counts listed groups that sort before the row's group and after the old first visible
		// group; when the list was at position 0 every earlier listed group counts. Example:
		// listed [B, D], old first visible A, row group E gives 2.
		for (int i = 0; i < groupsToAddOrRemoved.length; i++) {
			if(compareGroup(groupsToAddOrRemoved[i], group)<0
					&& (compareGroup(groupsToAddOrRemoved[i], oldFirstVisibleGroup)>0 || oldFirstVisiblePosition==0)
					){
				count++;

			}
		}
		
		return count;
	}
	
	/**
	 * Returns how many listed children will occupy rows between the old first visible row and the
	 * given row. A group's children count only if it is or will be shown expanded: for adding, an
	 * existing expanded group or a new group when showNewGoupsExpanded; for removing, the saved
	 * state.
	 */
	private int countVisibleChildsBeforePosition(int groupPosition, int childPosition,Object[] groupsToAddOrRemoved,Object[][] childsToAddOrRemoved,ArrayList<Integer> childsInGroup,boolean isAdding) {
		int count = 0;
		
		
		
		if(childsToAddOrRemoved!=null){
			Object group = getGroup(groupPosition);
			Object child = getChild(groupPosition, childPosition);
			for (int i = 0; i < groupsToAddOrRemoved.length; i++) {

				if(childsToAddOrRemoved[i]!=null){
					for(int j = 0;j<childsToAddOrRemoved[i].length;j++){

						if(childsToAddOrRemoved[i][j]!=null){
							
							int groupToErasePosition = getGroupPosition(groupsToAddOrRemoved[i]);
							
							if(
									(isAdding && groupToErasePosition!=-1 && mListView.isGroupExpanded(groupToErasePosition))||
									(isAdding && groupToErasePosition==-1 && showNewGoupsExpanded)||
									(!isAdding && wasGroupExpanded!=null && wasGroupExpanded.get(groupsToAddOrRemoved[i])!=null
									&& wasGroupExpanded.get(groupsToAddOrRemoved[i]))
									
							){
								
								// The child must lie at or after the old first visible row; when
								// that row was a header, children of its own group and earlier
								// groups also qualify.
								if(
										(oldFirstVisibleChild == null && compareGroup(groupsToAddOrRemoved[i], oldFirstVisibleGroup)<=0  )
										||(compareGroupAndChild(groupsToAddOrRemoved[i], childsToAddOrRemoved[i][j], oldFirstVisibleGroup, oldFirstVisibleChild)>=0)
								){
									// compareGroupAndChild orders a header before its own
									// children, so rows above the given row count and the row
									// itself does not.
									if(compareGroupAndChild(groupsToAddOrRemoved[i], childsToAddOrRemoved[i][j], group, child) < 0)
									{
									count++;
									}
								}
							}
							

						}
					}
					
				}
			}
		}
	
		
		return count;
	}
	
	
	/**
	 * Counts groups and children disappearing before the given row. For element removals, a
	 * removed child counts only when its group is expanded, from the list while the group exists
	 * or from the saved state once it is gone. isBeforeRemove chooses how a group is judged gone:
	 * all its children listed (before the data change) or no longer found (after it).
	 */
	private PairGroupChildCount getPairCountElementsInListViewToRemoveBeforeElement(Object group, Object child, boolean isBeforeRemove){
		int childsBeforeCount = 0;
		int groupsBeforeCount = 0;
	
		if(childsToRemove!=null){
			for(int i = 0;i<childsToRemove.length;i++){
				
				int groupIPosition = getGroupPosition(groupsWhereRemove[i]);
				
				if(compareGroup(groupsWhereRemove[i], group)==0){
					if(((groupIPosition==-1 && wasGroupExpanded.get(groupsWhereRemove[i])!=null && wasGroupExpanded.get(groupsWhereRemove[i]))||(groupIPosition!=-1 && mListView.isGroupExpanded(groupIPosition))) && child!=null){
						for(int j = 0; j<childsToRemove[i].length; j++){
							if(compareItem(childsToRemove[i][j], child) < 0){
								childsBeforeCount++;
								
							}
						}
					}
					
				}else if(compareGroup(groupsWhereRemove[i], group)<0){
					if(((groupIPosition==-1 && wasGroupExpanded.get(groupsWhereRemove[i])!=null && wasGroupExpanded.get(groupsWhereRemove[i]))||(groupIPosition!=-1 && mListView.isGroupExpanded(groupIPosition)))){
						childsBeforeCount += childsToRemove[i].length;
						
					}
					// Before removal the group is still in the data, so it counts as removed when
					// at least as many children are listed as it has.
					if((!isBeforeRemove && groupIPosition==-1)||(isBeforeRemove && childsToRemove[i].length >= getChildrenCount(groupIPosition))){
						groupsBeforeCount++;
						
					}
				}
			}
		}else{
			
			Log.d(TAG,"childsToRemove == null. Elimnamos solo grupos y sus hijos.");
			// Group removal only: compareGroup <= 0 includes the row's own group, so a row inside
			// a removed group counts its group and children too.
			for(int i = 0;i<groupsToRemove.size();i++){
				Object groupI = groupsToRemove.get(i);
				if(groupI!=null){
					if(compareGroup(groupI, group)<=0){
						
						int groupIPosition = getGroupPosition(groupI);
						if(mListView.isGroupExpanded(groupIPosition)){
							childsBeforeCount+=this.getChildrenCount(groupIPosition);
						}
						
						groupsBeforeCount++;
						
					}

				}
			}
		}
		
		return new PairGroupChildCount(groupsBeforeCount, childsBeforeCount);
	}
	
	/**
	 * Mirror of the before-element count for rows after the given one, read from the current list
	 * expansion only.
	 */
	private PairGroupChildCount getPairCountElementsInListViewToRemoveAfterElement(Object group, Object child){
		int childsAfterCount = 0;
		int groupsAfterCount = 0;

		if(childsToRemove!=null){
			for(int i = 0;i<childsToRemove.length;i++){
				
				int groupIPosition = getGroupPosition(groupsWhereRemove[i]);
				
				if(compareGroup(groupsWhereRemove[i], group)==0){
					if(mListView.isGroupExpanded(groupIPosition) && child!=null){
						for(int j = 0; j<childsToRemove[i].length; j++){
							if(compareItem(childsToRemove[i][j], child) > 0){
								Log.d(TAG+SUBTAG_REMOVE_HEADER,"Annado un hijo");
								childsAfterCount++;
								
							}
						}
					}
					
				}else if(compareGroup(groupsWhereRemove[i], group)>0){
					if(mListView.isGroupExpanded(groupIPosition)){
						childsAfterCount += childsToRemove[i].length;
					}
					// A group counts as disappearing when at least as many children are listed as
					// it has.
					if(childsToRemove[i].length >= getChildrenCount(groupIPosition)){
						groupsAfterCount++;
					}
				}
			}
		}else{
			for(int i = 0;i<groupsToRemove.size();i++){
				Object groupI = groupsToRemove.get(i);
				if(groupI!=null){
					if(compareGroup(groupI, group)>0){
						
						int groupIPosition = getGroupPosition(groupI);
						if(mListView.isGroupExpanded(groupIPosition)){
							childsAfterCount+=this.getChildrenCount(groupIPosition);
						}
						
						groupsAfterCount++;
						
					}

				}
			}
		}
		
		return new PairGroupChildCount(groupsAfterCount, childsAfterCount);
	}
	
	/**
	 * Total rows leaving the list. Example: removing 2 of 3 children from an expanded group gives
	 * 0 groups and 2 children; removing all 3 gives 1 group and 3 children.
	 */
	private PairGroupChildCount getPairCountElementsInListViewToRemove(){
		int countGroupRemoved = 0;
		int countChildsRemoved = 0;
		
		if(childsToRemove!=null){
			for(int i = 0; i<childsToRemove.length;i++){
				int groupPosition = getGroupPosition(groupsWhereRemove[i]);
				// Group position -1 means the data was already changed and the group is gone, so
				// its header and every listed child count.
				if(groupPosition==-1){
					countGroupRemoved++;
					countChildsRemoved += childsToRemove[i].length;
					
				}else{
					if(mListView.isGroupExpanded(groupPosition)){
						countChildsRemoved += childsToRemove[i].length;
					}
					if(childsToRemove[i].length >= getChildrenCount(groupPosition)){
						countGroupRemoved++;
					}
				}
			}
		}else{
			// Group removals use the shown-child counts captured when the request was made.
			for(int i = 0; i<groupsToRemove.size();i++){
				countChildsRemoved+=childsShownGroupsRemove.get(i);
				countGroupRemoved++;
			}
		}
		
		return new PairGroupChildCount(countGroupRemoved, countChildsRemoved);
	} 

	
	/**
	 * Orders first by group, then a header (null child) before any child of the same group, then
	 * children by compareItem.
	 */
	private int compareGroupAndChild(Object group1,Object child1,Object group2,Object child2){
		int ret = compareGroup(group1, group2);
		if(ret==0){
			if(child1==null && child2==null){
				ret = 0;
			}else if(child1==null){
				ret = -1;
			}else if(child2==null){
				ret = 1;
			}else{
				ret = compareItem(child1, child2);
			}
		}
		return ret;
	}
	
	/**
	 * Returns null for header rows and for positions past the last row.
	 */
	protected Object getChildFromListPosition(int position){
		PairGroupChildPosition pair = getGroupPairFromListPosition(position);
		if(pair!=null && pair.childPosition!=GROUP){
			return getChild(pair.groupPosition, pair.childPosition);
		}
		return null;
	}
	
	protected Object getGroupFromListPosition(int position){
		PairGroupChildPosition pair = getGroupPairFromListPosition(position);
		if(pair==null){
			return null;
		}
		return getGroup(pair.groupPosition);
	}

	/**
	 * Walks groups accumulating row counts, starting after the list headers. Example: 1 header,
	 * group 0 expanded with 2 children, group 1 collapsed: positions 0 and 1 give (0, GROUP), 2
	 * and 3 give children 0 and 1, 4 gives (1, GROUP), 5 gives null. Positions inside the header
	 * area resolve to group 0.
	 */
	private PairGroupChildPosition getGroupPairFromListPosition(int position) {
		PairGroupChildPosition result;
		int count = mListView.getHeaderViewsCount();
		for (int i = 0; i < getGroupCount(); i++) {
			count++;
			int childCount = 0;
			if (mListView.isGroupExpanded(i)) {
				childCount= this.getChildrenCount(i);
				count += childCount;
			}
			// count now marks the row after this group's last child, and count - childCount is the
			// row after its header.
			if (position < count) {
				if (position < count - childCount) {
					result = new PairGroupChildPosition(i, GROUP);
				} else {
					result = new PairGroupChildPosition(i, position - (count - childCount));
				}
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Linear search with compareGroup; -1 when the group is not in the data, which many callers
	 * use to detect a group that has just appeared or been removed.
	 */
	private int getGroupPosition(Object group){
		for(int i =0;i<getGroupCount();i++){
			if(compareGroup(group, getGroup(i)) ==0){
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Counts rows the pending change puts above the old first visible row, so the list can be
	 * reselected to keep the same rows in view. Example: first visible header is C; 2 children go
	 * into expanded existing group A and new group B arrives with 1 child while
	 * showNewGoupsExpanded is set: 2 + 1 + 1 = 4.
	 */
	private int getHolesBeforeWindow() {
		int holes = 0;
		Object[] groups;
		Object[][] childs = null;
		// Pending sets are tried in this order: added elements, new groups, removed elements,
		// removed groups.
		if(groupsWhereAdd!=null){
			groups = groupsWhereAdd;
			childs = childsToAdd;
		}else if(newGroups.size()>0){
			groups = newGroups.toArray();
		}else if(groupsWhereRemove!=null){
			groups = groupsWhereRemove;
			childs = childsToRemove;
		}else if(groupsToRemove.size()>0){
			groups = groupsToRemove.toArray();
		}else{
			return 0;
		}
		for(int i = groups.length-1;i>=0;i--){
			// Children of an earlier group count when it is expanded per the saved state, or by
			// default for groups with no saved state; its header counts only if the group is new.
			if (compareGroup(oldFirstVisibleGroup, groups[i])>0){
				if(childs!=null){
					Boolean expanded = wasGroupExpanded.get(groups[i]);
					if(childs[i]!=null && (expanded==null ? showNewGoupsExpanded : expanded)){
						holes+=childs[i].length;
					}
					if(newGroups.contains(groups[i])){
						holes++;
					}
				}else{
					holes++;
				}
				
			}else if(compareGroup(oldFirstVisibleGroup, groups[i])==0 ){
				// Within the first visible group, only listed children sorting before the first
				// visible child are holes; without child arrays a visible child row means one
				// group header above it.
				Object firstVisibleChild = oldFirstVisibleChild;
				if(firstVisibleChild!=null){
					if(childs!=null && childs[i]!=null){
						for(int j = childs[i].length-1;j>=0;j--){
							if(compareItem(firstVisibleChild, childs[i][j]) >0) {
								holes++;
							}
						}
					}else{
						holes++;
					}
				}
			}
		}
		
		return holes;
	}

	/**
	 * Rows above a group's header. Example: 1 header, group 0 expanded with 2 children: group 1 is
	 * at list position 4.
	 */
	private int getListPositionFromGroupPosition(int groupPosition) {
		int pos = mListView.getHeaderViewsCount();
		for (int i = 0; i < groupPosition; i++) {
			pos++;
			if (mListView.isGroupExpanded(i)) {
				pos += this.getChildrenCount(i);
			}
		}
		return pos;
	}
	
	/**
	 * Includes header and footer views so it can be compared with visibleItemCount, which
	 * AbsListView reports including them.
	 */
	private int getTotalVisibleCount(){
		int count = 0;
		count+=mListView.getHeaderViewsCount();
		count+=mListView.getFooterViewsCount();
		
		for (int i = 0; i < getGroupCount(); i++) {
			count++;
			if (mListView.isGroupExpanded(i)) {
				count += this.getChildrenCount(i);
			}
		}
		return count;

	}
	
	/**
	 * visibleItemCount is from the last onScroll, while the total reflects the current expansion,
	 * so after a collapse this tells whether the shortened list fits.
	 */
	private boolean isAllListOnScreen(){
		return visibleItemCount >= getTotalVisibleCount();
	}
	
	/**
	 * Matches by compareGroup rather than equals; a null array contains nothing.
	 */
	private boolean containsGroup(Object[] array,Object group){
		if(array!=null){
			for(int i = 0;i<array.length;i++){
				if(compareGroup(group, array[i])==0){
					return true;
					
				}
			}
		}
		return false;
	}
	
	/**
	 * Searches every inner array, not a specific group's, so callers also check the row's group
	 * with containsGroup.
	 */
	private boolean containsItem(Object[][] array,Object item){
		if(item!=null && array!=null){
			for(int i = 0;i<array.length;i++){
				if(array[i]!=null){
					for(int j = 0; j<array[i].length;j++){
						if(array[i][j]!=null){
							if(compareItem(item, array[i][j])==0){

								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	

	/**
	 * Pixel offset from which a row slides into its new place after a move, summed over source and
	 * target groups. Example: a row below both an expanded source group that still exists and an
	 * expanded target group that had children before gets +childHeight - childHeight = 0 and does
	 * not move.
	 */
	private int transaltionHolesInMoves(Object group,Object child){
		int translation = 0;
		for(int i = 0;i<groupsMoveWhereRemove.length;i++){
			
			// A source group missing from the data lost its last child with the move, so one
			// header height opened above rows after it.
			if(getGroupPosition(groupsMoveWhereRemove[i])==-1){
				translation+= this.groupHeight;
			}
			Boolean isExpand= wasGroupExpanded.get(groupsMoveWhereRemove[i]);
			if(isExpand!=null && isExpand && compareGroupAndChild(group, child, groupsMoveWhereRemove[i], childMoveRemoved)>0){
				translation += this.childHeight;
			}
		}
		for(int i = 0;i<groupsMoveWhereAdd.length;i++){
			int groupMoveWhereAddPosition = getGroupPosition(groupsMoveWhereAdd[i]);
			// A target group holding exactly one child that is not also a source has just
			// appeared, adding a header above later rows.
			if(compareGroup(group, groupsMoveWhereAdd[i])>0 && getChildrenCount(groupMoveWhereAddPosition)==1
					&& !containsGroup(groupsMoveWhereRemove, groupsMoveWhereAdd[i])
					){
				translation -= this.groupHeight;
			}
			boolean isExpanded = mListView.isGroupExpanded(groupMoveWhereAddPosition);
			if(isExpanded && compareGroupAndChild(group, child, groupsMoveWhereAdd[i], childMoveAdded)>0){
				translation -= this.childHeight;
			}
		}
		return translation;
	}
	// ANIMACIONES
	
	private boolean hasToAnimateDissapearInMovement(int groupPosition,int childPosition){
		// Decides whether the removed child's row must visibly leave. For a child row whose group
		// is also a target, the move may leave the item in the same slot, judged against its
		// neighbours; then the group is put in stillElements and false is returned. Header rows
		// always return false.
		boolean hasChanged = true;
		Object groupWhereRemove = getGroup(groupPosition);
		if(childPosition!=GROUP){
			for(int j = 0; j<groupsMoveWhereAdd.length;j++){
				int compGroup = compareGroup(groupWhereRemove,groupsMoveWhereAdd[j]);
				if(compGroup==0){
					int compChild = compareItemMovements(childMoveRemoved, childMoveAdded);

					// A negative compareItemMovements result means the new value orders before the
					// old; the row stays put when the added child still orders before the next
					// sibling, or when it is the last child.
					if(compChild<0){
						if(getChildrenCount(groupPosition)>childPosition+1){

							
							Object nextChild = getChild(groupPosition, childPosition+1);
							if(compareItem(childMoveAdded, nextChild)<0 ){
								Log.d(TAG+SUBTAG_MOVEMENTS,"\t\t\t\t a\u00d4\u00f8\u03a9ado");
								stillElements.add(groupsMoveWhereAdd[j]);
								hasChanged = false;
							}
						}else{

							Log.d(TAG+SUBTAG_MOVEMENTS,"\t\t\t\t a\u00d4\u00f8\u03a9ado por ultimo");
							stillElements.add(groupsMoveWhereAdd[j]);
							hasChanged = false;
						}
					}else if(compChild>0){
						// A positive result is checked against the previous sibling instead; the
						// first child always stays.
						if(childPosition!=0){
							Object previousChild = getChild(groupPosition, childPosition-1);

							if(compareItem(childMoveAdded, previousChild)>0){
								stillElements.add(groupsMoveWhereAdd[j]);
								hasChanged = false;
							}
						}else{
							stillElements.add(groupsMoveWhereAdd[j]);
							hasChanged = false;
						}
					}else{
						// An equal ordering keeps the row in place.
						stillElements.add(groupsMoveWhereAdd[j]);
						hasChanged = false;
					}
				}
			}
			return hasChanged;
		}
		return false;
	}
	
	// ANIMACIONES DE EXPANDIR 
	
	private void prepareExpandAnimation(View v, int groupPosition,int childPosition) {

		// Only rows below the clicked group move: they slide down by the height the children will
		// take. Example: 3 children of 60 px push each lower row 180 px.
		int offS = 0;
		
		if(childPosition == GROUP){
			ImageView imView = getGroupIndicatorView(v);
			if (positionGroupClicked == groupPosition) {

				if(imView!=null){
					// Rotates the clicked group's own indicator 90 degrees about its centre; other
					// headers have any previous rotation cleared.
					Animation anim = new RotateAnimation(0, 90,imView.getWidth()/2,imView.getHeight()/2);
					anim.setDuration(translateDuration);
					anim.setInterpolator(interpolator);
					imView.setAnimation(anim);
				}
			}else{
				if(imView!=null){
					imView.clearAnimation();
				}
			}
		}
		
		if (groupPosition > positionGroupClicked) {
			offS = childHeight * countGroupClicked;
		}

		if (offS != 0) {
			Animation animation = new TranslateAnimation(0, 0, 0,offS);
			animation.setDuration(translateDuration);
			animation.setInterpolator(interpolator);
			animation.setAnimationListener(onExpandAnimListener);
			v.setAnimation(animation);
		} else {

			v.clearAnimation();

			// Rows that do not move still schedule the phase end once, after the same duration as
			// the moving rows.
			if(!hasExpandAnimationThread){
				hasExpandAnimationThread = true;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						expandAnimationEnd();
						
					}
				}, translateDuration);
			}

		}
	}
	
	/**
	 * The mode check makes a second call in the same phase do nothing. Switching to
	 * AFTER_ON_EXPAND_ANIM before expandGroup matters, because the expansion rebuilds rows and
	 * they must be prepared as fade-ins.
	 */
	private void expandAnimationEnd(){
		hasExpandAnimationThread = false;
		
		if (animationMode.get()==ON_EXPAND_ANIM) {
			animationMode.set(AFTER_ON_EXPAND_ANIM);
			mListView.expandGroup(positionGroupClicked);	
		}
		
	}

	/**
	 * Only the newly shown children of the clicked group fade in; every other row just waits for
	 * the phase to end.
	 */
	private void prepareAfterExpandAnimation(View v, int groupPosition,int childPosition) {
		
		
		if (groupPosition == positionGroupClicked && childPosition!=GROUP ){ 
			Animation animation = new AlphaAnimation(TRANSPARENT, OPAQUE);
			animation.setDuration(fadeDuration);
			animation.setInterpolator(interpolator);
			animation.setFillAfter(true);
			animation.setAnimationListener(afterOnExpandAnimationListener);
			v.setAnimation(animation);
		}else {	
			if(childPosition == GROUP){
				ImageView imView = getGroupIndicatorView(v);
				if(imView!=null){
					imView.clearAnimation();
				}
			}
			
			
			if(!hasAfterExpandAnimationThread){
				hasAfterExpandAnimationThread = true;
				
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						afterOnExpandAnimationEnd();
					}
				}, fadeDuration);
				
				v.clearAnimation();
			}

		}
	}
	
	/**
	 * Ends the expand chain only if nothing else replaced the phase in the meantime.
	 */
	private void afterOnExpandAnimationEnd(){
		
		hasAfterExpandAnimationThread = false;
		if (animationMode.get()==AFTER_ON_EXPAND_ANIM) {
			animationMode.set(NO_ANIM);

		}
	}
	
	
	// ANIMACIONES DE COLAPSAR
	
	private void prepareCollapseAnimation(View v, int groupPosition,int childPosition) {
		
		// Children of the clicked group fade out and keep the faded state through setFillAfter
		// until collapseGroup removes them; headers only rotate their indicator back by 90
		// degrees.
		v.clearAnimation();
		
		if(childPosition == GROUP){
			ImageView imView = getGroupIndicatorView(v);
			if (positionGroupClicked == groupPosition ) {

				if(imView!=null){
					Animation anim = new RotateAnimation(0, -90,imView.getWidth()/2,imView.getHeight()/2);
					anim.setDuration(fadeDuration);
					anim.setInterpolator(interpolator);
					imView.setAnimation(anim);
				}
			}else{
				if(imView!=null){
					imView.clearAnimation();
				}
			}
		}else if(groupPosition == positionGroupClicked){
			Animation animation = new AlphaAnimation(OPAQUE,TRANSPARENT);
			animation.setDuration(fadeDuration);
			animation.setInterpolator(interpolator);
			animation.setFillAfter(true);
			animation.setAnimationListener(onCollapseAnimListener);
			v.setAnimation(animation);
			
			// The fading child rows rely on their listener to end the phase, so they skip the
			// timer below.
			return;
		}
		
		if(!hasCollapseAnimationThread ){
			hasCollapseAnimationThread = true;
			
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					collapseAnimationEnd();

					
				}
			}, fadeDuration);
		}
	}
	
	
	/**
	 * Captures the layout before collapsing, collapses, then chooses a case and scrolls so the
	 * rows rebuilt in AFTER_ON_COLLAPSE_ANIM can slide from their old screen positions.
	 */
	private void collapseAnimationEnd(){
		hasCollapseAnimationThread = false;
		if (animationMode.get() == ON_COLLAPSE_ANIM) {
			animationMode.set(AFTER_ON_COLLAPSE_ANIM);
			// Counted while the group is still expanded, so calculateCollapseCase can compare
			// against the list length before collapsing.
			this.oldTotalVisibleItemCount = getTotalVisibleCount();
			listViewHeight = mListView.getHeight();
			
			View v = mListView.getChildAt(0);
			
			if(v!=null){
				oldTop = v.getTop();
				wasFirstVisibleViewGroup = v.getHeight()==groupHeight;
			}
			
			// visibleItemCount - 1 is the last visible row; its bottom minus the list height is
			// how far it was cut off.
			View oldLastChild = mListView.getChildAt(visibleItemCount-1);

			if(oldLastChild!=null){
				oldDown =  oldLastChild.getBottom()-this.listViewHeight;
			}else{
				oldDown = 0;
			}
			
			if(oldDown<0){//No esta cortado
				oldDown = 0;
			}

			mListView.collapseGroup(positionGroupClicked);
			
			
			int groupClickListPosition = getListPositionFromGroupPosition(positionGroupClicked);
			
			// Children of the clicked group that were on screen, assuming they run down to the
			// last visible row. Example: group header at list position 5 and last visible row 8
			// gives 3.
			int countVisibleCollapsed = oldLastVisiblePosition-groupClickListPosition;
			int countInvisibleCollapsed = countGroupClicked-countVisibleCollapsed;
			
			int newFirstVisibleListPosition;
			
			calculateCollapseCase();
			
			int headerTranslation = 0;
			
			// Case 1: the list was at its end, so removing rows pulls content down; reselecting
			// oldFirstVisiblePosition - countVisibleCollapsed at the same top keeps the remaining
			// rows in place.
			if(this.caseOnCollapse ==  1){
				 if(countVisibleCollapsed!=0 && groupClickListPosition != getTotalVisibleCount()-1){
					mListView.setSelectionFromTop(oldFirstVisiblePosition-countVisibleCollapsed,oldTop);
				 }
				 newFirstVisibleListPosition = oldFirstVisiblePosition-countVisibleCollapsed;
				 if(newFirstVisibleListPosition==0){
					 headerTranslation = -childHeight*countVisibleCollapsed;
				 }
				 
			}else if (caseOnCollapse == 2) {
				// Case 2: the collapsed list fits entirely, so it is shown from position 0 and the
				// header slides in from where the hidden content above would have put it.
				newFirstVisibleListPosition = 0;
				int numChildHidden = 0;
				int numGroupHidden = 0;
				
				if(oldFirstVisiblePosition < mListView.getHeaderViewsCount() ){
					numChildHidden = 0;
					numGroupHidden = 0;
				}else{
					// Example: 1 header, group 0 expanded with 3 children, first visible row 6 is
					// child 0 of group 1: 2 groups and 6 - 2 - 1 = 3 children were above the
					// window.
					int firstGroupPosition = getGroupPairFromListPosition(oldFirstVisiblePosition).groupPosition;
					
					if(wasFirstVisibleViewGroup){
						numGroupHidden = firstGroupPosition;
					}else{
						numGroupHidden = firstGroupPosition+1;
					}
					if(numGroupHidden<0){
						numGroupHidden =0;
					}
					numChildHidden = oldFirstVisiblePosition-numGroupHidden-mListView.getHeaderViewsCount() ;
					if(numChildHidden<0){
						numChildHidden = 0;
					}
				}
				
				// Negative pixel height of the hidden content plus how far the first row sat below
				// its resting top.
				headerTranslation = -( childHeight*numChildHidden + groupHeight*numGroupHidden) + (oldTop-headerTop);
				
				if(oldFirstVisiblePosition!=0){
					headerTranslation-=header.getHeight();
				}
				
				scrollDistance = headerTranslation;
			 
			 mListView.setSelectionFromTop(newFirstVisibleListPosition,headerTop);
			 }else{
				 newFirstVisibleListPosition = oldFirstVisiblePosition;
			 }
			
			// The header is a list row, so it only needs its own animation when the new first
			// visible position is the header itself.
			if(newFirstVisibleListPosition==0){	
				if(headerTranslation!=0){
					Animation hederAnimation = new TranslateAnimation(0, 0, headerTranslation,0);
					hederAnimation.setDuration(translateDuration);
					hederAnimation.setInterpolator(interpolator);
					hederAnimation.setAnimationListener(afterOnCollapseAnimationListener);
					header.setAnimation(hederAnimation);

				}else{
					header.clearAnimation();
					
					if(!hasAfterCollapsedAnimationThread){
						hasAfterCollapsedAnimationThread = true;
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								afterCollapsedAnimationEnd();
								
							}
						}, translateDuration);
					}
				}
			
			}
			
		}
		
		
	}
	
	/**
	 * Second collapse phase: each rebuilt row slides from its old on-screen position to its new
	 * one, with the offset chosen by caseOnCollapse.
	 */
	private void prepareAfterCollapseAnimation(View v, int groupPosition,int childPosition) {
		if(childPosition == GROUP){
			ImageView imView = getGroupIndicatorView(v);

			if(imView!=null){
				imView.clearAnimation();
			}

		}
		
		// A group without children has nothing to slide, so the chain ends immediately.
		if (countGroupClicked==0) {
			
			animationMode.set(NO_ANIM);
			mListView.collapseGroup(positionGroupClicked);
			
		} else {
			
			int offset = 0;
			
			// Case 1: rows at or above the clicked group had moved in list coordinates by the
			// visible children, so they start that far above; if the clicked group is the last row
			// but was not the last visible one, the cut-off part of the bottom row is compensated.
			if(caseOnCollapse ==  1){
				
				int clickPositionInList = getListPositionFromGroupPosition(positionGroupClicked);
				int countVisibleCollapsed = oldLastVisiblePosition-clickPositionInList;
				
				if(groupPosition<=positionGroupClicked){
					offset=-childHeight*countVisibleCollapsed;
				}
				if(clickPositionInList == getTotalVisibleCount()-1 && oldLastVisiblePosition!=clickPositionInList){	
					offset += (childHeight-oldDown);
				}
				
			}else if(caseOnCollapse==2){
				
				int numChildHidden = 0;
				int numGroupHidden = 0;
				if(oldFirstVisiblePosition < mListView.getHeaderViewsCount() ){
					numChildHidden = 0;
					numGroupHidden = 0;
				}else{
					int firstGroupPosition = getGroupPairFromListPosition(oldFirstVisiblePosition).groupPosition;
					
					if(wasFirstVisibleViewGroup){
						numGroupHidden = firstGroupPosition;
					}else{
						numGroupHidden = firstGroupPosition+1;
					}
					if(numGroupHidden<0){
						numGroupHidden =0;
					}
					numChildHidden = oldFirstVisiblePosition-numGroupHidden-mListView.getHeaderViewsCount();
					if(numChildHidden<0){
						numChildHidden = 0;
					}
				}
				
				// Case 2: rows at or above the clicked group come from above by the hidden
				// content; rows below also account for the removed children that were on screen
				// and the bottom row's cut-off.
				if(groupPosition<=positionGroupClicked){
					
					offset = -( childHeight*numChildHidden + groupHeight*numGroupHidden) + (oldTop-headerTop);
					
				}else{

					offset = childHeight*(this.countGroupClicked-numChildHidden) - groupHeight*numGroupHidden-oldDown + (oldTop-headerTop);

				}
				
				if(oldFirstVisiblePosition!=0){//Si no esta el header hacemos el calculo sin hederheight
					offset-=header.getHeight();
				}
				
			}else if (groupPosition > positionGroupClicked) {
				// Case 3: nothing scrolled, so rows below the clicked group start where they were
				// and move up by the height of its children.
				offset =  childHeight*countGroupClicked;
			}
			
			// TranslateAnimation from offset to 0 draws the row at its old place first and moves
			// it to its new layout position.
			if (offset != 0) {
				Animation animation = new TranslateAnimation(0, 0,offset,0);
				animation.setDuration(translateDuration);
				animation.setInterpolator(interpolator);
				animation.setAnimationListener(afterOnCollapseAnimationListener);
				v.setAnimation(animation);
			} else {

				v.clearAnimation();
				
				if(!hasAfterCollapsedAnimationThread){
					hasAfterCollapsedAnimationThread = true;
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							afterCollapsedAnimationEnd();
							
						}
					}, translateDuration);
				}

			}
		}
	}

	/**
	 * Same guard as afterOnExpandAnimationEnd: only ends the chain if the phase is still
	 * AFTER_ON_COLLAPSE_ANIM.
	 */
	private void afterCollapsedAnimationEnd(){
		hasAfterCollapsedAnimationThread = false;
		if (animationMode.get() == AFTER_ON_COLLAPSE_ANIM) {
			animationMode.set(NO_ANIM);			
			
		}
	}

	// CALCULO DE LOS CASOS DE LAS ANIMACIONES CON CLICK

	
	private void calculateCollapseCase() {
		int newLastVisibleListPosition =  oldLastVisiblePosition-getListPositionFromGroupPosition(positionGroupClicked); 
		boolean isAllVisible = isAllListOnScreen();
		
		// Case 1 when the list did not fit before and the last visible row plus the collapsed
		// children reaches the old total, which means the list was scrolled to its end; case 2
		// when everything now fits and the first row is not at headerTop.
		if(!isAllVisible && oldLastVisiblePosition+countGroupClicked >= oldTotalVisibleItemCount){
			this.caseOnCollapse = 1;
		}else if(isAllListOnScreen() && oldTop != headerTop){
			this.caseOnCollapse = 2;
		}else{
			this.caseOnCollapse = 3;
		}
	}
	
	/**
	 * Same three cases as for collapse, with the total number of removed rows in place of the
	 * group's children.
	 */
	private void calculateRemoveCase(int countVisibleRemoved) {
		
		boolean isAllVisible = isAllListOnScreen();
		
		if(!isAllVisible && oldLastVisiblePosition+countVisibleRemoved >=  oldTotalVisibleItemCount){
			this.caseInRemove = 1;
		}else if(isAllVisible && oldTop != headerTop){
			this.caseInRemove = 2;
		}else{
			this.caseInRemove = 3;
		}
	}
	
	// ANIMACIONES DE RESET
	
	private class RemoveAnimationListener implements AnimationListener{
		
		/**
		 * Same pattern as the other listeners: the first animation to start claims the phase flag,
		 * and only that listener posts the end call, so many animated rows still produce one end.
		 */
		boolean mustUpdateInfo = false;
		
		@Override
		public void onAnimationStart(Animation animation) {
			if(!hasRemoveAnimationThread){
				hasRemoveAnimationThread= true;
				mustUpdateInfo = true;
				
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			if(mustUpdateInfo){
				mustUpdateInfo = false;
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeAnimationEnd();
					}
				});
			}

		}
		
	};
	private RemoveAnimationListener onEraseAnimListener;
	
	/**
	 * Decides whether this row is being removed; removed rows slide out, and every other row only
	 * schedules the phase end.
	 */
	private void prepareRemoveAnimation(View v, int groupPosition,int childPosition) {
		boolean isElementToRemove = false;
		// A child row is removed when it appears in any pending child array and its group is among
		// groupsWhereRemove.
		if(childPosition!=GROUP && childsToRemove!=null){

			Object child = getChild(groupPosition, childPosition);
			if(this.containsItem(childsToRemove, child)){
				
				if(this.containsGroup(groupsWhereRemove, getGroup(groupPosition))){
					isElementToRemove = true;
				}
				
			}
		}else{
			
			
			// A header row goes away with child removal only when every child of its group is
			// listed, and with group removal when the group is listed.
			Object group = getGroup(groupPosition);
			if(childsToRemove!=null){

				for(int j = 0; j<groupsWhereRemove.length;j++){
					if(compareGroup(group,groupsWhereRemove[j])==0){
						if(this.getChildrenCount(groupPosition)==childsToRemove[j].length){
							isElementToRemove = true;
						}
						break;
					}
				}
			}else{

				isElementToRemove = this.containsGroup(groupsToRemove.toArray(), group);

			}
			
			
		}

		if(isElementToRemove){

			Animation animation;
			// A preset outAnimation replaces the bundled slide-left-out resource.
			if(outAnimation!=null){
				animation = outAnimation;
			}else{
				animation = AnimationUtils.loadAnimation(context,
								R.anim.slide_left_out);
			}
			
			
			animation.setFillAfter(true);
			animation.setDuration(translateDuration);
			animation.setInterpolator(interpolator);
			animation.setAnimationListener(onEraseAnimListener);
			v.setAnimation(animation);
		} else {
			v.clearAnimation();

			
			if (!hasRemoveAnimationThread) {
				
				hasRemoveAnimationThread = true;
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						removeAnimationEnd();
						
					}
				}, translateDuration);
			}
			
		}
		
	}
	
	/**
	 * First removal phase has ended. The mode switches before the data changes so rows rebuilt by
	 * the refresh are prepared as AFTER_REMOVE_ANIM.
	 */
	private void removeAnimationEnd(){
		hasRemoveAnimationThread = false;
		animationMode.set(AFTER_REMOVE_ANIM);

		// Guardamos los valores de los grupos abiertos o cerrados
		saveExpandOrCollapseGroups();


		// Layout captured before removing, for the case choice and offsets below.
		oldTotalVisibleItemCount = getTotalVisibleCount();
		listViewHeight = mListView.getHeight();

		View v = mListView.getChildAt(0);
		if(v!=null){
			oldTop = v.getTop();
			wasFirstVisibleViewGroup = v.getHeight()==groupHeight;

		}
		View lastChild = mListView.getChildAt(visibleItemCount - 1);
		if(lastChild!=null){
			oldDown = lastChild.getBottom() - this.listViewHeight;

		}
		
		if(oldDown<0){
			oldDown = 0;
		}
		
		// Finds the old last visible row; when its position no longer resolves, the last child of
		// the last group is used.
		PairGroupChildPosition  oldLastPairGroup = getGroupPairFromListPosition(oldLastVisiblePosition);
		Object oldLastGroup;
		Object oldLastChild;
		if(oldLastPairGroup!=null){
			if(oldLastPairGroup.childPosition == GROUP){
				oldLastGroup = getGroup(oldLastPairGroup.groupPosition);
				oldLastChild = null;
			}else{
				oldLastGroup = getGroup(oldLastPairGroup.groupPosition);
				oldLastChild = getChild(oldLastPairGroup.groupPosition,oldLastPairGroup.childPosition);
			}
			
		}else{
			oldLastGroup = getGroup(getGroupCount()-1);
			oldLastChild = getChild(getGroupCount()-1, getChildrenCount(getGroupCount()-1)-1);
		}
		
		// All counts are taken before the data changes, while removed groups and children can
		// still be found.
		PairGroupChildCount pairCountRemoved = getPairCountElementsInListViewToRemove();
		int totalRemoved = pairCountRemoved.childs + pairCountRemoved.groups;
		PairGroupChildCount pairCountRemovedBeforeLast = getPairCountElementsInListViewToRemoveBeforeElement(oldLastGroup,oldLastChild,true);
		int totalBeforeLast = pairCountRemovedBeforeLast.childs + pairCountRemovedBeforeLast.groups;
		
		PairGroupChildCount pairCountRemovedBeforeFirst = getPairCountElementsInListViewToRemoveBeforeElement(oldFirstVisibleGroup,oldFirstVisibleChild,true);
		int totalBeforeFirst = pairCountRemovedBeforeFirst.childs + pairCountRemovedBeforeFirst.groups;
		
		
		// Group removal leaves childsToRemove null, which selects the group path.
		if(childsToRemove==null){
			removeGroupsFromCollection(groupsToRemove.toArray());
		}else{
			removeElementsFromGroupsCollection(childsToRemove, groupsWhereRemove);
		}
		
		notifyDataSetChanged(shouldAnim);
		//Cuando se removieron todos los elementos de la lista
		if(mListView.getChildCount() <= mListView.getHeaderViewsCount()){
			
			// Only header views remain, so there is nothing to slide and the removal ends here.
			animationMode.set(NO_ANIM);
			
		}else{

			calculateRemoveCase(totalRemoved);
			
			// Case 1: scrollDistance keeps the pixel height removed above the old last row, and
			// the first visible position moves up by the rows removed before that row, clamped at
			// 0.
			if(caseInRemove ==  1){
				this.scrollDistance = pairCountRemovedBeforeLast.childs*childHeight + pairCountRemovedBeforeLast.groups*groupHeight;
		
				
				if(oldFirstVisiblePosition-totalBeforeLast < mListView.getChildCount()){
					int position = 0;
					
					if(oldFirstVisiblePosition-totalBeforeLast >0){
						position = oldFirstVisiblePosition-totalBeforeLast;
					}
					mListView.setSelectionFromTop(position, oldTop-headerTop);
					
				}

			}else if(caseInRemove ==  2){
				
				// Case 2: rows hidden above the window are counted from the old first position.
				// When it was a header, its group index is subtracted; for a child row its own
				// header is subtracted as well.
				int childBeforeFirst;
				int groupsBeforeFirst;
				
				if(oldFirstPairPosition.childPosition == GROUP){
					childBeforeFirst =  oldFirstVisiblePosition - mListView.getHeaderViewsCount()
										- oldFirstPairPosition.groupPosition;
					if(childBeforeFirst<0){
						childBeforeFirst = 0;
					}

					groupsBeforeFirst = oldFirstVisiblePosition - mListView.getHeaderViewsCount()-childBeforeFirst;
					if(groupsBeforeFirst<0){
						groupsBeforeFirst = 0;
					}
					
				}else{
					childBeforeFirst = oldFirstVisiblePosition - mListView.getHeaderViewsCount()- oldFirstPairPosition.groupPosition-1;

					if(childBeforeFirst<0){
						childBeforeFirst = 0;
					}

					groupsBeforeFirst = oldFirstVisiblePosition - mListView.getHeaderViewsCount()-childBeforeFirst;
					if(groupsBeforeFirst<0){
						groupsBeforeFirst = 0;
					}	
				}
				
				
				// Offset from which the header slides in, as in the collapse case 2; it also
				// includes the header height when the header was scrolled away.
				int offNeworAddedChilds = -(childHeight*childBeforeFirst+groupHeight*groupsBeforeFirst) + (oldTop-headerTop);
				
				if(oldFirstVisiblePosition!=0){//Si no esta el header hacemos el calculo sin hederheight
					offNeworAddedChilds-=header.getHeight();
			
				}

				if(offNeworAddedChilds != 0){
					
					Animation animation = new TranslateAnimation(0, 0,offNeworAddedChilds,0);
					animation.setDuration(translateDuration);
					animation.setInterpolator(interpolator);
					animation.setAnimationListener(afterOnEraseAnimationListener);
					header.setAnimation(animation);
					
				}else{
					header.clearAnimation();
					if (!hasAfterRemoveAnimationThread) {
						hasAfterRemoveAnimationThread = true;
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								afterRemoveAnimationEnd();
							}
						}, translateDuration);
					}
				}

				 // Case 2 shows the list from its top.
				 mListView.setSelectionFromTop(0,headerTop);
			}else{
				// Case 3: the first visible position moves up by the rows removed before it, so
				// the same rows stay at the same top.
				this.scrollDistance = pairCountRemovedBeforeLast.childs*childHeight + pairCountRemovedBeforeLast.groups*groupHeight;
				int position = 0;
				if(oldFirstVisiblePosition-totalBeforeFirst >0){
					position = oldFirstVisiblePosition-totalBeforeFirst;
				}
				mListView.setSelectionFromTop(position, oldTop-headerTop);
			}
			
		}
		

	}
	
	/**
	 * Second removal phase: remaining rows slide from their old place. Group removals leave
	 * groupsWhereRemove null, so they get no slide and the phase only waits translateDuration.
	 */
	private void prepareAfterRemoveAnimation(View v, int groupPosition,int childPosition) {
		
		int offset = 0;
		
		if(groupsWhereRemove==null && !hasAfterRemoveAnimationThread){
			hasAfterRemoveAnimationThread = true;
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					afterRemoveAnimationEnd();
				}
			}, translateDuration);
		}
		if(groupsWhereRemove!=null){
			// Case 1: each row starts above its final place by scrollDistance minus the height
			// removed before that row.
			if(caseInRemove ==  1){
				Object group = getGroup(groupPosition);
				Object child = getChild(groupPosition,childPosition);
				
				PairGroupChildCount currentPair = getPairCountElementsInListViewToRemoveBeforeElement(group, child,false);
				offset = -(scrollDistance - currentPair.childs*childHeight - currentPair.groups*groupHeight);
				
			}else if(caseInRemove ==  2){
				ArrayList<Integer> childsRemovedShownInGroup = new ArrayList<Integer>();
				ArrayList<Object> groupsErased = new ArrayList<Object>();
				for(int i = 0;i<groupsWhereRemove.length;i++){
					//ADD CHILDS AFTER GROUPS IN POSITION
					if(childsToRemove !=null && childsToRemove[i]!=null && wasGroupExpanded.get(groupsWhereRemove[i])){
						childsRemovedShownInGroup.add(childsToRemove[i].length);
					}else{
						childsRemovedShownInGroup.add(0);
					}
					//ADD GROUPS
					if(getGroupPosition(groupsWhereRemove[i])== -1){
						groupsErased.add(groupsWhereRemove[i]);
					}
				}
				Object group = getGroup(groupPosition);
				Object child = getChild(groupPosition,childPosition);
				PairGroupChildCount countRemovedBeforeElement = getPairCountElementsInListViewToRemoveBeforeElement(group, child,false);
				
				int childBeforeFirst;
				int groupsBeforeFirst;
				
				if(oldFirstPairPosition.childPosition == GROUP){
					childBeforeFirst =  oldFirstVisiblePosition - mListView.getHeaderViewsCount()
										- oldFirstPairPosition.groupPosition;
					if(childBeforeFirst<0){
						childBeforeFirst = 0;
					}

					groupsBeforeFirst = oldFirstVisiblePosition - mListView.getHeaderViewsCount()-childBeforeFirst;
					if(groupsBeforeFirst<0){
						groupsBeforeFirst = 0;
					}
					
				}else{
					childBeforeFirst = oldFirstVisiblePosition - mListView.getHeaderViewsCount()- oldFirstPairPosition.groupPosition-1;

					if(childBeforeFirst<0){
						childBeforeFirst = 0;
					}

					groupsBeforeFirst = oldFirstVisiblePosition - mListView.getHeaderViewsCount()-childBeforeFirst;
					if(groupsBeforeFirst<0){
						groupsBeforeFirst = 0;
					}	
				}
				
				PairGroupChildCount countBeforeFirst = new PairGroupChildCount(groupsBeforeFirst, childBeforeFirst);
				
				
				
				// Case 2: the row's start offset is the height removed before it, minus the hidden
				// content above the old window, plus the old first row's distance from headerTop.
				offset = childHeight*(countRemovedBeforeElement.childs-countBeforeFirst.childs)
						+groupHeight*(countRemovedBeforeElement.groups-countBeforeFirst.groups) 
						+ (oldTop-headerTop);
					
				
				if(oldFirstVisiblePosition!=0){//Si no esta el header hacemos el calculo sin hederheight
					offset-=header.getHeight();
				}
				
			}else{
				ArrayList<Integer> childsRemovedShownInGroup = new ArrayList<Integer>();
				ArrayList<Object> groupsErased = new ArrayList<Object>();
				for(int i = 0;i<groupsWhereRemove.length;i++){
					//ADD CHILDS AFTER GROUPS IN POSITION
					if(childsToRemove !=null && childsToRemove[i]!=null && wasGroupExpanded.get(groupsWhereRemove[i])){
						childsRemovedShownInGroup.add(childsToRemove[i].length);
					}else{
						childsRemovedShownInGroup.add(0);
					}
					//ADD GROUPS
					if(getGroupPosition(groupsWhereRemove[i])== -1){
						groupsErased.add(groupsWhereRemove[i]);
					}
				}
				// Case 3: the row starts below its final place by the height of removed groups and
				// children between the old first visible row and it.
				int countGroupsBefore = countVisibleGroupsBeforeGroup(groupPosition,groupsErased.toArray());
				int countChildsBefore = countVisibleChildsBeforePosition(groupPosition, childPosition,groupsWhereRemove,childsToRemove,childsRemovedShownInGroup,false);
				offset = childHeight*countChildsBefore+ groupHeight*countGroupsBefore;	
			}
			
			
			// A zero offset means the row did not move; it only ensures the end is scheduled.
			if (offset != 0) {
				Animation animation = new TranslateAnimation(0, 0,offset,0);
				animation.setDuration(translateDuration);
				animation.setInterpolator(interpolator);
				animation.setAnimationListener(afterOnEraseAnimationListener);
				v.setAnimation(animation);
			} else {
				v.clearAnimation();
				
				if (!hasAfterRemoveAnimationThread) {
					hasAfterRemoveAnimationThread = true;
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							afterRemoveAnimationEnd();
							
						}
					}, translateDuration);
				}

			}
			
		}
		
	}
	
	private class AfterRemoveAnimationListener implements AnimationListener{
		
		volatile boolean mustUpdateInfo = false;

		@Override
		public void onAnimationStart(Animation animation) {
			if(!hasAfterRemoveAnimationThread){
				hasAfterRemoveAnimationThread = true;
				mustUpdateInfo = true;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(mustUpdateInfo){
				mustUpdateInfo = false;
				handler.post(new Runnable() {

					@Override
					public void run() {
						afterRemoveAnimationEnd();
					}
				});
			}

		}
		
	};
	private AfterRemoveAnimationListener afterOnEraseAnimationListener;
	

	
/**
 * Pending removal data and the saved expansion are cleared before NO_ANIM is set, because that set
 * may immediately start the next queued request, which refills these fields.
 */
private void afterRemoveAnimationEnd(){
	hasAfterRemoveAnimationThread = false;
	wasGroupExpanded.clear();
	childsToRemove = null;
	groupsWhereRemove = null;
	groupsToRemove.clear();
	animationMode.set(NO_ANIM);

}
	
	// ANIMACIONES ANTES DE AŅADIR INFO 

	
	private class BeforeAddAnimationListener implements AnimationListener{

		/**
		 * Marks that this listener claimed the BEFORE_ADD phase end, so only its end posts
		 * beforeAddAnimationEnd.
		 */
		volatile boolean mustNotifyChanges = false;

		@Override
		public void onAnimationStart(Animation animation) {
			
			if(!hasBeforeAddingAnimationThread){
				hasBeforeAddingAnimationThread = true;
				mustNotifyChanges = true;
				
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation){
			
			if(mustNotifyChanges){
				mustNotifyChanges = false;
				handler.post(new Runnable() {

					@Override
					public void run() {
						beforeAddAnimationEnd();
					}
				});
			}

		}
	
	};
	private BeforeAddAnimationListener beforeOnAddAnimationListener;
	
	/**
	 * First add phase: existing rows slide down by the height of the new rows that will appear
	 * above them, opening the gaps before the data changes.
	 */
	private void prepareBeforeAddAnimation(View v, int groupPosition,int childPosition) {
		if(groupsWhereAdd!=null){
			
			ArrayList<Integer> newChildsShownInGroup  = new ArrayList<Integer>();
			
			for(int i = 0;i<groupsWhereAdd.length;i++){
				int pos = getGroupPosition(groupsWhereAdd[i]);
				
				if(childsToAdd!=null&& childsToAdd[i]!=null ){
					if((pos!=-1 && mListView.isGroupExpanded(pos)) || (pos ==-1 && showNewGoupsExpanded)){
						newChildsShownInGroup.add(childsToAdd[i].length);
					}else{
						newChildsShownInGroup.add(0);
					}
				}else{
					newChildsShownInGroup.add(0);
				}
			}

			int countGroupsBefore =  countVisibleGroupsBeforeGroup(groupPosition,newGroups.toArray());
			int countChildsBefore = countVisibleChildsBeforePosition(groupPosition, childPosition,groupsWhereAdd,childsToAdd,newChildsShownInGroup,true);
			// Example: one new group above the row with 2 visible new children and groupHeight 80,
			// childHeight 60 gives 80 + 120 = 200 px.
			final int offset =  groupHeight*countGroupsBefore + childHeight*countChildsBefore;

			// Translates from 0 to offset, unlike the other phases, because these rows move from
			// their current layout to where the insert will put them.
			if(offset != 0){
				Animation animation = new TranslateAnimation(0, 0,0,offset);
				animation.setDuration(translateDuration);
				animation.setInterpolator(interpolator);
				animation.setAnimationListener(beforeOnAddAnimationListener);
				v.setAnimation(animation);
			}else{
				v.clearAnimation();
				if (!hasBeforeAddingAnimationThread) {
					hasBeforeAddingAnimationThread = true;
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							beforeAddAnimationEnd();
							
						}
					}, translateDuration);
				}
				
			}
			
		}
		
	}
	
	
	/**
	 * Switches to ADD_ANIM before changing the data so the refresh prepares new rows to slide in;
	 * the expansion snapshot is saved first for getHolesBeforeWindow.
	 */
	private void beforeAddAnimationEnd(){
		hasBeforeAddingAnimationThread = false;
		animationMode.set(ADD_ANIM);
		saveExpandOrCollapseGroups();
       
        if(childsToAdd==null){
        	addNewGroupsToCollection(newGroups.toArray());
        }else{
        	addNewElementsToGroupsCollection(childsToAdd, groupsWhereAdd);
        }
        
        
        notifyDataSetChanged(shouldAnim);
        
        // Holes are counted after the data change, and the list is reselected that many rows
        // further at the old top so the rows seen before stay where they are.
        int holes = getHolesBeforeWindow();
        // At the top of the list no reselection is done, so inserted rows above stay in view.
        if(oldFirstVisiblePosition!=0){
        	mListView.setSelectionFromTop(oldFirstVisiblePosition+holes,mListView.getChildAt(0).getTop()-headerTop );
		}

	}
	
	
	// ANIMACIONES DE AŅADIDO
	
	private class AddingAnimationListener implements AnimationListener{
		
		/**
		 * Claims the ADD phase end for the first slide-in that starts.
		 */
		boolean mustUpdateInfo = false;
		
		@Override
		public void onAnimationStart(Animation animation) {

			if(!hasAddingAnimationThread){
				hasAddingAnimationThread = true;
				mustUpdateInfo = true;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			
			if(mustUpdateInfo){
				mustUpdateInfo = false;
				handler.post(new Runnable() {

					@Override
					public void run() {
						addingAnimationEnd();
					}
				});
			}

		}
		
	};
	private AddingAnimationListener onAddAnimationListener;
	
	/**
	 * Group rows have no child position, so they use the GROUP marker.
	 */
	private void prepareAddAnimation(View v, int groupPosition) {

		prepareAddAnimation(v, groupPosition, GROUP);
		
	}
	
	/**
	 * Only rows that were part of the request slide in: groups from newGroups, and children listed
	 * in childsToAdd whose group is in groupsWhereAdd.
	 */
	private void prepareAddAnimation(View v, int groupPosition,int childPosition) {
		boolean isNewElement = false;
		if(childPosition==GROUP){
			Object group = getGroup(groupPosition);
			if(this.containsGroup(newGroups.toArray(), group)){
				isNewElement = true;
			}
		}else{
			
			Object child = getChild(groupPosition, childPosition);

			if(this.containsItem(childsToAdd, child)){

				if(this.containsGroup(groupsWhereAdd, getGroup(groupPosition))){
					isNewElement = true;
				}
				
			}
		}
		

		
		if(isNewElement){

			Animation animation;
			// A preset inAnimation replaces the bundled slide-right-in resource.
			if(inAnimation!=null){
				animation = inAnimation;
			}else{
				animation = AnimationUtils.loadAnimation(context,
								R.anim.slide_right_in);
			}
			
			animation.setDuration(translateDuration);
			animation.setInterpolator(interpolator);
			animation.setAnimationListener(onAddAnimationListener);
			v.setAnimation(animation);
		} else {
			
			
			v.clearAnimation();

			
			if (!hasAddingAnimationThread) {
				hasAddingAnimationThread = true;
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						addingAnimationEnd();
						
					}
				}, translateDuration);
				
			}
			
		}
		
	}
	
	/**
	 * Pending add data are cleared before NO_ANIM so the next queued request, which starts inside
	 * that set(), is not overwritten.
	 */
	private void addingAnimationEnd(){
		hasAddingAnimationThread = false;
		childsToAdd = null;
		groupsWhereAdd = null;
		newGroups.clear();
		wasGroupExpanded.clear();
		animationMode.set(NO_ANIM);
	}
	
	// ANIMACIONES DE ERASE MOVEMENTS
	
	private class MoveEraseListener implements AnimationListener{
		
		/**
		 * Claims the MOVE_ERASE phase end for the first leaving animation that starts.
		 */
		boolean mustUpdateInfo = false;

		@Override
		public void onAnimationStart(Animation animation) {
			if(!hasMoveEraseAnimationThread){
				hasMoveEraseAnimationThread = true;
				mustUpdateInfo = true;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
				
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(mustUpdateInfo){
				mustUpdateInfo = false;
				
				handler.post(new Runnable() {

					@Override
					public void run() {
						moveEraseAniamtionEnd();
					}
				});
			}
		}
	};
	private MoveEraseListener onMoveEraseListener;


	/**
	 * First move phase: the moved child leaves its source groups, and a source group header leaves
	 * too when the moved child was its only child and the group is not also a target.
	 */
	private void prepareMoveEraseAnimation(View v, int groupPosition,int childPosition) {
		Object group = getGroup(groupPosition);
		
		if(childPosition==GROUP){
			v.clearAnimation();
			for(int i = 0;i<groupsMoveWhereRemove.length;i++){
				if(compareGroup(group, groupsMoveWhereRemove[i])==0){
			
					
					if(getChildrenCount(groupPosition) == 1){
						boolean sameGroup = false;
						for(int k = 0;k<groupsMoveWhereAdd.length && !sameGroup;k++){
							
							if(compareGroup(groupsMoveWhereAdd[k], groupsMoveWhereRemove[i])==0){
								sameGroup = true;
							}
						}
						
						// Group rows that stay get no animation; a disappearing header slides out.
						if(!sameGroup){
								
								
								Animation animation;
								if(outAnimation!=null){
									animation = outAnimation;
								}else{
									animation = AnimationUtils.loadAnimation(context,
													R.anim.slide_left_out);
								}
								animation.setDuration(translateDuration);
								animation.setInterpolator(interpolator);
								animation.setFillAfter(true);
								animation.setAnimationListener(onMoveEraseListener);
								v.setAnimation(animation);
						}
					}
					
				
				
					break;
					
				}
			}
		}else{
			Object child = getChild(groupPosition, childPosition);
			
			for(int i = 0;i<groupsMoveWhereRemove.length;i++){
				
				int groupMoveWhereRemovePosition = getGroupPosition(groupsMoveWhereRemove[i]);
				boolean isExpandedRemove = mListView.isGroupExpanded(groupMoveWhereRemovePosition);
				// Only the moved child's row in an expanded source group animates, and not at all
				// when hasToAnimateDissapearInMovement finds it keeps its slot.
				if(compareGroup(groupsMoveWhereRemove[i], group)==0 && compareItem(childMoveRemoved, child)==0){
					if(isExpandedRemove){
					
						boolean hasMoveChanged = hasToAnimateDissapearInMovement(groupPosition, childPosition);
						if(hasMoveChanged){
														
							boolean sameGroup = false;
							for(int k = 0;k<groupsMoveWhereAdd.length && !sameGroup;k++){

								if(compareGroup(groupsMoveWhereAdd[k], groupsMoveWhereRemove[i])==0){
									sameGroup = true;
								}
							}
							
							Animation animation;
							// Within the same group the child fades instead of sliding.
							if(sameGroup){
								animation = new AlphaAnimation(OPAQUE,TRANSPARENT);
							}else if(outAnimation!=null){
								animation = outAnimation;
							}else{
								animation = AnimationUtils.loadAnimation(context,
												R.anim.slide_left_out);
							}
							
							animation.setDuration(translateDuration);
							animation.setInterpolator(interpolator);
							animation.setFillAfter(true);
							animation.setAnimationListener(onMoveEraseListener);
							v.setAnimation(animation);
						
						}
					}
					break;
				}
			}
		}

		
		// The timer is posted on every call, so the phase end comes after translateDuration
		// whether or not any row animated.
		if(!hasMoveEraseAnimationThread ){
			
			hasMoveEraseAnimationThread = true;
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					moveEraseAniamtionEnd();
				}
			}, translateDuration);
		}
	}
	
	/**
	 * changeInElement applies the move to the subclass data; the expansion snapshot is taken first
	 * so transaltionHolesInMoves can read source groups that may now be gone.
	 */
	private void moveEraseAniamtionEnd(){
		hasMoveEraseAnimationThread = false;
		if (animationMode.get() == MOVE_ERASE) {
			animationMode.set(MOVE_TRANSLATE);
			saveExpandOrCollapseGroups(); 
			changeInElement(childMoveRemoved, groupsMoveWhereRemove, childMoveAdded, groupsMoveWhereAdd);
			notifyDataSetChanged(true);
			
		}
	}
	
	// ANIMACIONES DE TRANSLACION DE MOVIMIENTOS

	private class MoveTranslateListener implements AnimationListener{
		
		/**
		 * Claims the MOVE_TRANSLATE phase end for the first sliding row that starts.
		 */
		boolean mustUpdateInfo = false;

		@Override
		public void onAnimationStart(Animation animation) {
			if(!hasMoveTranslateAnimationThread){
				hasMoveTranslateAnimationThread = true;
				mustUpdateInfo = true;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
				
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(mustUpdateInfo){
				mustUpdateInfo = false;
				
				handler.post(new Runnable() {

					@Override
					public void run() {
						moveTranslateAnimationEnd();
					}
				});
			}
		}
	};
	private MoveTranslateListener onMoveTranslateListener;

	/**
	 * Second move phase: the row for the added child, and a target header that has just appeared,
	 * are hidden until MOVE_ADD; every other row slides by transaltionHolesInMoves.
	 */
	private void prepareMoveTranslateAnimation(View v, int groupPosition,int childPosition) {
		
		Object group = getGroup(groupPosition);
		Object childObject = null;
		if(childPosition!=GROUP){
			childObject = getChild(groupPosition, childPosition);
		}
		boolean isAddElement = false;
		
		// A target header counts as new when its group now has exactly one child and is not a
		// source.
		for(int i = 0;i<groupsMoveWhereAdd.length;i++){
			
			if(childPosition == GROUP){
				if(compareGroup(group, groupsMoveWhereAdd[i])==0){
					int groupMoveWhereAddPosition = getGroupPosition(groupsMoveWhereAdd[i]);
					if(getChildrenCount(groupMoveWhereAddPosition)==1 && !containsGroup(groupsMoveWhereRemove, group)){
						isAddElement = true;
					}
				}
			}else{
						
					if(compareItem(childObject, childMoveAdded)==0){
						isAddElement = true;
					}
				}
		}
		
		
		// Groups in stillElements kept the child in place, so their rows are not hidden; hiding
		// any row turns on the MOVE_ADD phase.
		if(isAddElement && !stillElements.contains(group)){
			v.setAnimation(null);
			v.setVisibility(View.INVISIBLE);
			hasMoveAddPhase = true;

		}else{
			final int offset = transaltionHolesInMoves(group,childObject);
			if (offset != 0) {
				Animation animation = new TranslateAnimation(0, 0,offset,0);
				animation.setDuration(translateDuration);
				animation.setInterpolator(interpolator);
				animation.setAnimationListener(onMoveTranslateListener);
				v.setAnimation(animation);
			} else {
				v.clearAnimation();
			}
		}
		
		if (!hasMoveTranslateAnimationThread ) {
			
			hasMoveTranslateAnimationThread = true;
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					moveTranslateAnimationEnd();
				}
			}, translateDuration);
		}
		
	}
	
	/**
	 * Goes on to MOVE_ADD only when a row was hidden; otherwise the move ends here.
	 */
	private void moveTranslateAnimationEnd(){
		hasMoveTranslateAnimationThread = false;
		if (animationMode.get() == MOVE_TRANSLATE) {
			if(hasMoveAddPhase){
				animationMode.set(MOVE_ADD);
				notifyDataSetChanged(true);
			}else{
				animationMode.set(NO_ANIM);
			}
			
			
		}
	}
	
	// ANIMACIONES DE ADD MOVEMENT

	
	private class MoveAddListener implements AnimationListener{
		
		/**
		 * Claims the MOVE_ADD phase end for the first appearing row that starts.
		 */
		boolean mustUpdateInfo = false;

		@Override
		public void onAnimationStart(Animation animation) {
			if(!hasMoveAddAnimationThread){
				hasMoveAddAnimationThread = true;
				mustUpdateInfo = true;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
				
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(mustUpdateInfo){
				mustUpdateInfo = false;
				
				handler.post(new Runnable() {

					@Override
					public void run() {
						moveAddAnimationEnd();
					}
				});
			}
		}
	};
	private MoveAddListener onMoveAddListener;

	/**
	 * Third move phase: the rows hidden in MOVE_TRANSLATE are shown again with an appearing
	 * animation; others just schedule the end.
	 */
	private void prepareMoveAddAnimation(View v, int groupPosition,int childPosition) {
		
		Object group = getGroup(groupPosition);
		Object childObject = null;
		if(childPosition!=GROUP){
			childObject = getChild(groupPosition, childPosition);
		}
		boolean isAddElement = false;
		
		for(int i = 0;i<groupsMoveWhereAdd.length;i++){
			
			if(childPosition == GROUP){
				if(compareGroup(group, groupsMoveWhereAdd[i])==0){
					int groupMoveWhereAddPosition = getGroupPosition(groupsMoveWhereAdd[i]);
					if(getChildrenCount(groupMoveWhereAddPosition)==1 && !containsGroup(groupsMoveWhereRemove, group)){
						isAddElement = true;
					}
				}
			}else{
						
					if(compareItem(childObject, childMoveAdded)==0){
						isAddElement = true;
					}
				}
		}
		
		
		if(isAddElement && !stillElements.contains(group)){
			Animation animation;
			// When the first target and first source group are the same, the row fades in,
			// matching the fade-out used for same-group moves.
			if(compareGroup(groupsMoveWhereAdd[0],groupsMoveWhereRemove[0])==0){
				animation = new AlphaAnimation(TRANSPARENT, OPAQUE);
			}else if(outAnimation!=null){
				animation = inAnimation;
			}else{
				animation = AnimationUtils.loadAnimation(context,
						R.anim.slide_right_in);
			}
			animation.setDuration(fadeDuration);
			animation.setInterpolator(interpolator);
			animation.setFillAfter(true);
			animation.setAnimationListener(onMoveAddListener);
			v.setAnimation(animation);
			// The row was set INVISIBLE in MOVE_TRANSLATE and would stay hidden on a reused view
			// without this.
			v.setVisibility(View.VISIBLE);
					
		}else{
		
			
			v.clearAnimation();
			
			if(!hasMoveAddAnimationThread ){
				
				hasMoveAddAnimationThread = true;
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						moveAddAnimationEnd();
					}
				}, translateDuration);
			}
		}
		
	}
	
	/**
	 * hasMoveAddPhase is reset so the next move decides again whether it needs this phase.
	 */
	private void moveAddAnimationEnd(){
		hasMoveAddAnimationThread = false;
		hasMoveAddPhase = false;
		if (animationMode.get() == MOVE_ADD) {
			animationMode.set(NO_ANIM);
		}
		
		// These are cleared after NO_ANIM has been set, so they run after any queued request that
		// set() started.
		stillElements.clear();
		wasGroupExpanded.clear();
	}

	
	// LISTENERS
	
	public class AnimatedGroupClickListener implements OnClickListener{

		/**
		 * Position this listener was created for; it is not updated if groups shift.
		 */
		private int groupPosition;
		private long lastClickTime;
		private final String SUBTAG = " GroupClickistener";
		/**
		 * Milliseconds after the last accepted click before a click during a running phase may arm
		 * the watchdog.
		 */
		private final int MAX_TIME_BLOCKED = 2000;
		
		public AnimatedGroupClickListener(int groupPosition) {
			this.groupPosition = groupPosition;
		}

		@Override
		public void onClick(View v) {
			final Handler handler = new Handler();
			// Clicks are taken only while idle. The clicked group and its child count are stored
			// for the expand or collapse offsets.
			if (animationMode.get() == NO_ANIM) {
				
				lastClickTime  = System.currentTimeMillis();
				
				positionGroupClicked = groupPosition; 
				countGroupClicked = getChildrenCount(groupPosition);
				// The subclass returns a delay in milliseconds before the animation starts.
				int delayedPost= onGroupClickListener(groupPosition);
				
				// Expansion is read when the runnable runs, so whatever the delay allowed to
				// happen decides between collapsing and expanding.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (mListView.isGroupExpanded(groupPosition)) {
							animationMode.set(ON_COLLAPSE_ANIM);
							notifyDataSetChanged(true);
						} else {
							
							animationMode.set(ON_EXPAND_ANIM);
							notifyDataSetChanged(true);
						}
					}
				}, delayedPost);
				
			}else{
				
				long currentTime = System.currentTimeMillis();
				
				
				
				// Watchdog: if the phase does not change during translateDuration + fadeDuration,
				// it is treated as stuck and forced back to NO_ANIM with the expand and collapse
				// flags cleared.
				if((currentTime-lastClickTime) > MAX_TIME_BLOCKED){
					
					animationMode.startChekingMod();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(!animationMode.endCheckMod()){
								
								animationMode.set(NO_ANIM);
								hasExpandAnimationThread = false;
								hasCollapseAnimationThread = false;
								lastClickTime = System.currentTimeMillis();
								
							}
							
						}
					}, translateDuration+fadeDuration);
				}
			}
		}

		
	}
	
	/**
	 * Fires the expand phase end when a translated row's animation finishes, if it claimed the
	 * flag.
	 */
	private class OnExpandAnimationListener implements AnimationListener {

		volatile boolean mustNotifyChanges = false;

		@Override
		public void onAnimationStart(Animation animation) {
			if(!hasExpandAnimationThread){
				hasExpandAnimationThread = true;
				mustNotifyChanges = true;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

			if (mustNotifyChanges) {
				mustNotifyChanges = false;
				handler.post(new Runnable() {

					@Override
					public void run() {
						expandAnimationEnd();
					}
				});
			}
		}
	}

	/**
	 * Fires afterOnExpandAnimationEnd when a fading child finishes, if it claimed the flag.
	 */
	private class AfterOnExpandAnimationListener implements AnimationListener {

		
		volatile boolean mustNotifyChanges = false;

		@Override
		public void onAnimationStart(Animation animation) {
			if(!hasAfterExpandAnimationThread){
				hasAfterExpandAnimationThread = true;
				mustNotifyChanges = true;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {

			if (mustNotifyChanges) {
				mustNotifyChanges = false;
				handler.post(new Runnable() {

					@Override
					public void run() {
							afterOnExpandAnimationEnd();
					}
				});
			}
		}

	}
	
	/**
	 * Fires collapseAnimationEnd when a fading child finishes, if it claimed the flag.
	 */
	private class OnCollapseAnimationListener implements AnimationListener {

		
		volatile boolean mustNotifyChanges = false;
		
		@Override
		public void onAnimationStart(Animation animation) {
			if(!hasCollapseAnimationThread){
				hasCollapseAnimationThread = true;
				mustNotifyChanges = true;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mustNotifyChanges) {
				mustNotifyChanges = false;

				
				handler.post(new Runnable() {

					@Override
					public void run() {
						collapseAnimationEnd();
					}
				});
				
			}
		}
	}


	/**
	 * Fires afterCollapsedAnimationEnd when a translated row or the header finishes, if it claimed
	 * the flag.
	 */
	private class AfterOnCollapseAnimationListener implements AnimationListener {

		volatile boolean mustNotifyChanges = false; 
		
		@Override
		public void onAnimationStart(Animation animation) {
			if(!hasAfterCollapsedAnimationThread){
				hasAfterCollapsedAnimationThread = true;
				mustNotifyChanges = true;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mustNotifyChanges) {
				mustNotifyChanges = false;

				handler.post(new Runnable() {

					@Override
					public void run() {
						afterCollapsedAnimationEnd();
					}
				});
			}
		}

	}

	/**
	 * Thrown by addElementsToGroups and removeElementsFromGroups for null or mismatched arrays.
	 */
	public class IllegalParametersException extends Exception {
		private static final long serialVersionUID = 1L;

	}
	
	/**
	 * One queued request kept by Warehouse; type selects which lists are filled.
	 */
	private class Movement {
		
		public static final int MOVE = 1;
		public static final int ADD_GROUPS = 2;
		public static final int ADD_CHILDS = 3;
		public static final int REMOVE_GROUPS = 4;
		public static final int REMOVE_CHILDS = 5;
		
		public int type;
		public ArrayList<ArrayList<Object>> childsToAdd;
		public ArrayList<ArrayList<Object>> childsToRemove;
		public ArrayList<Object> groupsWhereAdd;
		public ArrayList<Object> groupsWhereRemove;
		public ArrayList<Object> groupsToRemove;
		public ArrayList<Object> groupMoveWhereAdd;
		public ArrayList<Object> groupMoveWhereRemove;
		public Object childMoveAdded;
		public Object childMoveRemoved;
	}



	public class PairGroupChildCollection {
		public Object[] groups;
		public Object[][] childs;
		
		public PairGroupChildCollection(Object[] groups,Object[][] childs) {
			this.groups = groups;
			this.childs = childs;
		}
	}
	
	/**
	 * childPosition holds GROUP for a header row.
	 */
	public class PairGroupChildPosition{
		int groupPosition;
		int childPosition;
		
		public PairGroupChildPosition(int groupPosition,int childPosition){
			this.childPosition = childPosition;
			this.groupPosition = groupPosition;
		}
	}
	
	/**
	 * The constructor takes groups first and children second, the reverse of the field order.
	 */
	public class PairGroupChildCount{
		int childs;
		int groups;
		
		public PairGroupChildCount(int groups,int childs){
			this.childs = childs;
			this.groups = groups;
		}
	}
	
	/**
	 * Ordering and equality use the subclass compareGroup and compareItem through
	 * compareGroupAndChild.
	 */
	public class PairGroupChild implements Comparable<PairGroupChild>{

	
		Object group;
		Object child;
		
		public PairGroupChild(Object group,Object child){
			this.group = group;
			this.child = child;
		}

		@Override
		public int compareTo(PairGroupChild another) {

			return compareGroupAndChild(group, child, another.group, another.child);
		}
		
		@Override
		public boolean equals(Object o) {
			// Two pairs are equal when both groups are null, or groups compare equal and the
			// children are both null or compare equal.
			PairGroupChild another = ((PairGroupChild)o);
			boolean ret = true;
			if(!(group == null && another.group == null)){
				if((group == null && another.group != null) || (group != null && another.group == null)
						|| compareGroup(group, another.group)!=0){
					ret = false;
				}else{
					if(!(child == null && another.child == null)){
						if((child == null && another.child != null) || (child != null && another.child == null)
								|| compareItem(child, another.child)!=0){
							ret = false;
									
						}
					}
				}
			}

			return ret;
		}
		@Override
		public int hashCode() {

			// With a child the hash is the product of the group and child hashes.
			int hash;
			if(child==null){
				hash = group.hashCode();
			}else{
				hash = group.hashCode()*child.hashCode();
			}
			
			
			return hash;
		}
		@Override
		public String toString() {

			return "group:"+group+"  child:"+child;
		}

	}
	
	// ACCIONES

/**
 * Action that is key to knoe if the list did scrool.
 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int pvisibleItemCount, int totalItemCount) {
		
		// Positions are AbsListView positions including header views, the same numbering the
		// helper methods use.
		try {
			// -1 marks an empty window; oldFirstPairPosition and visibleItemCount keep their
			// previous values.
			if(pvisibleItemCount==0){
				oldFirstVisiblePosition = -1;
				oldLastVisiblePosition = -1;
				oldFirstVisibleGroup = null;
				oldFirstVisibleChild = null;
			}else{
				oldFirstVisiblePosition = firstVisibleItem;
				oldLastVisiblePosition = firstVisibleItem+pvisibleItemCount-1;
				// Group, child and position are resolved now, so after the data changes the old
				// first row can still be located by its objects.
				oldFirstVisibleGroup = getGroupFromListPosition(oldFirstVisiblePosition);
				oldFirstVisibleChild = getChildFromListPosition(oldFirstVisiblePosition);
				oldFirstPairPosition = getGroupPairFromListPosition(oldFirstVisiblePosition);
				visibleItemCount = pvisibleItemCount;

			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Forwards to the subclass hook; the scroll state itself is not passed on.
		onScrollStateChanged();
		
			
	}
	
	/**
	 * FIFO queue of requests received while a phase was running, replayed one at a time each time
	 * animationMode becomes NO_ANIM.
	 */
	private class Warehouse implements Observer{
		
		private ArrayList<Movement> movements = new ArrayList<Movement>();

		@Override
		public void update(Observable observable, Object data) {
			// Replays only the first queued request; the rest wait for the next change to NO_ANIM.
			if(animationMode.get() == NO_ANIM){
				Movement movement = movements.get(0);
				switch (movement.type) {
					case Movement.ADD_CHILDS:
						emptyElementsFromAddStack(movement);
						break;
					case Movement.ADD_GROUPS:
						emptyGroupsFromAddStack(movement);
						break;
					case Movement.REMOVE_CHILDS:
						emptyElementsFromRemoveStack(movement);
						break;
					case Movement.REMOVE_GROUPS:
						emptyGroupsFromRemoveStack(movement);
						break;
					case Movement.MOVE:
						emptyOneElementFromMoveStack(movement);
						break;
				}
				
				
				
				// Removed after it has started, so a new request that arrives meanwhile is
				// appended behind the remaining ones.
				movements.remove(0);
				
				
				// With the queue empty the observer unregisters; the next queued request registers
				// it again.
				if(movements.isEmpty()){
					animationMode.deleteObserver(this);
					
				}
			}
		}
		
		/**
		 * Copies the group arrays into lists so later changes to the caller's arrays do not affect
		 * the queued move.
		 */
		public void addNewMovement(Object childToErase,Object[] groupsWhereErase,Object childToAdd,Object[] groupsWhereAdd){
			Movement movement = new Movement();
			movement.groupMoveWhereAdd = new ArrayList<Object>();
			movement.groupMoveWhereRemove = new ArrayList<Object>();
			movement.childMoveAdded = childToAdd;
			for(int i = 0;i<groupsWhereAdd.length;i++){
				movement.groupMoveWhereAdd.add(groupsWhereAdd[i]);
			}
			movement.childMoveRemoved = childToErase;
			for(int i = 0;i<groupsWhereErase.length;i++){
				movement.groupMoveWhereRemove.add(groupsWhereErase[i]);
			}
			
			movement.type = Movement.MOVE; 
			movements.add(movement);
		}
		
		public void addNewGroupsToAddStack(Object[] newGroups){
			Movement movement = new Movement();
			movement.groupsWhereAdd = new ArrayList<Object>();
			for(int i = 0;i<newGroups.length;i++){
				movement.groupsWhereAdd.add(newGroups[i]);
			}
			
			
			movement.type = Movement.ADD_GROUPS; 
			movements.add(movement);
		}
		
		/**
		 * Keeps a slot for every group; a null child array becomes an empty list so indices stay
		 * aligned.
		 */
		public void addNewElementsToAddStack(Object[][] childsToAdd,Object[] groupsWhereAdd){
			Movement movement = new Movement();
			movement.groupsWhereAdd = new ArrayList<Object>();
			movement.childsToAdd = new ArrayList<ArrayList<Object>>();
			for(int i = 0; i<childsToAdd.length; i++){
				movement.groupsWhereAdd.add(groupsWhereAdd[i]);
				ArrayList<Object> newElements = new ArrayList<Object>();
				if(childsToAdd[i]!=null){
				for(int j = 0; j<childsToAdd[i].length; j++){
						newElements.add(childsToAdd[i][j]);
					}
				}

				movement.childsToAdd.add(newElements);
			}
			
			
			
			movement.type = Movement.ADD_CHILDS; 
			movements.add(movement);
		}
		
		public void addNewGroupsToRemoveStack(Object[] newGroups){
			Movement movement = new Movement();
			movement.groupsToRemove = new ArrayList<Object>();

			for(int i = 0; i<newGroups.length; i++){
				movement.groupsToRemove.add(newGroups[i]);	
			}
			
			
			
			movement.type = Movement.REMOVE_GROUPS; 
			movements.add(movement);
		}
		
		/**
		 * Merges repeated groups, dropping children already listed, using equals. Example: groups
		 * [A, A] with children [[x], [x, y]] become [A] with [[x, y]].
		 */
		public void addNewElementsToRemoveStack(Object[][] childsToRemove,Object[] groupsWhereRemove){
			Movement movement = new Movement();
			movement.groupsWhereRemove = new ArrayList<Object>();
			movement.childsToRemove = new ArrayList<ArrayList<Object>>();
			
			for(int i = 0; i<childsToRemove.length; i++){
				if(movement.groupsWhereRemove.contains(groupsWhereRemove[i])){

					int pos = movement.groupsWhereRemove.indexOf(groupsWhereRemove[i]);
					if(childsToRemove[i]!=null){
						ArrayList<Object> elementsI = movement.childsToRemove.get(pos);
						for(int j = 0; j<childsToRemove[i].length; j++){
							if(!elementsI.contains(childsToRemove[i][j])){
								elementsI.add(childsToRemove[i][j]);
							}
						}
					}
					
					
				}else{
					movement.groupsWhereRemove.add(groupsWhereRemove[i]);
					ArrayList<Object> newElements = new ArrayList<Object>();
					if(childsToRemove[i]!=null){
					for(int j = 0; j<childsToRemove[i].length; j++){
							newElements.add(childsToRemove[i][j]);
						}
					}

					movement.childsToRemove.add(newElements);
				}

			}
			
			
			
			movement.type = Movement.REMOVE_CHILDS; 
			movements.add(movement);
		}
		
		/**
		 * Plain copy; its only callers pass lists of group or child objects.
		 */
		private Object[] arrayListToArray(ArrayList<Object> al){
			Object[] array = new Object[al.size()];
			for(int i = 0;i<al.size();i++){
				array[i] = al.get(i);
			}
			return array;
		}

		/**
		 * Replays addGroups from the queued lists.
		 */
		private void emptyGroupsFromAddStack(Movement movement){
			groupsWhereAdd = arrayListToArray(movement.groupsWhereAdd);
			newGroups.clear();
			for (int i = 0; i < groupsWhereAdd.length; i++) {
				if(getGroupPosition(groupsWhereAdd[i])==-1){
					newGroups.add(groupsWhereAdd[i]);
				}
			}
			
			// Same phase choice as the public add methods: an empty list skips the BEFORE_ADD
			// phase.
			if(getGroupCount()>0){
				animationMode.set(BEFORE_ADD_ANIM);
			}else{
				animationMode.set(ADD_ANIM);
				addNewGroupsToCollection(groupsWhereAdd);
			}
			
			notifyDataSetChanged(true);
			movement.groupsWhereAdd.clear();
		}
		
		private void emptyElementsFromAddStack(Movement movement){
			groupsWhereAdd = arrayListToArray(movement.groupsWhereAdd);
			childsToAdd = new Object[movement.childsToAdd.size()][];
			for(int i = 0;i<movement.childsToAdd.size();i++){
				childsToAdd[i] = arrayListToArray(movement.childsToAdd.get(i));
			}
			newGroups.clear();
			for (int i = 0; i < groupsWhereAdd.length; i++) {
				if(getGroupPosition(groupsWhereAdd[i])==-1){
					newGroups.add(groupsWhereAdd[i]);
				}
			}
			
			if(getGroupCount()>0){
				animationMode.set(BEFORE_ADD_ANIM);
			}else{
				animationMode.set(ADD_ANIM);
				addNewElementsToGroupsCollection(childsToAdd, groupsWhereAdd);
			}
			
			notifyDataSetChanged(true);
		}
		
		/**
		 * Replays removeGroups, again ignoring groups no longer in the data.
		 */
		private void emptyGroupsFromRemoveStack(Movement movement){
			groupsToRemove.clear();
			childsShownGroupsRemove.clear();
			
			for (int i = 0; i < movement.groupsToRemove.size(); i++) {
				int gPosition= getGroupPosition(movement.groupsToRemove.get(i));
				if(gPosition!=-1){
					groupsToRemove.add(movement.groupsToRemove.get(i));
					if(mListView.isGroupExpanded(gPosition)){
						childsShownGroupsRemove.add(getChildrenCount(gPosition));
					}else{
						childsShownGroupsRemove.add(0);
					}
					
				}
			}
			
			if(getGroupCount()>0){
				animationMode.set(REMOVE_ANIM);
			}
			
			notifyDataSetChanged(true);
			
			
			movement.groupsToRemove.clear();
		}
		
		/**
		 * Replays removeElementsFromGroups from the merged lists.
		 */
		private void emptyElementsFromRemoveStack(Movement movement){
			groupsWhereRemove = arrayListToArray(movement.groupsWhereRemove);
			childsToRemove = new Object[movement.childsToRemove.size()][];
			for(int i = 0;i<movement.childsToRemove.size();i++){
				childsToRemove[i] = arrayListToArray(movement.childsToRemove.get(i));
			}
			if(getGroupCount()>0){
				animationMode.set(REMOVE_ANIM);
			}
			
			notifyDataSetChanged(true);
			movement.groupsWhereRemove.clear();
			movement.childsToRemove.clear();
		}
		
		/**
		 * Replays eraseAndAdd; the queued lists are copied to arrays before being cleared.
		 */
		private void emptyOneElementFromMoveStack(Movement movement){
			childMoveAdded = movement.childMoveAdded;
			childMoveRemoved = movement.childMoveRemoved;

			
			groupsMoveWhereAdd = movement.groupMoveWhereAdd.toArray();
			groupsMoveWhereRemove = movement.groupMoveWhereRemove.toArray();

			
			
			animationMode.set(MOVE_ERASE);
			notifyDataSetChanged(true);
			movement.groupMoveWhereAdd.clear();
			movement.groupMoveWhereRemove.clear();
		}

	}


}
