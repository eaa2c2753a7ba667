/*
 * Edits a trip stored as a calendar event. onCreate loads the event or builds a default one, and
 * TripEditorAdapter shows three fields: a date range, a destination with live place suggestions,
 * and a color. verify requires the destination to come from the suggestion list and to have a time
 * zone; doSave then writes the event and its location rows. The destination field runs two
 * background lookups: a name search that fills the dropdown, and, after a pick, a
 * coordinate-to-time-zone lookup. Both write into the entity's ContentValues, which verify and
 * doSave read later; VIRTUAL_SELECTED_TITLE links the typed text to the last resolved pick.
 */
package net.ixsaza.pi3.mainview.editors;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TimeZone;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.date.DateTimeSelectionActivity;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.mainview.editors.initializers.ColorInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.TravelAssist;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsNet;
import net.ixsaza.pi3.shared.json.PIJSONArray;
import net.ixsaza.pi3.shared.json.PIJSONObject;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

import org.apache.http.message.BasicNameValuePair;

public class TripEditorActivity extends BaseEditorActivity {

	/**
	 * Search and time zone requests go to these geonames endpoints; the keys below are either
	 * query parameter names or fields read from the JSON responses.
	 */
	private static final String	GEO_SEARCH_URI			= "http://api.geonames.org/searchJSON";
	private static final String	GEO_TZ_URI				= "http://api.geonames.org/timezoneJSON";
	private static final String	JSON_NAME				= "name";
	private static final String	JSON_LAT				= "lat";
	private static final String	JSON_LON				= "lng";
	private static final String	JSON_COUNTRY_CODE		= "countryCode";
	private static final String	JSON_AREA				= "adminName1";
	private static final String	JSON_STARTS_WITH		= "name_startsWith";
	private static final String	JSON_USERNAME			= "username";
	private static final String	JSON_USERNAME_VALUE		= "YOUR_GEONAMES_USERNAME";
	private static final String	JSON_CITIES				= "cities";
	private static final String	JSON_CITIES_VALUE		= "cities5000";
	private static final String	JSON_GEONAMES			= "geonames";
	private static final String	JSON_TIMEZONE_ID		= "timezoneId";
	// Title of the location last picked from the suggestion list
	private static final String	VIRTUAL_SELECTED_TITLE	= "net.ixsaza.informant.mainview.editors.TripEditorActivity.VIRTUAL_SELECTED_TITLE";

	/**
	 * Handles only id 7005, which initAdapter registers as the delete entry for existing trips. It
	 * builds the instance from the entity's _ID and DTSTART and runs mOkCloseRunnable once the
	 * delete action completes.
	 */
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {

			@Override
			public void itemSelected(int id) {
				switch(id) {
					case 7005:
						ContentValues cv = TripEditorActivity.this.mAdapter.getEntity().getEntityValues();
						ModelInstance event = ModelInstance.getInstance(TripEditorActivity.this, cv.getAsLong(PIContract.CalendarInstances._ID), cv.getAsLong(PIOwnCalendarContract.Events.DTSTART));
						ActionEvent.delete(TripEditorActivity.this.getPopupWrapper(), event, TripEditorActivity.this.mOkCloseRunnable);
						break;
				}
			}

		};
	}

	/**
	 * Setup runs only on a fresh start, not on a restore. A missing rowId defaults to 0, and a
	 * failed lookup becomes an empty entity, which the size check below treats as a new trip.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState == null) {
			long evId = getIntent().getLongExtra("rowId", 0);
			ParcelableEntity entity = PICalendarContractUtils.getEvent(this, new String[] { PIOwnCalendarContract.Events._ID, PIOwnCalendarContract.Events.EVENT_LOCATION, PIOwnCalendarContract.Events.EVENT_COLOR, PIOwnCalendarContract.Events.DTSTART, PIOwnCalendarContract.Events.DTEND, PIOwnCalendarContract.Events.CALENDAR_ID, PIOwnCalendarContract.Events.EVENT_END_TIMEZONE }, evId);
			if(entity == null) {
				entity = new ParcelableEntity();
			}

			ContentValues cv = entity.getEntityValues();

			if(cv.size() == 0) {
				cv.put(PIOwnCalendarContract.Events.ALL_DAY, 0);
				cv.put(PIOwnCalendarContract.Events.EVENT_COLOR, Utils.getNewColor());

				// New trip: from tomorrow 8:00 to the day after
				Time t = new Time();
				t.setToNow();
				t.minute = 0;
				t.hour = 8;
				t.second = 0;
				t.monthDay++;
				cv.put(PIOwnCalendarContract.Events.DTSTART, t.normalize(true));
				t.monthDay++;
				cv.put(PIOwnCalendarContract.Events.DTEND, t.normalize(true));
			}

			// A loaded event without an end time cannot be edited here, so the activity closes.
			if(cv.get(PIOwnCalendarContract.Events.DTEND) == null) {
				finish();
				return;
			}

			// Treats the stored location as already resolved, so an unchanged existing trip still
			// passes verify.
			cv.put(VIRTUAL_SELECTED_TITLE, cv.getAsString(PIOwnCalendarContract.Events.EVENT_LOCATION));

			initAdapter(entity);
			// The snapshot is taken after defaults are filled in, so it matches what the editor
			// first shows.
			mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
		}
	}

	@Override
	protected void initAdapter(ParcelableEntity entity) {
		mAdapter = new TripEditorAdapter(entity);
		initViews();
		// New trips get no menu, so the delete entry exists only for saved events.
		if(isNew()) {
			mActionBar.hideMenu();
		}
		else {
			mActionBar.setMenu(new int[] { R.string.menu_delete }, new int[] { 7005 });
		}
	}

	/**
	 * Field order is dates, destination, then color.
	 */
	class TripEditorAdapter extends BaseEditorAdapter {

		FieldInfo	mDatesField;

		public TripEditorAdapter(ParcelableEntity entity) {
			super(TripEditorActivity.this, entity);

			// The field is keyed on DTSTART but reads and writes both DTSTART and DTEND.
			mDatesField = new FieldInfo(getString(R.string.label_from) + "\n" + getString(R.string.label_to), PIOwnCalendarContract.Events.DTSTART, 1);
			mDatesField.setCustomInitializer(new BasicCustomInitializer() {
				@Override
				public void init(Object dv, FieldInfo info) {
					ButtonFieldView view = (ButtonFieldView) dv;

					// Shows start and end as two formatted lines with no trailing icon.
					view.mButton.setPadding(0, view.mPadding, 0, view.mPadding);
					ContentValues cv = view.getModel();
					StringBuffer sb = new StringBuffer();
					sb.append(UtilsDate.formatDayTime(mCtx, cv.getAsLong(PIOwnCalendarContract.Events.DTSTART), false)).append("\n").append(UtilsDate.formatDayTime(mCtx, cv.getAsLong(PIOwnCalendarContract.Events.DTEND), false));

					view.mValue.setText(sb.toString());
					view.mValue.setCompoundDrawables(null, null, null, null);
				}

				@Override
				public void onClick(Object dv) {
					ButtonFieldView view = (ButtonFieldView) dv;
					Intent i = new Intent(mCtx, DateTimeSelectionActivity.class);
					i.putExtra("mode", 7);
					i.putExtra("date1", view.getModel().getAsLong(PIOwnCalendarContract.Events.DTSTART));
					i.putExtra("date2", view.getModel().getAsLong(PIOwnCalendarContract.Events.DTEND));
					i.putExtra("rowId", view.getModel().getAsLong(PIOwnCalendarContract.Events._ID));
					i.putExtra("model", ModelInstance.generateInstanceFromCV(mCtx, view.getModel()));

					i.putExtra("cookie", (String) view.mInfo.mKey);
					TripEditorActivity.this.startActivityForResult(i, 112);
				}

				@Override
				public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle bundle, Uri data) {
					ContentValues cv = entity.getEntityValues();
					cv.put(PIOwnCalendarContract.Events.DTSTART, bundle.getLong("date1"));
					cv.put(PIOwnCalendarContract.Events.DTEND, bundle.getLong("date2"));
					TripEditorActivity.this.mAdapter.notifyDataSetChanged();
				}

			});

			mFields.add(mDatesField);

			mFields.add(new FieldInfo(getString(R.string.label_where_to), PIOwnCalendarContract.Events.EVENT_LOCATION, 0).setCustomInitializer(new CustomInitializer() {

				// mAdapter here is the suggestion list and hides the activity's editor adapter, so
				// the outer one must be reached through TripEditorActivity.this. mLatestFilter
				// maps a clicked title back to its coordinates.
				ArrayAdapter<String>		mAdapter;
				ArrayList<LocationInfo>		mLatestFilter;

				@Override
				public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle bundle, Uri data) {}

				@Override
				public void onClick(Object dv) {

				}

				@Override
				public void init(Object dv, FieldInfo info) {
					EditFieldView view = (EditFieldView) dv;
					// Every dropdown row uses the theme text color fetched once here.
					final int textColor = ThemePrefs.getInstance(TripEditorActivity.this).getColor(4);

					mAdapter = new ArrayAdapter<String>(TripEditorActivity.this, android.R.layout.simple_dropdown_item_1line) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							View v = super.getView(position, convertView, parent);
							TextView tv = (TextView) v.findViewById(android.R.id.text1);
							tv.setTextColor(textColor);
							return v;
						}

					};
					// A threshold of 3 matches the minimum length at which onTextChanged starts a
					// search.
					view.mEdit.setThreshold(3);
					view.mEdit.setAdapter(mAdapter);
					view.mEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The dropdown may show a filtered subset, so the clicked title is
							// looked up in mLatestFilter. A click with no matching result is
							// ignored.
							Object picked = parent.getItemAtPosition(position);
							LocationInfo found = null;
							if(mLatestFilter != null) {
								for(LocationInfo li: mLatestFilter) {
									if(li.mTitle.equals(picked)) {
										found = li;
										break;
									}
								}
							}
							if(found == null) {
								return;
							}
							// The chosen place becomes a single location sub-row holding title,
							// lat and long, all as strings.
							ParcelableEntity ent = getEntity();

							ContentValues cv = new ContentValues();
							final LocationInfo info = found;
							cv.put("title", info.mTitle);
							cv.put("lat", info.mLat);
							cv.put("long", info.mLon);
							ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
							cvs.add(cv);
							ent.setSubValues(PIContract.PILocations.CONTENT_URI, cvs);

							// Look up the time zone of the selected place
							AsyncTask<LocationInfo, Void, String> task = new AsyncTask<LocationInfo, Void, String>() {

								@Override
								protected String doInBackground(LocationInfo... params) {
									if(params.length == 0) {
										return null;
									}
									else {
										try {
											ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
											nvps.add(new BasicNameValuePair(JSON_USERNAME, JSON_USERNAME_VALUE));
											nvps.add(new BasicNameValuePair(JSON_LAT, params[0].mLat));
											nvps.add(new BasicNameValuePair(JSON_LON, params[0].mLon));
											// Any exception, or a response without timezoneId,
											// falls through to return null.
											PIJSONObject jsonResult = UtilsNet.getJSON(TripEditorActivity.this, UtilsNet.getUrl(TripEditorActivity.this, "geonamesBaseUrl", GEO_TZ_URI), nvps);
											if(jsonResult.has(JSON_TIMEZONE_ID)) {
												return jsonResult.getString(JSON_TIMEZONE_ID);
											}
										}
										catch(Exception e) {

										}
										return null;
									}
								}

								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									if(result != null) {
										getEntity().getEntityValues().put(VIRTUAL_SELECTED_TITLE, info.mTitle);
										getEntity().getEntityValues().put(PIOwnCalendarContract.Events.EVENT_END_TIMEZONE, result);
									}
								}

							};
							task.execute(info);

						}
					});
					view.mEdit.addTextChangedListener(new TextWatcher() {

						// mLastFilter holds the last text searched. mFilterTask is the search in
						// flight, if any.
						String	mLastFilter;

						AsyncTask<String, Void, ArrayList<LocationInfo>>	mFilterTask;

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

							// Only texts of 3 to 8 characters start a search. Typing "Berlin"
							// searches at "Ber", "Berl", "Berli" and "Berlin"; past 8 characters
							// the last suggestions stay.
							if(s.length() < 3) {
								return;
							}
							if(s.length() > 8) {
								return;
							}
							// Skipping identical text also keeps the setText call in
							// onPostExecute, which fires this listener with the same text, from
							// starting another search.
							if(mLastFilter != null && mLastFilter.equals(s.toString())) {
								return;
							}
							else {
								mLastFilter = s.toString();
							}
							// Cancelling the older task stops its onPostExecute from running, so
							// stale results cannot replace newer ones.
							if(mFilterTask != null) {
								mFilterTask.cancel(true);
							}

							mFilterTask = new AsyncTask<String, Void, ArrayList<LocationInfo>>() {

								@Override
								protected ArrayList<LocationInfo> doInBackground(String... params) {

									if(params.length == 0) {
										return null;
									}
									else {
										// A failure partway through the loop still returns the
										// entries parsed before it.
										ArrayList<LocationInfo> result = new ArrayList<LocationInfo>();
										try {
											ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
											nvps.add(new BasicNameValuePair(JSON_STARTS_WITH, params[0]));
											nvps.add(new BasicNameValuePair(JSON_USERNAME, JSON_USERNAME_VALUE));
											nvps.add(new BasicNameValuePair(JSON_CITIES, JSON_CITIES_VALUE));
											PIJSONObject jsonResult = UtilsNet.getJSON(TripEditorActivity.this, UtilsNet.getUrl(TripEditorActivity.this, "geonamesBaseUrl", GEO_SEARCH_URI), nvps);
											if(jsonResult.has(JSON_GEONAMES)) {
												PIJSONArray array = jsonResult.getJSONArray(JSON_GEONAMES);
												for(int i = 0; i < array.length(); i++) {
													PIJSONObject object = array.getJSONObject(i);
													String name = object.getString(JSON_NAME);
													String area = object.getString(JSON_AREA);
													String countryCode = object.getString(JSON_COUNTRY_CODE);
													String title;
													// For example, name "Paris", area "Ile-de-France"
													// and code "FR" give "Paris, Ile-de-France, FR".
													// When name and area match, the area is dropped, as
													// in "Berlin, DE".
													if(name.equals(area)) {
														title = String.format("%s, %s", name, countryCode);
													}
													else {
														title = String.format("%s, %s, %s", name, area, countryCode);
													}
													LocationInfo li = new LocationInfo(title, object.getString(JSON_LAT), object.getString(JSON_LON));
													result.add(li);
												}
											}

										}
										catch(Exception e) {
										}
										return result;
									}
								}

								@Override
								protected void onPostExecute(ArrayList<LocationInfo> result) {
									super.onPostExecute(result);
									// The list is rebuilt from the latest results and then
									// detached and reattached, so the field picks up the new
									// contents.
									mAdapter.clear();
									if(result != null) {
										for(LocationInfo li: result) {
											mAdapter.add(li.mTitle);
										}
									}
									view.mEdit.setAdapter((ArrayAdapter<String>) null);
									view.mEdit.setAdapter(mAdapter);
									// Clicks are matched only against this latest list.
									mLatestFilter = result;
									if(result.size() != 0) {
										// Re-set the text so the dropdown shows the new suggestions
										view.mEdit.setText(view.mEdit.getText());
										view.mEdit.setSelection(view.mEdit.getText().length());
									}
								}

							};
							mFilterTask.execute(s.toString());
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

						@Override
						public void afterTextChanged(Editable s) {}
					});

				}

				@Override
				public void onValueChange() {}
			}));

			FieldInfo colorInfo = new FieldInfo(getString(R.string.label_color), PIOwnCalendarContract.Events.EVENT_COLOR, 1);

			colorInfo.setCustomInitializer(new ColorInitializer().setAllowNone(false));
			mFields.add(colorInfo);
		}

	}

	/**
	 * Returns a string resource id describing the first problem, or 0 when the entity is valid.
	 */
	@Override
	protected int verify(ParcelableEntity entity) {
		ContentValues cv = entity.getEntityValues();
		String virtualTitle = cv.getAsString(VIRTUAL_SELECTED_TITLE);
		String title = cv.getAsString(PIOwnCalendarContract.Events.EVENT_LOCATION);
		if(TextUtils.isEmpty(title)) {
			return R.string.error_trip_destination_empty;
		}
		// Picking "Paris, Ile-de-France, FR" and then editing the text to "Paris" fails here,
		// because the text no longer matches the resolved title. A trip whose end time zone is
		// empty fails here too.
		if(!title.equals(virtualTitle) || TextUtils.isEmpty(cv.getAsString(PIOwnCalendarContract.Events.EVENT_END_TIMEZONE))) {
			return R.string.error_select_city_from_the_list;
		}
		return 0;
	}

	/**
	 * Builds a fresh ContentValues so that only event columns reach the provider, leaving out
	 * virtual keys such as VIRTUAL_SELECTED_TITLE.
	 */
	@Override
	protected boolean doSave(ParcelableEntity entity) {

		ContentValues cv = entity.getEntityValues();

		ContentValues newCV = new ContentValues();

		newCV.put(PIOwnCalendarContract.Events.TITLE, String.format(getString(R.string.label_trip_template), cv.getAsString(PIOwnCalendarContract.Events.EVENT_LOCATION)));
		newCV.put(PIOwnCalendarContract.Events.EVENT_LOCATION, cv.getAsString(PIOwnCalendarContract.Events.EVENT_LOCATION));
		newCV.put(PIOwnCalendarContract.Events.EVENT_COLOR, cv.getAsInteger(PIOwnCalendarContract.Events.EVENT_COLOR));
		newCV.put(PIOwnCalendarContract.Events.CALENDAR_ID, TravelAssist.getCreateCalendar(this));

		newCV.put(PIOwnCalendarContract.Events.ALL_DAY, 0);
		// The trip starts in the device's time zone and ends in the destination's, which the time
		// zone lookup supplied.
		newCV.put(PIOwnCalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		newCV.put(PIOwnCalendarContract.Events.EVENT_END_TIMEZONE, cv.getAsString(PIOwnCalendarContract.Events.EVENT_END_TIMEZONE));
		newCV.put(PIOwnCalendarContract.Events.DTSTART, cv.getAsLong(PIOwnCalendarContract.Events.DTSTART));
		newCV.put(PIOwnCalendarContract.Events.DTEND, cv.getAsLong(PIOwnCalendarContract.Events.DTEND));

		Uri eventUri = null;
		ContentResolver cr = getContentResolver();
		String id = null;
		// An entity without _ID is inserted, and its new id is taken from the last segment of the
		// returned URI. Otherwise the row at the existing id is updated.
		if(cv.get(PIOwnCalendarContract.Events._ID) == null) {
			eventUri = cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, newCV);
			if(eventUri != null) {
				id = eventUri.getLastPathSegment();
			}
		}
		else {
			id = cv.getAsString(PIOwnCalendarContract.Events._ID);
			cr.update(PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath(id).build(), newCV, null, null);
		}

		// If an insert returns null there is no id, so location rows are skipped; sync still runs
		// and the method still reports success.
		if(id != null) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Collects provider operations for the entity's location sub-values into ops, tied to
			// the event id.
			saveLocations(cr, entity, id, 0, true, ops);
			try {
				if(ops.size() != 0) {
					cr.applyBatch("net.ixsaza.informant.data", ops);
				}
			}
			catch(Exception e) {
				Log.e("PIA3", "", e);
			}
		}

		Sync.triggerSync(this, "account_type=1");
		return true;
	}

	/**
	 * Holds one search result. Coordinates stay as the strings received, passed unchanged to the
	 * time zone request and the location row.
	 */
	public static class LocationInfo {

		public LocationInfo(String title, String lat, String lon) {
			mTitle = title;
			mLat = lat;
			mLon = lon;
		}

		public String	mTitle;
		public String	mLat;
		public String	mLon;
	}

}
