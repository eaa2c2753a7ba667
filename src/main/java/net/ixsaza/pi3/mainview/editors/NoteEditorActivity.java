/*
 * Edits a single note: it builds the form fields, fills in defaults for a new note and saves the
 * note row together with its tags and attachments. onCreate loads the entity from a parcelled
 * extra or from the provider, then initAdapter builds a NoteEditorAdapter whose field list defines
 * the form. Results from the tag and folder managers reload the adapter's pick lists. verify
 * rejects notes whose account calendar is not visible. doSave writes the note row first, then
 * queues tag and attachment changes into one provider batch, and finally triggers a sync.
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.NoteEditActivity;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.mainview.editors.initializers.IconInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.MultiIdValueInitializer;
import net.ixsaza.pi3.mainview.editors.initializers.NoteInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.managers.FolderManagerActivity;
import net.ixsaza.pi3.managers.TagManagerActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.BiMap;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class NoteEditorActivity extends BaseEditorActivity {

	/**
	 * Used only to post the launch of the text editor so it runs after onCreate has returned.
	 */
	Handler mHandler;
	Prefs mPrefs;
	
	/**
	 * Only menu id 7005 is handled; initAdapter installs that id as Delete for existing notes.
	 * mOkCloseRunnable is passed so the screen closes after the delete.
	 */
	protected PopupEngine.MenuListener prepareMenuListener() {
		
		return new PopupEngine.BasicMenuListener() {

			public void itemSelected(int id) {
								
				if (id == 7005) {
					ActionNote.delete(getPopupWrapper(), mAdapter.getEntity().getEntityValues(), mOkCloseRunnable);
				}
				
			}
			
		};
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Context ctx = this;
		
		mPrefs = Prefs.getInstance(this);
		mHandler = new Handler();
		
		// Loading and adapter setup happen only on a fresh start; on recreation this method adds
		// nothing beyond the super call and field setup.
		if (savedInstanceState == null) {
		
			ParcelableEntity item;
			Intent intent = getIntent();
			// A parcelled "model" extra takes precedence; otherwise the note is read by rowId,
			// which falls back to 0 when the extra is absent.
			if (intent.hasExtra("model")) 
				item = intent.getParcelableExtra("model");
			else
				item = PIContractUtils.getNote(this, PROJECTION, intent.getLongExtra("rowId", 0));
				
			// Empty values mark a new note. The defaults must be in place before initAdapter runs,
			// because the adapter unboxes voiceNote with getAsInteger and a missing value would
			// throw.
			if (item.getEntityValues().size() == 0) {
				
				ContentValues cv = item.getEntityValues();
				
				cv.put("voiceNote", 0);
				cv.put("starred", 0);
		 		cv.put("calendar_id", mPrefs.getLong("defaultNoteCalendar"));
		 		cv.put("folderId", (long)0);
		 		cv.put("pinDate", (long)0);
		 		cv.put("sensitivity", 0);
		 		
		 		// The filter is applied after the defaults, so any values it sets win over them.
		 		if (intent.hasExtra("filter")) {
					ModelNote.NoteFilter nf = new ModelNote.NoteFilter(intent.getStringExtra("filter"));
					nf.applyToModel(this, item);
				}
		 		
		 		// day is a Julian day number, and 0 means none, which leaves pinDate at 0 (not
		 		// pinned).
		 		if (intent.hasExtra("day")) {
		 			int day = intent.getIntExtra("day", 0);
					if (day != 0)
			 			cv.put("pinDate", UtilsDate.julianDayToDate(day));
				}
				
		 		// Posting defers the launch until creation has finished. The result arrives with
		 		// REQUST_TEXT_EDIT, which falls to the default branch of onActivityResult.
		 		mHandler.post(new Runnable() {
					
					public void run() {
						Intent intent = new Intent(ctx, NoteEditActivity.class);
						intent.putExtra("note", "");
						intent.putExtra("cookie", "note");
						startActivityForResult(intent, REQUST_TEXT_EDIT);
					}
					
				});
					
					
			}
			
			initAdapter(item);
			
			// Snapshot of the starting state; doSave compares against it to detect a calendar
			// change and edited attachments.
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
			
		}
			
		
	}
	
	/**
	 * Only REQRST_TAG and REQRST_SUBFOLDER are handled in this class's onActivityResult; every
	 * other code goes to the superclass.
	 */
	final static int REQUST_TEXT_EDIT = 123;
	final static int REQRST_TAG = 106;
	final static int REQRST_SUBFOLDER = 109;
	final static int REQRST_DATE = 112;
	
	protected void initAdapter(ParcelableEntity item) {
		mAdapter = new NoteEditorAdapter(item);
		initViews();
        
    	// New notes get no menu; existing notes get a single Delete item whose id 7005 matches
    	// prepareMenuListener.
    	if (isNew()) 
    		mActionBar.hideMenu();
        else
        	mActionBar.setMenu(new int[] { R.string.menu_delete }, new int[] { 7005 });
        
        // When an existing note opens on a phone, the keyboard stays hidden; on a tablet the
        // window resizes instead.
        if (!isNew()) {
	        if (!Utils.isTablet(this))  {
	        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        } else {
	        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        }
        }
        
	}
	
	/**
	 * Fields appear in the order they are added to mFields. The account field comes first because
	 * the folder list depends on the chosen account.
	 */
	class NoteEditorAdapter extends BaseEditorAdapter {

		FieldInfo mCalendarsField;
		ArrayList<ContentValues> mCalendars;
		
		FieldInfo mFoldersField;
		FieldInfo mTagsField;
		IdValueInitializer mFolderInitializer;
		CalendarInitializer mCalendarInitializer;
		/**
		 * Maps calendar id to account id; it is looked up with calendar_id to fill folder queries
		 * and attachment account_id.
		 */
		BiMap<Long, Long> mCalendarAccounts;
		
		public NoteEditorAdapter(ParcelableEntity entity) {
			super(NoteEditorActivity.this, entity);
			
		    ContentResolver cr = getContentResolver();
		    
		    // Loaded before any folder refresh, since refreshFolders reads it.
		    mCalendarAccounts = PIContractUtils.getCalendarAccounts(NoteEditorActivity.this, false);
			mCalendars = loadCalendars(cr, 1);
			mCalendarsField = new FieldInfo(getString(R.string.label_account), "calendar_id", 1, mCalendars);
			mCalendarInitializer = new CalendarInitializer(NoteEditorActivity.this, mCalendars) {
				
				@Override
				protected void onCalendarChange() {
					// Folders belong to an account, so switching calendar reloads the folder
					// choices.
					refreshFolders();
				}
				
				@Override
				protected void onMakeDefault() {
					// Stores the current calendar as the default that onCreate gives new notes,
					// then shows its display name in a toast for 1500 ms.
					long id = (Long) getEntity().getEntityValues().getAsLong("calendar_id");
					mPrefs.setLong("defaultNoteCalendar", id);
					ParcelableEntity calEntity = PIContractUtils.getCalendar(NoteEditorActivity.this, new String[] { "_id", "calendar_displayName" }, id);
					PopupEngine.showToast(mContentView, String.format(getString(R.string.label_default_note_calendar_template), calEntity.getEntityValues().getAsString("calendar_displayName")), 1500);
				}
				
			};
			mCalendarsField.setCustomInitializer(mCalendarInitializer);
			mFields.add(mCalendarsField);
				
			FieldInfo field;
			
			field = new FieldInfo(getString(R.string.label_title), "title", 0);
			field.setCustomInitializer(new TitleStarredInitializer("starred"));
			mFields.add(field);
			
			FieldInfo separator = new FieldInfo(null, null, 2);
	        mFields.add(separator);
			
			field = new FieldInfo(getString(R.string.label_details), "note", 1);
			field.setCustomInitializer(new NoteInitializer());
			mFields.add(field);
			
			mFields.add(new FieldInfo(null, null, 2));
			
			// Must run before refreshFolders at the end of this constructor, which writes into
			// mFoldersField.
			addFolders();
			
			mTagsField = new FieldInfo(getString(R.string.label_tags), PIContract.PINotesTags.CONTENT_URI, 4);
			// Tags are kept as sub-values under the PINotesTags URI, each identified by its
			// tag_id.
			mTagsField.setCustomInitializer(new MultiIdValueInitializer() {
				
				@Override
				protected String getIdKey() {
					return "tag_id";
				}
				
				protected void configureAlert(AlertDialog.Builder alert) {
					super.configureAlert(alert);
					
					// Opens the tag manager; on return onActivityResult reloads the tag list
					// whatever the result code.
					alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(NoteEditorActivity.this, TagManagerActivity.class);
							i.putExtra("mode", 0);
					        startActivityForResult(i, REQRST_TAG);
							
						}
					});
					
				}
				
				protected void configureEmptyAlert(AlertDialog.Builder alert) {
					super.configureEmptyAlert(alert);
					alert.setMessage(R.string.message_no_tags);
				}
				
			});
			
			mFields.add(mTagsField);
				
			field = new FieldInfo(getString(R.string.label_icon), "note_icon", 1);
			field.setCustomInitializer(new IconInitializer());
			mFields.add(field);

			// Voice notes get neither the attachments nor the pin-date field.
			if (entity.getEntityValues().getAsInteger("voiceNote") == 0)
				addAttachments();
			
			if (entity.getEntityValues().getAsInteger("voiceNote") == 0)
				addDates();
			
			mFields.add(new FieldInfo(null, null, 2));
			
			// Each option's id is its index in SENS_LABELS, so the stored sensitivity is that
			// index.
			ArrayList<ContentValues> sensList = new ArrayList<ContentValues>();
			for (int i = 0; i < BaseModel.SENS_LABELS.length; i++) 
				addToList(sensList, i, getString(BaseModel.SENS_LABELS[i]));
			
			field = new FieldInfo(getString(R.string.label_sensitivity), "sensitivity", 1, sensList);
			field.setCustomInitializer(new IdValueInitializer());
			mFields.add(field);
			
			// The pick lists load only after every field exists, because both refresh methods
			// assign into fields created above.
			refreshFolders();
			refreshTags();
			
		}
		
		@Override
		public void notifyDataSetChanged() {
			
			super.notifyDataSetChanged();
			
		}

		private void refreshFolders() {
			// Converts the note's calendar id to its account id; a calendar absent from
			// mCalendarAccounts gives null, and unboxing it throws.
			long calId = (Long) mCalendarAccounts.get(getEntity().getEntityValues().getAsLong("calendar_id"));
			
			mFoldersField.mExtraValues = refreshFolders(NoteEditorActivity.this, calId, "folderId");
		}
		
		private void refreshTags() {
			mTagsField.mExtraValues = refreshTags(getContentResolver(), PIContract.PINotesTags.CONTENT_URI, "tag_id");
		}
		
		private void addFolders() {
			
			mFoldersField = new FieldInfo(getString(R.string.label_folder), "folderId", 1);
			mFolderInitializer = new IdValueInitializer() {
				
				protected void configureAlert(AlertDialog.Builder alert) {
					super.configureAlert(alert);
					
					// Title reads the folder label, then the account name at 75% size; the span
					// starts at the separating space and runs to the end.
					SpannableStringBuilder msg = new SpannableStringBuilder();
					msg.append(getString(R.string.label_folder));
					int spanStart = msg.length();
					msg.append(" ");
					msg.append(String.format(getString(R.string.label_for_account), getCurrentCalendarTitle(mCalendars)));
					msg.setSpan(new RelativeSizeSpan(.75f), spanStart, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					alert.setTitle(msg);
					
					// Chains two pickers: first choose the account, then choose a folder from that
					// account's list, then redraw the form.
					alert.setNegativeButton(R.string.button_set_account, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
							ButtonFieldView bfv = new ButtonFieldView(NoteEditorAdapter.this);
							bfv.setFieldInfo(mCalendarsField, 0);
							
							mCalendarInitializer.onClick(bfv, new Runnable() {
								
								public void run() {
									// After the account is selected, next is the folder 
									ButtonFieldView folderBfv = new ButtonFieldView(NoteEditorAdapter.this);
									folderBfv.setFieldInfo(mFoldersField, 0);
									mFolderInitializer.onClick(folderBfv, new Runnable() {
										
										public void run() {
											notifyDataSetChanged();
										}
									});
								}
							});
							
						}
					});
					
					alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
							Intent i = new Intent(NoteEditorActivity.this, FolderManagerActivity.class);
							i.putExtra("mode", 0);
					        startActivityForResult(i, REQRST_SUBFOLDER);
							
						}
					});
				}
				
			};
			mFoldersField.setCustomInitializer(mFolderInitializer);
			mFields.add(mFoldersField);
			
		}
		
		private void addDates() {
			FieldInfo field;
			
			// A pinDate of 0 means the note is not pinned.
			field = new FieldInfo(getString(R.string.label_pin_to_date), "pinDate", 1);
			field.setCustomInitializer(new BasicCustomInitializer() {
				
				public void init(Object view, FieldInfo info) {
					
					ButtonFieldView bfv = (ButtonFieldView)view; 
				   	bfv.mButton.setPadding(0, bfv.mPadding, 0, bfv.mPadding);
					ContentValues cv = bfv.getModel();
					bfv.mValue.setText(UtilsDate.formatDayTimeOptional(mCtx, (Long)cv.getAsLong("pinDate")));
					bfv.mValue.setCompoundDrawables(null, null, null, null);
					
				}
				
				public void onClick(Object view) {
					ButtonFieldView bfv = (ButtonFieldView)view;
					long date1 = bfv.getModel().getAsLong("pinDate");
					Intent i = new Intent(mCtx, DateTimeSelectionActivity.class);
					i.putExtra("mode", 6);
					i.putExtra("date1", date1);
					Time time = new Time();
					time.set(date1);
					// The time flag is set only for a real date not at midnight: 09:30 gives true,
					// while 00:00 or 0 gives false, so the picker treats it as date-only.
					boolean btime1 = (date1 != 0) && (time.hour != 0 || time.minute != 0);
					i.putExtra("time1", btime1);
					i.putExtra("cookie", (String)bfv.mInfo.mKey);
					
					startActivityForResult(i, REQRST_DATE);
				}
				
				public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle data, Uri uri) {
					ContentValues entityValues = entity.getEntityValues();
					long date1 = data.getLong("date1");
					// When no time was chosen, the date is cut back to the start of its day before
					// being stored.
					if (!data.getBoolean("time1"))
						date1 = UtilsDate.truncateDate(date1);
					entityValues.put("pinDate", date1);
				}
				
			});
			
			mFields.add(field);
			
			
		}
		
		/**
		 * Returns the label of the entry whose rowId equals calendar_id, or "" when none matches.
		 */
		private String getCurrentCalendarTitle(ArrayList<ContentValues> calendars)
		{
		    long calendarId = getEntity().getEntityValues().getAsLong("calendar_id");
		    for (ContentValues cv : calendars) {
		        if (cv.getAsLong("rowId") == calendarId) {
		            return cv.getAsString("value");
		        }
		    }
		    return "";
		}
		
	}
	
    /**
     * Columns read when the note is loaded by rowId in onCreate.
     */
    public static final String[] PROJECTION = new String[] {
	    "_id", 
	    "title", 
	    "starred", 
	    "folderId", 
	    "note", 
	    "note_icon", 
		"calendar_id",
		"voiceNote",
		"sensitivity",
	    "pinDate" };
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case REQRST_TAG: {
			((NoteEditorAdapter)mAdapter).refreshTags();
			break;
		}
		case REQRST_SUBFOLDER: {
			((NoteEditorAdapter)mAdapter).refreshFolders();
			break;
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}

	@Override
	protected int verify(ParcelableEntity entity) {
		
		// A warning is returned as a negated string resource id; 0 means the entity passed.
		if (!PIContractUtils.isCalendarVisible(this, (Long)entity.getEntityValues().getAsLong("calendar_id")))
			return -R.string.warning_account_invisible;
			
		return 0;
		
	}
	
	@Override
	protected boolean doSave(ParcelableEntity entity) {
		
		ContentValues cvNote = entity.getEntityValues();
		ContentValues cv = new ContentValues();
		ContentResolver cr = getContentResolver();
		boolean deleteAllAttachments = false;
		
		// Applies only to a note already saved whose calendar differs from the snapshot;
		// deleteAllAttachments then forces attachments to be rewritten for the new row.
		if (
				((long) mInitialEntity.getEntityValues().getAsLong("calendar_id"))
				!=
				(long) cvNote.getAsLong("calendar_id") &&
				cvNote.get("_id") !=null
			){
			
			//the calendar has changed, so delete the old note and clear its id so
			//a new entry is made
			cr.delete(PIContract.PINotes.CONTENT_URI.buildUpon().appendPath(cvNote.getAsString("_id")).build(), null, null);
			cvNote.putNull("_id");
			deleteAllAttachments = true;
		}
			

		String title = UtilsText.trim(cvNote.getAsString("title"));
		String detail = cvNote.getAsString("note");
		// The title is derived only when it is blank and details exist. It is cut to 30 characters
		// plus "...", then cut again at the first newline. If formatting leaves "Buy milk\nand
		// eggs" unchanged, the newline at index 8 gives "Buy milk...".
		if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(detail)) {
			title = UtilsText.formatCS(detail).toString();
			if (title.length() > 30)
				title = title.substring(0, 30) + "...";
			int pos = title.indexOf("\n");
			if (pos != -1)
				title = title.substring(0, pos) + "...";
		}
		
		cv.put("title", title);
		cv.put("starred", cvNote.getAsInteger("starred"));
		cv.put("calendar_id", cvNote.getAsLong("calendar_id"));
		cv.put("folderId", cvNote.getAsLong("folderId"));
		cv.put("note_icon", cvNote.getAsString("note_icon"));
		cv.put("note", detail);
		cv.put("voiceNote", cvNote.getAsInteger("voiceNote"));
		cv.put("sensitivity", cvNote.getAsInteger("sensitivity"));
		cv.put("pinDate", cvNote.getAsLong("pinDate"));
		
		String noteId;
		
		// The new id is the last segment of the returned URI; if insert returns null, tags and
		// attachments are skipped.
		if (cvNote.get("_id") == null) {
			Uri result = cr.insert(PIContract.PINotes.CONTENT_URI, cv);
			if (result != null)
				noteId = result.getLastPathSegment();
			else
				noteId = null;
		} else {
			noteId = cvNote.getAsString("_id");
			cr.update(PIContract.PINotes.CONTENT_URI.buildUpon().appendPath(noteId).build(), cv, null, null);
		}
		
		if (noteId != null) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		    
			ArrayList<ContentValues> tags = entity.getSubValues(PIContract.PINotesTags.CONTENT_URI);
			// Diffs stored tags against the chosen ones. A stored tag still chosen is dropped from
			// the list, and a stored tag no longer chosen is queued for deletion. Whatever remains
			// in the list is inserted below.
			Cursor tc = cr.query(PIContract.PINotesTags.CONTENT_URI, new String[] { "tag_id" }, "note_id=" + noteId, null, "tag_title COLLATE NOCASE");
		    if (tc != null) {
				if (tc.moveToFirst()) {
					do {
				        long oldTag = tc.getLong(0);
				        ContentValues match = Utils.cvGet(tags, "tag_id", oldTag);
				        if (match != null) {
				        	tags.remove(match);
				        } else {
				            ops.add(ContentProviderOperation.newDelete(PIContract.PINotesTags.CONTENT_URI)
				                    .withSelection("tag_id=" + oldTag  + " AND note_id=" + noteId, null)
				                    .build());
				        	
				        }
				          
					} while (tc.moveToNext());
				}
				tc.close();
			}
		    
		    for (ContentValues tcv : tags) {
		        ContentValues u = new ContentValues();
		        u.put("tag_id", (Long)tcv.getAsLong("tag_id")); 
		        u.put("note_id", noteId); 
		        ops.add(ContentProviderOperation.newInsert(PIContract.PINotesTags.CONTENT_URI).withValues(u).build());
		        
		    }
			
			// Voice-note attachments are diffed against the snapshot. Attachments gone from the
			// new set are deleted. Changed ones, or all of them after a calendar move, are
			// updated. Those without an id are inserted.
			if (cvNote.getAsInteger("voiceNote") == 1) {
				ArrayList<ContentValues> attach = entity.getSubValues(PIContract.PIAttachments.CONTENT_URI);
				//build what had been set correctly from the initial entity
		        for (ContentValues oldAttach : mInitialEntity.getSubValues(PIContract.PIAttachments.CONTENT_URI)) {
		        	
		        	// An attachment without an _id was never stored, so there is no row to delete
		        	// or update.
		        	if (!oldAttach.containsKey("_id"))
		        		continue;
		        	
		        	Uri uri = Uri.withAppendedPath(PIContract.PIAttachments.CONTENT_URI, oldAttach.getAsString("_id"));
		        	//search for a match in the new set
		        	ContentValues newAttach = Utils.getById(attach, oldAttach.getAsLong("_id"));
		        	if (newAttach == null) {
		        		 ops.add(ContentProviderOperation.newDelete(uri)
		        				 .build());
		        	} else {
		        		if (deleteAllAttachments || !oldAttach.equals(newAttach)) {
		        	        // _id and dirty are stripped from the update values. account_id and
		        	        // parent_id point the attachment at the current account and note row.
		        	        newAttach.remove("_id");
		        	        newAttach.remove("dirty");
		        	        newAttach.put("account_id", ((NoteEditorAdapter)mAdapter).mCalendarAccounts.get(cvNote.getAsLong("calendar_id")));
		        			newAttach.put("parent_id", noteId);
		        			ops.add(ContentProviderOperation.newUpdate(uri)
		        					.withValues(newAttach)
		        					.build());
		        		}
		        		
		        		// Removed so the insert loop below sees only attachments that had no
		        		// stored counterpart.
		        		attach.remove(newAttach);
		        		
		        	}
		        	
		        }
		            
	            // Attachments without an id are new, so add those
	            for (ContentValues newAttach : attach) {
	                if (newAttach.get("_id") == null) {
	                    
	                    newAttach.put("account_id", ((NoteEditorAdapter)mAdapter).mCalendarAccounts.get(cvNote.getAsLong("calendar_id")));
	                    newAttach.put("parent_id", noteId);
	                    
	           
	                    ops.add(ContentProviderOperation.newInsert(PIContract.PIAttachments.CONTENT_URI)
	                            .withValues(newAttach)
	                            .build());
	                }
	            }
				
			} else {
	            // Other notes hand their attachments to saveAttachments, which adds its operations
	            // to the same batch.
	            saveAttachments(cr, entity.getSubValues(PIContract.PIAttachments.CONTENT_URI), noteId, 1, 
	            	deleteAllAttachments, ((NoteEditorAdapter)mAdapter).mCalendarAccounts.get(cvNote.getAsLong("calendar_id")), ops);
			}
            
            try {
            	// All queued tag and attachment operations run in one batch. A failure is only
            	// logged, and doSave still returns true.
            	cr.applyBatch("net.ixsaza.informant.data", ops);
            } catch (Exception e) {
                Log.e("PIA3", "", e);
            }
            
            ModelNote.resetAttachments();
            
		}
			
		// The sync runs even when the insert returned no id.
		Sync.triggerSync(this, "account_type!=0");
		
		return true;
	}
}
