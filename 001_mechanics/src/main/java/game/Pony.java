package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;

import mechanics.PonyData;

import util.V3D;

/** A pony: a sphere that is drawn as its character's model, facing its angle. */
public class Pony extends SphereEntity {
	public static final double RADIUS = 32;

	public final PonyData appearance;
	/** Where the pony was at the last step, for drawing between steps. */
	protected final V3D lastPos;
	private final Model model;

	public Pony(V3D pos, PonyData appearance) {
		super(pos, RADIUS);
		this.appearance = appearance;
		this.lastPos = pos.clone();
		model = appearance.model != null && Model.isSupported(appearance.model) ? Model.get(appearance.model) : null;
		if (model != null && appearance.modelMTL != null)
			model.mtlLib = appearance.modelMTL;
	}

	@Override
	public void beginStep() {
		lastPos.set(pos);
	}

	/** Puts the pony at p; without interpolation, it is drawn there at once rather than moving there. */
	public void setLocation(V3D p, boolean withoutInterpolation) {
		pos.set(p);
		if (withoutInterpolation)
			lastPos.set(p);
	}

	@Override
	public void render() {
		if (model == null)
			return;
		GL2 gl = GFX.gl;
		V3D p = lastPos.clone().makeAverage(pos, main.Scene.interp);
		gl.glPushMatrix();
		gl.glTranslated(p.x(), p.y(), p.z());
		gl.glRotated(Math.toDegrees(angle), 0, 0, 1);
		model.render();
		gl.glPopMatrix();
	}
}
