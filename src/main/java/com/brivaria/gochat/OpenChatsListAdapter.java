/*
 * Backs the open-chats list with one row per conversation. The rows come from a copy of the
 * ConversationCollection taken in onResume, and that copy is sorted on every notifyDataSetChanged.
 * While resumed, the adapter observes the collection: update adds the buffer of a Person whose
 * conversation opened, or removes it when the conversation closed, then resizes the container view
 * and refreshes. Rows bind LastMessageTextView and NumNewMessagesTextView to a buffer, and onPause
 * resets every holder ever created and stops observing. onResume must run before update, because
 * update uses mConvs without a null check.
 */
package com.brivaria.gochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivaria.gochat.view.LastMessageTextView;
import com.brivaria.gochat.view.NumNewMessagesTextView;
import com.brivaria.gochat.view.OpenChatsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

public class OpenChatsListAdapter extends BaseAdapter implements
		Observer {
	private ArrayList<ConversationBuffer> mConvs;
	private LayoutInflater mInflater;

	/**
	 * Holds every ViewHolder inflated so onPause can reset their bound views. It only grows, since
	 * recycled rows reuse an existing holder.
	 */
	private ArrayList<ViewHolder> mObserverTags = new ArrayList<ViewHolder>();
	private OpenChatsView mContainerView;
	/**
	 * The row for this Person hides its new-message count; null means every row shows one.
	 */
	private Person mNoCountPerson;

	public OpenChatsListAdapter(Context context, OpenChatsView containerView) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContainerView = containerView;
	}

	public void setNoCountPerson(Person noCountPerson) {
		mNoCountPerson = noCountPerson;
	}

	@Override
	public int getCount() {
		return mConvs == null ? 0 : mConvs.size();
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		try {
			o = mConvs.get(position);
		} catch (Exception e) {
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		if (mConvs == null) {
			super.notifyDataSetChanged();
		} else {
			try {
				// Sorting uses ConversationBuffer's natural order. Any failure is swallowed so the
				// refresh still happens.
				Collections.sort(mConvs);
			} catch (Exception e) {
			}
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Creates the row showing a conversation: avatar, name, last message
	 * and number of new messages.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			v = mInflater.inflate(R.layout.chat_list_row, null);
			holder.avatar = (ImageView) v.findViewById(R.id.avatar);
			holder.newMessages = (NumNewMessagesTextView) v
					.findViewById(R.id.notif_new_messages);
			holder.nick = (TextView) v.findViewById(R.id.nick);
			holder.message = (LastMessageTextView) v.findViewById(R.id.message);
			v.setTag(holder);
			mObserverTags.add(holder);
		} else {
			v = convertView;
			// A recycled view may have been hidden by an earlier failed bind, so it is made
			// visible again.
			v.setVisibility(View.VISIBLE);
			holder = (ViewHolder) v.getTag();
		}
		GtokApplication app = GtokApplication.getInstance();
		try {
			ConversationBuffer conver = mConvs.get(position);
			// Set data
			GtokContactList contactList = app.getContactListInstance();

			Person person = contactList.getContact(conver.getReceiverId());
			app.avatarHelper.fetchDrawableOnThread(person, holder.avatar);
			holder.nick.setText(person.getName());

			// Start observing for changes:
			// -- Change in number of new messages
			// -- Change in last message content
			holder.message.setBuffer(conver);
			// For the excluded contact, the counter is reset and hidden instead of being bound to
			// the buffer.
			if (mNoCountPerson != null && person.equals(mNoCountPerson)) {
				holder.newMessages.reset();
				holder.newMessages.setVisibility(View.GONE);
			} else {
				holder.newMessages.setBuffer(conver);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a null contact or an out-of-range position, hides the row
			// rather than breaking the list.
			v.setVisibility(View.GONE);
		}

		return v;
	}

	private class ViewHolder {
		public ImageView avatar;

		public LastMessageTextView message;
		public NumNewMessagesTextView newMessages;
		public TextView nick;
	}

	@Override
	/**
	 * @see java.util.Observer#update(Observable, Object)
	 * This is used to keep track of the state of the conversations: removing when a conversation is closed,
	 * adding new ones for a Person with an open conversation.
	 */
	public void update(Observable observable, Object data) { // attended case: ConversationCollection
		if(data instanceof Person) {
			Person contactUpdated = (Person)data;
			ConversationBuffer conv = contactUpdated.conversation;
			if(conv != null) {
				// The contains check stops a duplicate row when the same Person is reported again.
				if (!mConvs.contains(conv)) {
					mConvs.add(conv);
					mContainerView.setListHeight(getCount());
					notifyDataSetChanged();
				}
			}
			else {
				removeConversation(contactUpdated);
				int count = getCount();
				
				if(getCount() == 0)
					mContainerView.notifyEmptyAdapter();
				
				mContainerView.setListHeight(count);
				notifyDataSetChanged();
			}
		}
	}
	
	private void removeConversation(Person person) {
		// Scans from the end and removes only the first buffer whose mReceiver is this exact
		// Person object, so each call removes at most one row.
		for (int i = mConvs.size()-1; i >= 0; i--) {
			if (mConvs.get(i).mReceiver == person) {
				mConvs.remove(i);
				break;
			}
		}
	}

	public void onResume() {
        ConversationCollection convs = GtokApplication.getInstance().getConversationCollectionInstance();
        if(convs != null) {
            synchronized(convs) {
            	// Copying and subscribing happen while holding the collection's monitor, which
            	// keeps them together for any code that changes the collection under that same
            	// monitor.
            	mConvs = new ArrayList<ConversationBuffer>(convs);
                convs.startObserve(this);
            }
        	mContainerView.setListHeight(getCount());
            notifyDataSetChanged();
        }
	}

	public void onPause() {
		for (ViewHolder t : mObserverTags) {
			t.newMessages.reset();
			t.message.reset();
		}
		// Failures in stopObserve, such as a missing collection, are ignored.
		try {
			GtokApplication
					.getInstance()
					.getConversationCollectionInstance()
					.stopObserve(this);
		} catch (Exception e) {
		}
	}
}
