package com.brivaria.gochat.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.brivaria.gochat.R;
import com.brivaria.gochat.themes.ThemesHelper;

/**
 * 
 * @class EditableSpinner 
 * A class including an editable EditText and a button, 
 * which when pressed shows a list of options to select from.
 */
public class EditableSpinner extends LinearLayout {
	
	/**
	 * The title of the options dialog.
	 */
	public String prompt = null;
	
	/**
	 * The image button.
	 */
	public ImageButton imageButton;
	
	/**
	 * The layout.
	 */
	public LinearLayout layout;
	
	/**
	 * The edit text.
	 */
	public EditText editText;
	
	/**
	 * The text size for the EditableSpinner.
	 */
	private static final int DEFAULT_TEXT_SIZE_SP = 16;
	
	/**
	 * The adapter of elements.
	 */
	private ListAdapter mAdapter;
	
	/**
	 * 
	 * @class SpinnerClickListener 
	 * The class which wraps the click listener for the
	 * elements.
	 */
	private class SpinnerClickListener implements OnClickListener {
		
		/**
		 * A click with an empty adapter does nothing, so no empty dialog is shown.
		 */
		public void onClick(View v) {
			if (areElementsToShow()) {
				showOptions();
			}
		}
		
		/**
		 * Creates and shows the display with the available options.
		 */
		private void showOptions() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			// A null prompt gives a dialog with no title.
			builder.setTitle(prompt);
			builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Items are cast to String, so the adapter must hold strings or this throws
					// ClassCastException.
					editText.setText((String)mAdapter.getItem(which));
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
    /**
     * The minimum implementation of the constructor for this EditableSpinner class.
     * @param context The context of the view.
     */
    public EditableSpinner(Context context) {
        super(context);
        initView();
    }
    
    /**
     * A more complex implementation of the constructor for this EditableSpinner class.
     * @param context The context of the view.
     * @param attrs The attributes for this view, specified at the XML of the layout.
     */
    public EditableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    /**
     * The more complex implementation of the constructor for this EditableSpinner class.
     * @param context The context of the view.
     * @param attrs The attributes for this view, specified at the XML of the layout.
     * @param defStyle The default style, if there is any. 0 if there is not.
     */
    public EditableSpinner(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is ignored
        super(context, attrs);
        initView();
    }
    
    
    /** 
     * Initializes all the elements in the EditableSpinner. It looks for them and assigns
     * them necessary behaviour.
     */
    private void initView() {
    	// inflate the view
    	inflate(getContext(), R.layout.editable_spinner, this);
    	editText = (EditText) findViewById(R.id.editable_spinner_edit_text);
    	// The size is in sp, so it scales with the user's font-size setting.
    	editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP);
    	editText.setSingleLine();
    	
    	imageButton = (ImageButton)findViewById(R.id.editable_spinner_image_button);
    	imageButton.setImageDrawable(ThemesHelper.get_button_editable_spinner());
    	imageButton.setOnClickListener(new SpinnerClickListener());
    	
    	layout = (LinearLayout)findViewById(R.id.editable_spinner_layout);
    	layout.setBackgroundDrawable(ThemesHelper.get_input_spiral_dialog());
    }
    
    /**
     * Sets the adapter containing the entries for this EditableSpinner.
     * @param adapter The ListAdapter which will contain the different elements.
     */
    public void setAdapter(ListAdapter adapter) {
    	mAdapter = adapter;
    }
    
	/**
	 * The image button stays disabled when the adapter is empty even if enabled is true; this is
	 * decided only at call time, so a later setAdapter does not re-enable it.
	 */
	public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
    	editText.setEnabled(enabled);
    	// image button only works if enabled
    	boolean imageButtonEnabled = mustSetEnabledImageButton(enabled);
    	imageButton.setEnabled(imageButtonEnabled);
    	layout.setEnabled(enabled);
    }
    
    /**
     * Determines if the image button must be enabled or not, depending on 
     * if the user wants it to be enable and if there are items in the adapter.
     * @param enabled Flag indicating if the user wants the component to be enabled (and not only its EditText).
     * @return True if the button has to be enabled, false if not.
     */
    private boolean mustSetEnabledImageButton(boolean enabled) {
    	return enabled && areElementsToShow();
    }
    
    /**
     * Gets the prompt that the user provided as text.
     * @return The prompt that the user provided as text.
     */
    public String getPrompt() {
    	return prompt;
    }
    
    /**
     * Sets the prompt.
     * @param prompt The prompt that the user wants. <code>null</code> for not using any.
     */
    public void setPrompt(String prompt) {
    	this.prompt = prompt;
    }
    
    /**
     * Determines if there is any element in the adapter and thus, if any element is able to be shown.
     * @return True if there is any element in the adapter and false if there is none.
     */
    private boolean areElementsToShow() {
    	// Throws if setAdapter was never called, both when the button is clicked and in
    	// setEnabled.
    	return mAdapter.getCount() != 0;
    }
}
