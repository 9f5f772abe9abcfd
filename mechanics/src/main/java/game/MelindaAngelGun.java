package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import mechanics.AttackTarget;

import util.V3D;

/**
 * Melinda's angel gun: it floats toward its goal beside her, carried along at her speed, and
 * shoots the hostile targets near the middle of the screen. Drawn as a spark of her magic's
 * colour; it shrinks away when it despawns.
 */
public class MelindaAngelGun extends Entity {
	public static final int RELOAD_STEPS = 30;
	public static final double RANGE = 2048, AIM_COS = 0.95;
	public static final float DAMAGE = 1;

	public final V3D goalPosition = new V3D(), attachSpeed = new V3D();
	final MelindaRiding owner;
	private int reload = 0;
	private boolean despawning = false;

	public MelindaAngelGun(V3D pos, MelindaRiding owner) {
		// Both positions are copies, so the caller's vector is never moved by the gun.
		super(pos.clone());
		goalPosition.set(pos);
		this.owner = owner;
	}

	@Override
	public void step() {
		// Carried by attachSpeed first, then averaged toward goalPosition with a weight of 0.25.
		pos.add(attachSpeed, 1).makeAverage(goalPosition, 0.25);
		if (despawning) {
			// From a scale of 1 it shrinks 0.1 a step, so it is destroyed after about 10 steps. It
			// never shoots while despawning.
			xScale -= 0.1f;
			if (xScale <= 0)
				destroy();
			return;
		}
		if (reload > 0) {
			reload--;
			return;
		}
		Camera c = Camera.me;
		// Camera view direction; a positive pitch looks down.
		V3D look = new V3D(Math.cos(c.yaw) * Math.cos(c.pitch), Math.sin(c.yaw) * Math.cos(c.pitch), -Math.sin(c.pitch));
		for (AttackTarget.Target t : AttackTarget.getTargets()) {
			V3D d = ((Entity) t).pos.clone().sub(c.pos);
			// Range is measured from the camera, not from the gun. A cosine of 0.95 is a cone of
			// about 18 degrees. Targets must be Entities. One hit per reload.
			if (t.isHostile() && t.isTargetable(pos) && d.len() < RANGE && d.normalize().dot(look) > AIM_COS) {
				t.hit(this, DAMAGE, d, 1);
				reload = RELOAD_STEPS;
				break;
			}
		}
	}

	public void despawn() {
		despawning = true;
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		float[] c = owner.appearance.magicColor;
		// Half size is 6 at full scale and shrinks with despawning.
		float s = 6 * xScale;
		gl.glPushMatrix();
		GFX.transformTowardsCamera(pos);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glColor3f(c[0], c[1], c[2]);
		GFX.drawRectangle(-s, -s, s, s);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
	}
}
