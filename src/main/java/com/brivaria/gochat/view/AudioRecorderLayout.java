package com.brivaria.gochat.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.R;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.GoChatShareTools;
import com.brivaria.gochat.view.textview.SeparateUnitsChronoTextView;

import java.io.IOException;

/**
 * 
 * @class AudioRecorderLayout 
 * @description View that contains the GoChat audio recorder utility.
 *
 */
public class AudioRecorderLayout extends FrameLayout {
	
	/*
	 * ============================================================
	 * CONSTANTS
	 * ============================================================
	 */
	
	/**
	 * Max time to record a voice allowed, in seconds.
	 */
	private static final int MAX_SECS_VOICE_RECORDING = 35;

	/*
	 * ============================================================
	 * GENERAL VARIABLES
	 * ============================================================
	 */
	
	/**
	 * For indicating that is the first time that this view is used.
	 */
	boolean firstTimeShow = true;
	
	/**
	 * Enum that indicates the state of this view. Useful for knowing what layout is visible.
	 */
	private enum ViewStates {
		RECORD_LAYOUT,
		PLAYER_LAYOUT
	}
	
	/**
	 * Current displaying state.
	 */
	ViewStates state = ViewStates.RECORD_LAYOUT;
	
	/**
	 * Click listener to get pressed events in buttons.
	 */
	AudioRecordDialogClickListener clickListener;
	
	/**
	 * The whole audio recorder layout that contains all the controls. It's wrapped inside a whole_layout to support changes of orientation.
	 */
	View portraitView, landscapeView;
	
	/**
	 * Layout that contains the mini-counter and the rec light.
	 */
	ViewGroup layoutCounter;
	
	/** 
	 * Layout shown while recording.
	 */
	ViewGroup layoutRec;
	
	/** 
	 * Layout shown while previewing the recording.
	 */
	ViewGroup layoutPlayer;
	
	/** 
	 * Rec button used to record.
	 */
	ImageButton buttonRecord;
	
	/** 
	 * Play/stop button used to preview the recording about to be sent.
	 */
	ImageButton buttonPlayStop;
	
	/** 
	 * Trash button used to clear the recording about to be sent.
	 */
	ImageButton buttonTrash;
	
	/** 
	 * Confirm button used to send the audio message recorded.
	 */
	Button buttonConfirm;
	
	/**
	 *  Time counter for the recording.
	 */
	SeparateUnitsChronoTextView chronoView;
	
	/** 
	 * Recording light that blinks while recording.
	 */
	ImageSwitcher recLight;
	
	/**
	 * Indicates if the recording light is actually on or off.
	 */
	boolean isLightOn = false;
	
	/*
	 * ============================================================
	 * RECORDER VARIABLES
	 * ============================================================
	 */
	
	/**
	 * Player.
	 */
	MediaPlayer voicePlayer;
	
	/**
	 * Recorder.
	 */
	MediaRecorder voiceRecorder;
	
	/** 
	 * Receiver id.
	 */
	String idReceiver;
	
	/**
	 * Callback to be executed after the audio recording.
	 */
	Runnable callback;
	
	/**
	 * Flag for knowing if the player is already ready.
	 */
	boolean isVoicePlayerReady = false;
	
	/**
	 * Flag for knowing if the recorder is already ready.
	 */
	boolean isVoiceRecorderReady = false;
	
	/**
	 * Duration of the recording in milliseconds.
	 */
	private long mDuration;
	
	/**
	 * Flag for knowing if the user is actually recording a voice message or not.
	 */
	boolean isRecording = false;
	
	/**
	 * Holds the remaining time for the recording to finish.
	 */
	int remainingRecTime = MAX_SECS_VOICE_RECORDING;
	
	/*
	 * ============================================================
	 * CONSTRUCTORS
	 * ============================================================
	 */
	
    /**
     * The minimum implementation of the constructor for this AudioRecorderLayout class.
     * @param context The context of the view.
     */
    public AudioRecorderLayout(Context context) {
        super(context);
        initAll();
    }
    
    /**
     * A more complex implementation of the constructor for this AudioRecorderLayout class.
     * @param context The context of the view.
     * @param attrs The attributes for this view, specified at the XML of the layout.
     */
    public AudioRecorderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAll();
    }
    
    /**
     * The more complex implementation of the constructor for this AudioRecorderLayout class.
     * @param context The context of the view.
     * @param attrs The attributes for this view, specified at the XML of the layout.
     * @param defStyle The default style, if there is any. 0 if there is not.
     */
    public AudioRecorderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAll();
    }
    
    /*
	 * ============================================================
	 * INITIALIZERs
	 * ============================================================
	 */

    /**
     * Initializes all the layout.
     */
	private void initAll() {
		Configuration config = getContext().getResources().getConfiguration();
		initWindow(config.orientation);
		initClickListeners();
		initViews();
	}
	
	private void initWindow(int orientation) {
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		inflate(getContext(), R.layout.popup_audio_recorder, this);
		// Only the whole_layout for the orientation at inflate time is cached; the other
		// orientation stays null until changeOrientation inflates it through initWindow.
		cacheView(orientation);
		TypedArray a = getContext().obtainStyledAttributes(R.styleable.GoChatColorsStylesAndWidget);
		// Index 24 in the GoChatColorsStylesAndWidget styleable gives the theme background; if the
		// theme leaves it unset, black_alpha_layout is used.
		int resBgId = a.getResourceId(24,
				R.color.black_alpha_layout);
		setBackgroundColor(getResources().getColor(resBgId));
		a.recycle();
	}
	
	private void cacheView(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscapeView = findViewById(R.id.whole_layout);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			portraitView = findViewById(R.id.whole_layout);
		}
	}

    /**
     * Initialize the click listener.
     */
	private void initClickListeners() {
		clickListener = new AudioRecordDialogClickListener();
	}
	
	/**
	 * Initializes all elements of the view, from buttons, texts, and anything else.
	 */
	private void initViews() {
		initCounterLayout();
		initLayoutRec();
		initButtonRecord();
		initLayoutPlayer();
		initButtonPlayStop();
		initButtonTrash();
		initButtonConfirm();
		initDurationText();
		initSoundLayout();
		initLayoutPlayButtons();
		initMicroImage();
		initLayoutButtons();
		// Set false only after the first full build, so the microphone slide-down animation in
		// initMicroImage plays once and not on every rotation rebuild.
		firstTimeShow = false;
	}
	
	private void initSoundLayout() {
		View bg_sound = findViewById(R.id.layout_audio_recorder);
		BitmapDrawable bg = (BitmapDrawable)ThemesHelper.get_bg_sound_recorder_and_player();
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bg_sound.setBackgroundDrawable(bg);
	}
	
	private void initLayoutPlayButtons() {
		View bg_sound_menu = findViewById(R.id.layout_player);
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			bg_sound_menu.setBackgroundDrawable(ThemesHelper.get_bg_sound_menu());
		else
			bg_sound_menu.setBackgroundDrawable(null);
	}
	
	private void initMicroImage() {
		ImageView micro_image = (ImageView)findViewById(R.id.micro_image);
		micro_image.setImageDrawable(ThemesHelper.get_img_sound_recorder_recorder());
		// set animation
		if (firstTimeShow) {	
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
			anim.setDuration(600);
			micro_image.setAnimation(anim);
		}
	}
	
	private void initLayoutButtons() {
		View layout_buttons = findViewById(R.id.layout_buttons);
		if (layout_buttons != null)
			layout_buttons.setBackgroundDrawable(ThemesHelper.get_bg_sound_menu());
	}
    
    private void initLayoutRec() {
		layoutRec = (ViewGroup)findViewById(R.id.layout_record);
		if (state.equals(ViewStates.RECORD_LAYOUT))
			layoutRec.setVisibility(View.VISIBLE);
		else
			layoutRec.setVisibility(View.GONE);
	}
	
	private void initLayoutPlayer() {
		layoutPlayer = (ViewGroup)findViewById(R.id.layout_player);
		if (state.equals(ViewStates.PLAYER_LAYOUT))
			layoutPlayer.setVisibility(View.VISIBLE);
		else
			layoutPlayer.setVisibility(View.GONE);
	}

    /**
     * Initializes the button used for recording.
     */
	private void initButtonRecord() {
		buttonRecord = (ImageButton)findViewById(R.id.button_rec);
		buttonRecord.setOnClickListener(clickListener);
		buttonRecord.setBackgroundDrawable(ThemesHelper.get_button_sound_menu_red());
		
		if (isRecording) {
			buttonRecord.setImageDrawable(ThemesHelper.get_ic_sound_menu_stop());
		} else {
			buttonRecord.setImageDrawable(ThemesHelper.get_ic_sound_menu_rec());
		}
	}
	
	/**
     * Initializes the button used for playing and stopping the recording.
     */
	private void initButtonPlayStop() {
		buttonPlayStop = (ImageButton)findViewById(R.id.button_play_stop);
		buttonPlayStop.setOnClickListener(clickListener);
		buttonPlayStop.setBackgroundDrawable(ThemesHelper.get_button_sound_menu_blue());
		
		if (voicePlayer != null && voicePlayer.isPlaying()) {
			buttonPlayStop.setImageDrawable(ThemesHelper.get_ic_sound_menu_stop());
		} else {
			buttonPlayStop.setImageDrawable(ThemesHelper.get_ic_sound_menu_play());
		}
	}
	
	private void initButtonTrash() {
		buttonTrash = (ImageButton)findViewById(R.id.button_trash);
		buttonTrash.setOnClickListener(clickListener);
		buttonTrash.setBackgroundDrawable(ThemesHelper.get_button_sound_menu_red());
		buttonTrash.setImageDrawable(ThemesHelper.get_ic_sound_menu_delete());
	}
	
	/**
	 * Initializes the layout containing the counter and other elements.
	 */
	private void initCounterLayout() {
		layoutCounter = (ViewGroup)findViewById(R.id.layout_counter);
		initRecLight();
		initDurationText();
	}
	
	/**
	 * Initializes the blinking light that indicates when the recording is taking place.
	 */
	private void initRecLight() {
		recLight = (ImageSwitcher)findViewById(R.id.light_recording);
	}
	
	/**
	 * Initializes the button that confirms the recording in order to send the GoChat Audio.
	 */
	private void initButtonConfirm() {
		buttonConfirm = (Button)findViewById(R.id.button_save);
		buttonConfirm.setOnClickListener(clickListener);
		buttonConfirm.setBackgroundDrawable(ThemesHelper.get_button_sound_menu_blue());
		if (state == ViewStates.PLAYER_LAYOUT)
			buttonConfirm.setVisibility(View.VISIBLE);
		else
			buttonConfirm.setVisibility(View.GONE);
	}
	
	/**
	 * Initializes the chronometer which counts the gap of time.
	 */
	private void initDurationText() {
		chronoView = (SeparateUnitsChronoTextView)findViewById(R.id.chrono);
		// set flippers
		chronoView.setNumberOfFlippers(2);
		// set time to start working
		chronoView.setInitialTime(MAX_SECS_VOICE_RECORDING, remainingRecTime);
		// set the worker manager, for finishing recording when time is over in the chronometer
		Runnable callback = new Runnable() {
			public void run() {
				// When the countdown of MAX_SECS_VOICE_RECORDING runs out, this simulates a tap on
				// rec; because isRecording is then true, it takes the stop branch.
				performClickOnRecButton();
			}
		};
		chronoView.setCallback(callback);
		chronoView.load();
		// A rebuild during recording, such as after rotation, must restart the counter that
		// changeOrientation stopped.
		if (isRecording)
			chronoView.startCounting();
	}
	
	/*
	 * ============================================================
	 * INNER BEHAVIOUR
	 * ============================================================
	 */
	
	/**
	 * Allows the setting of the runnable to be executed once the audio recording is finished.
	 * @param callback The runnable to be executed once the audio recording is finished.
	 */
	public void setCallback(Runnable callback) {
		this.callback = callback;
	}
	
	/**
     * Sets the receiver id (user).
     * @param idReceiver The receiver id (user).
     */
    public void setIdReceiver(String idReceiver) {
    	this.idReceiver = idReceiver;
    }
    
	/**
	 * Performs a click on the confirm button, which uploads the current audio recording.
	 */
	private void performClickOnConfirmButton() {
		try {
			uploadAudio();		
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		} finally {
			// The finally block means the view is torn down and the callback runs even when there
			// is no external storage and no upload happened.
			releaseAllMedia();
			finishView();
			runCallback();
		}
	}
	
	
	
	/**
	 * Upload the current audio about to gets sent.
	 * @throws NoExternalStorageException 
	 */
	private void uploadAudio() throws NoExternalStorageException {
		Uri tempAudioFileUri = Uri.parse(GoChatShareTools.getAudioTempFilePath());
	    // Whole seconds, truncated: 12999 ms becomes 12.
	    int duration = (int)(mDuration/1000);
		GoChatShareTools.uploadAudio(idReceiver, tempAudioFileUri, null,
				getContext(), duration);
	}
	
	/**
	 * Hides the whole view and ends the "activity" related to this view.
	 */
	private void finishView() {
		releaseAllMedia();
		// kill this view
		((ViewGroup)getParent()).removeView(this);
		try {
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public method to let outside the class to release all the media of the recorder at any moment.
	 */
	public void releaseAllMedia() {
		releasePlayer();
		releaseRecorder();
	}
	
	private void releasePlayer() {
		if (voicePlayer != null) {
			try {
				if (voicePlayer.isPlaying())
					voicePlayer.stop();
				voicePlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				voicePlayer = null;
			}
		}
	}
	
	private void releaseRecorder() {
		if (voiceRecorder != null) {
			try {
				// stop() is valid only while recording; calling it on a recorder that is idle or
				// prepared throws, and the catch below would skip release().
				if (isRecording)
					voiceRecorder.stop();
				voiceRecorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				voiceRecorder = null;
			}
		}
	}
	
	
	/**
	 * Runs the callback that the creator of this component added as a parameter, with
	 * the callback() setter.
	 * @see setCallback
	 */
	private void runCallback() {
		if (callback != null)
			callback.run();
	}
	
	
	
	/**
	 * Performs a click on the rec button, if there are conditions for that
	 */
	private void performClickOnRecButton() {
		// Clicks are ignored in the player stage, including a chrono timeout that arrives after
		// switching.
		if (state == ViewStates.RECORD_LAYOUT) {
			if (isRecording) {
				buttonRecord.setImageDrawable(ThemesHelper.get_ic_sound_menu_rec());
				stopRecLightBlinking();
				showViewWithAlpha(buttonConfirm);
				stopRecording();
				changeToLayoutPlayer();
				chronoView.stopCounting();
				findViewById(R.id.rec_alpha).setVisibility(View.GONE);
			} else {
				buttonRecord.setImageDrawable(ThemesHelper.get_ic_sound_menu_stop());
				startRecording();
				// startRecording returns early without setting isRecording when start() throws, so
				// the chrono, light and overlay start only on a real start; otherwise the rec icon
				// is restored.
				if (isRecording) {
					chronoView.startCounting();
					startRecLightBlinking();
					findViewById(R.id.rec_alpha).setVisibility(View.VISIBLE);
				} else {
					buttonRecord.setImageDrawable(ThemesHelper.get_ic_sound_menu_rec());
				}
			}
		}
	}
	
	private void startRecording() {
		// isVoiceRecorderReady is never set true in this class, so each recording re-runs the
		// setup, reusing the recorder object that stopRecording reset.
		if (!isVoiceRecorderReady) {
			initAndPrepareRecording();
		}
		try {
			// If initAndPrepareRecording swallowed an exception, voiceRecorder may be unprepared
			// and start() throws here; that lands in the catch below and shows the toast.
			voiceRecorder.start();
		} catch (Exception e) {
			Toast.makeText(getContext(), "Sorry, recording failed", Toast.LENGTH_SHORT).show();
			return;
		}
		isRecording = true;
		// mDuration briefly holds the start time in milliseconds; stopRecording subtracts it from
		// the current time, so after a 12 s take it holds about 12000.
		mDuration = System.currentTimeMillis();
	}
	
	/**
	 * Changes to the player layout.
	 */
	private void changeToLayoutPlayer() {
		hideViewWithAlpha(layoutRec);
		showViewWithAlpha(layoutPlayer);
		state = ViewStates.PLAYER_LAYOUT;
	}
	
	private void showViewWithAlpha(final View v) {
		// fade the view in
		Animation inAnim = new AlphaAnimation(0, 1);
		inAnim.setDuration(300);
		inAnim.setFillAfter(true);
		inAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				// clean animation in main thread
				v.post(new Runnable() {
					public void run() {
						// Clearing is posted rather than done inside onAnimationEnd, so the
						// animation is not removed while it is still being finished.
						v.clearAnimation();
					}
				});
			}
		});
		v.setVisibility(View.VISIBLE);
		v.startAnimation(inAnim);
	}
	
	private void hideViewWithAlpha(final View v) {
		// fade the view out
		Animation outAnim = new AlphaAnimation(1, 0);
		outAnim.setDuration(300);
		outAnim.setFillAfter(true);
		outAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			// GONE is set at the end so the view keeps its space during the 300 ms fade; fillAfter
			// holds alpha 0 until the posted clearAnimation runs.
			public void onAnimationEnd(Animation animation) {
				// finish invisible 
				v.setVisibility(View.GONE);
				// clean animation in main thread
				v.post(new Runnable() {
					public void run() {
						v.clearAnimation();
					}
				});
			}
		});
		v.startAnimation(outAnim);
	}
	
	private void initAndPrepareRecording() {
		try {
			// The order below is required by MediaRecorder: source, then output format, then
			// encoder and output file, then prepare(); any other order throws
			// IllegalStateException.
			if (voiceRecorder == null)
				voiceRecorder = new MediaRecorder();
			// set up properties
			voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			voiceRecorder.setOutputFile(GoChatShareTools.getAudioTempFilePath());
			// prepare for recording
			voiceRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoExternalStorageException e) {
			e.printStackTrace();
		}
	}
	
	private void stopRecording() {
		// if recording, then stop
		if (voiceRecorder != null) {
			try {
				voiceRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// reset() returns the recorder to its idle state so the next initAndPrepareRecording
			// can set the source, format and output again on the same object.
			voiceRecorder.reset();
		}
		isRecording = false;
		// This turns the start timestamp into the elapsed milliseconds; it is only meaningful if
		// startRecording set mDuration earlier, or the result is a raw epoch value.
		mDuration = System.currentTimeMillis() - mDuration;
	}
	
	private void performClickOnPlayStopButton() {
		if (voicePlayer != null && voicePlayer.isPlaying()) {
			// if the player is actually playing, gives to button the "stopped" style
			// leaving the player ready to go, but stopped.
			buttonPlayStop.setImageDrawable(ThemesHelper.get_ic_sound_menu_play());
			pausePlaying();
		} else {
			// if there is nothing playing, then gives it the "playing" style.
			buttonPlayStop.setImageDrawable(ThemesHelper.get_ic_sound_menu_pause());
			startPlaying();
		}
	}
	
	private void pausePlaying() {
		voicePlayer.pause();
	}
	
	private void startPlaying() {
		if (!isVoicePlayerReady) {
			initializeVoicePlayer();
		} else {
			voicePlayer.start();
		}
	}
	
	private void initializeVoicePlayer() {
		// initialize player and get it ready
		// supposing the audio was correctly recorded to the temp file
		try {
			if (voicePlayer == null)
				voicePlayer = new MediaPlayer();
			voicePlayer.setDataSource(GoChatShareTools.getAudioTempFilePath());
			// Preparation is asynchronous, so playback starts in onPrepared; calling start() here
			// would throw because the player is not yet prepared.
			voicePlayer.prepareAsync();
			voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// prepare it for next time
					mp.reset();
					isVoicePlayerReady = false;
					// change to "play" button
					buttonPlayStop.setImageDrawable(ThemesHelper.get_ic_sound_menu_play());
				}
			});
			voicePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					// once it is ready, start playing
					isVoicePlayerReady = true;
					mp.start();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (NoExternalStorageException e) {
			Toast.makeText(getContext(), R.string.could_not_save_audio_no_storage, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	private void performClickOnTrashButton() {
		// if is playing, then stop
		if (voicePlayer != null && voicePlayer.isPlaying()) {
			voicePlayer.pause();
			buttonPlayStop.setImageDrawable(ThemesHelper.get_ic_sound_menu_play());
		}
		// if is already reproduced, then reset it.
		if (voicePlayer != null)
			voicePlayer.reset();
		// Resetting the recorder lets the next recording re-run setup on the same MediaRecorder.
		if (voiceRecorder != null)
			voiceRecorder.reset();
		// the player is not ready!
		isVoicePlayerReady = false;
		// reset chrono
		chronoView.reset();
		// hide confirm button
		hideViewWithAlpha(buttonConfirm);
		// show recorder layout and hide player layout
		changeToLayoutRecorder();
	}
	
	private void changeToLayoutRecorder() {
		hideViewWithAlpha(layoutPlayer);
		showViewWithAlpha(layoutRec);
		state = ViewStates.RECORD_LAYOUT;
	}
	
	
	/**
	 * Starts making the recording light blink.
	 */
	private void startRecLightBlinking() {
		if (isRecording) {
			// Each fade lasts 500 ms and a toggle comes every 1000 ms, so the light is fully on or
			// off for about half of each cycle.
			prepareRecLightToBlink(500, 500);
			showBlink();
			continueRecLightBlinking();
		}
	}
	
	/**
	 * Prepares the recording light for blinking.
	 * @param inDuration The animation in duration.
	 * @param outDuration The animation out duration.
	 */
	private void prepareRecLightToBlink(final int inDuration,
			final int outDuration) {
		Animation inAnim = new AlphaAnimation(0, 1);
		inAnim.setDuration(inDuration);
		inAnim.setFillAfter(true);
		recLight.setInAnimation(inAnim);
		
		Animation outAnim = new AlphaAnimation(1, 0);
		outAnim.setDuration(outDuration);
		outAnim.setFillAfter(true);
		recLight.setOutAnimation(outAnim);
	}
	
	/**
	 * Takes care of showing next rec light, so we just swap the current image
	 * depending on what image is actually showing.
	 */
	private void showBlink() {
		if (isLightOn) {
			isLightOn = false;
		} else {
			isLightOn = true;
		}
		recLight.showNext();
	}
	
	/**
	 * Starts making blinking the recording light.
	 */
	private void continueRecLightBlinking() {
		postDelayed(new Runnable() {			
			public void run() {
				// The loop ends by itself once isRecording becomes false; no callback is ever
				// removed.
				if (isRecording) {
					showBlink();
					continueRecLightBlinking();
				}
			}
		}, 1000);
	}
	
	private void stopRecLightBlinking() {
		// When the light is on, stepping back once leaves the switcher on the off image, so the
		// next blink starts from off.
		if (isLightOn) {
			// Zero-length animations make the switch back to the off image instant.
			prepareRecLightToBlink(0, 0);
			recLight.showPrevious();
		}
		isLightOn = false;
	}
	
	/*
	 * ============================================================
	 * LEFT OPERATIONS
	 * ============================================================
	 */	
	
	public void changeOrientation(int newOrientation) {
		// first get current minute
		remainingRecTime = chronoView.getCurrentTime();
		// stop the chrono
		chronoView.stopCounting();
		// stop the rec light
		stopRecLightBlinking();
		
		switch (newOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			changeOrientation(portraitView, Configuration.ORIENTATION_PORTRAIT);
			break;
		
		case Configuration.ORIENTATION_LANDSCAPE:
			changeOrientation(landscapeView, Configuration.ORIENTATION_LANDSCAPE);
			break;
		}
	}
	
	private void changeOrientation(View viewToChange, int orientation) {
		// The cached whole_layout is detached here before being re-added, because a view can only
		// have one parent.
		removeAllViews();
		
		// The first visit to an orientation has no cached view, so the layout is inflated and
		// cached; later visits reuse that cached tree, which keeps its state.
		if (viewToChange == null)
			initWindow(orientation);
		else 
			addView(viewToChange);
		
		// initViews re-reads every child and reapplies visibility from state, isRecording and the
		// player, except the rec_alpha overlay, which is reapplied after it, so the new tree shows
		// the same stage as the old one.
		initViews();
		findViewById(R.id.rec_alpha).setVisibility(isRecording ? View.VISIBLE : View.GONE);
	}
	
	
	/*
	 * ============================================================
	 * INNER CLASSES
	 * ============================================================
	 */
	
	/**
	 * @class AudioRecordDialogClickListener 
	 * Takes care of the click event over buttons 
	 * for the AudioRecordDialog window.
	 *
	 */
	private class AudioRecordDialogClickListener implements OnClickListener {
		public void onClick(View view) {
            // get view id
            int viewId = view.getId();
            // if is confirm button
            if (viewId == R.id.button_save) {
                // upload the recording
            	performClickOnConfirmButton();
            } else if (viewId == R.id.button_rec) {
            	performClickOnRecButton();
            } else if (viewId == R.id.button_play_stop) {
            	performClickOnPlayStopButton();
            } else if (viewId == R.id.button_trash) {
            	performClickOnTrashButton();
            }
		}
	}
}
