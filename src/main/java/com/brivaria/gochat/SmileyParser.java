/*
 * Converts a message into styled text with smileys, and gives access to each smiley's drawable and
 * text by position, plus its keys.
 */
package com.brivaria.gochat;

import android.content.Context;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;

public interface SmileyParser {

	public abstract SpannableStringBuilder putSmileys(String message, Context context);

	public abstract int getSmileysDrawable(int position);

	public abstract String getSmileysText(int position);

	public abstract String[] getShortSmileysMap();

	public abstract ArrayList<String> getKeys();

}
