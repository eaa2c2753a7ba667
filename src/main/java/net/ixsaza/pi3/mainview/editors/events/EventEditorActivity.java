/*
 * Edits one calendar event or one event template. onCreate builds the entity from the intent
 * extras (a passed entity or a loaded row, then task, defaults, template and contact), and
 * initAdapter hands it to EventEditorAdapter, which the menu rebuilds when needed. On save, doSave
 * calls saveEvent or saveTemplate. Each writes the main row directly, queues the child rows into
 * operation lists and returns the row id, and doSave then applies those lists as batches and
 * starts a sync. The mode flags and the this-and-future instance are kept across activity
 * recreation through the saved instance state.
 */
package net.ixsaza.pi3.mainview.editors.events;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.ical.values.RRule;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.mainview.editors.BaseEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.shared.UtilsVCard;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Event editor UI: handles both calendar events and event templates.
 */
public class EventEditorActivity extends BaseEditorActivity {
	/** Columns of an event row written from the edited values. */
	static final String[] EVENT_COLUMNS = { "calendar_id", "title", "eventLocation", "description", "eventColor",
		"dtstart", "dtend", "duration", "eventTimezone", "eventEndTimezone", "allDay", "accessLevel", "availability",
		"rrule", "eventStatus", "original_id", "original_sync_id", "originalInstanceTime", "originalAllDay" };
	/** Columns of an event template row written from the edited values. */
	static final String[] TEMPLATE_COLUMNS = { "calendar_id", "title", "eventLocation", "description", "eventColor",
		"dtstart", "dtend", "duration", "eventTimezone", "eventEndTimezone", "allDay", "accessLevel", "availability",
		"rrule", "template_title", "template_icon", "template_tags" };
	/**
	 * Only these keys reach calendar reminder rows. filter drops the rest, such as _id, and
	 * saveChildren adds event_id for inserts.
	 */
	static final String[] REMINDER_COLUMNS = { "minutes", "method" };
	static final String[] ATTENDEE_COLUMNS = { "attendeeName", "attendeeEmail", "attendeeStatus",
		"attendeeRelationship", "attendeeType", "attendeeIdentity", "attendeeIdNamespace" };
	/**
	 * Keys written to PI reminder rows of a template. saveChildren adds parent_type and parent_id
	 * on insert.
	 */
	static final String[] TEMPLATE_REMINDER_COLUMNS = { "date", "relative", "action", "sound", "seq", "email" };
	static final String[] TEMPLATE_ATTENDEE_COLUMNS = { "attendeeName", "attendeeEmail", "attendeeStatus",
		"attendeeRelationship", "attendeeType" };

	/** Reminders of event templates are PI reminders of this parent type. */
	static final int TEMPLATE_REMINDER_PARENT_TYPE = 2;

	/**
	 * One day in milliseconds (86,400,000). saveEvent uses it to turn the inclusive last day of an
	 * all-day event back into an exclusive end.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	/** Edit template flag. */
	boolean mTemplateEdit;
	/**
	 * Toggled from the menu. initAdapter passes it to the adapter and initMenu picks the menu
	 * label from it.
	 */
	boolean mShowOptional;
	/** Editing one instance of a series as an exception: no recurrence rows. */
	boolean mSingleInstance;
	/** Instance at which the edited copy takes over the rest of its series. */
	ModelInstance mThisAndFutureInstance;
	/**
	 * Set in onCreate before the menu, addMissingFields or saving can read it.
	 */
	Prefs mPrefs;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		// Maps the chosen menu id to its action. Ids not listed do nothing.
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int resId) {
				switch (resId) {
				case R.id.id_menu_delete:
					if (mTemplateEdit) {
						// Templates and events are deleted through different actions. An event is
						// deleted as an instance built from the values currently in the adapter.
						ActionEvent.deleteTemplate(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
					} else {
						ActionEvent.delete(getPopupWrapper(),
								ModelInstance.generateInstanceFromCV(EventEditorActivity.this, mAdapter.getEntity().getEntityValues()),
								mOkCloseRunnable);
					}
					break;
				case R.id.id_menu_edit_fields_list:
					showEditListActivity(Prefs.EVENT_EDIT_FIELDS);
					break;
				case R.id.id_menu_show_optional:
					mShowOptional = !mShowOptional;
					// Rebuilds the adapter on the current entity, so edits made so far survive the
					// switch of visible rows.
					initAdapter(mAdapter.getEntity());
					break;
				case R.id.id_menu_apply_template:
					// Returns without applying the template when checkShowDemoWarning returns
					// false.
					if (!mPrefs.checkShowDemoWarning(EventEditorActivity.this, R.string.label_templates_demo)) {
						return;
					}
					applyTemplate();
					break;
				case R.id.id_menu_save_as_new_template:
					if (!mPrefs.checkShowDemoWarning(EventEditorActivity.this, R.string.label_templates_demo)) {
						return;
					}
					saveAsNewTemplate();
					break;
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = Prefs.getInstance(this);

		// Extras are read only on first creation. On recreation the flags come back in
		// onRestoreInstanceState instead.
		if (savedInstanceState == null) {
			Intent intent = getIntent();

			mTemplateEdit = intent.getBooleanExtra("templateEdit", false);
			mSingleInstance = intent.getBooleanExtra("singleInstance", false);
			mShowOptional = false;
			if (intent.hasExtra("thisAndFutureInstance")) {
				mThisAndFutureInstance = intent.getParcelableExtra("thisAndFutureInstance");
			}

			// A passed "event" entity wins over "rowId", and rowId loads a template or an event
			// depending on the mode. With neither extra, or a failed load, editing starts from an
			// empty entity.
			ParcelableEntity entity = null;
			if (intent.hasExtra("event")) {
				entity = intent.getParcelableExtra("event");
			} else if (intent.hasExtra("rowId")) {
				long rowId = intent.getLongExtra("rowId", 0);
				entity = mTemplateEdit ? PIContractUtils.getEventTemplate(this, null, rowId)
						: PICalendarContractUtils.getEvent(this, null, rowId);
			}
			if (entity == null) {
				entity = new ParcelableEntity();
			}
			ContentValues cvModel = entity.getEntityValues();

			// All-day events are stored as GMT midnights with the end on the following day; the
			// date row and its picker work on the local midnights of the first and the last day
			// (saveEvent stores them back).
			if (!mTemplateEdit && cvModel.get("dtstart") != null && Utils.getCvInt(cvModel, "allDay", 0) == 1) {
				ModelInstance days = ModelInstance.generateInstanceFromCV(this, cvModel);
				cvModel.put("dtstart", UtilsDate.julianDayToDate(days.startDay));
				cvModel.put("dtend", UtilsDate.julianDayToDate(days.endDay));
			}

			// Apply from task
			if (intent.hasExtra("task")) {
				ParcelableEntity taskEntity = intent.getParcelableExtra("task");
				// The task is applied before addMissingFields, which only fills absent values, so
				// the task's values are not replaced by defaults.
				applyEventTask(taskEntity, true, entity);
			}

			// Dates first: applying a template moves the template's times onto the event's day
			addMissingFields(entity, intent);

			if (intent.hasExtra("applyTemplate")) {
				applyTemplate(intent.getLongExtra("applyTemplate", 0), true, entity, false);
			}

			if (intent.hasExtra("contactId")) {
				// The attached contact's name replaces any title set so far.
				cvModel.put("title", UtilsVCard.getName(attachContact(entity, intent.getLongExtra("contactId", 0), 2)));
			}

			initAdapter(entity);
			// Snapshot of the entity after defaults, task, template and contact were all applied.
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
		}
	}

	/**
	 * Fills what the editor rows need and the model lacks: calendar, start and end (from the day
	 * and minutes extras and the default duration), all-day, status, privacy and time zones.
	 */
	private void addMissingFields(ParcelableEntity entity, Intent intent) {
		ContentValues cv = entity.getEntityValues();

		// New events go to the calendar chosen in preferences.
		if (cv.get("calendar_id") == null) {
			cv.put("calendar_id", mPrefs.getLong("defaultEventCalendar"));
		}

		boolean defaultAllDay = mPrefs.getBoolean("appEventAllDay");
		int defaultDuration = mPrefs.getInt("appEventDuration");

		// An event stored with a duration instead of an end gets its end computed
		if (cv.get("dtstart") != null && cv.get("dtend") == null && !TextUtils.isEmpty(cv.getAsString("duration"))) {
			// The duration is added to the start. For an all-day event one day is taken off
			// because dtend holds the last day itself, so a one-day duration gives dtend equal to
			// dtstart.
			UtilsRRule.Duration duration = new UtilsRRule.Duration();
			duration.parse(cv.getAsString("duration"));
			if (Utils.getCvInt(cv, "allDay", 0) == 1)
				duration.days--;
			cv.put("dtend", cv.getAsLong("dtstart") + duration.getMillis());
		}

		if (cv.get("dtstart") == null) {
			// A stored allDay value wins. Otherwise a "minutes" extra means a timed event, and
			// without it the preference decides.
			boolean allDay = cv.get("allDay") != null ? cv.getAsInteger("allDay") == 1
					: !intent.hasExtra("minutes") && defaultAllDay;
			int today = UtilsDate.getTodayJulianDay();
			// day is a Julian day number and defaults to today.
			int day = intent.getIntExtra("day", today);
			Time time = new Time();
			UtilsDate.jdToTime(day, time);
			time.second = 0;
			long start;
			long end;
			if (allDay) {
				time.hour = 0;
				time.minute = 0;
				start = time.normalize(true);
				// The end is the inclusive last day. With an all-day default and appEventDuration
				// 3 the day moves by 2, so the event covers three days, and normalize carries over
				// month ends. Otherwise the event covers one day.
				time.monthDay += (defaultAllDay ? defaultDuration : 1) - 1;
				end = time.normalize(true);
			} else {
				int minutes;
				if (intent.hasExtra("minutes")) {
					minutes = intent.getIntExtra("minutes", 0);
				} else if (day == today) {
					// the next full hour
					Time now = new Time();
					now.setToNow();
					// At 14:20 this gives 900 minutes, so the event starts at 15:00. At 23:20 it
					// gives 1440, so hour 24, which normalize rolls to midnight of the next day.
					minutes = (now.hour + 1) * 60;
				} else {
					minutes = 9 * 60;
				}
				time.hour = minutes / 60;
				time.minute = minutes % 60;
				start = time.normalize(true);
				// When the default is all-day, appEventDuration counts days, as the branch above
				// uses it, so a timed event gets 60 minutes. Otherwise it counts minutes: 30 gives
				// an end 1,800,000 ms after the start.
				end = start + (defaultAllDay ? 60 : defaultDuration) * 60 * 1000L;
			}
			cv.put("allDay", allDay ? 1 : 0);
			cv.put("dtstart", start);
			// A dtend already in the values is kept.
			if (cv.get("dtend") == null)
				cv.put("dtend", end);
			// the default alarm of new events (Settings, Alarms)
			if (!mTemplateEdit && mPrefs.getBoolean("alarmDefaultEvent")) {
				ContentValues reminder = new ContentValues();
				reminder.put("minutes", mPrefs.getInt("alarmDefaultEventValue"));
				reminder.put("method", 1);
				entity.addSubValue(PIOwnCalendarContract.Reminders.CONTENT_URI, reminder);
			}
		}
		// Start present but no end and no duration: the event gets zero length.
		if (cv.get("dtend") == null) {
			cv.put("dtend", cv.getAsLong("dtstart"));
		}
		if (cv.get("allDay") == null) {
			cv.put("allDay", 0);
		}
		// Checked after allDay has been filled, so the lookup below cannot meet a null.
		if (cv.get("availability") == null) {
			// all-day events are free, timed ones busy, as the date row switches them
			cv.put("availability", cv.getAsInteger("allDay") == 1 ? 1 : 0);
		}
		if (cv.get("accessLevel") == null) {
			cv.put("accessLevel", 3);
		}
		if (TextUtils.isEmpty(cv.getAsString("eventTimezone"))) {
			// Falls back to the device zone, and the end zone then follows the start zone.
			cv.put("eventTimezone", TimeZone.getDefault().getID());
		}
		if (TextUtils.isEmpty(cv.getAsString("eventEndTimezone"))) {
			cv.put("eventEndTimezone", cv.getAsString("eventTimezone"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the mode flags so the recreated activity behaves as before without rereading the
		// intent.
		outState.putBoolean("templateEdit", mTemplateEdit);
		outState.putBoolean("showOptional", mShowOptional);
		outState.putBoolean("singleInstance", mSingleInstance);
		outState.putParcelable("thisAndFutureInstance", mThisAndFutureInstance);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Flags are read back before the base class restores its own state.
		mTemplateEdit = state.getBoolean("templateEdit");
		mShowOptional = state.getBoolean("showOptional");
		mSingleInstance = state.getBoolean("singleInstance");
		mThisAndFutureInstance = state.getParcelable("thisAndFutureInstance");
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void initAdapter(ParcelableEntity entity) {
		// A new adapter each time. Views and menu are rebuilt because the menu depends on
		// mShowOptional and on whether the row is new.
		mAdapter = new EventEditorAdapter(this, entity, mTemplateEdit, mShowOptional, mSingleInstance);
		initViews();
		initMenu();
	}

	@Override
	protected void initMenu() {
		ArrayList<Integer> nameItems = new ArrayList<Integer>();
		ArrayList<Integer> idItems = new ArrayList<Integer>();

		// Delete is offered only for rows that already exist. The 0 entries sit between groups.
		if (!isNew()) {
			nameItems.add(R.string.menu_delete);
			idItems.add(R.id.id_menu_delete);
			nameItems.add(0);
			idItems.add(0);
		}

		if (!mTemplateEdit) {
			nameItems.add(R.string.menu_edit_fields_list);
			idItems.add(R.id.id_menu_edit_fields_list);
			nameItems.add(mShowOptional ? R.string.menu_hide_optional_fields : R.string.menu_show_optional_fields);
			idItems.add(R.id.id_menu_show_optional);
			nameItems.add(0);
			idItems.add(0);
			nameItems.add(R.string.menu_apply_template);
			idItems.add(R.id.id_menu_apply_template);
			nameItems.add(R.string.menu_save_as_new_template);
			idItems.add(R.id.id_menu_save_as_new_template);
		}

		// A new template gets no entries, so the menu is hidden.
		if (nameItems.size() == 0) {
			mActionBar.hideMenu();
		} else {
			mActionBar.setMenuInt(nameItems, idItems);
		}
	}

	@Override
	protected int verify(ParcelableEntity entity) {
		ContentValues cvModel = entity.getEntityValues();
		if (mTemplateEdit) {
			if (TextUtils.isEmpty(cvModel.getAsString("template_title"))) {
				return R.string.error_template_title_empty;
			}
		} else if (TextUtils.isEmpty(cvModel.getAsString("title"))) {
			return R.string.error_event_title_empty;
		}

		if (!Prefs.isCalendarVisible(this, cvModel.getAsLong("calendar_id"))) {
			// Checked for templates too, using their calendar_id.
			return -R.string.warning_account_invisible;
		}
		return 0;
	}

	/**
	 * The tag manager reports no result, so the tag list is reloaded whatever comes back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 106) {
			((EventEditorAdapter)mAdapter).refreshTags();
			// The adapter refreshes its tags and is then told to redraw.
			mAdapter.notifyDataSetChanged();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected boolean doSave(ParcelableEntity entity) {
		return doSave(entity, mTemplateEdit);
	}

	/**
	 * The templateMode argument can differ from mTemplateEdit, so an event's values can be saved
	 * as a template.
	 */
	public boolean doSave(ParcelableEntity entity, boolean templateMode) {
		ContentResolver cr = getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentProviderOperation> calendarOps = new ArrayList<ContentProviderOperation>();

		// A null id means the main row was not stored, and no batch is applied.
		String id = templateMode ? saveTemplate(cr, entity, ops) : saveEvent(cr, entity, ops, calendarOps);

		boolean saved = id != null;
		if (saved) {
			try {
				// The calendar batch runs before the PI batch. If it throws, the PI batch is not
				// applied and the save reports failure.
				if (calendarOps.size() != 0)
					cr.applyBatch(PIOwnCalendarContract.AUTHORITY, calendarOps);
				if (ops.size() != 0)
					cr.applyBatch("net.ixsaza.informant.data", ops);
			} catch (Exception e) {
				Log.e("PIA3", "", e);
				saved = false;
			}
		}

		// The sync runs whether or not the save succeeded.
		Sync.triggerSync(this, templateMode ? "account_type=1" : "account_type=1 OR account_type=5");
		return saved;
	}

	/**
	 * Writes the event row and queues its reminders and attendees (calendar provider) and its
	 * locations and attachments (PI provider). Returns the event id, null when it was not stored.
	 */
	private String saveEvent(ContentResolver cr, ParcelableEntity entity,
			ArrayList<ContentProviderOperation> ops, ArrayList<ContentProviderOperation> calendarOps) {
		ContentValues cvModel = entity.getEntityValues();
		// The filter drops _id and any key the adapter keeps only for its rows.
		ContentValues cvEvent = filter(cvModel, EVENT_COLUMNS);
		cvEvent.put("title", UtilsText.trim(cvModel.getAsString("title")));
		cvEvent.put("eventLocation", getFirstLocation(entity));
		ActionEvent.setDateFields(cvEvent, cvModel.getAsLong("dtstart"), cvModel.getAsLong("dtend"), cvModel.getAsInteger("allDay") == 1);

		// Rows that keep a duration instead of an end keep doing so
		if (!TextUtils.isEmpty(cvModel.getAsString("duration"))) {
			boolean allDay = cvModel.getAsInteger("allDay") == 1;
			long start = cvModel.getAsLong("dtstart");
			long end = cvModel.getAsLong("dtend");
			cvEvent.put("duration", UtilsRRule.getDuration(start, allDay ? end + DAY : end, allDay));
			cvEvent.putNull("dtend");
		}

		// The series keeps the instances before the one that now starts the edited copy
		if (mThisAndFutureInstance != null && cvModel.get("_id") == null) {
			ParcelableEntity series = PICalendarContractUtils.getEvent(this, new String[] { "_id", "dtstart" }, mThisAndFutureInstance.mId);
			RRule rrule = UtilsRRule.stringToRRule(mThisAndFutureInstance.mRRule);
			if (series != null && rrule != null) {
				UtilsRRule.limitToDate(rrule, mThisAndFutureInstance.startMillis);
				ContentValues values = new ContentValues();
				values.put("rrule", UtilsRRule.rruleToString(rrule));
				values.put("dtstart", series.getEntityValues().getAsLong("dtstart"));
				cr.update(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, mThisAndFutureInstance.mId), values, null, null);
			}
		}

		long eventId;
		// A new event carries its reminders and attendees, filtered to their columns, into commit,
		// which returns the new id.
		if (cvModel.get("_id") == null) {
			ParcelableEntity event = new ParcelableEntity(cvEvent);
			for (ContentValues cv : entity.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI))
				event.addSubValue(PIOwnCalendarContract.Reminders.CONTENT_URI, filter(cv, REMINDER_COLUMNS));
			for (ContentValues cv : entity.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI))
				event.addSubValue(PIOwnCalendarContract.Attendees.CONTENT_URI, filter(cv, ATTENDEE_COLUMNS));
			eventId = PICalendarContractUtils.commit(cr, event, ops, calendarOps);
		} else {
			eventId = cvModel.getAsLong("_id");
			// If no row was updated, null is returned before any child row is queued, so doSave
			// reports failure.
			if (cr.update(ContentUris.withAppendedId(PIOwnCalendarContract.Events.CONTENT_URI, eventId), cvEvent, null, null) == 0)
				return null;
			ContentValues parent = new ContentValues();
			parent.put("event_id", eventId);
			// Children are matched against the stored rows of this event: kept ones are updated,
			// dropped ones deleted, new ones inserted.
			saveChildren(cr, PIOwnCalendarContract.Reminders.CONTENT_URI, "event_id=?", new String[] { "" + eventId },
					entity.getSubValues(PIOwnCalendarContract.Reminders.CONTENT_URI), REMINDER_COLUMNS, parent, calendarOps);
			saveChildren(cr, PIOwnCalendarContract.Attendees.CONTENT_URI, "event_id=?", new String[] { "" + eventId },
					entity.getSubValues(PIOwnCalendarContract.Attendees.CONTENT_URI), ATTENDEE_COLUMNS, parent, calendarOps);
		}
		Log.i("PIA3", "Event saved");

		String eventIdStr = String.valueOf(eventId);
		// Locations and attachments are keyed by the event id as a string and go into the PI
		// batch.
		saveLocations(cr, entity, eventIdStr, 0, false, ops);
		saveAttachments(cr, entity.getSubValues(PIContract.PIAttachments.CONTENT_URI), eventIdStr, 2, false,
				SyncPrefs.getInstance(this).getAccountForEventCalendar(cvModel.getAsLong("calendar_id")), ops);
		ModelInstance.resetAttachments();
		return eventIdStr;
	}

	/**
	 * Writes the template row and queues its reminders, attendees and attachments. Returns the
	 * template id, null when it was not stored.
	 */
	private String saveTemplate(ContentResolver cr, ParcelableEntity entity, ArrayList<ContentProviderOperation> ops) {
		ContentValues cvModel = entity.getEntityValues();
		ContentValues cvTemplate = filter(cvModel, TEMPLATE_COLUMNS);
		cvTemplate.put("template_title", UtilsText.trim(cvModel.getAsString("template_title")));
		cvTemplate.put("title", UtilsText.trim(cvModel.getAsString("title")));
		cvTemplate.put("eventLocation", getFirstLocation(entity));

		// An event saved as template carries its icon and tags in the description
		if (!mTemplateEdit) {
			cvTemplate.put("template_icon", PICalendarContractUtils.loadEventIcon(entity));
			long[] tags = PICalendarContractUtils.loadEventTagsAsLong(cr, entity);
			cvTemplate.put("template_tags", tags == null ? null : TextUtils.join(",", Utils.fromArrayLong(tags)));
		}

		// A template without time keeps no dates
		Integer useTime = cvModel.getAsInteger(EventEditorAdapter.KEY_VIRTUAL_TEMPLATE_USE_TIME);
		// A missing key (null) keeps the dates. Only an explicit 0 clears them.
		if (useTime != null && useTime == 0) {
			cvTemplate.put("dtstart", 0L);
			cvTemplate.put("dtend", 0L);
			cvTemplate.putNull("duration");
		}

		String templateId = null;
		if (cvModel.get("_id") == null) {
			// The new id is the last path segment of the inserted row's URI. A null URI leaves it
			// null, so nothing else is written.
			Uri uri = cr.insert(PIContract.PIEventTemplates.CONTENT_URI, cvTemplate);
			if (uri != null)
				templateId = uri.getLastPathSegment();
		} else {
			templateId = cvModel.getAsString("_id");
			// The update's row count is not checked; the existing id is used either way.
			cr.update(Uri.withAppendedPath(PIContract.PIEventTemplates.CONTENT_URI, templateId), cvTemplate, null, null);
		}
		if (templateId == null)
			return null;

		// Template reminders are PI reminders found by parent type and id.
		ContentValues parent = new ContentValues();
		parent.put("parent_type", TEMPLATE_REMINDER_PARENT_TYPE);
		parent.put("parent_id", templateId);
		saveChildren(cr, PIContract.PIReminders.CONTENT_URI, "parent_type=? AND parent_id=?",
				new String[] { "" + TEMPLATE_REMINDER_PARENT_TYPE, templateId },
				entity.getSubValues(PIContract.PIReminders.CONTENT_URI), TEMPLATE_REMINDER_COLUMNS, parent, ops);

		parent = new ContentValues();
		parent.put("is_template", 1);
		parent.put("event_id", templateId);
		saveChildren(cr, PIContract.PIAttendees.CONTENT_URI, "is_template=1 AND event_id=?", new String[] { templateId },
				entity.getSubValues(PIContract.PIAttendees.CONTENT_URI), TEMPLATE_ATTENDEE_COLUMNS, parent, ops);

		// Attachments use the calendar's account, like events, with 4 in place of the 2 that
		// saveEvent passes.
		saveAttachments(cr, entity.getSubValues(PIContract.PIAttachments.CONTENT_URI), templateId, 4, false,
				SyncPrefs.getInstance(this).getAccountForEventCalendar(cvModel.getAsLong("calendar_id")), ops);
		Log.i("PIA3", "Event template saved");
		return templateId;
	}

	/**
	 * Existing child rows of the parent are updated when still in values and deleted otherwise;
	 * the remaining values are inserted with the parent's keys. Only the given columns are written.
	 */
	private void saveChildren(ContentResolver cr, Uri uri, String selection, String[] selectionArgs,
			ArrayList<ContentValues> values, String[] columns, ContentValues parent, ArrayList<ContentProviderOperation> ops) {
		// Example: stored ids 5 and 6, and values holding _id 5 plus one entry without _id. Row 5
		// is updated, row 6 deleted, and the new entry inserted. A null cursor leaves no updates
		// or deletes, so every value is inserted.
		Cursor c = cr.query(uri, new String[] { "_id" }, selection, selectionArgs, null);
		if (c != null) {
			while (c.moveToNext()) {
				long rowId = c.getLong(0);
				ContentValues cv = Utils.cvGet(values, "_id", rowId);
				if (cv != null) {
					// Updates write only the listed columns, so the parent keys of existing rows
					// stay unchanged.
					ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, rowId)).withValues(filter(cv, columns)).build());
					// Removes the matched entry from the list passed in, so the insert loop below
					// skips it.
					values.remove(cv);
				} else {
					ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(uri, rowId)).build());
				}
			}
			c.close();
		}
		for (ContentValues cv : values) {
			ContentValues row = filter(cv, columns);
			// The parent keys are put last, so they win over any same-named key in the value.
			row.putAll(parent);
			ops.add(ContentProviderOperation.newInsert(uri).withValues(row).build());
		}
	}

	/**
	 * The title of the first location, which the event row keeps as its location text.
	 */
	private static String getFirstLocation(ParcelableEntity entity) {
		ArrayList<ContentValues> locations = entity.getSubValues(PIContract.PILocations.CONTENT_URI);
		// With no locations the event's location text becomes null.
		return locations.size() == 0 ? null : locations.get(0).getAsString("title");
	}

	/**
	 * A copy of the values that holds only the given keys.
	 */
	private static ContentValues filter(ContentValues values, String[] keys) {
		// Keys are iterated on the original values while being removed from the copy, so the loop
		// never changes the set it walks.
		ContentValues cv = new ContentValues(values);
		for (String key : values.keySet()) {
			if (!Utils.arrayContains(keys, key))
				cv.remove(key);
		}
		return cv;
	}
}
