/*
 * Callback interface through which a component hands over a changed RRule.
 */
package net.ixsaza.pi3.controls.rrule;

import com.google.ical.values.RRule;

public interface OnRRuleChangeListener
{
	public void onRRuleChanged(RRule rule);
}
