/*
 * An activity that edits the rule part of a smart group. The rule text from the intent or saved
 * state goes to parseRule, which splits it at top-level AND/OR and turns each term into a Cond. A
 * term it cannot read, or a whole rule that mixes AND and OR, is kept as a raw Cond. Each Cond
 * gets a CondView row. Key, operator and list-value choices change the Cond and rebuild every row.
 * Typing in a value field changes only the Cond and the preview. getRule joins the non-empty
 * conditions with AND or OR for the preview, the Done result and the saved state, so all three
 * always show the same text.
 */
package net.ixsaza.pi3.controls.sg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.data.model.ModelSmartGroup;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;

/**
 * Builds the rule part of a smart group ("rule" in and out, with "cookie") as a list of
 * conditions that all or any must hold, in the predicate text that ModelSmartGroup reads: for
 * example {@code dueDate <= TODAY + 7 AND title CONTAINS[c] "report"}. A condition is a key, an
 * operator and a value: text keys (title, note, priority), yes/no keys (starred, hasAlarm,
 * recurring), numbers (importance, action, progress), ids (folder, context, tag, calendar) and
 * days counted from TODAY (startDate, dueDate, completedDate). A part of the given rule that is not
 * such a plain condition (a nested group, NOT, a mix of AND and OR) is kept as it is, as one
 * condition in parentheses.
 */
public class SmartGroupRuleConfigureActivity extends ActionBarFrameActivity {
	/**
	 * Kinds 0–4 index the rows of OPS. KIND_RAW has no row; its Cond has an empty operator and its
	 * text is used as written.
	 */
	static final int KIND_TEXT = 0;
	static final int KIND_BOOL = 1;
	static final int KIND_NUMBER = 2;
	static final int KIND_ID = 3;
	static final int KIND_DAY = 4;
	static final int KIND_RAW = 5;

	/** The keys offered: key, kind, label. */
	static final Object[][] KEYS = {
		{ "title", KIND_TEXT, R.string.label_sg_field_title },
		{ "note", KIND_TEXT, R.string.label_sg_field_note },
		{ "priority", KIND_TEXT, R.string.label_sg_field_priority },
		{ "starred", KIND_BOOL, R.string.label_sg_field_starred },
		{ "hasAlarm", KIND_BOOL, R.string.label_sg_field_alarm },
		{ "recurring", KIND_BOOL, R.string.label_sg_field_recurring },
		{ "importance", KIND_NUMBER, R.string.label_sg_field_importance },
		{ "action", KIND_NUMBER, R.string.label_sg_field_action },
		{ "progress", KIND_NUMBER, R.string.label_sg_field_progress },
		{ "folder", KIND_ID, R.string.label_sg_field_folder },
		{ "context", KIND_ID, R.string.label_sg_field_context },
		{ "tag", KIND_ID, R.string.label_sg_field_tag },
		{ "calendar", KIND_ID, R.string.label_sg_field_calendar },
		{ "startDate", KIND_DAY, R.string.label_sg_field_start },
		{ "dueDate", KIND_DAY, R.string.label_sg_field_due },
		{ "completedDate", KIND_DAY, R.string.label_sg_field_completed_date },
	};

	/**
	 * These pseudo-operators never appear in rule text. toRule writes them as "!= NIL" and "==
	 * NIL", and parseTerm maps NIL back to them.
	 */
	static final String SET = "SET";
	static final String NOT_SET = "NOTSET";

	/** Operators per kind; SET and NOT_SET compare with NIL. */
	static final String[][] OPS = {
		{ "CONTAINS", "BEGINSWITH", "ENDSWITH", "==", "!=", SET, NOT_SET },
		{ "==", "!=" },
		{ "==", "!=", "<", "<=", ">", ">=" },
		{ "==", "!=", SET, NOT_SET },
		{ "==", "<", "<=", ">", ">=", SET, NOT_SET },
	};

	/**
	 * Groups: 1 is the key, 2 the operator, 3 an optional modifier such as [c], and 4 the rest as
	 * the value. Two-character operators come before <, > and = in the alternation, so "<=" is not
	 * read as "<" followed by "=". For example, title CONTAINS[c] "report" gives title, CONTAINS,
	 * [c] and "report".
	 */
	static final Pattern TERM = Pattern.compile(
			"^([A-Za-z_]+)\\s*(==|!=|<>|<=|>=|=<|=>|<|>|=|CONTAINS|BEGINSWITH|ENDSWITH)\\s*(\\[[a-z]+\\])?\\s*(.*)$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * For example, "TODAY - 3" gives group 2 "-" and group 3 "3", and a bare "TODAY" leaves group
	 * 1 null.
	 */
	static final Pattern TODAY = Pattern.compile("^TODAY(\\s*([+-])\\s*(\\d+))?$", Pattern.CASE_INSENSITIVE);

	/** One condition of the rule. */
	static class Cond {
		String mKey;
		int mKind;
		String mOp;
		/**
		 * Holds the text of a text condition, or the whole kept text of a raw one.
		 */
		String mText = "";
		/**
		 * Holds a number, an id, or a day offset from TODAY, depending on the kind.
		 */
		long mNumber;

		Cond(String key, int kind) {
			mKey = key;
			mKind = kind;
			mOp = kind == KIND_RAW ? "" : OPS[kind][0];
			// A new importance condition starts at index 2 of ModelTask.LABELS_IMPORTANCE, the
			// array valueLabel reads.
			if (kind == KIND_NUMBER && key.equals("importance"))
				mNumber = 2;
		}

		/** The condition as predicate text; null when it says nothing (an empty text). */
		String toRule() {
			// Raw text is returned without parentheses; getRule adds them when there are other
			// parts.
			if (mKind == KIND_RAW)
				return mText;
			if (mOp.equals(SET))
				return mKey + " != NIL";
			if (mOp.equals(NOT_SET))
				return mKey + " == NIL";

			switch (mKind) {
			case KIND_TEXT:
				// An empty text gives null, so getRule leaves the condition out.
				if (mText.length() == 0)
					return null;
				// Backslashes are escaped before quotes, so a"b becomes "a\"b" and unquote reads
				// it back as a"b.
				final String quoted = "\"" + mText.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
				if (mOp.equals("==") || mOp.equals("!="))
					return mKey + " " + mOp + " " + quoted;
				// The text operators always get [c], which is the only form parseTerm accepts for
				// them.
				return mKey + " " + mOp + "[c] " + quoted;
			case KIND_BOOL:
				// "!=" means no, so it is written as "starred == NO", not with "!=".
				return mKey + " == " + (mOp.equals("==") ? "YES" : "NO");
			case KIND_DAY:
				// An offset of 7 gives "dueDate <= TODAY + 7", -3 gives "TODAY - 3", and 0 gives
				// just "TODAY".
				return mKey + " " + mOp + " TODAY" + (mNumber == 0 ? "" : (mNumber > 0 ? " + " : " - ") + Math.abs(mNumber));
			default:
				return mKey + " " + mOp + " " + mNumber;
			}
		}
	}

	String mCookie;
	boolean mAny;
	ArrayList<Cond> mConds = new ArrayList<>();

	ThemePrefs mTheme;
	TextView mPreview;
	RadioGroup mJoin;
	LinearLayout mRows;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTheme = ThemePrefs.getInstance(this);

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent data = new Intent();
				if (mCookie != null)
					data.putExtra("cookie", mCookie);
				data.putExtra("rule", getRule());
				setResult(RESULT_OK, data);
				finish();
			}
		}));
		mActionBar.hideMenu();

		// Saved state comes first, so rotation keeps the edits rather than the original rule.
		final Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		if (bundle != null && bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");
		// This must run before the views are built, because mJoin.check and buildRows read mAny
		// and mConds.
		parseRule(bundle == null ? null : bundle.getString("rule"));

		final ScrollView scroll = new ScrollView(this);
		final LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		final int pad = Utils.scale(this, 8);
		root.setPadding(pad, pad, pad, pad);
		scroll.addView(root);
		mContainer.addView(scroll);

		mPreview = new TextView(this);
		mPreview.setTextColor(mTheme.getColor(7));
		mPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		root.addView(mPreview);

		mJoin = new RadioGroup(this);
		mJoin.setOrientation(RadioGroup.HORIZONTAL);
		mJoin.addView(radio(1, R.string.picker_sg_all));
		mJoin.addView(radio(2, R.string.picker_sg_any));
		// The join is checked before its listener is set, so the setup does not run updatePreview
		// before mPreview has text.
		mJoin.check(mAny ? 2 : 1);
		mJoin.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mAny = checkedId == 2;
				updatePreview();
			}
		});
		root.addView(mJoin);

		mRows = new LinearLayout(this);
		mRows.setOrientation(LinearLayout.VERTICAL);
		root.addView(mRows);

		final ImageView add = new ImageView(this);
		add.setImageDrawable(Utils.getColoredIcon(this, R.drawable.btn_plus, 5));
		add.setPadding(0, pad / 2, 0, pad / 2);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new row is a title CONTAINS with empty text, which getRule leaves out until
				// text is typed.
				mConds.add(new Cond((String) KEYS[0][0], (Integer) KEYS[0][1]));
				buildRows();
			}
		});
		root.addView(add);

		buildRows();
	}

	private RadioButton radio(int id, int label) {
		final RadioButton button = new RadioButton(this);
		button.setId(id);
		button.setText(label);
		button.setTextColor(mTheme.getColor(4));
		return button;
	}

	// ----------------------------------------------------------------- rule text

	/** The rule of the conditions, "" for none. */
	String getRule() {
		// Conditions whose toRule is null or empty (an empty text or an empty raw part) are
		// dropped, so they neither join nor get parentheses.
		final ArrayList<Cond> used = new ArrayList<>();
		for (Cond cond : mConds)
			if (!TextUtils.isEmpty(cond.toRule()))
				used.add(cond);

		final ArrayList<String> parts = new ArrayList<>();
		for (Cond cond : used)
			// a kept part joins the others as one group
			parts.add(cond.mKind == KIND_RAW && used.size() > 1 ? "(" + cond.toRule() + ")" : cond.toRule());
		// No used conditions give "".
		return TextUtils.join(mAny ? " OR " : " AND ", parts);
	}

	/** Fills the conditions from a rule; what is not a plain condition is kept as written. */
	void parseRule(String rule) {
		mConds.clear();
		mAny = false;
		// A blank rule means no conditions, joined by ALL.
		if (rule == null || rule.trim().length() == 0)
			return;

		final ArrayList<String> terms = new ArrayList<>();
		final ArrayList<Boolean> joins = new ArrayList<>();
		split(rule.trim(), terms, joins);

		// mixed is true if any join differs from the first. For example, "a AND b OR c" gives
		// joins [false, true], and the whole rule becomes one raw condition.
		boolean mixed = false;
		for (Boolean or : joins)
			mixed |= or != joins.get(0);
		if (mixed || terms.isEmpty()) {
			final Cond raw = new Cond("", KIND_RAW);
			raw.mText = rule.trim();
			mConds.add(raw);
			return;
		}

		// A single term has no joins and is read as ALL.
		mAny = !joins.isEmpty() && joins.get(0);
		for (String term : terms) {
			Cond cond = parseTerm(term);
			if (cond == null) {
				cond = new Cond("", KIND_RAW);
				// For example, the term "(a OR b)" is kept as "a OR b". getRule puts the
				// parentheses back when other conditions exist.
				cond.mText = unwrap(term);
			}
			mConds.add(cond);
		}
	}

	/** A term without one pair of parentheses around all of it. */
	static String unwrap(String term) {
		// The last character is not scanned. If the depth drops to 0 before it, the opening
		// parenthesis closes early. For example, in "(a) AND (b)" the depth is 0 at index 2, so
		// the term is returned unchanged.
		if (term.startsWith("(") && term.endsWith(")")) {
			// "(a) AND (b)" is not wrapped as a whole
			int depth = 0;
			for (int i = 0; i < term.length() - 1; i++) {
				final char ch = term.charAt(i);
				if (ch == '(')
					depth++;
				else if (ch == ')')
					depth--;
				if (depth == 0)
					return term;
			}
			return term.substring(1, term.length() - 1).trim();
		}
		return term;
	}

	/** Splits at AND / OR (&&, ||) outside of strings and parentheses; joins get true for OR. */
	static void split(String rule, ArrayList<String> terms, ArrayList<Boolean> joins) {
		// quote holds the opening quote character while inside a string. Inside one, a backslash
		// skips the next character, so \" does not end it.
		int depth = 0;
		int start = 0;
		char quote = 0;
		for (int i = 0; i < rule.length(); i++) {
			final char ch = rule.charAt(i);
			if (quote != 0) {
				if (ch == '\\')
					i++;
				else if (ch == quote)
					quote = 0;
				continue;
			}
			if (ch == '"' || ch == '\'')
				quote = ch;
			else if (ch == '(')
				depth++;
			else if (ch == ')')
				depth--;
			else if (depth == 0) {
				int len = 0;
				boolean or = false;
				// Only characters outside strings and parentheses are tested. "&&" and "||" need
				// no spaces, while AND/OR must stand as whole words in any case. For example,
				// title CONTAINS[c] "a and b" AND starred == YES splits only at the second AND,
				// and "ORDER" never splits.
				if (rule.startsWith("&&", i))
					len = 2;
				else if (rule.startsWith("||", i)) {
					len = 2;
					or = true;
				} else if (isWordAt(rule, i, "AND"))
					len = 3;
				else if (isWordAt(rule, i, "OR")) {
					len = 2;
					or = true;
				}
				if (len != 0) {
					terms.add(rule.substring(start, i).trim());
					joins.add(or);
					// The next term starts after the operator. The loop's i++ then lands on the
					// first character past it.
					start = i + len;
					i += len - 1;
				}
			}
		}
		// The last term is always added, even when empty, for example after a trailing AND. An
		// empty term fails parseTerm and is kept as raw.
		terms.add(rule.substring(start).trim());
	}

	/**
	 * Matches the word in any case, with no letter or digit directly before or after it.
	 */
	static boolean isWordAt(String text, int i, String word) {
		if (!text.regionMatches(true, i, word, 0, word.length()))
			return false;
		final int end = i + word.length();
		final boolean before = i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1));
		final boolean after = end == text.length() || !Character.isLetterOrDigit(text.charAt(end));
		return before && after;
	}

	/** A plain condition of the offered keys, or null. */
	static Cond parseTerm(String term) {
		final Matcher m = TERM.matcher(term.trim());
		if (!m.matches())
			return null;

		// The key matches in any case, but the Cond gets the spelling from KEYS, so "DUEDATE" is
		// written back as "dueDate".
		Object[] key = null;
		for (Object[] k : KEYS)
			if (((String) k[0]).equalsIgnoreCase(m.group(1)))
				key = k;
		if (key == null)
			return null;

		final Cond cond = new Cond((String) key[0], (Integer) key[1]);
		// Synonyms become the forms OPS uses: "=" becomes "==", "<>" becomes "!=", "=<" becomes
		// "<=" and "=>" becomes ">=".
		String op = m.group(2).toUpperCase(Locale.US);
		if (op.equals("="))
			op = "==";
		else if (op.equals("<>"))
			op = "!=";
		else if (op.equals("=<"))
			op = "<=";
		else if (op.equals("=>"))
			op = ">=";
		final String modifier = m.group(3) == null ? "" : m.group(3).toLowerCase(Locale.US);
		final String value = m.group(4).trim();
		final String upper = value.toUpperCase(Locale.US);

		// NIL or NULL is accepted only with == or != and only for text, id and day keys. "== NIL"
		// becomes NOT_SET and "!= NIL" becomes SET.
		if (upper.equals("NIL") || upper.equals("NULL")) {
			if (cond.mKind == KIND_BOOL || cond.mKind == KIND_NUMBER || !(op.equals("==") || op.equals("!=")))
				return null;
			cond.mOp = op.equals("==") ? NOT_SET : SET;
			return cond;
		}

		switch (cond.mKind) {
		case KIND_TEXT: {
			final boolean textOp = op.equals("CONTAINS") || op.equals("BEGINSWITH") || op.equals("ENDSWITH");
			// the conditions made here compare text ignoring case
			if (textOp ? !modifier.contains("c") : !(op.equals("==") || op.equals("!=")) || modifier.length() != 0)
				return null;
			// The value must be exactly one quoted string, so "a" + "b" is kept as raw.
			final String text = unquote(value);
			if (text == null)
				return null;
			cond.mOp = op;
			cond.mText = text;
			return cond;
		}
		case KIND_BOOL: {
			if (!(op.equals("==") || op.equals("!=")) || modifier.length() != 0)
				return null;
			boolean yes;
			if (upper.equals("YES") || upper.equals("TRUE") || upper.equals("1"))
				yes = true;
			else if (upper.equals("NO") || upper.equals("FALSE") || upper.equals("0"))
				yes = false;
			else
				return null;
			// The stored operator says yes (==) or no (!=). For example, "starred != NO" gives yes
			// = false and op "!=", and false == false picks "==", meaning yes.
			cond.mOp = yes == op.equals("==") ? "==" : "!=";
			return cond;
		}
		case KIND_DAY: {
			final Matcher today = TODAY.matcher(value);
			// The value must be TODAY with an optional offset. A fixed date, "!=" or a text
			// operator leaves the term raw.
			if (!today.matches() || op.equals("!=") || op.startsWith("C") || op.startsWith("B") || op.startsWith("E")
					|| modifier.length() != 0)
				return null;
			cond.mOp = op;
			// For example, "TODAY - 3" gives -1 * 3 = -3.
			cond.mNumber = today.group(1) == null ? 0
					: (today.group(2).equals("-") ? -1 : 1) * Long.parseLong(today.group(3));
			return cond;
		}
		default: {
			// Only a plain integer is accepted, and the operator must be in the kind's OPS row.
			// For example, "folder < 3" stays raw because ids offer no "<".
			if (!value.matches("-?\\d+") || modifier.length() != 0)
				return null;
			boolean known = false;
			for (String o : OPS[cond.mKind])
				known |= o.equals(op);
			if (!known)
				return null;
			cond.mOp = op;
			cond.mNumber = Long.parseLong(value);
			return cond;
		}
		}
	}

	/** The text of a quoted string, or null when the value is not one. */
	static String unquote(String value) {
		// For example, 'it\'s' gives it's. An unescaped inner quote gives null. A backslash just
		// before the closing quote is kept as a literal backslash.
		if (value.length() < 2)
			return null;
		final char quote = value.charAt(0);
		if ((quote != '"' && quote != '\'') || value.charAt(value.length() - 1) != quote)
			return null;
		final StringBuilder sb = new StringBuilder();
		for (int i = 1; i < value.length() - 1; i++) {
			char ch = value.charAt(i);
			if (ch == '\\' && i + 1 < value.length() - 1)
				ch = value.charAt(++i);
			else if (ch == quote)
				return null;
			sb.append(ch);
		}
		return sb.toString();
	}

	// ----------------------------------------------------------------- rows

	void updatePreview() {
		// The preview shows ModelSmartGroup's display form of exactly what Done would return.
		mPreview.setText(ModelSmartGroup.formatDisplayRule(this, getRule()));
	}

	void buildRows() {
		// Every row is rebuilt from its Cond, so any change to key, operator or list value shows
		// at once.
		mRows.removeAllViews();
		for (Cond cond : mConds)
			mRows.addView(new CondView(cond));
		updatePreview();
	}

	int labelOf(String key) {
		for (Object[] k : KEYS)
			if (k[0].equals(key))
				return (Integer) k[2];
		// Gives 0 for a key not in KEYS. Only non-raw conditions call this, and their keys come
		// from KEYS.
		return 0;
	}

	CharSequence opLabel(Cond cond, String op) {
		if (op.equals(SET))
			return getString(R.string.label_sg_is_set);
		if (op.equals(NOT_SET))
			return getString(R.string.label_sg_is_not_set);
		// For a yes/no key, the operator is shown as yes or no rather than as a symbol.
		if (cond.mKind == KIND_BOOL)
			return getString(op.equals("==") ? R.string.label_sg_yes : R.string.label_sg_no);
		if (op.equals("CONTAINS"))
			return getString(R.string.label_sg_contains);
		if (op.equals("BEGINSWITH"))
			return getString(R.string.label_sg_begins_with);
		if (op.equals("ENDSWITH"))
			return getString(R.string.label_sg_ends_with);
		if (op.equals("=="))
			return "=";
		if (op.equals("!="))
			return "\u2260";
		if (op.equals("<="))
			return "\u2264";
		if (op.equals(">="))
			return "\u2265";
		return op;
	}

	/** The items an id key can take: their ids and titles. */
	void loadChoices(String key, ArrayList<Long> ids, ArrayList<CharSequence> titles) {
		// Titles are sorted by the title column. Calendars are limited to item_type 0. A null
		// cursor leaves both lists empty.
		Uri uri;
		String column;
		String selection = null;
		String[] args = null;
		if (key.equals("folder")) {
			uri = PIContract.PIFolders.CONTENT_URI;
			column = "folder_title";
		} else if (key.equals("context")) {
			uri = PIContract.PIContexts.CONTENT_URI;
			column = "context_title";
		} else if (key.equals("tag")) {
			uri = PIContract.PITags.CONTENT_URI;
			column = "tag_title";
		} else {
			uri = PIContract.PICalendars.CONTENT_URI;
			column = "calendar_displayName";
			selection = "item_type=?";
			args = new String[] { "0" };
		}

		final Cursor c = getContentResolver().query(uri, new String[] { "_id", column }, selection, args, column);
		if (c == null)
			return;
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
			titles.add(c.getString(1));
		}
		c.close();
	}

	/** One condition: key, operator, value and a delete button. */
	class CondView extends LinearLayout {
		final Cond mCond;

		CondView(Cond cond) {
			super(SmartGroupRuleConfigureActivity.this);
			mCond = cond;
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);

			// A raw part is shown as its text and can only be deleted.
			if (cond.mKind == KIND_RAW) {
				final TextView text = label(cond.mText);
				text.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				addView(text);
			} else {
				final TextView key = label(getString(labelOf(cond.mKey)));
				key.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chooseKey();
					}
				});
				addView(key);

				final TextView op = label(opLabel(cond, cond.mOp));
				op.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chooseOp();
					}
				});
				addView(op);

				// a day is counted from today
				if (cond.mKind == KIND_DAY && !cond.mOp.equals(SET) && !cond.mOp.equals(NOT_SET))
					addView(label(getString(R.string.label_sg_today) + " +"));

				final View value = valueView();
				value.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				addView(value);
			}

			final TextView delete = label("\u00d7");
			delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cond does not override equals, so remove and indexOf find this very object,
					// even when two conditions look the same.
					mConds.remove(mCond);
					buildRows();
				}
			});
			addView(delete);
		}

		TextView label(CharSequence text) {
			final TextView view = new TextView(getContext());
			view.setText(text);
			view.setTextColor(mTheme.getColor(4));
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			final int pad = Utils.scale(getContext(), 8);
			view.setPadding(pad, pad, pad, pad);
			return view;
		}

		View valueView() {
			// SET, NOT_SET and yes/no carry no value, so an empty view only keeps the row's
			// layout.
			if (mCond.mOp.equals(SET) || mCond.mOp.equals(NOT_SET) || mCond.mKind == KIND_BOOL)
				return new View(getContext());

			// Ids, importance and action are picked from a list. Progress and day offsets are
			// typed.
			if (mCond.mKind == KIND_ID || mCond.mKey.equals("importance") || mCond.mKey.equals("action")) {
				final TextView choice = label(valueLabel());
				choice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chooseValue();
					}
				});
				return choice;
			}

			final EditText edit = new EditText(getContext());
			if (mCond.mKind == KIND_TEXT) {
				edit.setInputType(InputType.TYPE_CLASS_TEXT);
				edit.setText(mCond.mText);
			} else {
				edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				edit.setText(String.valueOf(mCond.mNumber));
				if (mCond.mKind == KIND_DAY)
					edit.setHint(R.string.label_sg_today);
			}
			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (mCond.mKind == KIND_TEXT)
						mCond.mText = s.toString();
					else
						try {
							// Text that is not a number, such as a lone "-" while typing, gives 0.
							mCond.mNumber = Long.parseLong(s.toString().trim());
						} catch (NumberFormatException e) {
							mCond.mNumber = 0;
						}
					// Only the preview updates here. Rebuilding the rows would replace this
					// EditText while the user types.
					updatePreview();
				}
			});
			return edit;
		}

		CharSequence valueLabel() {
			// Importance and action are indexes into ModelTask's label arrays; a value out of
			// range is shown as the number itself.
			if (mCond.mKey.equals("importance") && mCond.mNumber >= 0 && mCond.mNumber < ModelTask.LABELS_IMPORTANCE.length)
				return getString(ModelTask.LABELS_IMPORTANCE[(int) mCond.mNumber]);
			if (mCond.mKey.equals("action") && mCond.mNumber >= 0 && mCond.mNumber < ModelTask.LABELS_ACTION.length)
				return getString(ModelTask.LABELS_ACTION[(int) mCond.mNumber]);
			if (mCond.mKind == KIND_ID) {
				final ArrayList<Long> ids = new ArrayList<>();
				final ArrayList<CharSequence> titles = new ArrayList<>();
				// Each id label queries the content provider, so every row rebuild runs one query
				// per id condition.
				loadChoices(mCond.mKey, ids, titles);
				final int index = ids.indexOf(mCond.mNumber);
				if (index >= 0)
					return titles.get(index);
			}
			return String.valueOf(mCond.mNumber);
		}

		void chooseKey() {
			final CharSequence[] labels = new CharSequence[KEYS.length];
			for (int i = 0; i < KEYS.length; i++)
				labels[i] = getString((Integer) KEYS[i][2]);
			new AlertDialog.Builder(getContext()).setItems(labels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A new key gets a new Cond with that key's defaults, so the old operator and
					// value are dropped.
					final Cond cond = new Cond((String) KEYS[which][0], (Integer) KEYS[which][1]);
					mConds.set(mConds.indexOf(mCond), cond);
					buildRows();
				}
			}).show();
		}

		void chooseOp() {
			final String[] ops = OPS[mCond.mKind];
			final CharSequence[] labels = new CharSequence[ops.length];
			for (int i = 0; i < ops.length; i++)
				labels[i] = opLabel(mCond, ops[i]);
			new AlertDialog.Builder(getContext()).setItems(labels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Changing the operator keeps the value. After switching to SET and back, the
					// earlier value shows again.
					mCond.mOp = ops[which];
					buildRows();
				}
			}).show();
		}

		void chooseValue() {
			final ArrayList<Long> ids = new ArrayList<>();
			final ArrayList<CharSequence> titles = new ArrayList<>();
			if (mCond.mKind == KIND_ID)
				loadChoices(mCond.mKey, ids, titles);
			else {
				final int[] labels = mCond.mKey.equals("importance") ? ModelTask.LABELS_IMPORTANCE : ModelTask.LABELS_ACTION;
				for (int i = 0; i < labels.length; i++) {
					ids.add((long) i);
					titles.add(getString(labels[i]));
				}
			}
			new AlertDialog.Builder(getContext()).setItems(titles.toArray(new CharSequence[titles.size()]),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The id comes from the chosen list position. For importance and
							// action, the position itself is the value.
							mCond.mNumber = ids.get(which);
							buildRows();
						}
					}).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCookie != null)
			outState.putString("cookie", mCookie);
		// Only the rule text is saved. On restore parseRule rebuilds the conditions, and rows with
		// empty text are lost.
		outState.putString("rule", getRule());
		super.onSaveInstanceState(outState);
	}
}
