/*
 * Reads contacts from the Android Contacts provider and turns them into ModelContact objects,
 * lookup maps and SQL selections. loadContact, loadContacts and searchContacts each get a cursor
 * over the CONTACT_PROJECTION columns and pass it to buildContactsFromCursor, which builds one
 * ModelContact per row using a shared "no name" label loaded on first use. The index builders
 * start from getRawContactIndex, a raw-contact-id to contact-id map, and use it to group contacts
 * by organization or group title and to collect given and family names. ContactFilter stores a
 * filter type plus detail strings, converts them to and from a string, and turns them into a
 * selection that contactsQuery combines with the account filter held in preferences. Every query
 * method here except searchContacts first checks READ_CONTACTS and returns an empty map or list,
 * or null, when it is missing.
 */
package net.ixsaza.pi3.data.model;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.prefs.AccountColorPrefs;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * One aggregated contact as read from the Contacts table: both name orders, starred flag,
 * last-contacted time and thumbnail URI, with the row id kept in the inherited mId. The private
 * constructor means instances only come from generateContactFromCursor.
 */
public class ModelContact extends BaseModel {

    /**
     * Columns read for each contact
     */
    public static final String[] CONTACT_PROJECTION = new String[] {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
        ContactsContract.Contacts.STARRED,
        ContactsContract.Contacts.LAST_TIME_CONTACTED,
        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
    };
    /**
     * Column positions inside CONTACT_PROJECTION; generateContactFromCursor reads by these
     * numbers, so adding or reordering a projection column means changing these too.
     */
    private static final int PRJ_ID = 0;
    private static final int PRJ_FIRST_LAST_NAME = 1;
    private static final int PRJ_LAST_FIRST_NAME = 2;
    private static final int PRJ_STARRED = 3;
    private static final int PRJ_LAST_CONTACT = 4;
    private static final int PRJ_THUMBNAIL = 5;
    /**
     * Shared label put in place of empty names; it is set in buildContactsFromCursor before the
     * first row is built, and generateContactFromCursor depends on that order.
     */
    static String mNoNameString = null;
    public String mFirstLast;
    public String mLastFirst;
    public boolean mStarred;
    /**
     * Copied from LAST_TIME_CONTACTED as a long.
     */
    public long mLastContact;
    /**
     * Thumbnail URI as a string, or null when the provider has none.
     */
    public String mThumbnail;

    public String getFirstLastName() {
        return mFirstLast;
    }

    public String getLastFirstName() {
        return mLastFirst;
    }

    public boolean isStarred() {
        return mStarred;
    }

    /**
     * Returns a sort key with at most one leading title removed, memoized per contact id in the
     * caller's cache. A cache hit returns before raw is looked at, so the first key stored for an
     * id wins. Null or empty raw is returned as is and not cached. Example: "Dr. Jane Roe" matches
     * "Dr", the next char is '.', substring(3) gives " Jane Roe", trim gives "Jane Roe"; "Drew
     * Roe" also starts with "Dr" but the next char is 'e', so it stays "Drew Roe". Matching is
     * case sensitive.
     */
    public static String getSortName(long contactId, HashMap<Long, String> indexCache, String raw) {
        if (indexCache.containsKey(contactId)) {
            return indexCache.get(contactId);
        }
        if (TextUtils.isEmpty(raw)) {
            return raw;
        }
        // Leading titles skipped when sorting
        final String[] SORT_OVERRIDES = new String[]{
                "Dr",
                "Ms",
                "Miss",
                "Mrs",
                "Mr",
                "Master",
                // Religious
                "Rev",
                "Fr",
                // Lawyer
                "Atty",
                // Professor
                "Prof",
                "Hon",
                "Pres",
                "Gov",
                "Coach",
                "Ofc",
                "Esc",
                // German
                "Herr",
                "Frau"
        };
        String working = raw;
        boolean notFound = true;
        // notFound ends the loop after the first title removed, so "Dr Prof Roe" becomes "Prof
        // Roe".
        for (int titleIndex = 0; notFound && titleIndex < SORT_OVERRIDES.length; titleIndex++) {
            String title = SORT_OVERRIDES[titleIndex];
            // The length test keeps charAt in range; a name that is only a title, such as "Dr", is
            // left whole.
            if (working.startsWith(title) && working.length() > title.length()) {
                char nextChar = working.charAt(title.length());
                if (nextChar == ' ' || nextChar == '.') {
                    // Drops the title and its one separator character.
                    working = working.substring(title.length() + 1);
                    notFound = false;
                }
            }
        }
        // Removes the space left after a period form like "Dr. " and any outer whitespace before
        // the key is cached.
        working = working.trim();
        indexCache.put(contactId, working);
        return working;
    }

    @Override
    public String getUniqueId() {
        return String.valueOf(mId);
    }

    private ModelContact() {
    }

    /**
     * Looks up one contact by id, building into a temporary list and returning its first element;
     * null when permission is missing or no row matches. The id goes into the selection as a
     * number, and this query does not apply the account filter used by contactsQuery.
     */
    public static BaseModel loadContact(Context context, long contactId) {
        ArrayList<BaseModel> models = new ArrayList<BaseModel>();
        if (BaseActivity.hasPermission(context, new String[]{"android.permission.READ_CONTACTS"})) {
            Cursor cursor = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                        ModelContact.CONTACT_PROJECTION,
                        ContactsContract.Contacts._ID+"="+contactId,
                        null,
                        null);
                buildContactsFromCursor(models, cursor, context);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (models.size() > 0) {
            return models.get(0);
        }
        return null;
    }

    /**
     * Get a list of Contact IDs grouped by organization
     *
     * @param context App context to grab a ContentResolver from
     * @param rawContactIndex RawContactId -> ContactId map, or pass null to load index
     * @return A Map of Organization Name -> List of Contact IDs
     */
    public static HashMap<String, ArrayList<Long>> getOrgIndex(Context context, HashMap<Long, Long> rawContactIndex) {
        // Walks every Organization data row and files the owning contact id under the company
        // string as an exact key. Rows whose raw contact is not in rawContactIndex or whose
        // company is empty are skipped. Duplicates are kept: raw contacts 10 and 11 both belonging
        // to contact 5 with company "Acme" give "Acme" -> [5, 5].
        HashMap<String, ArrayList<Long>> orgMap = new HashMap<String, ArrayList<Long>>();
        // The index is loaded before the permission check; without permission getRawContactIndex
        // returns an empty map and the result is empty.
        if (rawContactIndex == null) {
            rawContactIndex = ModelContact.getRawContactIndex(context);
        }
        if (BaseActivity.hasPermission(context, new String[]{"android.permission.READ_CONTACTS"})) {
            ContentResolver resolver = context.getContentResolver();
            Cursor companyCursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[] {
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.Organization.COMPANY
                    },
                    ContactsContract.Data.MIMETYPE+"=?",
                    new String[] {
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                    },
                    null);

            if (companyCursor != null) {
                if (companyCursor.moveToFirst()) {
                    do {
                        // Column 0 is RAW_CONTACT_ID and column 1 is COMPANY, in the projection
                        // order above.
                        long rawContactId = companyCursor.getLong(0);
                        if (rawContactIndex.containsKey(rawContactId)) {
                            String company = companyCursor.getString(1);
                            if (!TextUtils.isEmpty(company)) {
                                    ArrayList<Long> contactIds;
                                    if (!orgMap.containsKey(company)) {
                                        contactIds = new ArrayList<Long>();
                                        orgMap.put(company, contactIds);
                                    } else {
                                        contactIds = orgMap.get(company);
                                    }
                                    contactIds.add(rawContactIndex.get(rawContactId));
                            }
                        }
                    } while (companyCursor.moveToNext());
                }
                companyCursor.close();
            }
        }

        return orgMap;
    }

    /**
     * @param context A valid context
     * @return An empty map if permissions missing, or filled with RawContactId -> ContactId values
     */
    public static HashMap<Long, Long> getRawContactIndex(Context context) {
        // Reads every raw contact, with no selection, and maps its _ID to its CONTACT_ID; several
        // raw ids can map to one contact id.
        HashMap<Long, Long> contactIndex = new HashMap<Long, Long>();
        if (BaseActivity.hasPermission(context, new String[]{"android.permission.READ_CONTACTS"})) {
            ContentResolver resolver = context.getContentResolver();
            Cursor rawContactCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {
                            ContactsContract.RawContacts._ID,
                            ContactsContract.RawContacts.CONTACT_ID,
                    },
                    null,
                    null,
                    null);
            if (rawContactCursor != null) {
                if (rawContactCursor.moveToFirst()) {
                    do {
                        contactIndex.put(rawContactCursor.getLong(0), rawContactCursor.getLong(1));
                    } while (rawContactCursor.moveToNext());
                }
                rawContactCursor.close();
            }
        }
        return contactIndex;
    }

    /**
     * Get a list of Contact IDs grouped by group
     *
     * @param context App context to grab a ContentResolver from
     * @param rawContactIndex RawContactId -> ContactId map, or pass null to load index
     * @return A Map of Group Name -> List of Contact IDs
     */
    public static HashMap<String, ArrayList<Long>> getGroupIndex(Context context, HashMap<Long, Long> rawContactIndex) {
        // Files each contact id under the title of every group its raw contacts belong to. A
        // membership row is resolved by group row id first and by group source id only if that
        // fails. Example: a row with GROUP_ROW_ID 7 where group 7 is not in the visible set, but
        // whose source id is known, still lands under that group's title.
        HashMap<String, ArrayList<Long>> groupMap = new HashMap<String, ArrayList<Long>>();
        if (rawContactIndex == null) {
            rawContactIndex = ModelContact.getRawContactIndex(context);
        }
        HashMap<Long, String> groupIdIndex = new HashMap<Long, String>();
        HashMap<String, String> groupSourceIdIndex = new HashMap<String, String>();
        // Fills both lookup maps from visible, non-deleted groups that have a title; memberships
        // of other groups find no name and are skipped.
        ModelContact.getGroupIndex(context, groupIdIndex, groupSourceIdIndex);
        if (BaseActivity.hasPermission(context, new String[]{"android.permission.READ_CONTACTS"})) {
            ContentResolver resolver = context.getContentResolver();
            Cursor relationCursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[] {
                        ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                        ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID,
                    },
                    ContactsContract.Data.MIMETYPE+"=?", new String[] {
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                    },
                    null);
            if (relationCursor != null) {
                if (relationCursor.moveToFirst()) {
                    do {
                        long rawContactId = relationCursor.getLong(0);
                        if (rawContactIndex.containsKey(rawContactId)) {
                            String groupName = null;
                            // GROUP_ROW_ID can be null, so getLong is only read after isNull is
                            // checked.
                            if (!relationCursor.isNull(1)) {
                                long groupId = relationCursor.getLong(1);
                                if (groupIdIndex.containsKey(groupId)) {
                                    groupName = groupIdIndex.get(groupId);
                                }
                            }
                            // Source id lookup only runs when the row id gave no title.
                            if (groupName == null && !relationCursor.isNull(2)) {
                                String groupSourceId = relationCursor.getString(2);
                                if (groupSourceIdIndex.containsKey(groupSourceId)) {
                                    groupName = groupSourceIdIndex.get(groupSourceId);
                                }
                            }
                            // Groups are keyed by title, so two groups with the same title merge
                            // into one list here.
                            if (!TextUtils.isEmpty(groupName)) {
                                    ArrayList<Long> contactIds;
                                    if (!groupMap.containsKey(groupName)) {
                                        contactIds = new ArrayList<Long>();
                                        groupMap.put(groupName, contactIds);
                                    } else {
                                        contactIds = groupMap.get(groupName);
                                    }
                                    contactIds.add(rawContactIndex.get(rawContactId));
                            }
                        }
                    } while (relationCursor.moveToNext());
                }
                relationCursor.close();
            }
        }
        return groupMap;
    }

    /**
     * Fills groupIdIndex with row id -> title and groupSourceIdIndex with source id -> title for
     * each visible, non-deleted group; groups with an empty title are left out of both, and the
     * source id map skips groups without a source id.
     */
    private static void getGroupIndex(Context context, HashMap<Long, String> groupIdIndex, HashMap<String, String> groupSourceIdIndex) {
        if (BaseActivity.hasPermission(context, new String[]{"android.permission.READ_CONTACTS"})) {
            ContentResolver resolver = context.getContentResolver();
            Cursor groupCursor = resolver.query(ContactsContract.Groups.CONTENT_URI,
                    new String[] {
                        ContactsContract.Groups._ID,
                        ContactsContract.Groups.SOURCE_ID,
                        ContactsContract.Groups.TITLE,
                    },
                    ContactsContract.Groups.GROUP_VISIBLE+"=1 AND "+ContactsContract.Groups.DELETED+"=0",
                    null, null);
            if (groupCursor != null) {
                if (groupCursor.moveToFirst()) {
                    do {
                        String title = groupCursor.getString(2);
                        if (!TextUtils.isEmpty(title)) {
                            long groupId = groupCursor.getLong(0);
                            String sourceId = groupCursor.getString(1);
                            groupIdIndex.put(groupId, title);
                            if (!TextUtils.isEmpty(sourceId)) {
                                groupSourceIdIndex.put(sourceId, title);
                            }
                        }
                    } while (groupCursor.moveToNext());
                }
                groupCursor.close();
            }
        }
    }

    /**
     * Load a list of contacts based on the filter object
     *
     * @param context App context
     * @param models List to be filled with new ModelContact objects
     * @param filter ContactFilter object describing which contacts to load
     */
    public static void loadContacts(Context context, ArrayList<BaseModel> models, ContactFilter filter) {
        // Appends contacts matching the filter to models. The filter's selection is joined with
        // the account filter inside contactsQuery, the sort order is null so the provider's
        // default order applies, and a null cursor from a missing permission just makes
        // buildContactsFromCursor log and return. filter must not be null.
        Cursor contactsCursor = null;
        try {
            contactsCursor = contactsQuery(context, ModelContact.CONTACT_PROJECTION,
                    0, 0,
                    filter.getFilterSelection(), null, null);
            buildContactsFromCursor(models, contactsCursor, context);
        } finally {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }

    /**
     * Searches through CONTENT_FILTER_URI and appends matches to models. A query starting with a
     * digit gets "%" in front, so "555" is sent as "%555". Rows are sorted case-insensitively by
     * DISPLAY_NAME when the displayOrder preference is 0 and by DISPLAY_NAME_ALTERNATIVE
     * otherwise. Any exception is logged and dropped, leaving models with whatever was added
     * before it; query must not be null.
     */
    public static void searchContacts(Context context, ArrayList<BaseModel> models, String query, String sort) {
        Cursor contactsCursor = null;
        try {
            String modifiedQuery = query;
            if (query.length() > 0 &&  Character.isDigit(query.charAt(0))) {
                modifiedQuery = "%"+query;
            }
            Uri filterUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, modifiedQuery);
            contactsCursor = context.getContentResolver().query(filterUri, ModelContact.CONTACT_PROJECTION,
                    null, null,
                    Prefs.getInstance(context).getInt("displayOrder") == 0 ? ContactsContract.Contacts.DISPLAY_NAME+" COLLATE NOCASE ASC" : ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE+" COLLATE NOCASE ASC");
            buildContactsFromCursor(models, contactsCursor, context);
        } catch (Exception e) {
            Log.e("PIA3", "Contact Search", e);
        } finally {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }

    /**
     * Shared cache of the parsed account filter and the preference string it came from; the filter
     * is rebuilt only when the stored string differs from the cached one as Utils.equals judges
     * it.
     */
    static ModelContactAccount.ContactAccountFilter mCachedFilter = new ModelContactAccount.ContactAccountFilter(null);
    static String mCachedFilterSetting = null;
    /**
     * Runs a Contacts query with the caller's selection narrowed by the account filter from
     * preferences; returns null without permission. The caller's selection is wrapped in
     * parentheses first so an OR inside it cannot escape the AND: "a OR b" with filter F becomes
     * "(a OR b) AND F". When toFilterString returns null the selection is used unchanged, and an
     * empty selection is replaced by the filter alone.
     */
    private static final Cursor contactsQuery(Context context, String[] projection, int prefOverride, int sortOverride, String selection, String[] selectionArgs, String mSortOrder) {
        if (BaseActivity.hasPermission(context, new String[]{"android.permission.READ_CONTACTS"})) {
            ContentResolver resolver = context.getContentResolver();

            String sortOrder = mSortOrder;

            String filterSetting = Prefs.getInstance(context).getString("appContactAccountFilter");
            if (!Utils.equals(filterSetting, mCachedFilterSetting)) {
                mCachedFilterSetting = filterSetting;
                mCachedFilter = new ModelContactAccount.ContactAccountFilter(filterSetting);
            }
            String filterString = mCachedFilter.toFilterString(context);
            if (filterString != null) {
                if (!TextUtils.isEmpty(selection)) {
                    selection = "("+ selection +") AND "+filterString;
                } else {
                    selection = filterString;
                }
            }

            return resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    /**
     * A contact list filter made of a type constant and a list of detail strings. ALL_FILTERS,
     * ALL_ICONS and ALL_LABELS are parallel arrays: index i in each describes the same type, so
     * the three must be kept in the same order. ALL_FILTERS can use the FILTER_ constants declared
     * below it because static final int constants are compile-time constants.
     */
    public static class ContactFilter {
        public static final int[] ALL_FILTERS = {
                ContactFilter.FILTER_ALL,
                ContactFilter.FILTER_STARRED,
                ContactFilter.FILTER_GROUP,
                ContactFilter.FILTER_ORG,
        };
        /**
         * These numbers appear in toString output and are parsed back by the string constructor,
         * so changing them changes what existing filter strings mean.
         */
        public static final int FILTER_ORG = 1;
        public static final int FILTER_GROUP = 2;
        public static final int FILTER_ALL = 3;
        public static final int FILTER_STARRED = 4;
        int mType;
        /**
         * For FILTER_ORG the first entry is the organization name; for FILTER_GROUP the entries
         * are group row ids.
         */
        ArrayList<String> mDetails;

        public int getType() {
            return mType;
        }

        public ArrayList<String> getDetails() {
            return mDetails;
        }

        public ContactFilter(int type) {
            this(type, null);
        }

        /**
         * A null detail gives an empty list, which toString writes as just the type number.
         */
        public ContactFilter(int type, String details) {
            mType = type;
            mDetails = new ArrayList<String>();
            if (details != null) {
                mDetails.add(details);
            }
        }

        /**
         * Parse a filter string into an object
         * @param filterString of the format TYPE or TYPE:DETAIL[,DETAIL...]
         */
        public ContactFilter(String filterString) {
            // Example: "2:7,9" gives type 2 with details ["7", "9"], and "3" gives type 3 with no
            // details. A non-numeric type makes parseInt throw NumberFormatException.
            String[] parts = filterString.split(":");
            mType = Integer.parseInt(parts[0]);
            mDetails = new ArrayList<String>();
            if (parts.length == 2 && parts[1] != null && parts[1].length() != 0) {
                for (String detail : parts[1].split(",")) {
                    mDetails.add(detail);
                }
            }
        }

        @Override
        public String toString() {
            // Inverse of the string constructor: type 1 with detail "Acme" becomes "1:Acme".
            return mDetails.size() == 0 ? Integer.toString(mType) : (Integer.toString(mType)+":"+TextUtils.join(",", mDetails));
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the types match and the detail lists hold the same strings in the same
            // order.
            return o instanceof ContactFilter && ((ContactFilter)o).mType == mType && ((ContactFilter)o).mDetails.equals(mDetails);
        }

        public int getIcon() {
            return getIcon(mType);
        }

        /**
         * Finds the type's position in ALL_FILTERS and returns the icon at that position; an
         * unknown type returns 0.
         */
        public static int getIcon(int type) {
            for (int filterIndex = 0; filterIndex < ALL_FILTERS.length; filterIndex++) {
                if (ALL_FILTERS[filterIndex] == type) {
                    return ALL_ICONS[filterIndex];
                }
            }
            return 0;
        }

        public static final int[] ALL_ICONS = {
                R.drawable.icon_contact,
                R.drawable.icon_starred,
                R.drawable.icon_group,
                R.drawable.icon_org,
        };

        public static final int[] ALL_LABELS = {
                R.string.label_filter_contact_all,
                R.string.label_filter_contact_starred,
                R.string.label_group,
                R.string.label_org,
        };

        /**
         * @return Description of the set of contacts described by this filter
         */
        public String getDescription(Context context, boolean shortVersion) {
            for (int filterIndex = 0; filterIndex < ALL_FILTERS.length; filterIndex++) {
                if (ALL_FILTERS[filterIndex] == mType) {
                    String desc = context.getString(ALL_LABELS[filterIndex]);
                    switch (mType) {
                        case FILTER_ALL:
                            break;
                        case FILTER_STARRED:
                            break;
                        case FILTER_ORG:
                            if (mDetails != null && mDetails.size() > 0) {
                                desc = (shortVersion ? "" : desc + ": ")+mDetails.get(0);
                            }
                            break;
                        case FILTER_GROUP:
                            if (mDetails != null && mDetails.size() > 0) {
                                String groupId = mDetails.get(0);
                                if (BaseActivity.hasPermission(context, new String[]{"android.permission.READ_CONTACTS"})) {
                                    ContentResolver resolver = context.getContentResolver();
                                    // The first detail is appended to the Groups URI as a row id,
                                    // so it must be the numeric id of a group.
                                    Cursor groupCursor = resolver.query(Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, groupId),
                                            new String[] {
                                                ContactsContract.Groups.TITLE,
                                            },
                                            null,
                                            null,
                                            null);
                                    if (groupCursor != null) {
                                        if (groupCursor.moveToFirst()) {
                                            desc = (shortVersion ? "" : desc + ": ")+groupCursor.getString(0);
                                        }
                                        groupCursor.close();
                                    }
                                }
                            }
                            break;
                    }
                    return desc;
                }
            }
            return null;
        }

        public String getFilterSelection() {
            return getFilterSelection(mType, mDetails);
        }

        /**
         * Builds a Contacts selection for a filter. FILTER_ALL gives a condition true for every
         * row, FILTER_STARRED matches starred contacts, and FILTER_ORG with no details gives a
         * condition true for none. Any other type returns the empty string, which contactsQuery
         * then replaces with the account filter alone.
         */
        public static String getFilterSelection(int type, ArrayList<String> details) {
            String value = "";
            switch (type) {
                case FILTER_ALL:
                    value = "1 = 1";
                    break;
                case FILTER_STARRED:
                    value = "starred=1";
                    break;
                case FILTER_ORG:
                    if (details.size() == 0) {
                        value = "1 != 1";
                    } else {
                        StringBuffer orgFilter = new StringBuffer();
                        // Selects contacts having a raw contact with an Organization data row
                        // whose DATA1 equals the first detail; single quotes are doubled for the
                        // SQL literal, so "O'Neil" becomes 'O''Neil'. Only the first detail is
                        // used.
                        orgFilter.append(ContactsContract.Contacts._ID).append(" IN (SELECT ").append(ContactsContract.Data.CONTACT_ID)
                                .append(" FROM view_raw_contacts WHERE ").append(ContactsContract.RawContacts._ID).append(" IN (SELECT ")
                                .append(ContactsContract.Data.RAW_CONTACT_ID).append(" FROM data WHERE mimetype_id")
                                .append("=(SELECT _id FROM mimetypes WHERE mimetype='").append(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                .append("') AND ").append(ContactsContract.Data.DATA1).append("='").append(details.get(0).replace("'", "''")).append("'))");
                        value = orgFilter.toString();
                    }
                    break;
                case FILTER_GROUP:
                    StringBuffer groupFilter = new StringBuffer();
                    // Selects contacts having a raw contact with a GroupMembership row whose DATA1
                    // is one of the details; the details are joined unquoted, so they are expected
                    // to be numeric group row ids such as "7,9".
                    groupFilter.append(ContactsContract.Contacts._ID).append(" IN (SELECT ").append(ContactsContract.Data.CONTACT_ID)
                            .append(" FROM view_raw_contacts WHERE ").append(ContactsContract.RawContacts._ID).append(" IN (SELECT ")
                            .append(ContactsContract.Data.RAW_CONTACT_ID).append(" FROM data WHERE mimetype_id")
                            .append("=(SELECT _id FROM mimetypes WHERE mimetype='").append(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                            .append("') AND ").append(ContactsContract.Data.DATA1).append(" IN (").append(TextUtils.join(",", details)).append(")))");
                    value = groupFilter.toString();
                    break;
            }
            return value;
        }
    }

    /**
     * Shared contact id -> Account map used by getAccountColor; it is replaced as a whole whenever
     * it is rebuilt.
     */
    private static HashMap<Long, Account> msContactAccounts = null;
    /**
     * Returns the color set for the account of this contact's first named raw contact, or 0 when
     * the contact has none. When the map is missing or lacks this id, a new map is built from
     * scratch and replaces the shared one before the lookup.
     */
    public int getAccountColor(Context context) {
        int color = 0;

        if (msContactAccounts == null || !msContactAccounts.containsKey(mId)) {
            msContactAccounts = new HashMap<Long, Account>();
            loadContactAccounts(context, msContactAccounts, null);
        }
        if (msContactAccounts.containsKey(mId)) {
            Account account = msContactAccounts.get(mId);
            color = AccountColorPrefs.getInstance(context).getColor(account.name, account.type);
        }

        return color;
    }

    /**
     * Maps each contact id to the account of the first raw contact row that has both an account
     * name and type; later raw contacts of the same contact are ignored. The local accounts list
     * makes equal name and type pairs share one Account object. When rawContactContact is given,
     * it gets raw id -> contact id for every row, including rows with no account.
     */
    public static final void loadContactAccounts(Context context, HashMap<Long, Account> contactAccounts, HashMap<Long, Long> rawContactContact) {
        ContentResolver resolver = context.getContentResolver();
        if (BaseActivity.hasPermission(context, new String[]{"android.permission.READ_CONTACTS"})) {
            Cursor rawContactCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {
                            ContactsContract.RawContacts.CONTACT_ID,
                            ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactsContract.RawContacts.ACCOUNT_TYPE,
                            ContactsContract.RawContacts._ID,
                    },
                    null,
                    null,
                    null);

            ArrayList<Account> accounts = new ArrayList<Account>();
            if (rawContactCursor != null) {
                if (rawContactCursor.moveToFirst()) {
                    do {
                        long contactId = rawContactCursor.getLong(0);
                        if (rawContactContact != null) {
                            rawContactContact.put(rawContactCursor.getLong(3), contactId);
                        }
                        // A contact that already has an account keeps it, which is what makes the
                        // first row win.
                        if (!contactAccounts.containsKey(contactId)) {
                            String testAccountName = rawContactCursor.getString(1);
                            String testAccountType = rawContactCursor.getString(2);

                            if (!TextUtils.isEmpty(testAccountName) && !TextUtils.isEmpty(testAccountType)) {
                                boolean recognized = false;
                                // Linear search for an Account already built with the same name
                                // and type.
                                for (Account test :accounts) {
                                    if (test.name.equals(testAccountName) && test.type.equals(testAccountType)) {
                                        recognized = true;
                                        contactAccounts.put(contactId, test);
                                        break;
                                    }
                                }
                                if (!recognized) {
                                    Account newTest = new Account(testAccountName, testAccountType);
                                    accounts.add(newTest);
                                    contactAccounts.put(contactId, newTest);
                                }
                            }
                        }
                    } while (rawContactCursor.moveToNext());
                }
                rawContactCursor.close();
            }
        }
    }

    /**
     * For each contact in rawContactIndex, stores the first non-empty given name and the first
     * non-empty family name found across its StructuredName rows. The two maps are filled
     * independently, so one contact's given name can come from one raw contact and its family name
     * from another. Names already present in the maps are kept.
     */
    public static final void loadNameIndex(Context context, HashMap<Long, Long> rawContactIndex, HashMap<Long, String> firstNameIndex, HashMap<Long, String> lastNameIndex) {
        ContentResolver resolver = context.getContentResolver();
        if (BaseActivity.hasPermission(context, new String[]{"android.permission.READ_CONTACTS"})) {
            Cursor nameCursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[] {
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    },
                    ContactsContract.Data.MIMETYPE+"=?",
                    new String[] {
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    },
                    null);

            if (nameCursor != null) {
                // A new cursor starts before the first row, so moveToNext alone visits every row.
                while (nameCursor.moveToNext()) {
                    long rawContactId = nameCursor.getLong(0);
                    // Only raw contact ids present as keys in rawContactIndex are indexed.
                    if (rawContactIndex.containsKey(rawContactId)) {
                        long contactId = rawContactIndex.get(rawContactId);
                        if (!firstNameIndex.containsKey(contactId)) {
                            String dataName = nameCursor.getString(1);
                            if (!TextUtils.isEmpty(dataName)) {
                                firstNameIndex.put(contactId, dataName);
                            }
                        }
                        if (!lastNameIndex.containsKey(contactId)) {
                            String dataAlternate = nameCursor.getString(2);
                            if (!TextUtils.isEmpty(dataAlternate)) {
                                lastNameIndex.put(contactId, dataAlternate);
                            }
                        }
                    }
                }
                nameCursor.close();
            }
        }
    }

    /**
     * Appends one ModelContact per cursor row to models without clearing it. A null cursor or list
     * is logged and ignored, and an empty cursor returns before the label is loaded. Rows are read
     * with moveToNext from the cursor's current position, so a cursor already moved forward skips
     * the rows before it.
     */
    public static void buildContactsFromCursor(ArrayList<BaseModel> models, Cursor contactsCursor, Context context) {
        if (contactsCursor == null || models == null) {
            Log.e("PIA3", "buildContactsFromCursor: null cursor or null mModels list!");
            return;
        } else if (contactsCursor.getCount() == 0) {
            return;
        }
        // Loads the no-name label once, before any row is built, because generateContactFromCursor
        // reads the static field.
        if (mNoNameString == null) {
            mNoNameString = context.getResources().getString(R.string.label_no_name);
        }
        while (contactsCursor.moveToNext()) {
            models.add(generateContactFromCursor(contactsCursor));
        }
    }

    /**
     * Reads columns by the PRJ_ positions, so the cursor must use CONTACT_PROJECTION. Any non-zero
     * STARRED is true, and an empty or null name in either order is replaced with the no-name
     * label.
     */
    private static ModelContact generateContactFromCursor(Cursor data) {
        ModelContact temp = new ModelContact();
        temp.mId = data.getLong(PRJ_ID);
        temp.mFirstLast = data.getString(PRJ_FIRST_LAST_NAME);
        temp.mLastFirst = data.getString(PRJ_LAST_FIRST_NAME);
        temp.mStarred = data.getInt(PRJ_STARRED) != 0;
        temp.mLastContact = data.getLong(PRJ_LAST_CONTACT);
        temp.mThumbnail = data.getString(PRJ_THUMBNAIL);
        if (TextUtils.isEmpty(temp.mFirstLast)) {
            temp.mFirstLast = mNoNameString;
        }
        if (TextUtils.isEmpty(temp.mLastFirst)) {
            temp.mLastFirst = mNoNameString;
        }
        return temp;
    }

    public ArrayList<ModelContactAccount> getAccounts(Context context, ArrayList<Long> outRawContactIds) {
        return getAccounts(context, mId, outRawContactIds);
    }

    /**
     * Returns the known accounts that this contact's raw contacts belong to, sorted by
     * ModelContactAccount.sort. Each raw contact with a name and type is matched to the first
     * loaded account with the same name and type; each account is added once, but every matched
     * raw contact's id goes into outRawContactIds. Example: raw contacts 10 and 11 in one account
     * give one account and ids [10, 11]. Raw contacts whose account is not among the loaded
     * accounts are skipped entirely.
     */
    public static ArrayList<ModelContactAccount> getAccounts(Context context, long id, ArrayList<Long> outRawContactIds) {
        ArrayList<ModelContactAccount> accounts = new ArrayList<ModelContactAccount>();
        ModelContactAccount.loadAccounts(context, accounts);
        ArrayList<ModelContactAccount> contactAccounts = new ArrayList<ModelContactAccount>();
        if (BaseActivity.hasPermission(context, new String[]{"android.permission.READ_CONTACTS"})) {
            Cursor rawContactCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {
                        ContactsContract.RawContacts.ACCOUNT_NAME,
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.RawContacts._ID,
                    },
                    ContactsContract.RawContacts.CONTACT_ID+"="+id,
                    null,
                    null);

            SparseArray<ModelContactAccount> existingAccounts = new SparseArray<ModelContactAccount>();
            if (rawContactCursor != null) {
                if (rawContactCursor.moveToFirst()) {
                    do {
                        String testAccountName = rawContactCursor.getString(0);
                        String testAccountType = rawContactCursor.getString(1);
                        if (!TextUtils.isEmpty(testAccountName) && !TextUtils.isEmpty(testAccountType)) {
                            for (ModelContactAccount account :accounts) {

                                if (testAccountName.equals(account.mAccountName) && testAccountType.equals(account.mAccountType.mType)) {
                                    boolean exists = false;
                                    for (ModelContactAccount test: contactAccounts) {
                                        if (testAccountName.equals(test.mAccountName) && testAccountType.equals(test.mAccountType.mType)) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        contactAccounts.add(account);
                                    }
                                    if (outRawContactIds != null) {
                                        outRawContactIds.add(rawContactCursor.getLong(2));
                                    }
                                    break;
                                }
                            }
                        }
                    } while (rawContactCursor.moveToNext());
                }
                rawContactCursor.close();
            }
        }
        ModelContactAccount.sort(contactAccounts);
        return contactAccounts;
    }

    /**
     * Scales the contact photo so its longer side equals Utils.scale(context, 48.0F), keeping the
     * aspect ratio and truncating with an int cast; smaller photos are enlarged too. Example: a
     * 96x64 photo with size 48 gives scale 0.5 and a 48x32 result. Returns null when getPhoto
     * does.
     */
    public Bitmap getPreviewPhoto(Context context) {
        Bitmap photo = getPhoto(context);
        if (photo != null) {
            int size = Utils.scale(context, 48.0F);
            if (Math.max(photo.getWidth(), photo.getHeight()) != size) {
                float scale = size / (float) Math.max(photo.getWidth(), photo.getHeight());
                photo = Utils.getResizedBitmap(photo, (int) (scale * photo.getWidth()), (int) (scale * photo.getHeight()));
            }
        }
        return photo;
    }

    /**
     * Decodes the contact's photo stream into a Bitmap, or returns null without permission,
     * without a photo, on an exception, or when available() reports 500*1024 = 512000 bytes or
     * more. available() gives the bytes readable without blocking. The finally block closes the
     * stream on every path, including after the decode returns.
     */
    public Bitmap getPhoto(Context context) {
        if (!BaseActivity.hasPermission(context, new String[]{"android.permission.READ_CONTACTS"})) {
            return null;
        }
        Uri personaUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId);
        InputStream personaStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), personaUri);
        if (personaStream != null) {
            try {
                if (personaStream.available() < 500*1024) {
                    return BitmapFactory.decodeStream(personaStream);
                }
            } catch (Exception e) {
                Log.e("PIA3", "", e);
            } finally {
                try {
                    personaStream.close();
                } catch (Exception e) {
                    Log.e("PIA3", "", e);
                }
            }
        }
        return null;
    }
}
