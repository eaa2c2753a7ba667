package net.ixsaza.pi3.shared;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow: the device's geocoder knows the places a test gives it. Robolectric's own shadow
 * leaves the blocking getFromLocationName(String, int) to the framework, which waits 15 s for a
 * location service there is none of and fails.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
	static final LinkedHashMap<String, Address> sPlaces = new LinkedHashMap<String, Address>();

	public static void put(String name, double lat, double lon) {
		Address a = new Address(Locale.getDefault());
		a.setFeatureName(name);
		a.setLatitude(lat);
		a.setLongitude(lon);
		sPlaces.put(name.toLowerCase(Locale.ROOT), a);
	}

	public static void clear() {
		sPlaces.clear();
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		Address a = name == null ? null : sPlaces.get(name.trim().toLowerCase(Locale.ROOT));
		if (a != null && maxResults > 0)
			found.add(a);
		return found;
	}
}
