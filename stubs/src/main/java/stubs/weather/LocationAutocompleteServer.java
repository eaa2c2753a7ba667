// Stand-in: a replacement for the weather service's location autocomplete
// (autocomplete.wunderground.com is gone and can't be reached here), a small HTTP server on
// loopback for the request WeatherLocationActivity sends while a place is typed: GET /aq?query=...
// It answers {"RESULTS": [...]} with the cities of PlaceTable whose name starts with the text
// (case and accents ignored), most populous first, at most 20: "name" is the label shown
// ("Berlin, Germany"), "l" the query the app keeps for the place (the same address, which a
// geocoder resolves), with type, country, time zone and position. Tests start it and point the
// setting "weatherLocationBaseUrl" at getUrl().
package stubs.weather;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.places.JsonServer;
import stubs.places.PlaceTable;

public class LocationAutocompleteServer extends JsonServer {
	static final int MAX_RESULTS = 20;

	private LocationAutocompleteServer() throws IOException {
		super();
	}

	public static LocationAutocompleteServer start() throws IOException {
		return new LocationAutocompleteServer();
	}

	@Override
	protected Answer answer(String path, Map<String, String> params) throws Exception {
		if (!path.equals("/aq"))
			return new Answer(404, new JSONObject().put("error", "not found"));
		JSONArray results = new JSONArray();
		String query = params.get("query");
		if (!isEmpty(query)) {
			List<PlaceTable.Place> found = PlaceTable.citiesStartingWith(query.trim(), 0);
			for (int i = 0; i < found.size() && i < MAX_RESULTS; i++) {
				PlaceTable.Place p = found.get(i);
				results.put(new JSONObject()
						.put("name", p.getAddress())
						.put("type", "city")
						.put("c", p.mCountryCode)
						.put("tz", p.mTimezone)
						.put("l", p.getAddress())
						.put("ll", p.mLat + " " + p.mLon)
						.put("lat", String.valueOf(p.mLat))
						.put("lon", String.valueOf(p.mLon)));
			}
		}
		return new Answer(200, new JSONObject().put("RESULTS", results));
	}
}
