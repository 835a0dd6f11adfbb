package com.brivaria.gochat.view;

import android.view.View;

/**
 * 
 * DragViewMediator 
 * Mediator interface that allows to interact among objects that want to 
 * control the dragging or disappearing behaviour of some of its components
 */
public interface DragViewMediator {
	
	/**
	 * At any touch detected within the DragView
	 * @param dragView the DragView that has detected the movement
	 */
	public void touchDetected(DragView dragView);

	/**
	 * Required for determining when the DragView should disappear
	 * @return true if the DragView has to disappear, false otherwise
	 */
	public boolean hasToDisappear(DragView dragView);

	/**
	 * Get all the Views that must disappear
	 * @return An array containing the views to hide
	 */
	public View[] getDisappearingViews(DragView dragView);
	
}
