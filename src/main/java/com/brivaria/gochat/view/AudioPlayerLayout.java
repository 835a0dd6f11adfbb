/*
 * Shows a full-screen cassette-style player for one cached voice message: a MediaPlayer plays the
 * audio, and the wheel rotations, tape shifts, blinking light and seconds counter are all derived
 * from its current position and duration. Callers set the message and author ids with setId, call
 * prepare to load the audio and color the tape, and call releaseMedia to free both players;
 * changeOrientation rebuilds the views on rotation. Button clicks go through one listener to
 * play/pause, rewind or share. A second MediaPlayer plays a fixed rewind sound, started at an
 * offset so the audible part matches how far the tape has to travel.
 */
package com.brivaria.gochat.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.R;
import com.brivaria.gochat.activity.GoChatShareActivity;
import com.brivaria.gochat.message.MessageGroup;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.view.textview.SeparateUnitsChronoTextView;

import java.io.IOException;

public class AudioPlayerLayout extends FrameLayout {
	
	protected static final String TAG = "AudioPlayerDialog";
	
	/**
	 * Milliseconds per full wheel turn: 2000 while playing and 200 while rewinding, so the wheels
	 * turn ten times faster on rewind.
	 */
	private static final int TIME_PER_ROUND_NORMAL = 2000;
	private static final int TIME_PER_ROUND_FAST = 200;
	private static final int TIME_PER_PIXEL_FAST = 75; // 750 px/10
	/**
	 * Milliseconds of audio per pixel of tape travel during play; placeInitialTapes also uses it
	 * to set the initial left tape margin.
	 */
	private static final int TIME_PER_PIXEL_NORMAL = 750;

	/**
	 * Rewind takes a tenth of the played time, so 5000 ms played rewinds in 500 ms of animation.
	 */
	private static final int REWIND_ACCELREATOR_FACTOR = 10;
	/**
	 * Upper bound in ms on the rewind animation and on the rewind-sound offset math; any position
	 * beyond 9140 ms rewinds in 914 ms.
	 */
	private static final int MAX_TIME_REWIND = 914;
	/**
	 * Millisecond offset into the rewind sound used when only the end click should be heard, for
	 * pauses and very short rewinds.
	 */
	private static final int CLICK_SOUND_POSITION = 764;
	private static final int SOUND_BEGINNING = 0;
	/**
	 * Lower bound in ms on the rewind wait; performRewind subtracts it from the delay before the
	 * play button is re-enabled.
	 */
	private static final int MIN_TIME_REWIND = 150;
	/**
	 * Eight tape colors; setTapeColor picks one from the author id, so the same author always gets
	 * the same color.
	 */
	private static final int[] TAPE_COLORS_IDS = {R.color.tape_white,R.color.tape_yellow,R.color.tape_purple,R.color.tape_red,R.color.tape_green,R.color.tape_blue,R.color.tape_orange,R.color.tape_pi};
	
	private AudioPlayerDialogClickListener mOnClickListener;

	private Button mButtonSend;
	private ImageButton mButtonRewind;
	private ImageButton mButtonPlayPause;
	
	private ImageView mLeftWheel;
	private ImageView mRightWheel;
	private ImageView mLeftTape;
	private ImageView mRightTape;
	
	private ImageSwitcher mRecLight;
	
	private SeparateUnitsChronoTextView mChronoView;
	private View mLandscapeView;
	private View mPortraitView;
	
	private ImageView mColorView;

	/**
	 * Plays the message audio; it is null until prepareAudio runs and again after releaseMedia,
	 * and most methods skip their work while it is null.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Plays the raw rewind sound; it is created lazily on first use.
	 */
	private MediaPlayer mRewindPlayer;
	/**
	 * mCurrentId names the file in the audio cache dir; mCurrentAudio is set to it only after a
	 * successful prepare, and playOrPause needs the two to match.
	 */
	private String mCurrentId;
	private String mCurrentAuthorId;
	private String mCurrentAudio;
	/**
	 * Tracks which child of mRecLight is showing, so stopRecLightBlinking knows whether one more
	 * flip is needed to turn the light off.
	 */
	private boolean mIsLightOn = false;
	private Runnable mCallback;
	
	public AudioPlayerLayout(Context context) {
		super(context);
		initAll();

	}

	public AudioPlayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAll();
	}

	public AudioPlayerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAll();
	}

	/**
	 * Order matters: the layout must be inflated before views are bound, and the listener must
	 * exist before initViews attaches it to the buttons.
	 */
	private void initAll() {

		initWindow(getContext().getResources().getConfiguration().orientation);
		initClickListeners();
		initViews();
	}
	
	/**
	 * Inflates the player layout into this view and remembers its root for the current
	 * orientation, so changeOrientation can reattach it later instead of inflating again. The
	 * background color comes from a theme attribute, falling back to black_alpha_layout when the
	 * theme leaves it unset; the TypedArray is recycled once read.
	 */
	private void initWindow(int orientation) {
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		inflate(getContext(), R.layout.popup_audio_player, this);
		cacheView(orientation);
		
		TypedArray attributes = getContext().obtainStyledAttributes(R.styleable.GoChatColorsStylesAndWidget);
		int color1 = attributes.getResourceId(24, R.color.black_alpha_layout);
		setBackgroundColor(getResources().getColor(color1));
		attributes.recycle();
	}

	private void initClickListeners() {
		mOnClickListener = new AudioPlayerDialogClickListener();
	}

	/**
	 * Dispatches by view id to the send, rewind and play actions; clicks from any other id are
	 * ignored.
	 */
	private class AudioPlayerDialogClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			if(id == R.id.button_send){
				performClickOnSendButton();
			} else if(id == R.id.button_rewind){
				performRewind();
			} else if (id == R.id.button_play){
				playOrPause();
			}
		}
	}
	
	/**
	 * Only landscape and portrait are cached; any other orientation leaves both fields as they
	 * were.
	 */
	private void cacheView(int orientation){
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			mLandscapeView = findViewById(R.id.whole_layout);
		}else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			mPortraitView = findViewById(R.id.whole_layout);
		}
	}
	
	/**
	 * Rebinds every field to the views currently attached. It runs again after each orientation
	 * change, so each init reads state such as mPlayer to restore the right look.
	 */
	private void initViews() {

		initButtonSend();        
		initButtonRewind();   
		
		initButtonPlayPause();   
		initLeftWheel();        
		initRightWheel();       
		
		initLeftTape();        
		initRightTape();        
		placeInitialTapes();    
		
		initRecLight();         
		initChronoView();       
		initSoundLayout();      
		
		initLayoutPlayButtons();
		initTapeBackground();   
		initMaskCassette();
		initCassetteGlass();
		initColorView();	
		initLayoutMenuPlay();	
	}
	
	private void initColorView() {
		mColorView = (ImageView) findViewById(R.id.cassette_color);
	}

	private void initButtonSend() {
		mButtonSend = (Button) findViewById(R.id.button_send);
		mButtonSend.setOnClickListener(mOnClickListener);
		mButtonSend.setBackgroundDrawable(ThemesHelper.get_button_sound_menu_blue());
	}

	private void initButtonRewind() {
		mButtonRewind = (ImageButton) findViewById(R.id.button_rewind);
		mButtonRewind.setOnClickListener(mOnClickListener);
		mButtonRewind.setBackgroundDrawable(ThemesHelper.get_button_sound_menu_blue());
        mButtonRewind.setImageDrawable(ThemesHelper.get_ic_sound_menu_rewind());
	}
	private void initButtonPlayPause() {
		mButtonPlayPause = (ImageButton) findViewById(R.id.button_play);
		mButtonPlayPause.setOnClickListener(mOnClickListener);
		mButtonPlayPause.setBackgroundDrawable(ThemesHelper.get_button_sound_menu_blue());

		// Picks the pause or play icon from the live player state, so a rebuild after rotation
		// keeps the correct icon.
		if ((mPlayer != null) && (mPlayer.isPlaying())){
			mButtonPlayPause.setImageDrawable(ThemesHelper.get_ic_sound_menu_pause());
		}
        else {
			mButtonPlayPause.setImageDrawable(ThemesHelper.get_ic_sound_menu_play());
		}
	}

	private void initLeftWheel() {
		mLeftWheel = (ImageView) findViewById(R.id.cassette_wheel_left_tooth);
		mLeftWheel.setImageDrawable(ThemesHelper.get_img_sound_viewer_tape_wheel());
	}
	private void initRightWheel() {
		mRightWheel = (ImageView) findViewById(R.id.cassette_wheel_right_tooth);
		mRightWheel.setImageDrawable(ThemesHelper.get_img_sound_viewer_tape_wheel());
	}

	private void initLeftTape() {
		mLeftTape = (ImageView) findViewById(R.id.cassette_tape_left_black);
		mLeftTape.setImageDrawable(ThemesHelper.get_img_sound_viewer_tape_blacktape_left());
	}
	private void initRightTape() {
		mRightTape = (ImageView) findViewById(R.id.cassette_tape_right_black);
		mRightTape.setImageDrawable(ThemesHelper.get_img_sound_viewer_tape_blacktape_right());
	}

	private void initRecLight() {
		mRecLight = (ImageSwitcher) findViewById(R.id.light_recording);
	}

	private void initChronoView() {
		mChronoView = (SeparateUnitsChronoTextView) findViewById(R.id.chrono);		
		mChronoView.setNumberOfFlippers(2);
		
		// Before prepare there is no player, so the counter is configured later, when prepare
		// runs.
		if (mPlayer != null) {
			configureForwardChronoView();
		}
	}

	/**
	 * Counts up once per 1000 ms from the current second to the last one; for example, a 12400 ms
	 * clip at 3500 ms shows 3 within 0..12. Counting starts only if audio is already playing;
	 * otherwise the counter stays frozen until performPlay calls continueCounting.
	 */
	private void configureForwardChronoView() {

		if (mPlayer != null) {
			mChronoView.setPeriodToChange(1000);
			mChronoView.setInterval(0, mPlayer.getDuration() / 1000);
			mChronoView.setCurrentTime(mPlayer.getCurrentPosition() / 1000);
			mChronoView.load();
			if (mPlayer.isPlaying()){
				mChronoView.startCounting();
			}
		}
	}

	/**
	 * Counts down from the current second to 0, with a step period from
	 * calculatePartialRewindPeriod, so the counter reaches 0 about when the rewind animation ends.
	 * When it finishes, the callback switches the counter back to forward mode and stops it. This
	 * must run before the player seeks to 0, since it reads the current position.
	 */
	private void configureRewindChronoView() {
		if (mPlayer != null) {
			mChronoView.setInterval(mPlayer.getCurrentPosition() / 1000, 0);
			
			int periodToChange = calculatePartialRewindPeriod();
			mChronoView.setPeriodToChange(periodToChange);
			mChronoView.load();
			
			mChronoView.setCallback(new Runnable() {				
				@Override
				public void run() {
					configureForwardChronoView();
					mChronoView.stopCounting();
				}
			});
			mChronoView.startCounting();
		}

	}

	private void initSoundLayout() {
		View soundLayout = findViewById(R.id.audio_player_layout);
		// The themed background is cast to BitmapDrawable and tiled in both directions to fill the
		// layout.
		BitmapDrawable background = (BitmapDrawable) ThemesHelper.get_bg_sound_recorder_and_player();
		background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		soundLayout.setBackgroundDrawable(background);
	}

	private void initLayoutPlayButtons() {
		View soundMenu = findViewById(R.id.layout_play_buttons);
		// This container may be missing from the inflated layout, hence the null check.
		if(soundMenu != null)
		{
			soundMenu.setBackgroundDrawable(ThemesHelper.get_bg_sound_menu());
		}
	}
	private void initLayoutMenuPlay() {
		View soundMenu = findViewById(R.id.layout_menu_play);
		if(soundMenu != null)
		{
			soundMenu.setBackgroundDrawable(ThemesHelper.get_bg_sound_menu());
		}
	}
	
	private void initTapeBackground() {
		ImageView tapeBackground = (ImageView) findViewById(R.id.tape_background);
		tapeBackground.setImageDrawable(ThemesHelper.get_img_sound_viewer_tape_background());
	}
	private void initMaskCassette() {
		ImageView maskCassette = (ImageView) findViewById(R.id.mask_cassette);
		maskCassette.setImageDrawable(ThemesHelper.get_img_sound_viewer_tape_mask_cassette());
		
	}
	private void initCassetteGlass() {
		ImageView cassetteGlass = (ImageView) findViewById(R.id.cassette);
		cassetteGlass.setImageDrawable(ThemesHelper.get_img_sound_viewer_tape_mask_glass());		
	}
	
	/**
	 * Spreads the rewind time across the seconds to count down. At 5000 ms, 500 ms over 5 seconds
	 * gives 100 ms per step; at 20000 ms, 2000 is capped to 914, and 914/20 gives 45. Below one
	 * second currentSecond is 0, so 0 is returned rather than dividing by zero. No MIN_TIME_REWIND
	 * floor applies here.
	 */
	private int calculatePartialRewindPeriod() {
		
		int duration = mPlayer.getCurrentPosition()/REWIND_ACCELREATOR_FACTOR;
		
		if(duration > MAX_TIME_REWIND){
			duration = MAX_TIME_REWIND;
		}

		int currentSecond = mPlayer.getCurrentPosition()/1000;
		int periodToChange = 0;
		if (currentSecond != 0){
			periodToChange = (duration / currentSecond);
		}
		
		return periodToChange;
	}

	/**
	 * Must be called before prepare, because a null id makes prepare show the loading wheel
	 * instead of loading audio.
	 */
	public void setId(String id, String authorId) {
		mCurrentId = id;
		mCurrentAuthorId = authorId;
	}

	public void setAuthorId(String authorId) {
		mCurrentAuthorId = authorId;
	}
	
	/**
	 * The tape color is set in both branches, since it depends only on the author id. With an id,
	 * the audio is loaded first, and only then are the tapes placed and the counter configured,
	 * because both read the prepared player's duration.
	 */
	public void prepare() {
		setTapeColor();
		
		if (mCurrentId == null) {
			showLoading();
		} else {
			hideLoading();
			prepareAudio();
			placeInitialTapes();
			configureForwardChronoView();
		}
	}

	/**
	 * The loading wheel's background is cast to AnimationDrawable; it is started here and stopped
	 * in hideLoading along with the overlay.
	 */
	private void showLoading() {
		View loadingWheel = findViewById(R.id.loading_wheel);
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		AnimationDrawable a = (AnimationDrawable) loadingWheel.getBackground();
		a.start();
	}

	private void hideLoading() {
		View loadingWheel = findViewById(R.id.loading_wheel);
		View loading = findViewById(R.id.loading);
		AnimationDrawable a = (AnimationDrawable) loadingWheel.getBackground();
		a.stop();

		loading.setVisibility(View.GONE);
	}

	public void createRewindSound() {
		mRewindPlayer = MediaPlayer.create(getContext(), R.raw.rewind);
	}
	
	/**
	 * Does nothing unless the audio for the current id was prepared successfully; a reset or
	 * failed load leaves mCurrentAudio null.
	 */
	public void playOrPause() {
		
		if ((mPlayer != null) && (mCurrentAudio != null) && mCurrentAudio.equals(mCurrentId)) {
			if ((mPlayer != null) && mPlayer.isPlaying()) {
				performPause();
			} else{
				performPlay();		
			}
		}
	}

	/**
	 * After pausing, the rewind player plays just its end click from CLICK_SOUND_POSITION. That
	 * call leaves the play button enabled because the offset is not below the click position.
	 */
	private void performPause(){
		
		mPlayer.pause();
		mButtonPlayPause.setImageDrawable(ThemesHelper.get_ic_sound_menu_play());
		stopAnimations();
		stopRecLightBlinking();
		
		playRewindFromPosition(CLICK_SOUND_POSITION);
		mChronoView.stopCounting();

	}
	
	private void stopAnimations(){
		stopWheelAnimation(mLeftWheel);
		stopWheelAnimation(mRightWheel);
		
		stopTapeAnimation(mLeftTape);
		stopTapeAnimation(mRightTape);
	}
	private void performPlay(){		
		// The position is read before start so the animations resume from where playback stopped
		// rather than from 0.
		int currentPos = mPlayer.getCurrentPosition();
		mPlayer.start();
		mButtonPlayPause.setImageDrawable(ThemesHelper.get_ic_sound_menu_pause());
		startAnimationsPlay(currentPos);
		startRecLightBlinking();
		mChronoView.continueCounting();

	}

	/**
	 * At position 0 only the click plays and nothing moves. Otherwise the wheels, tape and counter
	 * run backwards from the current position, and the player pauses and seeks to 0. The play
	 * button, disabled when the sound seeks below the click offset, is re-enabled after the
	 * clamped duration less MIN_TIME_REWIND. At 5000 ms the duration is 500 and the button returns
	 * after 350 ms; at 1000 ms, 100 is raised to 150 and it returns at once.
	 */
	private void performRewind() {
		
		boolean playedSound = false;
		
		if ((mPlayer != null) && (mPlayer.getCurrentPosition() != SOUND_BEGINNING)) {
			playRewindSound();
			playedSound = true;
		}
		
		if (!playedSound){
			playRewindFromPosition(CLICK_SOUND_POSITION);
		}
		else{
			
			// Read before pause and seekTo, which would otherwise leave it at 0.
			int currentPosition = mPlayer.getCurrentPosition();
			startAnimationsRewind(currentPosition);
			int duration = currentPosition/REWIND_ACCELREATOR_FACTOR;
			
			if(duration > MAX_TIME_REWIND){
				duration = MAX_TIME_REWIND;
			} else if(duration < MIN_TIME_REWIND){
				duration = MIN_TIME_REWIND;
			}
						
			// Uses the button's Handler, which exists only while the button is attached to a
			// window.
			mButtonRewind.getHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mButtonPlayPause.setEnabled(true);
				}
			}, duration - MIN_TIME_REWIND);
			
				
			configureRewindChronoView();
					
			mPlayer.pause();
			mPlayer.seekTo(0);

			stopRecLightBlinking();
		}
	}
	/**
	 * Blinks only while audio is playing: a 500 ms fade in, a 500 ms fade out, and one flip per
	 * second.
	 */
	private void startRecLightBlinking() {

		if ((mPlayer != null) && (mPlayer.isPlaying())) {
			int showTime = 500;
			int hideTime = 500;
			prepareRecLightToBlink(showTime, hideTime);
			showBlink();
			continueRecLightBlinking();
		}

	}

	private void prepareRecLightToBlink(int inDuration, int outDuration) {
		Animation in = new AlphaAnimation(0.0f, 1.0f);
		in.setDuration(inDuration);
		in.setFillAfter(true);
		mRecLight.setInAnimation(in);

		Animation out = new AlphaAnimation(1.0f, 0.0f);
		out.setDuration(outDuration);
		out.setFillAfter(true);
		mRecLight.setOutAnimation(out);
	}

	/**
	 * Each call flips the ImageSwitcher to its other child and toggles mIsLightOn to match.
	 */
	private void showBlink() 
	{
		mIsLightOn = !mIsLightOn ? true : false; 
		mRecLight.showNext();

	}

	/**
	 * Reschedules itself every second; the chain ends by itself once the player is null or no
	 * longer playing.
	 */
	private void continueRecLightBlinking() {

		int delay = 1000;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if ((mPlayer != null) && mPlayer.isPlaying()) {
					showBlink();
					continueRecLightBlinking();
				}
			}
		}, delay);
	}

	/**
	 * Zero-length animations make the final flip instant, so a light left on turns off
	 * immediately.
	 */
	private void stopRecLightBlinking() {

		if (mIsLightOn) {
			prepareRecLightToBlink(0, 0);
			mRecLight.showNext();
		}
		
		mIsLightOn = false;

	}
	/**
	 * Seeks the rewind sound so only its tail is heard. An offset below CLICK_SOUND_POSITION means
	 * a real rewind, so play stays disabled until performRewind re-enables it. The play icon is
	 * set in every case.
	 */
	private void playRewindFromPosition(int position){

		if (mRewindPlayer == null){
			createRewindSound();
		}
        // Only disable play pause button when rewinding
        if (position < CLICK_SOUND_POSITION){
            mButtonPlayPause.setEnabled(false);
        }
        mButtonPlayPause.setImageDrawable(ThemesHelper.get_ic_sound_menu_play());
        mRewindPlayer.seekTo(position);
		mRewindPlayer.start();
	}
	
	/**
	 * The sound offset mirrors the rewind length: at 5000 ms it seeks to 914 - 500 = 414. Above
	 * 9140 ms the whole sound plays from 0, and under 1500 ms only the click plays.
	 */
	private void playRewindSound() {
		
		if (mPlayer == null) {
			playRewindFromPosition(CLICK_SOUND_POSITION);
		} else {
		
			int currentPosition = mPlayer.getCurrentPosition();
			
			if(currentPosition < 1500){
				playRewindFromPosition(CLICK_SOUND_POSITION);
			}
			else if(currentPosition > (MAX_TIME_REWIND * REWIND_ACCELREATOR_FACTOR)){
				playRewindFromPosition(SOUND_BEGINNING);
			}
			else{
				playRewindFromPosition(MAX_TIME_REWIND - currentPosition/REWIND_ACCELREATOR_FACTOR);
			}
		}
	}

	/**
	 * Reuses one MediaPlayer, resetting it between messages. The reset also clears mCurrentAudio,
	 * so play stays blocked until the new file is prepared.
	 */
	private void prepareAudio() 
	{
		if (mCurrentId != null) {
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
			} else {
				mPlayer.reset();
				mCurrentAudio = null;
			}
			try {
				// The file path is the audio cache directory followed by the message id.
				mPlayer.setDataSource(GtokApplication.getAudioCacheDir() + mCurrentId);
			} catch (IllegalArgumentException e) {
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_audio),
						Toast.LENGTH_SHORT).show();
				return;
			} catch (NoExternalStorageException e) {
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_audio),
						Toast.LENGTH_SHORT).show();
				return;
			} catch (IllegalStateException e) {
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_audio),
						Toast.LENGTH_SHORT).show();
				return;
			} catch (IOException e) {
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_audio),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// A failed setDataSource or prepare is toasted and returns early, leaving mCurrentAudio
			// unset so playOrPause does not start the unprepared player.
			try {
				mPlayer.prepare();
			} catch (IllegalStateException e) {
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_audio),
						Toast.LENGTH_SHORT).show();
				return;
			} catch (IOException e) {
				Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_audio),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// When playback ends with the position still past 0, the tape auto-rewinds as if the
			// rewind button were pressed.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					if(mPlayer.getCurrentPosition() != 0)
					{
						performRewind();
					}
				}
			});
			mCurrentAudio = mCurrentId;
		}
	}
	
	/**
	 * The left tape starts shifted right by one pixel per 750 ms of audio on top of the base
	 * margin; for example, a 15000 ms clip adds 20 px. Playback then slides it back.
	 */
	private void placeInitialTapes() {
		// tapes initial position
		if (mPlayer != null) {
			int duration = mPlayer.getDuration();
			int cassetteLeftMargin = duration/TIME_PER_PIXEL_NORMAL + (int)getResources().getDimension(R.dimen.cassette_left_tape_left_margin);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = cassetteLeftMargin;
			mLeftTape.setLayoutParams(params);
		}
	}

	/**
	 * Play animations run from the current position to the end of the clip at normal speed, so
	 * they last as long as the remaining audio.
	 */
	private void startAnimationsPlay(int currentPosition) {
		
		startWheelAnimation(mLeftWheel, currentPosition, mPlayer.getDuration(), TIME_PER_ROUND_NORMAL);
		startWheelAnimation(mRightWheel, currentPosition, mPlayer.getDuration(), TIME_PER_ROUND_NORMAL);
	
		startTapeAnimation(mLeftTape, currentPosition, mPlayer.getDuration(), TIME_PER_PIXEL_NORMAL);
		startTapeAnimation(mRightTape, currentPosition, mPlayer.getDuration(), TIME_PER_PIXEL_NORMAL);
		
	}
	
	/**
	 * Rewind animations start from 0 and treat a tenth of the current position as their whole run,
	 * so they last that long, capped at 914 ms.
	 */
	private void startAnimationsRewind(int currentPosition) {

		startWheelAnimation(mLeftWheel, 0, currentPosition/REWIND_ACCELREATOR_FACTOR, TIME_PER_ROUND_FAST);
		startWheelAnimation(mRightWheel, 0, currentPosition/REWIND_ACCELREATOR_FACTOR, TIME_PER_ROUND_FAST);
		
		startTapeAnimation(mLeftTape, 0, currentPosition/REWIND_ACCELREATOR_FACTOR, TIME_PER_PIXEL_FAST);
		startTapeAnimation(mRightTape, 0, currentPosition/REWIND_ACCELREATOR_FACTOR, TIME_PER_PIXEL_FAST);
		
	}

	/**
	 * In play mode the wheel turns from the angle already played to the final angle: at 4000 of
	 * 10000 ms, it turns from 720 to 1800 degrees over 6000 ms. In rewind mode it spins from the
	 * full angle back to 0; 500 ms at 200 ms per round gives 900 degrees down to 0. The angle uses
	 * the uncapped duration, while the time is capped at 914 ms. The fill flags keep the wheel at
	 * its end angle afterwards.
	 */
	private void startWheelAnimation(View wheel, int currentPosition, int duration, int timePerRound) {
		
		float numberOfRoundsTotal;
		float numberOfRoundsPlayed;

		Animation wheelAnimation;

		numberOfRoundsTotal = (float)duration / timePerRound;
		numberOfRoundsPlayed = (float)currentPosition / timePerRound;
		
		if(timePerRound == TIME_PER_ROUND_NORMAL){
			
			wheelAnimation = new RotateAnimation(
					360*numberOfRoundsPlayed, 360*numberOfRoundsTotal, 
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			
		}else{
			
			wheelAnimation = new RotateAnimation(
					360*numberOfRoundsTotal, 0.0f, 
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			
			if(duration > MAX_TIME_REWIND){
				duration = MAX_TIME_REWIND;
			}
		}
		
		// Clamped at 0, so a position past the duration cannot give a negative length.
		wheelAnimation.setDuration(Math.max(0,duration -currentPosition));
		wheelAnimation.setFillAfter(true);
		wheelAnimation.setFillBefore(true);
		wheelAnimation.setFillEnabled(true);
		wheelAnimation.setInterpolator(new LinearInterpolator());

		wheel.clearAnimation();
		wheel.startAnimation(wheelAnimation);
	}

	/**
	 * Freezes the wheel at the angle for the player position with a zero-length animation, so
	 * pausing or rebuilding shows no jump; 5000 ms gives 900 degrees.
	 */
	private void stopWheelAnimation(View wheel){

		if (mPlayer != null) {
			wheel.clearAnimation();
			
			int currentPosition = mPlayer.getCurrentPosition();
			float numberOfRoundsPlayed = currentPosition/((float)TIME_PER_ROUND_NORMAL);
			Animation wheelAnimation = new RotateAnimation(360*numberOfRoundsPlayed,360*numberOfRoundsPlayed , RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			wheelAnimation.setDuration(0);
			wheelAnimation.setFillAfter(true);
			wheelAnimation.setFillBefore(true);
			wheelAnimation.setFillEnabled(true);
			wheel.startAnimation(wheelAnimation);
		}
	}
	
	/**
	 * Same scheme as the wheels, but as a horizontal shift. Play moves from the pixels already
	 * played to the full length; rewind slides from minus the full length back to 0. At 5000 ms,
	 * rewind moves 500/75, about 6.7 px, over 500 ms.
	 */
	private void startTapeAnimation(View tape, int currentPosition, int duration, int msPerPixel){

		float numOfpixelsTotal;
		float numOfPixelsPlayed;	

		Animation tapeAnimation;
		// Play at 750 ms per pixel moves the tape 8 px over 6000 ms. Rewind uses 75 so the tape
		// moves at ten times the speed.
		numOfpixelsTotal = (float)duration / msPerPixel;
		numOfPixelsPlayed = (float)currentPosition / msPerPixel;
		
		if(msPerPixel == TIME_PER_PIXEL_NORMAL){
			tapeAnimation = new TranslateAnimation(-numOfPixelsPlayed, -numOfpixelsTotal, 0, 0);
		}else{
			tapeAnimation = new TranslateAnimation(-numOfpixelsTotal, 0, 0,0);
			if(duration > MAX_TIME_REWIND){
				duration = MAX_TIME_REWIND;
			}
		}
		
		tapeAnimation.setDuration(Math.max(0,duration -currentPosition));
		tapeAnimation.setFillAfter(true);
		tapeAnimation.setFillBefore(true);
		tapeAnimation.setFillEnabled(true);
		tapeAnimation.setInterpolator(new LinearInterpolator());
		
		tape.clearAnimation();
		tape.startAnimation(tapeAnimation);
		
	}

	/**
	 * Holds the tape at the offset for the current position, matching where the play animation
	 * would have reached.
	 */
	private void stopTapeAnimation(View tape){
		
		if (mPlayer != null) {
			tape.clearAnimation();
			int currentPosition = mPlayer.getCurrentPosition();
			float numOfPixelsPlayed = (float)currentPosition / TIME_PER_PIXEL_NORMAL;

			Animation tapeAnimation = new TranslateAnimation(-numOfPixelsPlayed,  -numOfPixelsPlayed, 0, 0);
			tapeAnimation.setDuration(0);
			tapeAnimation.setFillAfter(true);
			tapeAnimation.setFillBefore(true);
			tapeAnimation.setFillEnabled(true);
			
			tape.startAnimation(tapeAnimation);
		}
	}
	
	/**
	 * Everything that animates is stopped first because the views are about to be detached and
	 * replaced. After the rebuild, the tape color and the wheel and tape positions are restored
	 * from the player state.
	 */
	public void changeOrientation(int orientation) {

		mChronoView.stopCounting();
		stopAnimations();

		stopRecLightBlinking();
		
		switch(orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
			changeOrientation(mLandscapeView,Configuration.ORIENTATION_LANDSCAPE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			changeOrientation(mPortraitView,Configuration.ORIENTATION_PORTRAIT);
			break;
		}
		setTapeColor();
		continueAnimations();
	}
	/**
	 * Reattaches the root cached for this orientation, or inflates and caches a new one the first
	 * time. initViews then rebinds all fields to the attached views.
	 */
	private void changeOrientation (View viewToChange,int orientation)
	{
		removeAllViews();
		if (viewToChange == null) {
			initWindow(orientation);
		} else {
			addView(viewToChange);
		}
		initViews();
	}
	/**
	 * With no player the loading wheel is shown. A playing player resumes its animations from the
	 * current position, and a paused one is frozen at it.
	 */
	private void continueAnimations() {
	
		if (mPlayer == null) {
			showLoading();
		} else {
			hideLoading();

			if (mPlayer.isPlaying()) {
				
				int currentPos = mPlayer.getCurrentPosition();
				startAnimationsPlay(currentPos);	       
				
			} else {
				stopWheelAnimation(mLeftWheel);
				stopWheelAnimation(mRightWheel);
				stopTapeAnimation(mLeftTape);
				stopTapeAnimation(mRightTape);
			}
		}
		
	}

	public void setCallback(Runnable callback) {
		mCallback = callback;
	}
		
	private void runCallback() 
	{
		if (mCallback != null)
		{
			mCallback.run();
		}
	}
	
	/**
	 * Exceptions from release are ignored, so the second player is still freed. Clearing both ids
	 * means the next prepare shows loading until setId is called again, and it then creates a new
	 * MediaPlayer.
	 */
	public void releaseMedia() {
		if (mPlayer != null) {
			try {
				mPlayer.release();
			} catch (Exception e) {
			}
			mPlayer = null;
		}
		
		if (mRewindPlayer != null) {
			try {
				mRewindPlayer.release();
			} catch (Exception e) {
			}
			mRewindPlayer = null;
		}
		mCurrentAudio = null;
		mCurrentId = null;
	}
	
	/**
	 * Without an author id the previous color stays.
	 */
	private void setTapeColor()
	{
		if(mCurrentAuthorId != null)
		{
			int rand = getRandomNumberFromId(mCurrentAuthorId);
			mColorView.setImageResource(TAPE_COLORS_IDS[rand%TAPE_COLORS_IDS.length]);
		}
	}
	
	/**
	 * Works on mCurrentAuthorId: it cuts the id at the first '@', stores the shortened value back,
	 * and returns the sum of its char values. For example, "ab@x" becomes "ab", the sum is 97 + 98
	 * = 195, and 195 % 8 = 3 picks tape_red.
	 */
	private int getRandomNumberFromId(String id)
	{
		int ret = 0;
		int subEnd = mCurrentAuthorId.indexOf('@');
		if(subEnd != -1)
		{
			mCurrentAuthorId = mCurrentAuthorId.substring(0, subEnd);
		}
		for (int i = 0; i < mCurrentAuthorId.length(); ++i)
		{
			ret += mCurrentAuthorId.charAt(i);
		}
		return ret;
		
	}

	/**
	 * Opens the share activity class supplied by the application, passing the message id as the
	 * text extra and the voice data marker as the special data extra.
	 */
	private void performClickOnSendButton(){

		Intent shareActivity = new Intent(getContext(), GtokApplication.getInstance().getGoChatShareActivityClass());
		shareActivity.setAction(GoChatShareActivity.ACTION_SEND);
		shareActivity.putExtra(android.content.Intent.EXTRA_TEXT, mCurrentId);
		shareActivity.putExtra(GoChatShareActivity.EXTRA_SPECIAL_DATA, MessageGroup.VOICE_DATA);
		
		getContext().startActivity(shareActivity);

	}
	
}
