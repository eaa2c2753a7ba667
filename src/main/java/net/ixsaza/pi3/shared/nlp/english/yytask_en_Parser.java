package net.ixsaza.pi3.shared.nlp.english;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.ixsaza.pi3.shared.nlp.NLParser;
import net.ixsaza.pi3.shared.nlp.NLToken;
import net.ixsaza.pi3.shared.nlp.NSDateComponents;

/**
 * Grammar parser for English task entry, written by hand in the shape of a Bison Java parser: it pulls
 * its tokens from the Lexer (yylex/getLVal), reports a failed parse to yyerror and leaves its results in
 * the lexer's parsedObjects.
 *
 * <pre>
 * input    : element*
 * element  : WORD | MARKER                          description word
 *          | AT WORD+                               location
 *          | REMIND_ME [TO | OF | ABOUT]            reminder
 *          | date [DURATION]
 *          | DURATION                               duration
 *          | keyword                                a keyword with no date after it is a word
 * date     : [ON | AT] DATETIME [endmark DATETIME]  due date (a start date when a duration is given,
 *                                                   DATETIME_D), with an end mark: start and due date
 *          | (FROM | STARTING) DATETIME [endmark DATETIME]   start [and due] date
 *          | (BY | BEFORE | DUE | endmark) DATETIME due date
 * endmark  : TO | THRU | THROUGH | UNTIL
 * </pre>
 * A second start, due date or duration is a syntax error.
 */
public class yytask_en_Parser {

	/** Communication interface between the scanner and the parser. */
	public interface Lexer {
		/** End of input. */
		public static final int EOF = 0;
		public static final int WORD = 258;
		public static final int DATETIME = 259;
		/** A date/time when a duration is also given. */
		public static final int DATETIME_D = 260;
		/** Declared by the grammar; the lexer hands out none. */
		public static final int DATETIME_RANGE = 261;
		public static final int DURATION = 262;
		public static final int REMIND_ME = 263;
		public static final int TO = 264;
		public static final int OF = 265;
		public static final int ABOUT = 266;
		public static final int AT = 267;
		public static final int ON = 268;
		public static final int BY = 269;
		public static final int BEFORE = 270;
		public static final int FROM = 271;
		public static final int STARTING = 272;
		public static final int THRU = 273;
		public static final int THROUGH = 274;
		public static final int UNTIL = 275;
		public static final int DUE = 276;
		public static final int MARKER = 277;

		/** The semantic value (the NLToken) of the token last returned by yylex. */
		Object getLVal();

		/** Returns the next token type, EOF (0) at the end. */
		int yylex() throws IOException;

		/** Reports a syntax error. */
		void yyerror(String msg);
	}

	private final Lexer yylexer;

	private int[] mTypes;
	private NLToken[] mValues;
	private int mPos;

	private ArrayList<String> mWords;
	private ArrayList<String> mLocation;
	private NLToken mStart;
	private NLToken mDue;
	private NSDateComponents mDuration;
	private boolean mReminder;

	public yytask_en_Parser(Lexer yylexer)
	{
		this.yylexer = yylexer;
	}

	/** Parses the input; true on success. On a syntax error yyerror is called and false returned. */
	public boolean parse() throws IOException
	{
		ArrayList<Integer> types = new ArrayList<Integer>();
		ArrayList<NLToken> values = new ArrayList<NLToken>();
		int type;
		while ((type = yylexer.yylex()) != Lexer.EOF) {
			types.add(type);
			values.add((NLToken)yylexer.getLVal());
		}
		mTypes = new int[types.size()];
		for (int i = 0; i < mTypes.length; i++) mTypes[i] = types.get(i);
		mValues = values.toArray(new NLToken[values.size()]);
		mPos = 0;
		mWords = new ArrayList<String>();
		mLocation = new ArrayList<String>();
		mStart = null;
		mDue = null;
		mDuration = null;
		mReminder = false;

		while (mPos < mTypes.length) {
			if (!element()) {
				yylexer.yyerror("syntax error");
				return false;
			}
		}
		accept();
		return true;
	}

	private int peek(int offset)
	{
		return mPos + offset < mTypes.length ? mTypes[mPos + offset] : Lexer.EOF;
	}

	private static boolean isDate(int type)
	{
		return type == Lexer.DATETIME || type == Lexer.DATETIME_D;
	}

	private static boolean isEndMark(int type)
	{
		return type == Lexer.TO || type == Lexer.THRU || type == Lexer.THROUGH || type == Lexer.UNTIL;
	}

	/** Parses one element at mPos; false on a syntax error. */
	private boolean element()
	{
		int type = peek(0);
		switch (type) {
			case Lexer.WORD:
			case Lexer.MARKER:
				word();
				return true;
			case Lexer.AT:
				if (isDate(peek(1))) {
					mPos++;
					return date();
				}
				if (peek(1) == Lexer.WORD) {
					mPos++;
					while (peek(0) == Lexer.WORD) {
						mLocation.add(mValues[mPos++].getText());
					}
					return true;
				}
				word();
				return true;
			case Lexer.REMIND_ME:
				mPos++;
				mReminder = true;
				if (peek(0) == Lexer.TO || peek(0) == Lexer.OF || peek(0) == Lexer.ABOUT) mPos++;
				return true;
			case Lexer.DATETIME:
			case Lexer.DATETIME_D:
				return date();
			case Lexer.ON:
				if (!isDate(peek(1))) break;
				mPos++;
				return date();
			case Lexer.FROM:
			case Lexer.STARTING:
				if (!isDate(peek(1))) break;
				mPos++;
				if (mStart != null) return false;
				mStart = mValues[mPos++];
				return dateEnd();
			case Lexer.BY:
			case Lexer.BEFORE:
			case Lexer.DUE:
			case Lexer.TO:
			case Lexer.THRU:
			case Lexer.THROUGH:
			case Lexer.UNTIL:
				if (!isDate(peek(1))) break;
				mPos++;
				if (mDue != null) return false;
				mDue = mValues[mPos++];
				return duration();
			case Lexer.DURATION:
				return duration();
			case Lexer.DATETIME_RANGE:
				return false;
		}
		// A keyword with no date after it stands for itself
		word();
		return true;
	}

	private void word()
	{
		mWords.add(mValues[mPos++].getText());
	}

	/** DATETIME [endmark DATETIME] [DURATION] */
	private boolean date()
	{
		NLToken date = mValues[mPos++];
		if (isEndMark(peek(0)) && isDate(peek(1))) {
			if (mStart != null) return false;
			mStart = date;
			return dateEnd();
		}
		if (date.type == Lexer.DATETIME_D) {
			// With a duration the date is the start; the due date follows from the duration
			if (mStart == null) {
				mStart = date;
			} else if (mDue == null) {
				mDue = date;
			} else {
				return false;
			}
		} else {
			if (mDue != null) return false;
			mDue = date;
		}
		return duration();
	}

	/** [endmark DATETIME] [DURATION] after a start date */
	private boolean dateEnd()
	{
		if (isEndMark(peek(0)) && isDate(peek(1))) {
			mPos++;
			if (mDue != null) return false;
			mDue = mValues[mPos++];
		}
		return duration();
	}

	/** [DURATION] */
	private boolean duration()
	{
		if (peek(0) != Lexer.DURATION) return true;
		if (mDuration != null) return false;
		mDuration = mValues[mPos++].duration;
		return true;
	}

	private static String join(ArrayList<String> words)
	{
		StringBuilder sb = new StringBuilder();
		for (String w : words) {
			if (sb.length() != 0) sb.append(' ');
			sb.append(w);
		}
		return sb.toString();
	}

	/**
	 * The date of an end token; an end given as a time alone ("9am to 11am") falls on the start's day,
	 * or on the next day when it would come before the start.
	 */
	private static Date endDate(NLToken start, NLToken end)
	{
		if (start == null || end.hasDate || !end.hasTime) return new Date(end.date.getTime());
		Calendar s = Calendar.getInstance();
		s.setTime(start.date);
		Calendar e = Calendar.getInstance();
		e.setTime(end.date);
		e.set(s.get(Calendar.YEAR), s.get(Calendar.MONTH), s.get(Calendar.DAY_OF_MONTH));
		if (e.before(s)) e.add(Calendar.DAY_OF_MONTH, 1);
		return e.getTime();
	}

	/** Puts the results into the lexer's parsedObjects. */
	private void accept()
	{
		NLParser parser = (NLParser)yylexer;
		if (mWords.size() != 0) parser.parsedObjects.put("description", join(mWords));
		if (mLocation.size() != 0) parser.parsedObjects.put("location", join(mLocation));
		if (mStart != null) {
			parser.parsedObjects.put("startDate", new Date(mStart.date.getTime()));
			parser.parsedObjects.put("startDateHasTime", Boolean.valueOf(mStart.hasTime));
		}
		if (mDue != null) {
			parser.parsedObjects.put("dueDate", endDate(mStart, mDue));
			parser.parsedObjects.put("dueDateHasTime", Boolean.valueOf(mDue.hasTime));
		}
		if (mDuration != null) parser.parsedObjects.put("duration", mDuration);
		if (mReminder) parser.parsedObjects.put("reminder", Boolean.TRUE);
	}
}
