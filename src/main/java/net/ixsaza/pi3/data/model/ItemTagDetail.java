/*
 * Fills caller-supplied maps with tag titles and opaque colors for tasks, notes and calendar
 * events, read through the context's ContentResolver. The single-item loaders take one id and add
 * TagInfo entries keyed by tag id. The list loaders also record, per item id, the set of tag ids.
 * Tasks and notes share two private helpers that query a tag join URI. Events take another path:
 * tag ids come from a contract utility, or from a "Tags" property in each event description
 * matched by title against every tag. TagInfo entries already in the map are kept, so one map can
 * collect results over several calls.
 */
package net.ixsaza.pi3.data.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

public class ItemTagDetail {
    /**
     * Mutable holder for a tag's title and its ARGB color as built by the loaders below.
     */
    public static class TagInfo {
        public TagInfo(String title, int color) {
            this.mTitle = title;
            this.mColor = color;
        }

        public String mTitle;
        public int mColor;
    }

    /**
     * Column indexes shared by both projections; the item id column must stay first because the
     * single-item where clause is built from projection[PRJ_ITEM_ID].
     */
    private static final int PRJ_ITEM_ID = 0;
    private static final int PRJ_TAG_ID = 1;
    private static final int PRJ_TITLE = 2;
    private static final int PRJ_COLOR = 3;
    public static final String[] TASK_PROJECTION = new String[]{
            "task_id",
            "tag_id",
            "tag_title",
            "tag_color"
    };
    public static final String[] NOTE_PROJECTION = new String[]{
            "note_id",
            "tag_id",
            "tag_title",
            "tag_color"
    };

    /**
     * Only non-template task rows are read, via the extra "is_template=0" condition.
     */
    public static void loadTaskTagDetails(Context context, long taskId, HashMap<Long, TagInfo> tagDetails) {
        loadItemTagDetails(context, PIContract.PITasksTags.CONTENT_URI, TASK_PROJECTION, "is_template=0", taskId, tagDetails);
    }

    public static void loadEventTagDetails(Context context, long eventId, HashMap<Long, TagInfo> tagDetails) {
        ContentResolver resolver = context.getContentResolver();
        // Tag ids for the event come from the contract utility and are put into an IN list against
        // the tags table.
        long[] tagIds = PICalendarContractUtils.loadEventTagsAsLong(resolver, eventId);
        Cursor tagCursor = resolver.query(PIContract.PITags.CONTENT_URI, new String[]{"_id", "tag_title", "tag_color"}, "_id IN (" + Utils.longArrayToString(tagIds) + ")", null, null);

        try {
            if (tagCursor.moveToNext()) {
                do {
                    final long tagId = tagCursor.getLong(0);

                    // If a tag id is already in the map, its existing title and color are kept.
                    if (!tagDetails.containsKey(tagId)) {
                        // OR-ing with 0xff000000 forces full alpha, so a stored color of 0x00ff00
                        // becomes 0xff00ff00.
                        tagDetails.put(tagId, new TagInfo(tagCursor.getString(1), 0xff000000 | tagCursor.getInt(2)));
                    }
                } while (tagCursor.moveToNext());
            }
        } finally {
            if (tagCursor != null) {
                tagCursor.close();
            }
        }
    }

    public static void loadNoteTagDetails(Context context, long noteId, HashMap<Long, TagInfo> tagDetails) {
        loadItemTagDetails(context, PIContract.PINotesTags.CONTENT_URI, NOTE_PROJECTION, null, noteId, tagDetails);
    }

    private static void loadItemTagDetails(Context context, Uri contentUri, String[] projection, String where, long idValue, HashMap<Long, TagInfo> tagDetails) {
        Cursor cursor = null;

        try {
            // Yields, for example, "note_id=42" for notes and "task_id=7 AND is_template=0" for
            // tasks.
            cursor = context.getContentResolver().query(contentUri, projection, projection[PRJ_ITEM_ID] + "=" + idValue + (TextUtils.isEmpty(where) ? "" : " AND " + where), null, null);

            if (cursor.moveToFirst()) {
                do {
                    final long tagId = cursor.getLong(PRJ_TAG_ID);

                    if (!tagDetails.containsKey(tagId)) {
                        tagDetails.put(cursor.getLong(PRJ_TAG_ID), new TagInfo(cursor.getString(PRJ_TITLE), 0xff000000 | cursor.getInt(PRJ_COLOR)));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown; the map keeps whatever rows were added before
            // the error.
            Log.e("PIA3", "ItemTagDetail.loadItemTagDetails()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Batch form: besides tag details, maps each task id to the set of its tag ids.
     */
    public static void loadTaskTagDetails(Context context, List<BaseModel> tasks, HashMap<Long, HashSet<Long>> taskTagIds, HashMap<Long, TagInfo> tagDetails) {
        loadItemTagDetails(context, PIContract.PITasksTags.CONTENT_URI, tasks, TASK_PROJECTION, "task_id", "is_template=0", taskTagIds, tagDetails);
    }

    public static void loadEventTagDetails(Context context, List<BaseModel> events, HashMap<Long, HashSet<Long>> eventTagIds, HashMap<Long, TagInfo> tagDetails) {
        ContentResolver resolver = context.getContentResolver();
        // Two lookups are built from every tag row: id to raw color, and trimmed title to id.
        HashMap<Long, Integer> tagColor = new HashMap<>();
        HashMap<String, Long> tagNaming = new HashMap<>();
        Cursor available = resolver.query(PIContract.PITags.CONTENT_URI, new String[]{"_id", "tag_color", "tag_title"}, null, null, null);

        if (available != null) {
            try {
                while (available.moveToNext()) {
                    long tagId = available.getLong(0);
                    int color;
                    String name;

                    color = available.getInt(1);
                    name = available.getString(2);

                    // Tags with a null title are left out of both lookups; if two tags share a
                    // trimmed title, the later row's id wins in tagNaming.
                    if (name != null) {
                        tagColor.put(tagId, color);
                        tagNaming.put(name.trim(), tagId);
                    }
                }
            } finally {
                available.close();
            }
        }

        // Only the descriptions of the given events are read; their tags are matched by title, not
        // by id.
        Cursor cursor = resolver.query(PIOwnCalendarContract.Events.CONTENT_URI, new String[]{"_id", "description"}, "_id IN (" + BaseModel.getModelIds(events) + ")", null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String notes = cursor.getString(1);

                if (notes != null) {
                    // Event tags are stored by title in the event description
                    String tags = PICalendarContractUtils.getPropertyFromNotes(notes, "Tags");

                    if (tags != null) {
                        // String.split treats the separator as a regular expression; pieces are
                        // not trimmed, so a piece matches only if it equals a trimmed tag title
                        // exactly.
                        String[] eventTags = tags.split(PICalendarContractUtils.TAG_SEPARATOR);
                        HashSet<Long> tagIds;

                        // An event that already has an entry keeps its set unchanged, but its tags
                        // can still be added to tagDetails below.
                        if (!eventTagIds.containsKey(id)) {
                            tagIds = new HashSet<>();

                            for (String tag : eventTags) {
                                if (tagNaming.containsKey(tag)) {
                                    tagIds.add(tagNaming.get(tag));
                                }
                            }

                            eventTagIds.put(id, tagIds);
                        }

                        // Passing a null tagDetails collects only the per-event tag id sets.
                        if (tagDetails != null) {
                            for (String tag : eventTags) {
                                if (tagNaming.containsKey(tag)) {
                                    long tagId = tagNaming.get(tag);

                                    // A tag needs a color entry to be added; the stored title is
                                    // the matched piece, which equals the trimmed title.
                                    if (!tagDetails.containsKey(tagId) && tagColor.containsKey(tagId)) {
                                        tagDetails.put(tagId, new TagInfo(tag, 0xff000000 | tagColor.get(tagId)));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            cursor.close();
        }
    }

    public static void loadNoteTagDetails(Context context, List<BaseModel> notes, HashMap<Long, HashSet<Long>> noteTagIds, HashMap<Long, TagInfo> tagDetails) {
        loadItemTagDetails(context, PIContract.PINotesTags.CONTENT_URI, notes, NOTE_PROJECTION, "note_id", null, noteTagIds, tagDetails);
    }

    private static void loadItemTagDetails(Context context, Uri contentUri, List<BaseModel> items, String[] projection, String idColumn, String where, HashMap<Long, HashSet<Long>> itemTagIds, HashMap<Long, TagInfo> tagDetails) {
        Cursor cursor = null;

        try {
            // Yields, for example, "task_id IN (1,2) AND (is_template=0)"; the extra condition is
            // wrapped in parentheses.
            cursor = context.getContentResolver().query(contentUri, projection, where == null ? idColumn + " IN (" + BaseModel.getModelIds(items) + ")" : idColumn + " IN (" + BaseModel.getModelIds(items) + ") AND (" + where + ")", null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Column 0 holds the item id and column 1 the tag id, in the order the
                    // projections define.
                    long tagId = cursor.getLong(1);
                    long itemId = cursor.getLong(0);

                    // A null tagDetails skips detail loading and only fills itemTagIds.
                    if (tagDetails != null && !tagDetails.containsKey(tagId)) {
                        tagDetails.put(cursor.getLong(PRJ_TAG_ID), new TagInfo(cursor.getString(PRJ_TITLE), 0xff000000 | cursor.getInt(PRJ_COLOR)));
                    }

                    // Each row is one item-tag pair, so rows for the same item add to that item's
                    // one set; duplicate pairs collapse in the HashSet.
                    if (itemTagIds.containsKey(itemId)) {
                        itemTagIds.get(itemId).add(tagId);
                    } else {
                        HashSet<Long> tagIds = new HashSet<>();
                        tagIds.add(tagId);
                        itemTagIds.put(itemId, tagIds);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // As in the single-item helper, errors are logged and not rethrown, leaving both maps
            // partly filled.
            Log.e("PIA3", "loadItemTagDetails()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
