// Stand-in data for the replacement place and weather servers (GeoNamesServer, PlacesServer,
// LocationAutocompleteServer, ForecastServer; the real services can't be reached here): a small
// table of places (cities with region, country, position, population and time zone, and a few
// landmarks with their street address) and the look-ups those servers make in it: by name prefix,
// by id, and by distance from a position.
package stubs.places;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PlaceTable {
	public static class Place {
		public final int mId;
		public final String mName;
		/** the street address of a landmark (without name), null for a city */
		public final String mStreet;
		public final String mAdmin1;
		public final String mCountryCode;
		public final String mCountryName;
		public final double mLat;
		public final double mLon;
		public final long mPopulation;
		public final String mTimezone;

		Place(int id, String name, String street, String admin1, String countryCode, String countryName, double lat,
				double lon, long population, String timezone) {
			mId = id;
			mName = name;
			mStreet = street;
			mAdmin1 = admin1;
			mCountryCode = countryCode;
			mCountryName = countryName;
			mLat = lat;
			mLon = lon;
			mPopulation = population;
			mTimezone = timezone;
		}

		public boolean isCity() {
			return mStreet == null;
		}

		/** The place's address: "Berlin, Germany" for a city, the street address for a landmark. */
		public String getAddress() {
			return isCity() ? mName + ", " + mCountryName : mStreet;
		}

		/** What a search lists: "Berlin, Germany", "Brandenburg Gate, Pariser Platz, 10117 Berlin, Germany". */
		public String getDescription() {
			return isCity() ? getAddress() : mName + ", " + mStreet;
		}
	}

	static final Place[] PLACES = {
		city(2950159, "Berlin", "Berlin", "DE", "Germany", 52.52437, 13.41053, 3426354, "Europe/Berlin"),
		city(2867714, "Munich", "Bavaria", "DE", "Germany", 48.13743, 11.57549, 1260391, "Europe/Berlin"),
		city(2911298, "Hamburg", "Hamburg", "DE", "Germany", 53.57532, 10.01534, 1739117, "Europe/Berlin"),
		city(2949837, "Bernried", "Bavaria", "DE", "Germany", 47.86667, 11.28333, 2231, "Europe/Berlin"),
		city(2661552, "Bern", "Bern", "CH", "Switzerland", 46.94809, 7.44744, 121631, "Europe/Zurich"),
		city(3161732, "Bergen", "Vestland", "NO", "Norway", 60.39299, 5.32415, 213585, "Europe/Oslo"),
		city(2988507, "Paris", "Île-de-France", "FR", "France", 48.85341, 2.3488, 2138551, "Europe/Paris"),
		city(2643743, "London", "England", "GB", "United Kingdom", 51.50853, -0.12574, 8961989, "Europe/London"),
		city(2267057, "Lisbon", "Lisbon", "PT", "Portugal", 38.71667, -9.13333, 517802, "Europe/Lisbon"),
		city(3117735, "Madrid", "Madrid", "ES", "Spain", 40.4165, -3.70256, 3255944, "Europe/Madrid"),
		city(3169070, "Rome", "Lazio", "IT", "Italy", 41.89193, 12.51133, 2318895, "Europe/Rome"),
		city(2761369, "Vienna", "Vienna", "AT", "Austria", 48.20849, 16.37208, 1691468, "Europe/Vienna"),
		city(3413829, "Reykjavik", "Capital Region", "IS", "Iceland", 64.13548, -21.89541, 118918, "Atlantic/Reykjavik"),
		city(360630, "Cairo", "Cairo", "EG", "Egypt", 30.06263, 31.24967, 9606916, "Africa/Cairo"),
		city(3369157, "Cape Town", "Western Cape", "ZA", "South Africa", -33.92584, 18.42322, 3433441, "Africa/Johannesburg"),
		city(5128581, "New York City", "New York", "US", "United States", 40.71427, -74.00597, 8804190, "America/New_York"),
		city(5101798, "Newark", "New Jersey", "US", "United States", 40.73566, -74.17237, 281944, "America/New_York"),
		city(5391959, "San Francisco", "California", "US", "United States", 37.77493, -122.41942, 864816, "America/Los_Angeles"),
		city(5879400, "Anchorage", "Alaska", "US", "United States", 61.21806, -149.90028, 291247, "America/Anchorage"),
		city(3451190, "Rio de Janeiro", "Rio de Janeiro", "BR", "Brazil", -22.90642, -43.18223, 6747815, "America/Sao_Paulo"),
		city(1850147, "Tokyo", "Tokyo", "JP", "Japan", 35.6895, 139.69171, 8336599, "Asia/Tokyo"),
		city(1880252, "Singapore", "Singapore", "SG", "Singapore", 1.28967, 103.85007, 3547809, "Asia/Singapore"),
		city(2147714, "Sydney", "New South Wales", "AU", "Australia", -33.86785, 151.20732, 4627345, "Australia/Sydney"),
		landmark(6325497, "Brandenburg Gate", "Pariser Platz, 10117 Berlin, Germany", "Berlin", "DE", "Germany", 52.51628, 13.3777, "Europe/Berlin"),
		landmark(6325498, "Berlin Cathedral", "Am Lustgarten, 10178 Berlin, Germany", "Berlin", "DE", "Germany", 52.51907, 13.40106, "Europe/Berlin"),
		landmark(6254976, "Marienplatz", "80331 Munich, Germany", "Bavaria", "DE", "Germany", 48.1373, 11.5754, "Europe/Berlin"),
		landmark(6254977, "Eiffel Tower", "Champ de Mars, 5 Avenue Anatole France, 75007 Paris, France", "Île-de-France", "FR", "France", 48.85826, 2.2945, "Europe/Paris"),
		landmark(6254978, "Tokyo Tower", "4 Chome-2-8 Shibakoen, Minato City, Tokyo, Japan", "Tokyo", "JP", "Japan", 35.65858, 139.74543, "Asia/Tokyo"),
		landmark(5393045, "Golden Gate Bridge", "San Francisco, CA, USA", "California", "US", "United States", 37.81993, -122.47825, "America/Los_Angeles"),
		landmark(5110266, "Central Park", "New York, NY, USA", "New York", "US", "United States", 40.78254, -73.96531, "America/New_York"),
	};

	static Place city(int id, String name, String admin1, String cc, String country, double lat, double lon, long population, String tz) {
		return new Place(id, name, null, admin1, cc, country, lat, lon, population, tz);
	}

	static Place landmark(int id, String name, String street, String admin1, String cc, String country, double lat, double lon, String tz) {
		return new Place(id, name, street, admin1, cc, country, lat, lon, 0, tz);
	}

	public static Place byId(int id) {
		for (Place p : PLACES)
			if (p.mId == id)
				return p;
		return null;
	}

	/** Cities whose name starts with the text (case and accents ignored), most populous first. */
	public static List<Place> citiesStartingWith(String text, long minPopulation) {
		String prefix = fold(text);
		ArrayList<Place> list = new ArrayList<Place>();
		if (prefix.length() == 0)
			return list;
		for (Place p : PLACES)
			if (p.isCity() && p.mPopulation >= minPopulation && fold(p.mName).startsWith(prefix))
				list.add(p);
		Collections.sort(list, new Comparator<Place>() {
			public int compare(Place a, Place b) {
				return Long.compare(b.mPopulation, a.mPopulation);
			}
		});
		return list;
	}

	/**
	 * Places whose description holds every word of the text as the start of one of its words,
	 * cities before landmarks, the most populous first; with a position given (lat/lon not NaN)
	 * the nearest first.
	 */
	public static List<Place> matching(String text, final double lat, final double lon) {
		ArrayList<Place> list = new ArrayList<Place>();
		String[] words = fold(text).split("[^a-z0-9]+");
		for (Place p : PLACES) {
			String[] placeWords = fold(p.getDescription()).split("[^a-z0-9]+");
			boolean all = true;
			for (String w : words) {
				if (w.length() == 0)
					continue;
				boolean found = false;
				for (String pw : placeWords)
					found |= pw.startsWith(w);
				all &= found;
			}
			if (all && fold(text).trim().length() > 0)
				list.add(p);
		}
		Collections.sort(list, new Comparator<Place>() {
			public int compare(Place a, Place b) {
				if (!Double.isNaN(lat) && !Double.isNaN(lon))
					return Double.compare(distanceKm(lat, lon, a.mLat, a.mLon), distanceKm(lat, lon, b.mLat, b.mLon));
				if (a.isCity() != b.isCity())
					return a.isCity() ? -1 : 1;
				return Long.compare(b.mPopulation, a.mPopulation);
			}
		});
		return list;
	}

	/** The places within maxKm of the position, nearest first. */
	public static List<Place> near(final double lat, final double lon, double maxKm) {
		ArrayList<Place> list = new ArrayList<Place>();
		for (Place p : PLACES)
			if (distanceKm(lat, lon, p.mLat, p.mLon) <= maxKm)
				list.add(p);
		Collections.sort(list, new Comparator<Place>() {
			public int compare(Place a, Place b) {
				return Double.compare(distanceKm(lat, lon, a.mLat, a.mLon), distanceKm(lat, lon, b.mLat, b.mLon));
			}
		});
		return list;
	}

	/**
	 * The time zone at the position: the zone of the nearest place within 500 km, else the
	 * nautical zone of the longitude ("Etc/GMT-9" is 9 hours ahead of UTC).
	 */
	public static String timezoneAt(double lat, double lon) {
		List<Place> near = near(lat, lon, 500);
		if (!near.isEmpty())
			return near.get(0).mTimezone;
		int hours = (int) Math.round(lon / 15.0);
		return hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
	}

	/** Great-circle distance in km. */
	public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String fold(String s) {
		if (s == null)
			return "";
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
}
