/*
 * Keeps event templates in step between the server and the local templates provider, in both
 * directions. The JSON constructor and toJson handle the server form. saveToDevice,
 * saveExtraFieldsToDevice and loadFromDevice map the same fields to provider columns.
 * syncEventTemplates first writes server changes and deletions to the device, then reads dirty and
 * deleted local rows and sends them back as deletes, adds and updates. It needs
 * sync.mCalendarIndex and sync.mTagIndex filled beforehand, because calendar and tag references
 * are translated through them. msUpdater builds the provider operations that clear a row's dirty
 * flag, store its sync id, or remove a row flagged deleted.
 */
package net.ixsaza.pi3.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.json.PIJSONException;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.net.pio.PIONetUtils;
import net.ixsaza.pi3.sync.net.pio.PIOSyncEngine;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class ModelPIOEventTemplate extends ModelPIOEvent {
    
    
    /**
     * JSON key for the template's own name, kept apart from the inherited event title mTitle.
     */
    public static final String JSON_TEMPLATE_TITLE = "templateTitle";
	
	/**
	 * Written to the "template_title" column, and used to match a server template to an existing
	 * local row when no row has its sync id.
	 */
	String mTemplateTitle;
	

	/**
	 * Used when a template is built from a device row through loadFromDevice rather than from
	 * JSON.
	 */
	public ModelPIOEventTemplate(){
		
	}

	public ModelPIOEventTemplate(PIJSONObject json){
		// The base constructor parses the event fields first, so mTitle is already set when the
		// fallback below reads it.
		super(json);
		
		try{
		    
            // Example: JSON with title "Standup" and no templateTitle key gives mTemplateTitle
            // "Standup".
            if (json.has(JSON_TEMPLATE_TITLE))
                mTemplateTitle = json.getString(JSON_TEMPLATE_TITLE);
            else
                mTemplateTitle = mTitle;
            
		} catch (Exception e) {
			// A parse failure is logged and swallowed, leaving the object with whatever fields
			// were set before it.
			Log.e("PIA3", "", e);
		}
	}
	
	public PIJSONObject toJson(){
		PIJSONObject json = super.toJson();
		
		try{
		    json.put(JSON_TEMPLATE_TITLE, mTemplateTitle);
		} catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		
		return json;
	}
		
	
	/**
	 * Maps each local template's _sync_id to its _id, across every row of the templates table.
	 */
	public static BiMap<String, Long> buildEventTemplateIndex(ContentResolver cr){
        Cursor template_index_cursor = cr.query(PIContract.PIEventTemplates.CONTENT_URI, new String[] { "_sync_id", "_id" }, null, null, null);
        
        return SyncUtils.buildIndexAndCloseCursor(template_index_cursor);
	}
	
	public static void syncEventTemplates(PIOSyncEngine sync) { 
	    msCtx = sync.mCtx;
	    
	    ContentResolver cr = sync.mCtx.getContentResolver();
	    
	    // get event templates from server
	    boolean is_first_sync = (sync.mAccount.mLastServerChange == 0);
	    ArrayList<ModelPIOEventTemplate> event_templates = PIONetUtils.getEventTemplates(sync.mCtx, sync.mSessionInfo, sync.mAccount.mLastServerChange, sync.mErrorContext);
	    
	    // get deleted event templates from server
	    if (!is_first_sync){
	        for(String del_id : PIONetUtils.getDeletedEventTemplates(sync.mCtx, sync.mSessionInfo, sync.mAccount.mLastServerChange, sync.mErrorContext)){
	            ContentResolver template_provider = cr;
	            // Matches on _sync_id alone, so an id with no local row deletes nothing.
	            template_provider.delete(PIContract.PIEventTemplates.CONTENT_URI, "_sync_id = ?", new String[] { del_id });
	        }
	    }
	
	    // save event templates server --> device
	    for(ModelPIOEventTemplate model : event_templates){
	        // does the model exist?
	        ContentResolver template_provider = cr;
	        Cursor template_cursor = template_provider.query(PIContract.PIEventTemplates.CONTENT_URI, new String[] { "_id" }, "_sync_id = ?", new String[] { model.getUid() }, null);
	        
	        // A local id of 0 marks "no existing row", which later selects insert over update.
	        long template_local_id = 0;
	        if (template_cursor != null){
	            // If several rows share the sync id, only the first is used.
	            if (template_cursor.getCount() > 0){
	                template_cursor.moveToFirst();
	                template_local_id = template_cursor.getLong(0);
	            } else{
	                // no template with this id yet: if a template with the same title exists,
	                // merge using that ID.
	                String template_title = model.mTemplateTitle;
	                // Title fallback: a server template with an unknown sync id but the same title
	                // as a local template updates that row instead of adding a second one.
	                if (template_title != null){
	                    Cursor template_title_check = cr.query(PIContract.PIEventTemplates.CONTENT_URI, new String[]{ "_id" }, "template_title=?",  new String[]{ template_title }, null);
	                    if (template_title_check != null){
    	                    if (template_title_check.getCount() > 0){
    	                        template_title_check.moveToFirst();
    	                        template_local_id = template_title_check.getLong(0);
    	                    }
    	                    template_title_check.close();
	                    }
	                }
	            }
	            // The title cursor is closed inside its own branch; this closes the sync-id
	            // cursor.
	            template_cursor.close();
	        }
	        
	        // save to the device
	        ContentValues model_values = new ContentValues();
	        // Base event columns and template_title go in first; tags, icon and color are added
	        // next from the same model.
	        model.saveToDevice(sync.mCtx, model_values);
	        model.saveExtraFieldsToDevice(sync, model_values);
	        // If the calendar uid is not in the index, calendar_id is left out, so an update keeps
	        // the row's current calendar.
	        if (sync.mCalendarIndex.containsKey(model.mCalendarUid))
	            model_values.put("calendar_id", sync.mCalendarIndex.get(model.mCalendarUid));
	        
	        // The caller_is_syncadapter flag is the same one the queries and msUpdater use for
	        // sync-adapter writes.
	        Uri event_template_uri = PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	        if (template_local_id == 0){
	            Uri inserted_uri = template_provider.insert(event_template_uri, model_values);
	            if (inserted_uri != null)
	                Long.parseLong(inserted_uri.getLastPathSegment());
	        } else{
	            // Updates target the single row by appending its local id to the path.
	            template_provider.update(event_template_uri.buildUpon().appendPath("" + template_local_id).build(), model_values, null, null);
	        }
	    }
	    
	    // sync from device to the cloud
	    ArrayList<ParcelableEntity> modified_event_templates = getModifiedEventTemplates(cr);
	    ArrayList<ModelPIOEventTemplate> added_event_templates = new ArrayList<ModelPIOEventTemplate>();
	    ArrayList<ModelPIOEventTemplate> updated_event_templates = new ArrayList<ModelPIOEventTemplate>();
	    ArrayList<String> deleted_event_templates = new ArrayList<String>();
	    
	    // Local deletes only include rows that already had a sync id, which a first sync has no
	    // need to send.
	    if (!is_first_sync){
	        for(String del_id : getDeletedEventTemplates(cr)){
	            deleted_event_templates.add(del_id);
	        }
	    }
	    
	    for (ParcelableEntity event_template : modified_event_templates){
	        ModelPIOEventTemplate added_event_template = new ModelPIOEventTemplate();
	        // loadFromDevice reports whether the row was new; new rows go in the add request, the
	        // rest in the update request.
	        boolean is_new = added_event_template.loadFromDevice(sync, event_template.getEntityValues(), true);
	        // The local calendar_id is mapped back to the server calendar uid through the reverse
	        // lookup of the calendar index.
	        added_event_template.mCalendarUid = sync.mCalendarIndex.getKeyByValue(event_template.getEntityValues().getAsLong("calendar_id"));
	        if (is_new)
	            added_event_templates.add(added_event_template);
	        else
	            updated_event_templates.add(added_event_template);
	    }
	    
	    
	    // Sends deletes / updates / adds to the server
	    PIONetUtils.deleteEventTemplates(sync.mCtx, sync.mSessionInfo, deleted_event_templates, sync.mErrorContext, sync.mAccount.mId);
	    PIONetUtils.addEventTemplates(sync.mCtx, sync.mSessionInfo, added_event_templates, sync.mErrorContext, sync.mAccount.mId);
	    PIONetUtils.updateEventTemplates(sync.mCtx, sync.mSessionInfo, updated_event_templates, sync.mErrorContext, sync.mAccount.mId);
	    
	}
	
    // --------------------------------------------------------------------------------------------------------------------------
    // ---
    // --- OVERRIDDEN ACCESSORS
    // ---
    // --------------------------------------------------------------------------------------------------------------------------
    
    public static PIONetUtils.ContentProviderOperationCreator getUpdater() { return msUpdater; }
    /**
     * Shared static creator handed to the network layer for template rows under the provider
     * authority below.
     */
    static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator(){
 
        public String getAuthority() { return "net.ixsaza.informant.data"; }

        public ContentProviderOperation getCreatedOperation(long localId, BasePIOModel item) {
            // Builds the row URI from item.mLocalId, writes the item's sync id and clears dirty in
            // one update.
            return ContentProviderOperation.newUpdate(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").appendPath(item.mLocalId + "").build()).withValue("_sync_id", item.mUid).withValue("dirty", 0).build();
        }

        public ContentProviderOperation getUpdatedOperation(long localId, BasePIOModel item) {
            // An updated item already has its sync id, so only the dirty flag is cleared.
            return ContentProviderOperation.newUpdate(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter","true").appendPath(item.mLocalId + "").build()).withValue("dirty", 0).build();
        }
        
        public ContentProviderOperation getDeletedOperation(long recordID, String id){
            // Deletes only a row that is still flagged deleted and has this sync id, so a row that
            // was meanwhile undeleted stays.
            return ContentProviderOperation.newDelete(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build()).withSelection("deleted=1 AND _sync_id=?", new String[]{id}).build();
        }
    };
	    
    /**
     * Adds template_title on top of the columns the base event class writes.
     */
    @Override
    public void saveToDevice(Context ctx, ContentValues values) { 
        super.saveToDevice(ctx, values);
        values.put("template_title", mTemplateTitle);
    }
	
    public void saveExtraFieldsToDevice(PIOSyncEngine sync, ContentValues values){
        // Example: mTags ["work","misc"] with only "work" mapped to 5 in the tag index gives [5];
        // unknown tags are dropped.
        ArrayList<Long> tag_ids = new ArrayList<Long>();
        if (mTags != null){
            for(int tag_i = 0; tag_i < mTags.length(); tag_i++){
                try {
                    String tag = mTags.getString(tag_i);
                    if (sync.mTagIndex.containsKey(tag))
                        tag_ids.add(sync.mTagIndex.get(tag));
                } catch (PIJSONException e){
                    Log.e("PIA3", "", e);
                }
            }
        }
        // Written even when mTags is null, in which case the list is empty.
        values.put("template_tags", Utils.longArrayToString(tag_ids));
        values.put("template_icon", mIcon);
        // The server color value is converted to the device form before storage.
        values.put("eventColor", getDeviceColor(mColor));
    }
    
    @Override
    public boolean loadFromDevice(PIOSyncEngine sync, ContentValues values, boolean fullReplace){
        // The base class reads the event columns and decides whether the row is new.
        boolean is_new = super.loadFromDevice(sync, values, fullReplace);
        mTemplateTitle = values.getAsString("template_title");
        // Example: title "Gym" with an empty template_title gives "Gym"; if both are empty the
        // read value stays.
        if (!TextUtils.isEmpty(mTitle) && TextUtils.isEmpty(mTemplateTitle)) mTemplateTitle = mTitle; // fall back to the event title
        // The stored tag list is split back into tag ids and then translated to server tags.
        mTags = loadTagsFromDevice(sync, Utils.stringToArray(values.getAsString("template_tags")));
        mIcon = values.getAsString("template_icon");        
        // With no eventColor column value, mColor keeps whatever the base load set.
        if (values.get("eventColor") != null)
            mColor = getServerColor(values.getAsInteger("eventColor"));
        
        return is_new;
    }

    
    // --------------------------------------------------------------------------------------------------------------------------
    // ---
    // --- STATIC SYNC HELPER FUNCTIONS
    // ---
    // --------------------------------------------------------------------------------------------------------------------------

    public static ArrayList<ParcelableEntity> getModifiedEventTemplates(ContentResolver cr){
        ArrayList<ParcelableEntity> updated_templates = new ArrayList<ParcelableEntity>();
        // Projection adds the four template columns that loadFromDevice reads; only rows dirty and
        // not deleted are returned.
        Cursor action_cursor = cr.query(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), Utils.combine(PROJECTION_EVENT, new String[]{"template_title", "template_icon", "template_tags", "eventColor"}), "dirty = 1 AND deleted = 0", null, null);
        if (action_cursor != null){
            ParcelableEntityIterator iter = PIContract.PIEventTemplateEntity.newEntityIterator(action_cursor, null);
            while(iter.hasNext()) updated_templates.add(iter.next());
            iter.close();
        }
        return updated_templates;
    }
    
    public static ArrayList<String> getDeletedEventTemplates(ContentResolver cr){
        ArrayList<String> deleted_templates = new ArrayList<String>();
        // Rows deleted before ever getting a sync id are excluded, since the server never had
        // them.
        Cursor action_cursor = cr.query(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), new String[]{ "_sync_id" }, "deleted = 1 AND _sync_id IS NOT NULL", null, null);
        if (action_cursor != null){
            // An empty cursor makes moveToFirst return false, giving an empty list.
            if (action_cursor.moveToFirst()){
                do {
                    deleted_templates.add(action_cursor.getString(0));
                } while(action_cursor.moveToNext());
            }
            action_cursor.close();
        }
        
        return deleted_templates;
    }
	
}
