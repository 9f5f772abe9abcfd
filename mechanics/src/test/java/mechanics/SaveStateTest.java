/*
 * Writes save states with SaveState.save, lists them back with loadList, and checks their order
 * and fields, the cap on autosaves and the reading of a file written without a version header.
 * Each test runs against an empty save folder: any existing one is renamed aside before and
 * restored after. States come from Root.makeSaveState with a global counter set to the timestamp,
 * so states with different timestamps differ in their global keys.
 */
package mechanics;

import static org.junit.jupiter.api.Assertions.*;

import com.esotericsoftware.kryo.io.Output;

import game.Root;
import game.WorldEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Saves are written under save/ in the working directory; any there are put aside during the test. */
public class SaveStateTest {
	private final File dir = new File("save"), aside = new File("save.testbak");

	@BeforeEach
	public void putAside() {
		// If there is no save folder the rename fails, and the test still starts empty.
		dir.renameTo(aside);
	}

	@AfterEach
	public void putBack() {
		// Removes whatever the test wrote before the old folder comes back.
		delete(dir);
		aside.renameTo(dir);
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion there.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	private static SaveState state(boolean auto, String name, long time) {
		// The counter "test" gets the timestamp, so 2000 is read back as the counter of the second
		// save.
		GlobalKeys.setCounterValue("test", (int) time);
		SaveState s = Root.makeSaveState(auto, name);
		s.timeStamp = time;
		return s;
	}

	@Test
	public void savedStatesAreListedNewestFirstWithTheirFields() throws Exception {
		// get() waits for the write; the test expects it to yield null.
		assertNull(state(false, "first", 1000).save("first").get());
		state(false, "second", 2000).save("second");
		// Queued just before: loadList waits for it.
		SaveState[] list = SaveState.loadList();
		assertEquals(2, list.length);
		assertEquals("second", list[0].saveName);
		assertSame(PonyData.SULPHUR, list[0].episodePlayer);
		assertEquals(2000, list[0].keySets.counters.get("test"));
		assertSame(list[0], SaveState.getLastSavedState());
		assertTrue(list[1].matches(list[1]));
		assertFalse(list[0].matches(list[1]), "the global keys differ");
		assertTrue(SaveState.exists("first"));
	}

	@Test
	public void aSaveQueuedBeforeExitIsOnDisk() {
		state(false, "last", 1).save("last");
		assertTrue(SaveState.completePendingSaveOps());
		assertTrue(new File(dir, "last.dat").exists());
	}

	@Test
	public void theSeventeenthAutosaveDropsTheOldest() throws Exception {
		// All 17 go under the first autosave name; the list keeps 16 of them, timestamps 17 down
		// to 2, and timestamp 1 is dropped.
		for (int i = 1; i <= 17; i++)
			state(true, "auto" + i, i).save(SaveState.FIRST_AUTOSAVE_NAME);
		SaveState[] list = SaveState.loadList();
		assertEquals(16, list.length);
		assertEquals(17, list[0].timeStamp);
		assertEquals(2, list[15].timeStamp, "auto1 was dropped");
		assertTrue(list[0].isAutoSave());
		assertEquals("Auto: auto17", list[0].getHumanReadableName());
	}

	@Test
	public void aFileWithoutVersionHeaderReadsAsVersionZero() throws Exception {
		dir.mkdirs();
		SaveState s = state(false, "old", 5);
		Output out = new Output(new FileOutputStream(new File(dir, "old.dat")));
		// Writes the bare Kryo object with nothing in front of it, so loadList has to take it as
		// version zero.
		WorldEditor.getKryo(true, true, false).writeClassAndObject(out, s);
		out.close();
		SaveState[] list = SaveState.loadList();
		assertEquals(1, list.length, Arrays.toString(list));
		assertEquals("old", list[0].saveName);
		assertEquals(PonyData.SULPHUR.name, list[0].episodePlayer.name);
	}
}
