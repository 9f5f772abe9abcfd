/*
 * Plays the shipped first map from the menu once for all tests and checks its placed objects in
 * play: wormholes, blob collection across a save, lever and winch, waterfall timing, polygon-node
 * ground, a platform, a script run at map load, Melinda and the key ring. World state is read and
 * changed through onAnimator and advanced with frames(), so every test shares one running game.
 */
package game;

import static org.junit.jupiter.api.Assertions.*;
import static main.RunningGame.*;

import game.environment.PolygonNode;
import game.environment.World;
import game.esoteric.PythonScript;

import io.IOH;

import mechanics.SaveState;
import mechanics.editor.Linkable;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import util.V3D;

/** The objects of the shipped first map, in play. */
public class WorldObjectsTest {
	@BeforeAll
	static void play() throws Exception {
		startToMenu();
		key('\n');
		frames();
	}

	@AfterAll
	static void cleanUp() {
		removeFlag();
	}

	/**
	 * Gathers the world's entities of the given type on the animator thread, in the world's order.
	 */
	static <T> ArrayList<T> all(Class<T> type) throws Exception {
		return onAnimator(() -> {
			ArrayList<T> r = new ArrayList<T>();
			for (Entity e : World.me.getEntities())
				if (type.isInstance(e))
					r.add(type.cast(e));
			return r;
		});
	}

	@Test
	public void theLevelScriptsWormholesTakeThePlayerToTheOtherEnd() throws Exception {
		ArrayList<Wormhole> holes = all(Wormhole.class);
		assertEquals(2, holes.size());
		Wormhole a = holes.get(0), b = holes.get(1);
		// Waits up to 40 frames for the wormhole to grow to its radius before it is used.
		for (int i = 0; i < 40 && a.xScale < a.radius; i++)
			frames();
		assertEquals(a.radius, a.xScale, 1e-6, "grown");
		onAnimator(() -> Player.me.pos.set(a.pos));
		frames();
		// Arriving means being within the far wormhole's radius plus the pony's radius.
		assertTrue(Player.me.pos.distance(b.pos) < b.radius + Pony.RADIUS, "at the other end");
		assertTrue(Overlay.me.white < 0, "flash");
	}

	@Test
	public void touchingTheBlobCollectsItOnceForThisGameAndItsSaves() throws Exception {
		Blob blob = all(Blob.class).get(0);
		int before = Blob.getBlobCount();
		// Touched twice, so a second touch must not count the blob again.
		onAnimator(() -> Player.me.pos.set(blob.pos));
		frames();
		onAnimator(() -> Player.me.pos.set(blob.pos));
		frames();
		assertTrue(blob.isHidden());
		assertEquals(before + blob.getValue(), Blob.getBlobCount());

		SaveState save = onAnimator(() -> Root.makeSaveState(false, "blobTest"));
		// A null result from the save's future is expected on success.
		assertNull(save.save("blobTest").get());
		onAnimator(() -> { Root.startEpisode(Root.FIRST_EPISODE); return null; });
		frames();
		// A new episode resets the count and shows the blob again, so the restored values below
		// can only come from the save.
		assertEquals(0, Blob.getBlobCount(), "a new game starts at zero");
		assertFalse(all(Blob.class).get(0).isHidden());
		SaveState loaded = null;
		for (SaveState s : SaveState.loadList())
			if (s.saveName.equals("blobTest"))
				loaded = s;
		final SaveState fromFile = loaded;
		onAnimator(() -> { Root.loadSave(fromFile); return null; });
		frames();
		// The save file is deleted as soon as it is loaded, before the assertions that might fail.
		fromFile.delete();
		assertEquals(before + blob.getValue(), Blob.getBlobCount());
		assertTrue(all(Blob.class).get(0).isHidden(), "collected before the save");
	}

	@Test
	public void theLeverTriggersTheWinchWhichWindsPassesItOnAndIsSolid() throws Exception {
		DrawBridgeWinch winch = all(DrawBridgeWinch.class).get(0);
		PythonScript lever = null;
		for (PythonScript p : all(PythonScript.class))
			if (p.getName().equals("lever"))
				lever = p;
		V3D leverAt = lever.getPosition();
		// Linked to the winch only to observe what the winch passes on: depth 5 for ON, 6 for
		// anything else.
		PythonScript receiver = onAnimator(() -> new PythonScript(new V3D(), "def push(source, message):\n    this.setDepth(5 if message == ON else 6)\n"));
		onAnimator(() -> { winch.addLink(receiver); return null; });
		assertFalse(winch.triggered);
		onAnimator(() -> Player.me.pos.set(leverAt));
		frames();
		assertTrue(winch.triggered && !winch.drawChain);
		assertEquals(5, receiver.getDepth());
		float drawn = winch.chainDraw;
		frames();
		assertTrue(winch.chainDraw < drawn, "the chain runs out");

		// Placed 20 units above the winch, inside it, and expected to be pushed more than 50 units
		// away.
		onAnimator(() -> Player.me.pos.set(winch.pos.clone().add(0, 0, 20)));
		frames();
		assertTrue(Player.me.pos.distance(winch.pos) > 50, "pushed out of the winch");
	}

	@Test
	public void theWaterfallGoesOnAndOffKeepingItsMinimumOffTime() throws Exception {
		Waterfall fall = all(Waterfall.class).get(0);
		// All four pushes run in one animator call, so no frame passes between off and the second
		// on.
		Object[] answers = onAnimator(() -> {
			fall.start();
			Object on = fall.push(null, Linkable.DefaultMessage.TriggerOn);
			boolean full = fall.fallStates.get(0).clipB == 1;
			Object off = fall.push(null, Linkable.DefaultMessage.TriggerOff);
			Object tooSoon = fall.push(null, Linkable.DefaultMessage.TriggerOn);
			return new Object[] {on, full, off, tooSoon};
		});
		// true, true, true, false: on answers true, the first segment's clipB is 1, off answers
		// true, and on right after off is refused.
		assertArrayEquals(new Object[] {true, true, true, false}, answers, "on before the first step starts full; off; on again too soon");
		// Waits up to 200 frames until the off time reaches its minimum; after that, on is
		// accepted again and one live segment remains.
		for (int i = 0; i < 200 && fall.offTime < fall.minOffTime; i++)
			frames();
		assertEquals(true, onAnimator(() -> fall.push(null, Linkable.DefaultMessage.TriggerOn)));
		assertEquals(1, fall.fallStates.stream().filter(seg -> !seg.dead).count());
	}

	@Test
	public void aSquareOfPolygonNodesIsGroundAtItsCentreOnly() throws Exception {
		assertEquals(4, all(PolygonNode.class).size());
		// Probing from a height of 1e6 finds the top surface, which is 300 inside the square of
		// nodes.
		assertEquals(300, onAnimator(() -> World.me.getGround(new V3D(150, 150, 1e6))), 1e-6);
		assertTrue(onAnimator(() -> World.me.getGround(new V3D(150, 260, 1e6))) < 300, "the map's ground beside it");
	}

	@Test
	public void thePlayerWalksOntoThePlatformFromALowEdgeStandsOnItAndJumpsFromIt() throws Exception {
		// Starts on the map's own ground at (40, 90), west of the platform.
		onAnimator(() -> { Player.me.setLocation(new V3D(40, 90, World.me.getGround(new V3D(40, 90, 1e6))), true); return null; });
		for (int i = 0; i < 15; i++)
			onAnimator(() -> Player.me.speed.set(Player.RUN_SPEED, 0, Player.me.speed.z()));
		frames();
		assertTrue(Player.me.pos.x() > 100, "walked on");
		// The player ends on top of the platform at height 300, in state 0.
		assertEquals(300, Player.me.pos.z(), 1e-6);
		assertEquals(0, Player.me.getState(), "on the ground");
		press(IOH.controls.jump.keyCode);
		assertTrue(Player.me.pos.z() > 300, "jumped");
	}

	@Test
	public void aScriptStartedWhenTheMapLoadsKnowsThePlacedObjectsByName() throws Exception {
		byte[] shipped = Files.readAllBytes(WorldEditor.objectsFile("intro.png").toPath());
		DrawBridgeWinch winch = all(DrawBridgeWinch.class).get(0);
		try {
			onAnimator(() -> {
				// Started by the winch's initial message while the map loads.
				winch.addLink((PythonScript) WorldEditor.me.create(PythonScript.class.getConstructor(V3D.class, String.class),
						new Object[] {new V3D(), "def start():\n    this.setDepth(len(objectGroups['Checkpoint']) + gate.getDepth() + 6)\n"}));
				// Saving writes the added script into the intro objects file, which is restored in
				// finally; restarting the episode then loads it.
				WorldEditor.saveMap("intro.png");
				Root.startEpisode(Root.FIRST_EPISODE);
				return null;
			});
			frames();
			// Found as the script whose name begins with PythonScript.
			PythonScript script = all(PythonScript.class).stream().filter(p -> p.getName().startsWith("PythonScript")).findFirst().get();
			// The value 7 requires len(objectGroups['Checkpoint']) plus gate's depth to come to 1.
			assertEquals(7, script.getDepth());
		} finally {
			Files.write(WorldEditor.objectsFile("intro.png").toPath(), shipped);
		}
	}

	@Test
	public void melindaIsMountedByAnAttackThrownOffAndMountedAgainByATouch() throws Exception {
		MelindaThrown waiting = all(MelindaThrown.class).get(0);
		onAnimator(() -> {
			// 48 units on the negative x side of her, in the middle of an attack.
			Player.me.setLocation(waiting.pos.clone().add(-48, 0, 0), true);
			Player.me.attacking = Player.ATTACK_STEPS;
			return null;
		});
		frames();
		MelindaRiding riding = Player.me.rider;
		assertTrue(waiting.isDestroyed() && riding != null && riding.gun != null, "mounted, with her gun");
		assertTrue(Player.me.superMode && Player.me.flapGauge == Pony.FLAP_GAUGE_MAX);
		assertNotNull(Dialogue.currentDialogue, "the gun's hint");

		onAnimator(() -> { riding.eject(); return null; });
		frames();
		// After eject, the thrown Melinda is the one Overlay.friend refers to.
		MelindaThrown thrown = (MelindaThrown) Overlay.friend;
		assertTrue(riding.isDestroyed() && riding.gun == null && Player.me.rider == null && !Player.me.superMode);
		// Waits up to 100 frames for her to reach state 12; after that, touching her mounts her
		// again.
		for (int i = 0; i < 100 && thrown.getState() != 12; i++)
			frames();
		assertEquals(12, thrown.getState(), "lying where she landed");
		onAnimator(() -> { Player.me.setLocation(thrown.pos, true); return null; });
		frames();
		assertTrue(thrown.isDestroyed() && Player.me.rider != null && Player.me.rider.gun != null, "mounted again, with her gun");
	}

	@Test
	public void theLockScriptGivesThePlayerAKeyRingThatUnlocksTurnsAndGoes() throws Exception {
		PythonScript lock = null;
		for (PythonScript p : all(PythonScript.class))
			if (p.getName().equals("lock"))
				lock = p;
		V3D lockAt = lock.getPosition();
		onAnimator(() -> { Player.me.setLocation(lockAt, true); return null; });
		frames();
		PonyKeyRing ring = all(PonyKeyRing.class).get(0);
		assertSame(Player.me, ring.attachTo);
		// Waits up to 100 frames for the ring to turn fully, then up to 100 more for it to go.
		for (int i = 0; i < 100 && ring.turnSmoother < 1; i++)
			frames();
		assertEquals(1, ring.unlockSmoother);
		assertEquals(1, ring.turnSmoother, 1e-6, "turned by the lock");
		for (int i = 0; i < 100 && !ring.isDestroyed(); i++)
			frames();
		assertTrue(ring.isDestroyed() && ring.unlockSmoother == 0 && ring.turnSmoother == 0);
	}
}
