package com.brivaria.gochat;

import android.graphics.Color;

import com.brivaria.gochat.update.GroupUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * A group is a Person whose members are other Persons; observers registered here hear about
 * membership changes, not about member details.
 */
public class Group extends Person {

    /**
     * Member names longer than this are cut to this many characters when the group has more than
     * one member, so "Alexandra" shows as "Alexan".
     */
    private final static int MEMBER_NAME_MAX_LENGTH = 6;

    /*
     * Colors and indexes
     */
    private final static int[] COLORS = new int[] { Color.parseColor("#E4F0FF"), Color.parseColor("#EEFFEF"),
            Color.parseColor("#FFDCDC"), Color.parseColor("#FFFEC8"), Color.parseColor("#DDFDFF"), };
    /**
     * Index into COLORS for the next new member; it wraps, so the sixth member reuses the first
     * color.
     */
    private int mCurrentIndexColor = 0;

    /**
     * Member id to background color, kept after removal so a member who rejoins gets the same
     * color back.
     */
    private HashMap<String, Integer> mColors = new HashMap<String, Integer>();

    /*
     * members and the group observable
     */
    private ArrayList<Person> mMembers;
    private GroupObservable mObservable;

    /**
     * Guards mMembers during add, remove and iteration; calls to size() and getMembers() bypass
     * it.
     */
    private Object mLock = new Object();

    /**
     * The state fields are set to 0 for the group itself rather than taken from any member.
     */
    public Group(String id) {
        super(id);
        mObservable = new GroupObservable();
        mMembers = new ArrayList<Person>();
        setName("Group chat");
        mRealState = 0;
        mState = 0;
    }

    /**
     * The given list is kept as is, so later changes to it through either reference are seen by
     * both.
     */
    public Group(String id, ArrayList<Person> members) {
        super(id);
        mObservable = new GroupObservable();
        mMembers = members;
        for (Person member : members) {
            if (!mColors.containsKey(member.mId)) {
                mColors.put(member.mId, getNextColor());
            }
        }
        setName("Group chat");
        mRealState = 0;
        mState = 0;
    }

    /**
     * Hands out COLORS in turn, one call per new member id.
     */
    private int getNextColor() {
        int color = Group.COLORS[mCurrentIndexColor];
        mCurrentIndexColor = (mCurrentIndexColor + 1) % Group.COLORS.length;
        return color;
    }

    /**
     * Obtain the group name from the group members names
     * 
     * @return group name (members name) or the empty group chat text
     */
    private String getGroupName() {
        String groupName = "";
        synchronized (mLock) {
            // Walks from last to first, so the most recently added member is named first.
            for (int i = mMembers.size() - 1; i >= 0; i--) {
                String memberName = mMembers.get(i).getName();
                // A lone member keeps the full name; only joined lists are shortened.
                if (memberName.length() > MEMBER_NAME_MAX_LENGTH && mMembers.size() > 1) {
                    memberName = memberName.substring(0, MEMBER_NAME_MAX_LENGTH);
                }
                groupName += memberName;
                if (i != 0) {
                    groupName += ", ";
                }
            }
        }
        // An empty group falls back to the localized empty-group text.
        if (groupName.length() == 0) {
            groupName = GtokApplication.getInstance().getResources().getString(R.string.empty_group_chat);
        }
        return groupName;
    }

    /**
     * Add member to group. It does nothing if the member is already in the group. It also notifies the observers
     * 
     * @param member
     *            member to be added
     */
    public void add(Person member) {
        synchronized (mLock) {
            // Duplicates are decided by Person.equals; a duplicate causes no notification.
            if (mMembers.contains(member))
                return;
            mMembers.add(member);

            // Runs inside mLock, so mColors and mCurrentIndexColor are guarded against concurrent
            // add calls.
            if (!mColors.containsKey(member.mId)) {
                mColors.put(member.mId, getNextColor());
            }
        }

        // Size is read outside the lock, after the add has committed.
        if (mMembers.size() == 1)
            setName("Group chat");
        // setChanged must come before notifyObservers, otherwise Observable delivers nothing.
        mObservable.setDataChanged();
        notifyAvatarChange(true);

        GroupUpdate g = new GroupUpdate();
        g.contact = member;
        g.event = 0;
        // The update object is built but notifyGroupObservers does not pass it on; observers
        // receive null data.
        notifyGroupObservers(g);

        notifyGroupObservers(g);
    }

    /**
     * Remove member from group. It also notifies the observers
     * 
     * @param member
     *            member to be removed
     */
    public void remove(Person member) {
        // Removing a non-member changes nothing in the list but still notifies observers.
        synchronized (mLock) {
            mMembers.remove(member);
        }

        // The empty group gets the localized empty-group text as its name.
        if (mMembers.size() == 0) {
            setName(GtokApplication.getInstance().getResources().getString(R.string.empty_group_chat));
        }

        mObservable.setDataChanged();
        notifyAvatarChange(true);

        GroupUpdate g = new GroupUpdate();
        g.contact = member;
        g.event = 1;
        notifyGroupObservers(g);
    }

    /**
     * Obtain the group (members) size
     * 
     * @return group size
     */
    public int size() {
        return mMembers.size();
    }

    /**
     * Throws NullPointerException on unboxing if this person's id was never added.
     */
    public int getMemberColor(Person p) {
        return mColors.get(p.mId);
    }

    /**
     * Start to observe Group class for changes
     * 
     * @param observer
     */
    public void startObserve(Observer observer) {
        mObservable.addObserver(observer);
    }

    /**
     * Stop to observe Group class
     * 
     * @param observer
     */
    public void stopObserve(Observer observer) {
        mObservable.deleteObserver(observer);
    }

    /**
     * Returns the live list; iterating it while add or remove run on another thread is not guarded
     * by mLock.
     */
    public ArrayList<Person> getMembers() {
        return mMembers;
    }

    /*
     * Methods to notify to every observer about the update
     */
    private void notifyGroupObservers(GroupUpdate g) {
        mObservable.notifyObservers();
    }

    /**
     * Start to observe every member of the group for changes
     * 
     * @param observer
     */
    public void startObserveMembers(Observer observer) {
        // Registers the observer on each current member only; members added later are not covered.
        synchronized (mLock) {
            for (int i = mMembers.size() - 1; i >= 0; i--) {
                mMembers.get(i).addObserver(observer);
            }
        }
    }

    /**
     * Stop to observe every member of the group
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
     * Observable that extended the default to enforce the notification on the main thread of the app
     */
    private class GroupObservable extends Observable implements Runnable {

        /**
         * Runs on the main thread through postRunnable and delivers to observers there.
         */
        @Override
        public void run() {
            /*
             * all observer should be notified in the UI thread since they are main activities
             */
            super.notifyObservers();
        }

        /**
         * Defers delivery instead of notifying in the calling thread; the changed flag is cleared
         * only when run executes.
         */
        @Override
        public void notifyObservers() {
            GtokApplication g = GtokApplication.getInstance();
            g.postRunnable(this, 0);
        }

        /**
         * Exposes the protected setChanged to Group.
         */
        public void setDataChanged() {
            setChanged();
        }
    }
}
