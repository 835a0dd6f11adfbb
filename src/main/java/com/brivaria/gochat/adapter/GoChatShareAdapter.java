package com.brivaria.gochat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.contact.GtokContactList;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.update.ContactListUpdate;
import com.brivaria.gochat.view.FrameAvatarView;
import com.brivaria.tools.ObservableArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

/**
 * Adapter to show the list of contacts when the user select the option of "Share",
 * this adapter is different to the other one because this set at the same time
 * the list to select a single contact or multiple contact.
 *
 */

public class GoChatShareAdapter extends BaseAdapter implements Observer{
	

	public static final String TAG = "GoChatShareAdapter";
	/**
	 * List of the contacts
	 */
	private ArrayList<Person> mContacts = new ArrayList<Person>();
	/**
	 * The context of the application
	 */
	private Context context;
	/**
	 * ViewHolder used in this adapter
	 *
	 */
	public class ViewHolder{
		FrameAvatarView avatar;
		CheckBox checkbox;
		TextView name;
	}
	/**
	 * Set the ViewHolder in this list
	 */
	private ArrayList<ViewHolder> mTags = new ArrayList<ViewHolder>();
	/**
	 * Set the list of selected contacts
	 */
	private ObservableArrayList<Person> mCheckContacts;
	/**
	 * State of the adapter if the adapter is 
	 * observing the ContactList
	 */
	private boolean mIsInit = false;
	/**
	 * The contactList of the application, the list is
	 * observed to update but this list is only use for
	 * this purpose.
	 */
	private GtokContactList mContactList;

	/**
	 * Constructor of the adapter
	 * @param context The context of the application
	 * @param contactList The contactList to star observing
	 */
	public GoChatShareAdapter(Context context, GtokContactList contactList){
		// Observation starts in prepare, before the checked list exists; update does not touch
		// mCheckContacts.
		this.context = context;
		prepare(contactList);
		mCheckContacts = new ObservableArrayList<Person>();
	}
	
	/**
	 * Observe the list of contacts selected to check if the 
	 * position has been recently updated 
	 * @param observe The View observer for the adapter
	 */
	public void startObserveCheckedContacts(Observer observe){
		mCheckContacts.addObserver(observe);
	}
	/**
	 * Stop the observation to the list of the contacts selected
	 * @param observe The View observer for the adapter
	 */
	public void stopObserveCheckedContacts(Observer observe){
		mCheckContacts.deleteObserver(observe);
	}
	
	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if(row == null){
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = mInflater.inflate(R.layout.row_share_friend, null);
			holder = new ViewHolder();
			holder.avatar = (FrameAvatarView) row.findViewById(R.id.frame_avatar);
			holder.checkbox = (CheckBox) row.findViewById(R.id.checkbox);
			holder.name = (TextView) row.findViewById(R.id.person_name);
			row.setTag(holder);
			// Every created holder is kept so onPause can reset all avatars, including rows
			// scrolled out of view.
			mTags.add(holder);
		} else{
			 holder = (ViewHolder) row.getTag();
		}
		Person p = mContacts.get(position);
		holder.avatar.setOwner(p);
		holder.name.setText(p.getName());
		// Check state is taken from the selected contacts, since recycled rows keep the previous
		// contact's checkbox.
		holder.checkbox.setChecked(mCheckContacts.contains(p));
		// A new listener per bind ties the click to the contact currently shown in the recycled
		// row.
		row.setOnClickListener(new ShareClickListener(holder.checkbox, p));
		
		return row;
	}

	public class ShareClickListener implements View.OnClickListener{

		Person p;
		CheckBox checkbox;
		public ShareClickListener(CheckBox checkbox, Person p) {
			this.p = p;
			this.checkbox = checkbox;
		}
		
		@Override
		public void onClick(View v) {
			// Clicking toggles selection; mCheckContacts notifies its observers of the change.
			if(mCheckContacts.contains(p)){
				mCheckContacts.remove(p);
				checkbox.setChecked(false);
			}else{
				mCheckContacts.add(p);
				checkbox.setChecked(true);
			}
		}
		
	}
	/**
	 * Returns the list of contacts selected
	 * @return The contacts that the person has selected to share
	 */
	public ArrayList<Person> getSelectedContacts(){
		return mCheckContacts.getArray();
	}

	@Override
	public void update(Observable observable, Object data) {
		if(data == null){
			 notifyDataSetChanged();
        }else if(data instanceof ArrayList){
            // A copy is sorted so the shared update list passed to all observers is not reordered.
            ArrayList<ContactListUpdate> updates =  new ArrayList<ContactListUpdate>((ArrayList<ContactListUpdate>) data);
            Collections.sort(updates);
            // Offline contacts are never hidden in this list.
            ContactListUpdate.updateList(updates, mContacts, false);
            notifyDataSetChanged();
        }
	}

	/**
	 * Set an observer to the contactList and
	 * obtain a copy of the actual state of the 
	 * list of contacts.
	 * @param cl
	 */
	private void prepare(GtokContactList cl) {
        if (cl != null) {
            // The snapshot and the subscription are taken under the list's lock so no update falls
            // between copying and observing.
            synchronized (cl) {
                mContacts = new ArrayList<Person>(cl);
                mContactList = cl;
                Collections.sort(mContacts);
                cl.startObserve(this);
            }
            mIsInit = true;
        }

    }
	/**
	 * Method called when the application is executing on
	 * foreground, the application check if the list of contacts
	 * is initialize and then start observing the list
	 */
	public void onResume() {
        // Subscribes again only after onPause stopped observation, avoiding a second registration.
        if (!mIsInit) {
            GtokApplication application = GtokApplication.getInstance();
            GtokContactList cl = application.getContactListInstance();
            if (cl != null) {
                prepare(cl);
            }
        }
    }
	/**
	 * Method called when the application is running on background
	 * the adapter stops observing the list of contacts.
	 */
    public void onPause() {

        /*
         * No longer observe the contact list
         */
        for (ViewHolder h : mTags) {
            h.avatar.reset();
        }
        if (mContactList != null) {
            // mIsInit is cleared only when a list was being observed, so onResume reloads a fresh
            // snapshot.
            mContactList.stopObserve(this);
            mIsInit = false;
        }
    }
	
	
}
