/*
 * Shows a list of pending task or event alarms, and chooses which kind from whether the activity
 * URI starts with the task-alerts content URI. restoreFromBundle takes the alert ids and, if
 * present, the loaded models from intent extras or saved state; it also rebuilds the action bar
 * and the adapter, while reloadData reloads the models from the ids. While resumed, content
 * observers and a data-changed broadcast receiver trigger reloads, and the observer's reloads are
 * debounced through handler messages. Dismiss and snooze update alert rows through the content
 * resolver and refresh the notification. They then drop the item from the in-memory lists and
 * finish the activity once its list is empty.
 */
package net.ixsaza.pi3.alerts;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarListActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.listitems.EventLargeListItem;
import net.ixsaza.pi3.mainview.listitems.TaskListItem;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.calendar.CalendarDatabaseHelper;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * Alert activity listing pending event or task alarms.
 */
public class AlertActivity extends ActionBarListActivity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	// Name of the "dismiss all alarms" action.
	protected static final String DISMISS_ALARM_ACTION = "delete";

	// Context-menu codes
	protected static final int MENU_DISMISS_ALL = 10000;
	protected static final int MENU_COMPLETE_ALL = 10001;
	protected static final int MENU_SNOOZE_ALL = 10002;
	protected static final int MENU_CUSTOM_SNOOZE_ALL = 10004;

	protected static final int MENU_DISMISS = 10005;
	protected static final int MENU_SNOOZE = 10006;
	/**
	 * Per-item codes live only in the long-press menu's listener, while the bulk codes are
	 * dispatched by the action bar listener, so the two sets are never switched on together.
	 */
	protected static final int MENU_CUSTOM_SNOOZE = 10003;

	/**
	 * The long-press menu uses 0 as the action of its separator entry, so none of these codes may
	 * be 0.
	 */
	protected static final int MENU_EDIT = 7004;
	protected static final int MENU_DELETE = 7005;
	protected static final int MENU_MARK_COMPLETED = 7012;

	/**
	 * Posted to mBroadcastHandler; handling it reloads the models and refreshes the adapter.
	 */
	public static final int UPDATE_BROADCAST_MSG = 1;

	/**
	 * The no-argument Handler binds to the thread that constructs the activity, so reloads and
	 * adapter notifications it runs happen on that thread.
	 */
	private final Handler mBroadcastHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            if (msg.what == UPDATE_BROADCAST_MSG) {
                reloadData();
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            }
        }
    };
	
	// Last touch coordinates
	Point mLastCoordinates;
	
	/**
	 * Null until restoreFromBundle runs, which is why reload paths check it before notifying.
	 */
	AlertListAdapter mAdapter;
	
	/**
	 * Decides task or event mode through isTask; it comes from the intent data and may be
	 * overridden by a uri entry in extras or saved state.
	 */
	Uri mUri;
	/**
	 * Alert ids in display order: task ids as decimal strings in task mode, and instance unique
	 * ids in event mode. The remove methods delete entries from here by those exact strings.
	 */
	ArrayList<String> mIds;
	/**
	 * Only the list matching the current mode is filled and read; the other stays as it was.
	 */
	ArrayList<ModelInstance> mEventModels;
	ArrayList<ModelTask> mTaskModels;
	Drawable mMenuDrawable;
	
	ThemePrefs mTheme;
	
	/**
	 * Schedules a reload of the alert list when observed content changes.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Discard previous messages
            if (mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG)) {
                mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
            }

            // Send the update message
            Message message = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
            mBroadcastHandler.sendMessageDelayed(message, 350);
		}
    };
    
    /**
     * Unlike the observer path, this receiver reloads immediately with no debounce.
     */
    BroadcastReceiver mPIDataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reload
			reloadData();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
		}
	};
	
	boolean isTask() {
		return isTask(mUri);
	}
	
	public static boolean isTask(Uri uri) {
		// A prefix match, so a task-alerts URI with extra path segments still counts as task mode,
		// while a null URI counts as event mode.
		return uri != null && uri.toString().startsWith(PIContract.PITaskAlerts.CONTENT_URI.toString());
	}
	
	//
	// Activity implementation
	//
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTheme = ThemePrefs.getInstance(this);
		
		// Try getting activity parameters
		if (savedInstanceState == null) {
			// On a fresh start the intent supplies both the URI and the initial state. After
			// recreation, onRestoreInstanceState restores them from the saved bundle instead.
			mUri = getIntent().getData();
		}
		
		// Initialize the activity state from the intent extras
		if (savedInstanceState == null) restoreFromBundle(getIntent().getExtras());
	}
	
	// Handle a new intent delivered to the running activity
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		
		// A new intent replaces the URI and the list only when it carries extras; otherwise the
		// current list is kept.
		if (intent.getExtras() != null) {
			mUri = intent.getData();
			restoreFromBundle(intent.getExtras());
		}
	}
	
	@Override
	protected ListView createListView() {
		return new ListView(this) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				// Records every touch before the children see it, so the long-press menu can open
				// at the point the user pressed.
				mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());
				return super.onInterceptTouchEvent(ev);
			}
		};
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restore the activity state using saved bundle
		restoreFromBundle(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Uses the same keys that restoreFromBundle reads, so a recreated activity gets its models
		// back from the bundle without reloading them.
		outState.putStringArrayList("list", mIds);
		if (isTask()) {
			outState.putParcelableArrayList("models", mTaskModels);
		}
		else {
			outState.putParcelableArrayList("models", mEventModels);
		}
		outState.putParcelable("uri", mUri);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ContentResolver cr = getContentResolver();
		// Observers are registered in onResume and removed in onPause. The platform calendar and
		// contacts URIs are watched only when the matching read permission is held.
		cr.registerContentObserver(PIOwnCalendarContract.Events.CONTENT_URI, true, mObserver);
		if (hasPermission(new String[] { "android.permission.READ_CALENDAR" })) {
            cr.registerContentObserver(PIOwnCalendarContract.Events.ANDROID_CONTENT_URI, true, mObserver);
        }
		if (hasPermission(new String[] { "android.permission.READ_CONTACTS" })) {
            cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
        }
		
		// Observer for PI data changes
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(mPIDataChangeReceiver, new IntentFilter("net.ixsaza.informant.provider.ACTION_DATA_CHANGED"), RECEIVER_NOT_EXPORTED);
		else
		registerReceiver(mPIDataChangeReceiver, new IntentFilter("net.ixsaza.informant.provider.ACTION_DATA_CHANGED"));
		
		// Reloading on every resume picks up changes made while paused. Any exception here is
		// swallowed, leaving the previous list on screen.
		try {
			reloadData();
	        if (mAdapter != null) mAdapter.notifyDataSetChanged();
		}
		catch (Exception e) {}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Unregister the observer
		ContentResolver cr = getContentResolver();
		// Each unregister sits in its own try block, so a failure in the first still lets the
		// receiver be removed. Unregistering mObserver once drops all three of its registrations.
		try {
            cr.unregisterContentObserver(mObserver);
        }
		catch (Exception e) {
			Log.e("PIA3", "", e);
		}
		try {
		    unregisterReceiver(mPIDataChangeReceiver);
		}
		catch (Exception e) {
			Log.e("PIA3", "", e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Update notification
		AlertService.updateAlertNotification(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Handle the action bar menu.
	 */
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int id) {
				switch (id) {
				// Dismiss all
				case MENU_COMPLETE_ALL:
				// Complete all falls through to dismiss all: both broadcast the dismiss action for
				// the whole URI, and complete all also marks every loaded task complete before the
				// activity finishes.
				case MENU_DISMISS_ALL:
				// Schedule dismiss
				{
					Intent intent = new Intent();
					intent.setClass(AlertActivity.this, AlertReceiver.class);
					intent.setAction(DISMISS_ALARM_ACTION);
					intent.setData(mUri);
					sendBroadcast(intent);
					
					if (isTask() && id == MENU_COMPLETE_ALL) {
						for (ModelTask model : mTaskModels) {
							ActionTask.complete(AlertActivity.this, model);
						}
					}
					
					finish();
					break;
				}
				
				case MENU_SNOOZE_ALL: {
					Intent intent = new Intent();
					intent.setClass(AlertActivity.this, AlertReceiver.class);
					intent.setAction("snooze");
					intent.setData(mUri);
					// Request snooze delay
					intent.putExtra("value", Prefs.getInstance(AlertActivity.this).getInt(
							"alarmDefaultSnooze"));
					sendBroadcast(intent);
					finish();
					break;
				}
				
				// Snooze for custom time
				case MENU_CUSTOM_SNOOZE_ALL: {
					// The selector hands back the chosen entry of Prefs.ALARM_SNOOZE as the
					// cookie, and the broadcast is built from that value only after the user picks
					// an entry.
					showSnoozeSelector(new Utils.CookieRunnable() {
						public void run() {
							int snoozeDelay = (Integer) mCookie;
							
							// Schedule snooze with the selected time
							Intent intent = new Intent();
							intent.setClass(AlertActivity.this, AlertReceiver.class);
							intent.setAction("snooze");
				            intent.setData(mUri);
				            // Request snooze delay
				            intent.putExtra("value", snoozeDelay);
				            sendBroadcast(intent);
				            finish();
						}
					});
					break;
				}}
			}
		};
	}
	
	/**
	 * Safe to call repeatedly: the action bar is cleared and rebuilt, and a new adapter replaces
	 * the old one each time. Task mode adds the complete-all entry to the menu.
	 */
	private void restoreFromBundle(Bundle state) {
		// Try retrieving activity uri
		if (state.containsKey("uri")) {
			mUri = (Uri) state.getParcelable("uri");
		}
		
		// Create action bar
		mActionBar.clear();
		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// isTask reads mUri, so the URI must be restored above before the title and the menu are
		// chosen.
		mActionBar.addTitleButton(isTask() ? R.string.title_task_alarms : R.string.title_event_alarms);
		
		if (isTask()) {
			mActionBar.setMenu(
					new int[] { R.string.menu_dismiss_all, R.string.menu_complete_all, R.string.menu_snooze_all, R.string.menu_custom_snooze_all },
					new int[] { MENU_DISMISS_ALL, MENU_COMPLETE_ALL, MENU_SNOOZE_ALL, MENU_CUSTOM_SNOOZE_ALL }
			);
		}
		else {
			mActionBar.setMenu(
					new int[] { R.string.menu_dismiss_all, R.string.menu_snooze_all, R.string.menu_custom_snooze_all },
					new int[] { MENU_DISMISS_ALL, MENU_SNOOZE_ALL, MENU_CUSTOM_SNOOZE_ALL }
			);
		}
		
		// Collect the list of alarms from the bundle
		mIds = state.getStringArrayList("list");
		// Models saved in the bundle are reused as they are; otherwise reloadData loads them from
		// the mIds that were just read.
		if (state.containsKey("models")) {
			if (isTask()) {
				mTaskModels = state.getParcelableArrayList("models");
			}
			else {
				mEventModels = state.getParcelableArrayList("models");
			}
		}
		else {
			reloadData();
		}
		
		// Uses three times the padding unit returned by the action bar for both horizontal sides.
		int padding = 3 * mActionBar.enableLandscapePadding(true);
		mContainer.setPadding(padding, 0, padding, 0);
		
		// Create list adapter
		mAdapter = new AlertListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}

	// Reload model data
	public void reloadData() {
		// A new list replaces the field rather than clearing the old one. The adapter reads the
		// field on every call, so it sees the new list after notifyDataSetChanged.
		if (isTask()) {
			ArrayList<ModelTask> models = mTaskModels = new ArrayList<ModelTask>();
			ModelTask.loadTasks(this, models, mIds);
		}
		else {
			ArrayList<ModelInstance> models = mEventModels = new ArrayList<ModelInstance>();
			ModelInstance.loadInstances(this, models, mIds);
		}
	}
	
	private class AlertListAdapter extends BaseAdapter {
		
		LayoutInflater mLayoutInflater;
		public AlertListAdapter() {
			mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// Reads whichever list matches the current mode on each call, so the count and the
			// items follow mode and reload changes.
			return isTask() ? mTaskModels.size() : mEventModels.size(); 
		}

		public Object getItem(int i) {
			return isTask() ? mTaskModels.get(i) : mEventModels.get(i);
		}

		public long getItemId(int i) {
			// Uses the position as the id, so ids are not stable across reloads.
			return i;
		}

		public View getView(int i, View view, ViewGroup parent) {
			if (isTask()) {
				// Recycles the convertView when one is given. The cast relies on the list holding
				// only one view type, which holds because the mode is fixed per list.
				TaskListItem result = (TaskListItem) view;
				if (result == null) {
					result = (TaskListItem) mLayoutInflater.inflate(R.layout.list_item_task, null);
					result.init(Prefs.getInstance(AlertActivity.this).applySize("fontDayListP", 1.0F));
				}
				result.setTask((ModelTask) getItem(i), 0, mTheme.getColor(1), 2, true, null, null);
				return result;
			}
			else {
				EventLargeListItem result = (EventLargeListItem) view;
				if (result == null) {
					result = (EventLargeListItem) mLayoutInflater.inflate(R.layout.list_item_event_large, null);
					result.init(Prefs.getInstance(AlertActivity.this).applySize("fontDayListP", 1.0F));
				}
				result.setEvent((ModelInstance) getItem(i), 0, mTheme.getColor(1));
				return result;
			}
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismisses the clicked alarm, then opens the item with ACTION_VIEW and finishes. For
		// events, the occurrence's begin and end times are added as calendar extras.
		BaseModel event = (BaseModel) mAdapter.getItem(position);
		
		Intent intent = new Intent();
		intent.setData(Uri.parse("content://net.ixsaza.informant/" + (isTask() ? "tasks" : "events") + "/" + event.mId));
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		if (!isTask()) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartMillis());
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ((ModelInstance) event).getEndMillis());
		}
		
		// Dismiss this alert
		if (isTask()) {
			dismissTaskAlarm(((ModelTask) event).mId);
		}
		else {
			dismissEventAlarm(((ModelInstance) event).getUniqueId());
		}
		
		// Start next activity
		startActivity(intent);
		
		finish();
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Get the clicked item
		final ModelTask task = isTask() ? (ModelTask) mAdapter.getItem(position) : null;
		final ModelInstance instance = !isTask() ? (ModelInstance) mAdapter.getItem(position) : null;
				
		ArrayList<CharSequence> menu = new ArrayList<CharSequence>();
		ArrayList<Integer> actions = new ArrayList<Integer>();
		
		menu.add(getString(R.string.menu_dismiss));
		actions.add(MENU_DISMISS);
		menu.add(getString(R.string.menu_snooze));
		actions.add(MENU_SNOOZE);
		menu.add(getString(R.string.menu_custom_snooze));
		actions.add(MENU_CUSTOM_SNOOZE);
		
		menu.add(getString(R.string.menu_edit));
		actions.add(MENU_EDIT);
		menu.add(getString(R.string.menu_delete));
		actions.add(MENU_DELETE);
		
		if (isTask() && !task.isCompleted()) {
			// The "-" entry paired with action 0 acts as a separator, and it and the complete
			// entry appear only for tasks not yet completed.
			menu.add("-");
			actions.add(0);
			menu.add(getString(R.string.menu_mark_completed));
			actions.add(MENU_MARK_COMPLETED);
		}
		
		CharSequence title = isTask() ? task.getTitle() : instance.getTitle();
		
		// Adjusts the recorded touch point for the popup wrapper so the menu opens near where the
		// user pressed.
		Utils.translateCoordinates(mLastCoordinates, view, AlertActivity.this.getPopupWrapper());
		
		// Show the menu
		PopupEngine.showPopupMenu(AlertActivity.this.getPopupWrapper(), title,
				Utils.toArrayCS(menu),
				Utils.toArrayInt(actions),
				mLastCoordinates,
				PopupEngine.MenuDirection.UP_LEFT,
				new PopupEngine.BasicMenuListener() {
					@Override
					public void itemSelected(int id) {
						switch (id) {
						case MENU_DISMISS: {
							if (isTask()) {
								dismissTaskAlarm(task.mId);
							}
							else {
								dismissEventAlarm(instance.getUniqueId());
							}
							break;
						}
						
						case MENU_SNOOZE:
						{
							if (isTask()) {
								snoozeTaskAlarm(task.mId, Prefs.getInstance(AlertActivity.this).getInt("alarmDefaultSnooze"));
							}
							else {
								snoozeEventAlarm(instance.getUniqueId(), Prefs.getInstance(AlertActivity.this).getInt("alarmDefaultSnooze"));
							}
							break;
						}
						
						case MENU_CUSTOM_SNOOZE: {
							showSnoozeSelector(new Utils.CookieRunnable() {
								public void run() {
									int snoozeDelay = (Integer) mCookie;
									
									if (isTask()) {
										snoozeTaskAlarm(task.mId, snoozeDelay);
									}
									else {
										snoozeEventAlarm(instance.getUniqueId(), snoozeDelay);
									}
								}
							});
							break;
						}
						
						case MENU_EDIT: {
							Intent intent = new Intent();
							
							// Create a data URI
							Uri uri = Uri.parse(
									isTask() ? "content://net.ixsaza.informant/tasks/" + task.mId : 
										       "content://net.ixsaza.informant/events/" + instance.mId);
										
							if (!isTask()) {
								intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, instance.startMillis);
								intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, instance.endMillis);
							}
							
							intent.setData(uri);
							intent.setAction(Intent.ACTION_EDIT);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							finish();
							break;
						}
						
						// Completes the task first, then dismisses its alarm, which also removes
						// it from the list and may finish the activity.
						case MENU_MARK_COMPLETED: {
							if (isTask()) {
								ActionTask.complete(AlertActivity.this, task);
								dismissTaskAlarm(task.mId);
							}
							break;
						}
						
						// Starts the delete with its undo toast, then dismisses the alarm so the
						// row leaves the list right away.
						case MENU_DELETE: {
							if (isTask()) {
								ActionTask.delete(AlertActivity.this.getPopupWrapper(), task, null);
								dismissTaskAlarm(task.mId);
							}
							else {
								ActionEvent.delete(AlertActivity.this.getPopupWrapper(), instance, null);
								dismissEventAlarm(instance.getUniqueId());
							}
							
							break;
						}
						}
					}
				}
			);
		
		return true;
	}
	
	protected void showSnoozeSelector(final Utils.CookieRunnable onSelect) {
		// The dialog shows each Prefs.ALARM_SNOOZE entry, in minutes, as a formatted interval,
		// with nothing preselected (-1). For example, an entry of 10 is formatted from 600000 ms.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setInverseBackgroundForced(true);
    	
    	builder.setTitle(R.string.title_value_selector);
    	
    	CharSequence[] items = new CharSequence[Prefs.ALARM_SNOOZE.length];
    	for (int i = 0; i < Prefs.ALARM_SNOOZE.length; i++) {
    		items[i] = UtilsDate.formatInterval(this, Prefs.ALARM_SNOOZE[i] * 60000L, false);
    	}
    	
    	builder.setSingleChoiceItems(items,
	        -1,
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int value) {
	            	// Sets the minutes as the cookie before running the callback, so the
	            	// callback's cast to Integer sees the chosen value; the dialog closes
	            	// afterwards.
	            	onSelect.setCookie(Prefs.ALARM_SNOOZE[value]);
	            	onSelect.run();
	                dialog.dismiss();
	            }
	        }
	    );
    	
    	builder.show();
	}
	
	/**
	 * Sets state 2 on every alert row of the task, refreshes the notification, then removes the
	 * task from the list, which finishes the activity if it was the last one.
	 */
	protected void dismissTaskAlarm(long taskId) {
		String where = "task_id=" + taskId;
		ContentResolver resolver = getContentResolver();
        ContentValues dismissValues = new ContentValues();
        dismissValues.put("state", 2);
        resolver.update(PIContract.PITaskAlerts.CONTENT_URI, dismissValues, where, null);
        AlertService.updateAlertNotification(this);
		removeTaskAlarm(taskId);
	}
	
	protected void dismissEventAlarm(String instanceId) {
		// The unique id is split into the event id and the occurrence begin, so the where clause
		// matches only that occurrence's alert rows.
		long id = Long.valueOf(ModelInstance.idFromUnique(instanceId));
		String where = "event_id=" + id + " AND " +
			"begin=" + ModelInstance.beginFromUnique(instanceId); 
		ContentResolver resolver = getContentResolver();
        ContentValues dismissValues = new ContentValues();
        dismissValues.put("state", 2);
        // Ids at or above CalendarDatabaseHelper.MIN_ID are routed to PIOwnCalendarContract's
        // alert table, and lower ids to the platform CalendarContract alerts.
        if (id >= CalendarDatabaseHelper.MIN_ID) {
            resolver.update(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, dismissValues, where, null);
        }
        else {
            resolver.update(CalendarContract.CalendarAlerts.CONTENT_URI, dismissValues, where, null);
        }
        AlertService.updateAlertNotification(this);
		removeEventAlarm(instanceId);
	}
	
	protected void snoozeTaskAlarm(long taskId, int snoozeDelay) {
		String where = "task_id=" + taskId;
		// The delay is in minutes and the 60000L factor keeps the math in long. For example, a
		// delay of 10 gives now + 600000 ms.
		long snoozeTime = System.currentTimeMillis() + snoozeDelay * 60000L;
		ContentResolver resolver = getContentResolver();
        ContentValues snoozeValues = new ContentValues();
        // Resets the state to 0 and moves the alarm time to the snooze time, then schedules an
        // AlarmManager wake-up for that time.
        snoozeValues.put("state", 0);
        snoozeValues.put("alarm_time", snoozeTime);
        resolver.update(PIContract.PITaskAlerts.CONTENT_URI, snoozeValues, where, null);
        
        PIContract.PITaskAlerts.scheduleAlarm(this, (AlarmManager) getSystemService(Context.ALARM_SERVICE), snoozeTime);
        AlertService.updateAlertNotification(this);
		removeTaskAlarm(taskId);
	}
	
	protected void snoozeEventAlarm(String instanceId, int snoozeDelay) {
		long id = Long.valueOf(ModelInstance.idFromUnique(instanceId));
		String where = "event_id=" + id + " AND " +
			"begin=" + ModelInstance.beginFromUnique(instanceId); 

		long snoozeTime = System.currentTimeMillis() + snoozeDelay * 60000L;
		ContentResolver resolver = getContentResolver();
        // A failing update is ignored, and the alarm is still scheduled and the item still removed
        // from the list.
        try {
            ContentValues snoozeValues = new ContentValues();
            snoozeValues.put("state", 0);
            snoozeValues.put("alarmTime", snoozeTime);
            if (id >= CalendarDatabaseHelper.MIN_ID) {
                resolver.update(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, snoozeValues, where, null);
            }
            else {
                resolver.update(CalendarContract.CalendarAlerts.CONTENT_URI, snoozeValues, where, null);
            }
        } catch (Exception e) {}
        
        PIOwnCalendarContract.CalendarAlerts.scheduleAlarm(this, (AlarmManager) getSystemService(Context.ALARM_SERVICE), snoozeTime);
        AlertService.updateAlertNotification(this);
		removeEventAlarm(instanceId);
	}
	
	protected void removeTaskAlarm(long taskId) {
		// Removes the id string and the first model with a matching id. The break after remove
		// stops the for-each loop before it can advance over the modified list.
		mIds.remove(String.valueOf(taskId));
		
		for (ModelTask model : mTaskModels) {
			if (model.mId == taskId) {
				mTaskModels.remove(model);
				break;
			}
		}
		
		// An empty list closes the activity; otherwise the adapter is told to redraw.
		if (mTaskModels.size() == 0) {
			finish();
		}
		else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	protected void removeEventAlarm(String instanceId) {
		mIds.remove(instanceId);
		// Matches by unique id string equality and stops at the first hit, like the task variant,
		// then finishes the activity once nothing is left.
		for (ModelInstance instance : mEventModels) {
			if (instance.getUniqueId().equals(instanceId)) {
				mEventModels.remove(instance);
				break;
			}
		}
		if (mEventModels.size() == 0) {
			finish();
		}
		else {
			mAdapter.notifyDataSetChanged();
		}
	}
}
