package net.ixsaza.pi3;

import android.content.ComponentName;
import android.content.Context;
import android.text.format.Time;
import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Routes EventType bit-flag events to registered handlers keyed by view id. Handler masks and
 * event types are ANDed, so one handler may take several types.
 */
public class CalendarController {

	/*---- Event Types ----*/
	public interface EventType {
		/* Create/replace an event */
		public static final long CREATE_EVENT = 1 << 0;

		/* View the event details of an event */
		public static final long VIEW_EVENT = 1 << 1;

		/* View the detail view of Calendar (all events of a period) */
		public static final long VIEW_EVENT_DETAILS = 1 << 2;

		/* Edit an event */
		public static final long EDIT_EVENT = 1 << 3;

		/* Delete the event */
		public static final long DELETE_EVENT = 1 << 4;

		/* Go to certain time **/
		public static final long GO_TO = 1 << 5;

		/* Launch preferences or settings */
		public static final long LAUNCH_SETTINGS = 1 << 6;

		/* Underlying data has changed */
		public static final long DATA_CHANGED = 1 << 7;

		/* Run a search */
		public static final long SEARCH = 1 << 8;

		/* User action making a call to be made to return to "USER_HOME" */
		public static final long USER_HOME = 1 << 9;

		/* Update the displayed title; carries date flags in extraLong */
		public static final long UPDATE_TITLE = 1 << 10;

		/*
		 * User has edited the current calendars via simple selector or other
		 * editor
		 */
		public static final long LAUNCH_SELECT_VISIBLE_CALENDARS = 1 << 11;

		/* Refresh the display */
		public static final long REFRESH_DISPLAY = 1 << 12;
	};

	/*---- Types of views ----*/

	// view
	public static final int HANDLER_MAIN_ACTIVITY = 0;
	public static final int HANDLER_AGENDA_LIST_ADAPTER = 1;
	public static final int HANDLER_CALENDAR_LIST_ADAPTER = 2;
	public static final int HANDLER_INSTANCE_PREVIEW_ADAPTER = 3;
	public static final int HANDLER_MONTH_LIST_VIEW = 4;
	public static final int HANDLER_MAIN_VIEW_MONTH = 5;
	public static final int HANDLER_MAIN_VIEW_XDAY = 6;
	public static final int HANDLER_TASK_FILTER_ADAPTER = 7;
	public static final int HANDLER_TASK_LIST_ADAPTER = 8;
	public static final int HANDLER_TASK_PREVIEW_ADAPTER = 9;
	public static final int HANDLER_NOTE_FILTER_ADAPTER = 10;
	public static final int HANDLER_NOTE_LIST_ADAPTER = 11;
	public static final int HANDLER_NOTE_PREVIEW_ADAPTER = 12;
	public static final int HANDLER_CONTACT_FILTER_ADAPTER = 13;
	public static final int HANDLER_CONTACT_LIST_ADAPTER = 14;
	public static final int HANDLER_CONTACT_PREVIEW_ADAPTER = 15;
	public static final int HANDLER_SELECTOR_LIST_VIEW = 21;

	// Calendar bounds
	public static final int MIN_CALENDAR_WEEK = -3548;
	public static final int MAX_CALENDAR_WEEK = 3548;

	public static final int MIN_CALENDAR_YEAR = 1902;
	public static final int MAX_CALENDAR_YEAR = 2038;

	/**
	 * Months counted from 1970: (1902 - 1970) * 12 = -816 and (2038 - 1970) * 12 = 816.
	 */
	public static final int MIN_CALENDAR_MONTH = (MIN_CALENDAR_YEAR - 1970) * 12;
	public static final int MAX_CALENDAR_MONTH = (MAX_CALENDAR_YEAR - 1970) * 12;

	public static final int MIN_JD = 2415750;
	public static final int MAX_JD = 2465424;

	public static class EventInfo {
		public long eventType; // one of the EventType
		public long id; // event id

		public Time startTime; // start of a range of time.
		public Time endTime; // end of a range of time.

		public Time selectedTime; // Selected time

		// Extra data
		public String query;
		public ComponentName componentName;
		public int viewType;
		public int x;
		public int y;
		public long extraLong;
	}

	public interface EventHandler {
		public void handleEvent(EventInfo event);

		public long getSupportedEventTypes();
	}

	// This is currently a singleton per application
	Context mContext;

	/**
	 * Weak keys let an entry go once its context is no longer referenced elsewhere.
	 */
	private static WeakHashMap<Context, CalendarController> instances = new WeakHashMap<Context, CalendarController>();

	private LinkedHashMap<Integer, EventHandler> eventHandlers = new LinkedHashMap<Integer, EventHandler>(
			5);
	private LinkedList<Integer> mToBeRemovedEventHandlers = new LinkedList<Integer>();
	private LinkedHashMap<Integer, EventHandler> mToBeAddedEventHandlers = new LinkedHashMap<Integer, EventHandler>();
	private Pair<Integer, EventHandler> mFirstEventHandler;
	private volatile int mDispatchInProgressCounter = 0;

	private Time mTime = new Time();
	private long mDateFlags = 0;

	// Saves the id of the most recently launched event, or -1 if it had none
	private long mEventId;

	private Runnable mUpdateTimezone = new Runnable() {
		public void run() {
			mTime.switchTimezone(Time.getCurrentTimezone());
		}
	};

	/**
	 * The zone is set before setToNow so the current instant is read in the device zone.
	 */
	private CalendarController(Context context) {
		this.mContext = context.getApplicationContext();
		mUpdateTimezone.run();
		mTime.setToNow();
	}

	/**
	 * Keyed by the application context, so every caller in one app shares the same controller and
	 * handler set.
	 */
	public static CalendarController getInstance(Context context) {
		context = context.getApplicationContext();
		synchronized (instances) {
			CalendarController controller = instances.get(context);
			if (controller == null) {
				controller = new CalendarController(context);
				instances.put(context, controller);
			}
			return controller;
		}
	}

	/**
	 * Keys are application contexts, so only that context matches an entry here.
	 */
	public static void removeInstance(Context context) {
		instances.remove(context);
	}

	/**
	 * Adds or replaces an event handler. This uses a LinkedHashMap so that we
	 * can replace fragments based on the view id they are being expanded into.
	 * 
	 * @param view_id
	 *            The view id or placeholder for this handler
	 * @param eventHandler
	 *            Typically a fragment or activity that can handle events
	 */
	public void registerEventHandler(int view_id, EventHandler eventHandler) {
		// Handlers run while this lock is held and may register from inside handleEvent. Java
		// monitors are reentrant, so the counter is what queues such changes. Putting into
		// eventHandlers mid-iteration would throw ConcurrentModificationException.
		synchronized (this) {
			if (mDispatchInProgressCounter > 0) {
				mToBeAddedEventHandlers.put(view_id, eventHandler);
			} else {
				eventHandlers.put(view_id, eventHandler);
			}
		}
	}

	/**
	 * This handler gets each event before all others and is skipped in the main loop by view id.
	 */
	public void registerFirstEventHandler(int view_id, EventHandler eventHandler) {
		synchronized (this) {
			registerEventHandler(view_id, eventHandler);
			if (mDispatchInProgressCounter > 0) {
				mToBeAddedFirstEventHandler = new Pair<Integer, EventHandler>(view_id, eventHandler);
			} else {
				mFirstEventHandler = new Pair<Integer, EventHandler>(view_id, eventHandler);
			}
		}
	}

	public void deregisterEventHandler(Integer view_id) {
		synchronized (this) {
			if (mDispatchInProgressCounter > 0) {
				mToBeRemovedEventHandlers.add(view_id);
			} else {
				eventHandlers.remove(view_id);
				if (mFirstEventHandler != null && mFirstEventHandler.first == view_id) {
					mFirstEventHandler = null;
				}
			}
		}
	}

	public void deregisterAllEventHandlers() {
		synchronized (this) {
			if (mDispatchInProgressCounter > 0) {
				mToBeRemovedEventHandlers.addAll(eventHandlers.keySet());
			} else {
				eventHandlers.clear();
				mFirstEventHandler = null;
			}
		}
	}

	/**
	 * Sends a message to the set of handlers allowing them to respond to an
	 * event.
	 * 
	 * @param sender
	 *            object of the caller
	 * @param eventType
	 *            one of the event types above
	 */
	public void sendEvent(Object sender, long eventType) {
		EventInfo event = new EventInfo();
		event.eventType = eventType;
		sendEvent(sender, event);
	}

	/**
	 * Sends a message to the set of handlers allowing them to respond to an
	 * event.
	 * 
	 * @param sender
	 * @param event
	 */
	public void sendEvent(Object sender, EventInfo event) {
		// Events from a sender whose filter bits overlap the type are dropped before any
		// controller state changes.
		Long filteredTypes = filters.get(sender);
		if (filteredTypes != null && (filteredTypes.longValue() & event.eventType) != 0) {
			return;
		}

		long startMillis = 0;
		if (event.startTime != null) {
			startMillis = event.startTime.toMillis(false /* use isDst */);
		}

		// A selected time of 0 ms counts as unset. Otherwise the shared time is clamped into the
		// event range. Handlers then receive mTime itself, so changing it changes the controller's
		// time.
		if (event.selectedTime != null && event.selectedTime.toMillis(false) != 0) {
			mTime.set(event.selectedTime);
		} else {
			if (startMillis != 0) {
				// Make sure the current selected time is within the range. If
				// not, set it to the start.
				long currentMillis = mTime.toMillis(false /* use isDst */);

				// If current time is out of the range or the range is empty,
				// change current time
				if ((currentMillis < startMillis) || ((event.endTime != null) && (currentMillis > event.endTime
						.toMillis(false)))) {
					mTime.set(event.startTime);
				}
			}
			// Set event's selected time to last selected
			event.selectedTime = mTime;
		}

		// Remember the date flags that come with a title update
		if (event.eventType == EventType.UPDATE_TITLE) {
			mDateFlags = event.extraLong;
		}

		// A start of exactly 0 ms is treated as absent and replaced by the shared time object.
		if (startMillis == 0) {
			event.startTime = mTime;
		}

		// Store the eventId of the most recently launched event
		if ((event.eventType & (EventType.CREATE_EVENT | EventType.VIEW_EVENT_DETAILS | EventType.EDIT_EVENT)) != 0) {
			// Ids of zero or below are stored as -1.
			if (event.id > 0) {
				mEventId = event.id;
			} else {
				mEventId = -1;
			}
		}

		// Handlers are called while this lock is held.
		synchronized (this) {
			mDispatchInProgressCounter++;
			EventHandler firstHandler = null;
			if (mFirstEventHandler != null) {
				firstHandler = mFirstEventHandler.second;
				if (firstHandler != null
						&& (firstHandler.getSupportedEventTypes() & event.eventType) != 0
						&& !mToBeRemovedEventHandlers.contains(mFirstEventHandler.first)) {
					firstHandler.handleEvent(event);
				}
			}
			// LinkedHashMap iterates in first-insertion order. Re-registering an existing view id
			// replaces the handler but keeps its position.
			for (Map.Entry<Integer, EventHandler> handlerSet : eventHandlers.entrySet()) {
				Integer viewId = handlerSet.getKey();
				// Skip the firstHandler because it was already called
				if (mFirstEventHandler == null || viewId.intValue() != mFirstEventHandler.first.intValue()) {
					EventHandler eventHandler = handlerSet.getValue();
					if (eventHandler == null) {
						continue;
					}

					// Don't send to removed handlers
					if ((eventHandler.getSupportedEventTypes() & event.eventType) != 0
							&& !mToBeRemovedEventHandlers.contains(viewId)) {
						eventHandler.handleEvent(event);
					}
				}
			}
			mDispatchInProgressCounter--;
			// Queued changes apply only when the outermost dispatch ends. Removals run before
			// additions, so a handler added and then removed in one dispatch stays registered.
			if (mDispatchInProgressCounter == 0) {
				// Deregister removed handlers
				if (mToBeRemovedEventHandlers.size() > 0) {
					for (Integer zombie : mToBeRemovedEventHandlers) {
						eventHandlers.remove(zombie);
						if (mFirstEventHandler != null && zombie.equals(mFirstEventHandler.first)) {
							mFirstEventHandler = null;
						}
					}
					mToBeRemovedEventHandlers.clear();
				}
				// Add new handlers
				if (mToBeAddedFirstEventHandler != null) {
					mFirstEventHandler = mToBeAddedFirstEventHandler;
					mToBeAddedFirstEventHandler = null;
				}
				if (mToBeAddedEventHandlers.size() > 0) {
					for (Map.Entry<Integer, EventHandler> food : mToBeAddedEventHandlers.entrySet()) {
						eventHandlers.put(food.getKey(), food.getValue());
					}
					mToBeAddedEventHandlers.clear();
				}
			}
		}
	}

	private Pair<Integer, EventHandler> mToBeAddedFirstEventHandler;

	private WeakHashMap<Object, Long> filters = new WeakHashMap<Object, Long>(1);
}
