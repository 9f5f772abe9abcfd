/*
 * Builds a 9x9 PNG height map in the map directory, sets the graphics, gravity and control globals
 * that World needs, and loads the map with blur off. The tests check ground lookup against the
 * image and its cache file, unsigned heights, tile grid sizes, a player's fall, and the depth and
 * section order in which World.step steps entities.
 */
package game.environment;

import static org.junit.jupiter.api.Assertions.*;

import game.Camera;
import game.Entity;
import game.Player;

import io.IOH;
import io.controlMap.ControlMap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import main.Main;

import mechanics.MapData;
import mechanics.PonyData;
import mechanics.SectionMask;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import settings.GraphicsSettings;
import util.V3D;

public class WorldTest {
	static final File IMAGE = new File(MapData.DIR + "worldTest.png");

	/** 9x9 pixels at height 10 (red), a hole at (1,1) and a step to 30 from x 6 on. */
	@BeforeAll
	static void map() throws Exception {
		BufferedImage img = new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 9; y++)
			for (int x = 0; x < 9; x++)
				img.setRGB(x, y, (x == 1 && y == 1 ? 0 : 0xff << 24) | (x >= 6 ? 30 : 10) << 16 | 128 << 8 | 200);
		ImageIO.write(img, "PNG", IMAGE);
		Main.gfxSettings = new GraphicsSettings();
		Main.gfxSettings.heightMapSkipPower = 1;
		Main.gravity = new V3D(0, 0, -0.3);
		IOH.controls = new ControlMap();
	}

	@AfterAll
	static void removeMap() {
		IMAGE.delete();
	}

	static World load() throws Exception {
		MapData d = new MapData("worldTest.png");
		d.blurMap = MapData.Blur.BLUR_OFF;
		return World.load(d);
	}

	@Test
	public void groundFollowsTheImageAndIsCachedAlike() throws Exception {
		World w = load();
		MapData d = w.getCurrentMapData();
		assertEquals("worldTest.png", d.mapFileName, "the map's image comes from its name");
		// Nine pixels centred on 0 put the north-west corner four pixel widths to the left of it.
		assertEquals(-4 * d.xScale, d.northWest.x(), "the map is centred");
		// Pixel centre (3.5, 4.5), 1000 above, on the flat part.
		V3D flat = d.northWest.clone().add(3.5 * d.xScale, 4.5 * d.yScale, 1000);
		assertEquals(10 * d.zScale, w.getGround(flat), 1e-3);
		assertEquals(30 * d.zScale, w.getGround(d.northWest.clone().add(7.5 * d.xScale, 4.5 * d.yScale, 1000)), 1e-3);
		assertNull(w.getGround(d.northWest.clone().add(1 * d.xScale, 1 * d.yScale, 1000)), "a hole");
		assertNull(w.getGround(d.northWest.clone().add(-10, 0, 1000)), "off the map");
		// Probing from 1000 below finds no ground above.
		assertNull(w.getGround(flat.clone().z(-1000)), "far below the surface");

		// Loading writes the tile to a cache file named by HeightMap.getUUID; the second load is
		// expected to read from it.
		File cache = new File("res/generated/maps/" + HeightMap.getUUID(d, 0, 0) + ".ponymap");
		assertTrue(cache.exists());
		World again = load();
		// Probes at x = 0.5, 1.75, 3, 4.25, 5.5 and 6.75, six points that span the step at 6.
		for (double x = 0.5; x < 8; x += 1.25)
			assertEquals(w.getGround(d.northWest.clone().add(x * d.xScale, 4.2 * d.yScale, 1000)),
					again.getGround(d.northWest.clone().add(x * d.xScale, 4.2 * d.yScale, 1000)), "read from the cache: " + x);
	}

	@Test
	public void heightsAboveTheSignedRangeStayAboveTheBase() throws Exception {
		load();
		short[] argb = new short[3 * 3 * 4];
		for (int i = 0; i < argb.length; i += 4) {
			argb[i] = 255;
			// 40000 does not fit a signed short and is stored as -25536; the expected 400 is 40000
			// × 0.01, so the value must be read back unsigned.
			argb[i + 1] = (short) 40000;
		}
		File cache = new File("res/generated/maps/worldTestHigh.ponymap");
		try {
			HeightMap h = new HeightMap(new V3D(), true, argb, 3, 3, 0, 0, 3, 3, "worldTestHigh", 60, 10, 10, 0.01f, 1, 1);
			assertEquals(400, h.getGround(new V3D(10, 10, 1000)), 1e-2);
		} finally {
			cache.delete();
		}
	}

	@Test
	public void gridSizeKeepsTilesInShortRange() {
		assertEquals(1, MapData.getGridSize(33, 128));
		assertEquals(2, MapData.getGridSize(65, 128));
		assertEquals(4, MapData.getGridSize(300, 128));
		assertEquals(6, MapData.getGridSize(768, 64));
		assertEquals(8, MapData.getGridSize(1024, 64));
		// 300000 / 5 = 60000 fits, while 4 tiles would need 75000 each.
		assertEquals(5, MapData.getGridSize(300, 1000), "300000 units need 5 tiles under 65535");
	}

	@Test
	public void playerFallsToTheGroundAndStops() throws Exception {
		World w = load();
		MapData d = w.getCurrentMapData();
		// Starts 200 above the flat part at pixel (3.5, 4.5), with the gravity of -0.3 per step
		// set in map().
		Player p = new Player(d.northWest.clone().add(3.5 * d.xScale, 4.5 * d.yScale, 200), PonyData.SULPHUR);
		Camera.me = new Camera(p);
		double ground = 10 * d.zScale;
		double last = p.pos.z();
		for (int i = 0; i < 60; i++) {
			w.step();
			// Over all 60 steps the height never rises and never passes below the ground.
			assertTrue(p.pos.z() <= last && p.pos.z() >= ground, "falls, never below the ground: " + p.pos.z());
			last = p.pos.z();
		}
		assertEquals(ground, p.pos.z(), 1e-9);
		assertEquals(0, p.speed.z());
		assertEquals(3.5 * d.xScale, p.pos.x() - d.northWest.x(), 1e-9, "no control held: it stays");
	}

	@Test
	public void entitiesGoByDepthInTheirSections() throws Exception {
		World w = load();
		final ArrayList<String> order = new ArrayList<String>();
		class Probe extends Entity {
			final String name;

			Probe(String name, int depth, SectionMask mask) {
				super(new V3D(), depth);
				this.name = name;
				setSectionMask(mask);
			}

			public void step() {
				order.add(name);
			}
		}
		// Constructing each probe is enough for w.step to step it.
		new Probe("front", -5, Entity.SECTION_MASK_ALL);
		new Probe("back", 100, Entity.SECTION_MASK_ALL);
		Probe middle = new Probe("middle", 7, new SectionMask(2));
		new Probe("elsewhere", 0, new SectionMask(0));
		w.step();
		// Higher depth steps first; the SectionMask(2) probe steps, the SectionMask(0) probe does
		// not.
		assertEquals(java.util.List.of("back", "middle", "front"), order, "deepest first; a disjoint section does not step");
		order.clear();
		middle.setDepth(-10);
		// Once destroyed after its depth change, the middle probe is no longer stepped.
		middle.destroy();
		w.step();
		assertEquals(java.util.List.of("back", "front"), order);
	}
}
