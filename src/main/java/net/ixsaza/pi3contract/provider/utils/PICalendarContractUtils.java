/*
 * Helpers that read and write calendar events, calendars and event templates through a
 * ContentResolver, either on provider rows directly or on in-memory ParcelableEntity objects whose
 * sub-values hold attendees, reminders, locations, attachments and extended properties. Event icon
 * and tags each have two storage schemes: methods ending in Old keep them as extended-property
 * rows named net.ixsaza.pi3.*, while the others write "Name: value" lines into the event
 * description, located by getPropertyStart and getPropertyEnd and rewritten by setPropertyToNotes.
 * Callers pass tags as ids, but the notes hold tag titles joined by TAG_SEPARATOR, so every
 * notes-based tag read or write runs a PITags lookup through buildTagMap. Event color goes to the
 * eventColor column or to an extended property, depending on Utils.isAPI(14).
 */
package net.ixsaza.pi3contract.provider.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;
import net.ixsaza.pi3contract.shared.Utils;
import net.ixsaza.pi3contract.shared.UtilsText;

/**
 * All members are static and there is no instance state; the two static fields are shared by every
 * call.
 */
public class PICalendarContractUtils {
	/**
	 * Extended-properties URI carrying sync-adapter caller, account name and account type query
	 * parameters. deleteProperty and updateOrInsertProperty send every insert, update and delete
	 * through it, appending the row id where needed, while lookups query the plain CONTENT_URI.
	 */
	public static Uri PropsWriteUri = PIOwnCalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
			.appendQueryParameter("caller_is_syncadapter", "true")
			.appendQueryParameter("account_name", "PI")
			.appendQueryParameter("account_type", "com.google")
			.build();		

	/**
	 * Fills exception with the columns an exception row needs, copied from the recurring master
	 * event: title, both time zones, allDay, calendar_id, and the master's _sync_id as
	 * original_sync_id. start is written both as dtstart and as originalInstanceTime, tying the
	 * exception to the instance that begins at start. isDeleted chooses eventStatus 2, otherwise
	 * 0. If the master has no _sync_id, original_sync_id is stored as null.
	 */
	public static void setupException(ContentValues event, ContentValues exception,
			long start, long end, boolean isDeleted) {
		exception.put("title", event.getAsString("title"));
		exception.put("eventTimezone", event.getAsString("eventTimezone"));
		exception.put("eventEndTimezone", event.getAsString("eventEndTimezone"));
		exception.put("allDay", event.getAsInteger("allDay"));
		exception.put("calendar_id", event.getAsLong("calendar_id"));
		exception.put("dtstart", start);
		exception.put("dtend", end);
		exception.put("original_sync_id", event.getAsString("_sync_id"));
		exception.put("originalInstanceTime", start);
		exception.put("originalAllDay", event.getAsInteger("allDay"));
		exception.put("eventStatus", isDeleted ? 2 : 0);		
	}
	

	/**
	 * Strips, in place, the account, sync-state, cal_sync and sync_data columns plus dirty,
	 * deleted, canPartiallyUpdate and selfAttendeeStatus from the event values, and _sync_id from
	 * each location, attachment and reminder sub-value. Removing an absent key does nothing, so
	 * repeating the call changes nothing. Sub-values of other URIs, such as attendees and extended
	 * properties, keep all their columns.
	 */
	public static void removeSyncFields(ParcelableEntity event) {
		ContentValues ev = event.getEntityValues();
		
		ev.remove("account_name");
		ev.remove("account_type");
		ev.remove("_sync_id");
		ev.remove("dirty");
		ev.remove("deleted");
		ev.remove("canPartiallyUpdate");
		ev.remove("cal_sync1");
		ev.remove("cal_sync2");
		ev.remove("cal_sync3");
		ev.remove("cal_sync4");
		ev.remove("cal_sync5");
		ev.remove("cal_sync6");
		ev.remove("cal_sync7");
		ev.remove("cal_sync8");
		ev.remove("cal_sync9");
		ev.remove("cal_sync10");
		ev.remove("sync_data1");
		ev.remove("sync_data2");
		ev.remove("sync_data3");
		ev.remove("sync_data4");
		ev.remove("sync_data5");
		ev.remove("sync_data6");
		ev.remove("sync_data7");
		ev.remove("sync_data8");
		ev.remove("sync_data9");
		ev.remove("sync_data10");
		ev.remove("selfAttendeeStatus");
		
		for (final Entity.NamedContentValues subValue: event.getSubValues()) {
			if (PIContract.PILocations.CONTENT_URI.equals(subValue.uri)) {
				subValue.values.remove("_sync_id");
			} else if (PIContract.PIAttachments.CONTENT_URI.equals(subValue.uri)) {
				subValue.values.remove("_sync_id");
			} else if (PIContract.PIReminders.CONTENT_URI.equals(subValue.uri)) {
				subValue.values.remove("_sync_id");
			}
		}
	}
	
	
	/**
	 * Returns the event's row id, inserting the event first when its values have no _id. After
	 * that insert, each sub-value loses its own _id and gets the new id as event_id (attendees,
	 * reminders) or parent_id (attachments, locations); these ContentValues are changed in place.
	 * Attendee and reminder inserts are queued in attendeeRemiderOperations, attachment and
	 * location inserts in operations; this method only queues them, so the caller must apply both
	 * lists. An event that already has _id returns it without touching either list, and sub-values
	 * of any other URI are skipped.
	 */
	public static long commit(ContentResolver cr, ParcelableEntity event, 
			ArrayList<ContentProviderOperation> operations, 
			ArrayList<ContentProviderOperation> attendeeRemiderOperations) {
	
		long id;
		if (event.getEntityValues().get("_id") == null) {
			// create event with attendees, etc.
			Uri uri = cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, event.getEntityValues());
			String eventId = uri.getLastPathSegment();
			
			for (final Entity.NamedContentValues subValue: event.getSubValues()) {
				subValue.values.remove("_id");
				if (subValue.uri.equals(PIOwnCalendarContract.Attendees.CONTENT_URI)) {
					subValue.values.put("event_id", eventId);
					attendeeRemiderOperations.add(ContentProviderOperation
							.newInsert(subValue.uri)
							.withValues(subValue.values)
							.build());
				} else if (subValue.uri.equals(PIOwnCalendarContract.Reminders.CONTENT_URI)) {
					subValue.values.put("event_id", eventId);
					attendeeRemiderOperations.add(ContentProviderOperation
							.newInsert(subValue.uri)
							.withValues(subValue.values)
							.build());
				} else if (subValue.uri.equals(PIContract.PIAttachments.CONTENT_URI)) {
					subValue.values.put("parent_id", eventId);
					operations.add(ContentProviderOperation.newInsert(subValue.uri)
							.withValues(subValue.values).build());						
				} else if (subValue.uri.equals(PIContract.PILocations.CONTENT_URI)) {
					subValue.values.put("parent_id", eventId);
					operations.add(ContentProviderOperation.newInsert(subValue.uri)
							.withValues(subValue.values).build());						
				}
			}

			// The id comes from the path of the returned URI: a URI ending in /42 gives 42.
			id = Long.parseLong(eventId);
			
		} else {
			id = event.getEntityValues().getAsLong("_id");
		}
		
		return id;
	}

	/**
	 * Queries the single row at Calendars/{id} and returns it as an entity, or null when there is
	 * no cursor or no row. Only the first entity is taken, and the iterator is closed before
	 * returning.
	 */
	public static ParcelableEntity getCalendar(Context context, long id) {
		ContentResolver resolver = context.getContentResolver();

		ParcelableEntity calendarEntity = null;
		Cursor cursor = resolver.query(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendPath("" + id).build(),
				null, null, null, null);
		if (cursor != null) {
			ParcelableEntityIterator entities = 
				PIOwnCalendarContract.CalendarEntity.newEntityIterator(cursor);
			if (entities.hasNext()) {
				calendarEntity = entities.next();
			}
			entities.close();
		}		
		return calendarEntity;
	}
	
	public static ParcelableEntity getEvent(Context context, String[] projection, long id) {
		return getEvent(context.getContentResolver(), projection, id);
	}
	
	/**
	 * Loads one event by row id at Events/{id}, limited to projection (null asks for all columns).
	 * The iterator also receives the resolver; the first entity is returned, or null when there is
	 * no cursor or row.
	 */
	public static ParcelableEntity getEvent(ContentResolver resolver, String[] projection, long id) {
		ParcelableEntity eventEntity = null;
		Cursor cursor = resolver.query(PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath("" + id).build(),
				projection, null, null, null);
		if (cursor != null) {
			ParcelableEntityIterator entities = 
				PIOwnCalendarContract.EventsEntity.newEntityIterator(cursor, resolver);
			if (entities.hasNext()) {
				eventEntity = entities.next();
			}
			entities.close();
		}
		return eventEntity;
	}
	
	/**
	 * Queries the whole events table with selection and selectionArgs; when several rows match,
	 * only the first entity is returned and the rest are dropped.
	 */
	public static ParcelableEntity getEvent(Context context, String[] projection, String selection, String[] selectionArgs) {
		ParcelableEntity eventEntity = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(PIOwnCalendarContract.Events.CONTENT_URI,
				projection, selection, selectionArgs, null);
		if (cursor != null) {
			ParcelableEntityIterator entities = 
				PIOwnCalendarContract.EventsEntity.newEntityIterator(cursor, resolver);
			if (entities.hasNext()) {
				eventEntity = entities.next();
			}
			entities.close();
		}
		return eventEntity;
	}	
	
	/**
	 * Makes the eventLocation text also appear as a location sub-value: if no PILocations
	 * sub-value has a title exactly equal to it (case-sensitive), a sub-value holding just that
	 * title is added. A null or empty eventLocation leaves the entity unchanged.
	 */
	public static void addMissingLocations(ParcelableEntity eventEntity) {
		String locationName = eventEntity.getEntityValues().getAsString("eventLocation");
		if (!TextUtils.isEmpty(locationName)) {
			boolean found = false;
			for (final Entity.NamedContentValues subValues : eventEntity.getSubValues()) {
				if (subValues.uri.equals(PIContract.PILocations.CONTENT_URI)) {
					String name = subValues.values.getAsString("title");
					if (locationName.equals(name)) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				ContentValues locationValues = new ContentValues();
				locationValues.put("title", locationName);
				eventEntity.addSubValue(PIContract.PILocations.CONTENT_URI, locationValues);
			}
		}
	}	

	/**
	 * Keeps the icon as the net.ixsaza.pi3.icon extended property of the stored event: a null or
	 * empty icon deletes the property, any other value updates the existing row or inserts one.
	 */
	public static void saveEventIconOld(ContentResolver resolver, long eventId, String icon) {
		if (TextUtils.isEmpty(icon)) {
			deleteProperty(resolver,  
					"event_id=" + eventId + " AND name=?",
					new String[] { "net.ixsaza.pi3.icon" });
		} else {
			ContentValues values = new ContentValues();
			values.put("event_id", eventId);
			values.put("name", "net.ixsaza.pi3.icon");
			values.put("value", icon);
			
			updateOrInsertProperty(resolver, values,  
				"event_id=" + eventId + " AND name=?",
				new String[] { "net.ixsaza.pi3.icon" });
		}
	}

	/**
	 * Writes the icon as an Icon line of the stored event's notes after UtilsText.emojiToString;
	 * loadEventIcon applies the reverse stringToEmoji.
	 */
	public static void saveEventIcon(ContentResolver resolver, long eventId, String icon) {
		setPropertyToNotes(resolver, eventId, "Icon", 
					UtilsText.emojiToString(icon));
	}

	/**
	 * Changes only the extended-property sub-value of the in-memory entity.
	 */
	public static void saveEventIconOld(ParcelableEntity event, String icon) {
		saveEventProperty(event, "net.ixsaza.pi3.icon", icon);
	}

	/**
	 * Rewrites the Icon line of the entity's in-memory description; nothing reaches the provider
	 * here.
	 */
	public static void saveEventIcon(ParcelableEntity event, String icon) {
		setPropertyToNotes(event, "Icon", 
					UtilsText.emojiToString(icon));
	}

	public static void saveTemplateIcon(ParcelableEntity entity, String icon) {
		entity.getEntityValues().put("template_icon", icon);
	}
	
	public static String loadEventIconOld(ParcelableEntity event) {
		return loadEventPropertyAsString(event, "net.ixsaza.pi3.icon");
	}

	/**
	 * Reads the Icon line written by saveEventIcon from the entity's description and converts it
	 * back with stringToEmoji.
	 */
	public static String loadEventIcon(ParcelableEntity event) {
		return UtilsText.stringToEmoji(
				getPropertyFromNotes(event, "Icon"));
	}

	public static String loadTemplateIcon(ParcelableEntity entity) {
		return entity.getEntityValues().getAsString("template_icon");
	}

	/**
	 * Updates only template_icon of the PIEventTemplates row templateId.
	 */
	public static void saveTemplateIcon(ContentResolver resolver, long templateId, String icon) {
		ContentValues values = new ContentValues();
		values.put("template_icon", icon);
		resolver.update(
				PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(), 
				values, null, null);
	}
	
	/**
	 * An empty stored value is reported as null, so callers get one result meaning no icon.
	 */
	public static String loadEventIconOld(ContentResolver resolver, long eventId) {
		String icon = loadEventPropertyAsString(resolver, eventId, "net.ixsaza.pi3.icon");
		return  TextUtils.isEmpty(icon) ? null : icon;
	}

	/**
	 * Queries the stored description on each call and extracts the Icon line.
	 */
	public static String loadEventIcon(ContentResolver resolver, long eventId) {
		return UtilsText.stringToEmoji(
				getPropertyFromNotes(resolver, eventId, "Icon"));
	}

	/**
	 * When Utils.isAPI(14) holds, the color goes into the eventColor column, with 0 stored as
	 * null; otherwise it becomes the net.ixsaza.pi3.color extended property as a decimal string,
	 * e.g. -12345 becomes "-12345", and 0 passes null to saveEventProperty. Color 0 therefore
	 * means no color and cannot be stored as a real value.
	 */
	public static void saveEventColor(ParcelableEntity event, int color) {
		if (Utils.isAPI(14)) {
			if (color == 0) {
				event.getEntityValues().putNull("eventColor");
			} else {
				event.getEntityValues().put("eventColor", color);
			}
		} else {
			saveEventProperty(event, "net.ixsaza.pi3.color", color == 0 ? null : "" + color);
		}
	}

	/**
	 * Unlike the event variant, 0 is stored as is rather than as null.
	 */
	public static void saveTemplateColor(ParcelableEntity entity, int color) {
		entity.getEntityValues().put("eventColor", color);
	}

	/**
	 * Returns 0 if no color is set.
	 */
	public static int loadEventColor(ParcelableEntity event) {
		// Reads the storage that saveEventColor(ParcelableEntity, int) chose under the same
		// Utils.isAPI(14) test; a null column or missing property gives 0.
		int color = 0;
		if (Utils.isAPI(14)) {
			if (event.getEntityValues().get("eventColor") != null) {
				color = event.getEntityValues().getAsInteger("eventColor");
			}
		} else {
			String colorStr = loadEventPropertyAsString(event, "net.ixsaza.pi3.color");
			if (colorStr != null) {
				color = Integer.parseInt(colorStr);
			}
		}
		return color;
	}

	/**
	 * Returns 0 when eventColor is absent or null.
	 */
	public static int loadTemplateColor(ParcelableEntity event) {
		int color = 0;
		if (event.getEntityValues().get("eventColor") != null) {
			color = event.getEntityValues().getAsInteger("eventColor");
		}
		return color;
	}
		
	/**
	 * Writes the color straight to the provider. Under Utils.isAPI(14) it updates
	 * Events/{eventId}, putting null for 0 and always setting eventColor_index to null; otherwise
	 * it deletes the net.ixsaza.pi3.color property for 0, or updates or inserts it. Any exception
	 * is caught and dropped, so the call returns normally either way.
	 */
	public static void saveEventColor(ContentResolver resolver, long eventId, int color) {

		try {
			if (Utils.isAPI(14)) {
				ContentValues values = new ContentValues();
				if (color == 0) { 
					values.putNull("eventColor");
				} else {
					values.put("eventColor", color);
				}
				values.putNull("eventColor_index");

				Uri uri = PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath("" + eventId).build();
				resolver.update(uri,
						values, null, null);
			} else {
				if (color == 0) {
					deleteProperty(resolver,  
							"event_id=" + eventId + " AND name=?",
							new String[] { "net.ixsaza.pi3.color" });
				} else {
					ContentValues values = new ContentValues();
					values.put("event_id", eventId);
					values.put("name", "net.ixsaza.pi3.color");
					values.put("value", color);
	
					updateOrInsertProperty(resolver, values, 
						"event_id=" + eventId + " AND name=?",
						new String[] { "net.ixsaza.pi3.color" });
				}
			}
		} catch (final Exception e) {
		}
	}

	public static void saveTemplateColor(ContentResolver resolver, long templateId, int color) {
		ContentValues values = new ContentValues();
		values.put("eventColor", color);

		resolver.update(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(),
				values, null, null);
	}

	/**
	 * Under Utils.isAPI(14) it loads only _id and eventColor and returns 0 when the event is
	 * missing or the column is null; otherwise it parses the net.ixsaza.pi3.color property, with
	 * an empty or absent value giving 0.
	 */
	public static int loadEventColor(ContentResolver resolver, long eventId) {
		int color = 0;
		if (Utils.isAPI(14)) {
			ParcelableEntity event = getEvent(resolver,
					new String[] {
							"_id", 
							"eventColor"
					}, eventId);
			if (event == null) {
				color = 0;
			} else {
				if (event.getEntityValues().get("eventColor") != null) {
					color = event.getEntityValues().getAsInteger("eventColor");
				}
			}
		} else {
			String colorStr = loadEventPropertyAsString(resolver, eventId, "net.ixsaza.pi3.color");
			if (!TextUtils.isEmpty(colorStr)) {
				color = Integer.parseInt(colorStr);
			} else {
				color = 0;
			}
		}
		return color;
	}

	/**
	 * Stores the ids in template_tags in the text form Utils.listToString produces;
	 * loadTemplateTagsAsLong reads it back through Utils.stringToArray.
	 */
	public static void saveTemplateTags(ParcelableEntity event, ArrayList<Long> ids) {
		event.getEntityValues().put("template_tags", Utils.listToString(ids));
	}

	/**
	 * Overloads that write template_tags of the stored template row, from a long array or from
	 * text already in that form.
	 */
	public static void saveTemplateTags(ContentResolver resolver, long templateId, long[] ids) {
		ContentValues values = new ContentValues();
		values.put("template_tags", Utils.longArrayToString(ids));
		resolver.update(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(),
				values, null, null);
	}

	public static void saveTemplateTags(ContentResolver resolver, long templateId, String ids) {
		ContentValues values = new ContentValues();
		values.put("template_tags", ids);
		resolver.update(PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(),
				values, null, null);
	}

	/**
	 * Single character built from code 65292 that joins tag titles in the Tags line of the notes;
	 * convertTagsFromLong joins with it and convertTagsToLong splits on it, so a title containing
	 * it reads back as separate tags.
	 */
	public static final String TAG_SEPARATOR = Character.toString((char) 65292);
	
	/**
	 * These overloads converge on saveEventTags(ContentResolver, long, String), passing the text
	 * from Utils.longArrayToString.
	 */
	public static void saveEventTags(ContentResolver resolver, long eventId, ArrayList<Long> ids) {
		saveEventTags(resolver, eventId, Utils.longArrayToString(ids));
	}

	public static void saveEventTags(ContentResolver resolver, long eventId, long[] ids) {
		saveEventTags(resolver, eventId, Utils.longArrayToString(ids));
	}
	
	public static void saveEventTags(ContentResolver resolver, 
			ParcelableEntity entity, ArrayList<Long> ids) {
		saveEventTags(resolver, entity, Utils.longArrayToString(ids));
	}

	/**
	 * Converts the ids to titles and rewrites the entity's in-memory Tags line. When no title
	 * comes back (empty input, no matching tag, or no cursor) the value is empty and the Tags line
	 * is removed.
	 */
	public static void saveEventTags(ContentResolver resolver, 
			ParcelableEntity entity, String ids) {
		setPropertyToNotes(entity, "Tags", 
				convertTagsFromLong(resolver, ids));
	}

	/**
	 * Old scheme: keeps the ids text in the net.ixsaza.pi3.tags extended-property sub-value; null
	 * removes a matching sub-value.
	 */
	public static void saveEventTagsOld(ParcelableEntity event, ArrayList<Long> ids) {
		saveEventProperty(event, "net.ixsaza.pi3.tags", 
				Utils.longArrayToString(ids));
	}

	public static void saveEventTagsOld(ParcelableEntity event, String ids) {
		saveEventProperty(event, "net.ixsaza.pi3.tags", 
				ids);
	}

	/**
	 * Null deletes the property row; any other string, even an empty one, is written by update or
	 * insert.
	 */
	public static void saveEventTagsOld(ContentResolver resolver, long eventId, String ids) {
		if (ids == null) {
			deleteProperty(resolver, "event_id=" + eventId + " AND name=?",
						new String[] { "net.ixsaza.pi3.tags" } );
		} else {			
			ContentValues values = new ContentValues();
			values.put("event_id", eventId);
			values.put("name", "net.ixsaza.pi3.tags");
			values.put("value", ids);
			
			updateOrInsertProperty(resolver, values, 
					"event_id=" + eventId + " AND name=?",
						new String[] { "net.ixsaza.pi3.tags" });
		}
	}

	/**
	 * Resolves the ids to tag titles and writes the Tags line into the stored event description.
	 */
	public static void saveEventTags(ContentResolver resolver, long eventId, String ids) {
		setPropertyToNotes(resolver, eventId, "Tags", 
				convertTagsFromLong(resolver, ids));
	}

	/**
	 * Null for an absent or empty property, otherwise the ids parsed by Utils.stringToArray.
	 */
	public static long[] loadEventTagsAsLongOld(ContentResolver resolver, long eventId) {
		String ids = loadEventPropertyAsString(resolver, eventId, "net.ixsaza.pi3.tags");
		return TextUtils.isEmpty(ids) ? null : Utils.stringToArray(ids);
	}

	public static long[] loadEventTagsAsLongOld(ContentResolver resolver, ParcelableEntity eventEntity) {
		String ids = loadEventPropertyAsString(eventEntity, "net.ixsaza.pi3.tags");
		return TextUtils.isEmpty(ids) ? null : Utils.stringToArray(ids);
	}
	
	/**
	 * Reads the Tags line from the stored description and maps its titles back to tag ids.
	 */
	public static long[] loadEventTagsAsLong(ContentResolver resolver, long eventId) {
		return convertTagsToLong(resolver, getPropertyFromNotes(resolver, eventId, "Tags"));
	}

	public static long[] loadEventTagsAsLong(ContentResolver resolver, ParcelableEntity eventEntity) {
		return convertTagsToLong(resolver, getPropertyFromNotes(eventEntity, "Tags"));
	}
	
	/**
	 * Splits a Tags value on TAG_SEPARATOR and trims each title, then one query fetches the tags
	 * whose trimmed titles are in that list, with one placeholder per title. Ids come back in
	 * title order; unknown titles are dropped and a repeated title repeats its id. E.g. titles
	 * Work and Home where only Work exists with id 7 give [7]. Null for empty input or when the
	 * query yields no cursor.
	 */
	public static long[] convertTagsToLong(ContentResolver resolver, String tags) {
		long[] taags = null;
		if (!TextUtils.isEmpty(tags)) {
			String[] tagTitles = tags.split(TAG_SEPARATOR);
			for (int i = 0; i < tagTitles.length; i++) {
				tagTitles[i] = tagTitles[i].trim();
			}
			BiMap<String, Long> tagsMap = buildTagMap(resolver, 
					"trim(tag_title) IN (" + buildTemplate(tagTitles.length) + ")",
					tagTitles
					);
	
			if (tagsMap != null) {
				ArrayList<Long> ids = new ArrayList<Long>();
				for (String tag : tagTitles) {
					if (tagsMap.containsKey(tag)) {
						ids.add(tagsMap.get(tag));
					}
				}
				taags = Utils.toArrayLong(ids);
			}
		}
		return taags;
	}

	/**
	 * Splits comma-separated ids, fetches their rows with an _id IN query, and joins the matching
	 * titles with TAG_SEPARATOR in input order, skipping ids not in the table. Each piece must be
	 * a plain long without spaces, since Long.parseLong gets it untrimmed. E.g. "3,9" where only 3
	 * exists, titled Work, gives "Work".
	 */
	public static String convertTagsFromLong(ContentResolver resolver, String tags) {
		String taags = null;
		if (!TextUtils.isEmpty(tags)) {
			String[] tagIds = tags.split(",");
			BiMap<String, Long> tagsMap = buildTagMap(resolver, 
					"_id IN (" + buildTemplate(tagIds.length) + ")",
					tagIds
					);
	
			if (tagsMap != null) {
				ArrayList<String> ids = new ArrayList<String>();
				for (String tag : tagIds) {
					Long value = Long.parseLong(tag);
					if (tagsMap.containsValue(value)) {
						ids.add(tagsMap.getKeyByValue(value));
					}
				}
				taags = TextUtils.join(TAG_SEPARATOR, ids);
			}
		}
		return taags;
	}
	
	/**
	 * Reads _id and tag_title for the rows matching selection into a title-to-id BiMap keyed by
	 * the trimmed title, matching the trimmed titles the callers look up. Null only when the query
	 * yields no cursor; no rows gives an empty map. The cursor is closed after reading.
	 */
	private static BiMap<String, Long> buildTagMap(ContentResolver resolver, String selection, String[] selectionArgs) {
		Cursor cursor = resolver.query(
			PIContract.PITags.CONTENT_URI,
			new String[] {
					"_id",
					"tag_title"
			},
			selection,
			selectionArgs,
			null);
		BiMap<String, Long> tagsMap = null;
		if (cursor != null) {
			tagsMap = new BiMap<String, Long>();
			while (cursor.moveToNext()) {
				tagsMap.put(cursor.getString(1).trim(), cursor.getLong(0));
			}
			cursor.close();
		}
		return tagsMap;
	}

	/**
	 * Placeholder list for an IN clause: 3 gives "?,?,?", 1 gives "?", 0 gives an empty string.
	 * The count must equal the number of selection arguments passed with it.
	 */
	private static String buildTemplate(int size) {
		StringBuilder b = new StringBuilder();
		boolean isFirst = true;
		for (int i = size - 1; i >= 0; i--) {
			if (isFirst) {
				b.append("?");
			} else {
				b.append(",?");
			}
			isFirst = false;
		}
		return b.toString();
	}
	
	
	/**
	 * Null when template_tags is absent or empty.
	 */
	public static long[] loadTemplateTagsAsLong(ParcelableEntity entity) {
		String ids = entity.getEntityValues().getAsString("template_tags");
		return TextUtils.isEmpty(ids) ? null : Utils.stringToArray(ids);
	}
	
	
	
	/**
	 * Finds the first extended-property row matching selection and deletes it by id through
	 * PropsWriteUri; other matching rows stay. With no match id stays 0 and no delete is issued,
	 * so 0 must never be a real row id.
	 */
	private static void deleteProperty(ContentResolver resolver, String selection, String[] args) {
		Cursor cursor = resolver.query(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI, 
				new String[] { "_id" },
				selection, args, null);
		long id = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}

		if (id != 0) {
			resolver.delete(PropsWriteUri.buildUpon().appendPath("" + id).build(),
				null, null);
		}
	}

	/**
	 * Looks up the first extended-property row matching selection, then inserts values as a new
	 * row when none is found or updates that row by id otherwise, both through PropsWriteUri. For
	 * a later call to find the inserted row, values must hold the event_id and name the selection
	 * tests.
	 */
	private static void updateOrInsertProperty(ContentResolver resolver, ContentValues values,  
			String selection, String[] args) {

		Cursor cursor = resolver.query(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI, 
				new String[] { "_id" },
				selection, args, null);
		
		long id = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		if (id == 0) {
			resolver.insert(PropsWriteUri, values);
		} else {
			resolver.update(
					PropsWriteUri.buildUpon().appendPath("" + id).build(), 
					values, null, null);
		}
	}
	
	/**
	 * Reads description of Events/{eventId}; null when the cursor or row is missing or the column
	 * is null.
	 */
	public static String getNotes(ContentResolver resolver, long eventId) {
		Cursor cursor = resolver.query(Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, "" + eventId),
				new String[] { "description" },
				null, null, null);
		String notes = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				notes = cursor.getString(0);
			}
			cursor.close();
		}
		return notes;
	}
	
	public static String getPropertyFromNotes(ContentResolver resolver, long eventId, String propName) {
		return getPropertyFromNotes(getNotes(resolver, eventId), propName);
	}
	
	public static String getPropertyFromNotes(ParcelableEntity eventEntity, String propName) {
		return getPropertyFromNotes(eventEntity.getEntityValues().getAsString("description"),
						propName);
	}

	/**
	 * Returns the text between the property's "Name: " prefix and the following line break. E.g.
	 * notes "Tags: a,b\nhello" with propName Tags: start 6, end 9, result "a,b". An empty value
	 * (start equal to end), an absent property and empty notes all give null.
	 */
	public static String getPropertyFromNotes(String notes, String propName) {
		String propValue = null;
		if (!TextUtils.isEmpty(notes)) {
			int start = getPropertyStart(notes, propName);
			int end = getPropertyEnd(notes, start);
			propValue = (start < end && start != -1 && end != -1)
					? notes.substring(start, end)
					: null;
		}
		return propValue;
	}
	
	/**
	 * Reads the stored title and description, edits the description with the String variant, then
	 * updates title and description together; a missing row leaves title out of the update. Any
	 * exception is caught and dropped.
	 */
	public static void setPropertyToNotes(ContentResolver resolver, long eventId, String propName, String propValue) {
		try {
			Uri eventUri = Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, "" + eventId);
			ContentValues values = new ContentValues();
			Cursor cursor = resolver.query(eventUri,
					new String[] { "title" },
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					values.put("title", cursor.getString(0));
				}
				cursor.close();
			}
			String notes = getNotes(resolver, eventId);
			notes = setPropertyToNotes(notes, propName, propValue);
			values.put("description", notes);
			resolver.update(
					eventUri,
					values, null, null);
		} catch(final Exception ex) {
		}
	}

	/**
	 * Same edit applied to the entity's in-memory description only.
	 */
	public static void setPropertyToNotes(ParcelableEntity eventEntity, String propName, String propValue) {
		String notes = eventEntity.getEntityValues().getAsString("description");
		notes = setPropertyToNotes(notes, propName, propValue);
		eventEntity.getEntityValues().put("description", notes);
	}
	
	/**
	 * Edits one "Name: value" line and returns the new notes, using "<br>" as line break when
	 * UtilsText.isHtml reports HTML and "\n" otherwise. When the property has a non-empty value,
	 * an empty propValue removes the line with its trailing break and any other value replaces
	 * just the value text. Otherwise a non-empty propValue is added as a new first line and an
	 * empty one leaves notes unchanged.
	 */
	public static String setPropertyToNotes(String notes, String propName, String propValue) {
		int start = getPropertyStart(notes, propName);
		int end = getPropertyEnd(notes, start);
		if (start < end && start != -1 && end != -1) {
			String lineBreak = (UtilsText.isHtml(notes)) ? "<br>" : "\n";
			int lineBreakLength = lineBreak.length();
			if (TextUtils.isEmpty(propValue)) {
				// start points just past "Name: ", so subtracting the name length plus 2 lands on
				// the name's first character. E.g. "Tags: a,b\nhello": start 6, end 9,
				// startWithPrefix 0, and the text after the break at 9 remains, giving "hello".
				int startWithPrefix = start - (propName.length() + 2);
				notes = 
						((start == 0) ? "" : notes.substring(0, startWithPrefix))
						+
						((end < notes.length() - lineBreakLength) 
							? notes.substring(end + lineBreakLength, notes.length())
							: ""
						);
				// Removing the only content yields null instead of an empty string.
				if (notes.length() == 0) {
					notes = null;
				}
			} else {
				// Keeps everything before start and from end on: "Tags: a,b\nhello" with value "c"
				// becomes "Tags: c\nhello"; when the line is the last one nothing after end is
				// kept.
				notes = 
					((start == 0) ? "" : notes.substring(0, start))
					+
					propValue
					+
					((end < notes.length() - lineBreakLength) 
						? notes.substring(end, notes.length())
						: ""
					);									
			}
		} else {
			// E.g. name Icon, value "x" and notes "hello" give "Icon: x\nhello"; empty notes give
			// just "Icon: x".
			if (!TextUtils.isEmpty(propValue)) {
				String lineBreak = (UtilsText.isHtml(notes)) ? "<br>" : "\n";
				notes = propName + ": " + propValue
						+ ((TextUtils.isEmpty(notes))
								? ""
								: lineBreak + notes);
			}
		}
		
		return notes;
	}
	
	/**
	 * Removes the Tags and Icon lines, so the result can be null when nothing else is left; null
	 * or empty notes are returned as given.
	 */
	public static String cleanNotes(String notes) {
		String cleanNotes = notes;
		if (!TextUtils.isEmpty(notes)) {
			cleanNotes = setPropertyToNotes(notes, "Tags", null);
			cleanNotes = setPropertyToNotes(cleanNotes, "Icon", null);
		}
		return cleanNotes;
	}
	
	/**
	 * Get start position of property against the 'notes'. 
	 * 
	 * A property is a line of the form "Name: value", either at the
	 * beginning of the notes or after a line break.
	 *
	 * @return start position of property tag value or -1 if property is not exist
	 */
	private static int getPropertyStart(String notes, String propName) {
		int start = -1;
		if (notes != null && notes.length() != 0) {
			// Looks for the name at position 0, then after "\n", then after "<br>", and returns
			// the index just past the match: "Tags: " at 0 gives 6, and "hi\nTags: x" matches at 2
			// and gives 9.
			propName += ": ";
			if (notes.startsWith(propName)) {
				start = 0;
			} else {
				propName = "\n" + propName;
				start = notes.indexOf(propName);
				if (start == -1) {
					// Replaces the leading "\n" with "<br>" so HTML notes are searched the same
					// way.
					propName = "<br>" + propName.substring(1);
					start = notes.indexOf(propName);
				}
			}
			if (start != -1) {
				start += propName.length();
			}
		}
		return start;		
	}

	private static int getPropertyEnd(String notes, int start) {
		int end = -1;
		if (notes != null && notes.length() != 0) {
			// A "<br>" anywhere after start wins over an earlier "\n"; with neither, the end is
			// the notes length. A start of -1 searches from 0 because indexOf treats negative
			// starts as 0, so callers test start != -1 separately.
			end = notes.indexOf("<br>", start);
			if (end == -1) {
				end = notes.indexOf('\n', start);
				if (end == -1) {
					end = notes.length();
				}
			}
		}
		return end;
	}	

	
	
	/**
	 * The first ExtendedProperties sub-value whose name matches gets the new value, or is removed
	 * from the list when propertyValue is null; the loop stops right after, so the removal does
	 * not disturb iteration. Without a match a sub-value with name and value is appended, plus
	 * event_id when the entity already has an _id.
	 */
	public static void saveEventProperty(ParcelableEntity event, String propertyName, String propertyValue) {
		event.getSubValues(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI);
		boolean found = false;
		for (final Entity.NamedContentValues subValue: event.getSubValues()) {
			if (PIOwnCalendarContract.ExtendedProperties.CONTENT_URI.equals(subValue.uri)) {
				ContentValues values = subValue.values;
				if (values.getAsString("name").equals(propertyName)) {
					if (propertyValue == null) {
						event.getSubValues().remove(subValue);
					} else {
						values.put("value", propertyValue);
					}
					found = true;
					break;
				}
			}
		}
		if (!found) {
			ContentValues values = new ContentValues();
			if (event.getEntityValues().get("_id") != null) {
				values.put("event_id", 
							event.getEntityValues().getAsLong("_id"));
			}
			values.put("name", propertyName);
			values.put("value", propertyValue);				
			event.addSubValue(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI, 
					values);
		}
	}
	
	/**
	 * Selects value of the first extended property with that name for the event; the id is inlined
	 * in the selection and the name bound as an argument. Null when there is no cursor or row.
	 */
	public static String loadEventPropertyAsString(ContentResolver resolver, long eventId, String propName) {
		Cursor cursor = resolver.query(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI, 
				new String[] { 
					"value" },
				"event_id=" + eventId + " AND name=?",
				new String[] { propName },
				null);
		String value = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
			cursor.close();
		}		
		return value;
	}

	/**
	 * Returns the value of the first ExtendedProperties sub-value with that name, or null when
	 * none matches; each such sub-value must carry a name.
	 */
	public static String loadEventPropertyAsString(ParcelableEntity event, String propName) {
		for (final ContentValues values: event.getSubValues(
				PIOwnCalendarContract.ExtendedProperties.CONTENT_URI)) {
			if (values.getAsString("name").equals(propName)) {
				return values.getAsString("value");
			}
		}
		return null;
	}

}
