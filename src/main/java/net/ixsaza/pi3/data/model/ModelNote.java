package net.ixsaza.pi3.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * One note, a row of view_notes. A note pinned to a date (pinDate, pinDay) shows on that day.
 */
public class ModelNote extends BaseModel {
	public long mCalendarId;
	public long mFolderId;
	public long mPinDate;
	public int mPinDay;
	public long mCompletedDate;
	public long mCreatedDate;
	public long mModifiedDate;
	public String mTitle;
	public String mIcon;
	public String mTagIcon;
	public String mFolderTitle;
	public boolean mStarred;
	public boolean mVoiceNote;
	public int mCalendarColor;
	public int mTagColor;

	public static final String[] NOTE_PROJECTION = {
		"_id",
		"calendar_id",
		"title",
		"note",
		"folderId",
		"folder_title",
		"starred",
		"voiceNote",
		"note_icon",
		"tag_icon",
		"pinDate",
		"pinDay",
		"completedDate",
		"createdDate",
		"modifiedDate",
		"calendar_color",
		"tag_color",
	};

	/**
	 * Voice attachment uri per note id, filled on first use and dropped by resetAttachments().
	 */
	private static HashMap<Long, String> msVoiceUris = new HashMap<Long, String>();

	/**
	 * The title (for a note stored without one, the first line of its text).
	 */
	public String getTitle() {
		return mTitle == null ? "" : mTitle;
	}

	@Override
	public String getCompareTitle() {
		return getTitle().toLowerCase();
	}

	@Override
	public long getStartMillis() {
		return mPinDate;
	}

	public int getColor() {
		return mCalendarColor;
	}

	public long getFolderId() {
		return mFolderId;
	}

	public String getFolderTitle() {
		return mFolderTitle;
	}

	public long getPinDate() {
		return mPinDate;
	}

	public int getPinDay() {
		return mPinDay;
	}

	public boolean isStarred() {
		return mStarred;
	}

	public boolean isVoiceNote() {
		return mVoiceNote;
	}

	/**
	 * Notes show among the all-day items of their pin day.
	 */
	public boolean drawAsAllDay() {
		return true;
	}

	@Override
	public boolean sortAsAllDay() {
		return true;
	}

	/**
	 * The data uri (attachment_file/<name>) of the note's voice recording, null if it has none.
	 */
	public String getVoiceAttachmentUri(Context ctx) {
		synchronized (msVoiceUris) {
			if (msVoiceUris.containsKey(mId))
				return msVoiceUris.get(mId);
		}
		String uri = null;
		Cursor c = ctx.getContentResolver().query(PIContract.PIAttachments.CONTENT_URI, new String[] { "data_uri" },
				"parent_type=1 AND type=2 AND parent_id=?", new String[] { String.valueOf(mId) }, "seq");
		if (c != null) {
			if (c.moveToFirst())
				uri = c.getString(0);
			c.close();
		}
		synchronized (msVoiceUris) {
			msVoiceUris.put(mId, uri);
		}
		return uri;
	}

	public static void resetAttachments() {
		synchronized (msVoiceUris) {
			msVoiceUris.clear();
		}
	}

	/**
	 * Returns the note, or null when it does not exist (or is deleted).
	 */
	public static BaseModel loadNote(Context ctx, long id) {
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		Cursor c = ctx.getContentResolver().query(
				PIContract.PINotes.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build(),
				NOTE_PROJECTION, null, null, null);
		buildNotesFromCursor(list, c, ctx);
		if (c != null)
			c.close();
		return list.size() == 0 ? null : list.get(0);
	}

	/**
	 * Finds the notes of visible calendars whose title or text contains the text.
	 */
	public static void searchNotes(Context ctx, ArrayList<BaseModel> notes, String text, String sort) {
		String like = ModelTask.likePattern(text);
		Cursor c = ctx.getContentResolver().query(PIContract.PINotes.CONTENT_URI, NOTE_PROJECTION,
				"(title LIKE ? ESCAPE '\\' OR note LIKE ? ESCAPE '\\') AND visible=1", new String[] { like, like }, sort);
		buildNotesFromCursor(notes, c, ctx);
		if (c != null)
			c.close();
	}

	/**
	 * Adds one note per row of a cursor over view_notes with NOTE_PROJECTION.
	 */
	public static void buildNotesFromCursor(ArrayList<BaseModel> notes, Cursor c, Context ctx) {
		if (c == null)
			return;
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			ModelNote note = new ModelNote();
			note.mId = ModelTask.getLong(c, "_id");
			note.mCalendarId = ModelTask.getLong(c, "calendar_id");
			note.mTitle = ModelTask.getString(c, "title");
			if (TextUtils.isEmpty(note.mTitle))
				note.mTitle = firstLine(ModelTask.getString(c, "note"));
			note.mFolderId = ModelTask.getLong(c, "folderId");
			note.mFolderTitle = ModelTask.getString(c, "folder_title");
			note.mStarred = ModelTask.getLong(c, "starred") != 0;
			note.mVoiceNote = ModelTask.getLong(c, "voiceNote") != 0;
			note.mIcon = ModelTask.getString(c, "note_icon");
			note.mTagIcon = ModelTask.getString(c, "tag_icon");
			note.mPinDate = ModelTask.getLong(c, "pinDate");
			note.mPinDay = (int) ModelTask.getLong(c, "pinDay");
			note.mCompletedDate = ModelTask.getLong(c, "completedDate");
			note.mCreatedDate = ModelTask.getLong(c, "createdDate");
			note.mModifiedDate = ModelTask.getLong(c, "modifiedDate");
			note.mCalendarColor = ModelTask.opaque(ModelTask.getLong(c, "calendar_color"));
			note.mTagColor = ModelTask.opaque(ModelTask.getLong(c, "tag_color"));
			notes.add(note);
		}
	}

	/**
	 * First non-empty line of a note text (plain or HTML), or "".
	 */
	static String firstLine(String text) {
		if (TextUtils.isEmpty(text))
			return "";
		String plain = text.indexOf('<') >= 0 ? Html.fromHtml(text).toString() : text;
		for (String line : plain.split("\n")) {
			String t = line.trim();
			if (t.length() != 0)
				return t;
		}
		return "";
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * A selection of notes shown by the note view: 1 a folder and 2 a tag (given by id), 3 all,
	 * 4 today, 5 voice notes, 6 starred. The string form is "type" or "type:details".
	 */
	public static class NoteFilter {
		int mType;
		long mDetails;

		public NoteFilter(int type) {
			this(type, 0);
		}

		public NoteFilter(int type, long details) {
			mType = type;
			mDetails = details;
		}

		/**
		 * Parses the string form; a string that does not parse gives the all-notes filter.
		 */
		public NoteFilter(String serialized) {
			mType = 3;
			if (TextUtils.isEmpty(serialized))
				return;
			String[] parts = serialized.split(":");
			try {
				int type = Integer.parseInt(parts[0].trim());
				long details = parts.length > 1 ? Long.parseLong(parts[1].trim()) : 0;
				mType = type;
				mDetails = details;
			} catch (NumberFormatException e) {
				Log.e("PIA3", "Bad note filter: " + serialized);
			}
		}

		public int getType() {
			return mType;
		}

		public long getDetails() {
			return mDetails;
		}

		@Override
		public String toString() {
			return mDetails == 0 ? Integer.toString(mType) : mType + ":" + mDetails;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof NoteFilter && ((NoteFilter) o).mType == mType && ((NoteFilter) o).mDetails == mDetails;
		}

		@Override
		public int hashCode() {
			return mType * 31 + (int) (mDetails ^ (mDetails >>> 32));
		}

		public int getIcon() {
			switch (mType) {
			case 1:
				return R.drawable.icon_folder;
			case 2:
				return R.drawable.icon_tag;
			case 4:
				return R.drawable.icon_today_tomorrow;
			case 5:
				return R.drawable.icon_voice;
			case 6:
				return R.drawable.icon_starred;
			}
			return R.drawable.icon_notes;
		}

		/**
		 * The filter's name; for folders and tags the item's title, which the long form prefixes
		 * with the kind of item.
		 */
		public String getDescription(Context ctx, boolean shortForm) {
			Uri uri;
			String column;
			int kind;
			switch (mType) {
			case 4:
				return ctx.getString(R.string.label_filter_note_today);
			case 5:
				return ctx.getString(R.string.label_filter_note_voice);
			case 6:
				return ctx.getString(R.string.label_filter_starred);
			case 1:
				uri = PIContract.PIFolders.CONTENT_URI;
				column = "folder_title";
				kind = R.string.label_folder;
				break;
			case 2:
				uri = PIContract.PITags.CONTENT_URI;
				column = "tag_title";
				kind = R.string.label_tag;
				break;
			default:
				return ctx.getString(R.string.label_filter_note_all);
			}
			String title = null;
			Cursor c = ctx.getContentResolver().query(uri.buildUpon().appendPath(String.valueOf(mDetails)).build(),
					new String[] { column }, null, null, null);
			if (c != null) {
				if (c.moveToFirst())
					title = c.getString(0);
				c.close();
			}
			if (TextUtils.isEmpty(title))
				title = ctx.getString(R.string.label_no_name);
			return shortForm ? title : ctx.getString(kind) + ": " + title;
		}

		/**
		 * Presets a new note so that it belongs to this filter: the folder (and its note calendar),
		 * the tag, starred, or pinned to today.
		 */
		public void applyToModel(Context ctx, ParcelableEntity newNote) {
			ContentValues cv = newNote.getEntityValues();
			switch (mType) {
			case 1:
				if (mDetails != 0) {
					cv.put("folderId", mDetails);
					Cursor c = ctx.getContentResolver().query(
							PIContract.PIFolders.CONTENT_URI.buildUpon().appendPath(String.valueOf(mDetails)).build(),
							new String[] { "noteCalendarId" }, null, null, null);
					if (c != null) {
						if (c.moveToFirst() && !c.isNull(0))
							cv.put("calendar_id", c.getLong(0));
						c.close();
					}
				}
				break;
			case 2:
				if (mDetails != 0) {
					for (ContentValues tag : newNote.getSubValues(PIContract.PINotesTags.CONTENT_URI)) {
						if (ModelTask.getLong(tag, "tag_id") == mDetails)
							return;
					}
					ContentValues tag = new ContentValues();
					tag.put("tag_id", mDetails);
					newNote.addSubValue(PIContract.PINotesTags.CONTENT_URI, tag);
				}
				break;
			case 4:
				if (ModelTask.getLong(cv, "pinDate") == 0)
					cv.put("pinDate", UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay()));
				break;
			case 6:
				cv.put("starred", 1);
				break;
			}
		}

		/**
		 * SQL over view_notes selecting the notes of a filter.
		 */
		public static String getFilterSelection(int type, long details) {
			int today = UtilsDate.getTodayJulianDay();
			switch (type) {
			case 1:
				return "folderId=" + details;
			case 2:
				return "_id IN (SELECT note_id FROM notes_tags WHERE tag_id=" + details + ")";
			case 4:
				return "pinDay=" + today + " OR createdDay=" + today;
			case 5:
				return "voiceNote=1";
			case 6:
				return "starred=1";
			}
			return "1";
		}
	}
}
