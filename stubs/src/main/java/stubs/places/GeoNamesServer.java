// Stand-in: a replacement for the GeoNames web services (api.geonames.org can't be reached here),
// a small HTTP server on loopback for the two calls the trip editor sends
// (TripEditorActivity): searchJSON (cities whose name starts with name_startsWith, filtered by
// the cities1000/5000/15000 population class, most populous first, with name, adminName1,
// countryCode and lat/lng as strings) and timezoneJSON (the time zone at lat/lng with its
// offsets and local time). Places come from PlaceTable. Like the service it wants a username on
// every call and answers a status object otherwise. Tests start it and point the setting
// "geonamesBaseUrl" at getUrl().
package stubs.places;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoNamesServer extends JsonServer {
	private GeoNamesServer() throws IOException {
		super();
	}

	public static GeoNamesServer start() throws IOException {
		return new GeoNamesServer();
	}

	@Override
	protected Answer answer(String path, Map<String, String> params) throws Exception {
		if (isEmpty(params.get("username")))
			return status("Please add a username to each call in order for geonames to be able to identify the calling application and count the credits usage.", 10);
		if (path.equals("/searchJSON"))
			return search(params);
		if (path.equals("/timezoneJSON"))
			return timezone(params);
		return new Answer(404, status("not found", 404).mJson);
	}

	Answer search(Map<String, String> params) throws Exception {
		String prefix = params.get("name_startsWith");
		if (isEmpty(prefix))
			return status("missing parameter name_startsWith", 14);
		long minPopulation = 0;
		String cities = params.get("cities");
		if (cities != null && cities.startsWith("cities"))
			minPopulation = (long) number(cities.substring("cities".length()));
		int maxRows = params.containsKey("maxRows") ? (int) number(params.get("maxRows")) : 100;
		List<PlaceTable.Place> found = PlaceTable.citiesStartingWith(prefix, minPopulation);
		JSONArray array = new JSONArray();
		for (int i = 0; i < found.size() && i < maxRows; i++) {
			PlaceTable.Place p = found.get(i);
			JSONObject o = new JSONObject();
			o.put("geonameId", p.mId);
			o.put("name", p.mName);
			o.put("toponymName", p.mName);
			o.put("adminName1", p.mAdmin1);
			o.put("countryCode", p.mCountryCode);
			o.put("countryName", p.mCountryName);
			o.put("lat", String.valueOf(p.mLat));
			o.put("lng", String.valueOf(p.mLon));
			o.put("population", p.mPopulation);
			o.put("fcl", "P");
			o.put("fclName", "city, village,...");
			array.put(o);
		}
		return new Answer(200, new JSONObject().put("totalResultsCount", found.size()).put("geonames", array));
	}

	Answer timezone(Map<String, String> params) throws Exception {
		double lat = number(params.get("lat") == null ? "" : params.get("lat"));
		double lng = number(params.get("lng") == null ? "" : params.get("lng"));
		if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180)
			return status("error parsing parameter", 14);
		String id = PlaceTable.timezoneAt(lat, lng);
		TimeZone tz = TimeZone.getTimeZone(id);
		long now = System.currentTimeMillis();
		Calendar jan = new GregorianCalendar(tz);
		jan.setTimeInMillis(now);
		jan.set(jan.get(Calendar.YEAR), Calendar.JANUARY, 1, 12, 0);
		Calendar jul = (Calendar) jan.clone();
		jul.set(Calendar.MONTH, Calendar.JULY);
		SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		local.setTimeZone(tz);
		JSONObject o = new JSONObject();
		o.put("timezoneId", id);
		o.put("lat", lat);
		o.put("lng", lng);
		o.put("rawOffset", tz.getRawOffset() / 3600000.0);
		o.put("gmtOffset", tz.getOffset(jan.getTimeInMillis()) / 3600000.0);
		o.put("dstOffset", tz.getOffset(jul.getTimeInMillis()) / 3600000.0);
		o.put("time", local.format(new Date(now)));
		List<PlaceTable.Place> near = PlaceTable.near(lat, lng, 500);
		if (!near.isEmpty()) {
			o.put("countryCode", near.get(0).mCountryCode);
			o.put("countryName", near.get(0).mCountryName);
		}
		return new Answer(200, o);
	}

	static Answer status(String message, int value) throws Exception {
		return new Answer(200, new JSONObject().put("status", new JSONObject().put("message", message).put("value", value)));
	}
}
