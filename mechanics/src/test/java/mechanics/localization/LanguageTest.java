/*
 * Writes a Python language script to res/lang/testLanguage.py, loads it as a Language, and checks
 * text substitution, built-in functions, escapes, appending missing keys and error messages. Each
 * test writes its own script, and the file is deleted after it.
 */
package mechanics.localization;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import mechanics.PonyData;

public class LanguageTest {
	private final File file = new File("res/lang/testLanguage.py");

	private Language language(String script, MissingKeysMode mode) throws Exception {
		Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
		return new Language("testLanguage", mode);
	}

	@AfterEach
	public void removeFile() {
		file.delete();
	}

	@Test
	public void textNativeAndThroughLexicon() throws Exception {
		Language lang = language("# -*- coding: utf-8 -*-\n"
				+ "lexicon = {u'greet': u'Hei, [_1]! Det [verb, _2] [_2] ponni'}\n"
				+ "def verb(n):\n    return u'er'\n", MissingKeysMode.IGNORE);
		// Asked in its own language, the given text is used with [_1] replaced by the first
		// argument; asked from English, the lexicon entry is used instead.
		assertEquals("Hello, Sulphur!", lang.text("testLanguage", "greet", "Hello, [_1]!", "Sulphur"));
		// [verb, _2] calls the script's verb with the second argument and puts in "er"; [_2] puts
		// in 2.
		assertEquals("Hei, Sulphur! Det er 2 ponni", lang.text("english", "greet", "Hello, [_1]!", "Sulphur", 2));
		assertEquals("Hei, Sulphur! Det er 1 ponni", lang.text("greet", "Sulphur", 1));
	}

	@Test
	public void stubFunctionsArgumentsAndEscapes() throws Exception {
		Language lang = language("lexicon = {}\n", MissingKeysMode.IGNORE);
		// The Java literal gives the template \\\[sic]: the doubled backslash prints one
		// backslash, and \[ prints a bracket without starting a call. [_-1] is the last argument,
		// 1. isAre and quant are not defined in the script.
		assertEquals("There is 1 Sulphur \\[sic] last=1",
				lang.text("testLanguage", "k", "There [isAre, _2] [quant, _1, _2] \\\\\\[sic] last=[_-1]", PonyData.SULPHUR, 1));
		// With 3 the plural forms are chosen: "are" and "Sulphurs".
		assertEquals("There are 3 Sulphurs", lang.text("testLanguage", "k", "There [isAre, _-1] [quant, _1, _2]", PonyData.SULPHUR, 3));
	}

	@Test
	public void missingKeyIsAppendedAndFoundOnReload() throws Exception {
		Language lang = language("# -*- coding: utf-8 -*-\nlexicon = {}\n", MissingKeysMode.APPEND_FILE);
		// The native text comes back, and the key is written into the script.
		assertEquals("Quit \"now\"? [_1]", lang.lookup("QuitAsk", "Quit \"now\"? [_1]"));
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("QuitAsk"), text);
		lang.reloadLang();
		// After reloading, the key is found in the file with its quotes kept, and [_1] takes
		// "yes".
		assertEquals("Quit \"now\"? yes", lang.text("QuitAsk", "yes"));
	}

	@Test
	public void stubErrorNamesItsPosition() throws Exception {
		Language lang = language("lexicon = {}\n", MissingKeysMode.IGNORE);
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> lang.text("testLanguage", "k", "ab [nothing, _1]", 1));
		// An unknown function name gives a message that begins with a position in the template.
		assertTrue(e.getMessage().startsWith("Position 12 "), e.getMessage());
		e = assertThrows(IllegalArgumentException.class, () -> lang.text("testLanguage", "k", "ab [_3]", 1));
		assertTrue(e.getMessage().contains("out-of-bounds"), e.getMessage());
	}
}
