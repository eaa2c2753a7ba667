package net.ixsaza.pi3.shared.nlp.english;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixsaza.pi3.shared.nlp.NLEventParser;
import net.ixsaza.pi3.shared.nlp.NLToken;
import net.ixsaza.pi3.shared.nlp.NSDateComponents;

// English natural language parser for events.  This is implemented as a singleton, obtained via
// NLEventParser_en.getInstance().
public class NLEventParser_en extends NLEventParser implements yyevent_en_Parser.Lexer
{

	/**
	 * Singleton instance
	 */
	private static NLEventParser_en mSingleton = null;


	/**
	 * The generated grammar parser, which pulls its tokens from this lexer.
	 */
	yyevent_en_Parser parser = new yyevent_en_Parser(this);
    
    /**
     * The token currently being tracked.  NOTE:  This exists for internal library use only, and should NEVER be set by anything outside of the library itself.
     */
    NLToken curToken;    		
			
	/** 
	 * Default constructor.
	 */
	private NLEventParser_en()
	{
		;  // noop, just declared to make code clear
	}	
	
	
	/**
	 * Returns the singleton instance.
	 * 
	 * @return
	 */
	public static NLEventParser_en getInstance()
	{
		// Created lazily on first call; every caller then shares this one instance, along with its
		// parser and the token and result state it carries.
		if (mSingleton == null) {
			mSingleton = new NLEventParser_en(); 
		}
		return mSingleton;		
	}
	
	/**
	 * Method for preprocessing on top of the base normalizing already done in NLParser.  Each particular 
	 * locale should perform its own manipulations/extractions/whatever here.
	 */
	@Override public void preProcess() 
	{		
		// Calendar and tag labels
		extractTextWithLabel("cal|calendar", "calendar");
		extractTextWithLabel("tag|tags", "tags");
        
        // Swap out PIA syntax commenting for a marker that makes the formal grammars easier to write
        swapIgnoreTextForMarker();
				        
        // Look for recurrence rules and swap -out
        handleRecurrenceWithFrequencyKey("repeatFrequency", "repeatInterval"); 
        
        // Handle commonly expressed relative dates
        swapCommonDates();
        
        // Adjust 4-digit times
        fix24HourTimes();
        
        // Using numbers as times should actually be handled like times
        swapNumbersForTimes();
        
        // Swap the '@' symbol
        swapAtSign();

        // Swap out single digit numbered dates
        swapSingleDigitDates();
        
        // Replace all meal references with the equivalent times and obfuscate
        obfuscateMeals();
		
		// Note the preprocessing
		if (appLoggingLevel) {
			Log.i("PIA3", "[NLEventParser_en preProcess]  Pre-processing complete: " + text);
		}
	}
	
	/**
	 * Entry point for tokenizing the input string.  Individual locales are charged with implementing 
	 * their own tokenizing logic here.
	 */
	@Override public void tokenize() 
	{
		// Start by picking out and excising natural language date/time ranges
		NLToken t = NLToken.tokenWithString(text, 0, text.length(), 0);
		tokenList = new ArrayList<NLToken>();
		tokenList.add(t);		
		// The whole text starts as one type-0 token; the date/time and duration passes claim their
		// spans first, and only what stays type 0 is split into words later.
		tokenizeDateTimeUsingTokenType(259, 260);
		tokenizeDurationUsingTokenType(260);
        // Must run last, because it passes on every token that is not type 0 unchanged.
        tokenizeText();
	}
	
	/**
	 * Runs the generated grammar parser over the token list.  This cannot be called until tokenize().
	 */
	@Override public void parse() 
	{				
		/** Parse out segments. */
		if (appLoggingLevel) {
			Log.i("PIA3", "[NLEventParser_en parse]  About to parse, tokenList: " + tokenList);
		}
		try {
			// The parser pulls tokens through yylex() and reports failures to yyerror(), which
			// empties parsedObjects.
			parser.parse();
		} catch (IOException e) {
			// An IOException is only printed; postProcess() then works on whatever results exist.
			e.printStackTrace();
		}			
		
	}
	
	/** 
	 * Perform any necessary post-parsing manipulation of the parsed results.
	 */
	@Override public void postProcess()
	{
		// Empty when nothing was parsed or yyerror() cleared the results, so there is nothing to
		// clean up.
		if (parsedObjects.size() == 0) return;

		// Step 1:  Here's where we'll unobfuscate the meal placeholders, but do so in the re-written description.			
		
		// Description cleanup.
		if (!TextUtils.isEmpty((String)parsedObjects.get("description"))) {		
		    
            // See if there's an obfuscated meal;  if so, re-write it and flag the meal.
		    String originalMeal = unobfuscateMealsForKey("description");
		    
            if(!TextUtils.isEmpty(originalMeal))
            {
                // Only the first letter of the restored meal word picks the flag; a word starting
                // with any other letter sets none.
                if(originalMeal.startsWith("b"))
                {
                    parsedObjects.put("breakfast", Boolean.TRUE);
                }
                else if(originalMeal.startsWith("l"))
                {
                    parsedObjects.put("lunch", Boolean.TRUE);
                }
                else if(originalMeal.startsWith("d"))
                {
                    parsedObjects.put("dinner", Boolean.TRUE);
                }
                
            }

			// Description			
            String workingString = (String)parsedObjects.get("description");
            String trimmedString = workingString.trim();
            // Capitalizes only the first character, e.g. " dinner with Ann " becomes "Dinner with
            // Ann"; a string that is blank after trimming stays empty.
            if (trimmedString.length() > 0) trimmedString = trimmedString.substring(0, 1).toUpperCase() + trimmedString.substring(1);
            parsedObjects.put("description", trimmedString);			
		}
				
		// Location cleanup.
		if (!TextUtils.isEmpty((String)parsedObjects.get("location"))) {		
            
            // There then might be an obfuscated meal on the Location field at this point now.
		    // If so, de-obfuscate and write back to Location field.
            unobfuscateMealsForKey("location");
			
			// Location
			String workingLocation = (String)parsedObjects.get("location");
			String trimmedLocation = workingLocation.trim();
			if (trimmedLocation.length() > 0) trimmedLocation = trimmedLocation.substring(0, 1).toUpperCase() + trimmedLocation.substring(1);
			parsedObjects.put("location", trimmedLocation);			
		}
		
		// Step 2: Postprocess the ignore text field
		String ignoreTextPIA = (String)parsedObjects.get("ignoreTexts");
		if (!TextUtils.isEmpty(ignoreTextPIA)) {
		    // Ignore text gathered by tokenizeText() is appended after a space; this has to happen
		    // before step 3 restores ignored text and strips markers in the description.
		    String combinedText = TextUtils.isEmpty((String)parsedObjects.get("description")) ? ignoreTextPIA : String.format("%s %s", parsedObjects.get("description"), ignoreTextPIA);
			parsedObjects.put("description", combinedText);
		}
		
        // Step 3: Restore the ignored text and strip the markers.
        replaceIgnoreTextAndRemoveMarkersForKeys( Arrays.asList( "description", "location" ) );

        // If startDate is set but endDate isn't and only if duration is set...
        // carry it forward.
        Date startDate = (Date) parsedObjects.get("startDate");
        Date endDate   = (Date) parsedObjects.get("endDate");
        NSDateComponents duration = (NSDateComponents) parsedObjects.get("duration");
        
        // An end date is derived only when the grammar gave none; e.g. a 9:00 start with a
        // two-hour duration gives 11:00, and endDateHasTime follows startDateHasTime.
        if(endDate == null && startDate != null && duration != null)
        {
            endDate = duration.dateByAddingTo(startDate);
          
            parsedObjects.put("endDate", endDate);
            parsedObjects.put("endDateHasTime", parsedObjects.get("startDateHasTime"));
        }        

	}
	
    private void tokenizeText()
    {

        ArrayList<NLToken> newTokens = new ArrayList<NLToken>();
        // Tokens already typed by the earlier passes go through unchanged and keep their order.
        for (NLToken token : tokenList) {
            if (token.type != 0) {
                newTokens.add(token);
                continue;
            }

            // A word is a run of characters other than whitespace and . , ! ? - so "@" between
            // spaces is a word of its own.
            Pattern pattern = Pattern.compile("([^\\s.,!?-]+)");
            String moddedString = token.string.substring(token.rangeFrom, token.rangeTo);
            
            Matcher matcher = pattern.matcher(moddedString);
            
            NLToken lastToken = null;
            
            while (matcher.find()) {
                // Match offsets are relative to the substring, so rangeFrom is added to index the
                // full string; every word starts as a plain word (258).
                NLToken wordToken = NLToken.tokenWithString(token.string, token.rangeFrom + matcher.start(), token.rangeFrom + matcher.end(), 258);
                String word = matcher.group().trim();

                if (word.equalsIgnoreCase("at") || word.equals("@")) {
                    wordToken.type = 261;
                }
                else if (word.equalsIgnoreCase("on")) {
                    wordToken.type = 262;
                }
                else if (word.equalsIgnoreCase("from")) {
                    wordToken.type = 263;
                }
                else if (word.equalsIgnoreCase("starting")) {
                    wordToken.type = 264;
                }
                else if (word.equalsIgnoreCase("to")) {
                    // After a plain word, "to" stays plain text, as in "talk to Bob"; thru,
                    // through and until below follow the same rule.
                    if (lastToken != null && lastToken.type == 258) {
                        ;
                    }
                    else {
                        wordToken.type = 265;
                    }
                }
                else if (word.equalsIgnoreCase("thru")) {
                    if (lastToken != null && lastToken.type == 258) {
                        ;
                    }
                    else {
                        wordToken.type = 266;
                    }
                }
                else if (word.equalsIgnoreCase("through")) {
                    if (lastToken != null && lastToken.type == 258) {
                        ;
                    }
                    else {
                        wordToken.type = 267;
                    }
                }
                else if (word.equalsIgnoreCase("until")) {
                    if (lastToken != null && lastToken.type == 258) {
                        ;
                    }
                    else {
                        wordToken.type = 268;
                    }
                }
                else if (word.startsWith("__") && word.endsWith("__")) {
                    // A marker right after a plain word is absorbed into that word and set to 0,
                    // so it is never added on its own.
                    wordToken.type = 269;
                    if (lastToken != null && lastToken.type == 258) {
                        lastToken.append(wordToken);
                        wordToken.type = 0;
                    }
                }
                else if (lastToken != null) {
                    switch (lastToken.type) {
                        case 262:
                        case 263:
                        case 264:
                        case 265:
                        case 266:
                        case 267:
                        case 268:
                            // A keyword followed by another word becomes plain text; lastToken is
                            // already in newTokens, so this retypes the list entry. "at" (261) is
                            // not listed and keeps its type.
                            lastToken.type = 258;
                            break;
                        case 269:
                            // Merge this word into the preceding ignore marker; the merged token carries on
                            lastToken.append(wordToken);
                            // The marker was never added to newTokens; it enters now under the
                            // word's type, and clearing lastToken keeps this word out of
                            // ignoreTexts.
                            lastToken.type = wordToken.type;
                            wordToken = lastToken;
                            lastToken = null;
                            break;
                    }
                }

                // Markers and absorbed tokens (type 0) are kept out of the token list.
                if (wordToken.type != 0 && wordToken.type != 269) {
                    newTokens.add(wordToken);
                }

                // Reached only when the word after a marker is a keyword or another marker, since
                // a plain word clears lastToken above; the marker's own text is appended to
                // ignoreTexts, space separated.
                if (lastToken != null && lastToken.type == 269) {

                    String ignoreTexts = (String)parsedObjects.get("ignoreTexts");
                    if (!TextUtils.isEmpty(ignoreTexts)) {
                        ignoreTexts = String.format("%s %s", ignoreTexts, token.string.substring(lastToken.rangeFrom, lastToken.rangeTo));
                    }
                    else {
                        // There was no ignore text, use what we have in the string.
                        ignoreTexts = token.string.substring(lastToken.rangeFrom, lastToken.rangeTo);
                    }
                    parsedObjects.put("ignoreTexts", ignoreTexts);
                }

                lastToken = wordToken;
                
            }

            // A marker that ends the segment has no following word to merge with, so its own text
            // is stored in ignoreTexts.
            if (lastToken != null && lastToken.type == 269) {
                
                String word = (String)parsedObjects.get("ignoreTexts");
                if (!TextUtils.isEmpty(word)) {
                    word = String.format("%s %s", word, token.string.substring(lastToken.rangeFrom, lastToken.rangeTo));
                }
                else {
                    word = token.string.substring(lastToken.rangeFrom, lastToken.rangeTo);
                }
                parsedObjects.put("ignoreTexts", word);
            }
        }

        tokenList = newTokens;
    }


   /**
    * Pass through to Yacc code.
    */
   public Object getLVal()
   {
	   // The token handed out by the latest yylex() call, used by the parser as the semantic
	   // value.
	   return curToken;
   }
   
   /** 
    * Interface method to permit the Yacc parser to pull out tokens one at a time.
    * 
    * @return
    * @throws IOException
    */
   public int yylex() throws IOException
   {
		curToken = nextToken();	   
		// A null token returns 0, which tells the parser the input has ended.
		if (curToken != null) {
			return curToken.type;
		} else {
			return 0;
		}
   }
   
   /** 
    * Implementation of error logic.  Clears out the parsed results.
	 */
		@Override public void yyerror(String str)
		{		
			// Emptying the results makes postProcess() return at once.
			parsedObjects.clear();
			
			if (appLoggingLevel) {
				Log.i("PIA3", "[NLEventGrammar_en.ym:yyerror()]  " + str);
			}
		}
		
}
