package com.brivaria.gochat.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.dialog.SpiralAlertDialog;
import com.brivaria.gochat.message.ConversationCollection;
import com.brivaria.gochat.themes.ThemesConstants;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.FacebookShareActivity;
import com.brivaria.gochat.tools.FlurryHelper;
import com.brivaria.gochat.view.DragView;
import com.brivaria.gochat.view.DragViewMediator;
import com.brivaria.gochat.view.DrawerLayout;
import com.brivaria.gochat.view.OpenChatsView;
import com.brivaria.gochat.view.OptionsBarLayout;
import com.brivaria.gochat.view.ResizableRelativeLayout;
import com.brivaria.gochat.view.imageview.AvatarView;
import com.brivaria.gochat.view.textview.TotalNumNewMessagesTextView;

import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Also serves as the DragViewMediator for both drag views: setRibbon(int) and setDrawer each call
 * setMediator(this), so hasToDisappear is asked about the ribbon and the drawer handle alike.
 */
public class FriendListViewsMediator implements DragViewMediator {

	/**
	 * Shared-preferences key for whether the user has acted on the rate row;
	 * initializeUnderlyingView reads it with a default of true, so an absent key never brings up
	 * the rate row.
	 */
	public static final String 	RATED							= "RATED";
	public static final String	TAG_RATE						= "RATE";
	public static final String	TAG_FACEBOOK					= "FB";
	/**
	 * Shared-preferences key holding the time in milliseconds at which the ribbon preferences were
	 * last reset; it is compared against THRESHOLD_RATE.
	 */
	private static final String LAST_OPEN 						= "LAST_OPEN";
	/**
	 * 7 days × 24 h × 3600 s × 1000 ms = 604800000 ms.
	 */
	private static final long 	THRESHOLD_RATE					= 604800000; // 1 week
	/**
	 * Shared-preferences key for the versionCode last seen; a mismatch with the running
	 * versionCode resets the ribbon preferences.
	 */
	private static final String LAST_VERSION					= "LAST_VERSION";
	private static final int ANIM_DURATION_MOVE_LOGO 	= 200;
	private static final long ANIM_DURATION_DRAWER_IN_OUT 		= 300;
	private static final int ANIM_DURATION_MORE_OPTIONS_HIDE	= 300;
	/**
	 * Passed to the ribbon's setDragView as its moving factor; the drawer passes a literal 1 in
	 * the same position.
	 */
	private static final float MOVING_FACTOR_RIBBON			= 1;
	
	private static final String TAG_OPTIONS_BAR	= "options_bar";
	private static final int ANIM_DURATION_ALPHA_VIEW 			= 300;
	private static final int ANIM_DURATION_RIBBON_HIDE = 300;
	/**
	 * Static, so the dimension is read once by the first instance and reused by later instances;
	 * -1 marks it as not yet read. moveLogo applies twice this value as bottom padding.
	 */
	private static int sPaddingLogoMove 	= -1;
	
	private OptionsBarLayout 	mOptionsMenuBar;
	/**
	 * Header height in pixels; it is added to the drawer's padding range and used as the lower
	 * bound of the touch-out area in setIncerceptOptionsView.
	 */
	private int 				mHeaderHeight 	= -1;
	/**
	 * Height of the options bar in pixels; it is the distance the list and the stripe slide and
	 * the top margin they keep while the menu is open.
	 */
	private int 				mMoreOptionsHeight 	= -1;
	
	// drawer
	private DragView					mDrawerHandle 					= null;
	private ViewGroup				mDrawer 						= null;
	/**
	 * Last height computed for the open chats list by resizeDrawer while the drawer is closed; -1
	 * means none computed yet, and the open drawer then falls back to MATCH_PARENT.
	 */
	private int 					mDrawerHeight					= -1;
	private Observer 				mDrawerObserver 				= null;
	private TotalNumNewMessagesTextView mTotalNumNewMessages 		= null;
	
	// ribbon
	private DragView	mRibbon					= null;
	private ViewGroup	mRibbonLayout			= null;
	/**
	 * True from the start of the animated appearance until its animation ends or the ribbon
	 * observer fires; showRibbon returns early while it is set.
	 */
	private boolean 	mIsShowingRibbon 		= false;
	private Observer 	mRibbonObserver 		= null;
	/**
	 * True while the animated hide runs; hideRibbon returns early while it is set, and
	 * toggleOptionsMenu treats it as a running animation.
	 */
	private boolean 	mIsHidingRibbon			= false;

	// options menu
	private ImageButton	mButtonOptions 			= null;
	/**
	 * Set at the start of the options menu slide and cleared at its end; in portrait
	 * toggleOptionsMenu ignores calls while it is true.
	 */
	private boolean		mIsMenuAnimating 		= false;
	/**
	 * Flipped by toggleOptionsMenu as soon as the animations start, not when they end; showDrawer,
	 * showRibbon and restoreDragViewsOnMeasureChange read it to keep the drawer and ribbon away
	 * while the menu is open.
	 */
	private boolean 	mIsMenuOpen 			= false;
	/**
	 * The three header logo views (switch, reconnecting, disconnected), looked up once by
	 * initLogoViews; moveLogo pads all of them, moveLogoAnimate animates only the first visible
	 * one.
	 */
	private View[]		sHeaderLogos 			= null;
	private AvatarView	mAvatarOptions 			= null;
	/**
	 * Panel inflated from R.layout.ribbon_content and placed at the bottom of parent_layout while
	 * the ribbon is pulled open.
	 */
	private View		mUnderlyingView;		
	/**
	 * Full-size dimming view put over main_layout while the ribbon or drawer is open; a click on
	 * it closes whichever is open.
	 */
	private View mAlphaView;
	/**
	 * These two flags are set in the onAnimationStart callbacks of setAlphaView, so a fade in the
	 * same direction that is already running is not started a second time.
	 */
	private boolean mIsAlphaFadingIn = false;
	private boolean mIsAlphaFadingOut = false;
	
	private FriendListActivity mActivity 		= null;
	/**
	 * Available height in pixels as last reported by notifyMeasureChange; -1 until then. setDrawer
	 * also writes it after a rebuild.
	 */
	private int 			   mHeight 			= -1;
	// debug
	private String TAG = GtokApplication.getDebugTag(FriendListViewsMediator.class);
	
	/**
	 * Caches the header and options bar heights; getDimension returns pixels as a float and the
	 * cast truncates them, e.g. 72.6 becomes 72.
	 */
	public FriendListViewsMediator(FriendListActivity friendListActivity) {
		mActivity = friendListActivity;
		
		Resources resources = mActivity.getResources();
		mHeaderHeight 	 = (int) resources.getDimension(R.dimen.friendlist_header_height);
		mMoreOptionsHeight 	 = (int) resources.getDimension(R.dimen.friendlist_more_options_height);
		
		if (sPaddingLogoMove == -1){
			sPaddingLogoMove = (int) resources.getDimension(R.dimen.friendlist_logo_padding_bottom_move);
		}
	}
	
	/**
	 * Re-looks up the ribbon drag view and its layout and gives the ribbon image the current
	 * theme's drawable. It is also called from setRibbon(int) and isRibbonAvailable, so the
	 * references follow the activity's current view tree.
	 */
	private void setRibbon(){
		
		mRibbon = (DragView) mActivity.findViewById(R.id.drag_view);
		mRibbonLayout = (ViewGroup) mActivity.findViewById(R.id.layout_ribbon);
		if (mRibbonLayout != null){
			ImageView imgRibbon = (ImageView) mRibbonLayout.findViewById(R.id.img_ribbon);
			if (imgRibbon != null){
				imgRibbon.setImageDrawable(ThemesHelper.get_img_ribbon());
			}
		}
	}
	
	/**
	 * Hooks up the unread counter inside the drawer: new and no-new backgrounds and text colours
	 * come from the theme and resources, the number stays shown at zero, and it is bound to the
	 * conversation collection when one exists.
	 */
	private void setTotalNumNewMessagesView(TotalNumNewMessagesTextView totalNewMessages){
		mTotalNumNewMessages = totalNewMessages;
		mTotalNumNewMessages.setNewMessagesBackgroundDrawables(ThemesHelper.get_ic_drawer_notification_new_messages(), ThemesHelper.get_ic_drawer_notification_no_messages());
		mTotalNumNewMessages.setNewMessagesTextColor(mActivity.getResources().getColor(R.color.text_friendlist_new_messages_count),
				mActivity.getResources().getColor(R.color.text_friendlist_new_messages_count_cero));
		mTotalNumNewMessages.setHideNumberIfCero(false);
		
		ConversationCollection convs 	= GtokApplication.getInstance().getConversationCollectionInstance();
		if (mTotalNumNewMessages != null && convs != null) {
			mTotalNumNewMessages.setConversationCollection(convs, true);
		}
	}
	
	/**
	 * Checks whether the ribbon view is added or not
	 */
	private boolean isRibbonVisible(){		
		// A null layout counts as visible, so showRibbon returns early before the layout exists
		// unless setRibbon(int) has just created it; otherwise the layout must be attached to a
		// parent and VISIBLE.
		return mRibbonLayout == null || (mRibbonLayout.getParent() != null && mRibbonLayout.getVisibility()==View.VISIBLE); 
	}
	
	private void removeRibbonViewIfVisible(){
		if (isRibbonVisible()){
			removeRibbonView();
		}
	}
	
	/**
	 * The layout is made INVISIBLE at once so isRibbonVisible reports false immediately, while the
	 * actual removeView is posted to parent_layout and runs after the current callback; any
	 * exception from that removal is caught.
	 */
	private void removeRibbonView(){
		if (mRibbonLayout != null){
			mRibbonLayout.setVisibility(View.INVISIBLE);
			
			final ViewGroup parent = (ViewGroup) mActivity.findViewById(R.id.parent_layout);
			parent.post(new Runnable() {
				
				public void run() {
					try{
						parent.removeView(mRibbonLayout);					
					}catch (Exception e) {
						
					}
				}
			});
		}
	}
	
	
	/**
	 * Adds the ribbon layout to the view tree first if needed, so the returned view is both
	 * inflated and attached.
	 */
	private ViewGroup getRibbonView(){
		addRibbonView();
		return mRibbonLayout; 
	}
	
	/**
	 * Shows the ribbon unless it cannot be set up, is already visible, is already appearing, or
	 * the screen is landscape. When the drag view is missing, setRibbon(mHeight) is tried;
	 * returning false or throwing (height too small for the ribbon) ends the call, and the throw
	 * also removes the ribbon layout. If the app is disconnected or the options menu is open, the
	 * ribbon is hidden without animation instead of shown.
	 */
	private void showRibbon(boolean animate){
		try{
			if (((mRibbon==null && !setRibbon(mHeight)) || isRibbonVisible()) || mIsShowingRibbon){
				return;
			}else{
				Configuration config = mActivity.getResources().getConfiguration();
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
					return;
				}
			}
		} catch (IllegalStateException e){
			e.printStackTrace();
			removeRibbonView();
			return;
		}
		if (mActivity.isDisconnected() || mIsMenuOpen){
			hideRibbon(false);
		}else{ 
			getRibbonView().setVisibility(View.VISIBLE);
			mRibbon.setVisibility(View.VISIBLE);
			if (animate){
				// Blocks further showRibbon calls until the bounce animation ends, where both the
				// showing and hiding flags are cleared.
				mIsShowingRibbon = true;
				// isHardwareAccelerated only exists from API 11, so the version check comes first
				// and short-circuits on older systems.
				boolean supportHardwareAcceleration = GtokApplication.SDK_INT >= 11 &&
						mRibbonLayout.isHardwareAccelerated();
				Animation bounceAnim = DragView.getAppearingBounceAnimation(
						mActivity,
						(int)mActivity.getResources().getDimension(R.dimen.ribbon_visible_px), 
						supportHardwareAcceleration);
				
				bounceAnim.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
						
					}
					
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					public void onAnimationEnd(Animation animation) {
						mIsShowingRibbon = mIsHidingRibbon = false;
					}
				});					
				mRibbonLayout.startAnimation(bounceAnim);
				new TranslateAnimation(
						0,
						0,
						-mActivity.getResources().getDimension(R.dimen.ribbon_visible_px),
						0)
						.setDuration(400);
			}
			
		}
	}

	/**
	 * Configures the ribbon drag view for a given available height and returns whether it could. A
	 * non-positive height or a missing R.id.drag_view returns false; a height smaller than
	 * ribbon_height throws IllegalStateException, which callers catch to hide the ribbon. Example:
	 * height 800 and ribbon_height 120 give maxPosPx 680, which passes.
	 */
	private boolean setRibbon(int height) {
		if (height <= 0){
			return false;
		}
		mRibbon = (DragView) mActivity.findViewById(R.id.drag_view);
		if (mRibbon == null){
			return false;
		}
		int maxPosPx = height - (int)mActivity.getResources().getDimension(R.dimen.ribbon_height);
		if (height <= 0 || maxPosPx < 0){
			throw new IllegalStateException();
		}
		ViewGroup ribbonView = getRibbonView();
		// Bottom padding is the height less the always-visible strip, e.g. 800 − 30 = 770 for a 30
		// px ribbon_visible_px.
		ribbonView.setPadding(0, 0, 0, height - (int)mActivity.getResources().getDimension(R.dimen.ribbon_visible_px));
		View mainLayout = mActivity.findViewById(R.id.layout_move);
		try{
			// The ribbon layout and layout_move are passed together in the view array, with range
			// values taken from ribbon_height, ribbon_visible_px and the given height (e.g. 800 −
			// 120 = 680 for the third one).
			mRibbon.setDragView(mActivity.findViewById(R.id.button_drag), 
								new View[]{ribbonView, mainLayout}, 
								null, 
								DragView.DRAG_ORIENTATION_VERTICAL, 
								mActivity, 
								0, 
								(int)mActivity.getResources().getDimension(R.dimen.ribbon_height) - (int)mActivity.getResources().getDimension(R.dimen.ribbon_visible_px), 
								height - (int)mActivity.getResources().getDimension(R.dimen.ribbon_height),
								DragView.DRAG_MOVE_FROM_TOP, 
								MOVING_FACTOR_RIBBON, 
								true, 
								true,
								-1, 
								-1,
								(int)mActivity.getResources().getDimension(R.dimen.ribbon_visible_px));
			mRibbon.setOnOpenListener(new DragView.OnOpenListener() {
				
				public void onOpen(boolean opened) {
					FlurryHelper.onOpenRibbon(opened, false, GtokApplication.currentTheme);
				}
			});
		} catch (IllegalStateException e){
			e.printStackTrace();
		}
		mRibbon.setMediator(this);
		// Allows a ribbon move only while the height fits the banner plus the largest drawer.
		// Example: mHeight 800, banner 50, drawer max 300 leave 450, so the move is allowed; at
		// mHeight 300 the result is −50 and the move is refused. On an upward move from a touch,
		// the layers are restacked if the drawer is open, otherwise the dimming view fades out.
		mRibbon.setOnStartMovingListener(new DragView.OnStartMovingListener() {

			public boolean onStartMoving(boolean isMoveUp, boolean isFromTouch) {
				int maxPos = mHeight - 
							 (int)mActivity.getResources().getDimension(R.dimen.banner_height) - 
							 (int)mActivity.getResources().getDimension(R.dimen.drawer_height_max);
				
				if (maxPos < 0){
					return false;
				}
				
				if(isMoveUp && isFromTouch){
					if (mDrawer != null && mDrawerHandle.isDragged()){
						setDrawerLayoutsIndexes(false);
					}else{
						setAlphaView(false);
					}
				}
				
				return true;
			}
		});
		// observeRibbon registers its observer only once, so repeated setRibbon(int) calls on
		// measure changes do not stack observers.
		observeRibbon();
		setRibbon();
		return true;
	}

	/**
	 * Inflates the ribbon once and attaches it to parent_layout when it has no parent. New layout
	 * params match the parent's height, align to the bottom and use the ribbon right margin;
	 * params already on the view are kept. The loading view is then raised so the ribbon does not
	 * cover it.
	 */
	private void addRibbonView(){
		if (mRibbonLayout == null){
			mRibbonLayout = (ViewGroup)mActivity.getInflater().inflate(R.layout.ribbon, null, false);
		}
		if (mRibbonLayout.getParent() == null){
			RelativeLayout.LayoutParams params = (LayoutParams) mRibbonLayout.getLayoutParams();
			if (params == null){
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.rightMargin  = mActivity.getResources().getDimensionPixelOffset(R.dimen.margin_right_ribbon);
			}
			((RelativeLayout) mActivity.findViewById(R.id.parent_layout)).addView(mRibbonLayout, params);

			View signingIn = mActivity.findViewById(R.id.loading);
			if (signingIn != null){
				signingIn.bringToFront();
			}
		}
	}
	
	/**
	 * Ensures the dimming view exists and is attached to main_layout before it is returned.
	 */
	private View getAlphaView(){
		addAlphaView();
		return mAlphaView;
	}
	
	/**
	 * Created once with a translucent dark background, starting GONE, and with its click routed to
	 * onAlphaViewClick. It is made VISIBLE only when it is attached, filling main_layout unless
	 * earlier params exist.
	 */
	private void addAlphaView(){		
		if (mAlphaView == null){
			mAlphaView = new View(mActivity);
			mAlphaView.setBackgroundColor(Color.parseColor("#AA000000"));
			mAlphaView.setVisibility(View.GONE);
			mAlphaView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onAlphaViewClick();
				}
			});
		}
		
		if (mAlphaView.getParent() == null){
			RelativeLayout.LayoutParams params = (LayoutParams) mAlphaView.getLayoutParams();
			if (params == null){
				params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			mAlphaView.setVisibility(View.VISIBLE);
			((RelativeLayout) mActivity.findViewById(R.id.main_layout)).addView(mAlphaView, params);
		}
	}
	
	/**
	 * Nothing happens if the view was never created or is already detached. It becomes GONE at
	 * once and the removeView is posted to main_layout, mirroring removeRibbonView.
	 */
	private void removeAlphaView(){
		if (mAlphaView == null || mAlphaView.getParent() == null){
			return;
		}
		
		mAlphaView.setVisibility(View.GONE);
		final ViewGroup parent = (ViewGroup) mActivity.findViewById(R.id.main_layout);
		parent.post(new Runnable() {
			
			public void run() {
				parent.removeView(mAlphaView);
			}
		});
	}
	
	/**
	 * The ribbon takes precedence: it is closed with animation when it is open and neither drag
	 * view is animating. Otherwise the drawer is closed under the same conditions. If something is
	 * animating, the click is ignored.
	 */
	private void onAlphaViewClick(){
		if (mRibbon!=null && mRibbon.isDragged() && 
				!mRibbon.isAnimating() &&
				(mDrawerHandle == null || !mDrawerHandle.isAnimating())){
			mRibbon.hide(true);
		}else if (mDrawerHandle != null && mDrawerHandle.isDragged() && 
				!mDrawerHandle.isAnimating() && 
				(mRibbon == null || !mRibbon.isAnimating())){
			mDrawerHandle.hide(true);
		}
	}
		
	/**
	 * Hides the ribbon, with or without animation, and returns early when the ribbon is absent,
	 * not visible or already hiding. An open or animating ribbon is closed by its DragView through
	 * hide(animate, true). A closed ribbon without animation is removed and set GONE immediately.
	 */
	private void hideRibbon(boolean animate){
		if (mRibbon == null || !isRibbonVisible() || mIsHidingRibbon || mRibbonLayout == null){
			return;
		} else if (mRibbon.isDragged() || mRibbon.isAnimating()){
			mRibbon.hide(animate, true);
		}else{ // not dragged, not animating
			if (!animate){
				removeRibbonViewIfVisible();
				mRibbon.setVisibility(View.GONE);
				mRibbon.hide(false);
			}else{
				// While the user's finger is on the ribbon, the animated hide is skipped and the
				// ribbon stays in place.
				if (mRibbon.isBeingTouched()){
					return;
				}
				mIsHidingRibbon = true;
				Animation anim;
				// Hardware-accelerated layouts slide up by the visible strip; all other layouts
				// fade out instead.
				if (GtokApplication.SDK_INT >= 11 && mRibbonLayout.isHardwareAccelerated()){
					anim = new TranslateAnimation(
							0, 
							0, 
							0,
							-mActivity.getResources().getDimension(R.dimen.ribbon_visible_px));
				} else{
					anim = new AlphaAnimation(1, 0);
					
				}
				
				anim.setDuration(ANIM_DURATION_RIBBON_HIDE);
				
				Animation.AnimationListener listener = new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {		
						
					}
					
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					public void onAnimationEnd(Animation animation) {
						// The cleanup is posted with a delay of 0 rather than done inside
						// onAnimationEnd, so removing and hiding views happens outside the
						// animation callback; it then clears both ribbon flags.
						GtokApplication.getInstance().postRunnable(new Runnable() {
							
							public void run() {
								removeRibbonViewIfVisible();
								mRibbon.setVisibility(View.GONE);
								mIsHidingRibbon = false;
								mIsShowingRibbon = false;
							}
						}, 0);
					}
				};
				
				anim.setAnimationListener(listener);
				mRibbonLayout.startAnimation(anim);		
				Animation animTopEffect = new TranslateAnimation(
															0, 
															0, 
															0,
															-mActivity.getResources().getDimension(R.dimen.ribbon_visible_px));
				animTopEffect.setDuration(ANIM_DURATION_RIBBON_HIDE);
			}
		} 
	}

	/**
	 * The drawer counts as visible only when its handle exists and is VISIBLE; the drawer layout's
	 * own visibility is not checked.
	 */
	private boolean isDrawerVisible(){
		return mDrawerHandle != null && mDrawerHandle.getVisibility() == View.VISIBLE;
	}

	/**
	 * Lays out the drawer for a given available height; throws when that height cannot hold the
	 * banner plus drawer_height_max, e.g. 400 − 50 − 400 = −50. It does nothing when the drawer
	 * already exists and the height has not changed. Otherwise createDrawer runs, which only
	 * inflates on the first call, and the drag range, mHeight and the list size are set again.
	 */
	private void setDrawer(int height) throws IllegalStateException {
		
		int maxPosPx = height - 
					   (int)mActivity.getResources().getDimension(R.dimen.banner_height) -
					   (int)mActivity.getResources().getDimension(R.dimen.drawer_height_max);
		if (height <= 0 || maxPosPx < 0){
			throw new IllegalStateException();
		}
		
		if (mDrawerHandle == null || height != mHeight){
			createDrawer();
		}else{
			return;
		}
		
		// Bottom padding is the height less the drawer's visible strip, e.g. 800 − 40 = 760.
		mDrawer.setPadding(
				0, 
				0, 
				0, 
				height - (int)mActivity.getResources().getDimension(R.dimen.drawer_visible_px));
		try{
			// The drag range runs from the header-adjusted value drawer_height_max −
			// drawer_visible_px + mHeaderHeight up to height − banner − drawer_height_max; the
			// header height and the handle touchable area are passed as the last extra arguments.
			mDrawerHandle.setDragView(mActivity.findViewById(R.id.button_drawer_handle), 
					new View[]{mDrawer}, 
					null, 
					DragView.DRAG_ORIENTATION_VERTICAL, 
					mActivity, 
					0,
					(int)mActivity.getResources().getDimension(R.dimen.drawer_height_max) - (int)mActivity.getResources().getDimension(R.dimen.drawer_visible_px) 
					+ mHeaderHeight, 
					height - (int)mActivity.getResources().getDimension(R.dimen.banner_height) - (int)mActivity.getResources().getDimension(R.dimen.drawer_height_max),
					DragView.DRAG_MOVE_FROM_TOP, 
					1, 
					false, 
					false,
					mHeaderHeight,
					(int)mActivity.getResources().getDimension(R.dimen.drawer_handle_touchable_area),
					(int)mActivity.getResources().getDimension(R.dimen.drawer_visible_px));
			// On open, the analytics helper is given the number of conversations (0 when the
			// collection is null), whether any message is unread, whether the drawer was tapped or
			// dragged, the orientation and the theme.
			mDrawerHandle.setOnOpenListener(new DragView.OnOpenListener() {
				
				public void onOpen(boolean opened) {
					ConversationCollection convs 	= GtokApplication.getInstance().getConversationCollectionInstance();
					int conversations = 0;
					if (convs != null){
						conversations = convs.size();
					}
					FlurryHelper.onOpenchats(
							conversations, 
							mTotalNumNewMessages.getNumMessages()>0, 
							opened ? FlurryHelper.ValueOpenchats.DRAWER_TAP : FlurryHelper.ValueOpenchats.DRAWER_DRAG,
							mActivity.getResources().getConfiguration().orientation,
							GtokApplication.currentTheme);
				}
			});
		} catch (IllegalStateException e){
			e.printStackTrace();
		}

		mDrawerHandle.setMediator(this);
		// Stored before resizeDrawer, which reads mHeight for the minimum padding.
		mHeight = height;
		resizeDrawer();
		
		// Refuses any move when the height cannot fit banner plus max drawer, as in the ribbon's
		// listener. A downward move that does not come from a touch resizes the list first; an
		// upward touch move fades out the dimming view.
		mDrawerHandle.setOnStartMovingListener(new DragView.OnStartMovingListener() {
			
			public boolean onStartMoving(boolean isMoveUp, boolean isFromTouch) {
				int maxPos = mHeight - 
					   (int)mActivity.getResources().getDimension(R.dimen.banner_height) - 
					   (int)mActivity.getResources().getDimension(R.dimen.drawer_height_max);
				if (maxPos < 0){
					return false;
				}
				if (!isMoveUp && !isFromTouch){
					resizeDrawer();
				}else if (isMoveUp && isFromTouch){
					setAlphaView(false);
				}
				return true;
			}
		});
	}
	
	
	/**
	 * Builds the drawer once: inflates the drawer and its handle, adds the handle and then the
	 * drawer to main_layout, registers the open chats list with the activity, wires the unread
	 * counter, restacks the layers and starts observing the handle. Later calls do nothing because
	 * mDrawer is then set.
	 */
	private void createDrawer() {
		if (mDrawer == null){
			LayoutInflater inflater = mActivity.getInflater();
			mDrawer = (DrawerLayout) inflater.inflate(R.layout.open_chats_drawer, null);
			((ImageView)mDrawer.findViewById(R.id.drawer_handle)).setImageDrawable(ThemesHelper.get_bg_friendlist_dragbar());
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mDrawer.setLayoutParams(params);
			
			mDrawerHandle = (DragView) inflater.inflate(R.layout.drawer_handle, null);
			mDrawerHandle.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			((RelativeLayout)mActivity.findViewById(R.id.main_layout)).addView(mDrawerHandle);
			
			// The activity keeps this list as its open chats view; resizeDrawer and the observers
			// reach it through mActivity.getOpenChatsView().
			mActivity.setOpenChatsView((OpenChatsView)mDrawer.findViewById(R.id.listview_openchats));
			setTotalNumNewMessagesView((TotalNumNewMessagesTextView)mDrawer.findViewById(R.id.total_num_new_messages));
			
			
			((ViewGroup)mActivity.findViewById(R.id.main_layout)).addView(mDrawer);

			mDrawerHandle.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			
			// The initial stacking depends on whether the ribbon is already pulled open at the
			// moment the drawer is built.
			setDrawerLayoutsIndexes(mRibbon != null && mRibbon.isDragged());
			observeDrawer();
		}
		
	}
	
	/**
	 * While the drawer is open, the list gets the height saved during the last closed pass (or
	 * MATCH_PARENT if none) and is scrolled to the top. While closed, the height is recomputed
	 * from the conversation count, clamped to the min and max dimensions, and the handle's padding
	 * range is updated. Example: 3 chats × 60 + 10 + 10 = 200, inside a 100 to 300 range, so 200;
	 * with mHeight 800 and banner 50 the minimum padding is 800 − 50 − 200 = 550.
	 */
	private void resizeDrawer(){
		
		if (mDrawerHandle != null){
			if (mDrawerHandle.isDragged() ){
				int height = (mDrawerHeight == -1) ? LayoutParams.MATCH_PARENT : mDrawerHeight;
				LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mActivity.findViewById(R.id.listview_openchats).setLayoutParams(params);
				
				mActivity.getOpenChatsView().setSelectionFromTop(0,0);
			}else{
				ConversationCollection convs 	= GtokApplication.getInstance().getConversationCollectionInstance();
				if (convs == null){
					mDrawerHeight = (int)mActivity.getResources().getDimension(R.dimen.drawer_height_min);
				}else{
					mDrawerHeight = Math.max(
							(int)mActivity.getResources().getDimension(R.dimen.drawer_height_min),
							Math.min(convs.size() * 
									(int)mActivity.getResources().getDimension(R.dimen.open_chats_drawer_height) +
									(int)mActivity.getResources().getDimension(R.dimen.open_chats_drawer_padding_top) +
									(int)mActivity.getResources().getDimension(R.dimen.open_chats_drawer_padding_bottom), 
									(int)mActivity.getResources().getDimension(R.dimen.drawer_height_max)));
				}
				mDrawerHandle.setMinPadding(mHeight - (int)mActivity.getResources().getDimension(R.dimen.banner_height) - mDrawerHeight);
				// Example: drawer height 200, visible strip 40, scaleDensity 1.5 (10 dp → 15 px)
				// and header 72 give 200 − 40 − 15 + 72 = 217.
				int maxPadding = mDrawerHeight - 
						(int)mActivity.getResources().getDimension(R.dimen.drawer_visible_px) -
						Math.round(10*GtokApplication.scaleDensity) // spare margin of 10dp
						+ mHeaderHeight;
				mDrawerHandle.setAbsoluteMax(maxPadding);
				LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mActivity.findViewById(R.id.listview_openchats).setLayoutParams(params);
			}
		}
	}

	/**
	 * Each bringToFront puts that view above the rest, so the last call ends up on top. With the
	 * ribbon open, the order from bottom to top is drawer, handle, dimming view, header. Otherwise
	 * it is drawer, header, handle, which keeps the handle reachable above the header. The
	 * invalidate makes main_layout redraw in the new order.
	 */
	private void setDrawerLayoutsIndexes(boolean isRibbonDragged){
		if (mDrawerHandle != null){
			if (isRibbonDragged){
				mDrawer.bringToFront();
				mDrawerHandle.bringToFront();
				getAlphaView().bringToFront();
				mActivity.getHeader().bringToFront();
			}else {
				mDrawer.bringToFront();
				mActivity.getHeader().bringToFront();
				mDrawerHandle.bringToFront();
			}
			mActivity.findViewById(R.id.main_layout).invalidate();
		}
	}
	
	/**
	 * Reacts to the ribbon opening or closing; the Boolean payload is whether it is now open. Both
	 * ribbon flags are cleared, and the underlying panel is attached on open and detached on
	 * close. When the ribbon opens with the drawer closed, the dimming view and the header are
	 * raised and the dimming view fades in. In every other case the layers are restacked, and a
	 * ribbon seen while disconnected is hidden with animation.
	 */
	private void observeRibbon(){
		if (mRibbonObserver == null){
			mRibbonObserver = new Observer() {
				
				public void update(Observable observable, Object data) {
					if (data instanceof Boolean){
						boolean isRibbonDragged = (Boolean)data;
						mIsHidingRibbon = mIsShowingRibbon = false;
						if (isRibbonDragged){
							addUnderlyingRibbonView();
						}else{
							removeUnderlyingRibbonView();
						}
						if ((mDrawerHandle == null || !mDrawerHandle.isDragged())&& isRibbonDragged){
							getAlphaView().bringToFront();
							mActivity.getHeader().bringToFront();
							setAlphaView(isRibbonDragged);
						}else{
							setDrawerLayoutsIndexes(isRibbonDragged);
							if (mActivity.isDisconnected()){
								hideRibbon(true);
							}
						}
						
					}
				}
			};			
			mRibbon.addObserver(mRibbonObserver, DragView.PROPERTY_IS_VISIBLE);
		}
	}
	
	/**
	 * Reacts to the drawer handle opening or closing. On open the list is made visible. On close
	 * the list is made invisible and then the drawer is either hidden entirely when there are no
	 * conversations or resized for the current count. The layers are then restacked; only when the
	 * ribbon exists, is closed and the drawer just opened does the dimming view fade in and take
	 * the non-ribbon stacking.
	 */
	private void observeDrawer(){
		if (mDrawerObserver == null){
			mDrawerObserver = new Observer() {

				public void update(Observable observable, Object data) {
					if (data instanceof Boolean){
						boolean isDrawerVisible = ((Boolean)data).booleanValue();
						
						if (isDrawerVisible){ 
							mActivity.getOpenChatsView().setVisible();
						} else{ 
							mActivity.getOpenChatsView().setInvisible();
							ConversationCollection conversationCollection = GtokApplication.getInstance().getConversationCollectionInstance();
							if (conversationCollection == null || conversationCollection.size() == 0){
								setDrawerInvisible();
							} else{
								resizeDrawer();
							}
						}
						
						setDrawerLayoutsIndexes(mRibbon != null && mRibbon.isDragged());
						if (mRibbon != null && !mRibbon.isDragged() && isDrawerVisible){
							setAlphaView(isDrawerVisible);
							setDrawerLayoutsIndexes(false);
						}
						
					}
				}
			};
			
			mDrawerHandle.addObserver(mDrawerObserver, DragView.PROPERTY_IS_VISIBLE);
		}
	}
	
	/**
	 * A fade-in is skipped while one is running and a fade-out likewise. The flags are set in
	 * onAnimationStart, not here, so two calls made before the animation starts both pass the
	 * check. getAlphaView attaches the view before either fade; after a fade-out, the detach is
	 * posted.
	 */
	private void setAlphaView(final boolean visible){
		if ((!visible || !mIsAlphaFadingIn)  && ((visible || !mIsAlphaFadingOut))){
			View alphaView = getAlphaView();
			Animation anim;
			if (visible){
				alphaView.setVisibility(View.VISIBLE);
				anim = new AlphaAnimation(0, 1);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
						mIsAlphaFadingIn = true;
						mIsAlphaFadingOut = false;
					}
					
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					public void onAnimationEnd(Animation animation) {
						mIsAlphaFadingIn  = false;
					}
				});
			} else{
				anim = new AlphaAnimation(1, 0);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
						mIsAlphaFadingOut = true;
						mIsAlphaFadingIn = false;
					}
					
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					public void onAnimationEnd(Animation animation) {
						mIsAlphaFadingOut = false;
						GtokApplication.getInstance().postRunnable(new Runnable() {
							
							public void run() {
								removeAlphaView();
							}
						}, 0);
					}
				});
			}
			anim.setDuration(ANIM_DURATION_ALPHA_VIEW);
			alphaView.startAnimation(anim);
		}
	}
	
	/**
	 * Shows the drawer when at least one conversation exists and the options menu is closed. The
	 * slide-in animation is used only when animation is asked for and the drawer is not yet
	 * created or is GONE, so an already visible drawer is not animated again. If setDrawer throws
	 * because the height is too small, the call ends before the header patterns are changed;
	 * otherwise the header switches from the whole pattern to the left, middle and right pieces
	 * and the logo moves up.
	 */
	private void showDrawer(boolean animate){

		ConversationCollection convs 	= GtokApplication.getInstance().getConversationCollectionInstance();
		if (convs == null || convs.size() == 0 || mIsMenuOpen){
			return;
		}
		
		View header = mActivity.getHeader();
		View drawerMiddle = header.findViewById(R.id.drawer_middle);
		if (drawerMiddle == null){
			return;
		}
		boolean performDrawerInAnimation = 
				animate &&
				(mDrawer != null && mDrawer.getVisibility() == View.GONE || mDrawer == null);
		try{
			setDrawer(mHeight);			
		} catch (IllegalStateException e){
			return;
		}
		header.findViewById(R.id.pattern_whole).setVisibility(View.GONE);
		drawerMiddle.setVisibility(View.VISIBLE);
		header.findViewById(R.id.pattern_right).setVisibility(View.VISIBLE);
		header.findViewById(R.id.pattern_left).setVisibility(View.VISIBLE);
		
		if (performDrawerInAnimation){
			animateDrawerIn();
			moveLogoUp(true);
		}else{
			setDrawerVisible();
			moveLogoUp(false);
		}
	}
		

	/**
	 * Only acts on a drawer that is VISIBLE, and restores the header's whole pattern first.
	 * Without animation the drawer is hidden and the logo reset immediately, and an open handle is
	 * still told to close. With animation an open handle closes through its DragView, while a
	 * closed one slides out through animateDrawerOut.
	 */
	private void hideDrawer(boolean animate){
		if (mDrawer != null && mDrawer.getVisibility() == View.VISIBLE){
			View header = mActivity.getHeader();
			View drawerMiddle = header.findViewById(R.id.drawer_middle);
			if (drawerMiddle == null){
				return;
			}
			header.findViewById(R.id.pattern_whole).setVisibility(View.VISIBLE);
			drawerMiddle.setVisibility(View.GONE);
			header.findViewById(R.id.pattern_right).setVisibility(View.GONE);
			header.findViewById(R.id.pattern_left).setVisibility(View.GONE);
			
			if (!animate){
				setDrawerInvisible();
				moveLogoDown(false);
			}
			
			// close it if opened
			if (mDrawerHandle.isDragged()){ 
				mDrawerHandle.hide(animate, true);
				moveLogoDown(animate);
			} else if (animate){
				animateDrawerOut();
				moveLogoDown(true);
			}
		}
	}

	/**
	 * On hardware-accelerated drawers, slides up by the handle height and sets everything GONE
	 * when the slide ends; on other drawers the hide is immediate.
	 */
	private void animateDrawerOut(){
		
		if (GtokApplication.SDK_INT >= 11 && mDrawer.isHardwareAccelerated()){
			TranslateAnimation anim = new TranslateAnimation(
					0, 
					0, 
					0, 
					-mActivity.getResources().getDimension(R.dimen.drawer_handle_height));
			anim.setDuration(ANIM_DURATION_DRAWER_IN_OUT);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
					
				}
				
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				
				
				public void onAnimationEnd(Animation animation) {
					
					setDrawerInvisible();
				}
			});
			mDrawer.startAnimation(anim);	
		}else{
			setDrawerInvisible();
		}
	}

	private void animateDrawerIn(){
		// The drawer is made visible before the slide so the slide-in is drawn; without hardware
		// acceleration it simply appears.
		setDrawerVisible();
		if(GtokApplication.SDK_INT >= 11 && mDrawer.isHardwareAccelerated()){
			TranslateAnimation anim = new TranslateAnimation(
					0, 
					0, 
					-mActivity.getResources().getDimension(R.dimen.drawer_handle_height), 
					0);
			anim.setDuration(ANIM_DURATION_DRAWER_IN_OUT);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			mDrawer.startAnimation(anim);	
		}
		
	}

	/**
	 * Requires createDrawer to have run, as both fields are dereferenced. The dimming view is
	 * removed unless the ribbon is both visible and pulled open, since it is then still needed
	 * behind the ribbon.
	 */
	private void setDrawerInvisible(){
		mDrawerHandle.setVisibility(View.GONE);
		mDrawer.setVisibility(View.GONE);
		boolean shouldRemoveAlphaView = 
				!isRibbonVisible() || 
				(mRibbon == null || 
				!mRibbon.isDragged());
		if (shouldRemoveAlphaView){
			removeAlphaView();
		}
	}
	
	private void setDrawerVisible(){
		mDrawerHandle.setVisibility(View.VISIBLE);
		mDrawer.setVisibility(View.VISIBLE);
	}

	/**
	 * The animated path translates the first visible logo by −sPaddingLogoMove and applies the
	 * real padding when the translation ends; otherwise the padding is set directly. Both paths
	 * end with a bottom padding of twice sPaddingLogoMove.
	 */
	private void moveLogoUp(boolean animate){
		initLogoViews();
		if (animate && GtokApplication.SDK_INT >= 11 && sHeaderLogos[0] != null && sHeaderLogos[0].isHardwareAccelerated()){
			moveLogoAnimate(-sPaddingLogoMove);
		}else{
			moveLogoUp();		
		}
	}
	

	private void moveLogoUp(){
		moveLogo(sPaddingLogoMove);
	}
	
	/**
	 * Counterpart of moveLogoUp: translates by +sPaddingLogoMove, then resets the padding to zero.
	 */
	private void moveLogoDown(boolean animate){
		initLogoViews();
		if (animate && GtokApplication.SDK_INT >= 11 && sHeaderLogos[0] != null && sHeaderLogos[0].isHardwareAccelerated()){
			moveLogoAnimate(sPaddingLogoMove);
		}else{
			moveLogoDown();
		}
	}
	

	private void moveLogoDown(){
		moveLogo(0);
	}
	
	/**
	 * Sets the same bottom padding on all three logos; padding 10 gives 20 px, padding 0 clears
	 * it.
	 */
	private void moveLogo(int padding){
		initLogoViews();
		for (int i=0; i<sHeaderLogos.length; i++){
			sHeaderLogos[i].setPadding(0, 0, 0, padding * 2);
		}
	}
	
	/**
	 * Only the first VISIBLE logo is animated; with none visible, no padding changes.
	 * setFillAfter(false) drops the translation at the end, and the listener applies the final
	 * padding (down for a positive delta, up otherwise) in its place.
	 */
	private void moveLogoAnimate(final int delta){
		initLogoViews();
		View animatedLogo = null;
		for (int i=0; i<sHeaderLogos.length; i++){
			if (sHeaderLogos[i].getVisibility() == View.VISIBLE ){
				animatedLogo = sHeaderLogos[i];
				break;
			}
		}

		if (animatedLogo == null){
			return;
		}
		final View logo = animatedLogo;
		TranslateAnimation moveAnim = new TranslateAnimation(0, 0, 0, delta);
		moveAnim.setFillAfter(false);
		moveAnim.setDuration(ANIM_DURATION_MOVE_LOGO);
		moveAnim.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				if (delta > 0){
					moveLogoDown();
				}else{
					moveLogoUp();
				}
				logo.clearAnimation();
			}
		});

		logo.startAnimation(moveAnim);
	}
	
	/**
	 * Looks the logos up once per instance; index 0 is the logo whose hardware acceleration
	 * decides between the animated and the direct move.
	 */
	private void initLogoViews(){
		if (sHeaderLogos == null){
			sHeaderLogos = new View[3];
			sHeaderLogos[0] = mActivity.findViewById(R.id.logo_header_switch);
			sHeaderLogos[1] = mActivity.findViewById(R.id.logo_header_reconnecting);
			sHeaderLogos[2] = mActivity.findViewById(R.id.logo_header_disconnected);
		}
	}

	/**
	 * Syncs the drawer with the conversation collection and does nothing when there is none: the
	 * drawer is shown when it holds at least one conversation and hidden when it is empty. The
	 * unread counter is rebound on request. An open drawer also resumes its list and is resized.
	 */
	private void setOpenChatsVisibility(boolean changeUnreadCount, boolean animate){
		ConversationCollection convs 	= GtokApplication.getInstance().getConversationCollectionInstance();
		if (convs != null){
			if (convs.size()>0){
				showDrawer(animate);
			}else {
				hideDrawer(animate);
			}
			if (mTotalNumNewMessages != null && changeUnreadCount){
				mTotalNumNewMessages.setConversationCollection(convs, true);
			}
			OpenChatsView openChatsView = mActivity.getOpenChatsView();
			if (openChatsView != null && mDrawerHandle != null && mDrawerHandle.isDragged()){

				openChatsView.onResume();
				
				resizeDrawer();
			}
			
		}
	}

	/**
	 * In portrait the call is ignored while the menu, either drag view or the ribbon show and hide
	 * animations are running; in landscape it always proceeds. The list, or the empty view when
	 * the list is hidden, slides together with the stripe by the options bar height. On opening
	 * the slide ends in real top margins; on closing the margins are reset first and the slide
	 * runs from the offset back to zero. The bar is then detached at the end.
	 */
	private void toggleOptionsMenu(){
		if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
				&& (mIsMenuAnimating 
				|| ((mRibbon != null && mRibbon.isAnimating()))
				|| ((mDrawerHandle != null && mDrawerHandle.isAnimating()))
				|| mIsHidingRibbon
				|| mIsShowingRibbon)){
			return;
		} else {
			prepareOptionsMenuBar();
			
			View 				emptyView 	= mActivity.findViewById(android.R.id.empty);
			ListView			friendList 	= (ListView) mActivity.getExpandableListView();
			final View			stripe 		= mActivity.findViewById(R.id.bg_stripe);
			if (mButtonOptions == null){
				mButtonOptions = (ImageButton) mActivity.findViewById(R.id.button_options);
			}
			
			if (mAvatarOptions == null){
				// The avatar view is taken from the bar only when none is cached;
				// notifyConfigurationChanged clears the cache so a new bar's avatar is picked up
				// here.
				mAvatarOptions = mOptionsMenuBar.getAvatarView();
				try {
					mAvatarOptions.setOwner(GtokApplication.getInstance().getContactListInstance().getHost(), true);
				} catch (Exception e){
					e.printStackTrace();
				}
			}

			TranslateAnimation  trans;
			final View anim = (emptyView.getVisibility() == View.GONE) ? 
								friendList :
								emptyView;
			setListBackgroundOpaque();
			if (!mIsMenuOpen){
				mAvatarOptions.load();
				trans = new TranslateAnimation (
									Animation.ABSOLUTE , 
									0, 
									Animation.ABSOLUTE , 
									0, 
									Animation.ABSOLUTE , 
									0, 
									Animation.ABSOLUTE , 
									mMoreOptionsHeight);
				// Keeps the moved position until onAnimationEnd turns it into margins and clears
				// the animation, which avoids a jump back between the two.
				trans.setFillAfter(true);
				trans.setDuration(ANIM_DURATION_MORE_OPTIONS_HIDE);
				trans.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
						mIsMenuAnimating = true;
					}
					
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					public void onAnimationEnd(Animation animation) {
						setViewsPositionsToShowMenu();
						anim.clearAnimation();
						stripe.clearAnimation();
						mIsMenuAnimating = false;
					}
					
					
				});
				
				TranslateAnimation stripeTrans = new TranslateAnimation (
						Animation.ABSOLUTE , 
						0, 
						Animation.ABSOLUTE , 
						0, 
						Animation.ABSOLUTE , 
						0, 
						Animation.ABSOLUTE , 
						mMoreOptionsHeight);
				stripeTrans.setFillAfter(true);
				stripeTrans.setDuration(ANIM_DURATION_MORE_OPTIONS_HIDE);
				stripe.startAnimation(stripeTrans);

				anim.startAnimation(trans);
				mButtonOptions.setImageDrawable(ThemesHelper.get_ic_friendlist_header_arrow_up());
				// Installs the touch-out handler so a touch below the bar closes the menu.
				setIncerceptOptionsView(true);
				
			} else {
				trans = new TranslateAnimation (
							Animation.ABSOLUTE , 
							0, 
							Animation.ABSOLUTE , 
							0, 
							Animation.ABSOLUTE , 
							mMoreOptionsHeight, 
							Animation.ABSOLUTE , 
							0);
				trans.setFillAfter(true);
				trans.setDuration(ANIM_DURATION_MORE_OPTIONS_HIDE);
				trans.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
						mIsMenuAnimating = true;
					}
					
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					public void onAnimationEnd(Animation animation) {
						
						anim.clearAnimation();
						stripe.clearAnimation();
						mIsMenuAnimating = false;
						
						if (mAvatarOptions != null){
							mAvatarOptions.reset();
						}
						removeOptionsMenu();
					}
				});
				
				// Margins are dropped to zero before the slide back from +mMoreOptionsHeight to 0,
				// so the animation starts from where the views are seen.
				setViewsPositionsToHideMenu();
				
				TranslateAnimation stripeTrans = new TranslateAnimation (
						Animation.ABSOLUTE , 
						0, 
						Animation.ABSOLUTE , 
						0, 
						Animation.ABSOLUTE , 
						mMoreOptionsHeight, 
						Animation.ABSOLUTE , 
						0);
				stripeTrans.setFillAfter(true);
				stripeTrans.setDuration(ANIM_DURATION_MORE_OPTIONS_HIDE);
				
				stripe.startAnimation(stripeTrans);
				anim.startAnimation(trans);
				
				mButtonOptions.setImageDrawable(ThemesHelper.get_ic_friendlist_header_arrow_down());
				setIncerceptOptionsView(false);
			}
			// Flipped before showDrawer and showRibbon run, because both return early while the
			// menu is open; opening therefore hides them and closing shows them again.
			mIsMenuOpen = !mIsMenuOpen;
			if (mActivity.getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE){
				if (mIsMenuOpen){
					hideDrawer(true);
					hideRibbon(true);
				}else{
					showDrawer(true);
					showRibbon(true);
				}
			}
			
		}
		
	}

	/**
	 * In landscape the listener is attached to main_layout, in portrait to layout_move. While on,
	 * an ACTION_DOWN below the header and the bar closes the menu and consumes the event. Example:
	 * header 72 and bar 80 give a threshold of 152, so a touch at y 200 closes the menu and one at
	 * y 100 passes through.
	 */
	private void setIncerceptOptionsView(boolean on){
		boolean isLandscape = mActivity.getResources().getConfiguration().orientation ==
								Configuration.ORIENTATION_LANDSCAPE;
		ResizableRelativeLayout layoutMove = null;
		
		 if (isLandscape){
			 layoutMove = (ResizableRelativeLayout) mActivity.findViewById(R.id.main_layout);
		 }else{
			 layoutMove = (ResizableRelativeLayout) mActivity.findViewById(R.id.layout_move);
		 }
		 layoutMove.setResizableByMargins(true);
		
		if(on){
			layoutMove.setOnInterceptTouchEventListener(new ResizableRelativeLayout.OnInterceptTouchEventListener() {
				
				public boolean onInterceptTouchEvent(MotionEvent e) {
					boolean response = false;
					if (e.getAction() == MotionEvent.ACTION_DOWN && e.getY() > mHeaderHeight+mMoreOptionsHeight){
						FlurryHelper.onOptionsMenuClose("Friendlist", "Touch Out", GtokApplication.currentTheme);
						toggleOptionsMenu();
						response = true;
					}
					return response;
				}
			});
		} else {
			layoutMove.setOnInterceptTouchEventListener(null);
		}
		
	}
	
	/**
	 * Applies the open-menu layout: list and empty view get a top margin of the bar height, and
	 * the stripe sits at that height plus its own top margin. The empty view also gets a negative
	 * bottom padding in landscape, which offsets its margin.
	 */
	private void setViewsPositionsToShowMenu(){
		ExpandableListView	friendList = mActivity.getExpandableListView();
		View 				emptyView = mActivity.findViewById(android.R.id.empty);
		RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams)friendList.getLayoutParams();
		layoutParams.topMargin = mMoreOptionsHeight;
		friendList.setLayoutParams(layoutParams);
		layoutParams = (RelativeLayout.LayoutParams)emptyView.getLayoutParams();
		layoutParams.topMargin = mMoreOptionsHeight;
		emptyView.setLayoutParams(layoutParams);
		emptyView.setPadding(0, 0, 0, mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 
				-mMoreOptionsHeight : 0 );
		
		// Stripe pattern position
		View stripe = mActivity.findViewById(R.id.bg_stripe);
		layoutParams = (RelativeLayout.LayoutParams)stripe.getLayoutParams();
		layoutParams.topMargin = mMoreOptionsHeight +
									mActivity.getResources().getDimensionPixelOffset(R.dimen.friendlist_stripe_margin_top);
		stripe.setLayoutParams(layoutParams);
	}
	
	/**
	 * Applies the closed-menu layout: top margins return to zero and the stripe keeps only its own
	 * margin. The empty view gets the banner height as bottom padding in portrait and none in
	 * landscape.
	 */
	private void setViewsPositionsToHideMenu(){
		ExpandableListView	friendList = mActivity.getExpandableListView();
		View 				emptyView = mActivity.findViewById(android.R.id.empty);
		RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams)friendList.getLayoutParams();
		layoutParams.topMargin = 0;
		friendList.setLayoutParams(layoutParams);
		layoutParams = (RelativeLayout.LayoutParams)emptyView.getLayoutParams();
		layoutParams.topMargin = 0;
		emptyView.setLayoutParams(layoutParams);
		emptyView.setPadding(0, 0, 0, mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 
				0 : mActivity.getResources().getDimensionPixelOffset(R.dimen.banner_height));
		
		// Stripe pattern position
		View stripe = mActivity.findViewById(R.id.bg_stripe);
		layoutParams = (RelativeLayout.LayoutParams)stripe.getLayoutParams();
		layoutParams.topMargin = mActivity.getResources().getDimensionPixelOffset(R.dimen.friendlist_stripe_margin_top);
		stripe.setLayoutParams(layoutParams);
	}
	
	@Override
	public boolean hasToDisappear(DragView dragView) {
		if (dragView == mRibbon && mActivity.isDisconnected()){
			return true;
		}
		if (dragView == mDrawerHandle){
			ConversationCollection convs = GtokApplication.getInstance().getConversationCollectionInstance();
			if (convs != null && convs.size() == 0){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public View[] getDisappearingViews(DragView dragView) {
		// No extra views are handed to either drag view for disappearing.
		return null;
	}
	
	@Override
	public void touchDetected(DragView dragView) { 
		
	}
	
	/**
	 * resizeDrawer runs before showDrawer so the drawer is shown with a height that already counts
	 * the added conversations.
	 */
	public void notifyConversationsAdded(ConversationCollection convs) {
		resizeDrawer();
		showDrawer(true);
	}
	
	/**
	 * A new height rebuilds the drawer and ribbon only when it is not -1, differs from mHeight and
	 * the activity is initialised; the drawer is rebuilt only if it was already created. A build
	 * that throws marks that view as unable to show and hides it without animation. mHeight then
	 * takes the new value in every case, including -1, and the drag views are restored.
	 */
	public void notifyMeasureChange(int newHeight){
		boolean ribbonCanBeShown = true;
		boolean drawerCanBeShown = true;
		if (newHeight != -1 && mHeight!=newHeight && mActivity.isInit()){
			if (mDrawerHandle!= null){
				try{
					setDrawer(newHeight);
				}catch(IllegalStateException e){
					drawerCanBeShown=false;
					hideDrawer(false); //there is not enough space, hide it.
				}
			}
			if(isRibbonAvailable()){
				try{
					setRibbon(newHeight);
				}catch(IllegalStateException e){
					ribbonCanBeShown = false;
					hideRibbon(false);	
				}
			}
		}
		mHeight = newHeight;
		removeUnderlyingRibbonView();
		restoreDragViewsOnMeasureChange(ribbonCanBeShown, drawerCanBeShown);
	}
		
	private void restoreDragViewsOnMeasureChange(boolean ribbonCanBeShown,
			boolean drawerCanBeShown) {
		// Nothing is shown while the options menu is open; both views are hidden without animation
		// instead.
		if (!mIsMenuOpen){// only show them if the menu is not open
			if (ribbonCanBeShown && mRibbon != null){
				((View) mRibbon.getParent()).post(new Runnable() {
					
					public void run() {
						showRibbon(false);						
					}
				});
			}
			if (drawerCanBeShown){
				if (mDrawer != null){
					// Re-registers the drawer's list with the activity and makes it visible before
					// the drawer visibility is synced.
					OpenChatsView openChats = (OpenChatsView) mDrawer.findViewById(R.id.listview_openchats);
					mActivity.setOpenChatsView(openChats);
					openChats.setVisible();
				}
				setOpenChatsVisibility(true, false);
			}
		}else{	// Hide drawer and ribbon
			hideRibbon(false);
			hideDrawer(false);
		}
	}
	
	/**
	 * Re-runs the view lookup and reports whether the ribbon drag view exists in the current
	 * layout.
	 */
	private boolean isRibbonAvailable(){
		setRibbon();
		return mRibbon != null;
	}
	
	/**
	 * Syncs the drawer without animation, shows the ribbon without animation, rebinds the unread
	 * counter, and reloads the avatar if the menu was left open.
	 */
	public void notifyActivityResumed(){		
		setOpenChatsVisibility(true, false);
		showRibbon(false);
		
		ConversationCollection convs 	= GtokApplication.getInstance().getConversationCollectionInstance();
		if (mTotalNumNewMessages != null && convs != null) {
			mTotalNumNewMessages.setConversationCollection(convs, true);
		}
		if (mIsMenuOpen && mAvatarOptions != null){
			mAvatarOptions.load();
		}
	}

	/**
	 * Releases the unread counter, pauses the open chats list and resets the avatar;
	 * notifyActivityResumed binds or loads them again.
	 */
	public void notifyActivityPaused(){
		if (mTotalNumNewMessages != null){
			mTotalNumNewMessages.reset();
		}
		
		if (mActivity.getOpenChatsView() != null){
			mActivity.getOpenChatsView().onPause();
		}
		
		if (mAvatarOptions != null){
			mAvatarOptions.reset();
		}
	}
	
	public void notifyFriendListViewsInit(){	
		
	}
	
	/**
	 * Acts only in portrait and once a height is known, since the drawer and ribbon cannot be laid
	 * out while mHeight is -1.
	 */
	public void notifyFriendListInit(){
		if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
			if (mHeight != -1){
				setOpenChatsVisibility(true, false);
				showRibbon(false);
			}
		}
	}
	public void notifyConversationOpened(){
		// The drawer is hidden without animation when a conversation opens.
		hideDrawer(false);
	}
	
	public void notifyConversationClosed(){
		if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
			// In portrait, closing a conversation syncs the drawer with animation and rebinds the
			// unread counter.
			setOpenChatsVisibility(true, true);
			
		}
	}
	
	public void notifySignInCompleted(){
		if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
			showRibbon(true);
		}
	}


	/**
	 * Runs after the new configuration's views exist, so the options button is looked up again. An
	 * open menu gets its bar re-added, its avatar taken from the bar, the open positions applied
	 * and the touch-out handler set; in portrait the drawer and ribbon are also hidden. A closed
	 * menu gets the closed positions and transparent list backgrounds. The reconnect button is
	 * shown only while disconnected.
	 */
	public void notifyConfigurationChangedFinished(Configuration newConfig) {
		mButtonOptions = (ImageButton) mActivity.findViewById(R.id.button_options);
		
		if (mIsMenuOpen){
			
			prepareOptionsMenuBar();
			mAvatarOptions = mOptionsMenuBar.getAvatarView();
			setViewsPositionsToShowMenu();
			try {
				mAvatarOptions.setOwner(GtokApplication.getInstance().getContactListInstance().getHost(), true);
			} catch (Exception e) {
				e.printStackTrace(); 
			}
	
			mButtonOptions.setImageDrawable(ThemesHelper.get_ic_friendlist_header_arrow_up());
			if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE){
				hideDrawer(false);
				hideRibbon(false);
			}
			setIncerceptOptionsView(true);	
			
		} else {
			
			setViewsPositionsToHideMenu();
			
			mButtonOptions.setImageDrawable(ThemesHelper.get_ic_friendlist_header_arrow_down());
			setIncerceptOptionsView(false);
			
			setListBackgroundTransparent();
		}
		
		// if disconnected, make it appear 
		if (mActivity.isDisconnected()){
			mActivity.findViewById(R.id.button_reconnect).setVisibility(View.VISIBLE);
			
		} else {
			mActivity.findViewById(R.id.button_reconnect).setVisibility(View.INVISIBLE);
		}
	}
	

	/**
	 * Runs before the configuration's views are rebuilt. The avatar is reset and dropped so
	 * toggleOptionsMenu or notifyConfigurationChangedFinished picks up the one in the new bar.
	 * Entering landscape closes the ribbon at once and either keeps the drawer's stacking when it
	 * is open or removes the dimming view.
	 */
	public void notifyConfigurationChanged(Configuration newConfig) {
		// release the avatar view
		if (mAvatarOptions != null){
			mAvatarOptions.reset();
			mAvatarOptions = null;
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& mRibbon != null)
		{
			mRibbon.hide(false);
			
			if (mDrawerHandle != null && mDrawerHandle.isDragged()){
				setDrawerLayoutsIndexes(false);
			}else{
				removeAlphaView();
			}
		}
		
	}
	
	/**
	 * Returns true when the back press was used. An open menu is closed first; in landscape
	 * nothing else is handled; then an open ribbon is closed, then an open drawer.
	 */
	public boolean notifyBackPressed(){
		if (mIsMenuOpen){
			notifySoftwareMenuPressed();
		} else if (mActivity.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE){
				return false;
		} else if (mRibbon != null && mRibbon.isDragged()){
			mRibbon.hide(true);
		} else if (mDrawerHandle != null && mDrawerHandle.isDragged()){
			mDrawerHandle.hide(true);
		} else {
			return false;
		}
		return true;
	}
	
	public void notifyConnected() {
		if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
			showRibbon(true);
		}
	}
	
	public void notifyReconnecting() {
		if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
			showRibbon(true);
		}
	}
	
	public void notifyDisconnected() {
		if (mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
			hideRibbon(true);
		}
	}
	
	/**
	 * The close or open event is reported from the state before the toggle, so it matches what the
	 * toggle will do.
	 */
	public void notifyNativeMenuPressed() {
		if (mIsMenuOpen){
			FlurryHelper.onOptionsMenuClose("Friendlist", "HW Button", GtokApplication.currentTheme);
		} else {
			FlurryHelper.onOptionsMenuOpen("Friendlist", "HW Button", GtokApplication.currentTheme);
		}
		toggleOptionsMenu();
	}
	
	public void notifySoftwareMenuPressed() {
		if (mIsMenuOpen){
			FlurryHelper.onOptionsMenuClose("Friendlist", "Click", GtokApplication.currentTheme);
		} else {
			FlurryHelper.onOptionsMenuOpen("Friendlist", "Click", GtokApplication.currentTheme);
		}
		toggleOptionsMenu();
	}
	
	/**
	 * Does nothing when main_layout already holds a view tagged as the options bar. Otherwise the
	 * bar is created once, detached from any old parent (for example the layout before a
	 * configuration change) and added below the header, to the left of the open chats column if
	 * that exists. The list, empty view and stripe are then raised above the bar so they slide
	 * over it; the drawer, handle and header are raised last.
	 */
	private void prepareOptionsMenuBar(){
		final ViewGroup parent = (ViewGroup) mActivity.findViewById(R.id.main_layout);
		OptionsBarLayout options = (OptionsBarLayout)parent.findViewWithTag(TAG_OPTIONS_BAR);
		if (options == null){
			if (mOptionsMenuBar == null){
				createOptionsMenuBar();
			}
			if (mOptionsMenuBar.getParent() != null){
				((ViewGroup) mOptionsMenuBar.getParent()).removeView(mOptionsMenuBar);
			}
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							 RelativeLayout.LayoutParams.MATCH_PARENT, 
							 mActivity.getResources().getDimensionPixelOffset(R.dimen.friendlist_more_options_height));
			if (mActivity.findViewById(R.id.layout_openchats) != null){
				params.addRule(RelativeLayout.LEFT_OF, R.id.layout_openchats);
			}
			params.addRule(RelativeLayout.BELOW, R.id.header);
			parent.addView(mOptionsMenuBar, params);
			parent.findViewById(android.R.id.list).bringToFront();
			parent.findViewById(android.R.id.empty).bringToFront();
			parent.findViewById(R.id.bg_stripe).bringToFront();
			if (mDrawer != null){
				mDrawer.bringToFront();
				mDrawerHandle.bringToFront();
				parent.findViewById(R.id.header).bringToFront();
			}
		}
	}
	
	/**
	 * The three arrays are matched by index, five entries each: profile (avatar), user config,
	 * themes, settings and logout. Each has its theme icon and the shared button background.
	 * Logout asks for confirmation in a dialog first, and the "no" handler does nothing.
	 */
	private void createOptionsMenuBar(){
		mOptionsMenuBar = new OptionsBarLayout(mActivity);
		mOptionsMenuBar.setTag(TAG_OPTIONS_BAR);
		mOptionsMenuBar.setButtons(
				new Drawable[]{
					ThemesHelper.get_ic_default_avatar(),
					ThemesHelper.get_ic_more_options_automessages(),
					ThemesHelper.get_ic_more_options_themes(),
					ThemesHelper.get_ic_more_options_settings(),
					ThemesHelper.get_ic_more_options_disconnect()
				},
				new Drawable[]{
					ThemesHelper.get_button_more_options(),
					ThemesHelper.get_button_more_options(),
					ThemesHelper.get_button_more_options(),
					ThemesHelper.get_button_more_options(),
					ThemesHelper.get_button_more_options()
				}, 
				new View.OnClickListener[]{
					new View.OnClickListener() {
					
						public void onClick(View v) {
							try {
								mActivity.onContextMenuProfile(
										GtokApplication.getInstance().getContactListInstance().getHost().id);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					},
					new View.OnClickListener() {
						
						public void onClick(View view) {
							mActivity.launchUserConfig();
						}
					},
					new View.OnClickListener() {
						
						public void onClick(View view) {
							boolean hasPluginInstalled = mActivity.changeTheme();
							FlurryHelper.onThemesOptionClick(hasPluginInstalled, GtokApplication.currentTheme);
						}
					},
					new View.OnClickListener() {
						
						public void onClick(View view) {
							FlurryHelper.onSettingsOptionClick(GtokApplication.currentTheme);
							mActivity.launchPreferences();
						}
					},
					new View.OnClickListener() {
						
						public void onClick(View v) {
							SpiralAlertDialog dialog = new SpiralAlertDialog(
									mActivity, 
									R.string.logout, 
									R.string.logout_body, 
									R.string.yes, 
									new View.OnClickListener() {
										public void onClick(View v) {
											FlurryHelper.onLogoutOptionClick(GtokApplication.currentTheme);
											mActivity.performLogout();
										}
									}, 
									R.string.no, 
									new View.OnClickListener() {
										public void onClick(View v){}
									});
							dialog.show();
						}
					}
				},
				ThemesHelper.get_bg_more_options_bar()); //default background

	}
	
	/**
	 * Removal is posted to the bar's parent, and the list backgrounds return to transparent in the
	 * same posted step.
	 */
	private void removeOptionsMenu(){
		if (mOptionsMenuBar != null){
			final ViewGroup optionsBarParent = (ViewGroup) mOptionsMenuBar.getParent();
			if (optionsBarParent != null){
				optionsBarParent.post(new Runnable() {
					
					public void run() {
						optionsBarParent.removeView(mOptionsMenuBar);
						setListBackgroundTransparent();
					}
				});
				
			}
		}
	}
	
	/**
	 * The list backgrounds are made opaque while the panel is present. The panel is inserted at
	 * index 0 of parent_layout, below every sibling, with the ribbon's maximum moving distance as
	 * its height, and only when it has no parent yet.
	 */
	private void addUnderlyingRibbonView(){
		setListBackgroundOpaque();
		if (getUnderlyingView().getParent() == null){
			((RelativeLayout)mActivity.findViewById(R.id.parent_layout))
							.addView(getUnderlyingView(), 
											0, 
											new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mRibbon.getMaxPxMoving()));			
		}
	}
	
	/**
	 * With no parent attached, only the backgrounds are reset. Otherwise the removal and the reset
	 * are posted together to the parent.
	 */
	private void removeUnderlyingRibbonView(){

		final ViewGroup parent = (ViewGroup) getUnderlyingView().getParent();
		if (parent == null){
			setListBackgroundTransparent();
		} else{
			parent.post(new Runnable() {
				
				public void run() {
					parent.removeView(getUnderlyingView());
					setListBackgroundTransparent();
				}
			});
		}
	}
	
	/**
	 * Inflates the panel once and then sets up its rows; later calls return the same view.
	 */
	private View getUnderlyingView(){
		if (mUnderlyingView == null){
			mUnderlyingView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ribbon_content, null);
			setUnderlyingViewForSmallDevices((ViewGroup) mUnderlyingView);
			initializeUnderlyingView();
		}
		return mUnderlyingView;
	}
	
	/**
	 * Masks screenLayout with SCREENLAYOUT_SIZE_MASK to get the size class, and hides the
	 * more_info row on small screens.
	 */
	private void setUnderlyingViewForSmallDevices(ViewGroup underlyingView){
		int screenSize = mActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    	if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL){
    		// small screens hide the second row
    		underlyingView.findViewById(R.id.more_info).setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Chooses between the share row and the rate row. If the stored version equals the running
	 * versionCode, the rate row appears only when more than THRESHOLD_RATE has passed since
	 * LAST_OPEN and the user has not rated. Any mismatch resets the preferences and shows the
	 * share row. Example: same version, last reset 8 days ago (691200000 > 604800000 ms) and RATED
	 * false give the rate row; at 6 days they give the share row.
	 */
	private void initializeUnderlyingView(){
		int lastVersion = mActivity.getSharedPreferences().getInt(LAST_VERSION, -1);
		// Starts at -2 so it differs from the -1 default of a missing LAST_VERSION; if the package
		// lookup fails, the versions never match and the preferences are reset on each build of
		// the panel.
		int actualVersion = -2;
		try {	            
			actualVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException  e) {
		}
		
		// A missing LAST_OPEN defaults to now, so the elapsed time is about zero and the rate row
		// cannot appear from that alone.
		long lastOpen = mActivity.getSharedPreferences().getLong(LAST_OPEN, System.currentTimeMillis());
		boolean rated = mActivity.getSharedPreferences().getBoolean(RATED, true);
		
		if (lastVersion == actualVersion){
			if ((System.currentTimeMillis() - lastOpen) > THRESHOLD_RATE  && !rated){
				showRateRow();
			}else {
				showFBRow();
			}
		} else {
			resetRibbonPrefs();
			showFBRow();
		}
		initializeThemeButtons();
	}
	
	/**
	 * Stores the running versionCode, the current time and RATED false; this starts the
	 * THRESHOLD_RATE countdown toward the rate row. Each value is written in its own edit and
	 * commit.
	 */
	private void resetRibbonPrefs(){
        try {
            int numVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
            mActivity.getSharedPreferences().edit().putInt(LAST_VERSION, numVersion).commit();
		} catch (PackageManager.NameNotFoundException   e) {            	
		}
        mActivity.getSharedPreferences().edit().putLong(LAST_OPEN, System.currentTimeMillis()).commit();
		mActivity.getSharedPreferences().edit().putBoolean(RATED, false).commit();
	}
	
	/**
	 * One of the two share texts is picked at random from a time-seeded generator, and the share
	 * icon is shown. A tap on the row's button starts FacebookShareActivity.
	 */
	private void showFBRow(){
		Random generator = new Random(System.currentTimeMillis());
		
		TextView text = (TextView) mUnderlyingView.findViewById(R.id.text_share);
		text.setText(mActivity.getResources().getString(generator.nextInt(2)==0 ? R.string.ribbon_share_1 : R.string.ribbon_share_2));
		
		ImageView image = (ImageView) mUnderlyingView.findViewById(R.id.icon_share);
		image.setImageResource(R.drawable.gochat_ic_ribbon_facebook);
		
		View rateButton = mUnderlyingView.findViewById(R.id.fb_share);
		rateButton.setOnClickListener( new View.OnClickListener() {

			public void onClick(View v) {

				mActivity.startActivity(new Intent(mActivity, FacebookShareActivity.class));
			
			}
		});
	}
	
	/**
	 * One of the two rate texts is picked at random. A tap opens an ACTION_VIEW intent for the
	 * app's own package details, stores RATED true and switches the panel to the share row.
	 */
	private void showRateRow(){
		Random generator = new Random(System.currentTimeMillis());
		
		TextView text = (TextView) mUnderlyingView.findViewById(R.id.text_share);
		text.setText(mActivity.getResources().getString(generator.nextInt(2)==0 ? R.string.ribbon_rate_1 : R.string.ribbon_rate_2));
		
		ImageView image = (ImageView) mUnderlyingView.findViewById(R.id.icon_share);
		image.setImageResource(R.drawable.gochat_ic_ribbon_rate);
		
		View rateButton = mUnderlyingView.findViewById(R.id.fb_share);
		rateButton.setOnClickListener( new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" 
						+ mActivity.getPackageName()));
				mActivity.startActivity(intent);
				mActivity.getSharedPreferences().edit().putBoolean(RATED, true).commit();
				showFBRow();
			}
		});
	}
	
	private void initializeThemeButtons(){
		// A single listener serves all five theme buttons and dispatches on the clicked view's id
		// to launchTheme with that theme's confirm texts.
		View.OnClickListener themeClickListener = new View.OnClickListener(){
			
			public void onClick(View view){
				if (view.getId() == R.id.view_christmas){
					launchTheme(
							ThemesConstants.XMAS_THEME, 
							R.string.confirm_xmas_theme_title, 
							R.string.confirm_xmas_theme_body,
							R.string.apply_exclamation, 
							R.string.not_now);
				} else if (view.getId() == R.id.view_classic){
					launchTheme(
							ThemesConstants.CLASSIC_THEME, 
							R.string.confirm_classic_theme_title, 
							R.string.confirm_classic_theme_body, 
							R.string.apply_exclamation, 
							R.string.not_now);
				} else if (view.getId() == R.id.view_devil) {
					launchTheme(
							ThemesConstants.ANDROID_DEVIL_THEME, 
							R.string.confirm_devil_theme_title, 
							R.string.confirm_devil_theme_body, 
							R.string.apply_exclamation, 
							R.string.not_now);
				} else if (view.getId() == R.id.view_holo) {
					launchTheme(
							ThemesConstants.HOLO_THEME, 
							R.string.confirm_holo_theme_title, 
							R.string.confirm_holo_theme_body, 
							R.string.apply_exclamation, 
							R.string.not_now);
				} else if (view.getId() == R.id.view_default) {
					launchTheme(
							ThemesConstants.FACEBOOK_THEME, 
							R.string.confirm_default_theme_title, 
							R.string.confirm_default_theme_body, 
							R.string.apply_exclamation, 
							R.string.not_now);
				}
					
			}
		};
		
		View optionButton = mUnderlyingView.findViewById(R.id.view_christmas);
		optionButton.setOnClickListener(themeClickListener);
		// The container of the button for the theme already in use is hidden, so only other themes
		// are offered.
		if (GtokApplication.currentTheme == ThemesConstants.XMAS_THEME){
			((ViewGroup)optionButton.getParent()).setVisibility(View.GONE);
		}
		
		optionButton = mUnderlyingView.findViewById(R.id.view_classic);
		optionButton.setOnClickListener(themeClickListener);
		if (GtokApplication.currentTheme == ThemesConstants.CLASSIC_THEME){
			((ViewGroup)optionButton.getParent()).setVisibility(View.GONE);
		}
		
		
		optionButton = mUnderlyingView.findViewById(R.id.view_devil);
		optionButton.setOnClickListener(themeClickListener);
		if (GtokApplication.currentTheme == ThemesConstants.ANDROID_DEVIL_THEME){
			((ViewGroup)optionButton.getParent()).setVisibility(View.GONE);
		}
		
		optionButton = mUnderlyingView.findViewById(R.id.view_holo);
		optionButton.setOnClickListener(themeClickListener);
		if (GtokApplication.currentTheme == ThemesConstants.HOLO_THEME){
			((ViewGroup)optionButton.getParent()).setVisibility(View.GONE);
		}
		
		optionButton = mUnderlyingView.findViewById(R.id.view_default);
		optionButton.setOnClickListener(themeClickListener);
		// A currentTheme of -1 is treated like the default theme here, so the default option is
		// hidden in that case too.
		if (GtokApplication.currentTheme == ThemesConstants.FACEBOOK_THEME 
				|| GtokApplication.currentTheme == -1){
			((ViewGroup)optionButton.getParent()).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Shows a confirm dialog for applying a theme. If the theme is already current, the texts are
	 * replaced by an "enjoying" message with ok and thanks buttons; the positive handler checks
	 * again and applies the theme only when it differs from the current one, reporting the choice
	 * first.
	 */
	private void launchTheme(
			final int themeType, 
			int title, 
			int body, 
			int ok, 
			int nok)
	{		
    	if (themeType == GtokApplication.currentTheme){
    		title = R.string.enjoying_theme_title;
    		body = R.string.enjoying_theme_body;
    		ok = R.string.ok;
    		nok = R.string.thanks_exclamation;
    	}
    	
		View.OnClickListener positiveClick = new View.OnClickListener() {
			
			public void onClick(View v) {
	        	if (themeType != GtokApplication.currentTheme){
					FlurryHelper.onApplyTheme(themeType);
					mActivity.changeThemeAutomatically(themeType);
	        	}
			}
		}; 
		
		
		View.OnClickListener negativeClick = new View.OnClickListener() {
			
			public void onClick(View v) {
			}
		}; 
		
		SpiralAlertDialog dialog = new SpiralAlertDialog(
                mActivity, 
				title, 
				body,
				ok, 
				positiveClick, 
				nok, 
				negativeClick
				);
		dialog.show();
	}
	
	/**
	 * Reads the first attribute of the GoChatColorsStylesAndWidget styleable as a resource id,
	 * falling back to bg_conversation_brown, and applies it to the list and the empty view. The
	 * TypedArray is recycled after use.
	 */
	private void setListBackgroundOpaque(){
		TypedArray a =  mActivity.obtainStyledAttributes(R.styleable.GoChatColorsStylesAndWidget);
		int bgColor = a.getResourceId(0, R.color.bg_conversation_brown);
		mActivity.getExpandableListView().setBackgroundResource(bgColor);
		mActivity.findViewById(android.R.id.empty).setBackgroundResource(bgColor);
		a.recycle();
	}
	
	/**
	 * Clears both backgrounds; it undoes setListBackgroundOpaque once the options bar or the
	 * underlying ribbon panel is removed.
	 */
	private void setListBackgroundTransparent(){
		mActivity.findViewById(android.R.id.empty).setBackgroundDrawable(null);
		mActivity.getExpandableListView().setBackgroundDrawable(null);
	}
}
