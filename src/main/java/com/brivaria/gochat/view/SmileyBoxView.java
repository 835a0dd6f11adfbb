/*
 * Panel that inflates a grid of smileys, plus a nudge button when the application reports buzz
 * support, and types the chosen smiley's text into a message field. initView picks the layout at
 * construction, the grid and button are wired once on the first finish-inflate or measure, and
 * each measure recomputes how many columns fit the width. The host must call setEditMessageView
 * and setConversationActivity before the user taps, since the click handlers use those references.
 * A one-shot runnable can also be run after the next measure.
 */
package com.brivaria.gochat.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.activity.ConversationActivity;
import com.brivaria.gochat.adapter.SmileysAdapter;

public class SmileyBoxView extends FrameLayout {
	public static final int ANIM_DURATION_SMILEY = 300;
	private ConversationActivity mConversation;
	/**
	 * Run once after the next measure and then cleared; it is set by the two-argument constructor
	 * or by setOnNextMeasureCallback.
	 */
	private Runnable mOnNextMeasureCallback;
	private Context mContext;
	private Resources mResources;
	private View mNudge;
	private GridView mGrid;
	private EditText mEditMessage;
	private boolean mBuzz;

	public SmileyBoxView(Context context, AttributeSet attSet) {
		super(context, attSet);
		// Holds the application context; the inflate calls and the adapter below use it rather
		// than the context passed in.
		mContext = context.getApplicationContext();
		mResources = mContext.getResources();
		initView();
	}

	public SmileyBoxView(Context context, Runnable onMeasureCallback) {
		super(context);
		mContext = context.getApplicationContext();
		mResources = mContext.getResources();
		mOnNextMeasureCallback = onMeasureCallback;
		initView();
	}

	public SmileyBoxView(Context context, AttributeSet attSet, int defStyle) {
		super(context, attSet, defStyle);
		mContext = context.getApplicationContext();
		mResources = mContext.getResources();
		initView();
	}

	private void initView() {
		// Read once here; addSmileyGrid uses the same flag to decide whether a nudge button exists
		// to look up.
		mBuzz = GtokApplication.getInstance().supportsSendBuzz();
		if (mBuzz) {
			inflate(mContext, R.layout.smiley_box_buzz, this);
		} else {
			inflate(mContext, R.layout.smiley_box_no_buzz, this);
		}
	}

	public void setOnNextMeasureCallback(Runnable callback) {
		mOnNextMeasureCallback = callback;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addSmileyGrid();
	}

	public void setEditMessageView(EditText editMessage) {
		mEditMessage = editMessage;
	}

	private void addSmileyGrid() {
		// Both onFinishInflate and every onMeasure call this, so the null check keeps the lookup
		// and listener wiring to one run.
		if (mGrid == null) {
			mGrid = (GridView) findViewById(R.id.smiley_grid);
			setSmileyGrid();
			if (mBuzz) {
				mNudge = findViewById(R.id.nudge_button);
				mNudge.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mConversation.buzzAndSendBuzz();
						mConversation.hideSmileysBox();
					}
				});
			}
		}
	}

	private void setSmileyGrid() {
		mGrid.setAdapter(new SmileysAdapter(mContext));
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The position indexes the smiley map in adapter order, and the text is wrapped in
			// spaces on both sides so it stays apart from neighbouring words.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mEditMessage.append(" ");
				mEditMessage.append(GtokApplication.getInstance().getSmileyMap()
						.getSmileysText(position));
				mEditMessage.append(" ");
			}
		});
	}

	public void setConversationActivity(ConversationActivity conversationActivity) {
		mConversation = conversationActivity;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		addSmileyGrid();

		// The margin counts on both sides. E.g. width 480, margin 8, smiley 32 plus padding 8:
		// (480 - 16) / 40 = 11.6, floored to 11 columns.
		int margin = mResources.getDimensionPixelOffset(R.dimen.smileys_box_margin) * 2;

		double availableSpace = MeasureSpec.getSize(widthMeasureSpec) - margin;

		double smileyWidth = mResources.getDimensionPixelOffset(R.dimen.smileys_width)
				+ mResources.getDimensionPixelOffset(R.dimen.smileys_horizontal_padding);

		int smileysPerRow = (int) Math.floor(availableSpace / smileyWidth);

		mGrid.setNumColumns(smileysPerRow);

		// Run and then cleared, so it fires for one measure only.
		if (mOnNextMeasureCallback != null) {
			mOnNextMeasureCallback.run();
			mOnNextMeasureCallback = null;
		}
	}

}
