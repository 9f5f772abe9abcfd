package mechanics;

import game.Entity;
import game.Player;

import java.util.ArrayList;
import java.util.List;

import util.V3D;

/**
 * What attacks hit: the targets that can be aimed at (added when they become targetable) and the
 * player's attack, which a target checks for each step (collisions).
 */
public class AttackTarget {
	/** What a hit did: nothing, or it was shielded. */
	public static enum Hit {
		FALSE, SHIELDED
	}

	/** A thing that attacks can aim at and hit; it is an Entity. */
	public static interface Target {
		public double getTargetSize();

		public float getLife();

		public float getMaxLife();

		public void despawn();

		public boolean isTargetable(V3D fromPosition);

		public boolean isHittable(V3D fromPosition);

		public int getHardness();

		public boolean isHostile();

		public Hit hit(Entity cause, float damage, V3D impulse, double multiplicator);
	}

	/** How far the player's attack reaches beyond the player's radius and the target's size. */
	public static final double PLAYER_REACH = 16;
	public static final float PLAYER_DAMAGE = 1;
	/**
	 * Shared and unsynchronized. add() keeps each target at most once.
	 */
	private static final ArrayList<Target> targets = new ArrayList<Target>();

	public static void add(Target t) {
		if (!targets.contains(t))
			targets.add(t);
	}

	/** The targets that can be aimed at; destroyed ones leave the list. */
	public static List<Target> getTargets() {
		// Destroyed targets are purged on every read. Every Target is cast to Entity, so one that
		// is not an Entity throws ClassCastException here.
		targets.removeIf(t -> ((Entity) t).isDestroyed());
		return targets;
	}

	/** Hits the target with the player's attack while it is under way and reaches the target; an attack hits once. */
	public static void collisions(Target t) {
		Player p = Player.me;
		V3D at = ((Entity) t).pos;
		// Example: a player radius of 8 and a target size of 4 hit below a distance of 8 + 4 + 16
		// = 28.
		if (p != null && p.attacking > 0 && t.isHittable(p.pos) && p.pos.distance(at) < p.radius + t.getTargetSize() + PLAYER_REACH) {
			p.attacking = 0;
			// The impulse is the unit vector from the player to the target.
			t.hit(p, PLAYER_DAMAGE, at.clone().sub(p.pos).normalize(), 1);
		}
	}
}
