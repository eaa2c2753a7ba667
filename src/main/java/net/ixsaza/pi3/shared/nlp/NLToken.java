package net.ixsaza.pi3.shared.nlp;

import java.util.Date;

/**
 * A token of the natural language input: a range of the (pre-processed) text and its grammar token
 * type. Date/time tokens also carry the date they stand for, duration tokens their length.
 */
public class NLToken {

	/** The whole text the range points into. */
	public String string;
	public int rangeFrom;
	public int rangeTo;
	/** Token type as handed to the grammar; 0 = not yet tokenized text. */
	public int type;

	/** Date/time tokens: the date, whether a time of day was given and whether a day was named. */
	public Date date;
	public boolean hasTime;
	public boolean hasDate;
	/** Duration tokens: the length. */
	public NSDateComponents duration;

	public static NLToken tokenWithString(String s, int from, int to, int type)
	{
		NLToken t = new NLToken();
		t.string = s;
		t.rangeFrom = from;
		t.rangeTo = to;
		t.type = type;
		return t;
	}

	/** Extends this token's range so that it also covers the other token. */
	public void append(NLToken other)
	{
		rangeFrom = Math.min(rangeFrom, other.rangeFrom);
		rangeTo = Math.max(rangeTo, other.rangeTo);
	}

	/** The text this token covers. */
	public String getText()
	{
		return string.substring(rangeFrom, rangeTo);
	}

	@Override public String toString()
	{
		return type + ":'" + getText() + "'";
	}
}
