package net.ixsaza.pi3.shared.nlp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the natural language parsers. parseText() normalises the text, then runs the language unit's
 * preProcess(), tokenize(), parse() and postProcess(); the results are left in parsedObjects.
 *
 * The helpers here do the work the language units share: label extraction ("tag work", "project Home"),
 * ignored text (text in double quotes is kept as written), recurrences ("every week"), normalising
 * common date and time forms, and splitting date/time, duration and other expressions out of the text
 * as tokens that carry their value.
 */
public abstract class NLParser {

	/** Base of the recurrence kinds put under the frequency key. */
	public static class CalRecurrenceType {
	}

	public static class CalRecurrenceDaily extends CalRecurrenceType {
	}

	public static class CalRecurrenceWeekly extends CalRecurrenceType {
	}

	/** Weekly on Monday to Friday. */
	public static class NLP_REPEAT_FREQUENCY_WEEKDAYS extends CalRecurrenceWeekly {
	}

	/** Weekly on Saturday and Sunday. */
	public static class NLP_REPEAT_FREQUENCY_WEEKENDS extends CalRecurrenceWeekly {
	}

	public static class CalRecurrenceMonthly extends CalRecurrenceType {
	}

	public static class CalRecurrenceYearly extends CalRecurrenceType {
	}

	/** The text being parsed, as changed by the pre-processing steps. */
	protected String text;
	protected ArrayList<NLToken> tokenList = new ArrayList<NLToken>();
	/** The results; the grammar parsers fill it through their lexer. */
	public HashMap<String, Object> parsedObjects = new HashMap<String, Object>();
	protected boolean appLoggingLevel;

	/** Reference time of the current parse. */
	private Calendar mNow;
	private int mTokenIndex;
	/** Texts replaced by ignore markers, by marker number. */
	private ArrayList<String> mIgnoreTexts = new ArrayList<String>();
	/** Meal words replaced by meal placeholders, by placeholder number. */
	private ArrayList<String> mMeals = new ArrayList<String>();
	/** Time of day (minutes) of the first meal named, used for dates given without a time; -1 = none. */
	private int mMealMinutes;

	private static final Pattern IGNORE_MARKER = Pattern.compile("__ign(\\d+)__");
	private static final Pattern MEAL_MARKER = Pattern.compile("#meal(\\d+)#");

	private static final String WEEKDAY = "(?:monday|tuesday|wednesday|thursday|friday|saturday|sunday)";
	private static final String[] WEEKDAYS = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
	private static final String MONTH = "(?:january|february|march|april|may|june|july|august|september|october|november|december"
			+ "|jan|feb|mar|apr|jun|jul|aug|sept|sep|oct|nov|dec)\\.?";
	private static final String[] MONTHS = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
	private static final String NUMBER = "(?:\\d+|an?|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|other)";
	private static final String[] NUMBER_WORDS = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve" };
	private static final String DAY_OF_MONTH = "(?:[12]\\d|3[01]|0?[1-9])";

	private static final String DATE = "(?:today|tonight|tomorrow|yesterday"
			+ "|(?:(?:next|this|coming)\\s+)?" + WEEKDAY
			+ "|in\\s+(?:\\d+|an?|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)\\s+(?:days?|weeks?|months?|years?|hours?|hrs?|minutes?|mins?)"
			+ "|" + MONTH + "\\s+" + DAY_OF_MONTH + "(?:st|nd|rd|th)?(?:,?\\s+\\d{4})?"
			+ "|" + DAY_OF_MONTH + "(?:st|nd|rd|th)?\\s+(?:of\\s+)?" + MONTH + "(?:,?\\s+\\d{4})?"
			+ "|\\d{4}-\\d{1,2}-\\d{1,2}"
			+ "|\\d{1,2}/\\d{1,2}(?:/\\d{4}|/\\d{2})?"
			+ ")(?![\\w/])";
	private static final String MERIDIEM = "(?:\\s*(?:am|pm|a\\.m\\.?|p\\.m\\.?)|[ap])";
	private static final String TIME = "(?:\\d{1,2}(?::\\d{2})?" + MERIDIEM + "?\\s*[-\u2013]\\s*)?"
			+ "(?:\\d{1,2}(?::\\d{2})?" + MERIDIEM + "|\\d{1,2}:\\d{2})(?![\\w:])";
	private static final Pattern DATE_TIME = Pattern.compile("(?i)\\b(?:(?<d1>" + DATE + ")(?:(?:\\s+|\\s*,\\s*)(?:(?:at|@)\\s*)?(?<t1>" + TIME + "))?"
			+ "|(?<t2>" + TIME + ")(?:(?:\\s+|\\s*,\\s*)(?:on\\s+)?(?<d2>" + DATE + "))?)");
	private static final Pattern TIME_PARTS = Pattern.compile("(?i)(?:(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm|a\\.m\\.?|p\\.m\\.?|a|p)?\\s*[-\u2013]\\s*)?"
			+ "(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm|a\\.m\\.?|p\\.m\\.?|a|p)?");
	private static final Pattern DURATION = Pattern.compile("(?i)\\b(?:for|lasting)\\s+(?:(half\\s+an?\\s+hour)"
			+ "|(\\d+(?:\\.\\d+)?|an?|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)\\s*(minutes?|mins?|m|hours?|hrs?|h|days?|d|weeks?|wks?|w)\\b"
			+ "(?:\\s*(?:and\\s+)?(\\d+)\\s*(?:minutes?|mins?|m)\\b)?)");

	/**
	 * Parses the text and returns the results: an empty map when nothing was recognised or the grammar
	 * failed.
	 */
	public HashMap<String, Object> parseText(String s)
	{
		parsedObjects = new HashMap<String, Object>();
		mIgnoreTexts.clear();
		mMeals.clear();
		mMealMinutes = -1;
		mTokenIndex = 0;
		tokenList = new ArrayList<NLToken>();
		mNow = Calendar.getInstance();
		setText(s == null ? "" : s);
		if (text.length() == 0) return parsedObjects;
		preProcess();
		tokenize();
		parse();
		postProcess();
		return parsedObjects;
	}

	public abstract void preProcess();

	public abstract void tokenize();

	public abstract void parse();

	public abstract void postProcess();

	/** Returns the next token of the token list, null at its end. */
	protected NLToken nextToken()
	{
		if (mTokenIndex >= tokenList.size()) return null;
		return tokenList.get(mTokenIndex++);
	}

	/** Sets the text with runs of white space made single spaces and the ends trimmed. */
	private void setText(String s)
	{
		text = s.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Takes every "label value" (also "label: value") out of the text and stores the values, comma
	 * separated, under the key. A value is one word, a comma list of words or a text in double quotes.
	 */
	protected void extractTextWithLabel(String labelRegex, String key)
	{
		Pattern p = Pattern.compile("(?i)(^|\\s)(?:" + labelRegex + ")(?:\\s*[:=]\\s*|\\s+)(?:\"([^\"]*)\"|([^\\s,\"]+(?:\\s*,\\s*[^\\s,\"]+)*))(?=\\s|$)");
		Matcher m = p.matcher(text);
		StringBuffer sb = new StringBuffer();
		StringBuilder values = new StringBuilder();
		while (m.find()) {
			String value = m.group(2) != null ? m.group(2) : m.group(3).replaceAll("\\s*,\\s*", ",");
			if (value.trim().length() != 0) {
				if (values.length() != 0) values.append(',');
				values.append(value.trim());
			}
			m.appendReplacement(sb, "$1");
		}
		m.appendTail(sb);
		if (values.length() != 0) {
			String old = (String)parsedObjects.get(key);
			parsedObjects.put(key, old == null ? values.toString() : old + "," + values);
		}
		setText(sb.toString());
	}

	/** Replaces text in double quotes by marker words, so that no later step reads dates or keywords in it. */
	protected void swapIgnoreTextForMarker()
	{
		Matcher m = Pattern.compile("[\"\u201c]([^\"\u201c\u201d]*)[\"\u201d]").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			mIgnoreTexts.add(m.group(1));
			m.appendReplacement(sb, "__ign" + (mIgnoreTexts.size() - 1) + "__");
		}
		m.appendTail(sb);
		setText(sb.toString());
	}

	/**
	 * Restores the texts that markers stand for in the values of the given keys ("description" and the
	 * like), and tidies the spaces left.
	 */
	protected void replaceIgnoreTextAndRemoveMarkersForKeys(List<String> keys)
	{
		for (String key : keys) {
			Object o = parsedObjects.get(key);
			if (!(o instanceof String)) continue;
			Matcher m = IGNORE_MARKER.matcher((String)o);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				int i = Integer.parseInt(m.group(1));
				m.appendReplacement(sb, Matcher.quoteReplacement(i < mIgnoreTexts.size() ? mIgnoreTexts.get(i) : ""));
			}
			m.appendTail(sb);
			parsedObjects.put(key, sb.toString().replaceAll("\\s+", " ").trim());
		}
	}

	/**
	 * Takes the first recurrence expression ("every week", "daily", "every other month", "every 3 days",
	 * "every weekday", "every friday" ...) out of the text; puts the kind under freqKey and the interval
	 * under intervalKey. "every friday" leaves "friday" in the text as the first date.
	 */
	protected void handleRecurrenceWithFrequencyKey(String freqKey, String intervalKey)
	{
		String rep = "(?:repeat(?:s|ing)?\\s+)?";
		Matcher m;
		CalRecurrenceType type = null;
		int interval = 1;
		String replacement = " ";
		if ((m = find("(?i)\\b" + rep + "(?:(?:every|each|on)\\s+week\\s*days?|weekdays)\\b")) != null) {
			type = new NLP_REPEAT_FREQUENCY_WEEKDAYS();
		} else if ((m = find("(?i)\\b" + rep + "(?:(?:every|each|on)\\s+weekends?|weekends)\\b")) != null) {
			type = new NLP_REPEAT_FREQUENCY_WEEKENDS();
		} else if ((m = find("(?i)\\b" + rep + "(?:every|each)\\s+(other\\s+)?(" + WEEKDAY + ")s?\\b")) != null) {
			type = new CalRecurrenceWeekly();
			interval = m.group(1) != null ? 2 : 1;
			replacement = " " + m.group(2) + " ";
		} else if ((m = find("(?i)\\b" + rep + "(?:every|each)\\s+(" + NUMBER + "\\s+)?(day|week|month|year)s?\\b")) != null) {
			interval = m.group(1) == null ? 1 : numberValue(m.group(1).trim());
			type = frequencyFor(m.group(2));
		} else if ((m = find("(?i)\\b" + rep + "(daily|weekly|monthly|yearly|annually|biweekly|fortnightly)\\b")) != null) {
			String w = m.group(1).toLowerCase(Locale.US);
			if (w.equals("biweekly") || w.equals("fortnightly")) {
				type = new CalRecurrenceWeekly();
				interval = 2;
			} else {
				type = frequencyFor(w);
			}
		}
		if (type == null || interval <= 0) return;
		parsedObjects.put(freqKey, type);
		parsedObjects.put(intervalKey, Integer.valueOf(interval));
		setText(text.substring(0, m.start()) + replacement + text.substring(m.end()));
	}

	private Matcher find(String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m : null;
	}

	/** Recurrence kind for a unit or adverb: day/daily, week/weekly, month/monthly, else yearly. */
	private static CalRecurrenceType frequencyFor(String unit)
	{
		switch (Character.toLowerCase(unit.charAt(0))) {
			case 'd': return new CalRecurrenceDaily();
			case 'w': return new CalRecurrenceWeekly();
			case 'm': return new CalRecurrenceMonthly();
			default: return new CalRecurrenceYearly();
		}
	}

	/** Value of a number given in digits or words ("a", "an", "one" ... "twelve", "other" = 2); -1 if none. */
	private static int numberValue(String s)
	{
		s = s.toLowerCase(Locale.US);
		if (s.matches("\\d+")) return s.length() > 6 ? -1 : Integer.parseInt(s);
		if (s.equals("a") || s.equals("an")) return 1;
		if (s.equals("other")) return 2;
		for (int i = 0; i < NUMBER_WORDS.length; i++) {
			if (NUMBER_WORDS[i].equals(s)) return i;
		}
		return -1;
	}

	/** Normalises common ways of naming days and times of day ("tmrw", "next week", "noon" ...). */
	protected void swapCommonDates()
	{
		String t = text;
		t = t.replaceAll("(?i)\\b(?:tmrw|tmrow|tmr|tomorow|tommorow|tommorrow|2morrow|2moro)\\b", "tomorrow");
		t = t.replaceAll("(?i)\\btonite\\b", "tonight");
		t = t.replaceAll("(?i)\\b(?:the\\s+)?day\\s+after\\s+tomorrow\\b", "in 2 days");
		t = t.replaceAll("(?i)\\bnext\\s+(week|month|year)\\b", "in 1 $1");
		t = t.replaceAll("(?i)\\b(\\d+|a|one|two|three|four|five|six|seven|eight|nine|ten)\\s+(days?|weeks?)\\s+from\\s+(?:now|today)\\b", "in $1 $2");
		t = t.replaceAll("(?i)\\bthis\\s+weekend\\b", "saturday");
		t = t.replaceAll("(?i)\\bnext\\s+weekend\\b", "next saturday");
		t = t.replaceAll("(?i)\\b(?:noon|midday)\\b", "12:00");
		t = t.replaceAll("(?i)\\bmidnight\\b", "23:59");
		setText(t);
	}

	/** Makes 4-digit times ("at 1430", "0900h"), "at 930" and "at 9.30" read as h:mm. */
	protected void fix24HourTimes()
	{
		String t = text;
		t = t.replaceAll("(?i)(^|\\s)(at|@)\\s*([01]\\d|2[0-3])([0-5]\\d)\\b", "$1$2 $3:$4");
		t = t.replaceAll("(?i)\\b([01]\\d|2[0-3])([0-5]\\d)\\s*(?:h|hrs|hours)\\b", "$1:$2");
		t = t.replaceAll("(?i)(^|\\s)(at|@)\\s*([1-9])([0-5]\\d)\\b", "$1$2 $3:$4");
		t = t.replaceAll("(?i)(^|\\s)(at|@)\\s*([01]?\\d|2[0-3])[.h]([0-5]\\d)\\b", "$1$2 $3:$4");
		setText(t);
	}

	/**
	 * Makes a plain number after "at" (and "N o'clock") a time: 1 to 7 are read as afternoon or evening
	 * hours, 8 to 23 as they are.
	 */
	protected void swapNumbersForTimes()
	{
		Matcher m = Pattern.compile("(?i)(?:((?:^|\\s)(?:at|@)\\s*)(\\d{1,2})(?!\\s*(?:[:./]\\d|[ap]\\.?m\\b|[ap]\\b|o'?clock\\b|(?:st|nd|rd|th)\\b|\\d))"
				+ "|\\b(\\d{1,2})\\s*o'?clock\\b)").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String num = m.group(2) != null ? m.group(2) : m.group(3);
			int h = Integer.parseInt(num);
			if (h > 23 || (m.group(2) != null && h == 0)) {
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
				continue;
			}
			if (h >= 1 && h <= 7) h += 12;
			String time = String.format(Locale.US, "%d:00", h);
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) != null ? m.group(1) + time : time));
		}
		m.appendTail(sb);
		setText(sb.toString());
	}

	/** Parts an '@' from the word it is written against ("@cafe" becomes "@ cafe"). */
	protected void swapAtSign()
	{
		setText(text.replaceAll("(^|\\s)@(?=\\S)", "$1@ "));
	}

	/**
	 * Swaps numbered days of the month ("the 5th", "on the 21st") for the next such date, written as
	 * m/d/yyyy.
	 */
	protected void swapSingleDigitDates()
	{
		Matcher m = Pattern.compile("(?i)\\b(?:(on)\\s+)?(?:the\\s+)(" + DAY_OF_MONTH + ")(?:st|nd|rd|th)\\b(?!\\s+(?:of\\s+)?" + MONTH + ")").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int day = Integer.parseInt(m.group(2));
			Calendar c = startOfDay(mNow);
			// The next date with this day number, today included; months too short are skipped
			for (int i = 0; i < 24; i++) {
				if (day <= c.getActualMaximum(Calendar.DAY_OF_MONTH) && (i > 0 || day >= c.get(Calendar.DAY_OF_MONTH))) break;
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.add(Calendar.MONTH, 1);
			}
			String date = String.format(Locale.US, "%d/%d/%d", c.get(Calendar.MONTH) + 1, day, c.get(Calendar.YEAR));
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) != null ? m.group(1) + " " + date : date));
		}
		m.appendTail(sb);
		setText(sb.toString());
	}

	/**
	 * Replaces meal words by placeholders no later step reads, and takes the time of the first meal
	 * (breakfast 8:00, brunch 11:00, lunch 12:00, dinner and supper 19:00) for dates given without one.
	 */
	protected void obfuscateMeals()
	{
		Matcher m = Pattern.compile("(?i)\\b(breakfast|brunch|lunch|dinner|supper)\\b").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String meal = m.group(1);
			if (mMealMinutes < 0) {
				String l = meal.toLowerCase(Locale.US);
				mMealMinutes = l.equals("breakfast") ? 8 * 60 : l.equals("brunch") ? 11 * 60 : l.equals("lunch") ? 12 * 60 : 19 * 60;
			}
			mMeals.add(meal);
			m.appendReplacement(sb, "#meal" + (mMeals.size() - 1) + "#");
		}
		m.appendTail(sb);
		setText(sb.toString());
	}

	/**
	 * Restores the meal words in the value of the key; returns the first meal restored, in lower case,
	 * or null if the value had none.
	 */
	protected String unobfuscateMealsForKey(String key)
	{
		Object o = parsedObjects.get(key);
		if (!(o instanceof String)) return null;
		Matcher m = MEAL_MARKER.matcher((String)o);
		StringBuffer sb = new StringBuffer();
		String first = null;
		while (m.find()) {
			int i = Integer.parseInt(m.group(1));
			String meal = i < mMeals.size() ? mMeals.get(i) : "";
			if (first == null) first = meal.toLowerCase(Locale.US);
			m.appendReplacement(sb, Matcher.quoteReplacement(meal));
		}
		m.appendTail(sb);
		parsedObjects.put(key, sb.toString());
		return first;
	}

	/** Makes every match of the expression in untokenized text a token of the given type. */
	protected void tokenizeExprUsingTokenType(int type, String regex, boolean caseInsensitive)
	{
		final int tokenType = type;
		splitTokens(Pattern.compile(regex, caseInsensitive ? Pattern.CASE_INSENSITIVE : 0), new MatchHandler() {
			public ArrayList<NLToken> tokensFor(Matcher m, String s)
			{
				ArrayList<NLToken> list = new ArrayList<NLToken>();
				list.add(NLToken.tokenWithString(s, m.start(), m.end(), tokenType));
				return list;
			}
		});
	}

	/**
	 * Makes the date/time expressions of untokenized text tokens of dateTokenType carrying their date; a
	 * time range ("9-11am") also gives a token of durationTokenType with its length.
	 */
	protected void tokenizeDateTimeUsingTokenType(int dateTokenType, int durationTokenType)
	{
		final int dateType = dateTokenType;
		final int durationType = durationTokenType;
		splitTokens(DATE_TIME, new MatchHandler() {
			public ArrayList<NLToken> tokensFor(Matcher m, String s)
			{
				return dateTimeTokens(m, s, dateType, durationType);
			}
		});
	}

	/** Makes duration expressions ("for 2 hours", "for half an hour") of untokenized text tokens of the type. */
	protected void tokenizeDurationUsingTokenType(int type)
	{
		final int tokenType = type;
		splitTokens(DURATION, new MatchHandler() {
			public ArrayList<NLToken> tokensFor(Matcher m, String s)
			{
				NSDateComponents c = new NSDateComponents();
				if (m.group(1) != null) {
					c.minute = 30;
				} else {
					String n = m.group(2).toLowerCase(Locale.US);
					double value = n.matches("[\\d.]+") ? Double.parseDouble(n) : numberValue(n);
					if (value <= 0) return null;
					char unit = Character.toLowerCase(m.group(3).charAt(0));
					if (unit == 'm') {
						c.minute = (int)Math.round(value);
					} else if (unit == 'h') {
						int minutes = (int)Math.round(value * 60);
						c.hour = minutes / 60;
						c.minute = minutes % 60;
					} else if (unit == 'd') {
						c.day = (int)Math.round(value);
					} else {
						c.day = (int)Math.round(value * 7);
					}
					if (m.group(4) != null) c.minute += Integer.parseInt(m.group(4));
				}
				NLToken t = NLToken.tokenWithString(s, m.start(), m.end(), tokenType);
				t.duration = c;
				ArrayList<NLToken> list = new ArrayList<NLToken>();
				list.add(t);
				return list;
			}
		});
	}

	private interface MatchHandler {
		/** Tokens for the match, or null when the match is not to be taken. */
		ArrayList<NLToken> tokensFor(Matcher m, String s);
	}

	/** Splits every untokenized (type 0) token around the matches of the pattern the handler takes. */
	private void splitTokens(Pattern p, MatchHandler handler)
	{
		ArrayList<NLToken> out = new ArrayList<NLToken>();
		for (NLToken tok : tokenList) {
			if (tok.type != 0) {
				out.add(tok);
				continue;
			}
			String s = tok.string;
			Matcher m = p.matcher(s);
			m.useTransparentBounds(true);
			m.useAnchoringBounds(false);
			int pos = tok.rangeFrom;
			int from = tok.rangeFrom;
			while (from < tok.rangeTo) {
				m.region(from, tok.rangeTo);
				if (!m.find()) break;
				ArrayList<NLToken> made = m.end() > m.start() ? handler.tokensFor(m, s) : null;
				if (made == null) {
					from = m.start() + 1;
					continue;
				}
				if (m.start() > pos) out.add(NLToken.tokenWithString(s, pos, m.start(), 0));
				out.addAll(made);
				pos = m.end();
				from = m.end();
			}
			if (pos < tok.rangeTo) out.add(NLToken.tokenWithString(s, pos, tok.rangeTo, 0));
		}
		tokenList = out;
	}

	private static Calendar startOfDay(Calendar c)
	{
		Calendar r = (Calendar)c.clone();
		r.set(Calendar.HOUR_OF_DAY, 0);
		r.set(Calendar.MINUTE, 0);
		r.set(Calendar.SECOND, 0);
		r.set(Calendar.MILLISECOND, 0);
		return r;
	}

	/** Tokens for a date/time match, or null when it names no real date or time. */
	private ArrayList<NLToken> dateTimeTokens(Matcher m, String s, int dateType, int durationType)
	{
		String d = m.group("d1") != null ? m.group("d1") : m.group("d2");
		String t = m.group("t1") != null ? m.group("t1") : m.group("t2");
		int timeGroupStart = m.group("t1") != null ? m.start("t1") : m.start("t2");
		int timeGroupEnd = m.group("t1") != null ? m.end("t1") : m.end("t2");
		Calendar c = startOfDay(mNow);
		boolean hasTime = false;
		int defaultMinutes = mMealMinutes;
		if (d != null) {
			d = d.toLowerCase(Locale.US).replaceAll("\\s+", " ").trim();
			Matcher dm;
			if (d.equals("today")) {
				;
			} else if (d.equals("tonight")) {
				if (defaultMinutes < 0) defaultMinutes = 20 * 60;
			} else if (d.equals("tomorrow")) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			} else if (d.equals("yesterday")) {
				c.add(Calendar.DAY_OF_MONTH, -1);
			} else if ((dm = Pattern.compile("(?:(next|this|coming) )?(" + WEEKDAY + ")").matcher(d)).matches()) {
				int target = 1;
				for (int i = 0; i < WEEKDAYS.length; i++) {
					if (WEEKDAYS[i].equals(dm.group(2))) target = i + 1;
				}
				int delta = (target - c.get(Calendar.DAY_OF_WEEK) + 7) % 7;
				if ("next".equals(dm.group(1))) delta += 7;
				c.add(Calendar.DAY_OF_MONTH, delta);
			} else if ((dm = Pattern.compile("in (\\S+) (\\S+)").matcher(d)).matches()) {
				int n = numberValue(dm.group(1));
				if (n < 0) return null;
				char unit = dm.group(2).charAt(0);
				if (unit == 'd') {
					c.add(Calendar.DAY_OF_MONTH, n);
				} else if (unit == 'w') {
					c.add(Calendar.DAY_OF_MONTH, 7 * n);
				} else if (dm.group(2).startsWith("mo")) {
					c.add(Calendar.MONTH, n);
				} else if (unit == 'y') {
					c.add(Calendar.YEAR, n);
				} else {
					c = (Calendar)mNow.clone();
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					c.add(unit == 'h' ? Calendar.HOUR_OF_DAY : Calendar.MINUTE, n);
					hasTime = true;
				}
			} else if ((dm = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(d)).matches()) {
				if (!setDate(c, Integer.parseInt(dm.group(1)), Integer.parseInt(dm.group(2)), Integer.parseInt(dm.group(3)))) return null;
			} else if ((dm = Pattern.compile("(\\d{1,2})/(\\d{1,2})(?:/(\\d{2,4}))?").matcher(d)).matches()) {
				int month = Integer.parseInt(dm.group(1));
				int day = Integer.parseInt(dm.group(2));
				if (month > 12 && day <= 12) {
					int x = month;
					month = day;
					day = x;
				}
				if (!setDateOfYear(c, dm.group(3), month, day)) return null;
			} else if ((dm = Pattern.compile("([a-z]+)\\.? (\\d{1,2})(?:st|nd|rd|th)?(?:,? (\\d{4}))?").matcher(d)).matches()) {
				if (!setDateOfYear(c, dm.group(3), monthNumber(dm.group(1)), Integer.parseInt(dm.group(2)))) return null;
			} else if ((dm = Pattern.compile("(\\d{1,2})(?:st|nd|rd|th)? (?:of )?([a-z]+)\\.?(?:,? (\\d{4}))?").matcher(d)).matches()) {
				if (!setDateOfYear(c, dm.group(3), monthNumber(dm.group(2)), Integer.parseInt(dm.group(1)))) return null;
			} else {
				return null;
			}
		}
		NSDateComponents range = null;
		if (t != null) {
			Matcher tm = TIME_PARTS.matcher(t.trim());
			if (!tm.matches()) return null;
			int end = minutesOfDay(tm.group(4), tm.group(5), tm.group(6));
			if (end < 0) return null;
			int start = end;
			if (tm.group(1) != null) {
				String meridiem = tm.group(3);
				start = minutesOfDay(tm.group(1), tm.group(2), meridiem != null ? meridiem : tm.group(6));
				if (meridiem == null && tm.group(6) != null && start > end) {
					start = minutesOfDay(tm.group(1), tm.group(2), tm.group(6).toLowerCase(Locale.US).startsWith("p") ? "am" : "pm");
				}
				if (start < 0) return null;
				int length = end - start;
				if (length <= 0) length += 24 * 60;
				range = new NSDateComponents();
				range.hour = length / 60;
				range.minute = length % 60;
			}
			c = startOfDay(c);
			c.set(Calendar.HOUR_OF_DAY, start / 60);
			c.set(Calendar.MINUTE, start % 60);
			hasTime = true;
			// A time alone is the next such time: today's, or tomorrow's once it has passed
			if (d == null && c.before(mNow)) c.add(Calendar.DAY_OF_MONTH, 1);
		} else if (!hasTime && defaultMinutes >= 0) {
			c.set(Calendar.HOUR_OF_DAY, defaultMinutes / 60);
			c.set(Calendar.MINUTE, defaultMinutes % 60);
			hasTime = true;
		}
		ArrayList<NLToken> list = new ArrayList<NLToken>();
		NLToken token = NLToken.tokenWithString(s, m.start(), m.end(), dateType);
		token.date = c.getTime();
		token.hasTime = hasTime;
		token.hasDate = d != null;
		list.add(token);
		if (range != null) {
			NLToken durationToken = NLToken.tokenWithString(s, timeGroupStart, timeGroupEnd, durationType);
			durationToken.duration = range;
			list.add(durationToken);
		}
		return list;
	}

	/** Minutes since midnight of a clock time, or -1 if it is no valid time. */
	private static int minutesOfDay(String hour, String minute, String meridiem)
	{
		int h = Integer.parseInt(hour);
		int min = minute == null ? 0 : Integer.parseInt(minute);
		if (min > 59) return -1;
		if (meridiem != null) {
			if (h < 1 || h > 12) return -1;
			h = h % 12;
			if (meridiem.toLowerCase(Locale.US).startsWith("p")) h += 12;
		} else if (h > 23) {
			return -1;
		}
		return h * 60 + min;
	}

	private static int monthNumber(String name)
	{
		String n = name.length() > 3 ? name.substring(0, 3) : name;
		for (int i = 0; i < MONTHS.length; i++) {
			if (MONTHS[i].equals(n)) return i + 1;
		}
		return -1;
	}

	/** Sets the calendar to the day; false if there is no such day. */
	private static boolean setDate(Calendar c, int year, int month, int day)
	{
		if (month < 1 || month > 12 || day < 1) return false;
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month - 1);
		if (day > c.getActualMaximum(Calendar.DAY_OF_MONTH)) return false;
		c.set(Calendar.DAY_OF_MONTH, day);
		return true;
	}

	/** Sets the calendar (today) to the day; with no year given, the next such day, today included. */
	private boolean setDateOfYear(Calendar c, String year, int month, int day)
	{
		Calendar today = startOfDay(mNow);
		if (year != null) {
			int y = Integer.parseInt(year);
			return setDate(c, y < 100 ? 2000 + y : y, month, day);
		}
		for (int y = today.get(Calendar.YEAR); y <= today.get(Calendar.YEAR) + 4; y++) {
			if (setDate(c, y, month, day) && !c.before(today)) return true;
		}
		return false;
	}
}
