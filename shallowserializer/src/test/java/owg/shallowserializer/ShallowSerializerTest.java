/*
 * Round-trips a settings class through ShallowSerializer and TypeParser: writing with comments and
 * enum listings, reading back from a file or copying in memory, a custom separator and nulls, and
 * recovery from bad input. Settings holds public fields of several kinds (primitive, boxed, enum,
 * string and array), and their initial values double as the defaults checked when input is missing
 * or rejected.
 */
package owg.shallowserializer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ShallowSerializerTest {
	public enum Mode { JavaSound, OpenAL }

	/**
	 * The annotations control the extra text the serializer writes above a field.
	 */
	public static class Settings {
		@ShallowSerializer.Comment("Music volume")
		public float musicVolume = 0.5f;
		@ShallowSerializer.PrintEnumConstants
		public Mode mode = Mode.OpenAL;
		public int audioBuffer = 6;
		public long big = 1L << 40;
		public boolean enabled = true;
		public String title = "Default title";
		public boolean[] flags = {false, false, false};
		public int[] sizes = {1, 2};
		public String[] names = {"a"};
		public Double[] weights = {1.0};
	}

	@TempDir
	Path dir;

	@Test
	public void settingsWrittenToFileReadBack() throws Exception {
		ShallowSerializer<Settings> ser = new ShallowSerializer<>(Settings.class);
		Settings s = new Settings();
		s.musicVolume = 0.25f;
		s.mode = Mode.JavaSound;
		s.audioBuffer = -12;
		s.big = 123456789012L;
		s.enabled = false;
		// The title keeps leading spaces, a comma and the separator text, so reading must neither
		// trim the value nor split it at these.
		s.title = "  spaced, title = x";
		s.flags = new boolean[] {true, false, true};
		s.sizes = new int[] {3, 0x10, -7};
		// An element containing a comma must come back as one element.
		s.names = new String[] {"one", "two,three", "four"};
		s.weights = new Double[] {0.5, 2.0};
		// The sub directory does not exist yet, so write has to create it.
		File f = dir.resolve("sub/audio.txt").toFile();
		ser.write(f, s);

		String text = new String(Files.readAllBytes(f.toPath()));
		assertTrue(text.contains("Music volume"), text);
		assertTrue(text.contains("Values: JavaSound, OpenAL"), text);
		assertTrue(text.contains("mode = JavaSound"), text);

		// The file path and the in-memory copy are held to the same expectations.
		for (Settings r : new Settings[] {ser.read(f), ser.copy(s)}) {
			assertEquals(0.25f, r.musicVolume);
			assertEquals(Mode.JavaSound, r.mode);
			assertEquals(-12, r.audioBuffer);
			assertEquals(123456789012L, r.big);
			assertFalse(r.enabled);
			assertEquals("  spaced, title = x", r.title);
			assertArrayEquals(new boolean[] {true, false, true}, r.flags);
			assertArrayEquals(new int[] {3, 16, -7}, r.sizes);
			assertArrayEquals(new String[] {"one", "two,three", "four"}, r.names);
			assertArrayEquals(new Double[] {0.5, 2.0}, r.weights);
		}
	}

	@Test
	public void longSeparatorAndNullStringRoundTrip() {
		ShallowSerializer<Settings> ser = new ShallowSerializer<>(Settings.class);
		// A two-character separator is used, and nulls are allowed to round-trip as null.
		ser.setSeparator(":=");
		ser.setNullBehaviour(ShallowSerializer.NullBehaviour.REPLACE_WITH_NULL);
		Settings s = new Settings();
		s.title = null;
		s.audioBuffer = 9;
		Settings r = ser.copy(s);
		assertNull(r.title);
		assertEquals(9, r.audioBuffer);
		s.title = "x";
		// Non-null strings still copy normally under the null setting.
		assertEquals("x", ser.copy(s).title);
	}

	@Test
	public void missingFileGivesDefaults() {
		// A missing file is not an error: read returns an instance holding its field initial
		// values.
		Settings r = new ShallowSerializer<>(Settings.class).read(dir.resolve("none.txt").toFile());
		assertEquals(0.5f, r.musicVolume);
		assertEquals(Mode.OpenAL, r.mode);
		assertArrayEquals(new int[] {1, 2}, r.sizes);
	}

	@Test
	public void unknownNamesAndBadValuesKeepDefaults() throws Exception {
		File f = dir.resolve("bad.txt").toFile();
		// Each line but the last is broken in its own way: no separator, unknown name, non-numeric
		// value, unknown enum constant and an unclosed array.
		Files.write(f.toPath(), String.join("\n",
				"a comment line without separator",
				"nosuchfield = 3",
				"audioBuffer = lots",
				"mode = Midi",
				"sizes = [1, 2",
				"musicVolume = 0.75").getBytes());
		ShallowSerializer<Settings> ser = new ShallowSerializer<>(Settings.class);
		// Warnings are switched off so the bad lines are skipped.
		ser.setWarningPolicy(ShallowSerializer.WP_IGNORE_ALL_PROBLEMS);
		Settings r = ser.read(f);
		assertEquals(6, r.audioBuffer);
		assertEquals(Mode.OpenAL, r.mode);
		assertArrayEquals(new int[] {1, 2}, r.sizes);
		// The valid line after the bad ones is still applied.
		assertEquals(0.75f, r.musicVolume);
	}

	@Test
	public void arraysAndEnumsParse() {
		assertArrayEquals(new boolean[] {true, false, true},
				TypeParser.parse(boolean[].class, "[true, false, true]"));
		// Brackets are optional and trailing whitespace is ignored.
		assertArrayEquals(new Boolean[] {false, true}, TypeParser.parse(Boolean[].class, "false, true "));
		// 0xff is hexadecimal 255, and a leading zero makes 010 octal 8.
		assertArrayEquals(new long[] {255, 8, -1}, TypeParser.parse(long[].class, "[0xff, 010, -1]"));
		// Empty brackets give an empty array rather than one empty string.
		assertArrayEquals(new String[0], TypeParser.parse(String[].class, "[]"));
		assertEquals(Mode.OpenAL, TypeParser.parseWithDefault(Mode.class, "OpenAL", Mode.JavaSound));
		// Enum names match case-sensitively, so a wrong case throws even through parseWithDefault.
		assertThrows(IllegalArgumentException.class, () -> TypeParser.parseWithDefault(Mode.class, "openal", null));
	}
}
