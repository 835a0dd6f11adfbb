package com.brivaria.gochat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.themes.ThemesConstants;
import com.brivaria.gochat.themes.ThemesHelper;

/**
 * Customizable dialog with a metal spiral in the header and some custom theme
 * support.
 * Based on the Dialog class with some inspiration from the AlertDialog class.
 */
public abstract class SpiralDialog extends Dialog {
	/** Text for the positive button */
	private String mPositiveButtonText;

	/** Text for the negative button */
	private String mNegativeButtonText;

	/** Listener for clicks on positive button */
	private View.OnClickListener mPositiveButtonClickListener;

	/** Listener for clicks on negative button */
	private View.OnClickListener mNegativeButtonClickListener;

	/**
	 * When false, the layout's own backgrounds are kept for the header, body and buttons instead
	 * of the ThemesHelper drawables.
	 */
	protected boolean mApplyTheme = true;

	public SpiralDialog(Context context) {
		super(context, R.style.Dialog);
	}

	public SpiralDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Retrieves the title string of the dialog
	 */
	public abstract String getTitle();

	/**
	 * Method called when the dialog is going to be shown. The view is created
	 * dynamically by retrieving a dummy layout and adding the custom parts.
	 */
	private void createView() {
		// Inflated with a null parent so the layout's own root becomes the content view; all later
		// findViewById calls depend on this layout's ids.
		setContentView(View.inflate(getContext(), R.layout.dialog_spiral, null));

		initHeader();
		initTitle();
		initBody();
		initBodyContainer();
		initFooterButtons();
	}

	@Override
	public void show() {
		// The view is rebuilt on every show, so the layout always reflects the current buttons,
		// title and theme flag set since the last call.
		createView();
		super.show();
	}

	/**
	 * Returns the body view. If called twice it might return the same view than
	 * before.
	 * 
	 * @return the body view as defined by the abstract class
	 */
	protected abstract View getBody();

	/**
	 * Handles the configuration of the header.
	 */
	private void initHeader() {
		ImageView leftHole = (ImageView) findViewById(R.id.header_holes_left);
		ImageView righHole = (ImageView) findViewById(R.id.header_holes_right);
		View middle = findViewById(R.id.header_holes_center);

		if (mApplyTheme) {
			leftHole.setBackgroundDrawable(ThemesHelper
					.get_bg_spiral_dialog_left());
			righHole.setBackgroundDrawable(ThemesHelper
					.get_bg_spiral_dialog_right());
			middle.setBackgroundDrawable(ThemesHelper
					.get_bg_spiral_dialog_middle());
		}
	}

	/**
	 * Handles the configuration of the title.
	 */
	private void initTitle() {
		String title = getTitle();

		TextView dialogTitle = (TextView) findViewById(R.id.dialog_title);
		ImageView underline = (ImageView) findViewById(R.id.underline_text);
		// Theme 502 shows the title in upper case
		if (GtokApplication.currentTheme == ThemesConstants.HOLO_THEME && title != null) {
			title = title.toUpperCase();
		}

		if (title != null) {
			dialogTitle.setText(title);
			underline.setVisibility(View.VISIBLE);
		} else {
			dialogTitle.setVisibility(View.GONE);
			underline.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the configuration of the body view
	 */
	private void initBody() {
		ViewGroup mBody = (ViewGroup) findViewById(R.id.dialog_body);
		if (mApplyTheme) {
			mBody.setBackgroundDrawable(ThemesHelper
					.get_bg_spiral_dialog_body());
		}
	}

	/**
	 * Adds the body view to the body container
	 */
	private void initBodyContainer() {
		ViewGroup content = (ScrollView) findViewById(R.id.body_container);
		// addView throws if the body already has a parent, so a body kept from an earlier show is
		// detached from its old layout first.
		View body = getBody();
		if (body.getParent() instanceof ViewGroup) {
			((ViewGroup) body.getParent()).removeView(body);
		}
		content.addView(body);
	}

	/**
	 * Sets the button's title and click listener
	 */
	public void setPositiveButton(int positiveButtonText,
			View.OnClickListener listener) {
		// The cast to String fails if the resource text is styled, since getText can return a
		// non-String CharSequence.
		mPositiveButtonText = (String) getContext().getText(positiveButtonText);
		mPositiveButtonClickListener = listener;
	}

	public void setPositiveButton(String positiveButtonText,
			View.OnClickListener listener) {
		mPositiveButtonText = positiveButtonText;
		mPositiveButtonClickListener = listener;
	}

	public void setNegativeButton(int negativeButtonText,
			View.OnClickListener listener) {
		mNegativeButtonText = (String) getContext().getText(negativeButtonText);
		mNegativeButtonClickListener = listener;
	}

	public void setNegativeButton(String negativeButtonText,
			View.OnClickListener listener) {
		mNegativeButtonText = negativeButtonText;
		mNegativeButtonClickListener = listener;
	}

	/**
	 * A button is shown only when its listener is non-null; text set with a null listener is
	 * ignored. Each click runs the listener first and then dismisses.
	 */
	private void initFooterButtons() {
		if (mNegativeButtonClickListener != null) {
			Button negativeButton = (Button) findViewById(R.id.button_negative);
			negativeButton.setVisibility(View.VISIBLE);
			if (mApplyTheme) {
				negativeButton.setBackgroundDrawable(ThemesHelper
						.get_button_spiral_dialog_negative());
			}

			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNegativeButtonClickListener.onClick(v);
					dismiss();
				}
			});
			negativeButton.setText(mNegativeButtonText);
		}

		if (mPositiveButtonClickListener != null) {
			Button positiveButton = (Button) findViewById(R.id.button_positive);
			if (mApplyTheme) {
				positiveButton.setBackgroundDrawable(ThemesHelper
						.get_button_spiral_dialog_positive());
			}

			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPositiveButtonClickListener.onClick(v);
					dismiss();
				}
			});
			positiveButton.setText(mPositiveButtonText);
		}

		// With no listeners at all the whole button row is hidden.
		if (mNegativeButtonClickListener == null
				&& mPositiveButtonClickListener == null) {
			findViewById(R.id.layout_buttons).setVisibility(View.GONE);
		}
	}
}
