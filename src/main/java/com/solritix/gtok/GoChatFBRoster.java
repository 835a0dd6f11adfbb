/*
 * Adapts a Smack roster to the app's GtokRoster interface, giving contacts, names and group
 * membership. The constructor builds a static map of Facebook friend-list memberships through
 * GraphAPITools.getLists. Later instances reuse that map until resetGroups clears it or the
 * application's uid differs from the uid it was loaded for. While the map exists, getGroups
 * answers from it alone; otherwise it falls back to the roster entry's own groups. Each instance
 * copies the last loaded list count at construction.
 */
package com.solritix.gtok;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.connection.GtokRoster;
import com.brivaria.gochat.contact.Person;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;

/*
 * This class is in charge of managing contacts and managing their groups.
 */
public class GoChatFBRoster implements GtokRoster {
    Roster mRoster;
    private static HashMap<String, ArrayList<String>> mAlternativeGroups;
    /**
     * Uid the cached map was loaded for; it stays null until a load returns a map.
     */
    private static String mLastUidLoaded = null;
    /**
     * Stays -1 if the constructor fails before copying the last loaded count.
     */
    private int mGroupCount = -1;
    private static int mLastGroupCount = -1;

    @Override
    public ArrayList<Person> getContacts() {
        ArrayList<Person> contactList = new ArrayList<Person>(32);
        for (RosterEntry entry : mRoster.getEntries()) {
            contactList.add(new Person(entry.getUser(), entry.getName(), null, null, false)); // pas de présence ni de status
        }
        return contactList;
    }

    // Initialize GoChatFBroster.
    public GoChatFBRoster(Roster roster) {
        this.mRoster = roster;
        try {
            // A load happens when nothing is cached or the cache belongs to another uid. Because
            // && binds tighter than ||, a null last uid never forces a reload by itself.
            if (mAlternativeGroups == null || mLastUidLoaded != null
                    && !mLastUidLoaded.equals(GtokApplication.getInstance().uid)) {
                // getLists returns null on failure; reading its fields then throws, and the catch
                // below clears the cache so getGroups falls back to roster groups.
                GraphAPITools.ListsInfo listsInfo = GraphAPITools.getLists();
                mAlternativeGroups = listsInfo.listsMap;
                mLastGroupCount = listsInfo.listsCount;
                if (mAlternativeGroups != null) {
                    mLastUidLoaded = GtokApplication.getInstance().uid;
                }
            }
            mGroupCount = mLastGroupCount;
        } catch (Exception e) {
            e.printStackTrace();
            mAlternativeGroups = null;
        }
    }

    @Override
    public ArrayList<String> getGroups(String id) {
        ArrayList<String> list = null;
        if (mAlternativeGroups != null) {
            // With the cache present, a contact in no list gets null and roster groups are not
            // consulted.
            list = mAlternativeGroups.get(id);

        } else {
            RosterEntry entry = mRoster.getEntry(id);
            if (entry != null) {
                Collection<RosterGroup> groups = entry.getGroups();
                // An entry with no groups, or no entry at all, reaches the shared return below
                // with null.
                if (groups != null && groups.size() != 0) {
                    ArrayList<String> strGroups = new ArrayList<String>();

                    // Loop through group and add them to list.
                    final Iterator<RosterGroup> iterator = groups.iterator();
                    while (iterator.hasNext()) {
                        // Get current group.
                        RosterGroup group = iterator.next();
                        strGroups.add(group.getName());
                    }
                    return strGroups;
                }
            }
        }
        return list;
    }

    @Override
    public String getName(String id) {
        String name = null;
        try {
            // Smack's getEntry returns null for an unknown id, and the resulting exception leaves
            // the name null.
            name = mRoster.getEntry(id).getName();
        } catch (Exception e) {
            // Nothing to do. Name is already null.
        }
        return name;
    }

    /**
     * Forces the next constructor to reload lists; the stored uid and count stay as they are until
     * that load.
     */
    public static void resetGroups() {
        mAlternativeGroups = null;
    }

    @Override
    public int getGroupCount() {
        return mGroupCount;
    }

}
