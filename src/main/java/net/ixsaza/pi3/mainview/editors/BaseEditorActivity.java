/*
 * Runs a scrolling edit form for one ParcelableEntity, an event or a task, whose field views come
 * from a BaseEditorAdapter that subclasses build in initAdapter. The Done button and the save
 * prompt on Back both lead to saveAndClose, then verify, then continueSaveAndClose, which calls
 * doSave and setOkResult and, if doSave returns true, finish. The entity being edited lives in
 * mAdapter; mInitialEntity holds the starting copy, and the two are compared on Back and written
 * to the instance state together. Shared helpers turn location and attachment sub-values into
 * ContentProviderOperation batches, list calendars, create and apply templates, attach contacts as
 * vCards, and copy fields between task and event entities.
 */
package net.ixsaza.pi3.mainview.editors;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.google.vcard.VCardComposer;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.editors.events.EventEditorActivity;
import net.ixsaza.pi3.mainview.editors.events.EventEditorAdapter;
import net.ixsaza.pi3.mainview.editors.tasks.TaskEditorActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Subclasses must build mAdapter through initAdapter before anything reads it. isNew,
 * onBackPressed, onSaveInstanceState and saveAndClose all use it without a null check.
 */
public abstract class BaseEditorActivity extends ActionBarListActivity {

	/**
	 * Starting copy of the entity. When it equals the adapter's current entity, Back closes with
	 * RESULT_CANCELED and does not ask about saving.
	 */
	protected ParcelableEntity mInitialEntity;
	protected BaseEditorAdapter mAdapter;
		
	/**
	 * Empty hook for subclasses; nothing here calls it.
	 */
	protected void initMenu() {
	}

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset for each new instance so that continueSaveAndClose can run once.
		mSaveStarted = false;
		mScroller = new ScrollView(this);
		mParent = new LinearLayout(this);
		mParent.setOrientation(LinearLayout.VERTICAL);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Puts the scroller below the view with id 10000 and stretches it to the bottom of the
        // container.
        layoutParams.addRule(RelativeLayout.BELOW, 10000);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mScroller.setLayoutParams(layoutParams);
        mScroller.setBackgroundColor(ThemePrefs.getInstance(this).getColor(1));
        
        mParent.setBackgroundColor(Color.TRANSPARENT);
        
        mContainer.addView(mScroller);
        mScroller.addView(mParent);
        
        // The inherited list view is hidden, and the fields are shown as plain views inside the
        // scroller.
        mListView.setVisibility(View.GONE);
        
        mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}));
        
        ActionBarEx.BarButton button = mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new OnClickListener() {
			public void onClick(View v) {
				// The button is disabled only while saveAndClose runs. mSaveStarted is what blocks
				// a second save.
				v.setEnabled(false);
				saveAndClose();
				v.setEnabled(true);
			}
		});
		mActionBar.addButton(button);
		int landPadding = mActionBar.enableLandscapePadding(true);
		mActionBar.enableMenuLandscapePadding(true);
		// Horizontal padding is three times the landscape padding returned by the action bar, so
		// the fields line up with the buttons.
		mParent.setPadding(landPadding*3, 0, landPadding*3, 0);
	}
	
	protected boolean isNew() {
		// The entity counts as new when its values hold no "_id" or hold it as null.
		return mAdapter.getEntity().getEntityValues().get("_id") == null;
	}
	
	protected abstract void initAdapter(ParcelableEntity entity);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the field list editor: rebuild the adapter with the new field layout
		if (requestCode == 203) {
			initAdapter(mAdapter.getEntity());
			return;
		}
		// For other requests, the adapter sees only RESULT_OK results, while super is called in
		// every case.
		if (resultCode == RESULT_OK)
			mAdapter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so the listener is active only while the
		// activity is in the foreground.
		mContentView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Any exception from the removal is swallowed, so onPause always completes.
			mContentView.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onBackPressed() {
		if (mAdapter.getEntity().equals(mInitialEntity)) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setInverseBackgroundForced(true);
		dialog.setTitle(R.string.title_save_changes);
		dialog.setMessage(R.string.message_save_changes);
		
		dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
		    	setResult(Activity.RESULT_CANCELED);
		    	finish();
			}});
		dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg) {
				saveAndClose();
			}
		});
		// A null listener only dismisses the dialog, which leaves the user in the editor with the
		// edits intact.
		dialog.setNeutralButton(R.string.button_cancel, null);
		dialog.show();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones onRestoreInstanceState reads.
		outState.putParcelable("model", mAdapter.getEntity());
		outState.putParcelable("initialModel", mInitialEntity);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The adapter is rebuilt from the saved entity before super restores the view state.
		initAdapter((ParcelableEntity)savedInstanceState.getParcelable("model"));
		mInitialEntity = (ParcelableEntity)savedInstanceState.getParcelable("initialModel");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected void initViews() {
		initViews(false);
	}
	
	/**
	 * Removes and recreates every field view. Each getView call receives a null convertView, so no
	 * view is reused. When separator is true, a separator follows every field, including the last
	 * one.
	 */
	protected void initViews(boolean separator) {
		mParent.removeAllViews();
		int color = ThemePrefs.getInstance(this).getColor(3);
		for (int n=0; n<mAdapter.mFields.size(); n++) {			
			mParent.addView(mAdapter.getView(n, null, null));
			if (separator)
				mParent.addView(Utils.getSeparatorView(this, color, 1));
		}
	}
	
	protected void showEditListActivity(String[] fields) {
		Intent intent = new Intent(BaseEditorActivity.this, net.ixsaza.pi3.controls.activities.FieldListEditActivity.class);
		// Field names are joined with commas. The result comes back with request code 203, which
		// rebuilds the adapter.
		intent.putExtra("fields", TextUtils.join(",", fields));
		BaseEditorActivity.this.startActivityForResult(intent, 203);
	}
	
	protected abstract boolean doSave(ParcelableEntity entity);
	protected abstract int verify(ParcelableEntity entity);
	
	/**
	 * verify returns 0 to save at once, a positive string id for a blocking error, or a negated
	 * string id for a warning that needs a yes. For example, a return of -x shows message x with a
	 * yes/no prompt, and yes continues the save.
	 */
	protected void saveAndClose() {
		final ParcelableEntity entity = mAdapter.getEntity();
		int errorId = verify(entity);
		if (errorId == 0)
			continueSaveAndClose(entity);
		else if (errorId > 0)
			Utils.showOkDialog(this, R.string.title_cannot_save, errorId);
		else
			Utils.showYesNoDialog(this, R.string.title_confirm_save, -errorId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					continueSaveAndClose(entity);
				}
			});
	}
	
	/**
	 * Guard against a second save. Only onCreate resets it, so after a doSave that returns false,
	 * later save attempts do nothing.
	 */
	boolean mSaveStarted;
	
	protected void continueSaveAndClose(ParcelableEntity entity) {
		if (mSaveStarted)
			return;
		mSaveStarted = true;
		
		// doSave reports whether the activity should close. setOkResult runs in both cases.
		boolean finished = doSave(entity);
		
		setOkResult(entity);
			
		if (finished)
			finish();
	}
	
	/**
	 * Hook that subclasses can override to put data into the result.
	 */
	protected void setOkResult(ParcelableEntity entity) {
		setResult(Activity.RESULT_OK);
	}
	
	/**
	 * Returns calendars whose item_type equals type. The first sort key, "_sync_id IS NOT NULL",
	 * is 0 for rows without a sync id, so those rows come first; the second key is the name,
	 * case-insensitive. A non-empty owner is added to the label, giving for example "Work
	 * (owner)".
	 */
	public static ArrayList<ContentValues> loadCalendars(ContentResolver resolver, int type) {
		ArrayList<ContentValues> result = new ArrayList<ContentValues>();
		Cursor c = resolver.query(PIContract.PICalendars.CONTENT_URI, 
				new String[] { 
					"_id", 
					"calendar_displayName", 
					"calendar_color", 
					"owner_account",
				}, 
				"item_type"+"="+type, 
				null, 
				"_sync_id"+" IS NOT NULL, " + 
				"calendar_displayName" + " COLLATE NOCASE");	
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					BaseEditorAdapter.addToListColor(result, c.getLong(0), c.getString(1) + (TextUtils.isEmpty(c.getString(3)) ? "" : " ("+c.getString(3)+")"), c.getInt(2));
				} while (c.moveToNext());
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * Compares the locations stored for the parent with the entity's location sub-values. A stored
	 * row whose _id matches a value becomes an update without _id, and that value is removed from
	 * the list. Any other stored row is deleted. The values that remain are inserted. When
	 * deleteObsolete is true, every stored row is deleted and all values are inserted again.
	 */
	protected void saveLocations(ContentResolver resolver, ParcelableEntity entity, String parentId, int parentType,
			boolean deleteObsolete, ArrayList<ContentProviderOperation> ops) {
		
		ArrayList<ContentValues> values = entity.getSubValues(PIContract.PILocations.CONTENT_URI);
		
		Cursor c = resolver.query(PIContract.PILocations.CONTENT_URI, 
				new String[] { 
					"_id", 
				}, 
				"parent_type"+"="+parentType + " AND " + "parent_id"+"="+parentId, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long rowId = c.getLong(0);
					Uri uri = PIContract.PILocations.CONTENT_URI.buildUpon().appendPath(""+rowId).build();
					
					ContentValues cv = deleteObsolete ? null : Utils.cvGet(values, "_id", rowId);
					
					if (cv != null) {
						ContentValues cv2 = new ContentValues(cv);
						cv2.remove("_id");
						ops.add(ContentProviderOperation.newUpdate(uri).withValues(cv2).build());

						values.remove(cv);
					} else {
						ops.add(ContentProviderOperation.newDelete(uri).build());
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		
		for (ContentValues cv : values) {
			// The value is copied so that the parent columns are not written into the source
			// ContentValues.
			cv = new ContentValues(cv);
			cv.put("parent_type", parentType);
			cv.put("parent_id", parentId);
			
			ops.add(ContentProviderOperation.newInsert(PIContract.PILocations.CONTENT_URI).withValues(cv).build());
		}
	}
	
	/**
	 * Works like saveLocations, except that a stored attachment with a matching _id gets no
	 * operation and stays as it is. Unmatched rows are deleted, and the remaining values are
	 * inserted with the parent and account ids.
	 */
	public static void saveAttachments(ContentResolver resolver,  
			ArrayList<ContentValues> values, String parentId, int parentType,
			boolean deleteObsolete, long accountId, ArrayList<ContentProviderOperation> ops) {
		Cursor c = resolver.query(PIContract.PIAttachments.CONTENT_URI, 
				new String[] { 
					"_id"
				}, 
				"parent_type"+"="+parentType + " AND " + "parent_id"+"="+parentId, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long rowId = c.getLong(0);
					Uri uri = PIContract.PIAttachments.CONTENT_URI.buildUpon().appendPath(""+rowId).build();
					
					ContentValues cv = deleteObsolete ? null : Utils.cvGet(values, "_id", rowId);
					
					if (cv != null) {
						values.remove(cv);
					} else {
						ops.add(ContentProviderOperation.newDelete(uri).build());
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		
		for (ContentValues cv : values) {
			cv = new ContentValues(cv);
			cv.put("parent_type", parentType);
			cv.put("parent_id", parentId);
			cv.put("account_id", accountId);
			
			if (cv.containsKey("virtualContactVCard")) {
				// A contact row is created at once through the resolver, not in the batch, when no
				// contact_id is set yet or when all rows are being recreated. Its id is taken from
				// the last segment of the returned URI. The vCard key is then dropped, so it is
				// never written to the attachment row.
				if (!cv.containsKey("contact_id") || deleteObsolete) {
					ContentValues cvc = new ContentValues();
					cvc.put("vcard", cv.getAsString("virtualContactVCard"));
					cv.put("contact_id", resolver.insert(PIContract.PIContacts.CONTENT_URI, cvc).getLastPathSegment());
				}
				cv.remove("virtualContactVCard");
			}
			
			ops.add(ContentProviderOperation.newInsert(PIContract.PIAttachments.CONTENT_URI).withValues(cv).build());
		}
	}
	
	LinearLayout mParent;
	ScrollView mScroller;
	
	/**
	 * Lets subclasses close with RESULT_OK from a posted or deferred call.
	 */
	protected Runnable mOkCloseRunnable = new Runnable() {
		public void run() {
			setResult(Activity.RESULT_OK);
			finish();
		}
	};
	
	/**
	 * On every layout pass, compares the root view's height with the content view's height.
	 */
	ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		public void onGlobalLayout() {
			int heightDiff = mContentView.getRootView().getHeight() - mContentView.getHeight();
			if (heightDiff > 100)
				getCurrentFocus();
		}
	};
	
	/**
	 * A template needs a non-empty title. The entity is copied, ActionUtils.deleteIds strips its
	 * ids, and the title is stored as template_title. For tasks, the initial checklist list is
	 * emptied and rowId is removed from the checklist items. The copy is then saved through the
	 * subclass's doSave(temp, true).
	 */
	public void saveAsNewTemplate() {
		boolean isEvent = this instanceof EventEditorActivity;
    	ParcelableEntity entity = mAdapter.getEntity();
    	
    	String title = mAdapter.getEntity().getEntityValues().getAsString("title");
    	if (TextUtils.isEmpty(title))
    		Utils.showOkDialog(this, R.string.title_cannot_save, R.string.error_template_title_empty);
    	else
    	{
    		ParcelableEntity temp = new ParcelableEntity(entity);
			ActionUtils.deleteIds(temp);
			temp.getEntityValues().put("template_title", title);
			if (!isEvent) {
				temp.setSubValues(TaskEditorActivity.CHECKLIST_INITIAL_CONTENT_URI, new ArrayList<ContentValues>());
				for (ContentValues cv : temp.getSubValues(TaskEditorActivity.CHECKLIST_CONTENT_URI)) {
					cv.remove("rowId");
				}
			}
			
			// The loop walks a snapshot list, so sub-values added to temp inside the loop are not
			// visited.
			ArrayList <Entity.NamedContentValues> vals = new ArrayList <Entity.NamedContentValues> (temp.getSubValues());
			for (Entity.NamedContentValues v : vals) {
				if (v.uri.equals(PIOwnCalendarContract.Attendees.CONTENT_URI)) {
					temp.addSubValue(PIContract.PIAttendees.CONTENT_URI, v.values);
				} else
				if (v.uri.equals(PIOwnCalendarContract.Reminders.CONTENT_URI)) {
					ContentValues cv = new ContentValues();
					// Reminder minutes become relative seconds; for example, 15 minutes becomes
					// 900.
					cv.put("relative", v.values.getAsInteger("minutes")*60);
					temp.addSubValue(PIContract.PIReminders.CONTENT_URI, cv);
				}
			}
			
    		if (isEvent)
    			((EventEditorActivity)this).doSave(temp, true);
			else
    			((TaskEditorActivity)this).doSave(temp, true);

    		PopupEngine.showToast(mContentView, getString(R.string.toast_template_created), 1500);
    	}
	}
	
	/**
	 * Lists templates sorted by title, case-insensitive; for tasks, only rows with parentId=0 are
	 * listed. The selection callback uses the copied ids array rather than the cursor, which is
	 * closed right after the dialog is shown.
	 */
	public void applyTemplate() {
		final boolean isEvent = this instanceof EventEditorActivity;
		
    	Cursor c = getContentResolver().query(isEvent ? PIContract.PIEventTemplates.CONTENT_URI : PIContract.PITaskTemplates.CONTENT_URI, new String[]{"_id","template_title"}, 
				isEvent ? null : "parentId=0",
				null, "template_title"+" COLLATE NOCASE");
		if (c == null)
			return;
    
		if (c.moveToFirst()) {
			int count = c.getCount();
			
			CharSequence[] items = new CharSequence[count];
			int[] positions = new int[count];
			Drawable[] icons = new Drawable[count];
			final long[] ids = new long[count];
			
			Drawable icon = Utils.getColoredIcon(this, R.drawable.icon_template);
			
			int n = 0;
			do {
				ids[n] = c.getLong(0);
				items[n] = c.getString(1);
				// Positions are the identity mapping, so a selected item indexes ids directly.
				positions[n] = n;
				icons[n] = icon;
				n ++;
			} while (c.moveToNext());
			
			ListDialog.selectItem(this, R.string.title_select_template, R.string.message_select_template, items, icons, positions, new ListDialog.AlertConfigurator() {
					public void configureAlert(AlertDialog.Builder alert) {
						alert.setPositiveButton(R.string.button_manage, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(BaseEditorActivity.this, SettingsActivity.class);
								i.putExtra("page", 7);
								// Opens settings at page 7 with request code 100, which reaches
								// the adapter only as RESULT_OK.
								BaseEditorActivity.this.startActivityForResult(i, 100);
							}
						});
					}
				}, new ListDialog.OnItemSelected() {
	
					public void onItemSelected(int item) {
						applyTemplate(ids[item], isEvent, mAdapter.getEntity(), true);
					}					
			});					
		} else {
			Utils.showOkDialog(this, R.string.title_no_templates, R.string.message_no_templates);
		}
		c.close();
	}


	/**
	 * The composer is initialised with the contact only when READ_CONTACTS is granted. The vCard
	 * is stored as a type 0 attachment under virtualContactVCard, and saveAttachments later turns
	 * it into a contact row. The vCard string is also returned to the caller.
	 */
	public String attachContact(ParcelableEntity entity, long contactId, int parentType) {
		VCardComposer composer = new VCardComposer(this, -1073741823);
		if (hasPermission(new String[] { Manifest.permission.READ_CONTACTS }))
			composer.init(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ""+contactId), null, null, null);
		String vcard = composer.createOneEntry();
	
		ContentValues cv = new ContentValues();
		cv.put("virtualContactVCard", vcard);
		cv.put("type", 0);
		cv.put("parent_type", parentType);
		entity.addSubValue(PIContract.PIAttachments.CONTENT_URI, cv);
		
		return vcard;
	}

	/**
	 * Task templates are loaded with the task projection plus template_title. A null or empty
	 * template changes nothing. When refresh is true, events refresh the event adapter, while
	 * tasks set the checklist mode from task_type and rebuild the adapter.
	 */
	public void applyTemplate(long templateId, boolean isEvent, ParcelableEntity entity, boolean refresh) {
		ParcelableEntity template = isEvent ? 
				PIContractUtils.getEventTemplate(this, null, templateId) :
				PIContractUtils.getTaskTemplate(this, Utils.combine(new String[][] { TaskEditorActivity.PROJECTION, { "template_title" } }), templateId);
		
		if (template == null || template.getEntityValues().size() == 0)
			return;
		
		if (isEvent) {
			ActionEvent.applyTemplate(getContentResolver(), entity, template);
			if (refresh)
				((EventEditorAdapter)mAdapter).refreshEverything();		
		}
		else {
			ActionTask.applyTemplate(this, entity, template);
			if (refresh) {
				((TaskEditorActivity)this).mChecklistEdit = entity.getEntityValues().getAsInteger("task_type").intValue() == 
						1;
				initAdapter(mAdapter.getEntity());
			}
		}
	}
	
	/**
	 * Copies shared fields between a task and an event in the direction given by toEvent. The two
	 * arrays are matched by index, so note pairs with description; both arrays must keep the same
	 * length and order.
	 */
	public void applyEventTask(ParcelableEntity from, boolean toEvent, ParcelableEntity to) {
		// Task field names
		String[] fields = new String[] {
			"title",
			"note",
			"rrule",
		};
		
		// Matching event field names
		String[] fields2 = new String[] {
				"title",
				"description",
				"rrule",
			};		
		
		ContentValues cvFrom = from.getEntityValues();
		ContentValues cvTo = to.getEntityValues();
		
		for (int n=0; n<fields.length; n++) {
			String fieldFrom = toEvent ? fields[n] : fields2[n];
			String fieldTo = toEvent ? fields2[n] : fields[n];
			cvTo.put(fieldTo, cvFrom.getAsString(fieldFrom));
		}
		
		if (toEvent) {
			PICalendarContractUtils.saveEventIcon(to, cvFrom.getAsString("task_icon"));
			Integer taskColor = cvFrom.getAsInteger("task_color");
			if (taskColor != null)
				PICalendarContractUtils.saveEventColor(to, taskColor.intValue());
		} else {
			String iconColor = PICalendarContractUtils.loadEventIcon(from);
			int color = PICalendarContractUtils.loadEventColor(from);
			if (iconColor != null)
				cvTo.put("task_icon", iconColor);
			// A color of 0 counts as no color and is not copied.
			if (color != 0)
				cvTo.put("task_color", color);
		}
		
		if (toEvent) {
			// For all-day tasks, each non-zero date becomes a day start. The stored julian day
			// field is used in the default time zone when it is set; otherwise the julian day is
			// derived from the millisecond value.
			boolean allDay = ModelTask.drawAsAllDay(cvFrom);
			
			long start = 0;
			long end = 0;
			if (allDay) {			
				if (cvFrom.getAsLong("startDate") != 0) {
					int day = Utils.getCvInt(cvFrom, "startDay", 0);
					if (day != 0)
						start = UtilsDate.julianDayToDate(day, TimeZone.getDefault().getID());
					else
						start = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(cvFrom.getAsLong("startDate")));
				}
					
				if (cvFrom.getAsLong("endDate") != 0) {
					int day = Utils.getCvInt(cvFrom, "endDay", 0);
					if (day != 0)
						end = UtilsDate.julianDayToDate(day, TimeZone.getDefault().getID());
					else
						end = UtilsDate.julianDayToDate(UtilsDate.getJulianDay(cvFrom.getAsLong("endDate")));
				}
			} else {
				start = cvFrom.getAsLong("startDate");
				end = cvFrom.getAsLong("endDate");
			}
			
			// When only one bound is set, both take its value; for example, start 0 and end 5000
			// give 5000 for both. Only when both are 0 does start become now, truncated to the day
			// for all-day tasks.
			if (end == 0) end = start;
			if (start == 0) start = end;
			if (start == 0) {
				start = System.currentTimeMillis();
				if (allDay)
					start = UtilsDate.truncateDate(start);
			}
			// This block runs only when both bounds were 0.
			if (end == 0) {
				Prefs prefs = Prefs.getInstance(this);
				// The default is 1 day, or appEventDuration days if appEventAllDay is set. The end
				// is start plus duration minus 1 days, so a duration of 1 ends on the start day.
				if (allDay) {
					int duration = 1;
					if (prefs.getBoolean("appEventAllDay"))
						duration = prefs.getInt("appEventDuration");
					
					Time time = new Time();
					time.set(start);
					time.monthDay += duration - 1;
					end = time.normalize(true);
				} else {
					// The default is 30 minutes, or appEventDuration minutes if appEventAllDay is
					// off; for example, 45 minutes adds 2,700,000 ms.
					int duration = 30;
					if (!prefs.getBoolean("appEventAllDay"))
						duration = prefs.getInt("appEventDuration");
					
					end = start + duration*60*1000L;
				}
			}
			
			
			cvTo.put("allDay", allDay ? 1 : 0);
			cvTo.put("dtstart", start);
			if (end != 0)
				cvTo.put("dtend", end);
		} else {
			// A non-zero dtend is used as the end. Otherwise, the duration string is parsed, with
			// 1,800,000 ms (30 minutes) as the default. For all-day events one day is subtracted,
			// so a one-day duration becomes zero days.
			long start = cvFrom.getAsLong("dtstart");
			boolean allDay = cvFrom.getAsInteger("allDay") == 1;
			long end = 0;
			if (cvFrom.get("dtend") != null && cvFrom.getAsLong("dtend") != 0)
				end = cvFrom.getAsLong("dtend");
			else {
				String durationString = cvFrom.getAsString("duration");
				long durationL = 30*60*1000;
				if (!TextUtils.isEmpty(durationString)) {
					UtilsRRule.Duration duration = new UtilsRRule.Duration();
					duration.parse(durationString);
					if (allDay)
						duration.days --;
					durationL = duration.getMillis();
				}
				
				end = start + durationL;
			}

			cvTo.put("startDate", start);
			cvTo.put("endDate", end);
			// All-day items are marked as dates without a time on both ends.
			cvTo.put("startDateWithTime", allDay ? 0 : 1);
			cvTo.put("endDateWithTime", allDay ? 0 : 1);
		}

		
		
		if (toEvent) {
			// The tag_id of each task tag is passed to saveEventTags. In the other direction, the
			// event's tags are added as non-template task tags.
			ArrayList<ContentValues> taskTags = from.getSubValues(PIContract.PITasksTags.CONTENT_URI);
			ArrayList<Long> tags = new ArrayList<Long>();
			for (ContentValues cv : taskTags) {
				tags.add(cv.getAsLong("tag_id"));
			}
			
			PICalendarContractUtils.saveEventTags(getContentResolver(), to, tags);
		} else {
			long[] tagsL = PICalendarContractUtils.loadEventTagsAsLong(getContentResolver(), from);
			if (tagsL != null) {
				for (long tag : tagsL) {
					ContentValues cv = new ContentValues();
					cv.put("tag_id", tag);
					cv.put("is_template", 0);
					to.addSubValue(PIContract.PITasksTags.CONTENT_URI, cv);
				}
			}
		}

		// Copies type, seq and data_uri. A contact attachment with a contact id gets its vCard
		// read back under virtualContactVCard, so saveAttachments creates a separate contact row
		// for the target.
		ArrayList<ContentValues> attaches = from.getSubValues(PIContract.PIAttachments.CONTENT_URI);
		for (ContentValues cvSrc : attaches) {
			ContentValues cv = new ContentValues();
			int type = cvSrc.getAsInteger("type");
			cv.put("type", type);
			if (type == 0) {
				String id = cvSrc.getAsString("contact_id");
				if (!TextUtils.isEmpty(id))
					cv.put("virtualContactVCard", PIContractUtils.getContact(this, Long.parseLong(id)).getEntityValues().getAsString("vcard"));
			}
			cv.put("seq", cvSrc.getAsInteger("seq"));
			cv.put("data_uri", cvSrc.getAsString("data_uri"));
			to.addSubValue(PIContract.PIAttachments.CONTENT_URI, cv);
		}
	}
}
