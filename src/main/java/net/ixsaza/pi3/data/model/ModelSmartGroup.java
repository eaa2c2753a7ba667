/*
 * Turns a smart group's stored task predicate into an SQL selection over view_tasks and into
 * readable text, and splits or rebuilds the predicate's include-completed part. A Parser reads the
 * text once by recursive descent and builds a tree of Group, Not, Const and Compare nodes. Each
 * Compare is checked against the kind of its key from KEYS before it is kept. toSql and toText
 * then walk the finished tree. Parse errors are thrown as IllegalArgumentException, which the
 * public parsing methods catch and replace with a fallback.
 */
package net.ixsaza.pi3.data.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Smart groups: saved rules that select tasks. A smart group's "predicate" (entity 'Task') is a
 * predicate in the style of the Cocoa predicate format, and "predicate_parsed" the SQL over
 * view_tasks made from it by getFilterSelection (with %JD_TODAY% standing for today's Julian day).
 *
 * <pre>
 * predicate  := "completed == NO AND (" rule ")"   (completed tasks excluded)
 *             | "completed == NO"                  (excluded, no rule)
 *             | rule                               (completed tasks included)
 *             | "TRUEPREDICATE"                    (included, no rule)
 * rule       := term { ("AND" | "&&" | "OR" | "||") term }     AND binds tighter than OR
 * term       := ("NOT" | "!") term | "(" rule ")" | "TRUEPREDICATE" | "FALSEPREDICATE"
 *             | key op value
 * op         := "==" | "=" | "!=" | "&lt;&gt;" | "&lt;" | "&lt;=" | "&gt;" | "&gt;="
 *             | ("CONTAINS" | "BEGINSWITH" | "ENDSWITH") ["[c]" | "[cd]"]     (text keys only)
 * value      := number | "text" | 'text' | YES | NO | TRUE | FALSE | NIL | TODAY [("+" | "-") days]
 * </pre>
 * Keys: text keys title, note, priority (the "A1" style priority); yes/no keys starred, hasAlarm,
 * recurring, completed; number keys importance (0..4), action (0..10), progress (0..100), type
 * (task_type); id keys folder, context, tag, calendar, parent (0 or NIL = none); day keys startDate,
 * dueDate, completedDate compared with TODAY[+-n], NIL or a Julian day (an undated task never
 * counts as before a day). Keys and keywords are case-insensitive; in strings a backslash escapes
 * the next character. Example: {@code completed == NO AND (dueDate <= TODAY + 7 AND title
 * CONTAINS[c] "report")}.
 */
public class ModelSmartGroup {
	private static final String COMPLETED_EXCLUDED = "completed == NO";
	private static final String ALL = "TRUEPREDICATE";
	/**
	 * Matches the excluded-completed form with a rule. "==?" takes = or ==, and the greedy group 3
	 * runs from the first ( after AND to the last ), so the inner text still has to be checked.
	 */
	private static final Pattern COMP_AND_RULE = Pattern.compile(
			"^completed\\s*==?\\s*(NO|FALSE|0)\\s*(AND|&&)\\s*\\((.*)\\)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The excluded form with no rule, such as "completed = false".
	 */
	private static final Pattern COMP_ONLY = Pattern.compile(
			"^completed\\s*==?\\s*(NO|FALSE|0)$", Pattern.CASE_INSENSITIVE);

	/**
	 * The SQL selection over view_tasks for a stored predicate; "0" (nothing) if it does not parse.
	 */
	public static String getFilterSelection(Context ctx, String predicate) {
		// No predicate selects every task.
		if (predicate == null || predicate.trim().length() == 0)
			return "1";
		try {
			// The whole predicate is parsed, including any leading "completed == NO" part, which
			// becomes completed=0 like any yes/no comparison. Example: "completed == NO AND
			// (starred == YES)" gives "(completed=0) AND (starred!=0)".
			return new Parser(predicate).parseAll().toSql();
		} catch (IllegalArgumentException e) {
			Log.e("PIA3", "Smart group predicate not understood: " + predicate + " (" + e.getMessage() + ")");
			// An unreadable predicate selects nothing rather than everything.
			return "0";
		}
	}

	/**
	 * 1 if the predicate includes completed tasks, 0 if it excludes them (also for none).
	 */
	public static int getCompPredicate(String predicate) {
		// Both "completed == NO" forms and an empty predicate give a null flag, so all of them
		// count as excluding.
		return split(predicate)[0] == null ? 0 : 1;
	}

	/**
	 * The rule part of a predicate ("" for none).
	 */
	public static String getOtherPredicate(String predicate) {
		return split(predicate)[1];
	}

	/**
	 * Joins the include-completed flag (null = 0) and a rule ("" or null = none) into a predicate.
	 */
	public static String assemblePredicates(Integer comp, String rule) {
		// Any non-zero flag means completed tasks are included.
		boolean include = comp != null && comp != 0;
		boolean hasRule = rule != null && rule.trim().length() != 0;
		if (include)
			return hasRule ? rule.trim() : ALL;
		// The rule is wrapped in parentheses so that split's pattern can take it back out.
		// Example: flag 0 and "starred == YES" give "completed == NO AND (starred == YES)"; flag 1
		// and no rule give TRUEPREDICATE.
		return hasRule ? COMPLETED_EXCLUDED + " AND (" + rule.trim() + ")" : COMPLETED_EXCLUDED;
	}

	/**
	 * {include flag (null = excluded, else ""), rule}
	 */
	private static String[] split(String predicate) {
		if (predicate == null || predicate.trim().length() == 0)
			return new String[] { null, "" };
		String p = predicate.trim();
		if (COMP_ONLY.matcher(p).matches())
			return new String[] { null, "" };
		Matcher m = COMP_AND_RULE.matcher(p);
		if (m.matches()) {
			String rule = m.group(3).trim();
			// A parse error here does not make the predicate invalid; it only means the prefix
			// form does not apply, and the whole text is kept as the rule further down.
			try {
				new Parser(rule).parseAll();
				return new String[] { null, rule };
			} catch (IllegalArgumentException e) {
				// "completed == NO AND (a) OR (b)": the parentheses are not the rule's
			}
		}
		// TRUEPREDICATE alone means all tasks and no rule.
		if (p.equalsIgnoreCase(ALL))
			return new String[] { "", "" };
		// Any other text includes completed tasks and is its own rule, even if it tests completed
		// somewhere inside.
		return new String[] { "", p };
	}

	/**
	 * The rule as text for the user; the rule itself if it does not parse.
	 */
	public static String formatDisplayRule(Context ctx, String rule) {
		if (rule == null || rule.trim().length() == 0)
			return ctx.getString(R.string.label_sg_rule_none);
		try {
			// The top level is formatted with nested false, so an outer AND or OR group gets no
			// parentheses.
			return new Parser(rule).parseAll().toText(ctx, false);
		} catch (IllegalArgumentException e) {
			return rule;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Rule tree

	private static abstract class Node {
		abstract String toSql();

		abstract String toText(Context ctx, boolean nested);
	}

	/**
	 * A flat list of operands joined by one operator. The parser creates a Group only once it sees
	 * the operator, so a Group always holds at least two items.
	 */
	private static class Group extends Node {
		final boolean mAnd;
		final ArrayList<Node> mItems = new ArrayList<Node>();

		Group(boolean and) {
			mAnd = and;
		}

		String toSql() {
			StringBuilder sb = new StringBuilder();
			for (Node n : mItems) {
				if (sb.length() != 0)
					sb.append(mAnd ? " AND " : " OR ");
				// Each operand is parenthesised, so an OR inside an AND keeps its grouping in SQL
				// without any precedence tracking.
				sb.append('(').append(n.toSql()).append(')');
			}
			return sb.toString();
		}

		String toText(Context ctx, boolean nested) {
			StringBuilder sb = new StringBuilder();
			String join = " " + ctx.getString(mAnd ? R.string.label_sg_and : R.string.label_sg_or) + " ";
			for (Node n : mItems) {
				if (sb.length() != 0)
					sb.append(join);
				sb.append(n.toText(ctx, true));
			}
			// Nested groups are bracketed in the text for the same reason; the caller decides this
			// through nested.
			return nested ? "(" + sb + ")" : sb.toString();
		}
	}

	private static class Not extends Node {
		final Node mItem;

		Not(Node item) {
			mItem = item;
		}

		String toSql() {
			return "NOT (" + mItem.toSql() + ")";
		}

		/**
		 * The operand is passed with nested true, so a negated group reads as NOT (...).
		 */
		String toText(Context ctx, boolean nested) {
			return ctx.getString(R.string.label_sg_not) + " " + mItem.toText(ctx, true);
		}
	}

	private static class Const extends Node {
		final boolean mValue;

		Const(boolean value) {
			mValue = value;
		}

		String toSql() {
			return mValue ? "1" : "0";
		}

		/**
		 * TRUEPREDICATE reads with the same label as an empty rule.
		 */
		String toText(Context ctx, boolean nested) {
			return ctx.getString(mValue ? R.string.label_sg_rule_none : R.string.label_sg_rule_nothing);
		}
	}

	/**
	 * Kinds of key. They decide the allowed operators and values in check and the SQL form in
	 * toSql.
	 */
	private static final int KIND_TEXT = 0;
	private static final int KIND_BOOL = 1;
	private static final int KIND_NUMBER = 2;
	private static final int KIND_ID = 3;
	private static final int KIND_DAY = 4;

	/** key, kind, column, label */
	private static final Object[][] KEYS = {
		{ "title", KIND_TEXT, "title", R.string.label_sg_field_title },
		{ "note", KIND_TEXT, "note", R.string.label_sg_field_note },
		{ "priority", KIND_TEXT, "fc_priority", R.string.label_sg_field_priority },
		{ "starred", KIND_BOOL, "starred", R.string.label_sg_field_starred },
		{ "hasAlarm", KIND_BOOL, "has_alarm", R.string.label_sg_field_alarm },
		{ "recurring", KIND_BOOL, "rrule", R.string.label_sg_field_recurring },
		{ "completed", KIND_BOOL, "completed", R.string.label_sg_field_completed },
		{ "importance", KIND_NUMBER, "importance", R.string.label_sg_field_importance },
		{ "action", KIND_NUMBER, "action", R.string.label_sg_field_action },
		{ "progress", KIND_NUMBER, "progress", R.string.label_sg_field_progress },
		{ "type", KIND_NUMBER, "task_type", R.string.label_sg_field_type },
		{ "folder", KIND_ID, "folderId", R.string.label_sg_field_folder },
		{ "context", KIND_ID, "contextId", R.string.label_sg_field_context },
		{ "tag", KIND_ID, "tag", R.string.label_sg_field_tag },
		{ "calendar", KIND_ID, "calendar_id", R.string.label_sg_field_calendar },
		{ "parent", KIND_ID, "parentId", R.string.label_sg_field_parent },
		{ "startDate", KIND_DAY, "startDay", R.string.label_sg_field_start },
		{ "dueDate", KIND_DAY, "endDay", R.string.label_sg_field_due },
		{ "completedDate", KIND_DAY, "completedDay", R.string.label_sg_field_completed_date },
	};

	/**
	 * Kinds of parsed value. For V_BOOL the number field holds 1 or 0, and for V_TODAY it holds
	 * the day offset.
	 */
	private static final int V_NUMBER = 0;
	private static final int V_STRING = 1;
	private static final int V_BOOL = 2;
	private static final int V_NIL = 3;
	private static final int V_TODAY = 4;

	/**
	 * One "key op value" comparison. mKey is a row of KEYS (key, kind, column, label string), and
	 * mOp has already been normalised by readOperator to ==, !=, <, <=, >, >= or a text operator.
	 * mNumber holds the number, 1/0 for yes/no or the TODAY offset; mString holds the text value.
	 */
	private static class Compare extends Node {
		Object[] mKey;
		String mOp;
		boolean mNoCase;
		int mValueType;
		long mNumber;
		String mString;

		int kind() {
			return (Integer) mKey[1];
		}

		String column() {
			return (String) mKey[2];
		}

		/**
		 * Rejects the combinations that toSql cannot express, throwing the parser's exception so
		 * the whole predicate is refused. For example, title CONTAINS NIL, starred < 1, folder > 3
		 * and dueDate < NIL all fail.
		 */
		void check() {
			int kind = kind();
			boolean textOp = mOp.equals("CONTAINS") || mOp.equals("BEGINSWITH") || mOp.equals("ENDSWITH");
			boolean order = mOp.startsWith("<") || mOp.startsWith(">");
			switch (kind) {
			case KIND_TEXT:
				if (order || (mValueType != V_STRING && mValueType != V_NIL) || (textOp && mValueType != V_STRING))
					throw new IllegalArgumentException("bad comparison of " + mKey[0]);
				break;
			case KIND_BOOL:
				if (textOp || order || (mValueType != V_BOOL && mValueType != V_NUMBER))
					throw new IllegalArgumentException("bad comparison of " + mKey[0]);
				break;
			case KIND_NUMBER:
			case KIND_ID:
				if (textOp || (mValueType != V_NUMBER && mValueType != V_NIL) || (kind == KIND_ID && order))
					throw new IllegalArgumentException("bad comparison of " + mKey[0]);
				break;
			case KIND_DAY:
				if (textOp || (mValueType != V_NUMBER && mValueType != V_NIL && mValueType != V_TODAY)
						|| (mValueType == V_NIL && order))
					throw new IllegalArgumentException("bad comparison of " + mKey[0]);
				break;
			}
		}

		boolean negated() {
			return mOp.equals("!=");
		}

		String toSql() {
			String col = column();
			switch (kind()) {
			case KIND_TEXT:
				// NIL for text means missing or empty. So == NIL also matches '', and != NIL needs
				// the value to be both non-null and non-empty.
				if (mValueType == V_NIL)
					return negated() ? "(" + col + " IS NOT NULL AND " + col + "!='')" : "(" + col + " IS NULL OR " + col + "='')";
				// sqlEscapeString quotes the value and doubles any embedded single quotes.
				String quoted = DatabaseUtils.sqlEscapeString(mString);
				if (mOp.equals("==") || mOp.equals("!=")) {
					String eq = col + "=" + quoted + (mNoCase ? " COLLATE NOCASE" : "");
					// In SQL a NULL column makes col='x' unknown, so NOT alone would drop rows
					// without a value; the IS NULL branch keeps them in the != result.
					return negated() ? "(" + col + " IS NULL OR NOT (" + eq + "))" : eq;
				}
				if (mNoCase) {
					// Backslash is escaped first; otherwise the backslashes added for % and _
					// would be doubled. Example: CONTAINS[c] "50%" becomes LIKE '%50\%%' ESCAPE
					// '\', which SQLite matches case-insensitively for ASCII letters.
					String escaped = mString.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
					String pattern = mOp.equals("CONTAINS") ? "%" + escaped + "%"
							: mOp.equals("BEGINSWITH") ? escaped + "%" : "%" + escaped;
					return col + " LIKE " + DatabaseUtils.sqlEscapeString(pattern) + " ESCAPE '\\'";
				}
				// Without [c], the text operators use instr and substr, which compare
				// case-sensitively, unlike LIKE.
				if (mOp.equals("CONTAINS"))
					return "instr(" + col + "," + quoted + ")>0";
				int len = mString.length();
				// ENDSWITH takes the last len characters through a negative start. An empty suffix
				// is written as 1, because substr with -0 would not give the empty string.
				return mOp.equals("BEGINSWITH") ? "substr(" + col + ",1," + len + ")=" + quoted
						: (len == 0 ? "1" : "substr(" + col + ",-" + len + ")=" + quoted);
			case KIND_BOOL:
				// YES, TRUE and any non-zero number mean true, and != flips the value. Example:
				// starred != YES gives starred=0.
				boolean value = mNumber != 0;
				if (negated())
					value = !value;
				// Recurring has no flag column; a task recurs when its rrule text is present and
				// non-empty.
				if (col.equals("rrule"))
					return value ? "(rrule IS NOT NULL AND rrule!='')" : "(rrule IS NULL OR rrule='')";
				return col + (value ? "!=0" : "=0");
			case KIND_NUMBER:
				// NIL compares against 0. Example: importance >= 3 gives importance>=3.
				return col + sqlOp() + (mValueType == V_NIL ? 0 : mNumber);
			case KIND_ID:
				long id = mValueType == V_NIL ? 0 : mNumber;
				// Tags are tested through tasks_tags, counting only rows with is_template=0. An id
				// of 0 (or NIL) drops the tag_id test, so sub then means "has any tag".
				if (col.equals("tag")) {
					String sub = "_id IN (SELECT task_id FROM tasks_tags WHERE is_template=0"
							+ (id == 0 ? "" : " AND tag_id=" + id) + ")";
					// Negation comes from an XOR of "no tag" and !=. tag == 5 gives sub, tag != 5
					// gives NOT sub, tag == NIL gives NOT sub (untagged), and tag != NIL gives sub
					// (tagged).
					return (id == 0) != negated() ? "NOT " + sub : sub;
				}
				return col + sqlOp() + id;
			case KIND_DAY:
				// %JD_TODAY% is left for the caller to replace. An offset is bracketed with its
				// sign: TODAY + 7 gives (%JD_TODAY%+7) and TODAY - 3 gives (%JD_TODAY%-3). NIL
				// becomes 0, the undated value.
				String day = mValueType == V_NIL ? "0"
						: mValueType == V_TODAY ? (mNumber == 0 ? "%JD_TODAY%" : "(%JD_TODAY%" + (mNumber > 0 ? "+" : "") + mNumber + ")")
						: String.valueOf(mNumber);
				// Undated tasks have day 0, which is below every real day, so < and <= also
				// require a positive day. Example: dueDate <= TODAY + 7 gives (endDay>0 AND
				// endDay<=(%JD_TODAY%+7)).
				if (mOp.startsWith("<"))
					return "(" + col + ">0 AND " + col + sqlOp() + day + ")";
				return col + sqlOp() + day;
			}
			return "0";
		}

		/**
		 * Only == differs from SQL; the other normalised operators are valid SQL as they stand.
		 */
		String sqlOp() {
			return mOp.equals("==") ? "=" : mOp;
		}

		String toText(Context ctx, boolean nested) {
			StringBuilder sb = new StringBuilder(ctx.getString((Integer) mKey[3])).append(' ');
			// check allows only == and != with NIL, so == NIL reads as not set and != NIL reads as
			// set.
			if (mValueType == V_NIL) {
				sb.append(ctx.getString(negated() ? R.string.label_sg_is_set : R.string.label_sg_is_not_set));
				return sb.toString();
			}
			if (kind() == KIND_BOOL) {
				// The negation is folded into the value, so starred != NO reads as yes.
				boolean value = (mNumber != 0) != negated();
				sb.append(ctx.getString(value ? R.string.label_sg_yes : R.string.label_sg_no));
				return sb.toString();
			}
			if (mOp.equals("CONTAINS"))
				sb.append(ctx.getString(R.string.label_sg_contains));
			else if (mOp.equals("BEGINSWITH"))
				sb.append(ctx.getString(R.string.label_sg_begins_with));
			else if (mOp.equals("ENDSWITH"))
				sb.append(ctx.getString(R.string.label_sg_ends_with));
			else if (mOp.equals("=="))
				sb.append("=");
			else if (mOp.equals("!="))
				sb.append("\u2260");
			else if (mOp.equals("<="))
				sb.append("\u2264");
			else if (mOp.equals(">="))
				sb.append("\u2265");
			else
				sb.append(mOp);
			sb.append(' ');
			switch (mValueType) {
			case V_STRING:
				sb.append('"').append(mString).append('"');
				break;
			case V_TODAY:
				sb.append(ctx.getString(R.string.label_sg_today));
				if (mNumber != 0)
					sb.append(mNumber > 0 ? " + " : " - ").append(Math.abs(mNumber));
				break;
			default:
				sb.append(valueText(ctx));
			}
			return sb.toString();
		}

		/**
		 * Names a number value. Importance and action use ModelTask's label arrays when the number
		 * is in range. Ids of folders, contexts, tags, calendars and parent tasks are looked up by
		 * id through the content resolver. Anything else, or a lookup with no title, falls back to
		 * the plain number.
		 */
		private String valueText(Context ctx) {
			String key = (String) mKey[0];
			if (key.equals("importance") && mNumber >= 0 && mNumber < ModelTask.LABELS_IMPORTANCE.length)
				return ctx.getString(ModelTask.LABELS_IMPORTANCE[(int) mNumber]);
			if (key.equals("action") && mNumber >= 0 && mNumber < ModelTask.LABELS_ACTION.length)
				return ctx.getString(ModelTask.LABELS_ACTION[(int) mNumber]);
			Uri uri = null;
			String column = null;
			if (key.equals("folder")) {
				uri = PIContract.PIFolders.CONTENT_URI;
				column = "folder_title";
			} else if (key.equals("context")) {
				uri = PIContract.PIContexts.CONTENT_URI;
				column = "context_title";
			} else if (key.equals("tag")) {
				uri = PIContract.PITags.CONTENT_URI;
				column = "tag_title";
			} else if (key.equals("calendar")) {
				uri = PIContract.PICalendars.CONTENT_URI;
				column = "calendar_displayName";
			} else if (key.equals("parent")) {
				uri = PIContract.PITasks.CONTENT_URI;
				column = "title";
			}
			if (uri != null) {
				Cursor c = ctx.getContentResolver().query(uri.buildUpon().appendPath(String.valueOf(mNumber)).build(),
						new String[] { column }, null, null, null);
				if (c != null) {
					String title = c.moveToFirst() ? c.getString(0) : null;
					c.close();
					if (!TextUtils.isEmpty(title))
						return '"' + title + '"';
				}
			}
			return String.valueOf(mNumber);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Parser

	private static class Parser {
		/**
		 * Input text and read position. A Parser serves one parse, and each helper advances mPos
		 * past the text it consumes.
		 */
		private final String mText;
		private int mPos;

		Parser(String text) {
			mText = text;
		}

		Node parseAll() {
			Node n = parseOr();
			skipSpace();
			// Leftover text, such as an unmatched ), makes the whole predicate invalid instead of
			// being ignored.
			if (mPos != mText.length())
				throw new IllegalArgumentException("unexpected text at " + mPos);
			return n;
		}

		/**
		 * Lowest precedence. OR operands are parsed by parseAnd, so a AND b OR c groups as (a AND
		 * b) OR c.
		 */
		private Node parseOr() {
			Node first = parseAnd();
			Group g = null;
			// Operators are accepted in a loop, so a OR b OR c makes one flat group of three.
			while (acceptWord("OR") || accept("||")) {
				if (g == null) {
					g = new Group(false);
					g.mItems.add(first);
				}
				g.mItems.add(parseAnd());
			}
			return g == null ? first : g;
		}

		private Node parseAnd() {
			Node first = parseTerm();
			Group g = null;
			while (acceptWord("AND") || accept("&&")) {
				if (g == null) {
					g = new Group(true);
					g.mItems.add(first);
				}
				g.mItems.add(parseTerm());
			}
			return g == null ? first : g;
		}

		private Node parseTerm() {
			// acceptWord needs a word boundary, so the key note is not read as NOT followed by e.
			if (acceptWord("NOT"))
				return new Not(parseTerm());
			skipSpace();
			// A ! followed by = is an operator, not negation, so it is left for the key read below
			// to reject.
			if (peek() == '!' && !mText.startsWith("!=", mPos)) {
				mPos++;
				return new Not(parseTerm());
			}
			if (accept("(")) {
				Node n = parseOr();
				if (!accept(")"))
					throw new IllegalArgumentException("missing ) at " + mPos);
				return n;
			}
			if (acceptWord("TRUEPREDICATE"))
				return new Const(true);
			if (acceptWord("FALSEPREDICATE"))
				return new Const(false);

			String key = readWord();
			Compare cmp = new Compare();
			// Keys match case-insensitively against the rows of KEYS.
			for (Object[] k : KEYS) {
				if (((String) k[0]).equalsIgnoreCase(key))
					cmp.mKey = k;
			}
			if (cmp.mKey == null)
				throw new IllegalArgumentException("unknown key " + key);
			cmp.mOp = readOperator();
			// After a text operator, [c], [d] or [cd] is allowed. Only c turns on case-insensitive
			// matching, and a modifier with neither letter is refused.
			if (cmp.mOp.equals("CONTAINS") || cmp.mOp.equals("BEGINSWITH") || cmp.mOp.equals("ENDSWITH")) {
				if (accept("[")) {
					String mod = readWord().toLowerCase(Locale.US);
					if (!accept("]") || mod.indexOf('c') < 0 && mod.indexOf('d') < 0)
						throw new IllegalArgumentException("bad modifier at " + mPos);
					cmp.mNoCase = mod.indexOf('c') >= 0;
				}
			} else if (accept("[")) {
				String mod = readWord().toLowerCase(Locale.US);
				if (!accept("]"))
					throw new IllegalArgumentException("bad modifier at " + mPos);
				cmp.mNoCase = mod.indexOf('c') >= 0;
			}
			readValue(cmp);
			cmp.check();
			return cmp;
		}

		private String readOperator() {
			skipSpace();
			// Two-character operators are tried before <, > and =, so <= is not read as < followed
			// by =. The spellings =, <>, =< and => are each mapped to one form below.
			String[] ops = { "==", "!=", "<>", "<=", ">=", "=<", "=>", "<", ">", "=" };
			for (String op : ops) {
				if (mText.startsWith(op, mPos)) {
					mPos += op.length();
					if (op.equals("="))
						return "==";
					if (op.equals("<>"))
						return "!=";
					if (op.equals("=<"))
						return "<=";
					if (op.equals("=>"))
						return ">=";
					return op;
				}
			}
			String word = readWord().toUpperCase(Locale.US);
			if (word.equals("CONTAINS") || word.equals("BEGINSWITH") || word.equals("ENDSWITH"))
				return word;
			throw new IllegalArgumentException("unknown operator " + word);
		}

		/**
		 * The first character decides the value type: a quote starts a string, a sign or digit
		 * starts a number, and anything else is a keyword.
		 */
		private void readValue(Compare cmp) {
			skipSpace();
			char ch = peek();
			if (ch == '"' || ch == '\'') {
				cmp.mValueType = V_STRING;
				cmp.mString = readString(ch);
				return;
			}
			if (ch == '-' || ch == '+' || Character.isDigit(ch)) {
				cmp.mValueType = V_NUMBER;
				cmp.mNumber = readNumber();
				return;
			}
			String word = readWord().toUpperCase(Locale.US);
			if (word.equals("YES") || word.equals("TRUE")) {
				cmp.mValueType = V_BOOL;
				cmp.mNumber = 1;
			} else if (word.equals("NO") || word.equals("FALSE")) {
				cmp.mValueType = V_BOOL;
				cmp.mNumber = 0;
			} else if (word.equals("NIL") || word.equals("NULL")) {
				cmp.mValueType = V_NIL;
			} else if (word.equals("TODAY")) {
				cmp.mValueType = V_TODAY;
				skipSpace();
				// TODAY without an offset leaves mNumber at 0. A following + or -, with spaces
				// allowed, reads the day count, so TODAY - 3 stores -3.
				if (peek() == '+' || peek() == '-') {
					boolean minus = peek() == '-';
					mPos++;
					skipSpace();
					long n = readNumber();
					cmp.mNumber = minus ? -n : n;
				}
			} else {
				throw new IllegalArgumentException("bad value " + word);
			}
		}

		/**
		 * A sign with no digits, or a number too large for a long, fails parseLong and is reported
		 * as IllegalArgumentException like every other parse error.
		 */
		private long readNumber() {
			skipSpace();
			int start = mPos;
			if (peek() == '-' || peek() == '+')
				mPos++;
			while (mPos < mText.length() && Character.isDigit(mText.charAt(mPos)))
				mPos++;
			try {
				return Long.parseLong(mText.substring(start, mPos).replace("+", ""));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("bad number at " + start);
			}
		}

		private String readString(char quote) {
			StringBuilder sb = new StringBuilder();
			mPos++;
			while (mPos < mText.length()) {
				char ch = mText.charAt(mPos++);
				// A backslash keeps the next character literally, so "say \"hi\"" reads as say
				// "hi". A backslash as the last character is kept as itself.
				if (ch == '\\' && mPos < mText.length()) {
					sb.append(mText.charAt(mPos++));
				} else if (ch == quote) {
					return sb.toString();
				} else {
					sb.append(ch);
				}
			}
			// Reaching the end without the closing quote refuses the predicate.
			throw new IllegalArgumentException("unterminated string");
		}

		/**
		 * Words are letters, digits and underscores, so keys, keyword operators and values share
		 * one reader. An empty word is an error.
		 */
		private String readWord() {
			skipSpace();
			int start = mPos;
			while (mPos < mText.length() && (Character.isLetterOrDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '_'))
				mPos++;
			if (start == mPos)
				throw new IllegalArgumentException("word expected at " + start);
			return mText.substring(start, mPos);
		}

		private boolean acceptWord(String word) {
			skipSpace();
			int end = mPos + word.length();
			if (mText.regionMatches(true, mPos, word, 0, word.length())
					&& (end == mText.length() || !(Character.isLetterOrDigit(mText.charAt(end)) || mText.charAt(end) == '_'))) {
				mPos = end;
				return true;
			}
			return false;
		}

		/**
		 * Exact, case-sensitive match, used for symbols such as ( ) [ ] || and &&.
		 */
		private boolean accept(String s) {
			skipSpace();
			if (mText.startsWith(s, mPos)) {
				mPos += s.length();
				return true;
			}
			return false;
		}

		/**
		 * Returns the NUL character at the end of the text, so callers can compare characters
		 * without a bounds check.
		 */
		private char peek() {
			return mPos < mText.length() ? mText.charAt(mPos) : 0;
		}

		private void skipSpace() {
			while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
				mPos++;
		}
	}
}
