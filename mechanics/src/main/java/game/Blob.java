package game;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.PN;
import mechanics.editor.Placeable;

import util.V3D;

/**
 * A collectible blob, placed with a key and a value: the player touching it collects it, which
 * hides it and adds its value to the count of blobs collected. The count and the collected keys
 * are kept in GlobalKeys (counter and key set BLOBS), so saves keep them; a collected blob is
 * hidden when it is made again.
 */
public class Blob extends Entity implements YBlob, Placeable.Hideable {
	public static final double RADIUS = 24;
	public static final String BLOBS = "Blobs";
	private final String key;
	private final int value;
	private boolean hidden = false;

	public Blob(V3D pos, @PN("Key") String key, @PN("Value") int value) {
		super(pos);
		this.key = key;
		this.value = value;
		tex = GFX.tex("starSticker");
		// A key already in the set hides the blob as soon as it is made, so a collected blob stays
		// gone after a load.
		hidden = GlobalKeys.hasKey(BLOBS, key);
	}

	public static int getBlobCount() {
		return GlobalKeys.getCounterValue(BLOBS);
	}

	@Override
	public void step() {
		// Touching means the centres are closer than RADIUS + Pony.RADIUS. The hidden check stops
		// the same blob from being counted on every step.
		if (!hidden && Player.me != null && Player.me.pos.distance(pos) < RADIUS + Pony.RADIUS) {
			hide();
			GlobalKeys.addKey(BLOBS, key);
			// The counter sums values, not blobs, so one blob with value 5 adds 5.
			GlobalKeys.setCounterValue(BLOBS, getBlobCount() + value);
		}
	}

	@Override
	public void render() {
		if (hidden)
			return;
		GFX.gl.glPushMatrix();
		GFX.transformTowardsCamera(pos);
		// The texture is scaled to 2 * RADIUS = 48 units across, whatever its pixel size.
		GFX.drawTexture(tex, 0, 0, 0, 0, 5, (float) (2 * RADIUS / tex.width), (float) (2 * RADIUS / tex.height), 0);
		GFX.gl.glPopMatrix();
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void hide() {
		hidden = true;
	}

	@Override
	public void show() {
		hidden = false;
	}

	@Override
	public double getMinimumX() {
		return pos.x() - RADIUS;
	}

	@Override
	public double getMinimumY() {
		return pos.y() - RADIUS;
	}

	@Override
	public double getMinimumZ() {
		return pos.z() - RADIUS;
	}

	@Override
	public double getMaximumX() {
		return pos.x() + RADIUS;
	}

	@Override
	public double getMaximumY() {
		return pos.y() + RADIUS;
	}

	@Override
	public double getMaximumZ() {
		return pos.z() + RADIUS;
	}

	@Override
	public void transformationChanged(byte how) {
	}

	@Override
	public void forceEagerEvaluation() {
	}
}
