package com.brivaria.gochat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.contact.GtokContactList;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.message.ConversationBuffer;
import com.brivaria.gochat.message.ConversationCollection;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.view.FrameAvatarView;
import com.brivaria.gochat.view.OpenChatsView;
import com.brivaria.gochat.view.imageview.RowIconImageView;
import com.brivaria.gochat.view.imageview.StateView;
import com.brivaria.gochat.view.textview.LastMessageTextView;
import com.brivaria.gochat.view.textview.NumNewMessagesTextView;
import com.brivaria.tools.TimeTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

/**
 * Base list of open conversations, kept sorted and in step with the conversation collection it
 * observes; subclasses pick the row layout.
 */
public abstract class OpenChatsListAdapter extends BaseAdapter implements Observer {
	private static final String TAG = GtokApplication.getDebugTag(OpenChatsListAdapter.class);
	private final LayoutInflater mInflater;
	private ArrayList<ConversationBuffer> mConvs;
	protected OpenChatsView mOpenChatsView;
	private Person mNoCountPerson;
	/**
	 * Every holder ever created, so onPause can reset the state views of all rows, visible or
	 * recycled.
	 */
	private final ArrayList<ViewHolder>	mObserverTags = new ArrayList<ViewHolder>();
	private Context mContext;


	public OpenChatsListAdapter(Context context, OpenChatsView openChatsView) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOpenChatsView = openChatsView;
		mContext = context;
	}

	public void setNoCountPerson(Person p) {
		mNoCountPerson = p;
	}

	public int getCount() {
		return (mConvs == null) ? 0 : mConvs.size();
	}

	public Object getItem(int position) {
		Object o = null;
		try {
			// Out-of-range positions, or an adapter used before onResume, give null instead of
			// throwing.
			o = mConvs.get(position);
		} catch (Exception e) {}
		return o;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Re-sorts on every refresh so rows always follow the ConversationBuffer ordering; a failed
	 * sort still refreshes the list.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (mConvs == null) {
			super.notifyDataSetChanged();
		} else {
			try {
				Collections.sort(mConvs);
			} catch (Exception e) {}
			super.notifyDataSetChanged();
		}
	}

	protected class ViewHolder {

		public View avatar;

		public NumNewMessagesTextView newMessages;

		public TextView nick;

		public LastMessageTextView message;

		public RowIconImageView sendIcon;

		public StateView state;

		public ImageView silence;

		public TextView time;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			holder = new ViewHolder();

			view = mInflater.inflate(getNewViewLayoutId(), null);
			holder.avatar = view.findViewById(R.id.avatar_view); // avatar
			holder.newMessages = (NumNewMessagesTextView) view.findViewById(R.id.notif_new_messages);
			holder.nick = (TextView) view.findViewById(R.id.nick);
			holder.message = (LastMessageTextView) view.findViewById(R.id.message);
			holder.sendIcon = (RowIconImageView) view.findViewById(R.id.send_image);
			holder.state = (StateView) view.findViewById(R.id.state);
			holder.silence = (ImageView) view.findViewById(R.id.image_silence);
			// The mute icon comes from the current theme and is set once, when the row is created.
			holder.silence.setImageDrawable(ThemesHelper.get_ic_contact_row_mute());
			holder.time = (TextView) view.findViewById(R.id.time);
			view.setTag(holder);
			mObserverTags.add(holder);

		} else {
			view = convertView;
			// A recycled row may have been hidden by an earlier failure, so it is made visible
			// again.
			view.setVisibility(View.VISIBLE);
			holder = (ViewHolder) view.getTag();
		}

		GtokApplication app = GtokApplication.getInstance();

		try {

			holder.newMessages.setBackgroundDrawable(ThemesHelper.get_ic_contact_row_new_messages());
			ConversationBuffer conver = mConvs.get(position);

			GtokContactList contactList = app.getContactListInstance();

			Person person = contactList.getContact(conver.getReceiverId());

			// Avatar, send icon, state and time are optional views, so a layout may leave them
			// out; nick, message, newMessages and silence must exist.
			if (holder.avatar != null) {

				if(holder.avatar instanceof FrameAvatarView) {
					((FrameAvatarView)holder.avatar).load(person);
				} else {
					app.avatarHelper.fetchDrawableOnThread(person,
							(ImageView) holder.avatar);
				}
			}

			holder.nick.setText(person.getName());

			holder.message.loadText(conver);

			// The conversation set by setNoCountPerson never shows an unread count.
			if ((mNoCountPerson == null) || !person.equals(mNoCountPerson)) {
				holder.newMessages.loadText(conver);
			} else {
				holder.newMessages.setVisibility(View.GONE);
			}

			if (holder.sendIcon != null) {
				holder.sendIcon.loadImage(conver);
			}

			if(holder.state != null) {
				holder.state.setPerson(person);
			}

			if(holder.time != null) {
				holder.time.setText(TimeTools.getTimeLapseString(conver
						.getLastMessageTime(), mContext));
			}

			if (person.isSilence()) {
				holder.silence.setVisibility(View.VISIBLE);
			} else {
				holder.silence.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a missing contact, hides the row instead of crashing the list.
			view.setVisibility(View.GONE);
		}

		return view;

	}

	/**
	 * Called by the conversation collection with a Person: a non-null conversation adds it once, a
	 * null one removes that person's conversation.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof Person) {
			Person c = (Person) data;

			ConversationBuffer conv = c.conversation;
			if (conv != null) {
				if(!mConvs.contains(conv)) {
					mConvs.add(conv);
					mOpenChatsView.setListHeight();
				}
			} else {
				removeConversation(c);
				// Lets the view react when the last conversation has gone.
				if(getCount()==0){
					mOpenChatsView.notifyEmptyAdapter();
				}
				mOpenChatsView.setListHeight();
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * Compares receivers by identity and removes only the last match found.
	 */
	private void removeConversation(Person p) {
		for (int i = mConvs.size() - 1; i >= 0; i--){
			if (mConvs.get(i).receiver == p){
				mConvs.remove(i);
				break;
			}
		}
	}

	/**
	 * Takes a snapshot of the collection and starts observing it in one synchronized block, so no
	 * change falls between the copy and the registration.
	 */
	public void onResume() {
		ConversationCollection convs = GtokApplication.getInstance()
				.getConversationCollectionInstance();
		if(convs != null) {
			synchronized(convs) {
				mConvs = new ArrayList<ConversationBuffer>(convs);
				convs.startObserve(this);
			}
			mOpenChatsView.setListHeight();
			mOpenChatsView.setAdapter(this);
			notifyDataSetChanged();
		}
	}

	private void resetTagObservers(ViewHolder t) {
		if(t.state != null) {
			t.state.reset();
		}
	}

	/**
	 * Resets every state view, then stops observing; a missing collection is ignored.
	 */
	public void onPause() {
		for (ViewHolder tag : mObserverTags) {
			resetTagObservers(tag);
		}
		try {
			GtokApplication.getInstance()
			.getConversationCollectionInstance().stopObserve(this);
		} catch (Exception e) {}
	}

	/**
	 *
	 * @return Layout id for out chats view
	 */
	protected abstract int  getNewViewLayoutId();

	/**
	 * Once we have the correct layout inflated we can customize
	 * the contents of the views (e.g. setting compound padding).
	 */
	protected abstract void setViewLayout(int position, View view);

}
