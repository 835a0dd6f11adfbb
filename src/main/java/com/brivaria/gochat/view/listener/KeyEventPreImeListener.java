/*
 * Callback for key events seen before the input method; returning true consumes them.
 */
package com.brivaria.gochat.view.listener;

import android.view.KeyEvent;

public interface KeyEventPreImeListener {
	public boolean onKeyEvent(KeyEvent event);
}
