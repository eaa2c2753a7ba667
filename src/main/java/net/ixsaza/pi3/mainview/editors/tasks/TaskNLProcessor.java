/*
 * Merges parsed natural-language input into a task entity. updateData runs the current language's
 * parser on the text and folds each recognized item into the entity's values or sub-values, then
 * returns whether anything changed. Start and due dates are adjusted so the task's duration is
 * kept. Location, recurrence and tags are set only when the task has none yet. Project and context
 * names are matched case-insensitively against the folders or contexts of the calendar's account.
 */
package net.ixsaza.pi3.mainview.editors.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.mainview.editors.BaseNLProcessor;
import net.ixsaza.pi3.mainview.editors.initializers.MultiIdValueInitializer;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.nlp.NLTaskParser;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class TaskNLProcessor extends BaseNLProcessor {
    /**
     * Provides the tags field and the map from calendar id to account id.
     */
    TaskEditorAdapter mAdapter;
    
    public TaskNLProcessor(Context ctx, TaskEditorAdapter adapter, ParcelableEntity entity) {
        super(ctx, entity);
        mAdapter = adapter;
    }
    
    public boolean updateData(String updates) {
        // Parse the entered text with the parser for the current language
        HashMap<String, Object> results = NLTaskParser.currentLanguageParser(mCtx).parseText(updates);
        Log.i("PIA3", results.toString());
        
        // If at least one result was found then attempt to join them into the data object
        if (results.size() != 0) {
            ContentValues values = mEntity.getEntityValues();
            boolean modified = false;
            
            long origStart;
            long origEnd;
            long newStart;
            long newEnd;
            
            if (results.containsKey("startDate")) {
                // startDate and endDate must both be set, since their values are unboxed to long
                // here.
                origStart = values.getAsLong("startDate");
                origEnd = values.getAsLong("endDate");
                
                newStart = processTime(results, origStart, "startDate", "startDateHasTime");
                
                values.put("startDate", newStart);
                
                // Keep the original duration
                values.put("endDate", newStart + origEnd - origStart);
                
                // The parser must supply this flag whenever it supplies startDate, since the cast
                // value is unboxed.
                if ((Boolean)results.get("startDateHasTime"))
                    values.put("startDateWithTime", 1);
                
                modified = true;
            }
            
            if (results.containsKey("dueDate")) {
                origStart = values.getAsLong("startDate");
                origEnd = values.getAsLong("endDate");
                
                newEnd = processTime(results, origEnd, "dueDate", "dueDateHasTime");
                
                values.put("endDate", newEnd);
                
                // A due date before the start moves the start back by the same duration. For
                // example, start 1000, end 4600 and a new due date of 500 give a start of 500 -
                // 4600 + 1000 = -3100.
                if (newEnd < origStart)
                    values.put("startDate", newEnd - origEnd + origStart);
                
                if ((Boolean)results.get("dueDateHasTime"))
                    values.put("endDateWithTime", 1);
                
                modified = true;
            }
            
            //NOTE: We only want to add the location if no other location exists
            if (results.containsKey("location")) {
                String location = (String)results.get("location");
                
                // A parsed location is ignored when any location sub-value already exists.
                if (mEntity.getSubValues(PIContract.PILocations.CONTENT_URI).size() == 0) {
                    ContentValues subValues = new ContentValues();
                    subValues.put("title", location);
                    mEntity.addSubValue(PIContract.PILocations.CONTENT_URI, subValues);
                    modified = true;
                } 
            }
            
            //NOTE: We only want to add the recurrence if none exists
            if (results.containsKey("repeatFrequency") && TextUtils.isEmpty(values.getAsString("rrule"))) {
                values.put("rrule", processRecurrence(results, "repeatFrequency", "repeatInterval"));
                modified = true;
            }
            
            // Tags apply only when the adapter has a tags field and that field holds no ids yet.
            // If none of the parsed tags resolve, nothing is written and modified is left
            // unchanged.
            if (results.containsKey("tags") && mAdapter.mTagsField != null &&
                    ((MultiIdValueInitializer)mAdapter.mTagsField.mInitializer).getIds(mEntity, mAdapter.mTagsField).size() == 0) {
                ArrayList<Long> ids = processTags(results, "tags");
                
                if (ids.size() != 0) {
                    ((MultiIdValueInitializer)mAdapter.mTagsField.mInitializer).setIds(
                            mEntity, mAdapter.mTagsField, ids);
                    modified = true;
                }
            }
            
            if (results.containsKey("project")) {
                long oldFolderId = values.getAsLong("folderId");
                long calendarId = values.getAsLong("calendar_id");
                // The calendar must have an entry in mCalendarAccounts, since the looked-up value
                // is unboxed to long.
                long accountId = mAdapter.mCalendarAccounts.get(calendarId);
                
                // Only folders of that account are queried, and the trimmed project name is looked
                // up case-insensitively. A match is used as the folder id.
                HashMap projects = SyncUtils.buildIndexAndCloseCursor(mCtx.getContentResolver().query(
                        PIContract.PIFolders.CONTENT_URI, new String[] { "folder_title",
                                "_id" }, "folder_account_id=" + accountId, null, null));
                
                Object projectMatch = findIgnoreCase(projects, ((String)results.get("project")).trim());
                if (projectMatch != null) {
                    long newFolderId = (Long)projectMatch;
                    // Matching the folder the task already has does not count as a change.
                    if (newFolderId != oldFolderId) {
                        values.put("folderId", newFolderId);
                        modified = true;
                    }
                }
            }
            
            if (results.containsKey("context")) {
                long oldContextId = values.getAsLong("contextId");
                long calendarId = values.getAsLong("calendar_id");
                long accountId = mAdapter.mCalendarAccounts.get(calendarId);
                
                // Contexts are resolved in the same way as folders, within the task's account.
                HashMap contexts = SyncUtils.buildIndexAndCloseCursor(mCtx.getContentResolver().query(
                        PIContract.PIContexts.CONTENT_URI, new String[] { "context_title",
                                "_id" }, "context_account_id=" + accountId, null, null));
                
                Object contextMatch = findIgnoreCase(contexts, ((String)results.get("context")).trim());
                if (contextMatch != null) {
                    long newContextId = (Long)contextMatch;
                    if (newContextId != oldContextId) {
                        values.put("contextId", newContextId);
                        modified = true;
                    }
                }
            }
            
            // The title is replaced only when some other item changed something, so text that
            // yields only a description returns false.
            if (results.containsKey("description") && modified) {
                String title = (String)results.get("description");
                String trimmed;
                if (title != null) {
                    trimmed = title.trim();
                    if (!Utils.equals(trimmed, values.getAsString("title"))) {
                        values.put("title", trimmed);
                    }
                }
            }
            
            return modified;
        }
        
        return false;
    }
}
