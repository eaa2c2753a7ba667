/*
 * Drives SmartGroupRuleConfigureActivity under Robolectric. start() opens the screen with a rule
 * and a cookie extra, and the test edits the rows or the join. done() then presses Done and reads
 * the result intent. Each returned rule must carry the cookie back.
 * ModelSmartGroup.getFilterSelection must also give something other than "0" for it, so every rule
 * the screen emits has to work as a task selection.
 */
package net.ixsaza.pi3.controls.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.ixsaza.pi3.PIRunner;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ScreenClicks;
import net.ixsaza.pi3.data.model.ModelSmartGroup;

/**
 * The smart-group rule screen returns a rule that ModelSmartGroup turns into a task selection.
 */
@RunWith(PIRunner.class)
public class SmartGroupRuleConfigureActivityTest {

	/**
	 * setup() takes the activity through create, start and resume, so the rows built from the rule
	 * exist before the test reads them.
	 */
	static SmartGroupRuleConfigureActivity start(String rule) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartGroupRuleConfigureActivity.class)
				.putExtra("rule", rule).putExtra("cookie", "virtualPredicateOther");
		return Robolectric.buildActivity(SmartGroupRuleConfigureActivity.class, intent).setup().get();
	}

	static String done(Activity activity) {
		ScreenClicks.clickText(activity, R.string.button_done);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final Intent result = shadowOf(activity).getResultIntent();
		assertEquals("virtualPredicateOther", result.getStringExtra("cookie"));
		final String rule = result.getStringExtra("rule");
		// The rule text is the assertion message, so a failing rule shows in the report.
		assertNotEquals(rule, "0", ModelSmartGroup.getFilterSelection(activity, rule));
		return rule;
	}

	@Test
	public void conditionsEditedAndJoined() {
		SmartGroupRuleConfigureActivity activity = start("dueDate <= TODAY + 7 AND title CONTAINS[c] \"report\"");
		// Checking the join button with id 2 turns the saved AND into OR, while both conditions
		// keep their text.
		activity.mJoin.check(2);
		assertEquals("dueDate <= TODAY + 7 OR title CONTAINS[c] \"report\"", done(activity));

		// a new condition on the title
		activity = start("");
		final LinearLayout root = (LinearLayout) activity.mRows.getParent();
		// The last child of the rows' parent is clicked to add a condition, which on an empty rule
		// becomes row 0.
		root.getChildAt(root.getChildCount() - 1).performClick();
		final LinearLayout row = (LinearLayout) activity.mRows.getChildAt(0);
		((EditText) row.getChildAt(2)).setText("say \"hi\"");
		// The quotes typed into the value come back escaped with backslashes inside the quoted
		// string.
		assertEquals("title CONTAINS[c] \"say \\\"hi\\\"\"", done(activity));
	}

	@Test
	public void otherRulesAreKept() {
		// A rule with a nested, negated group comes back unchanged when nothing is edited.
		final SmartGroupRuleConfigureActivity activity = start("starred == YES AND (importance >= 3 OR NOT hasAlarm == YES)");
		assertEquals("starred == YES AND (importance >= 3 OR NOT hasAlarm == YES)", done(activity));
	}
}
