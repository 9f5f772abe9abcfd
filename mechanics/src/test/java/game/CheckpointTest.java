/*
 * Plays the shipped first map up to its checkpoint named gate and checks the autosave and save
 * dialog that follow. It then starts a fresh episode and loads the last save to confirm the player
 * returns to the gate.
 */
package game;

import static org.junit.jupiter.api.Assertions.*;
import static main.RunningGame.*;

import game.environment.World;

import java.io.File;

import mechanics.SaveState;

import menu.SaveGameDialogScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The shipped first map's checkpoint "gate", reached in play. */
public class CheckpointTest {
	static final File AUTOSAVE = new File("save/autosaves/intro/autosave.dat");

	@AfterAll
	static void cleanUp() {
		removeFlag();
	}

	@Test
	public void reachingACheckpointAutosavesAsksToSaveAndLoadingPutsThePlayerBackThere() throws Exception {
		// Rounded down to a whole second so that an autosave time kept at one-second resolution
		// still compares as not earlier.
		long started = System.currentTimeMillis() / 1000 * 1000;
		startToMenu();
		key('\n');
		frames();
		Checkpoint gate = onAnimator(() -> {
			for (Entity e : World.me.getEntities())
				if (e instanceof Checkpoint && e.getName().equals("gate"))
					return (Checkpoint) e;
			return null;
		});
		assertNotNull(gate);
		onAnimator(() -> Player.me.pos.set(gate.pos));
		frames();
		assertTrue(menuMan().getCurrentMenuScreen() instanceof SaveGameDialogScreen);
		assertTrue(SaveState.completePendingSaveOps());
		assertTrue(AUTOSAVE.lastModified() >= started);
		assertEquals("gate", SaveState.getLastSavedState().checkpointName);

		onAnimator(() -> { Root.startEpisode(Root.FIRST_EPISODE); return null; });
		// The fresh episode must put the player outside the checkpoint radius, or the later
		// distance check would prove nothing.
		assertTrue(Player.me.pos.distance(gate.pos) > Checkpoint.RADIUS);
		onAnimator(() -> { Root.loadSave(SaveState.getLastSavedState()); return null; });
		assertEquals(0, Player.me.pos.distance(gate.pos), 1e-9);
	}
}
