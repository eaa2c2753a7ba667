package net.ixsaza.pi3.data.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.CalendarInfoCache;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.UtilsText;

/**
 * One occurrence of an event (a row of the calendar provider's instances, or an event row for
 * search results and trips). mId is the event id; the unique id adds the begin of the occurrence.
 * Days are Julian days and times minutes of the day, computed in the device time zone (in UTC for
 * all-day events), as the instances table has them.
 */
public class ModelInstance extends BaseTimedModel implements Parcelable {
	private static final int EPOCH_JULIAN_DAY = 2440588;

	public long mCalendarId;
	public CharSequence title;
	public String location;
	public long startMillis;
	public long endMillis;
	public int startDay;
	public int endDay;
	public int startTime;
	public int endTime;
	public boolean allDay;
	public boolean hasAlarm;
	public String mRRule;
	public String mTimeZone;
	public String mEndTimeZone;
	public String mEventIcon;
	public String mTagIcon;
	/** the event's own colour, 0 if none */
	public int mColor;
	/** the calendar's colour (with the app's override) */
	public int mCalendarColor;
	/** colour of the event's first tag, 0 if none (loadTagColors) */
	public int mTagColor;
	public boolean mHasAttachments;
	/** begin of the occurrence as loaded; part of the unique id */
	long mBegin;

	public static final String[] EVENT_PROJECTION = {
		"event_id",
		"title",
		"eventLocation",
		"allDay",
		"hasAlarm",
		"calendar_id",
		"calendar_color",
		"eventColor",
		"begin",
		"end",
		"startDay",
		"endDay",
		"startMinute",
		"endMinute",
		"rrule",
		"eventTimezone",
		"eventEndTimezone",
	};

	public static final String[] EVENT_SEARCH_PROJECTION = {
		"_id",
		"title",
		"eventLocation",
		"allDay",
		"hasAlarm",
		"calendar_id",
		"calendar_color",
		"eventColor",
		"dtstart",
		"dtend",
		"duration",
		"rrule",
		"eventTimezone",
		"eventEndTimezone",
	};

	/** The answers to a meeting invitation and their attendeeStatus values. */
	public static final int[] ATTENDEE_STATUS_LABELS = {
		R.string.label_attendee_status_accepted,
		R.string.label_attendee_status_tentative,
		R.string.label_attendee_status_declined,
	};

	public static final int[] ATTENDEE_STATUS_VALUES = {
		1,
		4,
		2,
	};

	/**
	 * Event ids that have attachments, loaded on first use and dropped by resetAttachments().
	 */
	private static HashSet<Long> msAttachmentParents = null;

	public ModelInstance() {
	}

	public CharSequence getTitle() {
		return title == null ? "" : title;
	}

	public CharSequence getDisplayTitle(Context ctx) {
		return TextUtils.isEmpty(title) ? ctx.getString(R.string.label_no_title) : title;
	}

	@Override
	public String getCompareTitle() {
		return getTitle().toString().toLowerCase();
	}

	/**
	 * The event's own colour, else its calendar's.
	 */
	public int getColor() {
		return mColor != 0 ? mColor : mCalendarColor;
	}

	@Override
	public long getStartMillis() {
		return startMillis;
	}

	public long getEndMillis() {
		return endMillis;
	}

	/**
	 * The start as a local instant showing the wall-clock time of the event's own time zone.
	 */
	public long getStartAbsoluteMillis() {
		return toZoneWallClock(startMillis, mTimeZone);
	}

	public long getEndAbsoluteMillis() {
		return toZoneWallClock(endMillis, TextUtils.isEmpty(mEndTimeZone) ? mTimeZone : mEndTimeZone);
	}

	private long toZoneWallClock(long millis, String tzId) {
		if (allDay || TextUtils.isEmpty(tzId))
			return millis;
		TimeZone tz = TimeZone.getTimeZone(tzId);
		return millis + tz.getOffset(millis) - TimeZone.getDefault().getOffset(millis);
	}

	public int getStartDay() {
		return startDay;
	}

	public int getEndDay() {
		return endDay;
	}

	public boolean isRepeating() {
		return !TextUtils.isEmpty(mRRule);
	}

	@Override
	public boolean sortAsAllDay() {
		return allDay || (endMillis - startMillis) >= DateUtils.DAY_IN_MILLIS;
	}

	@Override
	public String getUniqueId() {
		return getUniqueId(String.valueOf(mId), String.valueOf(mBegin));
	}

	public static String getUniqueId(String eventId, String begin) {
		return eventId + ":" + begin;
	}

	public static String idFromUnique(String uniqueId) {
		int i = uniqueId.indexOf(':');
		return i < 0 ? uniqueId : uniqueId.substring(0, i);
	}

	public static String beginFromUnique(String uniqueId) {
		int i = uniqueId.indexOf(':');
		return i < 0 ? "0" : uniqueId.substring(i + 1);
	}

	/**
	 * Whether a cookie is an instance unique id (and not a task or note id).
	 */
	public static boolean isInstanceId(String cookie) {
		return cookie != null && cookie.indexOf(':') > 0;
	}

	/**
	 * Moves the occurrence to a new start keeping its duration. An all-day occurrence moves to the
	 * day of the new start.
	 */
	public void moveTo(long newStartMillis) {
		if (allDay) {
			Time t = new Time();
			t.set(newStartMillis);
			moveAllDayTo(Time.getJulianDay(newStartMillis, t.gmtoff));
		} else {
			long duration = endMillis - startMillis;
			startMillis = newStartMillis;
			endMillis = newStartMillis + duration;
			computeDays();
		}
	}

	/**
	 * Moves the occurrence to a day. A positive minutes value also sets the time of day (an
	 * all-day occurrence then becomes a timed one of one hour); otherwise the
	 * occurrence keeps its time.
	 */
	public void moveTo(int julianDay, int minutes) {
		if (allDay && minutes <= 0) {
			moveAllDayTo(julianDay);
			return;
		}
		long duration;
		int hour;
		int minute;
		Time t = new Time();
		if (allDay) {
			duration = DateUtils.HOUR_IN_MILLIS;
			allDay = false;
			hour = minutes / 60;
			minute = minutes % 60;
		} else {
			duration = endMillis - startMillis;
			t.set(startMillis);
			hour = minutes > 0 ? minutes / 60 : t.hour;
			minute = minutes > 0 ? minutes % 60 : t.minute;
		}
		t.setJulianDay(julianDay);
		t.hour = hour;
		t.minute = minute;
		t.second = 0;
		startMillis = t.normalize(true);
		endMillis = startMillis + duration;
		computeDays();
	}

	/**
	 * Shifts the occurrence by a number of days, keeping its time of day.
	 */
	public void moveBy(int days) {
		if (allDay) {
			moveAllDayTo(startDay + days);
		} else {
			long duration = endMillis - startMillis;
			Time t = new Time();
			t.set(startMillis);
			t.monthDay += days;
			startMillis = t.normalize(true);
			endMillis = startMillis + duration;
			computeDays();
		}
	}

	private void moveAllDayTo(int julianDay) {
		long duration = endMillis - startMillis;
		startMillis = (julianDay - EPOCH_JULIAN_DAY) * DateUtils.DAY_IN_MILLIS;
		endMillis = startMillis + duration;
		computeDays();
	}

	/**
	 * Days and minutes from the millis: in UTC for all-day events, else in the device zone. An
	 * end at midnight belongs to the previous day (minute 1440), as in the instances table.
	 */
	void computeDays() {
		Time t = new Time(allDay ? Time.TIMEZONE_UTC : TimeZone.getDefault().getID());
		t.set(startMillis);
		startDay = Time.getJulianDay(startMillis, t.gmtoff);
		startTime = t.hour * 60 + t.minute;
		t.set(endMillis);
		endDay = Time.getJulianDay(endMillis, t.gmtoff);
		endTime = t.hour * 60 + t.minute;
		if (endTime == 0 && endDay > startDay) {
			endTime = 24 * 60;
			endDay--;
		}
	}

	public static synchronized void resetAttachments() {
		msAttachmentParents = null;
	}

	private static synchronized HashSet<Long> getAttachmentParents(Context ctx) {
		if (msAttachmentParents == null)
			msAttachmentParents = ModelTask.loadAttachmentParents(ctx, 2);
		return msAttachmentParents;
	}

	// ---------------------------------------------------------------------------------------
	// Loading

	/**
	 * Selection (and its arguments, added to args) that keeps the events of the calendars shown
	 * by the app and drops declined invitations.
	 */
	public static String getVisibleSelection(Context ctx, ArrayList<String> args) {
		Prefs prefs = Prefs.getInstance(ctx);
		StringBuilder where = new StringBuilder();
		if (prefs.getBoolean("appUseACalVisibility")) {
			where.append("visible=1");
		} else {
			String hidden = prefs.getString("appHiddenCalendars");
			if (!TextUtils.isEmpty(hidden)) {
				StringBuilder in = new StringBuilder();
				for (String id : hidden.split(",")) {
					try {
						args.add(String.valueOf(Long.parseLong(id.trim())));
					} catch (NumberFormatException e) {
						continue;
					}
					in.append(in.length() == 0 ? "?" : ",?");
				}
				if (in.length() != 0)
					where.append("calendar_id NOT IN (").append(in).append(')');
			}
		}
		if (where.length() != 0)
			where.append(" AND ");
		where.append("selfAttendeeStatus!=2");
		return where.toString();
	}

	/**
	 * Adds one occurrence per row of an instances cursor with EVENT_PROJECTION. With a day window
	 * (firstJd..lastJd, 0,0 = none) occurrences that do not touch the window are skipped.
	 */
	public static void buildEventsFromCursor(ArrayList<BaseModel> models, Cursor c, Context ctx, int firstJd, int lastJd) {
		if (c == null)
			return;
		boolean window = firstJd != 0 || lastJd != 0;
		HashSet<Long> attachments = getAttachmentParents(ctx);
		CalendarInfoCache cache = CalendarInfoCache.getInstance(ctx);
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			ModelInstance m = new ModelInstance();
			m.mId = ModelTask.getLong(c, "event_id");
			m.startDay = (int) ModelTask.getLong(c, "startDay");
			m.endDay = (int) ModelTask.getLong(c, "endDay");
			m.startTime = (int) ModelTask.getLong(c, "startMinute");
			m.endTime = (int) ModelTask.getLong(c, "endMinute");
			if (window && (m.endDay < firstJd || m.startDay > lastJd))
				continue;
			m.startMillis = ModelTask.getLong(c, "begin");
			m.endMillis = ModelTask.getLong(c, "end");
			m.mBegin = m.startMillis;
			readCommon(m, c, cache);
			m.mHasAttachments = attachments.contains(m.mId);
			models.add(m);
		}
	}

	private static void readCommon(ModelInstance m, Cursor c, CalendarInfoCache cache) {
		m.title = ModelTask.getString(c, "title");
		m.location = ModelTask.getString(c, "eventLocation");
		m.allDay = ModelTask.getLong(c, "allDay") != 0;
		m.hasAlarm = ModelTask.getLong(c, "hasAlarm") != 0;
		m.mCalendarId = ModelTask.getLong(c, "calendar_id");
		m.mRRule = ModelTask.getString(c, "rrule");
		m.mTimeZone = ModelTask.getString(c, "eventTimezone");
		m.mEndTimeZone = ModelTask.getString(c, "eventEndTimezone");
		m.mColor = ModelTask.opaque(ModelTask.getLong(c, "eventColor"));
		m.mCalendarColor = cache.getColor(m.mCalendarId);
		if (m.mCalendarColor == 0)
			m.mCalendarColor = ModelTask.opaque(ModelTask.getLong(c, "calendar_color"));
	}

	/**
	 * An occurrence from an event row with EVENT_SEARCH_PROJECTION: the event's first
	 * occurrence (dtstart, and dtend or dtstart plus the duration).
	 */
	public static ModelInstance generateSearchEventFromCursor(Context ctx, Cursor c) {
		ModelInstance m = new ModelInstance();
		m.mId = ModelTask.getLong(c, "_id");
		readCommon(m, c, CalendarInfoCache.getInstance(ctx));
		m.startMillis = ModelTask.getLong(c, "dtstart");
		int i = c.getColumnIndex("dtend");
		if (i >= 0 && !c.isNull(i) && c.getLong(i) != 0)
			m.endMillis = c.getLong(i);
		else
			m.endMillis = m.startMillis + parseDuration(ModelTask.getString(c, "duration"));
		m.mBegin = m.startMillis;
		m.computeDays();
		return m;
	}

	/**
	 * An occurrence from the values of an event (dtstart, dtend, allDay, title, ...), e.g. an
	 * event being edited.
	 */
	public static ModelInstance generateInstanceFromCV(Context ctx, ContentValues event) {
		ModelInstance m = new ModelInstance();
		m.mId = ModelTask.getLong(event, "_id");
		m.title = event.getAsString("title");
		m.location = event.getAsString("eventLocation");
		m.allDay = ModelTask.getLong(event, "allDay") != 0;
		m.hasAlarm = ModelTask.getLong(event, "hasAlarm") != 0;
		m.mCalendarId = ModelTask.getLong(event, "calendar_id");
		m.mRRule = event.getAsString("rrule");
		m.mTimeZone = event.getAsString("eventTimezone");
		m.mEndTimeZone = event.getAsString("eventEndTimezone");
		m.mColor = ModelTask.opaque(ModelTask.getLong(event, "eventColor"));
		m.mCalendarColor = CalendarInfoCache.getInstance(ctx).getColor(m.mCalendarId);
		if (m.mCalendarColor == 0)
			m.mCalendarColor = ModelTask.opaque(ModelTask.getLong(event, "calendar_color"));
		m.startMillis = ModelTask.getLong(event, "dtstart");
		long end = ModelTask.getLong(event, "dtend");
		m.endMillis = end != 0 ? end : m.startMillis + parseDuration(event.getAsString("duration"));
		m.mBegin = m.startMillis;
		m.computeDays();
		return m;
	}

	/**
	 * Length in ms of an RFC 2445 duration such as "P1D", "PT1H30M" or "P3600S"; 0 if absent.
	 */
	static long parseDuration(String duration) {
		if (TextUtils.isEmpty(duration))
			return 0;
		long total = 0;
		long num = 0;
		boolean negative = false;
		for (char ch : duration.toUpperCase().toCharArray()) {
			if (ch >= '0' && ch <= '9') {
				num = num * 10 + (ch - '0');
				continue;
			}
			switch (ch) {
			case '-':
				negative = true;
				break;
			case 'W':
				total += num * DateUtils.WEEK_IN_MILLIS;
				break;
			case 'D':
				total += num * DateUtils.DAY_IN_MILLIS;
				break;
			case 'H':
				total += num * DateUtils.HOUR_IN_MILLIS;
				break;
			case 'M':
				total += num * DateUtils.MINUTE_IN_MILLIS;
				break;
			case 'S':
				total += num * DateUtils.SECOND_IN_MILLIS;
				break;
			}
			num = 0;
		}
		return negative ? -total : total;
	}

	/**
	 * Fills the icon and the first tag's icon of the occurrences in the list from the Icon: and
	 * Tags: lines of their events' descriptions. Other models are left alone.
	 */
	public static void loadEventInfo(Context ctx, ArrayList<BaseModel> models) {
		HashMap<Long, String> descriptions = loadDescriptions(ctx, models);
		if (descriptions.size() == 0)
			return;
		HashMap<String, Object[]> tags = loadTagsByTitle(ctx);
		for (BaseModel model : models) {
			if (!(model instanceof ModelInstance) || !descriptions.containsKey(model.mId))
				continue;
			ModelInstance m = (ModelInstance) model;
			String description = descriptions.get(m.mId);
			m.mEventIcon = UtilsText.stringToEmoji(PICalendarContractUtils.getPropertyFromNotes(description, "Icon"));
			m.mTagIcon = null;
			Object[] tag = firstTag(description, tags);
			if (tag != null)
				m.mTagIcon = (String) tag[0];
		}
	}

	/**
	 * Sets mTagColor of the occurrences in the list to the colour of their event's first tag.
	 */
	public static void loadTagColors(Context ctx, ArrayList<BaseModel> models) {
		HashMap<Long, String> descriptions = loadDescriptions(ctx, models);
		if (descriptions.size() == 0)
			return;
		HashMap<String, Object[]> tags = loadTagsByTitle(ctx);
		for (BaseModel model : models) {
			if (!(model instanceof ModelInstance) || !descriptions.containsKey(model.mId))
				continue;
			Object[] tag = firstTag(descriptions.get(model.mId), tags);
			((ModelInstance) model).mTagColor = tag == null ? 0 : (Integer) tag[1];
		}
	}

	/**
	 * The first tag of a description's Tags: line that names an existing tag, as {icon, colour}.
	 */
	private static Object[] firstTag(String description, HashMap<String, Object[]> tags) {
		String line = PICalendarContractUtils.getPropertyFromNotes(description, "Tags");
		if (TextUtils.isEmpty(line))
			return null;
		for (String title : line.split(PICalendarContractUtils.TAG_SEPARATOR)) {
			Object[] tag = tags.get(title.trim());
			if (tag != null)
				return tag;
		}
		return null;
	}

	private static HashMap<String, Object[]> loadTagsByTitle(Context ctx) {
		HashMap<String, Object[]> tags = new HashMap<String, Object[]>();
		Cursor c = ctx.getContentResolver().query(PIContract.PITags.CONTENT_URI,
				new String[] { "tag_title", "tag_icon", "tag_color" }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				if (c.getString(0) != null && !tags.containsKey(c.getString(0).trim()))
					tags.put(c.getString(0).trim(), new Object[] { c.getString(1), ModelTask.opaque(c.getLong(2)) });
			}
			c.close();
		}
		return tags;
	}

	/**
	 * Descriptions of the events of the occurrences in the list, by event id (null ones left out).
	 */
	private static HashMap<Long, String> loadDescriptions(Context ctx, ArrayList<BaseModel> models) {
		HashMap<Long, String> result = new HashMap<Long, String>();
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder in = new StringBuilder();
		for (BaseModel model : models) {
			if (model instanceof ModelInstance && !args.contains(String.valueOf(model.mId))) {
				args.add(String.valueOf(model.mId));
				in.append(in.length() == 0 ? "?" : ",?");
			}
		}
		if (args.size() == 0)
			return result;
		Cursor c = ctx.getContentResolver().query(PIOwnCalendarContract.Events.CONTENT_URI,
				new String[] { "_id", "description" }, "_id IN (" + in + ")", args.toArray(new String[args.size()]), null);
		if (c != null) {
			while (c.moveToNext()) {
				if (!c.isNull(1))
					result.put(c.getLong(0), c.getString(1));
			}
			c.close();
		}
		return result;
	}

	/**
	 * The occurrence of an event that begins at the given instant, or null.
	 */
	public static ModelInstance getInstance(Context ctx, long eventId, long begin) {
		Uri.Builder builder = PIOwnCalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, begin);
		ContentUris.appendId(builder, begin + 1);
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		Cursor c = ctx.getContentResolver().query(builder.build(), EVENT_PROJECTION, "event_id=? AND begin=?",
				new String[] { String.valueOf(eventId), String.valueOf(begin) }, null);
		buildEventsFromCursor(list, c, ctx, 0, 0);
		if (c != null)
			c.close();
		if (list.size() == 0)
			return null;
		loadEventInfo(ctx, list);
		loadTagColors(ctx, list);
		return (ModelInstance) list.get(0);
	}

	/**
	 * The occurrence named by a unique id ("eventId:begin"), or null.
	 */
	public static ModelInstance getInstanceById(Context ctx, String uniqueId) {
		if (uniqueId == null)
			return null;
		try {
			return getInstance(ctx, Long.parseLong(idFromUnique(uniqueId)), Long.parseLong(beginFromUnique(uniqueId)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Loads the occurrences named by the unique ids; those that no longer exist are skipped.
	 */
	public static void loadInstances(Context ctx, ArrayList<ModelInstance> instances, ArrayList<String> uniqueIds) {
		for (String id : uniqueIds) {
			ModelInstance m = getInstanceById(ctx, id);
			if (m != null)
				instances.add(m);
		}
	}

	/**
	 * Finds the events of shown calendars whose title, location or description contains the text
	 * (one item per event, at its first occurrence).
	 */
	public static void searchEvents(Context ctx, ArrayList<BaseModel> events, String text, String sort) {
		String like = ModelTask.likePattern(text);
		ArrayList<String> args = new ArrayList<String>();
		args.add(like);
		args.add(like);
		args.add(like);
		String selection = "(title LIKE ? ESCAPE '\\' OR eventLocation LIKE ? ESCAPE '\\' OR description LIKE ? ESCAPE '\\')"
				+ " AND deleted=0 AND " + getVisibleSelection(ctx, args);
		ArrayList<BaseModel> found = new ArrayList<BaseModel>();
		Cursor c = ctx.getContentResolver().query(PIOwnCalendarContract.Events.CONTENT_URI, EVENT_SEARCH_PROJECTION,
				selection, args.toArray(new String[args.size()]), sort);
		if (c != null) {
			while (c.moveToNext())
				found.add(generateSearchEventFromCursor(ctx, c));
			c.close();
		}
		loadEventInfo(ctx, found);
		loadTagColors(ctx, found);
		events.addAll(found);
	}

	// ---------------------------------------------------------------------------------------
	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mId);
		out.writeLong(mCalendarId);
		out.writeString(title == null ? null : title.toString());
		out.writeString(location);
		out.writeLong(startMillis);
		out.writeLong(endMillis);
		out.writeInt(startDay);
		out.writeInt(endDay);
		out.writeInt(startTime);
		out.writeInt(endTime);
		out.writeInt(allDay ? 1 : 0);
		out.writeInt(hasAlarm ? 1 : 0);
		out.writeString(mRRule);
		out.writeString(mTimeZone);
		out.writeString(mEndTimeZone);
		out.writeString(mEventIcon);
		out.writeString(mTagIcon);
		out.writeInt(mColor);
		out.writeInt(mCalendarColor);
		out.writeInt(mTagColor);
		out.writeInt(mHasAttachments ? 1 : 0);
		out.writeLong(mBegin);
	}

	private ModelInstance(Parcel in) {
		mId = in.readLong();
		mCalendarId = in.readLong();
		title = in.readString();
		location = in.readString();
		startMillis = in.readLong();
		endMillis = in.readLong();
		startDay = in.readInt();
		endDay = in.readInt();
		startTime = in.readInt();
		endTime = in.readInt();
		allDay = in.readInt() != 0;
		hasAlarm = in.readInt() != 0;
		mRRule = in.readString();
		mTimeZone = in.readString();
		mEndTimeZone = in.readString();
		mEventIcon = in.readString();
		mTagIcon = in.readString();
		mColor = in.readInt();
		mCalendarColor = in.readInt();
		mTagColor = in.readInt();
		mHasAttachments = in.readInt() != 0;
		mBegin = in.readLong();
	}

	public static final Parcelable.Creator<ModelInstance> CREATOR = new Parcelable.Creator<ModelInstance>() {
		public ModelInstance createFromParcel(Parcel in) {
			return new ModelInstance(in);
		}

		public ModelInstance[] newArray(int size) {
			return new ModelInstance[size];
		}
	};
}
