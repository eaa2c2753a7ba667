/*
 * Applies free text typed for an event to the event being edited. updateData parses the text with
 * the current language's NLEventParser, then merges each recognised piece into the entity's
 * ContentValues and sub-values: start and end time, location, recurrence, tags, calendar and
 * title. Times and calendar overwrite what is stored, while location, recurrence and tags only
 * fill fields that are still empty. The boolean result tells the caller whether anything besides
 * the title changed. The context, entity and parsing helpers come from BaseNLProcessor; the
 * adapter is used only for its tags field.
 */
package net.ixsaza.pi3.mainview.editors.events;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.mainview.editors.BaseNLProcessor;
import net.ixsaza.pi3.mainview.editors.initializers.MultiIdValueInitializer;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.nlp.NLEventParser;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.SyncUtils;

public class EventNLProcessor extends BaseNLProcessor {

	/**
	 * Editor adapter whose tags field receives parsed tags; when that field is null, tags in the
	 * text are ignored.
	 */
	EventEditorAdapter mAdapter;
	
	public EventNLProcessor(Context context, EventEditorAdapter adapter, ParcelableEntity entity) {
		super(context, entity);
		mAdapter = adapter;
	}

	/**
	 * Returns true when at least one time, location, recurrence, tag or calendar value was
	 * written; an empty parse result returns false without touching the entity. The sections run
	 * in a fixed order, so the end-date step sees times already moved by the start-date step.
	 */
	@SuppressWarnings("unchecked")
	public boolean updateData(String text) {
		HashMap<String, Object> parseResult = NLEventParser.currentLanguageParser(mCtx).parseText(text);
		
		Log.i("PIA3",parseResult.toString());
		
		boolean shouldAppearSaving =false;
		if(parseResult.size() != 0){
			ContentValues data = mEntity.getEntityValues();
	        
			//	if there is a date in input:
			if( parseResult.containsKey("startDate") == true) {
				// Both dtstart and dtend must be present, since their Long values are unboxed.
				long timeBegin = data.getAsLong("dtstart");
				long timeEnd = data.getAsLong("dtend");
				
				long newTimeBegin = processTime( parseResult, timeBegin, "startDate", "startDateHasTime");

				// Moving the start keeps the event's length: begin 1000, end 1600 and new begin
				// 2000 give end 2600.
				long delta = timeEnd - timeBegin;
				
				data.put("dtstart", newTimeBegin);
				data.put("dtend", newTimeBegin + delta);
				shouldAppearSaving = true;
			}
			
			// same thing for the end date
			if( parseResult.containsKey("endDate") == true) {
				long timeBegin = data.getAsLong("dtstart");
				long timeEnd = data.getAsLong("dtend");
				
				// The end date is applied relative to the current end, which the start-date step
				// above may already have shifted.
				long newTimeEnd = processTime( parseResult, timeEnd, "endDate", "endDateHasTime");

				data.put("dtend", newTimeEnd);
				// If the new end falls before the start, the start moves by the same amount as the
				// end, keeping the length: begin 1000, end 1600 and new end 900 give start 300.
				if(newTimeEnd < timeBegin) {
					data.put("dtstart", newTimeEnd - timeEnd + timeBegin);
				}
				shouldAppearSaving = true;
			}
			
			//	Location
			if ( parseResult.containsKey("location") == true) {
				String location= (String)parseResult.get("location");
				
				// A location is added only when the entity has none yet; an existing one is never
				// replaced.
				int num = mEntity.getSubValues(PIContract.PILocations.CONTENT_URI).size();
				if(num == 0) {
					ContentValues values = new ContentValues();
					values.put("title", location);
					mEntity.addSubValue(PIContract.PILocations.CONTENT_URI, values);
					shouldAppearSaving = true;
				}
			}
			
			// repeat
			if ( parseResult.containsKey("repeatFrequency") == true) {
				String rrule = data.getAsString("rrule");
			
				// Recurrence is filled only when no rrule is set, so a typed repeat never
				// overrides an existing one.
				if(TextUtils.isEmpty(rrule) == true) {
					String newRRule = processRecurrence(parseResult, "repeatFrequency", "repeatInterval");
					data.put("rrule", newRRule );
					shouldAppearSaving = true;
				}
			}
			
			// tags
			if ( parseResult.containsKey("tags") == true && mAdapter.mTagsField != null ) {
				// Tags are set only when the field has no ids yet, and only if processTags
				// resolved at least one id.
				if(((MultiIdValueInitializer)mAdapter.mTagsField.mInitializer).getIds(mEntity, mAdapter.mTagsField).size() == 0) {
					ArrayList<Long> entryIds = processTags(parseResult, "tags");
					if(entryIds.size() != 0) {
						((MultiIdValueInitializer)mAdapter.mTagsField.mInitializer).setIds(mEntity, mAdapter.mTagsField, entryIds);
						shouldAppearSaving = true;
					}
				}
			}
			
			//calendar
			if ( parseResult.containsKey("calendar") == true) {
				long calendarId = data .getAsLong("calendar_id");
				// Matching ignores case and surrounding spaces.
				HashMap<String, Long> indexMap = SyncUtils.buildIndexAndCloseCursor( mCtx.getContentResolver().query( PIOwnCalendarContract.Calendars.CONTENT_URI, new String[]{"name", "_id"}, null, null, null ));
				
				Object match = findIgnoreCase(indexMap, ((String)parseResult.get("calendar")).trim());
				// An unknown calendar name leaves the calendar unchanged, and a match equal to the
				// current id does not count as a change.
				if(match != null) {
					long newCalendarId = (Long)match;
					if(newCalendarId != calendarId) {
						data.put("calendar_id", newCalendarId);
						shouldAppearSaving = true;						
					} 
				}
			}
			
			// title
			if ( parseResult.containsKey("description") == true && shouldAppearSaving) {
				String title = (String) parseResult.get("description");
				if(title != null) {
					title = title.trim();
					// Writing is skipped when the trimmed title equals the stored one.
					if(Utils.equals(title, data.getAsString("title")) == false) {
						data.put("title", title);
					}
				}		
			}
		}
		
		return shouldAppearSaving;
	}
	
	
}
