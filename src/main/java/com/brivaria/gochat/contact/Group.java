package com.brivaria.gochat.contact;

import android.content.res.Resources;
import android.graphics.Color;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.connection.GtokConnection;
import com.brivaria.gochat.update.GroupUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Represents a group of contacts, it is an observable for the list.
 *
 */
public class Group extends Person {

    /**
     * The maximum number of characters per user in the name.
     */
    private static final int MEMBER_NAME_MAX_LENGTH = 6;
    /**
     * The colors to be used for the group participants.
     */
    private static final int[] COLORS =
            {Color.parseColor("#E4F0FF"), Color.parseColor("#EEFFEF"),
                    Color.parseColor("#FFDCDC"), Color.parseColor("#FFFEC8"),
                    Color.parseColor("#DDFDFF")};

    /**
     * The members of this group.
     */
    private ArrayList<Person> mMembers;
    /**
     * The index of the current color
     */
    private int mCurrentIndexColor = 0;
    /**
     * This defines the colors for each user in the group.
     */
    private HashMap<String, Integer> mColors =
            new HashMap<String, Integer>();
    /**
     * Lock for synchronizing groups.
     */
    private Object mLock = new Object();

    /**
     * The observable for this group.
     */
    private GroupObservable mObservable = new GroupObservable();

    public Group(String id) {
        super(id);
        mMembers = new ArrayList<Person>();
        setName("Group chat");
        // Groups are always shown as available, both in displayed and real state.
        mRealState = mState = GtokConnection.AVAILABLE;
    }

    public Group(String id, ArrayList<Person> mMembers) {
        super(id);
        // The given list is used as is, not copied, so later changes by the caller show up in the
        // group.
        this.mMembers = mMembers;
        for (Person member : mMembers) {
            if (!mColors.containsKey(member.id)) {
                mColors.put(member.id, getNextColor());
            }
        }
        setName("Group chat");
        mRealState = mState = GtokConnection.AVAILABLE;
    }

    /**
     * Retrieves the next color to use.
     *
     * @return the next color.
     */
    private int getNextColor() {
        int newColor = COLORS[mCurrentIndexColor];
        // Wraps around, so with five colors the sixth member reuses the first color.
        mCurrentIndexColor = (mCurrentIndexColor + 1) % COLORS.length;
        return newColor;
    }

    /**
     * Retrieves the group name.
     *
     * @return the member names joined, or the empty group text.
     */
    private String getGroupName() {
        String result = "";
        synchronized (mLock) {
            // Members are joined in reverse order of addition. Names are cut to six characters
            // only when there is more than one member, e.g. "Alexandra" and "Bob" give "Bob,
            // Alexan".
            for (int i = mMembers.size() - 1; i >= 0; i--) {
                String name = mMembers.get(i).getName();
                if (name.length() > MEMBER_NAME_MAX_LENGTH &&
                        mMembers.size() > 1) {
                    name = name.substring(0, MEMBER_NAME_MAX_LENGTH);
                }
                result += name;
                if (i != 0) {
                    result += ", ";
                }
            }
        }
        // With no members the localized empty group text is shown instead of an empty string.
        if (result.length() == 0) {
            Resources res = GtokApplication.getInstance().getResources();
            result = res.getString(R.string.empty_group_chat);
        }
        return result;
    }

    /**
     * Adds a member to the group chat. This also adds a color representation
     * for that member, if not already there.
     *
     * @param member the member to add.
     */
    public void add(Person member) {
        synchronized (mLock) {
            // Adding the same member twice is ignored, so no duplicate entry or second color.
            if (mMembers.contains(member)) {
                return;
            }
            mMembers.add(member);
            // Assign a color.
            if (!mColors.containsKey(member.id)) {
                mColors.put(member.id, getNextColor());
            }
        }
        // Initialize the name.
        if (mMembers.size() == 1) {
            setName("Group chat");
        }

        // setChanged is required first; java.util.Observable only notifies observers when the
        // changed flag is set.
        mObservable.setDataChanged();
        notifyAvatarChange(true);
        GroupUpdate gu = new GroupUpdate();
        gu.contact = member;
        // Member added.
        gu.event = GroupUpdate.ADD;
        notifyGroupObservers(gu);

        notifyGroupObservers(gu);
    }

    /**
     * Removes a member from the group chat.
     *
     * @param member
     */
    public void remove(Person member) {
        synchronized (mLock) {
            // The member's color is kept in mColors after removal.
            mMembers.remove(member);
        }
        if (mMembers.size() == 0) {
            Resources res = GtokApplication.getInstance().getResources();
            setName(res.getString(R.string.empty_group_chat));
        }
        mObservable.setDataChanged();
        notifyAvatarChange(true);

        GroupUpdate gu = new GroupUpdate();
        gu.contact = member;
        // Member removed.
        gu.event = GroupUpdate.REMOVE;
        notifyGroupObservers(gu);
    }

    /**
     * Gets the number of person in the group..
     *
     * @return the size
     */
    public int size() {
        return mMembers.size();
    }

    /**
     * Gets the color defined for a member.
     *
     * @param person
     * @return the color.
     */
    public int getMemberColor(Person person) {
        // Throws NullPointerException on unboxing for a person who was never added.
        return mColors.get(person.id);
    }

    /**
     * Registers an observer to receive notifications for group state change.
     *
     * @param groupObserver
     */
    public void startObserve(Observer groupObserver) {
        mObservable.addObserver(groupObserver);

    }

    /**
     * Removes the observer to receive notifications for group state change.
     *
     * @param groupObserver
     */
    public void stopObserve(Observer groupObserver) {
        mObservable.deleteObserver(groupObserver);
    }

    public ArrayList<Person> getMembers() {
        // Returns the live list; callers that change it bypass the lock and the notifications.
        return mMembers;
    }

    /**
     * Notifies an update.
     *
     * @param gu
     */
    private void notifyGroupObservers(GroupUpdate gu) {
        // The update itself is not passed on; observers only learn that the group changed.
        mObservable.notifyObservers();
    }

    /**
     * Starts observing the members of the group.
     *
     * @param observer the observer to receive the events.
     */
    public void startObserveMembers(Observer observer) {
        synchronized (mLock) {
            // Holding the lock keeps the member list from changing while observers are attached.
            for (int i = mMembers.size() - 1; i >= 0; i--) {
                mMembers.get(i).addObserver(observer);
            }
        }
    }

    /**
     * Stops observing the members of the group.
     *
     * @param observer
     */
    public void stopObserveMembers(Observer observer) {
        synchronized (mLock) {
            for (int i = mMembers.size() - 1; i >= 0; i--) {
                mMembers.get(i).deleteObserver(observer);
            }
        }
    }

    /**
     * Notifications are posted to run later through the application rather than delivered on the
     * caller's thread.
     */
    private class GroupObservable extends Observable implements Runnable {
        @Override
        public void run() {
            super.notifyObservers();
        }

        public void setDataChanged() {
            setChanged();
        }

        @Override
        public void notifyObservers() {
            // Posting means the changed flag is read only when the runnable runs, so several
            // changes before then may produce a single notification.
            GtokApplication.getInstance().postRunnable(this, 0);
        }
    }

}
