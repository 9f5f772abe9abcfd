package mechanics.localization;

import mechanics.PonyData;

/** The functions every language script and text stub can call; a script may define its own in their place. */
public class DefaultLanguageMethods
{
	private final Language language;
	
	public DefaultLanguageMethods(Language language)
	{
		this.language = language;
	}
	
	/** The language's text for the key. */
	public String lookup(String key)
	{
		return language.lookup(key, null);
	}
	
	/** The verb agreeing with a count: "is" for one, else "are". */
	public String isAre(int n)
	{
		// Zero and negative counts take "are".
		return n == 1 ? "is" : "are";
	}
	
	/** A count with its noun: "1 Sulphur", "3 Sulphurs". A character is named by its informal name. */
	public String quant(Object thing, int n)
	{
		String noun = String.valueOf(thing);
		if (thing instanceof PonyData)
		{
			PonyData p = (PonyData) thing;
			// Falls back to the full name when the character has no nicknames.
			noun = p.nicknames.length > 0 ? p.nicknames[0] : p.name;
		}
		// The plural adds a plain "s" for every n but 1, so 0 gives "0 Sulphurs".
		return n + " " + noun + (n == 1 ? "" : "s");
	}
}
