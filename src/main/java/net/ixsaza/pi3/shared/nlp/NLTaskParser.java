package net.ixsaza.pi3.shared.nlp;

import android.content.Context;

import net.ixsaza.pi3.shared.nlp.english.NLTaskParser_en;

/**
 * Natural language parser for tasks. The language units (only English exists) extend this class.
 */
public abstract class NLTaskParser extends NLParser {

	/** Returns the task parser for the current language. */
	public static NLTaskParser currentLanguageParser(Context ctx)
	{
		return NLTaskParser_en.getInstance();
	}
}
