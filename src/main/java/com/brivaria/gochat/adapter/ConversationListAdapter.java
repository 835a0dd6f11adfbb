/*
 * Backs a conversation ListView with a copy of a ConversationBuffer's message groups, building one
 * of three row layouts (text, image, file-style) for each group. From FROYO on it also adds a
 * spacer row at position 0 whose height is resized so a short conversation sits at the bottom of
 * the list. The adapter observes the buffer and appends new groups. Each row's ViewHolder
 * separately observes the buffer or the service's upload stream, so it can refresh text, progress
 * and retry controls in place. Observers are attached in prepare and getView and detached through
 * the recycler listener and stopUpdates, so the onPause, onStop and onResume calls must follow the
 * activity lifecycle. Taps on attachments are handed to the parent ConversationActivity, which
 * shows images, video, audio and maps.
 */
package com.brivaria.gochat.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.GtokService;
import com.brivaria.gochat.R;
import com.brivaria.gochat.activity.ConversationActivity;
import com.brivaria.gochat.connection.FileTransfer;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.message.MessageGroup;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.themes.ThemesLoader;
import com.brivaria.gochat.tools.FlurryHelper;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.tools.ThumbnailHelper;
import com.brivaria.gochat.tools.UploadFailedException;
import com.brivaria.gochat.update.MessageUpdate;
import com.brivaria.gochat.update.UploadCompleted;
import com.brivaria.gochat.update.UploadUpdate;
import com.brivaria.gochat.view.FrameAvatarView;
import com.brivaria.gochat.view.RoundProgress;
import com.brivaria.gochat.view.textview.TextViewStyled;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Stores the History messages in an Conversation Activity, used to create the
 * Views.
 */
public class ConversationListAdapter extends BaseAdapter implements Observer {

	/**
	 * Tag stored on a RoundProgress that ties it to a file transfer id, the transfer direction and
	 * the TextView that updateFileTransferProgress rewrites with byte counts.
	 */
	public class ProgressTag {
		public Long id;
		public boolean isHost;
		public TextView message;
	}

	/**
	 * Left and right clip drawables, indexed by the values in CLIP_ORIENTATIONS. The array is
	 * static but is rebuilt by every constructor call, so it follows the theme current at that
	 * time.
	 */
	private static Drawable[] CLIP_IMGS;
	private static final int DURATION_SHAKE = 100;
	// Static IDs
	private static final String TAG = GtokApplication
			.getDebugTag(ConversationListAdapter.class);
	private static final boolean ANIMATE_THUMBNAIL_ROTATION_AFTER_UPLOAD = false;
	/**
	 * Chooses a clip drawable for each row by position modulo 10: 0 picks CLIP_IMGS[0] and 1 picks
	 * CLIP_IMGS[1]. For example, position 11 maps to entry 1, which is the second drawable.
	 */
	private static final int[] CLIP_ORIENTATIONS = new int[] { 0, 1, 0, 0, 1,
			0, 1, 0, 1, 1 };
	private static final int ANIM_DURATION_MESSAGE = 400;
	private static final int ANIM_DURATION_ROTATE_IMAGE = 300;
	private static final int ANIM_DURATION_FADE_OUT_PROGRESSBAR = 300;
	private static final int NUM_SHAKES_PHOTO_NOT_FOUND = 2;
	private static final int ANIM_DURATION_MESSAGE_INCR = 400;
	/**
	 * Result codes of DownloadAudio. doInBackground returns these exact objects, which is why the
	 * reference comparisons in onPostExecute match them.
	 */
	private static final Integer ERROR_DOWNLOAD = -1;
	private static final Integer ERROR_NOT_FOUND = -2;
	private static final Integer OK = 0;
	private static final int PHOTO_PADDING_LONG_DATE = Math
			.round(GtokApplication.scaleDensity * 9.0f);

	/**
	 * URLs of audio downloads in progress. The list is static, so all adapter instances share it.
	 * A URL is added in onPreExecute and removed in onPostExecute on both the success and the
	 * failure path.
	 */
	private static final ArrayList<String> mLoadingLinks = new ArrayList<String>();

	/**
	 * True from FROYO on. It turns on the spacer row at position 0, the shift by one in every
	 * position-to-index mapping, and the smooth-scroll handling in getView and the holders.
	 */
	private static boolean sHasToSmoothScroll;

	static {
		sHasToSmoothScroll = GtokApplication.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Set by the constructor and by prepare, and cleared by stopUpdates. It guards onPause, onStop
	 * and onDestroy, so stopUpdates does its work only once after each prepare.
	 */
	private boolean mIsInit;
	/**
	 * Adapter position of the most recently appended group, set by processMessageUpdate. When
	 * getView binds a row at or above lastPositionUpdated - 1, it posts a scroll to the end and
	 * resets this field to -1.
	 */
	private int lastPositionUpdated;

	private ConversationBuffer mBuffer;
	private Context mParentContext;
	private ConversationActivity mParentActivity;
	/**
	 * Copy of the buffer taken in prepare. After that, new groups reach it only through
	 * processMessageUpdate, so it holds exactly what the ListView was last notified about.
	 */
	private ArrayList<MessageGroup> mMessageList;
	/**
	 * Every holder created by getView. stopUpdates uses it to detach each holder from the buffer
	 * and from upload observation. Only onDestroy empties it.
	 */
	private ArrayList<ViewHolder> mObserverTags;
	private TextView mText;
	/**
	 * Maps a file transfer id to the progress bar that shows it. It is read only when non-null.
	 */
	private HashMap<Long, RoundProgress> mTransferMap;
	private ListView mListView;
	private ViewGroup mPaddingView;
	private View mPaddingViewChild;
	/**
	 * Current height of the spacer's child view. It starts at 5000 px until onScroll measures the
	 * rows, and resetPaddingView sets it back to the list height.
	 */
	private int mPaddingViewChildHeight;
	/**
	 * Index of the last group already in mMessageList. Adapter-level updates with an index at or
	 * below this are ignored, so a group delivered twice is appended only once.
	 */
	private int mUpdatedIndex;
	private Resources mResources;
	/**
	 * List height seen by the previous getView call. A change triggers the transcript-scroll and
	 * spacer reset path, and the value -1 forces that path on the first bind after stopUpdates.
	 */
	private int mLastListHeight;

	public ConversationListAdapter(ConversationActivity parentActivity,
			ConversationBuffer buffer, ListView list) {

		mPaddingViewChildHeight = 5000;
		mUpdatedIndex = -1;
		mLastListHeight = -1;
		mObserverTags = new ArrayList<ViewHolder>();
		mIsInit = false;
		lastPositionUpdated = -1;

		mBuffer = buffer;
		// prepare copies the buffer and registers this adapter as its observer before setList
		// installs the recycler and scroll listeners on the ListView.
		prepare();
		setList(list);
		// The application context supplies resources, text styles and toasts. The activity is used
		// for inflating layouts and for creating the spacer views.
		mParentContext = GtokApplication.getInstance();
		mParentActivity = parentActivity;
		mText = new TextViewStyled(mParentContext);
		mResources = mParentContext.getResources();
		mIsInit = true;

		// The spacer is a RelativeLayout holding a single child view whose height is the only
		// thing resized. getView returns mPaddingView itself for position 0.
		if (sHasToSmoothScroll) {
			mPaddingView = new RelativeLayout(parentActivity);
			mPaddingViewChild = new View(parentActivity);
			mPaddingViewChild.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, mPaddingViewChildHeight));
			mPaddingView.addView(mPaddingViewChild);
		}

		CLIP_IMGS = new Drawable[] { ThemesHelper.get_ic_clip_left(),
				ThemesHelper.get_ic_clip_right() };

	}

	/**
	 * Installs a recycler listener that detaches a row's observers when the row is scrapped. When
	 * the spacer is in use, it also installs a scroll listener that resizes the spacer.
	 */
	public void setList(ListView list) {
		mListView = list;
		mListView.setRecyclerListener(new ConversationRecyclerListener());
		if (sHasToSmoothScroll) {
			mListView
					.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {

							// The spacer height is the list height minus the heights of the
							// visible message rows. For example, with an 800 px list showing the
							// spacer and two 150 px rows, the result is 800 - 300 = 500 px, which
							// keeps those rows at the bottom. The value is clamped to 0 once the
							// rows fill the list. After the height reaches 0, the outer check
							// skips resizing until resetPaddingView restores a positive height.
							if (visibleItemCount > 0) {
								int totalHeight = 0;
								if (mPaddingViewChildHeight > 0
										&& mListView != null) {
									// When the spacer is the first visible item it is child 0, so
									// counting starts at child 1 to leave the spacer's own height
									// out of the sum.
									int first = firstVisibleItem == 0 ? 1 : 0;
									if (first < visibleItemCount) {
										for (int i = first; i < visibleItemCount; i++) {
											View v = mListView.getChildAt(i);
											if (v != null) {
												totalHeight += v.getHeight();
											}
										}

										int newHeight = mListView.getHeight()
												- totalHeight;
										// The comparison uses the unclamped value, but the stored
										// value is the clamped one. Because of that, a repeated
										// negative result still passes this check.
										if (mPaddingViewChildHeight != newHeight) {
											if (newHeight < 0) {
												newHeight = 0;
											}
											mPaddingViewChildHeight = newHeight;
											final int newHeightFinal = newHeight;

											// mPaddingViewChildHeight is updated at once, but the
											// new layout params are applied 600 ms later through a
											// posted runnable. Scroll callbacks in between that
											// compute the same height therefore post nothing more.
											GtokApplication.getInstance()
													.postRunnable(
															new Runnable() {

																@Override
																public void run() {
																	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
																			LayoutParams.MATCH_PARENT,
																			newHeightFinal);
																	mPaddingViewChild
																			.setLayoutParams(params);
																}
															}, 600);
										}
									}
								}
							}
						}

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
						}
					});
		}
	}

	/**
	 * Add new message to the list
	 * 
	 * @param author
	 *            {@link Person} that sent the message
	 * @param message
	 *            Text body
	 */
	public void addMessage(Person author, String message, byte sendStatus) {
		// Only forwards the message to the buffer. The list itself changes later, when the buffer
		// notifies this adapter with a new-message-group update.
		mBuffer.addMessage(author, message, sendStatus);
	}

	/**
	 * False only for the spacer row at position 0. Every message row offers a context menu.
	 */
	public boolean hasContextMenu(int position) {
		return !sHasToSmoothScroll || position != 0;
	}

	/**
	 * stopUpdates detaches the old buffer's observers before prepare copies and observes the new
	 * buffer.
	 */
	public void setBuffer(ConversationBuffer buffer) {
		stopUpdates();
		mBuffer = buffer;
		prepare();
		notifyDataSetChanged();
	}

	/**
	 * Detaches the adapter, and then prepare registers it again with a fresh copy of the buffer.
	 * Finally the spacer is set back to the full list height.
	 */
	public void clear() {
		mBuffer.stopObserve(this);
		prepare();
		resetPaddingView();
	}

	/**
	 * Gives the spacer the whole list height so that the next onScroll measures downward from a
	 * positive value, because onScroll stops resizing once the height is 0.
	 */
	private void resetPaddingView() {
		if (mListView != null && mPaddingViewChild != null) {
			mPaddingViewChildHeight = mListView.getHeight();
			mPaddingViewChild.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, mPaddingViewChildHeight));
		}
	}

	/**
	 * The copy and the registration happen while holding the buffer's lock. A writer that also
	 * locks the buffer therefore cannot add a group between the two steps. A null buffer leaves
	 * the list null, and getCount then returns 0.
	 */
	private void prepare() {
		if (mBuffer != null) {
			synchronized (mBuffer) {
				mMessageList = new ArrayList<MessageGroup>(mBuffer);
				mBuffer.startObserve(this);
			}
			// Marks every copied group as already applied. For example, 5 copied groups give 4, so
			// only updates with index 5 or higher are appended.
			mUpdatedIndex = mMessageList.size() - 1;
			mIsInit = true;
			notifyDataSetChanged();
		} else {
			mMessageList = null;
		}
	}

	/**
	 * Maps an adapter position to a message index. With the spacer, position 0 becomes -1, which
	 * getItem turns into null.
	 */
	private int getFixedPosition(int position) {
		if (sHasToSmoothScroll) {
			// Skip the padding view placed at the top of the list
			return position - 1;
		} else {
			return position;
		}
	}

	@Override
	public int getCount() {
		// For example, 3 groups give 4 rows with the spacer and 3 rows without it.
		if (mMessageList == null) {
			return 0;
		} else {
			if (sHasToSmoothScroll) {
				return mMessageList.size() + 1;
			} else {
				return mMessageList.size();
			}
		}
	}

	/**
	 * Types must stay within [0, getViewTypeCount()). With the spacer: 0 = spacer, 1 = regular, 2
	 * = photo, 3 = file-style layout. Without it: 0 = regular, 1 = photo, 2 = file-style. Note
	 * that special types 6 and 7 map to the regular type here, matching the regular layout getView
	 * inflates for them.
	 */
	@Override
	public int getItemViewType(int position) {
		int baseValue = 0;
		if (sHasToSmoothScroll) {
			if (position == 0) {
				return baseValue;
			}
			position--;
			baseValue++;
		}
		// Positions past the end of the list fall back to the regular type for the current mode.
		if (position < mMessageList.size()) {
			byte specialType = mMessageList.get(position)
					.containsSpecialData();
			if (specialType == MessageGroup.IMAGE_DATA) {
				return baseValue + 1;
			}
			// Any special type other than image, no special data, file transfer or error message
			// gets the file-style type. This mirrors the branch in getView that calls
			// getFileDataView.
			if (specialType != MessageGroup.NO_SPECIAL_DATA && specialType != MessageGroup.FILE_TRANSFER && specialType != MessageGroup.ERROR_MESSAGE) {
				return baseValue + 2;
			}
		}
		return baseValue;
	}

	@Override
	public Object getItem(int position) {
		int fixedPosition = getFixedPosition(position);
		return fixedPosition == -1 ? null : mMessageList.get(fixedPosition);
	}

	/**
	 * Returns the group's raw message string for an adapter position, after removing the spacer
	 * shift.
	 */
	public String getText(int position) {
		return mMessageList.get(getFixedPosition(position)).getMessages();
	}

	@Override
	public long getItemId(int position) {
		// The id is just the adapter position.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must stay in step with getItemViewType, so that the ListView hands getView only recycled
		// rows of the same layout.
		if (sHasToSmoothScroll) {
			return 4;
		} else {
			return 3;
		}
	}

	private View getImageDataView(View parentView) {
		return getDataView(parentView, R.layout.message_image);
	}

	private View getFileDataView(View parentView) {
		return getDataView(parentView, R.layout.message_file);
	}

	/**
	 * For a new row, inflates the layout and caches its child views in a ViewHolder stored as the
	 * view's tag, with the progress bar's maximum set to 100 for percentages. A recycled view
	 * keeps its holder and is made visible again, because getView hides rows whose binding threw.
	 */
	private View getDataView(View parentView, int xmlLayout) {
		View dataView;
		if (parentView == null) {
			LayoutInflater inflator = (LayoutInflater) mParentActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dataView = inflator.inflate(xmlLayout, null);
			ViewHolder tag = new ViewHolder();
			tag.image = (ImageView) dataView.findViewById(R.id.button_image);
			tag.avatar = (FrameAvatarView) dataView
					.findViewById(R.id.frame_avatar_view);
			setAvatarSize(tag.avatar);
			tag.date = (TextView) dataView.findViewById(R.id.date_message);
			tag.dateLayout = (RelativeLayout) dataView
					.findViewById(R.id.layout_date);
			tag.clip = (ImageView) dataView.findViewById(R.id.image_clip);
			tag.message = (TextView) dataView.findViewById(R.id.message);
			tag.progressBar = (RoundProgress) dataView
					.findViewById(R.id.progress_upload);
			tag.progressBar.setMax(100);
			tag.retry = (ImageButton) dataView.findViewById(R.id.button_retry);
			tag.notFoundImage = (ImageView) dataView
					.findViewById(R.id.image_not_found);
			tag.errorBadge = (ImageView) dataView
					.findViewById(R.id.image_alert);
			tag.view = dataView;
			tag.uploadId = null;
			dataView.setTag(tag);
		} else {
			dataView = parentView;
			dataView.setVisibility(View.VISIBLE);
		}
		return dataView;
	}

	/**
	 * Without a running service, shows the loading placeholder. Otherwise ThumbnailHelper fills
	 * tag.image from the group's URL or upload id, using notFoundImage as the fallback view. Taps
	 * are ignored while the file is uploading. A tap shakes the image when there is no service or
	 * no valid URL, and otherwise passes the holder and position to the activity's full-screen
	 * viewer.
	 */
	private void setImageDataView(final ViewHolder tag,
			final MessageGroup msgGroup, String message, final Person initiator,
			final byte type, final GtokApplication context, final int position) {

		// Show the clip image
		tag.clip.setVisibility(View.VISIBLE);

		// ---- Display THUMBNAIL or preview
		final GtokService gtokService = context.mService;
		if (gtokService == null) {
			tag.image
					.setImageDrawable(ThemesHelper.get_ic_conversation_image_loading());
		} else {
			ThumbnailHelper thumbHelper = gtokService.getThumbnailHelper();
			thumbHelper.setThumbnailDrawable(msgGroup.getSpecialDataURL(),
					msgGroup.uploadId, tag.image, position, true,
					tag.notFoundImage);
		}
		// ---- Picture clicked
		tag.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ---- Ignore clicks on an image that is being uploaded right now
				if (!msgGroup.isUploadingFile()) {

					tag.linkId = msgGroup.getSpecialDataURL();

					// ---- Can't download the thumbnail nor show it
					if (gtokService == null || tag.linkId == null
							|| !GoChatShareTools.isValidUrl(tag.linkId)) {
						// Shake the image to tell the user it can't be opened
						final int YPIVOT = tag.image.getHeight() / 2;
						final int XPIVOT = tag.image.getWidth() / 2;
						// Gives 1 for a non-negative rotation angle and -1 otherwise, so the first
						// swing mirrors the tilt of the thumbnail.
						int rotationAngle = ThumbnailHelper
								.getRotationAngle(position) >= 0 ? 1 : -1;
						AnimationSet testAnimation = new AnimationSet(true);

						for (int i = 0; i < NUM_SHAKES_PHOTO_NOT_FOUND; i++) {
							RotateAnimation shakeLeft = new RotateAnimation(0,
									-20 * rotationAngle, XPIVOT, YPIVOT);
							shakeLeft.setDuration(DURATION_SHAKE);
							shakeLeft.setStartOffset(i * (DURATION_SHAKE * 2)
									+ 0);
							testAnimation.addAnimation(shakeLeft);

							RotateAnimation shakeRight = new RotateAnimation(0,
									20 * rotationAngle, XPIVOT, YPIVOT);
							shakeRight.setDuration(DURATION_SHAKE);
							shakeRight.setStartOffset(i
									* (DURATION_SHAKE * 2) + DURATION_SHAKE);
							testAnimation.addAnimation(shakeRight);
						}
						tag.image.startAnimation(testAnimation);

					}
					// ---- The image is available: show it in fullscreen.
					else {
						mParentActivity.displayImage(tag, position);
					}
				}
			}
		});

		tag.image.setFocusable(false);

		// ---- Clip image, padded on the side the thumbnail is rotated to
		tag.clip.setImageDrawable(CLIP_IMGS[CLIP_ORIENTATIONS[position
				% CLIP_ORIENTATIONS.length]]);
		// Adds 24 px of padding to the right when the thumbnail's rotation is positive and to the
		// left otherwise.
		if (ThumbnailHelper.getRotationAngle(position) > 0) {
			tag.clip.setPadding(0, 0, 24, 0);
		} else {
			tag.clip.setPadding(24, 0, 0, 0);
		}
	}

	/**
	 * Caches only the text-row views. The image, progress and retry fields stay null, which is why
	 * shared code checks tag.message and tag.progressBar before using them.
	 */
	private View getRegularView(View parentView, MessageGroup msgGroup) {
		View regularView;
		if (parentView == null) {
			LayoutInflater inflator = (LayoutInflater) mParentActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			regularView = inflator.inflate(R.layout.message, null);
			ViewHolder messageTag = new ViewHolder();
			messageTag.avatar = (FrameAvatarView) regularView
					.findViewById(R.id.frame_avatar_view);
			setAvatarSize(messageTag.avatar);
			messageTag.date = (TextView) regularView
					.findViewById(R.id.date_message);
			messageTag.dateLayout = (RelativeLayout) regularView
					.findViewById(R.id.layout_date);
			messageTag.message = (TextView) regularView
					.findViewById(R.id.message);
			messageTag.errorBadge = (ImageView) regularView
					.findViewById(R.id.image_alert);
			messageTag.view = regularView;
			regularView.setTag(messageTag);
		} else {
			regularView = parentView;
			regularView.setVisibility(View.VISIBLE);
		}
		return regularView;
	}

	/**
	 * Shows the normal video icon while uploading or when the URL is valid, and the not-found icon
	 * otherwise. Since && binds tighter than ||, the URL check applies only when the group is not
	 * uploading. A tap opens the video dialog only when no upload is running and the URL is valid.
	 */
	private void setVideoDataView(final ViewHolder tag,
			final MessageGroup msgGroup, String message, byte type,
			GtokApplication context, Person initiator) {

		tag.image.setVisibility(View.VISIBLE);
		String msg = msgGroup.getSpecialDataURL();
		if (msgGroup.isUploadingFile() || msg != null
				&& GoChatShareTools.isValidUrl(msg)) {
			tag.image
					.setImageDrawable(ThemesHelper.get_ic_conversation_video());
		} else {
			tag.image
					.setImageDrawable(ThemesHelper.get_ic_conversation_video_not_found());
		}
		tag.image.setFocusable(false);
		tag.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (msgGroup.isUploadingFile()) {
					return;
				}
				tag.linkId = msgGroup.getSpecialDataURL();
				if (tag.linkId != null
						&& GoChatShareTools.isValidUrl(tag.linkId)) {
					mParentActivity.launchVideoDialog(tag.linkId);
				}
			}
		});
	}

	/**
	 * Picks the cassette icon with the same upload-or-valid-URL rule as video. A tap hides the
	 * keyboard and then starts a new DownloadAudio for the group's URL and author id, one task per
	 * tap.
	 */
	private void setVoiceDataView(final ViewHolder tag,
			final MessageGroup msgGroup, String message,
			final Person initiator, final byte type,
			final GtokApplication context) {

		String msg = msgGroup.getSpecialDataURL();
		if (msgGroup.isUploadingFile() || msg != null
				&& GoChatShareTools.isValidUrl(msg)) {
			tag.image
					.setImageDrawable(ThemesHelper.get_ic_conversation_audio_cassette());
		} else {
			tag.image
					.setImageDrawable(ThemesHelper.get_ic_conversation_audio_cassette_not_found());
		}

		tag.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mParentActivity.hideSoftwareInputKeyboard();
				String msg = msgGroup.getSpecialDataURL();
				if (msg != null && GoChatShareTools.isValidUrl(msg)) {
					DownloadAudio download = new DownloadAudio(msg,
							msgGroup.getAuthor().id);
					download.execute();
				}
			}
		});
		tag.image.setFocusable(false);

	}

	/**
	 * For groups written by the conversation's receiver, the avatar is placed at the left, the
	 * date bubble at the right, and the text to the right of the avatar, left-aligned. All other
	 * groups get the mirror image of that layout. The value -1 passed to addRule is
	 * RelativeLayout.TRUE. The date sits below the message, or below progress_upload in layouts
	 * without a message TextView.
	 */
	private void setAvatarPosition(MessageGroup msgGroup,
			ViewHolder messageTag) {

		if (msgGroup.getAuthor().equals(mParentActivity.getPersonReceiver())) {
			Resources res = mParentContext.getResources();
			// ---- Avatar position and layout
			RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			avatarParams.setMargins(
					res.getDimensionPixelOffset(R.dimen.frame_margin_card)
							+ res.getDimensionPixelOffset(R.dimen.message_margin_left),
					res.getDimensionPixelOffset(R.dimen.message_view_margin_top)
							+ res.getDimensionPixelOffset(R.dimen.message_margin_top),
					res.getDimensionPixelOffset(R.dimen.distance_frame_text),
					0);
			avatarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			messageTag.avatar.setLayoutParams(avatarParams);

			// ---- Date position and layout
			RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, mResources.getDimensionPixelOffset(R.dimen.date_height));
			dateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			dateParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			if (messageTag.message!= null) {
				dateParams.addRule(RelativeLayout.BELOW, R.id.message);
			} else {
				dateParams.addRule(RelativeLayout.BELOW, R.id.progress_upload);
			}
			dateParams.setMargins(0, res.getDimensionPixelOffset(R.dimen.date_margin_top),
					res.getDimensionPixelOffset(R.dimen.date_margin_right), 0);
			messageTag.dateLayout
					.setBackgroundDrawable(ThemesHelper
							.get_bg_conversation_row_date_right());
			messageTag.dateLayout.setLayoutParams(dateParams);

			// ---- Message position and layout
			if (messageTag.message != null) {
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				textParams.setMargins(0, res
						.getDimensionPixelOffset(R.dimen.message_view_text_margin_top)
						+ res
								.getDimensionPixelOffset(R.dimen.message_margin_top), res
						.getDimensionPixelOffset(R.dimen.text_margin_card), 0);
				textParams
						.addRule(RelativeLayout.RIGHT_OF, R.id.frame_avatar_view);

				messageTag.message.setLayoutParams(textParams);
				messageTag.message.setGravity(Gravity.LEFT);
			}

		} else {
			Resources res = mParentContext.getResources();
			// ---- Avatar position and layout
			RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			avatarParams.setMargins(
					res.getDimensionPixelOffset(R.dimen.distance_frame_text),
					res.getDimensionPixelOffset(R.dimen.message_view_margin_top)
							+ res.getDimensionPixelOffset(R.dimen.message_margin_top),
					res.getDimensionPixelOffset(R.dimen.frame_margin_card)
							+ res.getDimensionPixelOffset(R.dimen.message_margin_left), 0);
			avatarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			avatarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			messageTag.avatar.setLayoutParams(avatarParams);

			// ---- Date position and layout
			RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, mResources.getDimensionPixelOffset(R.dimen.date_height));
			dateParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			dateParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			if (messageTag.message != null) {
				dateParams.addRule(RelativeLayout.BELOW, R.id.message);
			} else {
				dateParams.addRule(RelativeLayout.BELOW, R.id.progress_upload);
			}
			dateParams.setMargins(res.getDimensionPixelOffset(R.dimen.date_margin_left),
					res.getDimensionPixelOffset(R.dimen.date_margin_top), 0, 0);

			messageTag.dateLayout
					.setBackgroundDrawable(ThemesHelper
							.get_bg_conversation_row_date_left());
			messageTag.dateLayout.setLayoutParams(dateParams);

			// ---- Message position and layout
			if (messageTag.message != null) {
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				textParams.setMargins(
						res.getDimensionPixelOffset(R.dimen.text_margin_card),
						res.getDimensionPixelOffset(R.dimen.message_view_text_margin_top)
						+ res.getDimensionPixelOffset(R.dimen.message_margin_top), 0, 0);
				textParams
						.addRule(RelativeLayout.LEFT_OF, R.id.frame_avatar_view);
				messageTag.message.setLayoutParams(textParams);
				messageTag.message.setGravity(Gravity.RIGHT);
			}
		}
	}
	
	/**
	 * Passes dimension resource ids, not pixel values, to the avatar view.
	 */
	private void setAvatarSize(FrameAvatarView avatar) {
		avatar.setAvatarDimensions(R.dimen.avatar_height_conversation, R.dimen.avatar_width_conversation);
		avatar.setFrameDimensions(R.dimen.frame_height_conversation, R.dimen.frame_width_conversation);
	}

	/**
	 * Uses as the map URI the message text up to its first newline or first space, whichever comes
	 * first. For example, "abc def\nxyz" has a space at 3 and a newline at 7, so the URI is "abc".
	 * A tap opens that URI with ACTION_VIEW.
	 */
	private void setLocationDataView(final ViewHolder tag,
			MessageGroup msgGroup, final Person initiator, String message,
			byte type, GtokApplication context) {

		tag.image
				.setImageDrawable(ThemesHelper.get_ic_conversation_map());

		tag.progressBar.setVisibility(View.GONE);
		tag.retry.setVisibility(View.GONE);

		String stringMessage = msgGroup.getMessages();

		// Process only up to the first line
		// Also stop at the first index of one space
		int index1 = stringMessage.indexOf('\n');
		int index2 = stringMessage.indexOf(' ');
		int lastIndex;
		// Takes the smaller of the two indices that were found, or the whole string when neither
		// character occurs.
		if (index1 == -1 && index2 == -1) {
			lastIndex = stringMessage.length();
		} else if (index1 == -1) {
			lastIndex = index2;
		} else if (index2 == -1) {
			lastIndex = index1;
		} else {
			if (index2 < index1) {
				lastIndex = index2;
			} else {
				lastIndex = index1;
			}
		}

		final String locationUrl = stringMessage.substring(0, lastIndex);

		tag.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// open the map
				Uri locationUri = Uri.parse(locationUrl);
				Intent locationIntent = new Intent(Intent.ACTION_VIEW)
						.setData(locationUri);
				mParentActivity
						.startActivity(locationIntent);
			}
		});
		tag.image.setFocusable(false);
	}

	private void setFileTransferView(final ViewHolder tag, View parentView,
			final MessageGroup msgGroup, String message,
			final Person initiator, final byte type,
			final GtokApplication context) {
	}

	/**
	 * Resolves the group for the position, takes or inflates the matching layout, registers the
	 * holder for live updates, runs the spacer scroll bookkeeping, and then binds content, avatar
	 * layout, date and badge. Any exception hides the row instead of failing the list.
	 */
	@TargetApi(8)
	@Override
	public View getView(int position, View parentView, ViewGroup parent) {
		boolean newView;
		View view;
		ViewHolder tag;
		MessageGroup msgGroup;
		byte specialType = MessageGroup.NO_SPECIAL_DATA;
		
		// The spacer row has no group and no holder. It only passes through the scroll bookkeeping
		// below and then returns mPaddingView.
		if (position <= 0 && sHasToSmoothScroll) {
			// The initial padding view
			view = null;
			msgGroup = null;
			tag = null;
		} else {
			int index = sHasToSmoothScroll ? position - 1 : position;
			msgGroup = mMessageList.get(index);
			specialType = msgGroup.containsSpecialData();
			// Only newly inflated holders are added to mObserverTags, so a recycled view is not
			// recorded twice.
			newView = (parentView == null);

			if (specialType == MessageGroup.IMAGE_DATA) {
				view = getImageDataView(parentView);
			} else if (specialType == MessageGroup.NO_SPECIAL_DATA || specialType == MessageGroup.FILE_TRANSFER || specialType == MessageGroup.ERROR_MESSAGE) {
				view = getRegularView(parentView, msgGroup);
			} else {
				view = getFileDataView(parentView);
			}
			tag = (ViewHolder) view.getTag();

			// Add view to observerable
			if (newView) {
				mObserverTags.add(tag);
			}

			// Both sides count the spacer. For example, 3 groups give getCount 4, and the last row
			// is at position 3. That last plain-text row observes the buffer so text appended to
			// its group updates in place. Other rows with a running upload observe the service and
			// remember the upload id, so the recycler listener can stop that observation.
			if (specialType == MessageGroup.NO_SPECIAL_DATA
					&& position == getCount() - 1) {
				mBuffer.startObserve(tag);
			} else {
				if (msgGroup.isUploadingFile()) {
					GtokApplication.getInstance().mService
							.startObserveFileUploads(tag, msgGroup.uploadId,
									false);
					tag.uploadId = msgGroup.uploadId;
				} else {
					tag.uploadId = null;
				}
			}
		}

		// Runs for every row, the spacer included, before the spacer is returned.
		if (sHasToSmoothScroll) {
			int listHeight = mListView.getHeight();
			// Posts a scroll to index mMessageList.size(), which is the last adapter position when
			// the spacer is present. For example, 4 groups give rows 0 to 4, so the list scrolls
			// to 4.
			if (position <= lastPositionUpdated - 1) {
				final int pos = mMessageList.size();
				GtokApplication.getInstance().postRunnable(new Runnable() {

					@Override
					public void run() {
						mListView.smoothScrollToPosition(pos);
					}
				}, 0);
				lastPositionUpdated = -1;
			} else if (mLastListHeight != listHeight) {
				mLastListHeight = listHeight;
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				GtokApplication.getInstance().postRunnable(new Runnable() {

					@Override
					public void run() {
						ConversationListAdapter.this.notifyDataSetChanged();
						GtokApplication.getInstance().postRunnable(new Runnable() {
							
							@Override
							public void run() {
								mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
							}
						}, 0);
					}
				}, 0);
				resetPaddingView();
			}
			if (position == 0) {
				return mPaddingView;
			}
			// From here on, position is the index into mMessageList.
			position--;
		}

		if (tag.message != null) {
			tag.message.setTag(Integer.valueOf(position));
		}

		tag.position = position;

		try {
			final Person author = msgGroup.getAuthor();
			final String name = msgGroup.getAuthorName();
			final GtokApplication context = GtokApplication.getInstance();

			tag.view.setBackgroundDrawable(ThemesHelper
					.get_bg_conversation_row());

			// ---- Avatar
			tag.avatar.setOwner(author);

			// Disabling automatic on click listener for message support for
			// selection
			if (tag.message != null) {
				tag.message.setFocusable(false);
				tag.message.setClickable(false);
				tag.message.setFocusableInTouchMode(false);
				tag.message.setLinksClickable(false);
			}
			view.setFocusable(false);

			tag.linkId = null;
			// A recycled progress bar now bound to a non-transfer row is removed from mTransferMap
			// only if the map still points at this very bar. This stops updateFileTransferProgress
			// from writing into a reused view.
			if (mTransferMap != null && specialType != MessageGroup.FILE_TRANSFER
					&& tag.progressBar != null) {
				ProgressTag currentProgressTag = (ProgressTag) tag.progressBar
						.getTag();

				RoundProgress mappedProgress = mTransferMap
						.get(currentProgressTag.id);
				if (mappedProgress != null && mappedProgress == tag.progressBar) {
					mTransferMap.remove(currentProgressTag.id);
				}
			}
			try {
				// The retry click in showRetryButton reads this type when it restarts an upload.
				tag.type = specialType;
				// Plain text
				if (specialType == MessageGroup.NO_SPECIAL_DATA || specialType == MessageGroup.ERROR_MESSAGE) {
					setMessageText(tag, msgGroup, specialType, context);
				}
				// LOCATION
				else if (specialType == MessageGroup.LOCATION_DATA) {
					setLocationDataView(tag, msgGroup, author, name, specialType, context);
				}
				// FILE TRANSFER
				else if (specialType == MessageGroup.FILE_TRANSFER) {
					setFileTransferView(tag, view, msgGroup, name, author, specialType, context);
				}
				// PHOTO, VIDEO, VOICE and other attachments
				else {
					// Resets the fades and the progress and retry state shared by the image, video
					// and voice layouts before the type-specific binding runs.
					prepareFileDataView(tag, msgGroup, specialType);

					// PHOTO
					if (specialType == MessageGroup.IMAGE_DATA) {
						setImageDataView(tag, msgGroup, name, author, specialType, context, position);
					}
					// VIDEO
					else if (specialType == MessageGroup.VIDEO_DATA) {
						setVideoDataView(tag, msgGroup, name, specialType, context, author);
					}
					// VOICE
					else if (specialType == MessageGroup.VOICE_DATA) {
						setVoiceDataView(tag, msgGroup, name, author, specialType, context);
					}
					else {
						// Other attachment types show their text in the file-style layout.
						setMessageText(tag, msgGroup, specialType, context);
					}
				}
				
				setAvatarPosition(msgGroup, tag);

				// A deliveryStatus of 0 shows the pending text in place of the date. A value of -1
				// shows the date together with the error badge. Any other value shows only the
				// date.
				if (msgGroup.deliveryStatus != 0) {
					// Set date has sent
					setDate(msgGroup, tag, position);
					// The view is error message so show the error icon
					if (msgGroup.deliveryStatus == -1) {
						showErrorBadge(tag);						
					} else {
						hideErrorBadge(tag);
					}
				} else {
					// Set the date has pending
					setPendingMessage(tag);
					hideErrorBadge(tag);
				}
			} catch (Exception e) {
				e.printStackTrace();
				view.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			view.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * linkId is the final URL, or the upload id while no URL exists yet. A completed upload hides
	 * both the progress bar and the retry button. An upload in progress shows the bar at the
	 * service's current percentage. Any other status shows retry. The retry click acts only when
	 * the connection state is 0 and the holder's upload observation is accepted.
	 */
	private void prepareFileDataView(final ViewHolder tag,
			final MessageGroup msgGroup, final byte type) {
		tag.resetAnimations();

		String url = msgGroup.getSpecialDataURL();
		if (url == null) {
			tag.linkId = msgGroup.uploadId;
		} else {
			tag.linkId = url;
		}
		int uploadStatus = GtokApplication.getInstance().mService
				.getUploadStatus(msgGroup);
		if (uploadStatus == GtokService.UPLOAD_COMPLETED) {
			tag.progressBar.setVisibility(View.GONE);
			tag.retry.setVisibility(View.GONE);
		} else if (uploadStatus == GtokService.UPLOAD_IN_PROGRESS) {
			tag.progressBar.setVisibility(View.VISIBLE);
			tag.progressBar.setProgress(GtokApplication.getInstance().mService
					.getCurrentUploadProgress(msgGroup.uploadId));
			tag.retry.setVisibility(View.GONE);
		} else {
			// INVISIBLE, not GONE, so the bar keeps its layout space while the retry button is
			// shown.
			tag.progressBar.setVisibility(View.INVISIBLE);
			tag.retry.setVisibility(View.VISIBLE);
			tag.retry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (GtokApplication.getInstance().mService
							.getConnectionState() == 0) {
						if (GtokApplication
								.getInstance().mService.startObserveFileUploads(
										tag, msgGroup.uploadId, true)) {
							GoChatShareTools.retryUploadFile(mBuffer.getReceiverId(),
									msgGroup.uploadId, mParentContext, type);
						}
					}
				}
			});
		}
	}

	/**
	 * Error, joined and left groups show their raw messages as plain text. All other groups show
	 * toString() as spannable text, which then goes through the smiley map to add image spans.
	 */
	private void setMessageText(ViewHolder tag, MessageGroup msgGroup,
			byte type, GtokApplication context) {

		String strMessage = msgGroup.toString();

		setMessageTextAppearance(tag, msgGroup, type);

		if (type == MessageGroup.ERROR_MESSAGE || type == MessageGroup.INFO_JOINED || type == MessageGroup.INFO_LEFT) {
			tag.message.setText(msgGroup.getMessages());
		} else {
			// Setting the buffer type to SPANNABLE makes getText return a Spannable that
			// addSmileySpans can work on.
			tag.message.setText(strMessage, TextView.BufferType.SPANNABLE);
			CharSequence cs = context.getSmileyMap().addSmileySpans(
					tag.message.getText());
			tag.message.setText(cs);
		}

	}

	/**
	 * Pending messages get only their style. Delivered messages get the info or normal style and
	 * then the user's conversation text size in sp.
	 */
	private void setMessageTextAppearance(ViewHolder tag,
			MessageGroup msgGroup, byte type) {

		// ---- Pending messages get their own style
		if (msgGroup.deliveryStatus == 0) {
			tag.message.setTextAppearance(mParentContext, R.style.PendingMessage);
		} else {
			if (type == MessageGroup.INFO_JOINED || type == MessageGroup.INFO_LEFT) {
				tag.message.setTextAppearance(mParentContext, R.style.InfoMessage);
			} else {
				tag.message.setTextAppearance(mParentContext, ThemesLoader.RES_STYLE_NORMAL_MESSAGE_TEXT);
			}
			tag.message
					.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							GtokApplication
									.getInstance().mConversationTextSize);
		}

	}

	private void setPendingMessage(ViewHolder tag) {
		// Swap the date with the connecting information
		tag.date.setText(mResources
				.getString(R.string.pending));
	}

	/**
	 * index is the message index. The buffer decides whether this group shows a date. With a date,
	 * the text padding is removed. Without one, bottom padding takes the date's place.
	 */
	private void setDate(MessageGroup msgGroup, ViewHolder tag, int index) {
		String dateString = msgGroup.getDateString();
		if (mBuffer.hasToDisplayDate(msgGroup, index)) {
			tag.dateLayout.setVisibility(View.VISIBLE);
			tag.date.setText(dateString);
			setMessageTextPaddings(tag.message, true);
		} else {
			tag.dateLayout.setVisibility(View.GONE);
			setMessageTextPaddings(tag.message, false);
		}
	}

	private void showErrorBadge(ViewHolder tag) {
		tag.errorBadge.setVisibility(View.VISIBLE);
	}

	private void hideErrorBadge(ViewHolder tag) {
		tag.errorBadge.setVisibility(View.GONE);
	}

	private void setMessageTextPaddings(TextView messageText, boolean hasDate) {
		if (messageText != null) {
			if (hasDate) {
				messageText.setPadding(0, 0, 0, 0);
			} else {
				// Without a date below, keep some space under the text
				messageText.setPadding(0, 0, 0, mParentContext.getResources()
						.getDimensionPixelOffset(R.dimen.message_text_view_margin_bottom));
			}
		}
	}

	/**
	 * Progress is bytesSent * 100 / bytesTotal, truncated to an int. For example, 512000 of
	 * 1024000 bytes gives 50, and the text shows "(500/1000 KB)" using integer division by 1024.
	 */
	public void updateFileTransferProgress(Long idFile) {
		RoundProgress progressBar = mTransferMap == null ? null : mTransferMap.get(idFile);
		if (progressBar != null) {
			ProgressTag tag = (ProgressTag) progressBar.getTag();
			FileTransfer file = GtokApplication.getInstance()
					.getFileTransferState(idFile);
			progressBar.setProgress((int) (100L * file.bytesSent / (file.bytesTotal * 1.0)));
			progressBar.invalidate();
			if (tag.isHost) {
				tag.message.setText("Sending file " + file.fileName + " ("
						+ file.bytesSent / 1024L + "/" + file.bytesTotal / 1024L
						+ " KB)");
			} else {
				tag.message.setText("Receiving file " + file.fileName + " ("
						+ file.bytesSent / 1024L + "/" + file.bytesTotal / 1024L
						+ " KB)");
			}
		}
	}

	/**
	 * A transfer state change rebinds every row.
	 */
	public void updateFileTransferState(Long idFile) {
		notifyDataSetChanged();
	}

	public boolean isInit() {
		return mIsInit;
	}

	/**
	 * onPreExecute marks the URL as loading and opens the player dialog. The download then runs in
	 * the background. On success, onPostExecute prepares the dialog with the id taken from the URL
	 * and plays it. On failure it shows a toast and closes the dialog.
	 */
	private class DownloadAudio extends AsyncTask<Void, Void, Integer> {

		private String mURL;
		private String mAuthorId;

		public DownloadAudio(String url, String authorId) {
			mURL = url;
			mAuthorId = authorId;
		}

		@Override
		protected void onPreExecute() {
			mLoadingLinks.add(mURL);
			mParentActivity.launchSoundPlayerDialog(mAuthorId);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			boolean wasSuccesful;
			try {
				// FileNotFoundException maps to not-found. Any other Exception, and
				// OutOfMemoryError, map to a download error.
				wasSuccesful = GoChatShareTools.downloadAudio(mURL);
				return wasSuccesful ? OK : ERROR_DOWNLOAD;
			} catch (FileNotFoundException e) {
				return ERROR_NOT_FOUND;
			} catch (Exception e) {
				return ERROR_DOWNLOAD;
			} catch (OutOfMemoryError e) {
				return ERROR_DOWNLOAD;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Each outcome records an attachment report. A not-found result also rebinds all rows.
			if (result != OK) {
				if (result == ERROR_NOT_FOUND) {
					FlurryHelper.openAttachmentReport("aud", "not_found",
							GtokApplication.currentTheme);
					Toast.makeText(
							mParentContext,
							mParentContext
									.getResources().getString(
											R.string.audio_file_expired),
							Toast.LENGTH_SHORT).show();
					notifyDataSetChanged();
				} else if (result == ERROR_DOWNLOAD) {
					FlurryHelper.openAttachmentReport("aud", "error",
							GtokApplication.currentTheme);
					Toast.makeText(
							mParentContext,
							mParentContext
									.getResources().getString(
											R.string.error_audio_obtain),
							Toast.LENGTH_SHORT).show();
				}
				mParentActivity.removeSoundPlayerDialog();
				mLoadingLinks.remove(mURL);
			} else {
				FlurryHelper.openAttachmentReport("aud", "ok",
						GtokApplication.currentTheme);
				mLoadingLinks.remove(mURL);
				mParentActivity.initSoundPlayerDialog(
						GoChatShareTools.extractID(mURL), mAuthorId);
				mParentActivity.playSoundPlayerDialog();
				super.onPostExecute(result);
			}
		}

	}

	/**
	 * Caches a row's child views together with its binding state. It also observes the buffer when
	 * it is the last text row, or the service when it shows an upload. update dispatches on the
	 * type of the payload, and upload events are posted back through postRunnable before they
	 * touch views. The four animation flags stop a fade from being restarted while the same fade
	 * is still running.
	 */
	public class ViewHolder implements Observer {
		public TextView date, message;
		public RelativeLayout dateLayout;
		public ImageView image, clip, notFoundImage, errorBadge;
		public View view;
		public FrameAvatarView avatar;
		public ViewGroup fileRequest;
		public RoundProgress progressBar;
		public ImageButton retry;
		public ImageButton voice;

		/**
		 * uploadId is non-null only while the row observes an upload. The fade-end callbacks
		 * compare it with their own id to skip a view that has since been rebound to another
		 * group.
		 */
		public String linkId = null;
		public String uploadId = null;
		public byte type = MessageGroup.NO_SPECIAL_DATA;
		public int position = 0;

		private boolean mIsAnimatingOutProgressBar = false;
		private boolean mIsAnimatingInProgressBar = false;
		private boolean mIsAnimatingOutRetryButton = false;
		private boolean mIsAnimatingInRetryButton = false;

		/**
		 * Abruptly reset animation. Created for scrolling conversation where
		 * views are reused by the adapter
		 */
		public void resetAnimations() {
			if (progressBar != null) {
				progressBar.clearAnimation();
			}
			retry.clearAnimation();
			mIsAnimatingInProgressBar = false;
			mIsAnimatingInRetryButton = false;
			mIsAnimatingOutProgressBar = false;
			mIsAnimatingOutRetryButton = false;
		}

		/**
		 * Payload types other than the four listed are ignored.
		 */
		@Override
		public void update(final Observable observable, Object data) {
			if (data instanceof MessageUpdate) {
				processMessageUpdate(observable, (MessageUpdate) data);
			} else if (data instanceof UploadUpdate) {
				processUploadUpdate((UploadUpdate) data);
			} else if (data instanceof UploadCompleted) {
				processUploadCompletedUpdate((UploadCompleted) data);
			} else if (data instanceof UploadFailedException) {
				processUploadFailedUpdate();
			}
		}

		private void processUploadCompletedUpdate(final UploadCompleted update) {
			GtokApplication.getInstance().postRunnable(new Runnable() {

				@Override
				public void run() {
					onUploadCompleted(ViewHolder.this, update.finalURL,
							uploadId);
				}
			}, 0);
		}

		private void processUploadFailedUpdate() {
			GtokApplication.getInstance().postRunnable(new Runnable() {

				@Override
				public void run() {
					onUploadFailed(ViewHolder.this, uploadId);
				}
			}, 0);

		}

		/**
		 * Hides retry, shows the bar, then sets a rounded percentage. For example, 333 of 1000
		 * bytes gives 33.3, which rounds to 33.
		 */
		private void processUploadUpdate(final UploadUpdate update) {
			GtokApplication.getInstance().postRunnable(new Runnable() {

				@Override
				public void run() {
					hideRetryButton(ViewHolder.this, uploadId);
					showProgressBar(ViewHolder.this, uploadId);
					progressBar.setProgress((int) Math
							.round(update.bytesUploaded * 100L
									/ (update.bytesTotal * 1.0)));

				}
			}, 0);
		}

		/**
		 * Marks messages as read, then ignores new-group updates, which the adapter handles, and
		 * holders without a text view. While the activity is animating, the update is retried in
		 * 2000 ms. With the spacer, a plain-text group is rebound in place and the list scrolls by
		 * however much the row grew. Every other case rebinds all rows.
		 */
		private void processMessageUpdate(final Observable observable,
				final MessageUpdate update) {

			mBuffer.markMessagesAsRead();

			if (update.type != MessageUpdate.TYPE_NEW_MESSAGE_GROUP && message != null) {
				if (ConversationListAdapter.this.mParentActivity.isAnimating()) {
					GtokApplication.getInstance().postRunnable(new Runnable() {

						@Override
						public void run() {
							update(observable, update);
						}

					}, 2000);
				} else {
					final MessageGroup msgGroup = update.msgGroup;

					// Update the text in place and scroll by the height it grew
					if (sHasToSmoothScroll
							&& (msgGroup.specialData == null || msgGroup.specialData.byteValue() == MessageGroup.NO_SPECIAL_DATA)) {
						setMessageText(this, msgGroup, MessageGroup.NO_SPECIAL_DATA,
								GtokApplication.getInstance());
						// The height is read before layout applies the new text. The posted
						// runnable runs after layout, so the difference is the growth. For
						// example, 120 px to 180 px scrolls by 60 px over 400 ms.
						final int height = view.getHeight();
						view.post(new Runnable() {
							@SuppressLint("NewApi")
							@Override
							public void run() {
								// Get the height diff
								int diff = view.getHeight() - height;
								if (diff > 0) {
									mListView.smoothScrollBy(diff,
											ANIM_DURATION_MESSAGE);
								}
							}
						});
					} else {
						ConversationListAdapter.this.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * On failure, the retry button fades in and the progress bar fades out. The null final URL
		 * means only the upload id can match at the end of the fade.
		 */
		private void onUploadFailed(final ViewHolder tag, String uploadId) {
			showRetryButton(tag, uploadId);
			hideProgressBar(tag, null, uploadId);
		}

		/**
		 * Fades the bar out over 300 ms. Because fillAfter is false, the bar returns to full
		 * opacity afterwards. It is made INVISIBLE only if this holder still shows the same final
		 * URL or the same upload id.
		 */
		private void hideProgressBar(final ViewHolder tag,
				final String finalURL, final String uploadId) {

			if (tag.progressBar.getVisibility() == View.VISIBLE
					&& !mIsAnimatingOutProgressBar) {
				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(ANIM_DURATION_FADE_OUT_PROGRESSBAR);
				fadeOut.setFillAfter(false);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mIsAnimatingOutProgressBar = false;
						if ((tag.linkId != null && finalURL != null && finalURL
								.equals(tag.linkId))
								|| tag.uploadId != null
								&& uploadId.equals(tag.uploadId)) {
							tag.progressBar.setVisibility(View.INVISIBLE);
						}
					}
				});
				mIsAnimatingOutProgressBar = true;
				tag.progressBar.startAnimation(fadeOut);
			}

		}

		/**
		 * Sets the retry listener again for this upload id on every call. The button then fades in
		 * unless it is already visible or already fading in, and it becomes VISIBLE at the end
		 * only if the holder still shows the same upload.
		 */
		private void showRetryButton(final ViewHolder tag, final String uploadId) {
			tag.retry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (GtokApplication.getInstance().mService
							.getConnectionState() == 0) {
						if (GtokApplication
								.getInstance().mService.startObserveFileUploads(
										tag, uploadId, true)) {
							GoChatShareTools.retryUploadFile(mBuffer.getReceiverId(),
									uploadId, mParentContext, type);
						}
					}
				}
			});

			if (tag.retry.getVisibility() != View.VISIBLE
					&& !mIsAnimatingInRetryButton) {
				AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
				fadeIn.setDuration(ANIM_DURATION_FADE_OUT_PROGRESSBAR);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mIsAnimatingInRetryButton = false;
						if (!(tag.uploadId != null && uploadId
								.equals(tag.uploadId))) {
							return;
						}
						tag.retry.setVisibility(View.VISIBLE);
					}
				});
				mIsAnimatingInRetryButton = true;
				tag.retry.startAnimation(fadeIn);
			}
		}

		/**
		 * Fades the bar in unless it is already visible or already fading in. It is marked VISIBLE
		 * only if the holder still shows the same upload when the fade ends.
		 */
		private void showProgressBar(final ViewHolder tag, final String uploadId) {
			if (tag.progressBar.getVisibility() != View.VISIBLE
					&& !mIsAnimatingInProgressBar) {
				AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
				fadeIn.setDuration(ANIM_DURATION_FADE_OUT_PROGRESSBAR);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mIsAnimatingInProgressBar = false;
						if (!(tag.uploadId != null && uploadId
								.equals(tag.uploadId))) {
							return;
						}
						tag.progressBar.setVisibility(View.VISIBLE);
					}
				});
				mIsAnimatingInProgressBar = true;
				tag.progressBar.startAnimation(fadeIn);
			}

		}

		/**
		 * Mirror of showRetryButton. It fades the button out and sets it to GONE only when the
		 * upload ids still match at the end.
		 */
		private void hideRetryButton(final ViewHolder tag, final String uploadId) {
			if (tag.retry.getVisibility() == View.VISIBLE
					&& !mIsAnimatingOutRetryButton) {
				AlphaAnimation fadeIn = new AlphaAnimation(1.0f, 0.0f);
				fadeIn.setDuration(ANIM_DURATION_FADE_OUT_PROGRESSBAR);
				fadeIn.setFillAfter(false);
				fadeIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mIsAnimatingOutRetryButton = false;
						if (tag.uploadId != null
								&& uploadId.equals(tag.uploadId)) {
							tag.retry.setVisibility(View.GONE);
						}
					}
				});
				mIsAnimatingOutRetryButton = true;
				tag.retry.startAnimation(fadeIn);
			}

		}

		/**
		 * Fades the progress bar out and points the thumbnail's tag at the final URL, so later
		 * thumbnail lookups for this view use that URL.
		 */
		private void onUploadCompleted(final ViewHolder tag,
				final String finalURL, final String uploadId) {

			this.hideProgressBar(tag, finalURL, uploadId);

			ThumbnailHelper.ThumbnailTag newTag = (ThumbnailHelper.ThumbnailTag) tag.image
					.getTag();
			if (newTag != null) {
				newTag.id = finalURL;
			}
		}

	}

	/**
	 * When a row moves to the scrap heap, its observers are detached so updates stop reaching a
	 * view that is about to be rebound. The holder stays in mObserverTags.
	 */
	private class ConversationRecyclerListener implements
			AbsListView.RecyclerListener {
		@Override
		public void onMovedToScrapHeap(View view) {

			Object tag = view.getTag();
			if (tag != null && tag instanceof ViewHolder) {
				ViewHolder holder = (ViewHolder) tag;
				resetTagObservers(holder);
			}
		}
	}

	/**
	 * Removes all the neccesary observables for updating during the current
	 * tag. It is intended to be used whenever OnPause is called or the view has
	 * been reused in a Scrolling list
	 */
	private void resetTagObservers(ViewHolder tag) {
		if (tag.avatar != null) {
			tag.avatar.reset();
		}

		// Upload observation is stopped only when an upload id was recorded. stopObserve on the
		// buffer is called for every holder, whether or not it had registered.
		if (tag.uploadId != null) {
			GtokApplication.getInstance().mService.stopObserveFileUploads(tag,
					tag.uploadId);
		}
		mBuffer.stopObserve(tag);
	}

	/**
	 * Removes all observers attached to different parts of the the view
	 */
	public void stopUpdates() {
		if (mBuffer != null) {
			for (ViewHolder tag : mObserverTags) {
				resetTagObservers(tag);
			}
			mBuffer.stopObserve(this);
			lastPositionUpdated = -1;
			mLastListHeight = -1;
			mIsInit = false;
		}
	}

	/**
	 * After onPause has run, a following onStop finds mIsInit false and returns without doing
	 * anything.
	 */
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
	 * onStop runs before the holder list is cleared, so both the adapter and the individual rows
	 * are detached.
	 */
	public void onDestroy() {
		if (mIsInit) {
			onStop();
		}
		if (mObserverTags != null) {
			mObserverTags.clear();
		}
	}

	/**
	 * Creates all observers necessaries for the activity
	 */
	public void onResume() {
		// Copies the buffer again and re-registers the adapter. Row holders register again only
		// when getView binds them.
		prepare();
	}

	/**
	 * Only message updates concern the adapter. Row holders handle upload events.
	 */
	@Override
	public void update(final Observable observable, Object data) {
		if (data instanceof MessageUpdate) {
			processMessageUpdate(observable, (MessageUpdate) data);
		}

	}

	/**
	 * A new group is appended only when its index exceeds mUpdatedIndex, and while the activity is
	 * animating the update is retried in 2000 ms. The group always goes to the end of the list
	 * whatever update.index is. For example, with 4 groups and update.index 4, the group is stored
	 * at index 4, mUpdatedIndex becomes 4, and lastPositionUpdated becomes 5 with the spacer. A
	 * later update with index 3 is ignored.
	 */
	private void processMessageUpdate(final Observable observable,
			final MessageUpdate update) {
		// Append newly received messages to the list
		if (update.type == MessageUpdate.TYPE_NEW_MESSAGE_GROUP
				&& update.index > mUpdatedIndex) {
			if (ConversationListAdapter.this.mParentActivity.isAnimating()) {
				GtokApplication.getInstance().postRunnable(new Runnable() {

					@Override
					public void run() {
						processMessageUpdate(observable, update);
					}

				}, 2000);
			} else {
				int index = mMessageList.size();
				mMessageList.add(update.msgGroup);
				mUpdatedIndex = index;
				if (sHasToSmoothScroll) {
					lastPositionUpdated = index + 1;
				} else {
					lastPositionUpdated = index;
				}
				ConversationListAdapter.this.notifyDataSetChanged();
			}
		}

	}
}
