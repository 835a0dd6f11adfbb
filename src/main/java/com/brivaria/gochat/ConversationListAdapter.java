package com.brivaria.gochat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.AndroidTools;
import com.brivaria.gochat.tools.JavaTools;
import com.brivaria.gochat.update.MessageUpdate;
import com.brivaria.gochat.view.AvatarView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Displays the list in conversation activity.
 * 
 */
public class ConversationListAdapter extends BaseAdapter implements Observer {

	/********** Objects *****************/

	/**
	 * Reusable span
	 **/
	private static final StyleSpan STYLE_BOLD = new StyleSpan(
			android.graphics.Typeface.BOLD);

	/**
	 * Whether the list uses a top padding view to perform smooth scroll
	 **/
	private static boolean sHasToSmoothScroll = GtokApplication.SDK_INT >= Build.VERSION_CODES.FROYO;

	/** Parent activity **/
	private ConversationActivity mParentActivity;

	/** The main container of this adapter **/
	private ConversationBuffer mBuffer;

	/** A map of the progress bars containing a progress of a file transfer **/
	private HashMap<Long, ProgressBar> mTransferMap;

	/** The context of the application **/
	private Context mParentContext;

	/** Reusable text view returned by getItem **/
	private TextView mText;

	/** The parent list **/
	private ListView mListView;

	/** The real container **/
	private ArrayList<MessageGroup> mMessageList;

	/** Last voice button clicked */
	private ImageButton mLastVoiceButton;

	/** Ids of the audios being downloaded **/
	private ArrayList<String> mLoadingLinks;

	/** An object containing resources **/
	private Resources mResources;

	/** Current playing audio **/
	public String mCurrentAudio;

	/** Android media player **/
	public MediaPlayer mPlayer;

	/** Pending label with a clock icon **/
	private SpannableStringBuilder mStrSpanPending;

	// ////////////objects for smooth scroll
	/** Last height of the list **/
	private int mLastListHeight;

	/** Child of the padding view, its height fills the free space of the list **/
	private View mPaddingViewChild;

	/** Padding view (fake view) - thrick to perform smooth scroll in a list view **/
	private ViewGroup mPaddingView;

	/** Reference to the message observers **/
	private ArrayList<ViewHolder> mObserverTags;

	/************* Constants ***********************/

	private static final int ANIM_DURATION_MESSAGE = 400;

	private static final int ANIM_DURATION_MESSAGE_INCR = 400;

	/** Padding of the date of a photo (when date has two lines) **/
	private static final int PHOTO_PADDING_LONG_DATE = Math
			.round(9 * GtokApplication.getInstance().mScaleDensity);

	/**
	 * Which clip orientation should we use
	 */
	private static final int[] CLIP_ORIENTATIONS = { 0, 1, 0, 0, 1, 0, 1, 0, 1,
			1 };

	/**
	 * The two possible image orientations
	 */
	private static final int[] CLIP_IMGS = {
			R.drawable.gochat_ic_clip_left,
			R.drawable.gochat_ic_clip_right };

	/** Status errors in audio download. -1 -> unexpected error */
	private static final Integer ERROR_DOWNLOAD = -1;

	/** Status errors in audio download. -2 -> audio file not found in server */
	private static final Integer ERROR_NOT_FOUND = -2;

	/** Audio download OK */
	private static final Integer OK = 0;

	private static final int DURATION_SHAKE = 100;

	private static final int NUM_SHAKES_PHOTO_NOT_FOUND = 2;

	/** Timeout for HTTP connections */
	private static final int TIMEOUTSOCKET = 5000;

	/** Timeout for HTTP connections */
	private static final int TIMEOUTCONNECTION = 1000;

	/********** Attributes ************************/

	/** Is the ListView initialized? - regarding smooth scroll **/
	private boolean mIsInit = false;

	/** The last index of an update in the list **/
	private int mUpdatedIndex = -1;

	private int mPaddingViewChildHeight = 5000;

	/** Last position that was updated in the list **/
	private int lastPositionUpdated = -1;

	/**
	 * Builds a ConversationListAdapter
	 * 
	 * @param parentActivity
	 *            parent activity
	 * @param buffer
	 *            The buffer to use
	 * @param list
	 *            The list to use
	 */
	public ConversationListAdapter(ConversationActivity parentActivity,
			ConversationBuffer buffer, ListView list) {
		mLastVoiceButton = null;
		mUpdatedIndex = -1;
		mStrSpanPending = null;
		mLastListHeight = -1;
		mPaddingViewChildHeight = 5000;
		mObserverTags = new ArrayList<ViewHolder>();
		mIsInit = false;
		lastPositionUpdated = -1;
		mBuffer = buffer; // buffer
		// prepare runs before setList, so mListView may still be unset during the first
		// notifyDataSetChanged.
		prepare(); // get ready
		setList(list); // list
		mParentContext = GtokApplication.getInstance(); // context
		mParentActivity = parentActivity;
		mText = new TextView(mParentContext);
		mLoadingLinks = new ArrayList<String>();
		mResources = mParentContext.getResources();

		TypedArray a = parentActivity
				.obtainStyledAttributes(R.styleable.GoChatViews);

		a.recycle();

		mIsInit = true;

		// The padding view exists only when smooth scroll is on, and it always starts 5000 px tall
		// until the first measurement.
		if (sHasToSmoothScroll) {
			mPaddingView = new RelativeLayout(parentActivity);
			mPaddingViewChild = new View(parentActivity);
			mPaddingViewChild.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, mPaddingViewChildHeight));
			mPaddingView.addView(mPaddingViewChild);
		}
	}

	/**
	 * Sets the list for this adapter.
	 * 
	 * @param list
	 *            The list
	 */
	public void setList(ListView list) {
		mListView = list;

		if (sHasToSmoothScroll) {
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Nothing is measured until rows exist and the padding is still positive. Once
					// the padding reaches 0 the scroll listener stops resizing it.
					if (visibleItemCount <= 0 || mPaddingViewChildHeight <= 0
							|| mListView == null) {
						return;
					}

					// When adapter row 0, the padding view, is on screen it is child 0, so
					// measuring starts at child 1. Otherwise every visible child is a message.
					int firstVisible = (firstVisibleItem == 0 ? 1 : 0);

					if (firstVisible < visibleItemCount) {

						int visibleItemsHeight = 0;
						for (int i = firstVisible; i < visibleItemCount; ++i) {

							View v = mListView.getChildAt(i);

							if (v != null) {
								visibleItemsHeight += v.getHeight();
							}
						}

						if (visibleItemCount > 0) {
							// The padding fills whatever the messages leave free, so short
							// conversations sit at the bottom. For example, an 800 px list with
							// 300 px of messages gives 500 px of padding, and a negative result is
							// clamped to 0.
							int newPaddingHeight = mListView.getHeight()
									- visibleItemsHeight;
							if (mPaddingViewChildHeight != newPaddingHeight) {
								if (newPaddingHeight < 0)
									newPaddingHeight = 0;
								mPaddingViewChildHeight = newPaddingHeight;
								final int newHeight = newPaddingHeight;
								// The new height is applied 600 ms later on the posted runnable,
								// not inside the scroll callback.
								GtokApplication.getInstance().postRunnable(
										new Runnable() {
											@Override
											public void run() {
												mPaddingViewChild
														.setLayoutParams(new RelativeLayout.LayoutParams(
																LayoutParams.MATCH_PARENT,
																newHeight));
											}
										}, 600);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Adds a message to the buffer.
	 * 
	 * @param author
	 *            The author of the message
	 * @param message
	 *            The message
	 * @param isQueued
	 *            <code>true</code> if the message is queued
	 * @see ConversationBuffer#addMessage
	 */
	public void addMessage(Person author, String message, boolean isQueued) {
		mBuffer.addMessage(author, message, isQueued);
	}

	/**
	 * Returns if position has context menu
	 * 
	 * @param position
	 *            The position to check
	 * @return <code>true</code> if it has context menu
	 */
	public boolean hasContextMenu(int position) {
		// Only the padding row has no context menu.
		return !sHasToSmoothScroll || position != 0; // return true iff not
														// padding view if smooth scroll is enabled
	}

	/**
	 * Sets a buffer to display.
	 * 
	 * @param buffer
	 *            The buffer to display
	 */
	public void setBuffer(ConversationBuffer buffer) {
		// Observers of the old buffer are removed before the new one is adopted, so no old updates
		// reach the new list.
		stopUpdates();
		mBuffer = buffer;
		prepare();
		notifyDataSetChanged();
	}

	/**
	 * Clears all data of this adapter. And prepares itself again.
	 */
	public void clear() {
		// Only the adapter stops observing here. prepare() then re-registers it on the same buffer
		// with a fresh snapshot.
		mBuffer.stopObserve(this); // stop observing current buffer

		prepare();

		resetPaddingView();

	}

	/**
	 * The padding fills the whole list height until onScroll measures real rows.
	 */
	private void resetPaddingView() {
		if (mListView != null && mPaddingViewChild != null) {
			mPaddingViewChildHeight = mListView.getHeight();
			mPaddingViewChild.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, mPaddingViewChildHeight));
		}
	}

	/**
	 * Prepares this adapter for a work session.
	 */
	private void prepare() {
		if (mBuffer == null) {
			mMessageList = null;
		} else {

			synchronized (mBuffer) {
				// The snapshot copy and the observer registration happen under the same lock, so
				// no append can slip in between them.
				mMessageList = new ArrayList<MessageGroup>(mBuffer);
				mBuffer.startObserve(this);
			}

			// Updates with an index up to the last copied one are already in the snapshot and are
			// ignored by update.
			mUpdatedIndex = mMessageList.size() - 1;
			mIsInit = true;
			notifyDataSetChanged();
		}
	}

	/**
	 * Corrects the position of a view adapting it to have the first view be the
	 * top padding view.
	 * 
	 * @param position
	 * @return
	 */
	private int getFixedPosition(int position) {
		// With padding, adapter position 0 maps to -1, which callers must treat as no message.
		return (sHasToSmoothScroll ? position - 1 : position);
	}

	@Override
	public int getCount() {
		if (mMessageList == null) {
			return 0;
		} else {
			// The padding view takes one extra adapter slot at position 0.
			return sHasToSmoothScroll ? mMessageList.size() + 1 : mMessageList
					.size();
		}
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = 0;

		if (sHasToSmoothScroll) {
			if (position == 0) {
				return viewType;
			}

			position--;
			viewType++;
		}

		if (mMessageList.get(position).containsSpecialData() != 3) { // not an image
			viewType++;
		}

		return viewType;
	}

	@Override
	public Object getItem(int position) {
		int positionFixed = getFixedPosition(position);

		// The padding row has no item.
		if (positionFixed == -1) {
			return null;
		}

		try {
			mText.setText(mMessageList.get(positionFixed).getMessages());
			// The same reusable TextView is returned for every call, so a caller must read it
			// before the next getItem.
			mText.setAutoLinkMask(15);
			Linkify.addLinks(mText, 15);
			return mText;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the text in a position.
	 * 
	 * @param position
	 *            The position in the adapter
	 * @return
	 */
	public String getText(int position) {
		int positionFixed = getFixedPosition(position);
		return mMessageList.get(positionFixed).getMessages();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One extra type exists only for the padding view.
		return sHasToSmoothScroll ? 3 : 2;
	}

	private View getImageDataView(View convertView, MessageGroup msgGroup) {
		if (convertView == null) { // create view and attach it
			LayoutInflater inflator = (LayoutInflater) mParentActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.message_image, null);

			ViewHolder holder = new ViewHolder();

			holder.image = (ImageView) convertView
					.findViewById(R.id.button_image);

			holder.avatar = (AvatarView) convertView
					.findViewById(R.id.avatar);
			((RelativeLayout) holder.avatar.getParent())
					.setBackgroundDrawable(ThemesHelper
							.get_ic_frame_avatar_conversation_message());
			holder.date = (TextView) convertView.findViewById(R.id.date_message);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.clip = (ImageView) convertView.findViewById(R.id.image_clip);
			holder.view = convertView;
			convertView.setTag(holder);
		} else { // view can be reused
			convertView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Sets the image / date data for an image message.
	 * 
	 * @param tag
	 * @param msgGroup
	 * @param dateOffline
	 * @param name
	 * @param author
	 * @param specialType
	 * @param app
	 * @param position
	 */
	private void setImageDataView(final ViewHolder tag, MessageGroup msgGroup,
			final String dateOffline, final String name, final Person author,
			byte specialType, final GtokApplication app, final int position) {
		String id = msgGroup.getSpecialDataId();

		// A missing id is replaced with a fixed placeholder so tag.idLink is never null for image
		// rows.
		if (id == null) {
			id = "error";
		}

		tag.idLink = id;

		final GtokService service = app.mService;

		if (service == null) {
			tag.image.setImageResource(R.drawable.gochat_ic_photo_loading);
		} else {

			final ThumbnailHelper helper = service.getThumbnailHelper();

			helper.setThumbnailDrawable(id, tag.image, msgGroup.getDate(),
					position);
		}

		/**
		 * Set the onclick listener for the image. Clicking on the image
		 * displays it, or shakes it when it is not available.
		 */
		tag.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without the service, or with an id it does not know, the photo cannot be opened,
				// so it shakes instead.
				if (service == null
						|| !service.getThumbnailHelper().isValidId(tag.idLink)) {
					// File was deleted or could not be downloaded. Shake!
					int multiplier = (ThumbnailHelper
							.getRotationAngle(position) >= 0) ? 1 : -1;

					AnimationSet set = new AnimationSet(true);

					final int pivotY = (tag.image.getHeight() / 2);
					final int pivotX = (tag.image.getWidth() / 2);

					for (int i = 0; i < NUM_SHAKES_PHOTO_NOT_FOUND; ++i) {
						RotateAnimation anim = new RotateAnimation(0,
								-20 * multiplier, pivotX, pivotY);
						anim.setDuration(DURATION_SHAKE);
						// Each shake is 100 ms out and 100 ms back: offsets 0 and 100, then 200
						// and 300, about 400 ms in total.
						anim.setStartOffset(i * (2 * DURATION_SHAKE) + 0);
						set.addAnimation(anim);

						anim = new RotateAnimation(0, 20 * multiplier, pivotX,
								pivotY);
						anim.setDuration(DURATION_SHAKE);
						anim.setStartOffset(i * (2 * DURATION_SHAKE)
								+ DURATION_SHAKE);
						set.addAnimation(anim);
					}

					tag.image.startAnimation(set);
				} else {
					mParentActivity.displayImage(tag, position);
				}
			}
		});

		tag.image.setFocusable(false);

		tag.clip
				.setImageResource(CLIP_IMGS[CLIP_ORIENTATIONS[position
						% CLIP_ORIENTATIONS.length]]);
		// The clip padding goes on the side opposite the thumbnail's tilt.
		if (ThumbnailHelper.getRotationAngle(position) > 0) {
			tag.clip.setPadding(0, 0, 24, 0);
		} else {
			tag.clip.setPadding(24, 0, 0, 0);
		}

		if (msgGroup.sendState == 0) { // pending
			tag.date.setText("R Pending...");
			tag.date.setVisibility(View.VISIBLE);
			tag.date.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					app.mConversationDateTextSize);
			tag.date.setVisibility(View.VISIBLE);

			// The pending label is built once and shared by every pending row. The image span
			// covers only the first character, so the leading "R" is drawn as the clock icon.
			if (mStrSpanPending == null) {
				Drawable d = mParentContext.getResources().getDrawable(
						R.drawable.gochat_ic_clock);
				mStrSpanPending = new SpannableStringBuilder();
				mStrSpanPending.append("R Pending...");
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ImageSpan myImage = new ImageSpan(d);
				mStrSpanPending.setSpan(myImage, 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			tag.date.setText(mStrSpanPending, BufferType.SPANNABLE);

		} else {

			String dateString = (msgGroup.getDateString());

			if (dateString == null) {
				tag.date.setVisibility(View.GONE);
			} else {
				tag.date.setText(dateString);
				tag.date.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						app.mConversationDateTextSize);
				tag.date.setVisibility(View.VISIBLE);

				// Dates longer than 10 characters take two lines, so the photo gets extra bottom
				// padding.
				if (dateString.length() > 10) {
					((View) tag.image.getParent()).setPadding(0, 0, 0,
							PHOTO_PADDING_LONG_DATE);
				} else {
					((View) tag.image.getParent()).setPadding(0, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Returns a regular view.
	 * 
	 * @param convertView
	 * @return
	 */
	private View getRegularView(View convertView, MessageGroup msgGroup) {
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) mParentActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.message, null);

			ViewHolder holder = new ViewHolder();

			holder.voice = (ImageButton) convertView
					.findViewById(R.id.button_voice);
			holder.image = (ImageButton) convertView
					.findViewById(R.id.button_image);
			holder.avatar = (AvatarView) convertView
					.findViewById(R.id.avatar);
			((RelativeLayout) holder.avatar.getParent())
					.setBackgroundDrawable(ThemesHelper
							.get_ic_frame_avatar_conversation_message());
			holder.date = (TextView) convertView.findViewById(R.id.date_message);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.file_progress);
			holder.fileRequest = null;
			holder.view = convertView;
			convertView.setTag(holder);
		} else {
			convertView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Sets the required values for a video message.
	 * 
	 * @param tag
	 *            View holder
	 * @param msgGroup
	 *            Message group
	 * @param dateOffline
	 *            Date received for offline messages
	 * @param name
	 *            Name of author
	 * @param specialType
	 *            Type of message
	 * @param app
	 *            Application
	 * @param author
	 *            The author
	 */
	private void setVideoDataView(final ViewHolder tag,
			MessageGroup msgGroup, final String dateOffline, final String name,
			byte specialType, GtokApplication app, final Person author) {
		Log.d("Go!Chat", "Video data");

		final String id = msgGroup.getSpecialDataId();
		if (id != null) {
			tag.idLink = id;
			tag.image.setVisibility(View.GONE);
			tag.voice.setVisibility(View.VISIBLE);

			if (tag.progressBar != null) {
				((ViewGroup) tag.progressBar.getParent())
						.setVisibility(View.GONE);
			}

			if (tag.fileRequest != null) {
				tag.fileRequest.setVisibility(View.GONE);
			}

			tag.voice.setImageResource(R.drawable.gochat_ic_video_black);

			tag.voice.setFocusable(false);
			tag.voice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (id != null) {
						mParentActivity.launchVideoDialog(id);
					}
				}
			});

			final String strMessage = author.isHost() ? new StringBuilder(
					mResources.getString(R.string.you_sent_video)).append(
					dateOffline).toString() : new StringBuilder().append(name)
					.append(" ")
					.append(mResources.getString(R.string.sent_you_video))
					.append(dateOffline).toString();

			setMessageText(strMessage, tag, msgGroup, dateOffline, name,
					specialType, app);
		}
	}

	/**
	 * Sets the voice data of a view.
	 * 
	 * @param tag
	 *            The view holder
	 * @param msgGroup
	 *            The message group
	 * @param dateOffline
	 *            Date for offline messages
	 * @param name
	 *            The name of the sender
	 * @param author
	 *            The author
	 * @param specialType
	 *            Type of message
	 * @param app
	 *            GoChatApp
	 */
	private void setVoiceDataView(final ViewHolder tag,
			MessageGroup msgGroup, final String dateOffline, final String name,
			final Person author, byte specialType, final GtokApplication app) {
		final String id = msgGroup.getSpecialDataId();
		if (id != null) {
			tag.voice.setTag(id);

			// While an audio is downloading, a rebound row keeps its button disabled. The id stays
			// in mLoadingLinks until the download task ends.
			if (mLoadingLinks.contains(id)) {
				tag.voice.setEnabled(false);
			} else {

				tag.voice.setEnabled(true);

				// The pause icon is shown only for the current audio while it is actually playing.
				if (mCurrentAudio != null && mCurrentAudio.equals(id)
						&& mPlayer != null && mPlayer.isPlaying()) {
					tag.voice.setImageDrawable(ThemesHelper.get_ic_audio_pause());
				} else {
					tag.voice.setImageDrawable(ThemesHelper.get_ic_audio_play());
				}
			}

			tag.voice.setVisibility(View.VISIBLE);
			tag.image.setVisibility(View.GONE);

			if (tag.progressBar != null) {
				((ViewGroup) tag.progressBar.getParent())
						.setVisibility(View.GONE);
			}

			if (tag.fileRequest != null) {
				tag.fileRequest.setVisibility(View.GONE);
			}

			tag.voice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click on the current audio toggles pause and play. Any other audio is
					// downloaded first; a cached file is not fetched again.
					if (mCurrentAudio != null && mCurrentAudio.equals(id)) // play
																			// /
																			// stop
																			// audio
					{
						if (mPlayer != null && mPlayer.isPlaying()) {
							mPlayer.pause();
							tag.voice.setImageDrawable(ThemesHelper
									.get_ic_audio_play());
						} else if (mPlayer != null) {
							mPlayer.start();
							tag.voice.setImageDrawable(ThemesHelper
									.get_ic_audio_pause());
						}
					} else {
						DownloadAudio downloadAudio = new DownloadAudio(id,
								tag.voice);
						downloadAudio.execute();
					}

				}
			});

			tag.voice.setFocusable(false);

			final String strMessage = author.isHost() ? new StringBuilder(
					mResources.getString(R.string.you_sent_audio)).append(
					dateOffline).toString() : new StringBuilder().append(name)
					.append(" ")
					.append(mResources.getString(R.string.sent_you_audio))
					.append(dateOffline).toString();

			setMessageText(strMessage, tag, msgGroup, dateOffline, name,
					specialType, app);
		}
	}

	/**
	 * Sets the location data of a view.
	 * 
	 * @param tag
	 *            The tag
	 * @param msgGroup
	 *            The message group
	 * @param stringMessage
	 *            The message
	 * @param dateOffline
	 *            The date
	 * @param author
	 *            The author
	 * @param name
	 *            The name
	 * @param specialType
	 *            The type of special message
	 * @param app
	 *            The application class
	 */
	private void setLocationDataView(final ViewHolder tag,
			MessageGroup msgGroup, final String stringMessage,
			final String dateOffline, final Person author, final String name,
			byte specialType, final GtokApplication app) {

		final int indexLocation = stringMessage.indexOf("http://maps.google.com/?q=");

		// Only messages that start with the maps prefix get the map button. Other type-2 messages
		// leave the holder unchanged.
		if (indexLocation == 0) {
			tag.voice.setTag("LOC");
			tag.voice.setVisibility(View.VISIBLE);
			tag.image.setVisibility(View.GONE);

			if (tag.progressBar != null) {
				((ViewGroup) tag.progressBar.getParent())
						.setVisibility(View.GONE);
			}

			if (tag.fileRequest != null) {
				tag.fileRequest.setVisibility(View.GONE);
			}

			tag.voice.setImageResource(R.drawable.gochat_ic_map);

			// Block -> find the first occurrence of either a space or a line
			// feed
			final int index2 = stringMessage.indexOf('\n');
			final int index3 = stringMessage.indexOf(' ');

			// The link ends at the first space or line feed, or at the end of the text. For
			// example, "…?q=1,2 here" yields "…?q=1,2".
			final int lastIndex;
			if (index2 == -1 && index3 == -1) {
				lastIndex = stringMessage.length(); // the end of the message
			} else if (index2 == -1) {
				lastIndex = index3;
			} else if (index3 == -1) {
				lastIndex = index2;
			} else {
				lastIndex = (index3 < index2 ? index3 : index2);
			}

			final String locationUrl = stringMessage.substring(0, lastIndex);

			tag.voice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The location URI
					Uri locationUri = Uri.parse(locationUrl);

					// Map intent
					Intent locationIntent = new Intent(Intent.ACTION_VIEW)
							.setData(locationUri);

					// Launch map
					mParentActivity.startActivity(locationIntent);
				}
			});

			tag.voice.setFocusable(false);

			final String strMessage = author.isHost() ? new StringBuilder(
					mResources.getString(R.string.you_sent_location)).append(
					dateOffline).toString() : new StringBuilder().append(name)
					.append(" ")
					.append(mResources.getString(R.string.sent_you_location))
					.append(dateOffline).toString();

			setMessageText(strMessage, tag, msgGroup, dateOffline, name,
					specialType, app);
		}
	}

	/**
	 * Sets the file transfer view of the message.
	 * 
	 * @param tag
	 *            The tag
	 * @param view
	 *            The message view
	 * @param msgGroup
	 *            The message group
	 * @param dateOffline
	 *            The date
	 * @param name
	 *            The name
	 * @param author
	 *            The author
	 * @param specialType
	 *            The type of special message
	 * @param app
	 *            The application class
	 */
	private void setFileTransferView(final ViewHolder tag, View view,
			final MessageGroup msgGroup, final String dateOffline,
			final String name, final Person author, byte specialType,
			final GtokApplication app) {

		final String strMessage;

		tag.image.setVisibility(View.GONE);
		tag.voice.setVisibility(View.GONE);

		final FileTransfer file = app.getFileTransferState(msgGroup.idFileTransfer);

		if (file != null) {
			// State 0 shows the progress layout. 1 is a request, 2 is completed, -2 is cancelled,
			// and any other value is an error.
			if (file.state != 0) { // not in progress
				if (tag.progressBar != null) {
					((ViewGroup) tag.progressBar.getParent())
							.setVisibility(View.GONE);
				}

				// The request layout is inflated the first time it is needed and kept in the
				// holder, so a recycled row adds it only once.
				if (tag.fileRequest == null) {
					LayoutInflater inflator = (LayoutInflater) mParentActivity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					ViewGroup fileRequest = (ViewGroup) inflator.inflate(
							R.layout.file_request, null);

					fileRequest.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));

					((LinearLayout) view.findViewById(R.id.layout_message))
							.addView(fileRequest);

					tag.fileRequest = fileRequest;

					// The original labels are kept so a reused row can restore them.
					View accept = fileRequest.findViewById(R.id.button_accept);
					accept.setTag(((Button) accept).getText());
					View cancel = fileRequest.findViewById(R.id.button_cancel);
					cancel.setTag(((Button) cancel).getText());
				}

				tag.fileRequest.setVisibility(View.VISIBLE);

				((TextView) tag.fileRequest.findViewById(R.id.text_file_name))
						.setText(file.fileName);

				View buttonAccept = tag.fileRequest
						.findViewById(R.id.button_accept);
				View buttonCancel = tag.fileRequest
						.findViewById(R.id.button_cancel);

				if (file.state == 1) { // request
					((Button) buttonAccept).setText((CharSequence) buttonAccept.getTag());
					((Button) buttonCancel).setText((CharSequence) buttonCancel.getTag());
					if (author.isHost()) {
						strMessage = "Me:" + dateOffline;
					} else {
						strMessage = new StringBuilder().append(name)
								.append(":").append(dateOffline).toString();
					}

					buttonCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							app.denyFileTransfer(msgGroup.idFileTransfer);
						}
					});

					// Only the receiving side gets an accept button. The sender can only cancel.
					if (!author.isHost()) {

						buttonAccept.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								app.acceptFileTransfer(msgGroup.idFileTransfer);
							}
						});

						buttonAccept.setVisibility(View.VISIBLE);
					} else {
						buttonAccept.setVisibility(View.GONE);
					}

					buttonCancel.setVisibility(View.VISIBLE);

				} else if (file.state == -2) { // cancelled
					final String message = "File transfer ("
						+ file.fileName
						+ ") cancelled. ";

					if (author.isHost()) {
						strMessage = "Me: " + message + dateOffline;
					} else {
						strMessage = new StringBuilder().append(name)
								.append(": ").append(message)
								.append(dateOffline).toString();

					}
					tag.fileRequest.setVisibility(View.GONE);
				} else if (file.state == 2) { // completed
					if (author.isHost()) {
						strMessage = "Me: File transfer completed. "
								+ dateOffline;
					} else {
						strMessage = new StringBuilder().append(name)
								.append(": File transfer completed. ")
								.append(dateOffline).toString();
					}

					buttonAccept.setVisibility(View.VISIBLE);
					buttonCancel.setVisibility(View.VISIBLE);

					((Button) buttonAccept).setText("Open");
					buttonAccept.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AndroidTools.viewFile(file.path + file.fileName,
									mParentActivity);
						}
					});
					((Button) buttonCancel).setText("Share");
					buttonCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AndroidTools.shareFile(file.path + file.fileName,
									mParentActivity);
						}
					});
				} else { // error
					final String message = "File transfer ("
						+ file.fileName
						+ ") could not be completed. ";

					if (author.isHost()) {
						strMessage = "Me: " + message + dateOffline;
					} else {

						strMessage = new StringBuilder().append(name)
								.append(": ").append(message)
								.append(dateOffline).toString();
					}

					tag.fileRequest.setVisibility(View.GONE);
				}
			} else {
				if (tag.fileRequest != null) {
					tag.fileRequest.setVisibility(View.GONE);
				}

				ViewGroup fileProgressParent;

				// The progress layout is also created once per holder and then reused through the
				// bar's parent.
				if (tag.progressBar == null) {
					LayoutInflater inflator = (LayoutInflater) mParentActivity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					fileProgressParent = (ViewGroup) inflator.inflate(
							R.layout.file_progress, null);

					fileProgressParent
							.setLayoutParams(new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT));

					((LinearLayout) view.findViewById(R.id.layout_message))
							.addView(fileProgressParent);

					tag.progressBar = (ProgressBar) fileProgressParent
							.findViewById(R.id.file_progress);
				} else {
					fileProgressParent = (ViewGroup) tag.progressBar
							.getParent();
				}

				fileProgressParent.findViewById(R.id.button_cancel)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								app.denyFileTransfer(msgGroup.idFileTransfer);
							}
						});

				fileProgressParent.setVisibility(View.VISIBLE);

				if (author.isHost()) {
					// The sizes use integer division by 1024, so the label rounds down. For
					// example, 1536 of 4000 bytes shows "1/3 KB".
					strMessage = "Sending file " + file.fileName + " ("
							+ (file.bytesSent / 1024) + "/"
							+ (file.bytesTotal / 1024) + " KB)";
				} else {
					strMessage = "Receiving file " + file.fileName + " ("
							+ (file.bytesSent / 1024) + "/"
							+ (file.bytesTotal / 1024) + " KB)";

				}

				// The percentage is computed in double so the multiply-then-divide keeps its
				// fraction before the cast. For example, 512 of 2048 bytes gives 25.
				tag.progressBar.setProgress((int) ((file.bytesSent * 100) / (file.bytesTotal * 1.0)));

				tag.progressBar.invalidate();

				if (mTransferMap == null) {
					mTransferMap = new HashMap<Long, ProgressBar>();
				}

				// Each transfer id maps to the bar that currently shows it, so
				// updateFileTransferProgress can refresh that bar without rebinding the list.
				mTransferMap.put(msgGroup.idFileTransfer, tag.progressBar);

				ProgressTag progressTag = new ProgressTag();

				progressTag.id = msgGroup.idFileTransfer;
				progressTag.isHost = author.isHost();
				progressTag.message = tag.message;

				// The tag carries the id, the direction and the message view. Progress updates can
				// then rewrite the text, and getView can drop a stale mapping when this holder is
				// reused.
				tag.progressBar.setTag(progressTag);
			}
		} else {
			// Without transfer state for the id, the row shows a finished message and hides both
			// transfer layouts.
			strMessage = "File transfer finished.";

			if (tag.progressBar != null) {
				((ViewGroup) tag.progressBar.getParent())
						.setVisibility(View.GONE);
			}

			if (tag.fileRequest != null) {
				tag.fileRequest.setVisibility(View.GONE);
			}
		}

		setMessageText(strMessage, tag, msgGroup, dateOffline, name,
				specialType, app);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		boolean shouldObserve;
		MessageGroup msgGroup;
		ViewHolder tag;
		byte specialType;

		if (position <= 0 && sHasToSmoothScroll) {
			shouldObserve = false;
			specialType = 1;
			msgGroup = null;
			view = null;
			tag = null;
		} else {
			msgGroup = mMessageList
					.get(getFixedPosition(position));

			specialType = msgGroup.containsSpecialData();

			shouldObserve = convertView == null;

			if (specialType == 3) { // image

				view = getImageDataView(convertView, msgGroup);

			} else {

				view = getRegularView(convertView, msgGroup);

			}

			tag = (ViewHolder) view.getTag(); // get the viewholder

			// A recycled holder is first detached from the buffer so it stops receiving updates
			// for the message it showed before.
			mBuffer.stopObserve(tag); // stop observing - if any - the attached
										// observer

			if (shouldObserve) {
				// Only freshly inflated holders are recorded, so each holder appears once in the
				// list that stopUpdates walks.
				mObserverTags.add(tag);
			}

			// Only the holder of the last row, and only when that row is a regular message,
			// observes the buffer. This lets a message appended to the last group grow in place.
			if (specialType == 1 && position == getCount() - 1) { // last regular message
				mBuffer.startObserve(tag);
			}
		}

		if (sHasToSmoothScroll) {
			int listSize = mListView.getHeight();

			// lastPositionUpdated is the adapter position of the newest appended message. Binding
			// any row at or above the one before it means an append happened, so the list scrolls
			// smoothly to the end once.
			if (position <= (lastPositionUpdated - 1)) {

				final int size = mMessageList.size();

				GtokApplication.getInstance().postRunnable(new Runnable() {
					@Override
					public void run() {
						mListView.smoothScrollToPosition(size);
					}
				}, 0);

				// The scroll request fires once per append, then the marker is cleared.
				lastPositionUpdated = -1;
			} else if (mLastListHeight != listSize) {
				mLastListHeight = listSize;

				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

				GtokApplication.getInstance().postRunnable(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();

						GtokApplication.getInstance().postRunnable(
								new Runnable() {
									@Override
									public void run() {
										mListView
												.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
									}
								}, 0);
					}
				}, 0);

				// The padding child is reset to the full list height after a size change, so the
				// next onScroll recomputes it from real row heights.
				resetPaddingView();
			}

			if (position == 0) {
				return mPaddingView;
			}

			// Past this point the position indexes mMessageList, not the adapter.
			position--;
		}

		if (tag.message != null) {
			tag.message.setTag(position);
		}

		try {
			final Person author = msgGroup.getAuthor();
			final String name = msgGroup.getAuthorName();
			final GtokApplication app = GtokApplication.getInstance();

			view.setBackgroundDrawable(ThemesHelper.get_bg_message());

			// ------------ avatar ---------------
			tag.avatar.setOwner(author); // set avatar photo / initials
			tag.avatar.load(); // load avatar

			// -------- message text view ----------
			if (tag.message != null) {
				tag.message.setFocusable(false);
				tag.message.setClickable(false);
				tag.message.setFocusableInTouchMode(false);
				tag.message.setLinksClickable(false);
			}

			view.setFocusable(false);

			String stringMessage = msgGroup.getMessages();
			String strMessage = null; // null: setMessageText builds the text
										// from the message group

			tag.idLink = null; // Reset the current text link
			final String dateOffline = getDateOfflineString(msgGroup);

			// A recycled holder may still be registered for a transfer it no longer shows. The
			// mapping is removed only when it still points at this very bar, so a newer binding of
			// the same id is kept.
			if (mTransferMap != null
					&& tag.progressBar != null
					&& tag.progressBar.getTag() != null) {
				ProgressTag currentProgressTag = (ProgressTag) tag.progressBar
						.getTag();
				ProgressBar mappedProgress = mTransferMap
						.get(currentProgressTag.id);

				if (mappedProgress != null && mappedProgress == tag.progressBar) {
					mTransferMap.remove(currentProgressTag.id);
				}
			}

			try {
				if (specialType == 1) { // regular message
					setMessageText(strMessage, tag, msgGroup, dateOffline, name,
							specialType, app);
					return view;
				}

				if (GtokApplication.showThumbnails
						&& specialType == 3) { // image
					setImageDataView(tag, msgGroup, dateOffline, name, author,
							specialType, app, position);

					return view;
				}

				if (specialType == 5) { // video
					setVideoDataView(tag, msgGroup, dateOffline,
							name, specialType, app, author);

					return view;
				}

				// ---------- media data -------------
				if (specialType == 4) { // voice
					setVoiceDataView(tag, msgGroup, dateOffline,
							name, author, specialType, app);

					return view;
				}

				if (specialType == 2) { // location
					setLocationDataView(tag, msgGroup, stringMessage,
							dateOffline, author, name, specialType, app);

					return view;
				}

				if (specialType == 6) { // file transfer
					setFileTransferView(tag, view, msgGroup, dateOffline,
							name, author, specialType, app);

					return view;
				}

				setMessageText(strMessage, tag, msgGroup, dateOffline, name,
						specialType, app);
				return view;
			} catch (Exception e) {
				e.printStackTrace();
				// fall back to the plain message text
				setMessageText(null, tag, msgGroup, dateOffline, name,
						specialType, app);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A row that fails to bind is hidden rather than shown half filled.
			view.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Set the text to the text view, if it has a message it is used as the
	 * message else the message is extracted from the message
	 * 
	 * @param strMessage
	 * @param tag
	 * @param msgGroup
	 * @param dateOffline
	 * @param name
	 * @param specialType
	 * @param app
	 */
	private void setMessageText(String strMessage, final ViewHolder tag,
			MessageGroup msgGroup, final String dateOffline, final String name,
			byte specialType, final GtokApplication app) {
		int numBlackChars = 0;

		if (strMessage == null) {
			if (tag.voice != null) {
				tag.voice.setVisibility(View.GONE);
			}

			tag.image.setVisibility(View.GONE);

			if (tag.progressBar != null) {
				((ViewGroup) tag.progressBar.getParent())
						.setVisibility(View.GONE);
			}

			if (tag.fileRequest != null) {
				tag.fileRequest.setVisibility(View.GONE);
			}

			strMessage = new StringBuilder(msgGroup.toString()).append(
					dateOffline).toString();

			// The first name.length()+1 characters of the fallback text are made bold. For
			// example, "Ana" bolds 4 characters.
			numBlackChars = name.length() + 1;
		}

		// Types 7, 9 and 10 show the raw group text with no smileys and no bold.
		if (specialType == 7
				|| specialType == 9
				|| specialType == 10) { // error / info messages
			tag.message.setText(msgGroup.getMessages());
		} else {
			tag.message.setText(strMessage, BufferType.SPANNABLE);
			Spannable smiled = app.getSmileyMap().putSmileys(
					tag.message.getText().toString(), mParentContext);

			// The bold span is the single shared STYLE_BOLD instance.
			if (numBlackChars > 0) {
				smiled.setSpan(STYLE_BOLD, 0, numBlackChars,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			tag.message.setText(smiled);
		}

		if (msgGroup.sendState == 0) { // pending
			tag.message.setTextAppearance(mParentContext,
					R.style.PendingMessage);
			tag.date.setText("R Pending...");
			tag.date.setVisibility(View.VISIBLE);
			tag.date.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					app.mConversationDateTextSize);
			tag.date.setVisibility(View.VISIBLE);

			// The same lazily built label is used here as in the image rows.
			if (mStrSpanPending == null) {
				Drawable d = mParentContext.getResources().getDrawable(
						R.drawable.gochat_ic_clock);
				mStrSpanPending = new SpannableStringBuilder();
				mStrSpanPending.append("R Pending...");
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ImageSpan myImage = new ImageSpan(d);
				mStrSpanPending.setSpan(myImage, 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			tag.date.setText(mStrSpanPending, BufferType.SPANNABLE);

			tag.message.setTextAppearance(mParentContext, R.style.PendingMessage);
			tag.message
					.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							app.mConversationTextSize);

		} else {
			tag.message.setTextAppearance(mParentContext,
					specialType == 7 ? R.style.ErrorText
							: (specialType == 9
									|| specialType == 10 ? R.style.InfoMessage
									: 46));

			String dateString = msgGroup.getDateString();

			if (dateString == null) {
				tag.date.setVisibility(View.GONE);
			} else {
				tag.date.setText(dateString);
				tag.date.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						app.mConversationDateTextSize);
				tag.date.setVisibility(View.VISIBLE);
			}
			
			tag.message.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					app.mConversationTextSize);
					
		}
	}
	

	/**
	 * Messages without a timestamp, or newer than 10 minutes, get no date suffix. Under 12 hours
	 * shows the hour, under 7 days the weekday format, and older the day-month format. For
	 * example, a message 3 hours old gets " [hour] ".
	 */
	private String getDateOfflineString(MessageGroup msgGroup) {
		String dateOffline;

		if (msgGroup.mTimestamp == -1) {
			dateOffline = "";
		} else {
			long diff = System.currentTimeMillis() - msgGroup.mTimestamp;

			if (diff > 10 * 60 * 1000) {
				if (diff < 12L * 60 * 60 * 1000) {
					dateOffline = new StringBuilder(" [").append(
							GtokApplication.dateFormatHour.format(msgGroup.mTimestamp))
							.append("] ").toString();
				} else if (diff < 7L * 24 * 60 * 60 * 1000) {
					dateOffline = new StringBuilder(" [").append(
							GtokApplication.dateFormatHourWeek.format(msgGroup.mTimestamp))
							.append("] ").toString();
				} else {
					dateOffline = new StringBuilder(" [").append(
							GtokApplication.dateFormatHourDayMonth.format(msgGroup.mTimestamp))
							.append("] ").toString();
				}
			} else {
				dateOffline = "";
			}
		}
		return dateOffline;
	}

	/**
	 * Updates the progress bar of the widget displaying file transfer progress.
	 * 
	 * @param idFile
	 */
	public void updateFileTransferProgress(Long idFile) {
		// mTransferMap is created only when a transfer row is first bound, and the bar must still
		// be mapped for a refresh to happen.
		if (mTransferMap == null) {
			return;
		}

		ProgressBar progressBar = mTransferMap.get(idFile);

		if (progressBar != null) {
			ProgressTag tag = (ProgressTag) progressBar.getTag();
			FileTransfer file = GtokApplication.getInstance().getFileTransferState(idFile);

			progressBar.setProgress((int) ((file.bytesSent * 100) / (file.bytesTotal * 1.0)));

			progressBar.invalidate();

			if (tag.isHost) {
				tag.message.setText("Sending file " + file.fileName + " ("
						+ (file.bytesSent / 1024) + "/"
						+ (file.bytesTotal / 1024) + " KB)");
			} else {
				tag.message.setText("Receiving file " + file.fileName + " ("
						+ (file.bytesSent / 1024) + "/"
						+ (file.bytesTotal / 1024) + " KB)");
			}
		}
	}

	/**
	 * Refreshes the views after the state of a file transfer changed.
	 * 
	 * @param idFile
	 */
	public void updateFileTransferState(Long idFile) {
		notifyDataSetChanged();
	}

	/**
	 * Downloads a file from a Go!Share URL.
	 * 
	 * @param id
	 *            Id of the file in the cache
	 * @param dirCache
	 *            Directory of the cache
	 * @param fileURL
	 *            The path (URL) where the file should be downloaded
	 * @param maxCache
	 *            Maximum number of files that can be in the cache.
	 * @return <code>true</code> if the file was downloaded successfully.
	 * @throws FileNotFoundException
	 *             If the file was not found in the server.
	 */
	public boolean downloadFile(String id, String dirCache, String fileURL,
			int maxCache) throws FileNotFoundException {
		boolean result;

		File file = new File(new StringBuilder(dirCache).append(id).toString());

		// The containment check runs before anything touches the disk or the network, so a
		// rejected id never downloads, creates or deletes a file.
		if (!isInCacheDir(file, dirCache)) {
			return false;
		}

		if (file.exists()) {
			result = true; // don't download if exists!
		} else {
			// Older cache entries are pruned to maxCache only when a new file is about to be
			// fetched. A cache hit leaves the cache as it is.
			JavaTools.deleteFirst(dirCache, maxCache);

			HttpResponse response = null;
			DefaultHttpClient httpclient = null;
			// The request URL is fileURL, then id, then ".3gp", while the local file name is just
			// id.
			final String url = new StringBuilder(fileURL).append(id)
					.append(".3gp").toString();

			try { // connect to servers...
				if (!url.equals("")) {
					HttpGet httpget = new HttpGet(url);
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							TIMEOUTCONNECTION);
					HttpConnectionParams.setSoTimeout(httpParameters,
							TIMEOUTSOCKET);
					httpclient = new DefaultHttpClient(
							httpParameters);
					response = httpclient.execute(httpget);
				}

			} catch (IOException e) { // server error
				file.delete();
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
				return false;
			}

			// The whole status line is matched against "200" anywhere in its text. Any other
			// status deletes the local file and is reported as not found, which the caller turns
			// into the expired-audio message.
			if (!response.getStatusLine().toString().matches(".*200.*")) { // file
																			// not
																			// found
																			// in
																			// server
				file.delete();
				httpclient.getConnectionManager().shutdown();
				throw new FileNotFoundException();
			}

			HttpEntity entity = response.getEntity();

			if (entity != null) {
				FileOutputStream fos = null;
				InputStream instream = null;

				try {
					instream = entity.getContent();
					// save file
					fos = new FileOutputStream(new StringBuilder(dirCache)
							.append(id).toString());
					// The body is copied in chunks of at most 5000 bytes. A read of 0 or -1 ends
					// the loop.
					byte[] temp = new byte[5000];
					int numRead = 0;
					int totalRead = 0;

					while (true) {
						numRead = instream.read(temp, 0, 5000);
						if (numRead <= 0) {
							break;
						}

						if (numRead > 0) {
							fos.write(temp, 0, numRead);
							totalRead += numRead;
						}
					}

					fos.close();
					result = true;
				} catch (IOException e) {

					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e1) {
						}
					}

					// A failed copy deletes the partial file, so a later call does not mistake it
					// for a finished download through the exists() check.
					file.delete();
					result = false;
				} finally {
					if (instream != null) {
						try {
							instream.close();
						} catch (IOException e2) {
						}
					}
				}
			} else {
				// A response without a body is treated as a failed download and leaves no file
				// behind.
				file.delete();
				result = false;
			}
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Checks that a file built from a cache directory prefix stays inside that
	 * directory.
	 * 
	 * @param file
	 *            The file
	 * @param dirCache
	 *            Directory of the cache
	 * @return <code>true</code> if the file lies inside the cache directory
	 */
	private static boolean isInCacheDir(File file, String dirCache) {
		try {
			File baseDir;
			// An empty prefix makes the file relative to the working directory, so that directory
			// becomes the base.
			if (dirCache.length() == 0) {
				baseDir = new File(".");
			} else if (dirCache.endsWith(File.separator) || dirCache.endsWith("/")) {
				baseDir = new File(dirCache);
			} else {
				// Without a trailing separator the prefix is a file-name prefix, not a directory.
				// The file lands in the prefix's parent, so the parent is the base. A relative
				// prefix is made absolute first, which keeps getParentFile from returning null for
				// a bare name.
				baseDir = new File(dirCache).getAbsoluteFile().getParentFile();
				if (baseDir == null) {
					return false;
				}
			}
			// The base always ends with a separator before the prefix test, so a sibling directory
			// whose name merely starts the same way does not pass. For example, base "/data/cache"
			// becomes "/data/cache/", and "/data/cache2/x" is rejected.
			String base = baseDir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			// Canonical paths resolve ".." and symbolic links first, so an id such as "../x" that
			// climbs out of the directory yields a path outside the base and returns false.
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Plays an audio from the audio cache.
	 * 
	 * @param id
	 *            The id of the audio
	 * @param voiceButton
	 *            Voice button click
	 */
	private void playAudio(final String id, final ImageButton voiceButton) {

		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		} else {
			// The one player is reused. reset() drops the previous source before a new one is set.
			mPlayer.reset();
			mCurrentAudio = null;
		}

		try {
			mPlayer.setDataSource(new StringBuilder().append(
					GtokApplication.getAudioCacheDir()).append(id).toString());
		} catch (IllegalArgumentException e) {
			Toast.makeText(mParentContext,
					mResources.getString(R.string.error_audio),
					Toast.LENGTH_SHORT).show();
			return;
		} catch (IllegalStateException e) {
			Toast.makeText(mParentContext,
					mResources.getString(R.string.error_audio),
					Toast.LENGTH_SHORT).show();
			return;
		} catch (IOException e) {
			Toast.makeText(mParentContext,
					mResources.getString(R.string.error_audio),
					Toast.LENGTH_SHORT).show();
			return;
		} catch (NoExternalStorageException e) {
			Toast.makeText(mParentContext,
					mResources.getString(R.string.error_audio),
					Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			mPlayer.prepare();
		} catch (IllegalStateException e) {
			Toast.makeText(mParentContext,
					mResources.getString(R.string.error_audio),
					Toast.LENGTH_SHORT).show();
			return;
		} catch (IOException e) {
			Toast.makeText(mParentContext,
					mResources.getString(R.string.error_audio),
					Toast.LENGTH_SHORT).show();
			return;
		}

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// check is play button is from current audio
				if (((String) voiceButton.getTag()).equals(id)) {
					voiceButton.setImageDrawable(ThemesHelper.get_ic_audio_play());
				}
			}
		});

		mPlayer.start();

		// The previously used button returns to the play icon, so only one row shows pause at a
		// time.
		if (mLastVoiceButton != null) {
			mLastVoiceButton.setImageDrawable(ThemesHelper.get_ic_audio_play());
		}

		voiceButton.setImageDrawable(ThemesHelper.get_ic_audio_pause());

		mLastVoiceButton = voiceButton;
		mCurrentAudio = id;

	}

	/**
	 * Tells you if the ListView has initialized data in it.
	 * 
	 * @return <code>true</code> if it is initialized.
	 */
	public boolean isInit() {
		return mIsInit;
	}

	/**
	 * Stops all running updates in this adapter.
	 */
	public void stopUpdates() {

		if (mBuffer != null) {

			// Every holder ever inflated is detached and its avatar reset, and then the adapter
			// itself stops observing.
			for (ViewHolder tag : mObserverTags) {
				tag.avatar.reset();
				mBuffer.stopObserve(tag);
			}

			mBuffer.stopObserve(this);

			lastPositionUpdated = -1;
			mLastListHeight = -1;
			mIsInit = false;
		}
	}

	/**
	 * Called when back button is pressed, or other event raises on screen off.
	 */
	public void onPause() {
		if (mIsInit) {
			stopUpdates();
		}
	}

	/**
	 * Called when recent apps button is pressed (finish), or screen is off.
	 */
	public void onStop() {
		if (mIsInit) {
			stopUpdates();
		}
	}

	/**
	 * Called when back button is pressed, or other event raises on screen off
	 * (Closes the adapter).
	 */
	public void onDestroy() {
		// onStop only stops updates, so destroying an initialized adapter just detaches observers.
		if (mIsInit) {
			onStop();
		}
	}

	/**
	 * Prepares the adapter back again.
	 */
	public void onResume() {
		prepare();
	}

	@Override
	public void update(final Observable observable, final Object data) {
		final MessageUpdate update = (MessageUpdate) data;

		// Only appends (type 0) newer than the last index already shown are taken. Anything else
		// is either already in the snapshot or handled by the observing row.
		if (update.type != 0 || update.index <= mUpdatedIndex) { // only new messages
			return;
		}

		// While the activity animates, the update is retried every 2 seconds instead of changing
		// the list mid-animation.
		if (mParentActivity.isAnimating()) {
			GtokApplication.getInstance().postRunnable(new Runnable() {
				@Override
				public void run() {
					update(observable, data);
				}
			}, 2000);
		} else {
			final int listSize = mMessageList.size();
			mMessageList.add(update.msgGroup);
			mUpdatedIndex = listSize;

			if (sHasToSmoothScroll) {
				// With the padding row the new message's adapter position is one more than its
				// list index. For example, with 4 messages and padding the new one is at position
				// 5.
				lastPositionUpdated = listSize + 1;
			} else {
				lastPositionUpdated = listSize;
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * The view holder to link the view with its attributes.
	 * 
	 */
	public class ViewHolder implements Observer {
		public AvatarView avatar;
		public ImageButton voice;
		public ImageView image;
		public ImageView clip;
		public TextView message;
		public String idLink;
		public TextView date;
		public ProgressBar progressBar;
		public ViewGroup fileRequest;
		public View view;

		@Override
		public void update(final Observable observable, final Object data) {
			final MessageUpdate update = (MessageUpdate) data;
			// Every update reaching this holder marks the buffer's messages as read, including
			// appends that are otherwise ignored here.
			mBuffer.markMessagesAsRead(); // just do a flash update

			// Appends are left to the adapter's own observer. This holder only reacts to changes
			// of its existing message.
			if (update.type == 0 || this.message == null) {
				return;
			}

			if (mParentActivity.isAnimating()) {
				GtokApplication.getInstance().postRunnable(new Runnable() {
					@Override
					public void run() {
						update(observable, data);
					}
				}, 2000);
			} else {
				final MessageGroup msgGroup = update.msgGroup;

				// A plain text group is redrawn in place and the list scrolls by however much the
				// row grew. Other groups need a full rebind.
				if (sHasToSmoothScroll
						&& (msgGroup.specialData == null || msgGroup.specialData == 1)) {
					setMessageText(null, this, msgGroup,
							getDateOfflineString(msgGroup),
							msgGroup.getAuthorName(),
							(byte) 1,
							GtokApplication.getInstance());

					final int height = view.getHeight();

					GtokApplication.getInstance().postRunnable(new Runnable() {
						@Override
						public void run() {
							// The height is read again on a later pass, after the new text has
							// been laid out. For example, a row growing from 120 px to 160 px
							// scrolls the list by 40 px.
							int diff = view.getHeight() - height;
							if (diff > 0) {
								mListView.smoothScrollBy(diff,
										ANIM_DURATION_MESSAGE_INCR);
							}
						}
					}, 0);
				} else {
					notifyDataSetChanged();
				}
			}
		}
	}

	public class ProgressTag {
		public Long id;
		public TextView message;
		public boolean isHost;
	}

	/**
	 * Thread used to download an Audio if needed
	 * 
	 * 
	 */
	private class DownloadAudio extends AsyncTask<Void, Void, Integer> {

		/** Id of audio **/
		private String mId;

		/**
		 * Button used to press play / pause will be disabled until the the bg
		 * is finished
		 **/
		private ImageButton mVoiceButton;

		/**
		 * This thread downloads an audio from Gochat Server
		 * 
		 * @param id
		 * @param voiceButton
		 */
		public DownloadAudio(String id, ImageButton voiceButton) {
			mId = id;
			mVoiceButton = voiceButton;
		}

		@Override
		protected void onPreExecute() {
			// Recording the id first keeps rebinding from re-enabling this button mid-download.
			mLoadingLinks.add(mId); // to stop interface from doing odd things
			mVoiceButton.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer integer;
			try {
				if (downloadFile(mId, GtokApplication.getAudioCacheDir(),
						"http://mediashare.example/s",
						10)) {
					integer = OK;
				} else {
					integer = ERROR_DOWNLOAD;
				}
			} catch (FileNotFoundException e) { // file is not found, it expired,
												// or a very rare error
				integer = ERROR_NOT_FOUND;
			} catch (Exception | OutOfMemoryError e) {
				integer = ERROR_DOWNLOAD;
			}
			return integer;
		}

		protected void onPostExecute(Integer result) {
			mVoiceButton.setEnabled(true); // enable button again

			// The result is always one of the three shared constants, so reference comparison
			// matches them.
			if (result != OK) {
				if (result == ERROR_NOT_FOUND) {
					Toast.makeText(mParentContext,
							mResources.getString(R.string.audio_file_expired),
							Toast.LENGTH_SHORT).show();
				} else if (result == ERROR_DOWNLOAD) { // ERROR_DOWNLOAD
					Toast.makeText(mParentContext,
							mResources.getString(R.string.error_audio_obtain),
							Toast.LENGTH_SHORT).show();
				}

				// The id leaves the loading list on every outcome, so the button becomes usable
				// again.
				mLoadingLinks.remove(mId);
			} else {
				mLoadingLinks.remove(mId);
				playAudio(mId, mVoiceButton);
				super.onPostExecute(result);
			}
		}
	}

}
