/*
 * Counter shown as one ChronoTextView per digit inside a LinearLayout. It keeps its own integer
 * time and ticks it up or down each period, as ChronoTextView does, but splits the value across
 * the child views as digits of a configurable base. The range setters also size the digit count
 * from the larger bound unless setNumberOfFlippers has fixed it. load must run after the range is
 * set and before any tick or reset, since updateTextViews reads one entry of digitViews per digit.
 * The child views only display digits and never count.
 */
package com.brivaria.gochat.view.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.tools.DebugLog;
import com.brivaria.tools.Chronometable;

import java.util.ArrayList;

public class SeparateUnitsChronoTextView extends LinearLayout implements Chronometable{
	private int numberOfFlippers = 1;
	private int initialTime = 0;
	ArrayList<TextView> digitViews;
	private int finalTime = 0;
	private int currentTime = 0;
	private boolean isUpward = true;
	private boolean isCounting = false;
	/**
	 * When true, calculateNumberOfFlippers keeps the fixed digit count instead of deriving it.
	 */
	private boolean wasSettleNumberOfFliper = false;
	private Runnable callback = null;
	private int periodToChange = 1000;
	private int base = 10;
	private Runnable tick = null;

	public SeparateUnitsChronoTextView(Context context) {
		super(context);
	}

	public SeparateUnitsChronoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeparateUnitsChronoTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void initView() {
		// Sets only the border background; load adds the digit views.
		this.setBackgroundDrawable(ThemesHelper.get_bg_sound_counter_border());
	}

	public void setNumberOfFlippers(int numberOfFlippers) {
		this.numberOfFlippers = numberOfFlippers;
		wasSettleNumberOfFliper = true;
	}

	public int getCurrentTime() {
		return currentTime;
	}

	/**
	 * Only stores the value; the digits change on the next tick or load.
	 */
	public void setCurrentTime(int currentTime) {		
		this.currentTime = currentTime;	
	}	

	public void setInitialTime(int initialTime) {				
		setInitialTime(initialTime, initialTime);		
	}	

	public void setInitialTime(int initialTime, int currentTime){

		this.initialTime = initialTime;		
		this.currentTime = currentTime;
		finalTime = 0;
		// Unlike ChronoTextView, the direction here always comes from the range, with no manual
		// override.
		isUpward = false;
		numberOfFlippers = calculateNumberOfFlippers(initialTime, finalTime);
	}

	@Override
	public void setFinalTime(int finalTime) {
		initialTime = 0;
		currentTime = 0;
		this.finalTime = finalTime;	
		isUpward = true;
		numberOfFlippers = calculateNumberOfFlippers(initialTime, finalTime);
	}

	@Override
	public void setInterval(int initialTime, int finalTime) {
		this.initialTime = initialTime;
		currentTime = initialTime;
		this.finalTime = finalTime;
		isUpward = initialTime < finalTime;
		numberOfFlippers = calculateNumberOfFlippers(initialTime, finalTime);
	}	

	public int calculateNumberOfFlippers(int initialTime, int finalTime) {
		int result;

		if(wasSettleNumberOfFliper){
			result = numberOfFlippers;
		}
		else {
			// Digits needed for the larger absolute bound in base 10: 0 gives 1, 59 gives
			// floor(1.77)+1 = 2, and 999 gives 3.
			int maxTime = Math.max(Math.abs(initialTime), Math.abs(finalTime));
			if(maxTime == 0)
				result = 1;
			else
				result = (int)Math.floor(logX(base, maxTime)) + 1;
		}

		return result;
	}

	private static double logX(int base, double num){
		// Change of base: a logarithm in any base as the ratio of natural logarithms.
		return Math.log(num) / Math.log(base);
	}

	public void load(){
		initDigitViews();
		addChronoViewsToLayoutAndList();
		updateTextViews();
	}

	private void initDigitViews() {
		// Created once; later loads keep the list and its views.
		if(digitViews == null)
			digitViews = new ArrayList<TextView>(numberOfFlippers);
	}

	private void addChronoViewsToLayoutAndList() {

		DebugLog.addLog("ORIENTATION getChildCount(): " + this.getChildCount());

		// Starts from the current child count, so a repeat load only adds missing digits. add(i,
		// …) needs the list to already hold i entries, so the list size must match the child
		// count.
		for (int i = this.getChildCount(); i < numberOfFlippers; i++) {

			ChronoTextView chronoView = getNewInitializatedChronoView();
			digitViews.add(i, chronoView);
			this.addView(chronoView);

		}
	}

	private ChronoTextView getNewInitializatedChronoView() {
		ChronoTextView chronoView = new ChronoTextView(getContext());
		chronoView.setPadding(0,0, 0, GtokApplication.dipToPx(3));	
		chronoView.setBackgroundDrawable(ThemesHelper.get_bg_sound_counter_num_fliper());
		chronoView.setGravity(Gravity.CENTER);
		chronoView.setHeight(GtokApplication.dipToPx(21));
		chronoView.setWidth(GtokApplication.dipToPx(15));		
		chronoView.setTextSize(getResources().getDimension(R.dimen.chrono_text_size));
		chronoView.setTypeface(null, Typeface.BOLD);
		chronoView.setTextColor(getResources().getColor(R.color.white_text));
		return chronoView;
	}

	public void reset(){
		currentTime = initialTime;
		isCounting = false;
		updateTextViews();
	}

	private void updateTextViews() {
		int aux = currentTime;
		// Fills from the most significant digit: with 3 digits in base 10, 407 gives 4, 0, 7. A
		// value too wide puts the excess in the first cell, so 123 on 2 digits shows 12 and 3.
		for (int i = 0; i < numberOfFlippers; i++) {
			TextView chronoView = digitViews.get(i);
			int currentTenExponent = (int) Math.pow(base, numberOfFlippers - i - 1);
			int initialDigit = (int) Math.floor(aux / currentTenExponent);
			chronoView.setText(String.valueOf(initialDigit));
			aux = aux - (initialDigit * currentTenExponent);
		}
	}

	public void setBase(int base) {		
		// Affects the next digit-count calculation and redraw, so set it before the range setters.
		this.base = base;
	}

	private void advanceCounter() {
		// A tick still pending from before a stop is dropped, so only one chain counts.
		removeCallbacks(tick);
		postDelayed(tick = new Runnable() {
			@Override
			public void run() {
				// The end check comes before stepping, so the callback runs one period after the
				// final digits appear and the chain stops.
				if(isCounting && currentTime == finalTime){
					DebugLog.addLog("Counter Finalizando llamando Callback");
					if(callback != null){
						callback.run();
					}
				}
				else{
					if(isCounting){
						updateTime();
						advanceCounter();
					}
				}
			}
		}, periodToChange);
	}

	private void updateTime() {
		if(isUpward){
			currentTime++;
		}
		else{
			currentTime--;
		}
		updateTextViews();
	}

	@Override
	public void startCounting() {
		// Unlike ChronoTextView, starting does not rewind; it resumes from currentTime, just as
		// continueCounting does.
		isCounting = true;
		DebugLog.addLog("Counter startCounting de SeparateViews");
		advanceCounter();		
	}

	@Override
	public void stopCounting() {
		// A pending tick still fires, but does nothing while the flag is false.
		isCounting = false;
	}

	@Override
	public void continueCounting() {
		isCounting = true;
		advanceCounter();
	}

	@Override
	public void setPeriodToChange(int periodToChange) {
		this.periodToChange = periodToChange;		
	}

	@Override
	public void setCallback(Runnable callback) {
		this.callback = callback;
	}

}
