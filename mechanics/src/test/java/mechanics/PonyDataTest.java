/*
 * Checks PonyData: reading .ponydata files into the catalogue reached through OwgEnum, round trips
 * of quirk sets through ShallowSerializer, that variant constants keep their own quirk sets, bone
 * counts of armatures and the order of names. New data is made by copying a built-in constant with
 * the serializer and changing a few fields.
 */
package mechanics;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import owg.shallowserializer.ShallowSerializer;
import util.OwgEnum;

public class PonyDataTest {
	@Test
	public void catalogueReadsPonydataFiles(@TempDir Path dir) {
		ShallowSerializer<PonyData> ser = new ShallowSerializer<PonyData>(PonyData.class);
		// The copy of OXFORD keeps its other fields, such as tailArmature, which the read-back
		// checks.
		PonyData hero = ser.copy(PonyData.OXFORD);
		hero.name = "Hero Pony";
		hero.nicknames = new String[] {"Hero"};
		ser.write(new File(dir.toFile(), "hero.ponydata"), hero);

		// The entry is found below as "hero", the file name without its extension, not by its name
		// field "Hero Pony".
		PonyData.readDir(dir.toFile(), ".ponydata", PonyData.class, true);
		PonyData read = OwgEnum.get("hero", PonyData.class);
		assertNotNull(read);
		assertEquals(Arrays.asList("Hero Pony", "Hero"), read.getAllNames());
		assertEquals("ponyTail.bvh", read.tailArmature);
		// Reading a folder leaves the built-in constants registered.
		assertSame(PonyData.SULPHUR, OwgEnum.get("SULPHUR", PonyData.class));
	}

	@Test
	public void quirkSetsRoundTrip(@TempDir Path dir) throws Exception {
		ShallowSerializer<PonyData> ser = new ShallowSerializer<PonyData>(PonyData.class);
		// Sets of zero, one and three quirks.
		for (PonyQuirkSet quirks : new PonyQuirkSet[] {PonyQuirkSet.empty(), PonyQuirk.TALL.wrap(),
				PonyQuirkSet.of(PonyQuirk.TINY, PonyQuirk.DERP, PonyQuirk.NOT_SELECTABLE)}) {
			PonyData p = ser.copy(PonyData.SULPHUR);
			p.quirks = quirks;
			assertEquals(quirks, ser.copy(p).quirks);
		}
		PonyData p = ser.copy(PonyData.SULPHUR);
		p.quirks = PonyQuirk.TALL.wrap();
		File f = new File(dir.toFile(), "comma.ponydata");
		ser.write(f, p);
		// Turns the written "TALL" into "TALL, ", so the list in the file ends with a comma.
		Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("TALL", "TALL, "));
		assertEquals(p.quirks, ser.read(f).quirks, "a trailing comma ends the list");
	}

	@Test
	public void clonesDoNotShareQuirks() {
		// The corrupted variant has CORRUPTION while ALEXANDER lacks it, and PUPPET_DARK lacks
		// PUPPET's NOT_SELECTABLE, so a variant and its source don't share one set.
		assertTrue(PonyData.CORRUPTED_ALEXANDER_A.quirks.contains(PonyQuirk.CORRUPTION));
		assertFalse(PonyData.ALEXANDER.quirks.contains(PonyQuirk.CORRUPTION));
		assertTrue(PonyData.PUPPET.quirks.contains(PonyQuirk.NOT_SELECTABLE));
		assertFalse(PonyData.PUPPET_DARK.quirks.contains(PonyQuirk.NOT_SELECTABLE));
	}

	@Test
	public void tailAndHairLengthsCountArmatureBones() {
		assertEquals(4, PonyData.SULPHUR.getTailLength());
		assertEquals(0, PonyData.SULPHUR.getBHairLength());
		assertEquals(3, PonyData.OXFORD.getBHairLength());
		assertEquals(2, PonyData.OXFORD.getFHairLength());
	}

	@Test
	public void allNamesIncludeNicknames() {
		// The full name comes first, then the nicknames in order; MINION has only the one name.
		assertEquals(Arrays.asList("Sulphur Nimbus", "Sulphur", "beakface", "Sulphie", "Nimbus", "bird breath"),
				PonyData.SULPHUR.getAllNames());
		assertEquals(Arrays.asList("Alexander Kvernbitt", "Alexander"), PonyData.ALEXANDER.getAllNames());
		assertEquals(Arrays.asList("Two-Bit"), PonyData.MINION.getAllNames());
	}
}
