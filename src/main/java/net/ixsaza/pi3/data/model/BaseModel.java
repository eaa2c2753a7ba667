package net.ixsaza.pi3.data.model;

import java.util.List;

import net.ixsaza.pi3.R;

/**
 * One item shown in the lists and views: an event instance, a task, a note, a contact or a
 * weather day. mId is the row id of the item (the event id for instances).
 */
public abstract class BaseModel {
	public long mId;

	/**
	 * Labels of the sensitivity values 0..3 (normal, personal, private, confidential), the
	 * sensitivity column of tasks and notes. Index 2 also labels a private event.
	 */
	public static final int[] SENS_LABELS = {
		R.string.label_sensitivity_normal,
		R.string.label_sensitivity_personal,
		R.string.label_sensitivity_private,
		R.string.label_sensitivity_confidential,
	};

	/**
	 * Comma list of the ids of the models, for an SQL IN (...) clause. An empty list gives "".
	 */
	public static String getModelIds(List<? extends BaseModel> models) {
		StringBuilder sb = new StringBuilder();
		for (BaseModel model : models) {
			if (sb.length() != 0)
				sb.append(',');
			sb.append(model.mId);
		}
		return sb.toString();
	}

	/**
	 * Identifies the item across reloads (multiselect cookies, intents). The row id by default.
	 */
	public String getUniqueId() {
		return String.valueOf(mId);
	}

	/**
	 * Text used to order items that sort equal otherwise. Never null.
	 */
	public String getCompareTitle() {
		return "";
	}

	/**
	 * Start of the item in milliseconds, 0 when it has none.
	 */
	public long getStartMillis() {
		return 0;
	}

	/**
	 * Time used to order timed items within a day.
	 */
	public long getMillis() {
		return getStartMillis();
	}

	/**
	 * Whether the item sorts among the all-day items of a day.
	 */
	public boolean sortAsAllDay() {
		return false;
	}

	/**
	 * Two models are equal when they are of the same class and have the same unique id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		return getUniqueId().equals(((BaseModel) o).getUniqueId());
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + getUniqueId().hashCode();
	}
}
