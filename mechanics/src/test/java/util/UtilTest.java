/*
 * Exercises the shared utility classes: vector arithmetic in V3D and V3F, angle and wrapping
 * helpers in Calc, name lookup, cloning and directory loading for OwgEnum, the version header on
 * streams, an ordered set that can iterate from a given element, and file and text helpers. Some
 * tests touch static state: V3D.Z is altered and then restored, and OwgEnum lookups see instances
 * registered during the test.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UtilTest {
	/**
	 * A minimal OwgEnum subclass in which the static field name, not label, is the lookup key, and
	 * readDir fills label and rgb from file lines.
	 */
	public static class Colour extends OwgEnum<Colour> {
		public String label = "none";
		public float[] rgb = {0, 0, 0};

		public static final Colour RED = new Colour("red");

		Colour() {}

		Colour(String label) {
			this.label = label;
		}
	}

	@Test
	public void vectorMaths() {
		V3D x = new V3D(1, 0, 0), y = new V3D(0, 1, 0);
		assertEquals(V3D.Z, new V3D().setCross(x, y));
		// The one-argument form writes y × x into the clone, giving minus Z, and leaves y itself
		// unchanged.
		assertEquals(new V3D(0, 0, -1), y.clone().setCross(x));
		// A negative factor still counts as a multiple: (2,4,6) is -2 times (-1,-2,-3).
		assertTrue(new V3D(2, 4, 6).isMultipleOf(new V3D(-1, -2, -3)));
		assertFalse(x.isMultipleOf(y));
		// 1·4 + 2·5 + 3·6 = 32.
		assertEquals(32, new V3D(1, 2, 3).dot(4, 5, 6));
		// (1,0,0) plus 2 times (1,2,0) gives (3,4,0).
		assertEquals(new V3D(3, 4, 0), new V3D(1, 0, 0).add(new V3D(1, 2, 0), 2));
		assertEquals(25, new V3D(3, 4, 0).sqDistance(new V3D()));
		// (3,4,12) has length 13, and after normalising the length is 1 within rounding.
		assertEquals(1, new V3D(3, 4, 12).normalize().len(), 1e-12);
		assertEquals(new V3D(0.5, 0, 0), new V3D().makeAverage(new V3D(1, 0, 0), 0.5));
		assertTrue(V3D.testStandardVectors());
		// V3D.Z is a shared mutable constant, so corrupting it makes the self check fail, and the
		// line after the check must restore it or any later code using Z would see the bad value.
		V3D.Z.p[2] = 2;
		assertFalse(V3D.testStandardVectors());
		V3D.Z.p[2] = 1;

		V3F n = new V3F(0, 0, 2).normalize();
		// A unit vector scaled by Short.MAX_VALUE converts to shorts without overflow.
		assertArrayEquals(new short[] {0, 0, Short.MAX_VALUE}, n.multiply(Short.MAX_VALUE).toShort());
		assertEquals(Math.PI / 2, new V3F(1, 0, 0).angle(new V3F(0, 3, 0)), 1e-6);
		assertArrayEquals(new float[] {0, 0, 1}, new V3F(1, 0, 0).createCross(new V3F(0, 1, 0)).toFloat());
	}

	@Test
	public void dirIsCounterclockwiseWithScreenYDown() {
		assertEquals(0, Calc.dir(0, 0, 1, 0), 1e-12);
		// Screen y points down, so a step to y = -1, upward on screen, is a quarter turn
		// counterclockwise.
		assertEquals(Math.PI / 2, Calc.dir(0, 0, 0, -1), 1e-12);
		assertEquals(Math.PI, Calc.dir(5, 5, 4, 5), 1e-12);
		// Straight down is reported as 3π/2 rather than -π/2.
		assertEquals(3 * Math.PI / 2, Calc.dir(0, 0, 0, 1), 1e-12);
		// π + 0.5 lies past the upper bound π, so it wraps by 2π to -π + 0.5.
		assertEquals(-Math.PI + 0.5, Calc.cyclic(Math.PI + 0.5, -(float) Math.PI, (float) Math.PI), 1e-6);
		// The integer form wraps -1 modulo 5 to 4.
		assertEquals(4, Calc.cyclic(-1, 5));
		assertEquals(-0.4, Calc.signedAdd(-0.5, -0.1), 1e-12);
		// signedAdd changes the magnitude and keeps the sign: |-0.5| - 0.1 = 0.4 gives -0.4, while
		// 0.05 - 0.1 stops at 0 instead of reaching -0.05.
		assertEquals(0, Calc.signedAdd(0.05, -0.1));
	}

	@Test
	public void owgEnumLookupCloneAndReadDir(@TempDir Path dir) throws Exception {
		assertSame(Colour.RED, OwgEnum.get("RED", Colour.class));
		assertEquals("RED", Colour.RED.toString());
		assertNull(OwgEnum.get("BLUE", Colour.class));
		// Lookup also works for ordinary Java enums, and an unknown name gives null instead of
		// throwing.
		assertEquals(Thread.State.NEW, OwgEnum.get("NEW", Thread.State.class));
		assertNull(OwgEnum.get("OLD", Thread.State.class));

		Colour dark = Colour.RED.clone(true, "DARK_RED");
		dark.rgb[0] = 0.5f;
		// The clone has its own rgb array, so editing it leaves RED unchanged, and the clone is
		// registered under its new name.
		assertEquals(0, Colour.RED.rgb[0]);
		assertSame(dark, OwgEnum.get("DARK_RED", Colour.class));

		Files.write(dir.resolve("teal.colour"), "label = teal\nrgb = [0, 0.5, 0.5]\n".getBytes());
		Files.write(dir.resolve("ignored.txt"), "label = x\n".getBytes());
		// Only files ending in .colour are read; each becomes an instance named after the file
		// without its extension, with fields set from name = value lines.
		OwgEnum.readDir(dir.toFile(), ".colour", Colour.class, true);
		Colour teal = OwgEnum.get("teal", Colour.class);
		assertEquals("teal", teal.label);
		assertArrayEquals(new float[] {0, 0.5f, 0.5f}, teal.rgb);
		assertNull(OwgEnum.get("ignored", Colour.class));
	}

	@Test
	public void versionHeaderRoundTrip() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		VersionStringUtil.writeVersionString(out, 7);
		out.write(42);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		// The reader consumes exactly the header, so the byte written after it comes next.
		assertEquals(7, VersionStringUtil.readVersionString(in));
		assertEquals(42, in.read());
		// Bytes without a header are rejected with an exception rather than read as a version.
		assertThrows(VersionStringUtil.MissingVersionStringException.class,
				() -> VersionStringUtil.readVersionString(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12})));
	}

	@Test
	public void iteratorFromElement() {
		IOrderHashSet<String> args = new IOrderHashSet<>();
		for (String s : new String[] {"showSettings", "L1", "nynorsk", "noDebugGL"})
			args.add(s);
		// Iteration starts at the named element, inclusive, and continues in insertion order.
		Iterator<String> it = args.iterator("L1");
		ArrayList<String> rest = new ArrayList<>();
		it.forEachRemaining(rest::add);
		assertEquals(java.util.Arrays.asList("L1", "nynorsk", "noDebugGL"), rest);
		// An element not in the set gives an empty iterator.
		assertFalse(args.iterator("L2").hasNext());
	}

	@Test
	public void filesAndText(@TempDir Path dir) throws Exception {
		File layout = dir.resolve("layout.txt").toFile();
		// The bytes 0xff 0xfe are the UTF-16 little-endian byte order mark, from which
		// findTextFile reports UTF-16.
		Files.write(layout.toPath(), new byte[] {(byte) 0xff, (byte) 0xfe, 'a', 0});
		// The file is found by its base name even though it has a .txt extension.
		Pair<File, String> found = Calc.findTextFile(dir.toFile(), "layout");
		assertEquals(layout, found.a);
		assertEquals("UTF-16", found.b);
		// A missing file still yields a pair, with a null encoding.
		assertNull(Calc.findTextFile(dir.toFile(), "missing").b);
		assertEquals("page1", Calc.stripExtension("page1.png"));
		// Only the dot in the last path element counts, so the dot in a.b is skipped.
		assertEquals("obj", Calc.getExtension("a.b/model.obj"));
		assertEquals(1, Calc.levenshteinDistance("x axis", "y axis"));
		// Runs of digits compare by value, so 2 sorts before 10, unlike plain string order.
		assertTrue(Calc.compareNatural("Button 2", "Button 10") < 0);
		// The leading space is ignored, and the missing fourth value is filled with the default 1.
		assertArrayEquals(new float[] {0.5f, 1, 1, 1}, Calc.getFloatArray(" 0.5 1 1", 4, 1f));
	}
}
