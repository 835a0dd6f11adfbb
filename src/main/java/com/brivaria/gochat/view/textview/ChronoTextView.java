/*
 * A TextView that counts an integer up or down by one each period and shows the current value. The
 * range setters set the bounds and infer the direction unless setIsUpward has fixed it.
 * startCounting rewinds to the initial value; then advanceCounter posts a chain of delayed ticks
 * on the view, each stepping once and reposting itself until currentTime equals finalTime, when
 * the callback runs. stopCounting only clears the flag, so the next pending tick does nothing.
 */
package com.brivaria.gochat.view.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivaria.tools.Chronometable;

public class ChronoTextView extends TextView implements Chronometable{
	private int initialTime = 0;
	private int finalTime = 0;
	private int currentTime = 0;
	private boolean isUpward = true;
	private int periodToChange = 1000;
	private boolean isCounting = false;
	private Runnable callback = null;
	/**
	 * Once true, the direction from setIsUpward wins over the one each range setter would infer.
	 */
	private boolean wasUpwardSetManually = false;
	private Runnable tick = null;

	public ChronoTextView(Context context) {
		super(context);
	}

	public ChronoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChronoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void load(){
		setText(String.valueOf(currentTime));
	}

	public void reset(){
		currentTime = initialTime;
		isCounting = false;
		setText(String.valueOf(currentTime));
	}

	public void setCallback(Runnable callback) {
		this.callback = callback;
	}

	public void setIsUpward(boolean isUpward){
		this.isUpward = isUpward;
		wasUpwardSetManually = true;
	}

	public void setInitialTime(int initialTime) {
		this.initialTime = initialTime;
		currentTime = initialTime;
		// A countdown to zero: initial 30 shows 30, 29 … 0, counting down unless the direction was
		// fixed manually.
		finalTime = 0;
		if(!wasUpwardSetManually)
			isUpward = false;
	}

	public void setFinalTime(int finalTime) {
		initialTime = 0;
		currentTime = 0;
		this.finalTime = finalTime;
		if(!wasUpwardSetManually)
			isUpward = true;
	}

	public void setInterval(int initialTime, int finalTime){
		this.initialTime = initialTime;
		currentTime = initialTime;
		this.finalTime = finalTime;
		// Direction follows the range: 5 to 2 counts down and 2 to 5 counts up. Equal bounds end
		// on the first tick.
		if(!wasUpwardSetManually)
			isUpward =  initialTime < finalTime;
	}

	public void setPeriodToChange(int periodToChange) {
		this.periodToChange = periodToChange;
	}

	public void startCounting() {
		isCounting = true;
		// Rewinds to initialTime each time, unlike continueCounting, which keeps currentTime.
		currentTime = initialTime;
		advanceCounter();
	}

	public void stopCounting() {
		// A tick already posted still runs, but with the flag false it neither steps nor reposts.
		isCounting = false;
	}

	public void continueCounting() {
		isCounting = true;
		advanceCounter();
	}

	private void advanceCounter() {
		// A tick still pending from before a stop is dropped, so only one chain counts.
		removeCallbacks(tick);
		postDelayed(tick = new Runnable() {
			@Override
			public void run() {
				// The end check comes before stepping, so the callback runs one period after the
				// final value appears and no further tick is posted.
				if(isCounting && currentTime == finalTime){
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

	public static final int INFINITE = Integer.MAX_VALUE;

	private void updateTime(){

		if(isUpward){
			currentTime++;
		}
		else{
			currentTime--;
		}
		setText(String.valueOf(currentTime));
	}

}
