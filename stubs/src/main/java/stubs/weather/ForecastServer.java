// Stand-in: a replacement for the Dark Sky forecast API (api.darksky.net is gone and can't be
// reached here), a small HTTP server on loopback for the request net.ixsaza.pi3.shared.Weather
// sends: GET /forecast/<key>/<lat>,<lon>?exclude=... It computes the weather from the place and
// the date: a seasonal climate by latitude and day of the year (southern seasons turned round),
// with a day-to-day spread, sky and precipitation drawn from a hash of position and date, so the
// same place and day always get the same forecast. The answer has the blocks not excluded:
// "currently" (the temperature at the place's local time of day) and "daily" (today and the next
// 7 days from local midnight: time, icon, summary, temperatureHigh/Low, precipProbability), in
// °F as the API's default units. The place's time zone comes from PlaceTable. Like the API it
// wants a key in the path. Tests start it and point the setting "weatherBaseUrl" at getUrl().
package stubs.weather;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.places.JsonServer;
import stubs.places.PlaceTable;

public class ForecastServer extends JsonServer {
	static final int DAYS = 8;

	private ForecastServer() throws IOException {
		super();
	}

	public static ForecastServer start() throws IOException {
		return new ForecastServer();
	}

	@Override
	protected Answer answer(String path, Map<String, String> params) throws Exception {
		String[] parts = path.split("/");
		// "", "forecast", key, "lat,lon"
		if (parts.length != 4 || !parts[1].equals("forecast"))
			return new Answer(404, new JSONObject().put("code", 404).put("error", "Not Found"));
		if (isEmpty(parts[2]))
			return new Answer(403, new JSONObject().put("code", 403).put("error", "permission denied"));
		String[] position = parts[3].split(",");
		double lat = position.length == 2 ? number(position[0]) : Double.NaN;
		double lon = position.length == 2 ? number(position[1]) : Double.NaN;
		if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180)
			return new Answer(400, new JSONObject().put("code", 400).put("error", "The given location (or time) is invalid."));
		Set<String> exclude = new HashSet<String>();
		if (params.get("exclude") != null)
			exclude.addAll(Arrays.asList(params.get("exclude").split(",")));
		return new Answer(200, forecast(lat, lon, System.currentTimeMillis(), exclude));
	}

	/** The forecast for the position at the instant (the answer's JSON, without excluded blocks). */
	public static JSONObject forecast(double lat, double lon, long now, Set<String> exclude) throws Exception {
		ZoneId zone = ZoneId.of(PlaceTable.timezoneAt(lat, lon));
		ZonedDateTime local = Instant.ofEpochMilli(now).atZone(zone);
		LocalDate today = local.toLocalDate();
		JSONObject o = new JSONObject();
		o.put("latitude", lat);
		o.put("longitude", lon);
		o.put("timezone", zone.getId());
		o.put("offset", local.getOffset().getTotalSeconds() / 3600.0);
		if (!exclude.contains("currently")) {
			double hour = local.getHour() + local.getMinute() / 60.0;
			String icon = icon(lat, lon, today);
			if (hour < 6 || hour >= 20)
				icon = icon.replace("clear-day", "clear-night").replace("partly-cloudy-day", "partly-cloudy-night");
			o.put("currently", new JSONObject()
					.put("time", now / 1000)
					.put("icon", icon)
					.put("summary", SUMMARY_NOW[index(icon(lat, lon, today))])
					.put("temperature", round(fahrenheit(temperatureAt(lat, lon, today, hour)))));
		}
		if (!exclude.contains("daily")) {
			JSONArray data = new JSONArray();
			for (int i = 0; i < DAYS; i++) {
				LocalDate day = today.plusDays(i);
				double[] t = temperatures(lat, lon, day);
				String icon = icon(lat, lon, day);
				boolean wet = index(icon) >= 5;
				data.put(new JSONObject()
						.put("time", day.atStartOfDay(zone).toEpochSecond())
						.put("icon", icon)
						.put("summary", SUMMARY_DAY[index(icon)])
						.put("temperatureHigh", round(fahrenheit(t[0])))
						.put("temperatureLow", round(fahrenheit(t[1])))
						.put("precipProbability", round(wet ? 0.6 + 0.4 * unit(lat, lon, day, 5) : 0.2 * unit(lat, lon, day, 5))));
			}
			o.put("daily", new JSONObject().put("data", data));
		}
		return o;
	}

	static final String[] ICONS = { "clear-day", "partly-cloudy-day", "cloudy", "wind", "fog", "rain", "snow", "sleet", "thunderstorm" };
	static final String[] SUMMARY_DAY = { "Clear throughout the day.", "Partly cloudy throughout the day.",
			"Overcast throughout the day.", "Breezy throughout the day.", "Foggy in the morning.",
			"Rain throughout the day.", "Snow throughout the day.", "Sleet throughout the day.",
			"Thunderstorms throughout the day." };
	static final String[] SUMMARY_NOW = { "Clear", "Partly Cloudy", "Overcast", "Breezy", "Foggy", "Rain", "Snow", "Sleet",
			"Thunderstorms" };

	static int index(String icon) {
		return Arrays.asList(ICONS).indexOf(icon);
	}

	/** The day's high and low in °C. */
	static double[] temperatures(double lat, double lon, LocalDate day) {
		double annual = 30 - 0.4 * Math.abs(lat);
		double amplitude = 0.18 * Math.abs(lat);
		// coldest in mid-January in the north, in mid-July in the south
		double season = -Math.cos(2 * Math.PI * (day.getDayOfYear() - 15) / 365.25) * (lat < 0 ? -1 : 1);
		double mean = annual + amplitude * season + (unit(lat, lon, day, 1) * 8 - 4);
		double range = 6 + unit(lat, lon, day, 2) * 5;
		return new double[] { mean + range / 2, mean - range / 2 };
	}

	/** The sky of the day: mostly dry, with rain turning to sleet or snow in the cold. */
	static String icon(double lat, double lon, LocalDate day) {
		double sky = unit(lat, lon, day, 3);
		double high = temperatures(lat, lon, day)[0];
		if (sky < 0.30)
			return "clear-day";
		if (sky < 0.55)
			return "partly-cloudy-day";
		if (sky < 0.70)
			return "cloudy";
		if (sky < 0.75)
			return "wind";
		if (sky < 0.80)
			return "fog";
		if (high <= 0)
			return "snow";
		if (high <= 2)
			return "sleet";
		if (high >= 24 && unit(lat, lon, day, 4) < 0.5)
			return "thunderstorm";
		return "rain";
	}

	/**
	 * The temperature (°C) at the local hour of the day: lowest at 5:00, highest at 15:00, falling
	 * from the previous day's high before dawn.
	 */
	static double temperatureAt(double lat, double lon, LocalDate day, double hour) {
		double[] t = temperatures(lat, lon, day);
		if (hour >= 5 && hour <= 15)
			return t[1] + (t[0] - t[1]) * (1 - Math.cos(Math.PI * (hour - 5) / 10)) / 2;
		if (hour > 15) {
			double nextLow = temperatures(lat, lon, day.plusDays(1))[1];
			return nextLow + (t[0] - nextLow) * (1 + Math.cos(Math.PI * (hour - 15) / 14)) / 2;
		}
		double previousHigh = temperatures(lat, lon, day.minusDays(1))[0];
		return t[1] + (previousHigh - t[1]) * (1 + Math.cos(Math.PI * (hour + 9) / 14)) / 2;
	}

	/** A number in [0, 1) fixed by the position (to 0.01°), the day and the salt. */
	static double unit(double lat, double lon, LocalDate day, int salt) {
		long h = Math.round(lat * 100) * 1000003L + Math.round(lon * 100);
		h = h * 1000003L + day.toEpochDay();
		h = h * 31 + salt;
		h += 0x9E3779B97F4A7C15L;
		h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
		h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
		h ^= h >>> 31;
		return (h >>> 11) * 0x1.0p-53;
	}

	static double fahrenheit(double celsius) {
		return celsius * 1.8 + 32;
	}

	static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}
}
