package game.environment;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Entity;
import game.Player;
import game.SphereEntity;

import graphics.BufferedImageUtil;
import graphics.GFX;
import graphics.Tex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mechanics.MapData;
import mechanics.RegisteredTerrain;
import mechanics.SectionMask;

import util.V3D;

/**
 * The loaded map: its terrain, made of height-map tiles from the map image, and its entities,
 * stepped and drawn in the order of their depth. The map image's alpha marks where there is
 * ground, red its height (times zScale), green the terrain texture and blue the shade.
 */
public class World {
	/**
	 * The world of the last load() call.
	 */
	public static World me;
	/** The texture all terrain is drawn with. */
	public static Tex terrainTexture;
	/** Within this distance of the camera, terrain is drawn in full detail. */
	public static final double DETAIL_RANGE = 4096;

	private final MapData currentMapData;
	private final ArrayList<Entity> entities = new ArrayList<Entity>();
	private final ArrayList<RegisteredTerrain> terrains = new ArrayList<RegisteredTerrain>();
	private final ArrayList<SphereEntity> collisionListeners = new ArrayList<SphereEntity>();
	private final ArrayList<Entity> added = new ArrayList<Entity>(), removed = new ArrayList<Entity>();
	private boolean depthsChanged = false;
	private SectionMask sectionMask = Entity.SECTION_MASK_ALL;

	/**
	 * Higher depth sorts first, so deeper entities are stepped and drawn before shallower ones.
	 */
	private static final Comparator<Entity> BY_DEPTH = new Comparator<Entity>() {
		public int compare(Entity a, Entity b) {
			return Integer.compare(b.getDepth(), a.getDepth());
		}
	};

	private World(MapData map) {
		this.currentMapData = map;
	}

	/** Makes the world of the map (World.me) and its terrain from the map image. */
	public static World load(MapData map) throws IOException {
		me = new World(map);
		terrainTexture = GFX.tex("terrain");
		BufferedImage img = BufferedImageUtil.read(new File(MapData.DIR + map.mapFileName));
		int w = img.getWidth(), h = img.getHeight();
		// Four shorts per pixel at (x + y * w) * 4: alpha, red, green, blue.
		short[] argb = new short[w * h * 4];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int c = img.getRGB(x, y), i = (x + y * w) * 4;
				// Alpha and red stay in 0..255.
				argb[i] = (short) (c >>> 24);
				argb[i + 1] = (short) ((c >> 16) & 0xff);
				// Green and blue are spread over the short's 16 bits (255 * 257 = 65535).
				argb[i + 2] = (short) (((c >> 8) & 0xff) * 257);
				argb[i + 3] = (short) ((c & 0xff) * 257);
			}
		if (map.blurMap != MapData.Blur.BLUR_OFF)
			blurHeights(argb, w, h, map.blurMap == MapData.Blur.BLUR_3X3 ? 1 : 2);
		int gx = MapData.getGridSize(w, map.xScale), gy = MapData.getGridSize(h, map.yScale);
		// skip is a power of two.
		int skip = 1 << main.Main.gfxSettings.heightMapSkipPower;
		// Tiles share their edge row and column, and span a whole number of low-poly steps.
		int tileW = ((w - 1) / gx + skip - 1) / skip * skip, tileH = ((h - 1) / gy + skip - 1) / skip * skip;
		// Loops stop at w - 1 and h - 1 because the last column and row are only the shared edge
		// of the tiles before them.
		for (int ty = 0, dy = 0; ty < h - 1; ty += tileH, dy++)
			for (int tx = 0, dx = 0; tx < w - 1; tx += tileW, dx++) {
				// For example, w = 1000, tileW = 256, skip = 4 and tx = 768 give min(256, 228) + 1
				// = 229 samples. The 3 columns past the last whole step are dropped.
				int sw = Math.min(tileW, (w - 1 - tx) / skip * skip) + 1, sh = Math.min(tileH, (h - 1 - ty) / skip * skip) + 1;
				// A remainder smaller than one step makes no tile.
				if (sw < 2 || sh < 2)
					continue;
				// The tile's grid index (dx, dy) gives its UUID.
				new HeightMap(map.northWest.clone().add(tx * map.xScale, ty * map.yScale, 0), true, argb, w, h, tx, ty, sw, sh,
						HeightMap.getUUID(map, dx, dy), map.sharpAngle, map.xScale, map.yScale, map.zScale, map.hTexPeriod, map.vTexPeriod);
			}
		return me;
	}

	/** Averages the height channel over a square of the given radius where there is ground. */
	private static void blurHeights(short[] argb, int w, int h, int r) {
		// Reads from a copy so that heights already blurred never feed their neighbours.
		short[] src = argb.clone();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int sum = 0, n = 0;
				for (int j = Math.max(0, y - r); j <= Math.min(h - 1, y + r); j++)
					for (int i = Math.max(0, x - r); i <= Math.min(w - 1, x + r); i++)
						if (src[(i + j * w) * 4] != 0) {
							sum += src[(i + j * w) * 4 + 1];
							n++;
						}
				if (n > 0)
					argb[(x + y * w) * 4 + 1] = (short) Math.round((float) sum / n);
			}
	}

	public MapData getCurrentMapData() {
		return currentMapData;
	}

	public List<Entity> getEntities() {
		return entities;
	}

	/**
	 * Queued until the next update(), so entities may be added while the list is being iterated.
	 */
	public void add(Entity e) {
		added.add(e);
	}

	/**
	 * Queued like add().
	 */
	public void remove(Entity e) {
		removed.add(e);
	}

	/**
	 * The list is re-sorted at the next update().
	 */
	public void depthChanged(Entity e) {
		depthsChanged = true;
	}

	public void addTerrain(RegisteredTerrain t) {
		terrains.add(t);
	}

	/** Takes the terrain out of the world; source is who asks, or null. */
	public void removeTerrain(RegisteredTerrain t, Object source) {
		terrains.remove(t);
	}

	/** The highest ground under the point (null where there is none). */
	public Double getGround(V3D p) {
		Double best = null;
		// Where several terrains overlap, the highest one wins.
		for (RegisteredTerrain t : terrains) {
			Double g = t.getGround(p);
			if (g != null && (best == null || g > best))
				best = g;
		}
		return best;
	}

	/** The middle of the terrain, at its lowest height. */
	public V3D getCentre() {
		double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		for (RegisteredTerrain t : terrains) {
			x0 = Math.min(x0, t.getMinimumX());
			y0 = Math.min(y0, t.getMinimumY());
			z0 = Math.min(z0, t.getMinimumZ());
			x1 = Math.max(x1, t.getMaximumX());
			y1 = Math.max(y1, t.getMaximumY());
		}
		// With no terrain the unset bounds are never used and the origin is returned.
		return terrains.isEmpty() ? new V3D() : new V3D((x0 + x1) / 2, (y0 + y1) / 2, z0);
	}

	/**
	 * Collides the sphere at its position with every terrain and every collision listener it
	 * touches (pushed out of the listener unless its sphereEntityCollide answers false); returns
	 * whether any touched it.
	 */
	public boolean collide(SphereEntity e) {
		boolean hit = false;
		for (RegisteredTerrain t : terrains)
			hit |= t.testCollision(e, e.pos, (byte) 0);
		// Iterates a copy, so a listener may add or remove listeners from within
		// sphereEntityCollide.
		for (SphereEntity l : new ArrayList<SphereEntity>(collisionListeners))
			if (l != e && l.pos.distance(e.pos) < l.radius + e.radius && l.sphereEntityCollide(e))
				hit |= e.collisionBall(l, e.pos, l.pos, l.radius, l.speed, null, true, 0, 0, null, 0, false, (byte) 0, (byte) 0);
		return hit;
	}

	public void addCollisionListener(SphereEntity l) {
		collisionListeners.add(l);
	}

	public void removeCollisionListener(SphereEntity l) {
		collisionListeners.remove(l);
	}

	public SectionMask getSectionMask() {
		return sectionMask;
	}

	/** Hides the map's ground (its height-map tiles), or shows it again. */
	public void updateSurfaceHidden(Boolean hidden) {
		// hidden must not be null, since !hidden unboxes it.
		for (Entity e : entities)
			if (e instanceof HeightMap)
				e.visible = !hidden;
	}

	/** The sections that are stepped and drawn become the player's. */
	public void updateSectionVisibility() {
		sectionMask = Player.me.getSectionMask();
	}

	public boolean isInDetailRange(double x, double y, double z) {
		// With no camera everything counts as near. Squared distances avoid a square root.
		return Camera.me == null || Camera.me.pos.sqDistance(new V3D(x, y, z)) < DETAIL_RANGE * DETAIL_RANGE;
	}

	public boolean isInDetailRange(V3D p) {
		return isInDetailRange(p.x(), p.y(), p.z());
	}

	/** Takes the entities made or destroyed since the last step in or out (the step does it too). */
	public void update() {
		// Adds come before removes, so an entity both added and removed since the last update ends
		// up out.
		entities.addAll(added);
		entities.removeAll(removed);
		// Removals keep the order, so only new entities or changed depths call for a sort.
		if (!added.isEmpty() || depthsChanged)
			Collections.sort(entities, BY_DEPTH);
		added.clear();
		removed.clear();
		depthsChanged = false;
	}

	/** One step of every entity in the player's sections: all begin, then all step, then all end. */
	public void step() {
		// Takes in the entities queued since the last step before any of them steps.
		update();
		// Each phase runs over every entity before the next phase begins.
		for (Entity e : entities)
			if (e.getSectionMask().overlaps(sectionMask))
				e.beginStep();
		for (Entity e : entities)
			if (e.getSectionMask().overlaps(sectionMask)) {
				e.stepAlarms();
				e.step();
			}
		for (Entity e : entities)
			if (e.getSectionMask().overlaps(sectionMask))
				e.endStep();
		// Entities destroyed during this step are gone before render().
		update();
	}

	/**
	 * Draws the entities seen from the camera, deepest first, lit by a light from above (the
	 * current colour gives the material); each starts in white.
	 */
	public void render() {
		GL2 gl = GFX.gl;
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_LIGHT0);
		gl.glEnable(GL2.GL_COLOR_MATERIAL);
		// w = 0 makes LIGHT0 a directional light from that direction.
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, new float[] {0.3f, 0.2f, 1, 0}, 0);
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, new float[] {0.5f * GFX.ambientMultiplier, 0.5f * GFX.ambientMultiplier, 0.5f * GFX.ambientMultiplier, 1}, 0);
		for (Entity e : entities)
			if (e.visible && e.getSectionMask().overlaps(sectionMask)) {
				// With GL_COLOR_MATERIAL the current colour is the material, so without this reset
				// an entity's colour would carry over to the next one.
				gl.glColor4f(1, 1, 1, 1);
				e.render();
			}
		// LIGHT0 and GL_COLOR_MATERIAL stay enabled.
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_DEPTH_TEST);
	}
}
