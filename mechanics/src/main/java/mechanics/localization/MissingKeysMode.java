package mechanics.localization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/** What a language does with a key its lexicon lacks. Either way the native text is shown. */
public enum MissingKeysMode
{
	IGNORE,
	/** Appends the key with its native text to the language's file, for a translator to find. */
	APPEND_FILE;
	
	/**
	 * Keys already appended during this run, per language, so each is written once however often
	 * it is looked up.
	 */
	private static final HashSet<String> appended = new HashSet<String>();
	
	public String missingKey(Language lang, String key, String nativeStub)
	{
		if (this == APPEND_FILE)
			append(lang, key, nativeStub);
		return nativeStub;
	}
	
	private static synchronized void append(Language lang, String key, String nativeStub)
	{
		// A key counts as appended before the write, so a failed write is not retried during this
		// run.
		if (!appended.add(lang.name + '\n' + key))
			return;
		File f = new File("res/lang/" + lang.name + ".py");
		// Checked before opening, since opening in append mode creates the file.
		boolean isNew = !f.exists();
		Writer w = null;
		try
		{
			f.getAbsoluteFile().getParentFile().mkdirs();
			w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
			// A new file starts with the coding line and an empty lexicon, so the lines appended
			// after it assign into that lexicon.
			if (isNew)
				w.write("# -*- coding: utf-8 -*-\nlexicon = {}\n");
			w.write("lexicon[" + quote(key) + "] = " + quote(nativeStub) + "\n");
		} catch (IOException e)
		{
			System.err.println("Warning: Could not append the missing key " + key + " to " + f);
			e.printStackTrace();
		} finally
		{
			if (w != null)
				try { w.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	/** A Python unicode literal of s. */
	private static String quote(String s)
	{
		StringBuilder sb = new StringBuilder("u\"");
		for (char c : s.toCharArray())
		{
			// Escapes so the literal reads back as s; other characters, non-ASCII included, pass
			// through into the UTF-8 file.
			if (c == '\\' || c == '"') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else if (c == '\t') sb.append("\\t");
			else sb.append(c);
		}
		return sb.append('"').toString();
	}
}
