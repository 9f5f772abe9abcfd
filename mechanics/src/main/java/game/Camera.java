package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOH;

import main.Main;

import util.V3D;

/**
 * The view: it looks at its target (the player) from behind and above, turned by the camera
 * controls (left, right, up, down) and zoomed by the zoom controls and the mouse wheel. It sets
 * the GL projection for the world and places the sound listener.
 */
public class Camera {
	public static Camera me;
	private static final double MIN_DIST = 128, MAX_DIST = 2048, TURN = 0.05;

	public final V3D pos = new V3D();
	/** The camera's side axis, to the left of where it looks. */
	public final V3D y = new V3D();
	private final V3D lastPos = new V3D(), target = new V3D();
	private final Entity follow;
	/** Turn about z and tilt, in radians. */
	public double yaw, pitch = 0.4;
	public double distance;

	public Camera(Entity follow) {
		this.follow = follow;
		yaw = follow.angle;
		// With a defaultZoom of 1 this gives 128 + 1920 * 0.5 = 1088, halfway between MIN_DIST and
		// MAX_DIST.
		distance = MIN_DIST + (MAX_DIST - MIN_DIST) * IOH.controls.defaultZoom.value * 0.5;
		update(1);
		// Without this the first interpolated frame would start from wherever lastPos happened to
		// be.
		lastPos.set(pos);
	}

	/** The horizontal direction the camera looks in. */
	public V3D forward() {
		return new V3D(Math.cos(yaw), Math.sin(yaw), 0);
	}

	public void step() {
		// The old position is kept before moving so that apply() can place the eye between the
		// last and current positions.
		lastPos.set(pos);
		if (IOH.isDown(IOH.controls.cameraLeft))
			yaw += TURN;
		if (IOH.isDown(IOH.controls.cameraRight))
			yaw -= TURN;
		int tilt = (IOH.isDown(IOH.controls.cameraUp) ? 1 : 0) - (IOH.isDown(IOH.controls.cameraDown) ? 1 : 0);
		// Pitch stays within -0.2..1.3 radians. 1.3 is below straight down at π/2 ≈ 1.571, where
		// the view would be parallel to the up vector (0, 0, 1) that gluLookAt uses.
		pitch = Math.max(-0.2, Math.min(1.3, pitch + tilt * TURN * (IOH.controls.invertCameraY.value ? -1 : 1)));
		float zoom = IOH.getScrollWheelAmount() + (IOH.isDown(IOH.controls.cameraZoomOut) ? 1 : 0) - (IOH.isDown(IOH.controls.cameraZoomIn) ? 1 : 0);
		// Each step of zoom multiplies the distance by 1.1, so two steps out give 1.21 times as
		// far. The result stays within 128..2048.
		distance = Math.max(MIN_DIST, Math.min(MAX_DIST, distance * Math.pow(1.1, IOH.controls.invertCameraZoom.value ? -zoom : zoom)));
		update(1);
	}

	private void update(float interp) {
		target.set(follow.pos).add(0, 0, 64);
		y.set(-Math.sin(yaw), Math.cos(yaw), 0);
		// The camera sits opposite the yaw direction from a point 64 units above the target and is
		// raised by sin(pitch) of the distance.
		pos.set(target).add(-Math.cos(yaw) * Math.cos(pitch) * distance, -Math.sin(yaw) * Math.cos(pitch) * distance, Math.sin(pitch) * distance);
	}

	/** How far the camera is from what it looks at. */
	public double getSmoothedHitAbsDist() {
		return distance;
	}

	/** Sets the projection and view for drawing the world, and the listener for sounds. */
	public void apply(float interp) {
		GL2 gl = GFX.gl;
		int w = Main.canvas.getSurfaceWidth(), h = Main.canvas.getSurfaceHeight();
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// Math.max(1, h) keeps a window of zero height from dividing by zero.
		GFX.glu.gluPerspective(60, (double) w / Math.max(1, h), 8, 40000);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		V3D eye = lastPos.clone().makeAverage(pos, interp);
		GFX.glu.gluLookAt(eye.x(), eye.y(), eye.z(), target.x(), target.y(), target.z(), 0, 0, 1);
		V3D look = target.clone().sub(eye).normalize();
		// The up vector is (look × Z) × look, which is upright and at right angles to the view.
		// The speed passed is the movement over one step.
		Audio.setCameraOrientation(eye, look, new V3D().setCross(new V3D().setCross(look, V3D.Z), look).normalize(), pos.clone().sub(lastPos));
	}
}
