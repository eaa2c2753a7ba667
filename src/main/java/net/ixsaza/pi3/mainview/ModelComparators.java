package net.ixsaza.pi3.mainview;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;

import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.BaseTimedModel;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.data.model.ModelWeather;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.sort.TaskSortOrderInfo;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

public class ModelComparators {
	public static Comparator<BaseTimedModel> timedModelComparator () {
		return new Comparator<BaseTimedModel> () {
			@Override
			public int compare(BaseTimedModel model1, BaseTimedModel model2) {
				// Explicit branches instead of subtracting: casting the difference of two long
				// millis values to int could overflow and flip the sign.
				if (model1.getStartMillis() == model2.getStartMillis())
					return 0;

				return (model1.getStartMillis() < model2.getStartMillis()) ? -1 : 1;
			}
		};
	}

	/**
	 * Shared order: notes first and weather last. All-day items come before timed ones, and among
	 * all-day items instances come before tasks. Instances sort by start millis, tasks by date and
	 * timed items by getMillis. Ties fall back to the compare title.
	 */
	private static int commonCompare (BaseModel model1, BaseModel model2) {
		boolean mo1 = model1 instanceof ModelWeather;
		boolean mo2 = model2 instanceof ModelWeather;

		// Both are weather models
		if (mo1 && mo2) return 0;

		// model1 is weather
		if (mo1) return 1;

		// model2 is weather
		if (mo2) return -1;

		// Are they notes?
		mo1 = model1 instanceof ModelNote;
		mo2 = model2 instanceof ModelNote;

		if (mo1 || mo2) {
			if (mo1 && !mo2)
				return -1;

			if (mo2 && !mo1)
				return 1;

			// Both casts hold: the checks above have already returned unless both are notes.
			return compareNotes((ModelNote) model1, (ModelNote) model2);
		}

		boolean a1 = model1.sortAsAllDay();
		boolean a2 = model2.sortAsAllDay();

		// One, but not other, is all day
		if (a1 != a2) return a1 ? -1 : 1;

		// Either both are all day, or both are not all day

		if (a1) {
			// Both are all day
			mo1 = model1 instanceof ModelInstance;
			mo2 = model2 instanceof ModelInstance;

			// One of them is an task, the other is an instance
			if (mo1 != mo2)
				return mo1 ? -1 : 1;

			// Both are tasks or instances

			long d1;
			long d2;

			if (mo1) {
				// Both are instances
				d1 = model1.getStartMillis();
				d2 = model2.getStartMillis();
			} else {
				// Both are tasks
				d1 = ((ModelTask) model1).getDate();
				d2 = ((ModelTask) model2).getDate();
			}

			if (d1 == d2)
				return model1.getCompareTitle().compareTo(model2.getCompareTitle());

			return (d1 < d2) ? -1 : 1;
		}

		// Both are not all day
		if (model1.getMillis() == model2.getMillis())
			return model1.getCompareTitle().compareTo(model2.getCompareTitle());

		return (model1.getMillis() < model2.getMillis()) ?  -1 : 1;
	}

	/**
	 * A calendarTasks value of 1 puts tasks before instances and 2 puts them after. Any other
	 * value mixes them by the all-day and time rules of commonCompare.
	 */
	public static Comparator<BaseModel> eventTaskComparator(Context c) {
		Prefs prefs = Prefs.getInstance(c);
		int calTasksPosition = prefs.getInt("calendarTasks");

		if (calTasksPosition == 1 || calTasksPosition == 2) {
			// The sort order, today and the priority flag are read once here. Preference changes
			// apply only to a newly built comparator.
			final ArrayList<TaskSortOrderInfo> taskSortOrder =
					TaskSortOrderInfo.stringToArray(
							prefs.getString("appTaskSortOrder1"));

			final int todayDay = UtilsDate.getTodayJulianDay();

			// If tasks should be at top or at bottom
			final int taskConst = (calTasksPosition == 1) ? 1 : -1;

			final boolean priority = prefs.getInt("taskImportance") == 1;

			return new Comparator<BaseModel> () {
				@Override
				public int compare(BaseModel model1, BaseModel model2) {
					boolean mo1 = model1 instanceof ModelWeather;
					boolean mo2 = model2 instanceof ModelWeather;

					// Both are weather models
					if (mo1 && mo2) return 0;

					// model1 is weather
					if (mo1) return 1;

					// model2 is weather
					if (mo2) return -1;

					// Are they notes?
					mo1 = model1 instanceof ModelNote;
					mo2 = model2 instanceof ModelNote;

					if (mo1 || mo2) {
						if (mo1 && !mo2)
							return -1;

						if (mo2 && !mo1)
							return 1;

						return compareNotes((ModelNote) model1, (ModelNote) model2);
					}


					mo1 = model1 instanceof ModelInstance;
					mo2 = model2 instanceof ModelInstance;

					// One of them is an task, the other is an instance
					if (mo1 && !mo2) return taskConst;
					if (!mo1 && mo2) return -taskConst;

					if (!mo1 && !mo2) {
						// Both are tasks
						return compareTasks(
								(ModelTask) model1,
								(ModelTask) model2,
								taskSortOrder,
								todayDay,
								priority);
					}

					// Both are instances
					return commonCompare(model1, model2);
				}
			};
		}

		return new Comparator<BaseModel> () {
			@Override
			public int compare(BaseModel model1, BaseModel model2) {
				return commonCompare(model1, model2);
			}
		};
	}

	/**
	 * Fields are tried in list order. Ascending, each yields a negative, zero or positive result,
	 * and desc negates it. The first nonzero result wins, and an empty list makes all tasks equal.
	 */
	public static int compareTasks (
			ModelTask t1,
			ModelTask t2,
			ArrayList<TaskSortOrderInfo> taskSortOrder,
			int todayDay,
			boolean priority) {
		// The first field in the sort order that differs decides
		for (TaskSortOrderInfo tsoi : taskSortOrder) {
			int result = 0;

			switch (tsoi.mFieldIndex) {
			case 0: // Summary
				result = t1.getTitle().toString().compareToIgnoreCase(t2.getTitle().toString());
				break;
			case 1: // Starred
				if (t1.isStarred() != t2.isStarred())
					result = t1.isStarred() ? 1 : -1;
				break;
			case 2: // Due date
				int d1 = t1.getDay();
				int d2 = t2.getDay();

				if (d1 > d2)
					result = 1;
				else if (d1 < d2)
					result = -1;
				else if (t1.getDateWithTime() && t2.getDateWithTime()) {
					// When days are equal, order by time if so configured
					long m1 = t1.getDate();
					long m2 = t2.getDate();

					if (m1 > m2)
						result = 1;
					else if (m1 < m2)
						result = -1;
				}
				break;
			case 3: // Importance
				int i1 = t1.getImportance();
				int i2 = t2.getImportance();

				if (i1 < i2)
					result = -1;
				else if (i1 > i2)
					result = 1;
				else if (priority) {
					// In case of equal importance values, also check
					// priority if required
					long v1;
					long v2;

					// Compare priorities
					v1 = Utils.fcToLetter(t1.mFCPriority);
					v2 = Utils.fcToLetter(t2.mFCPriority);
					if (v1 < v2)
						result = 1;
					else if (v2 < v1)
						result = -1;
					else {
						// Compare priorities
						v1 = Utils.fcToDigit(t1.mFCPriority);
						v2 = Utils.fcToDigit(t2.mFCPriority);
						if (v1 < v2)
							result = 1;
						else if (v2 < v1)
							result = -1;
					}
				}
				break;
			case 4: // Completed
				if (t1.isCompleted() != t2.isCompleted())
					result = t1.isCompleted() ? 1 : -1;
				break;
			case 5: // Regular/no due date
				boolean dn1 = t1.getDate() == 0;
				boolean dn2 = t2.getDate() == 0;
				if (dn1 != dn2)
					result = t1.getDate() == 0 ? 1 : -1;
				break;
			case 6: // Date status
				boolean od1 = t1.isOverdue(todayDay);
				boolean od2 = t2.isOverdue(todayDay);
				if (od1 != od2)
					result = t1.isOverdue(todayDay) ? 1 : -1;
				break;
			case 7: // Next action
				boolean na1 = t1.isNextAction();
				boolean na2 = t2.isNextAction();
				if (na1 != na2)
					result = t1.isNextAction() ? 1 : -1;
				break;
			case 8: // Start Date
				int f1 = t1.getStartDay();
				int f2 = t2.getStartDay();

				if (f1 > f2)
					result = 1;
				else if (f1 < f2)
					result = -1;
				else if (t1.getStartDateWithTime() && t2.getStartDateWithTime()) {
					// When days are equal, order by time if so configured
					long s1 = t1.getStartMillis();
					long s2 = t2.getStartMillis();

					if (s1 > s2)
						result = 1;
					else if (s1 < s2)
						result = -1;
				} else {
					dn1 = !t1.getStartDateWithTime();
					dn2 = !t2.getStartDateWithTime();
					if (dn1 != dn2)
						result = t1.getStartDateWithTime() ? 1 : -1;
				}
				break;
			case 9: // End Date
				int g1 = t1.getEndDay();
				int g2 = t2.getEndDay();

				if (g1 > g2)
					result = 1;
				else if (g1 < g2)
					result = -1;
				else if (t1.getEndDateWithTime() && t2.getEndDateWithTime()) {
					// When days are equal, order by time if so configured
					long e1 = t1.getEndMillis();
					long e2 = t2.getEndMillis();

					if (e1 > e2)
						result = 1;
					else if (e1 < e2)
						result = -1;
				} else {
					dn1 = !t1.getEndDateWithTime();
					dn2 = !t2.getEndDateWithTime();
					if (dn1 != dn2)
						result = t1.getEndDateWithTime() ? 1 : -1;
				}
				break;
			case 10: // Has time
				if (t1.getDateWithTime() != t2.getDateWithTime())
					result = t1.getDateWithTime() ? 1 : -1;
				break;
			case 11: // Compare priorities
				// Cases 11 and 12 compare only when the priority preference is on; otherwise they
				// return 0 and the next field decides.
				if (priority) {
					long v1 = Utils.fcToLetter(t1.mFCPriority);
					long v2 = Utils.fcToLetter(t2.mFCPriority);
					if (v1 < v2)
						result = -1;
					else if (v2 < v1)
						result = 1;
				}
				break;
			case 12: // Compare priority digits
				if (priority) {
					long v1 = Utils.fcToDigit(t1.mFCPriority);
					long v2 = Utils.fcToDigit(t2.mFCPriority);
					if (v1 < v2)
						result = -1;
					else if (v2 < v1)
						result = 1;
				}
				break;
			case 13: // Has priority
				boolean p1 = TextUtils.isEmpty(t1.mFCPriority);
				boolean p2 = TextUtils.isEmpty(t2.mFCPriority);
				if (p1 != p2)
					result = TextUtils.isEmpty(t1.mFCPriority) ? -1 : 1;
				break;
			}

			// Invert result for 'desc' sort order
			if (!tsoi.mAsc)
				result = -result;

			if (result != 0) return result;
		}

		return 0;
	}

	/**
	 * Pin dates count only when both notes are pinned (nonzero), and the later pin sorts later. A
	 * pinned note against an unpinned one is ordered by title alone.
	 */
	public static int compareNotes (ModelNote m1, ModelNote m2) {
		// If both are pinned
		if (m1.mPinDate != 0 && m2.mPinDate != 0) {
			// First compare the pin dates
			if (m1.mPinDate > m2.mPinDate) return 1;
			if (m1.mPinDate < m2.mPinDate) return -1;
		}

		return UtilsText.compare(m1.getTitle(), m2.getTitle());
	}
}
