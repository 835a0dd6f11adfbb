package com.brivaria.gochat.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brivaria.gochat.R;

/**
 * A simple dialog containing a list item to choose from.
 */
public class SpiralListDialog extends SpiralDialog {
	/** The body view. */
	private View mBody;

	/**
	 * The title string id.
	 */
	private int mTitle;

	/**
	 * Instantiates a new list dialog.
	 * 
	 * @param context
	 *            the context
	 * @param list
	 *            the list of contents
	 */
	public SpiralListDialog(Context context, int title, String[] list,
			final DialogInterface.OnClickListener onItemClickListener) {
		// The body is built once here and returned on every getBody call, so it stays the same
		// view across shows.
		super(context);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup body = (ViewGroup) inflater.inflate(R.layout.dialog_list,
				null);

		final ListView listView = (ListView) body.findViewById(android.R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(context,
				R.layout.row_list_basic, R.id.text, list));
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The selected row position is passed as the "which" argument, then the dialog
				// closes.
				onItemClickListener.onClick(SpiralListDialog.this, pos);
				dismiss();
			}
		});

		mTitle = title;
		mBody = body;
	}

	@Override
	public String getTitle() {
		// mTitle must be a valid string resource id; getString throws otherwise.
		return getContext().getResources().getString(mTitle);
	}

	@Override
	protected View getBody() {
		return mBody;
	}
}
