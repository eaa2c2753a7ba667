// Stand-in: a replacement for the Google Places and Geocoding web services (maps.googleapis.com
// can't be reached here), a small HTTP server on loopback for the three calls the location editor
// sends (LocationEditorActivity): /maps/api/place/autocomplete/json (places whose description
// holds the typed words, nearest first when a location bias is sent, at most 5 predictions with
// place_id and description), /maps/api/place/details/json (name, address and
// geometry.location of a place_id) and /maps/api/geocode/json with latlng (the addresses near the
// point, nearest first). Places come from PlaceTable. Like the service it wants a key and answers
// REQUEST_DENIED without one. Tests start it and point the setting "mapsBaseUrl" at getUrl().
package stubs.places;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesServer extends JsonServer {
	static final int MAX_PREDICTIONS = 5;
	static final double REVERSE_RADIUS_KM = 50;

	private PlacesServer() throws IOException {
		super();
	}

	public static PlacesServer start() throws IOException {
		return new PlacesServer();
	}

	/** The place_id the server gives a place of the table. */
	public static String placeId(PlaceTable.Place p) {
		return "PT" + p.mId;
	}

	@Override
	protected Answer answer(String path, Map<String, String> params) throws Exception {
		if (isEmpty(params.get("key")))
			return new Answer(200, new JSONObject().put("status", "REQUEST_DENIED")
					.put("error_message", "You must use an API key to authenticate each request."));
		if (path.equals("/maps/api/place/autocomplete/json"))
			return autocomplete(params);
		if (path.equals("/maps/api/place/details/json"))
			return details(params);
		if (path.equals("/maps/api/geocode/json"))
			return geocode(params);
		return new Answer(404, new JSONObject().put("status", "NOT_FOUND"));
	}

	Answer autocomplete(Map<String, String> params) throws Exception {
		String input = params.get("input");
		if (isEmpty(input))
			return status("INVALID_REQUEST");
		double lat = Double.NaN, lon = Double.NaN;
		String location = params.get("location");
		if (location != null && location.contains(",")) {
			lat = number(location.substring(0, location.indexOf(',')));
			lon = number(location.substring(location.indexOf(',') + 1));
		}
		List<PlaceTable.Place> found = PlaceTable.matching(input, lat, lon);
		JSONArray predictions = new JSONArray();
		for (int i = 0; i < found.size() && i < MAX_PREDICTIONS; i++) {
			PlaceTable.Place p = found.get(i);
			predictions.put(new JSONObject()
					.put("place_id", placeId(p))
					.put("description", p.getDescription())
					.put("structured_formatting", new JSONObject().put("main_text", p.mName)
							.put("secondary_text", p.isCity() ? p.mCountryName : p.mStreet)));
		}
		return new Answer(200, new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS")
				.put("predictions", predictions));
	}

	Answer details(Map<String, String> params) throws Exception {
		String id = params.get("placeid");
		if (isEmpty(id))
			id = params.get("place_id");
		if (isEmpty(id))
			return status("INVALID_REQUEST");
		PlaceTable.Place p = null;
		if (id.startsWith("PT") && !Double.isNaN(number(id.substring(2))))
			p = PlaceTable.byId((int) number(id.substring(2)));
		if (p == null)
			return status("NOT_FOUND");
		JSONObject result = new JSONObject()
				.put("place_id", placeId(p))
				.put("name", p.mName)
				.put("formatted_address", p.getAddress())
				.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.mLat).put("lng", p.mLon)));
		return new Answer(200, new JSONObject().put("status", "OK").put("result", result));
	}

	Answer geocode(Map<String, String> params) throws Exception {
		String latlng = params.get("latlng");
		if (latlng == null || !latlng.contains(","))
			return status("INVALID_REQUEST");
		double lat = number(latlng.substring(0, latlng.indexOf(',')));
		double lon = number(latlng.substring(latlng.indexOf(',') + 1));
		if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180)
			return status("INVALID_REQUEST");
		List<PlaceTable.Place> near = PlaceTable.near(lat, lon, REVERSE_RADIUS_KM);
		JSONArray results = new JSONArray();
		for (PlaceTable.Place p : near)
			results.put(new JSONObject()
					.put("place_id", placeId(p))
					.put("formatted_address", p.getAddress())
					.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.mLat).put("lng", p.mLon))));
		if (!near.isEmpty())
			results.put(new JSONObject().put("formatted_address", near.get(0).mCountryName));
		return new Answer(200, new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS")
				.put("results", results));
	}

	static Answer status(String status) throws Exception {
		return new Answer(200, new JSONObject().put("status", status));
	}
}
