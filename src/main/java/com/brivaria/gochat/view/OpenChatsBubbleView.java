/*
 * Popup-style open-chats list that animates itself in and out, or animates its parent when asked.
 * show attaches the adapter through prepare, resumes it as the in-animation starts, and reports
 * how many conversations exist and whether unread messages are pending. hide pauses the adapter
 * only when the out-animation ends. setListHeight sizes the bubble to its rows plus a title area.
 */
package com.brivaria.gochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.adapter.OpenChatsListAdapter;
import com.brivaria.gochat.adapter.OpenChatsListBubbleAdapter;
import com.brivaria.gochat.message.ConversationCollection;
import com.brivaria.gochat.tools.FlurryHelper;
import com.brivaria.gochat.view.textview.TotalNumNewMessagesTextView;

/**
 * Custom view that implements the open conversations list in a bubble.
 */

public class OpenChatsBubbleView extends OpenChatsView {

	private final static int MARGIN_CONTAINER = Math.round(5f * GtokApplication.scaleDensity);
	private Animation mAnimIn;
	private Animation mAnimOut;
	private boolean mAnimateParent;
	private TotalNumNewMessagesTextView mNewMessagesView;
	private Context mContext;

	/**
	 * Constructor
	 * @param context
	 */
	public OpenChatsBubbleView(Context context) {
		super(context);
		mAnimateParent = false;
		mContext = context;
		// Removes the dividers between rows; each constructor repeats these steps.
		setDividerHeight(0);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public OpenChatsBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAnimateParent = false;
		mContext = context;
		setDividerHeight(0);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public OpenChatsBubbleView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mAnimateParent = false;
		mContext = context;
		setDividerHeight(0);
	}

	@Override
	protected OpenChatsListAdapter getOpenChatsListAdapter() {
		return new OpenChatsListBubbleAdapter(mParentContext, this);
	}

	@Override
	public void show() {

		// Runs only when the view is not already visible, so repeated calls neither restart the
		// animation nor log again.
		if (this.getVisibility() != View.VISIBLE) {
			prepare();
			
			// Animations are loaded once and cached, so each listener is attached once.
			if (mAnimIn == null) {
				mAnimIn = AnimationUtils.loadAnimation(mParentContext, R.anim.popup_in);
				mAnimIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// The view becomes visible and its adapter resumes as the animation
						// starts, even when the parent is the view being animated.
						onResume();
						setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {}
				});
			}
			// With mAnimateParent set, the parent must be a View, since it is cast before being
			// animated.
			if (!mAnimateParent) {
				this.startAnimation(mAnimIn);
			} else {
				((View) getParent()).startAnimation(mAnimIn);
			}
			
			GtokApplication application = GtokApplication.getInstance();
			ConversationCollection convCollectionInstance = application.getConversationCollectionInstance();
			int numConvs = 0;
			// With no conversation collection yet, the count reported is 0.
			if (convCollectionInstance == null) {
				numConvs = 0;
			} else {
				numConvs = convCollectionInstance.size();
			}
			
			boolean hasUnreadMessages = false;
			if (mNewMessagesView != null) {
				// Without a new-messages view the unread flag stays false. Example: 3
				// conversations and a badge showing 2 report (3, true, BUBBLE, orientation,
				// theme).
				hasUnreadMessages = mNewMessagesView.getNumMessages() > 0 ? true : false;
			}
			FlurryHelper.onOpenchats(numConvs, hasUnreadMessages, FlurryHelper.ValueOpenchats.BUBBLE, mContext.getResources().getConfiguration().orientation,GtokApplication.currentTheme);
		}
	}

	@Override
	public void hide() {
		
		// The view stays visible during the out-animation. It becomes GONE and pauses only when
		// the animation ends, so a hide in that window starts the animation again.
		if (this.getVisibility() != View.GONE) {
			if (mAnimOut == null) {
				mAnimOut = AnimationUtils.loadAnimation(mParentContext, R.anim.popup_out);
				mAnimOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						setVisibility(View.GONE);
						onPause();
					}
				});
			}
			if (!mAnimateParent) {
				this.startAnimation(mAnimOut);
			} else {
				((View) getParent()).startAnimation(mAnimOut);
			}
		}
	}

	/**
	 * Determines whether to start the animation on view or in its parent.
	 * @param animate
	 */
	public void setAnimateParent(boolean animate) {
		mAnimateParent = animate;
	}

	/**
	 * Needs an adapter already set, for example by prepare. Example: with a 68 px title and 83 px
	 * rows, three conversations give 68 + 3 * 83 = 317 px and an empty list gives 68 + 83 = 151
	 * px.
	 */
	public void setListHeight() {
		ViewGroup.LayoutParams params = getLayoutParams();
		int titleLayoutBubbleHeight = Math.round(GtokApplication.dipToPx(45));
		int LIST_ITEM_HEIGHT = OpenChatsView.LIST_ROW_HEIGHT;

		// An empty list still reserves the height of one row
		params.height = (titleLayoutBubbleHeight
				        + LIST_ITEM_HEIGHT
                        * (getAdapter().getCount() == 0 ? 1 : getAdapter().getCount()));
	}
	
	/**
	 * Sets the view with the total number of unread messages.
	 * @param newMessagesIcon
	 */
	public void setNewMessagesView(TotalNumNewMessagesTextView newMessagesIcon) {
		mNewMessagesView = newMessagesIcon;
	}

}
