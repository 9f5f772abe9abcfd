package mechanics;

import game.SphereEntity;

import util.V3D;

/** Ground that the world knows of, within its box: it gives the ground height under a point and collides with spheres. */
public interface RegisteredTerrain extends AABB {
	/** The height of the ground under the position, or null where there is none. */
	public Double getGround(V3D position);

	/** Collides the sphere at atPos with this terrain; returns whether they touched. */
	public boolean testCollision(SphereEntity entity, V3D atPos, byte passIndex);

	public boolean hasDoubleSidedFaces();

	/**
	 * Terrain whose camera obstruction can be read and set for each object.
	 */
	public static interface UnobstructiveTerrain extends RegisteredTerrain {
		public Obstruction getObstruction();

		public void setObstruction(Obstruction obstruction);
	}

	public static interface NoisyTerrain extends RegisteredTerrain {
		public byte getSonancyPriority();

		public Sonancy getNoise(V3D normal, int aux);
	}

	/**
	 * Terrain that may move; getMotionAxis gives the axes it is allowed along, NONE for none.
	 */
	public static interface MovableTerrain extends RegisteredTerrain {
		public MotionAxis getMotionAxis();

		public void setMotionAxis(MotionAxis axis);
	}

	public static interface FrictionTerrain extends RegisteredTerrain {
		public double getFriction();

		public void setFriction(Double friction);
	}
}
