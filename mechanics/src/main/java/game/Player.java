package game;

import audio.Audio;

import game.environment.World;

import io.IOH;

import main.Main;

import mechanics.PonyData;

import util.V3D;

/**
 * The pony the user plays: it moves by the move controls, relative to where the camera looks
 * (slower while walk is held), turns to where it goes, jumps by the jump control, falls by the
 * world's gravity, stands on the world's ground and collides with its terrain. The attack control
 * attacks, or throws off Melinda while she rides; in super mode (her magic) the flap control flaps
 * in the air while the flap gauge lasts.
 */
public class Player extends Pony {
	public static Player me;
	public static final double RUN_SPEED = 12, WALK_SPEED = 4, JUMP_SPEED = 12, ACCELERATION = 0.25;
	public static final int ATTACK_STEPS = 10;

	private boolean onGround = false;
	/** How loud the water sources near the player are this step (they raise it); heard as the sound "waterfall". */
	public float waterSourceNoise = 0;
	private boolean waterHeard = false;
	/** Melinda riding the player, or null. */
	public MelindaRiding rider;
	public boolean superMode = false;
	public float flapGauge = 0;
	/** Steps left of the player's attack (mechanics.AttackTarget hits with it). */
	public int attacking = 0;

	public Player(V3D pos, PonyData appearance) {
		super(pos, appearance, true, false);
		me = this;
	}

	@Override
	public void step() {
		// Right is forward crossed with up, so moving goes along the ground relative to the
		// camera.
		V3D forward = Camera.me.forward(), right = new V3D().setCross(forward, V3D.Z);
		V3D want = new V3D();
		if (IOH.isDown(IOH.controls.moveUp))
			want.add(forward, 1);
		if (IOH.isDown(IOH.controls.moveDown))
			want.add(forward, -1);
		if (IOH.isDown(IOH.controls.moveRight))
			want.add(right, 1);
		if (IOH.isDown(IOH.controls.moveLeft))
			want.add(right, -1);
		if (!want.isZero()) {
			// Normalized so that diagonal input is no faster than straight input. Facing only
			// changes while some direction is held.
			want.normalize().multiply(IOH.isDown(IOH.controls.walk) ? WALK_SPEED : RUN_SPEED);
			angle = (float) Math.atan2(want.y(), want.x());
		}
		// Speed goes a quarter of the way to the wanted speed each step.
		speed.set(speed.x() + (want.x() - speed.x()) * ACCELERATION, speed.y() + (want.y() - speed.y()) * ACCELERATION, speed.z());
		if (onGround && IOH.isPressed(IOH.controls.jump))
			speed.z(JUMP_SPEED);
		else if (!onGround && superMode && flapGauge >= 1 && IOH.isPressed(IOH.controls.flap)) {
			speed.z(JUMP_SPEED);
			flapGauge--;
			// State 10 is kept through the air (see below) until landing resets it to 0.
			state = 10;
			flapStarted = true;
		}
		if (IOH.isPressed(IOH.controls.attack)) {
			if (rider != null)
				rider.eject();
			else
				attacking = ATTACK_STEPS;
		} else if (attacking > 0)
			attacking--;
		speed.add(Main.gravity, 1);
		V3D next = pos.clone().add(speed, 1);
		Double ground = World.me.getGround(next);
		if (ground == null) {
			// No ground there: the pony stays where it was, over the ground it has.
			next.set(pos.x(), pos.y(), next.z());
			speed.set(0, 0, speed.z());
			ground = World.me.getGround(next);
		}
		// At or below the ground counts as landed; the pony is then snapped onto it and its fall
		// is stopped.
		onGround = ground != null && next.z() <= ground;
		if (onGround) {
			next.z(ground);
			speed.z(0);
		}
		pos.set(next);
		World.me.collide(this);
		if (onGround)
			state = 0;
		else if (state != 10)
			state = 1;
		x.set(Math.cos(angle), Math.sin(angle), 0);
		y.setCross(z, x);
		// Full volume at a noise of 6 or more, so a noise of 3 plays at 0.5.
		double volume = Math.min(1, waterSourceNoise / 6);
		if (volume > 0 && !waterHeard)
			Audio.loop("waterfall", null, volume, null, 1);
		else if (volume > 0)
			Audio.update("waterfall", null, volume, null, 1);
		else if (waterHeard)
			Audio.stop("waterfall");
		waterHeard = volume > 0;
		// Cleared so that water sources add their noise afresh each step.
		waterSourceNoise = 0;
		// This pony is built with falls false, so Pony.step does not move it a second time. It
		// only copies the axes set above into the drawn ones.
		super.step();
	}
}
