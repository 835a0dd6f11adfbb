/*
 * Dialog subclass whose Builder inflates the custom_dialog layout and fills in a title, up to two
 * buttons and one body. Setters only store values; create() does all the view work, so later
 * setter calls do not change a dialog already built. The body is chosen in priority order: message
 * text, custom view, a four-column smiley grid, an item list, or nothing. When only one button
 * text is set, it goes on singleButton and the positive and negative buttons are hidden.
 */
package com.brivaria.gochat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class CustomDialog extends Dialog {
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Looks the button up by id in the dialog's content. After a one-button create(), the text
	 * sits on singleButton, so this returns a hidden view.
	 */
	public Button getPositiveButton() {
		return (Button) findViewById(R.id.positiveButton);
	}

	public Button getNegativeButton() {
		return (Button) findViewById(R.id.negativeButton);
	}
	
	/**
	 * Grid adapter over the application's smiley map. The count, keys and drawables are read by
	 * the same position, so all three must line up index for index.
	 */
	private static class SmileysAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mParentContext;
		private Resources mResources;
		
		public SmileysAdapter  (Context context) {
			mParentContext = context;
			mResources = mParentContext.getResources();
			mInflater = (LayoutInflater) mParentContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return  GtokApplication.getInstance().getSmileyMap()
					.getShortSmileysMap().length;
		}

		public Object getItem(int position) {
			return GtokApplication.getInstance().getSmileyMap().getKeys().get(position);
		}

		/**
		 * Every id is 0; the grid's click handler works from position alone.
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when given and inflates smilies_list otherwise. A layout without the
		 * smiley image is returned unfilled.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.smilies_list, null);
			}
	
			ImageView iv=(ImageView) v.findViewById(R.id.smiley);
			if (iv!=null) {
				iv.setImageDrawable(mResources.getDrawable(GtokApplication.getInstance().getSmileyMap()
						.getSmileysDrawable(position)));
			}
			return v;
		}
		
	}

	public static class Builder {
		private Context context;
		private String positiveButtonText, negativeButtonText, message, title;
		private String[] items;
		private View contentView;
		/**
		 * Package-private listener fields, read later by the click callbacks that create() builds.
		 */
		DialogInterface.OnClickListener positiveButtonClickListener,
				negativeButtonClickListener, itemsListener;
		EditText editText;
		private boolean smileysDialog=false;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			// getText returns a CharSequence, so the resource must resolve to a plain String or
			// this cast throws ClassCastException.
			this.message = (String) context.getText(message);
			return this;
		}

		public Builder setItems(String[] items,
				DialogInterface.OnClickListener onClickListener) {

			this.items = items;
			this.itemsListener = onClickListener;
			return this;
		}
		
		/**
		 * Marks the dialog as a smiley picker. A chosen smiley's text is appended to this
		 * EditText.
		 */
		public Builder setSmileysDialog (EditText text) { 
			smileysDialog=true;
			editText=text;
			return this;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustomDialog dialog = new CustomDialog(context,
					R.style.Dialog);
			View layout = inflater.inflate(R.layout.custom_dialog, null);
			dialog.addContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			if (title == null)
				layout.findViewById(R.id.title).setVisibility(View.GONE);
			else {
				((TextView) layout.findViewById(R.id.title)).setText(title);
			}

			// Example: setPositiveButton("OK", l) with no negative text puts "OK" on singleButton
			// and hides the pair. With both texts set, "OK" goes on positiveButton.
			if(positiveButtonText!=null){
			Button button;
			if (negativeButtonText == null) {
				button = (Button) layout.findViewById(R.id.singleButton);
				((Button) layout.findViewById(R.id.positiveButton))
						.setVisibility(View.GONE);
				((Button) layout.findViewById(R.id.negativeButton))
				.setVisibility(View.GONE);
				((Button) layout.findViewById(R.id.singleButton))
				.setVisibility(View.VISIBLE);
			} else {
				button = (Button) layout.findViewById(R.id.positiveButton);
			}
			
			button.setText(positiveButtonText);
			// The click handler only forwards to the listener with BUTTON_POSITIVE and never
			// dismisses the dialog, so the listener must close it if needed. With no listener, the
			// button shows but does nothing.
			if (positiveButtonClickListener != null) {
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						positiveButtonClickListener
								.onClick(dialog,
										DialogInterface.BUTTON_POSITIVE);
					}
				});
				}
			} else
				layout.findViewById(R.id.positiveButton).setVisibility(
						View.GONE);

			// Mirror of the positive case: a lone negative text also moves to singleButton.
			if(negativeButtonText!=null){
			Button button;
			if (positiveButtonText == null) {
				button = (Button) layout.findViewById(R.id.singleButton);
				((Button) layout.findViewById(R.id.positiveButton))
						.setVisibility(View.GONE);
				((Button) layout.findViewById(R.id.negativeButton))
				.setVisibility(View.GONE);
				((Button) layout.findViewById(R.id.singleButton))
				.setVisibility(View.VISIBLE);

			} else {
				button = (Button) layout.findViewById(R.id.negativeButton);
			}
			
			button.setText(negativeButtonText);
			if (negativeButtonClickListener != null) {
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						negativeButtonClickListener
								.onClick(dialog,
										DialogInterface.BUTTON_NEGATIVE);
					}
				});
				}
			}
			else
				layout.findViewById(R.id.negativeButton).setVisibility(
						View.GONE);
			
			// With no buttons at all, the footer is emptied and given the no-footer background.
			if(negativeButtonText==null&&positiveButtonText==null){
				LinearLayout footerLayout=(LinearLayout) layout.findViewById(R.id.footer);
				footerLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gochat_dialog_no_footer));
				footerLayout.removeAllViews();
			}

			// A message wins over every other body. Example: calling setMessage and setItems shows
			// only the message, and the items are ignored.
			if (message != null)
				((TextView) layout.findViewById(R.id.message))
						.setText(message);
			else if (contentView != null) {
				// add the contentView to the dialog body
				((LinearLayout) layout.findViewById(R.id.content))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.content))
						.addView(contentView, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
			} 
			else if (smileysDialog) {
				((LinearLayout) layout.findViewById(R.id.content))
						.removeAllViews();
				GridView grid=new GridView(context);
				grid.setNumColumns(4);
				grid.setAdapter(new SmileysAdapter (context));
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					// Appends the text for the tapped position to the current EditText contents,
					// then cancels the dialog.
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						editText.setText(editText.getText().toString().concat(
								GtokApplication.getInstance().getSmileyMap()
										.getSmileysText(position)));
						dialog.cancel();
					}
				});
				((LinearLayout) layout.findViewById(R.id.content))
				.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			} else if (items != null) {
				((LinearLayout) layout.findViewById(R.id.content))
						.removeAllViews();
				// Item clicks pass the list position to the listener as the which argument. The
				// dialog stays open unless the listener closes it.
				ListView list = new ListView(context);
				list.setAdapter(new ArrayAdapter<String>(context,
						R.layout.dialog_list, R.id.text, items));
				list.setDivider(context.getResources().getDrawable(GtokApplication.RES_LIST_SEPARATOR));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(
							AdapterView<?> parent, View view,
							int position, long id) {
						itemsListener.onClick(dialog, position);

					}
				});
				((LinearLayout) layout.findViewById(R.id.content))
						.addView(list, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));

			} else
			{
				((LinearLayout) layout.findViewById(R.id.content))
				.setVisibility(View.GONE);

			}
			// The layout was already attached through addContentView above; this sets it as the
			// dialog's whole content.
			dialog.setContentView(layout);

			
			return dialog;
		}
	}
}
