package net.ixsaza.pi3.prefs.sort;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * One entry of the task sort order (Prefs appTaskSortOrder1). The field indexes are those of
 * ModelComparators.compareTasks: 0 title, 1 starred, 2 due date, 3 importance, 4 completed,
 * 5 dated/undated, 6 date status (overdue), 7 next action, 8 start date, 9 end date, 10 has time,
 * 11 priority letter, 12 priority digit, 13 has priority.
 * The stored form is a comma list of "field:direction" entries, direction 1 = ascending and
 * 0 = descending, e.g. "4:1,2:1,3:0,0:1".
 */
public class TaskSortOrderInfo {
	public int mFieldIndex;
	public boolean mAsc;

	public TaskSortOrderInfo(int fieldIndex, boolean asc) {
		mFieldIndex = fieldIndex;
		mAsc = asc;
	}

	/**
	 * Open tasks first, then by due date, most important first, then by title.
	 */
	public static ArrayList<TaskSortOrderInfo> getDefault() {
		ArrayList<TaskSortOrderInfo> list = new ArrayList<TaskSortOrderInfo>();
		list.add(new TaskSortOrderInfo(4, true));
		list.add(new TaskSortOrderInfo(2, true));
		list.add(new TaskSortOrderInfo(3, false));
		list.add(new TaskSortOrderInfo(0, true));
		return list;
	}

	public static String arrayToString(ArrayList<TaskSortOrderInfo> list) {
		StringBuilder sb = new StringBuilder();
		for (TaskSortOrderInfo info : list) {
			if (sb.length() != 0)
				sb.append(',');
			sb.append(info.mFieldIndex).append(':').append(info.mAsc ? 1 : 0);
		}
		return sb.toString();
	}

	/**
	 * Entries that do not parse are skipped, so an empty or broken string gives an empty list
	 * (all tasks compare equal).
	 */
	public static ArrayList<TaskSortOrderInfo> stringToArray(String str) {
		ArrayList<TaskSortOrderInfo> list = new ArrayList<TaskSortOrderInfo>();
		if (TextUtils.isEmpty(str))
			return list;
		for (String entry : str.split(",")) {
			String[] parts = entry.trim().split(":");
			try {
				list.add(new TaskSortOrderInfo(Integer.parseInt(parts[0].trim()),
						parts.length < 2 || !"0".equals(parts[1].trim())));
			} catch (NumberFormatException e) {
				Log.e("PIA3", "Bad task sort order entry: " + entry);
			}
		}
		return list;
	}
}
