/*
 * Checks that PIJSONObject and PIJSONArray survive a trip through text. A minimal BasePIOModel
 * subclass writes its uid, nested values are added, and the parsed copy is compared value by
 * value. A second test expects PIJSONException for broken text and for a missing key.
 */
package net.ixsaza.pi3.shared.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.sync.net.pio.model.BasePIOModel;

/**
 * JSON that the sync models write is read back the same.
 */
@RunWith(PIRunner.class)
public class PIJSONObjectTest {
	/**
	 * The smallest subclass the base constructors accept; the JSON constructor is used to read the
	 * uid back.
	 */
	static class Record extends BasePIOModel {
		Record() {
		}

		Record(PIJSONObject json) {
			super(json);
		}

		@Override
		public String getLogName() {
			return "record";
		}

		@Override
		public String getLogType() {
			return "test";
		}
	}

	@Test
	public void writtenRecordsReadBackTheSame() throws Exception {
		Record record = new Record();
		record.setUid("abc-1");
		PIJSONObject json = record.toJson();
		PIJSONArray tags = new PIJSONArray();
		// The quote, slash and accented letter test escaping on write and unescaping on read.
		tags.put("t1").put("t \"2\"/\u00e9");
		json.put("tags", tags);
		PIJSONObject inner = new PIJSONObject();
		// The null value must not come back as a key after the round trip.
		inner.put("allDay", 1).put("start", 1711843200000L).put("lat", 48.5).put("none", null);
		json.put("event", inner);

		PIJSONObject read = new PIJSONObject(new PIJSONTokener(json.toString()));
		assertEquals("abc-1", new Record(read).getUid());
		assertEquals(2, read.getJSONArray("tags").length());
		assertEquals("t \"2\"/\u00e9", read.getJSONArray("tags").getString(1));
		PIJSONObject event = read.getJSONObject("event");
		assertEquals(1, event.getInt("allDay"));
		assertEquals(1711843200000L, event.getLong("start"));
		assertEquals(48.5, event.getDouble("lat"), 0);
		assertFalse(event.has("none"));
		// an object read from a list is the same object the list holds
		read.getJSONArray("tags").put(new PIJSONObject().put("k", "v"));
		// The object appended to the parsed array is read back by index with its value intact.
		assertEquals("v", read.getJSONArray("tags").getJSONObject(2).getString("k"));
	}

	@Test
	public void brokenOrMissingValuesThrow() {
		try {
			new PIJSONObject("{\"a\":");
			fail();
		} catch (PIJSONException expected) {
		}
		try {
			new PIJSONObject().getString("missing");
			fail();
		} catch (PIJSONException expected) {
		}
	}
}
