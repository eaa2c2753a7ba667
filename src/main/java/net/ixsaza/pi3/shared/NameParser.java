/*
 * Splits a full personal name into title, first, middle, last and suffix parts. parse fills these
 * fields and the getters read them afterwards. The number of comma-separated parts picks the
 * layout. No comma means "First Middle Last Suffix". One comma means either "First Last, Suffix"
 * or "Last, First Middle", and two commas mean "Last, First Middle, Suffix". Each layout walks the
 * words in order and matches them against small lists of titles, surname connectors and suffixes
 * through isInArray.
 */
package net.ixsaza.pi3.shared;

import android.text.TextUtils;

public class NameParser
{
    String mNameTitle;
    String mNameFirst;
    String mNameMiddle;
    String mNameLast;
    String mNameSuffix;
    
    public String getNameTitle()
    {
        return mNameTitle;
    }
    
    public String getNameFirst()
    {
        return mNameFirst;
    }
    
    public String getNameMiddle()
    {
        return mNameMiddle;
    }
    
    public String getNameLast()
    {
        return mNameLast;
    }
    
    public String getNameSuffix()
    {
        return mNameSuffix;
    }
    
    private static boolean isInArray(String item, String[] array)
    {
        // The labeled block lets a match break out past return false and reach return true.
        member: {
            // All dots are removed before comparing, so "Dr." and "jr." match "dr" and "jr"
            // case-insensitively; the stored field still keeps the spelling with its dot.
            item = item.replace(".", "");
            item = item.trim();
            for (String arrayItem : array)
            {
                if (item.equalsIgnoreCase(arrayItem)) break member;
            }
            return false;
        }
        return true;
    }
    
    public void parse(String fullName)
    {
        // Fields are cleared before the empty check, so null or empty input leaves every part
        // null.
        mNameTitle = null;
        mNameFirst = null;
        mNameMiddle = null;
        mNameLast = null;
        mNameSuffix = null;
        
        String[] titles = { 
                "dr",
                "miss",
                "mr",
                "mrs",
                "ms",
                "judge" 
        };

        String[] connectors = {
                "ben",
                "bin",
                "da", 
                "dal", 
                "de", 
                "del", 
                "der", 
                "de", 
                "e", 
                "la", 
                "le", 
                "san", 
                "st", 
                "ste", 
                "van", 
                "vel", 
                "von"
        };
        
        String[] suffixes =  {
                "esq",
                "esquire",
                "jr",
                "sr",
                "2",
                "ii",
                "iii",
                "iv" 
        };
        
        if (TextUtils.isEmpty(fullName)) return;
        
        // split drops trailing empty pieces, so "Smith," counts as one part and is parsed as a
        // plain name.
        String[] part = fullName.trim().split(",");
        switch (part.length)
        {
            case 1:
                String[] nameWords = part[0].trim().split(" ");
                for (int j = 0; j < nameWords.length; j++)
                {
                    String word = nameWords[j].trim();
                    String nextWord = (j == nameWords.length - 1) ? 
                            null :  nameWords[j + 1].trim();
                    // A title is recognized only as the first word; a later "Dr" is treated as an
                    // ordinary word.
                    if (j == 0 && isInArray(word, titles))
                    {
                        mNameTitle = word;
                        continue;
                    }
                    if (mNameFirst == null)
                    {
                        mNameFirst = word;
                        continue;
                    }
                    // A suffix is taken only as the final word, with a first name and a last word
                    // before it: "John Smith Jr" gives last Smith and suffix Jr, while "John Jr"
                    // makes Jr the last name.
                    if (j == (nameWords.length - 2) && 
                        nextWord != null && 
                        isInArray(nextWord, suffixes))
                    {
                        mNameLast = (mNameLast == null) ? 
                                word : 
                                mNameLast + " " + word;
                        mNameSuffix = nextWord;
                        return;
                    }
                    else if (j == (nameWords.length - 1) || 
                             isInArray(word, connectors) ||
                             (nextWord != null && nextWord.equalsIgnoreCase("y")))
                    {
                        // A word starts or extends the last name when it is the final word, a
                        // connector, or stands before "y"; for example, "Juan Garcia y Lopez"
                        // gives first Juan and last "Garcia y Lopez".
                        mNameLast = (mNameLast != null) ?
                                mNameLast + " " + word : 
                                word;
                    }
                    else if (mNameLast != null)
                    {
                        // Once the last name has started, every later word joins it, so middle
                        // names can only come before the first connector.
                        mNameLast = mNameLast + " " + word;
                    }
                    else
                    {
                        mNameMiddle = (mNameMiddle != null) ? 
                                mNameMiddle + " " + word : 
                                word;
                    }
                }
                break;
            case 2:
                // isInArray trims, so " Jr" after the comma still counts as a suffix.
                if (isInArray(part[1], suffixes))
                {
                    // First Middle Last, Suffix
                    nameWords = part[0].trim().split(" ");
                    for (int j = 0; j < nameWords.length; j++)
                    {
                        String word = nameWords[j].trim();
                        String nextWord = (j == nameWords.length - 1) ? 
                                null :  nameWords[j + 1].trim();
                        if (j == 0 && isInArray(word, titles))
                        {
                            mNameTitle = word;
                            continue;
                        }
                        if (mNameFirst == null)
                        {
                            mNameFirst = word;
                            continue;
                        }
                        if (j == (nameWords.length - 1) || 
                            isInArray(word, connectors) ||
                            (nextWord != null && nextWord.equalsIgnoreCase("y")))
                        {
                            mNameLast = !TextUtils.isEmpty(mNameLast) ?
                                    mNameLast + " " + word : 
                                    word;
                        }
                        else if (mNameLast != null)
                        {
                            mNameLast = mNameLast + " " + word;
                        }
                        else
                        {
                            mNameMiddle = (mNameMiddle != null) ? 
                                    mNameMiddle + " " + word : 
                                    word;
                        }
                    }
                    // The suffix is kept as written after the comma, only trimmed, so "John Smith,
                    // Jr." yields "Jr.".
                    mNameSuffix = part[1].trim();
                }
                else
                {
                    // Last, First and Middle
                    nameWords = part[1].trim().split(" ");
                    for (int j = 0; j < nameWords.length; j++)
                    {
                        String word = nameWords[j].trim();
                        String nextWord = (j == nameWords.length - 1) ? 
                                null :  nameWords[j + 1].trim();
                        if (j == 0 && isInArray(word, titles))
                        {
                            mNameTitle = word;
                            continue;
                        }
                        if (mNameFirst == null)
                        {
                            mNameFirst = word;
                            continue;
                        }
                        // In the "Last, First Middle" layout a suffix may still trail the given
                        // names: "Smith, John Paul III" gives middle Paul and suffix III, and the
                        // break ends the word loop.
                        if (j == (nameWords.length - 2) && 
                            nextWord != null && 
                            isInArray(nextWord, suffixes))
                        {
                            // Case: Last, First Middle II
                            mNameMiddle = (mNameMiddle == null) ? 
                                    word : 
                                    mNameMiddle + " " + word;
                            mNameSuffix = nextWord;
                            break;
                        }
                        // A suffix with no middle name before it, as in "Smith, John Jr", is
                        // caught here, because the check above needs a following word.
                        if (j == (nameWords.length - 1) &&
                            isInArray(word, suffixes))
                        {
                            mNameSuffix = word;
                        }
                        else
                        {
                            mNameMiddle = (mNameMiddle != null) ? 
                                    mNameMiddle + " " + word : 
                                    word;
                        }
                    }
                    // Everything before the comma becomes the last name, trimmed but otherwise
                    // unchanged, connectors included.
                    mNameLast = part[0].trim();
                }
                break;
            case 3:
                // Last, First Middle, Suffix
                nameWords = part[1].trim().split(" ");
                for (int j = 0; j < nameWords.length; j++)
                {
                    String word = nameWords[j].trim();
                    // The given names here get no connector or suffix matching; every word after
                    // the first name goes to the middle name.
                    if (j == 0 && isInArray(word, titles))
                    {
                        mNameTitle = word;
                    }
                    else if (mNameFirst == null)
                    {
                        mNameFirst = word;
                    }
                    else
                    {
                        mNameMiddle = (mNameMiddle != null) ? 
                                mNameMiddle + " " + word : 
                                word;
                    }
                }
                mNameLast = part[0].trim();
                mNameSuffix = part[2].trim();
                break;
            // Four or more parts keep the whole untrimmed input as the last name.
            default:
                // Other cases are not yet supported
                mNameLast = fullName;
        }
    }
}
