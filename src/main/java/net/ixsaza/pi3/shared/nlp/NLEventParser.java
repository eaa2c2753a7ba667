package net.ixsaza.pi3.shared.nlp;

import android.content.Context;

import net.ixsaza.pi3.shared.nlp.english.NLEventParser_en;

/**
 * Natural language parser for events. The language units (only English exists) extend this class.
 */
public abstract class NLEventParser extends NLParser {

	/** Returns the event parser for the current language. */
	public static NLEventParser currentLanguageParser(Context ctx)
	{
		return NLEventParser_en.getInstance();
	}
}
