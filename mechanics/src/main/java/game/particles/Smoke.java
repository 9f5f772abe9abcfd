package game.particles;

import com.jogamp.opengl.GL2;

import game.Entity;

import graphics.GFX;

import main.Main;

import util.V3D;

/**
 * A puff of smoke: it drifts with gravity times gravityMultiplier (negative rises), grows and
 * fades from maxAlpha, drawn facing the camera (a negative zBufferOffset draws it that part of its
 * size nearer the camera), then takes itself out of the world.
 */
public class Smoke extends Entity implements Particle {
	public static final int LIFE = 60;
	public float gravityMultiplier = 0, zBufferOffset = 0, maxAlpha = 1;
	private int age = 0;

	public Smoke(V3D pos) {
		super(pos);
		tex = GFX.tex("smoke");
		// 16 world units wide whatever the texture's width.
		xScale = yScale = 16f / tex.width;
	}

	@Override
	public void step() {
		speed.add(Main.gravity, gravityMultiplier);
		pos.add(speed, 1);
		// Grows 1% a step: after LIFE = 60 steps it is about 1.82 times as large.
		xScale *= 1.01f;
		yScale *= 1.01f;
		if (++age >= LIFE)
			destroy();
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		GFX.transformTowardsCamera(pos);
		gl.glTranslatef(0, 0, -zBufferOffset * tex.width * xScale);
		// Lighting is off so that the fading colour is drawn unshaded. It is turned back on for
		// the entities drawn after.
		gl.glDisable(GL2.GL_LIGHTING);
		// Alpha falls linearly from maxAlpha toward 0 over LIFE steps.
		gl.glColor4f(1, 1, 1, maxAlpha * (1 - age / (float) LIFE));
		GFX.drawTexture(tex, 0, 0, 0, 0, 5, xScale, yScale, 0);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
	}
}
