package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;

import main.Main;
import main.Scene;

import mechanics.PonyData;

import util.Calc;
import util.V3D;

/**
 * A pony: a sphere drawn as its character's model along its drawn axes, with an armature posed at
 * its animation frame (the joined pony animations, whose parts start at START_FRAME_*), a head
 * that turns and a neck that looks at a point. Unless it moves itself (the player), it falls by
 * the world's gravity onto the ground; thrown (state 11) it lies where it lands (state 12) a while
 * before it stands (state 0).
 */
public class Pony extends SphereEntity {
	public static final double RADIUS = 32;
	/** Flaps in the air that a pony in super mode gets from its rider. */
	public static final float FLAP_GAUGE_MAX = 5;
	/** frame counts of the joined pony animations: 0 - move; 1 - attack; 2 - moods; 3 - ext */
	public static final int[] sections = Armature.joinBVH("pony", "ponyMove.bvh", "ponyAttack.bvh", "ponyMoods.bvh", "ponyExt.bvh");
	/**
	 * Each part starts where the parts before it end. With counts 40, 20, 10, the moods start at
	 * 60 and ext at 70.
	 */
	public static final int START_FRAME_ATTACK = sections[0];
	public static final int START_FRAME_MOODS = sections[0] + sections[1];
	public static final int START_FRAME_EXT = sections[0] + sections[1] + sections[2];
	/** Steps a thrown pony lies where it landed. */
	public static final int LYING_STEPS = 120;

	public final PonyData appearance;
	/** Where the pony was at the last step, for drawing between steps. */
	protected final V3D lastPos;
	private final Model model;
	/** Whether the spheres touching it are pushed out (when it listens for collisions). */
	private final boolean solid;
	/** Whether it falls and lands by itself; the player moves itself. */
	private final boolean falls;
	/** Body axes (forward, left, up), the drawn axes, and the drawn axes of the last step. */
	public final V3D x = new V3D(1, 0, 0), y = new V3D(0, 1, 0), z = new V3D(0, 0, 1);
	/**
	 * vX, vY, vZ are the drawn axes; sVX, sVY, sVZ are the drawn axes of the last step.
	 */
	public final V3D vX = x.clone(), vY = y.clone(), vZ = z.clone(), sVX = x.clone(), sVY = y.clone(), sVZ = z.clone();
	/** The turn from the last step's drawn axes to these: radians about the axis. */
	public double lastRotationAngle = 0;
	public final V3D lastRotationAxis = V3D.Z.clone();
	/** Turns about the up axis in the last steps, newest first. */
	private final double[] dirChanges = new double[16];
	/** Whether its animations are mirrored: set when it turns right, cleared when it turns left. */
	public boolean mirror = false;
	/** 0: standing, 1: in the air, 10: flying, 11: thrown, 12: lying after a throw, 15: animated by its kind. */
	public int state = 0;
	private int stateSteps = 0;
	public int frame = 0;
	public Armature armature;
	public Bone head, neck, crossBack;
	/** How the tail moves: 0 with the body, 2 held in a rider's pose. */
	public int tailBehaviour = 0;
	/** How far its wings are out, 0 to 1. */
	public float wingExtend = 0;
	/** Whether a flap starts this step. */
	protected boolean flapStarted = false;
	/** Roll in radians and forward movement (-1 to 1) of a flying pony. */
	public float roll = 0, forwardValue = 0;
	/** Blends of its animations: between frames, of running in the air, of skidding sideways. */
	public float interp = 0, airRunIntensity = 0, airRunFrame = 0, sideSkidFader = 0;
	public double scale = 1;
	/** Ground contact: 0 in the air, 1 on the ground. */
	public double gnd = 1;
	/** The frame of the moods animation its face takes, or null. */
	private Integer mood = null;
	private final float[] headRot = new float[3];

	public Pony(V3D pos, PonyData appearance) {
		this(pos, appearance, true, true);
	}

	public Pony(V3D pos, PonyData appearance, boolean solid, boolean falls) {
		super(pos, RADIUS);
		this.appearance = appearance;
		this.lastPos = pos.clone();
		this.solid = solid;
		this.falls = falls;
		// Null when there is no model or its format is unsupported; render then draws nothing.
		model = appearance.model != null && Model.isSupported(appearance.model) ? Model.get(appearance.model) : null;
		if (model != null && appearance.modelMTL != null)
			model.mtlLib = appearance.modelMTL;
		// The armature has to be loaded first, since the bones are read from it.
		loadArmature();
		head = armature.getBone("Head");
		neck = armature.getBone("Neck");
		crossBack = armature.getBone("CrossBack");
	}

	/** Takes the pony armature, or a copy of it when another pony animates it. */
	protected void loadArmature() {
		armature = Armature.get("pony.bvh");
		// A pony that finds the armature in use poses its own copy instead, so two ponies never
		// pose the same one. destroy marks it free again.
		if (armature.isInUse)
			armature = armature.softCopy();
		armature.isInUse = true;
	}

	public void setState(int newState) {
		state = newState;
		stateSteps = 0;
	}

	public int getState() {
		return state;
	}

	/** Gives its face a frame of the moods animation (null: none), at once or not; moods change at once here. */
	public void setMood(Integer mood, boolean instantly) {
		this.mood = mood;
	}

	@Override
	public void beginStep() {
		lastPos.set(pos);
	}

	@Override
	public void step() {
		if (falls)
			fall();
		// Counted only while lying, from the 0 that setState(12) set. With LYING_STEPS 120 it
		// stands on the 121st step.
		if (state == 12 && ++stateSteps > LYING_STEPS)
			setState(0);
		// The old drawn axes are saved before the new ones are taken, because the turn is measured
		// between the two.
		sVX.set(vX);
		sVY.set(vY);
		sVZ.set(vZ);
		vX.set(x);
		vY.set(y);
		vZ.set(z);
		// Rounding can push the dot product just past ±1, where acos gives NaN.
		lastRotationAngle = Math.acos(Calc.limit(sVX.dot(vX), -1, 1));
		lastRotationAxis.setCross(sVX, vX);
		// With no axis to turn about, nothing is drawn turning.
		if (lastRotationAxis.isZero())
			lastRotationAngle = 0;
		else
			lastRotationAxis.normalize();
		// Wrapped into -π..π, so crossing the back of the circle counts as a short turn. Going
		// from 3.1 to -3.1 gives about +0.08, not -6.2.
		double turn = Calc.cyclic(Math.atan2(vX.y(), vX.x()) - Math.atan2(sVX.y(), sVX.x()), -(float) Math.PI, (float) Math.PI);
		// Shifts the history one place, so the oldest turn drops off.
		System.arraycopy(dirChanges, 0, dirChanges, 1, dirChanges.length - 1);
		dirChanges[0] = turn;
		// A step without a turn keeps the mirror as it was.
		if (turn != 0)
			mirror = turn < 0;
	}

	/** Falls by the world's gravity and lands on its ground, where a thrown pony lies. */
	private void fall() {
		speed.add(Main.gravity, 1);
		V3D next = pos.clone().add(speed, 1);
		Double ground = World.me.getGround(next);
		// Where there is no ground, it keeps falling.
		gnd = ground != null && next.z() <= ground ? 1 : 0;
		if (gnd == 1) {
			next.z(ground);
			// All speed stops on landing, the horizontal part included.
			speed.set(0, 0, 0);
			if (state == 11)
				setState(12);
		}
		pos.set(next);
		World.me.collide(this);
	}

	/**
	 * Water hooks, for kinds to override: swimming, and damage in water (drowning when under it).
	 * The ponies here neither swim nor lose life (the maps' default water level lies above their
	 * ground), so nothing calls them.
	 */
	protected void triggerSwimming() {
	}

	protected void waterDamage(boolean drown) {
	}

	/** Poses the armature for drawing: wings, frame, head and neck, face. */
	@Override
	public void endStep() {
		modelWingUpdate(flapStarted);
		// Cleared once it has been used, so each flap opens the wings only once.
		flapStarted = false;
		armature.pose(frame);
		Bone jaw = armature.getBone("Jaw");
		// Posed after the armature, so the mood frame replaces the jaw of the current frame.
		if (mood != null && jaw != null)
			jaw.pose(START_FRAME_MOODS + mood);
	}

	/** Puts its wings out at a flap, and in while it does not fly. */
	protected void modelWingUpdate(boolean flapStart) {
		if (flapStart)
			wingExtend = 1;
		else if (state != 10)
			wingExtend = Math.max(0, wingExtend - 0.1f);
	}

	/** How much it turned about its up axis in its last vRotFrames steps, less the last sVRotFrames of them. */
	protected double accumulateDirChange(int vRotFrames, int sVRotFrames) {
		double sum = 0;
		// Sums the entries sVRotFrames through vRotFrames - 1; if sVRotFrames is not less than
		// vRotFrames, the sum is 0.
		for (int i = sVRotFrames; i < vRotFrames; i++)
			sum += dirChanges[i];
		return sum;
	}

	public double getRelativeSpeed() {
		return speed.len();
	}

	/** Turns the head about its x, y and z axes (radians) after its pose; smoothly, half the way each call. */
	public void rotateHead(float rx, float ry, float rz, boolean smooth) {
		float[] goal = {rx, ry, rz};
		for (int i = 0; i < 3; i++)
			headRot[i] = smooth ? (headRot[i] + goal[i]) / 2 : goal[i];
		setPostRotation(head, headRot[0], headRot[1], headRot[2]);
	}

	/** Turns the neck toward a point of the world. */
	public void lookAt(V3D p) {
		V3D d = p.clone().sub(pos);
		double forward = d.dot(x), side = d.dot(y);
		// The tilt comes from the height of the point against its distance along the ground. The
		// side turn comes from its side offset against its forward offset, both in body axes.
		setPostRotation(neck, 0, (float) -Math.atan2(d.dot(z), Math.hypot(forward, side)), (float) Math.atan2(side, forward));
	}

	/** Sets the bone's post matrix to the turns about x, then y, then z. */
	private static void setPostRotation(Bone b, float rx, float ry, float rz) {
		double cx = Math.cos(rx), sx = Math.sin(rx), cy = Math.cos(ry), sy = Math.sin(ry), cz = Math.cos(rz), sz = Math.sin(rz);
		b.postMatrixMode = 1;
		// Column-major, as GL stores matrices: the product Rz·Ry·Rx.
		b.copyPostMatrix(new float[] {(float) (cz * cy), (float) (sz * cy), (float) -sy, 0, (float) (cz * sy * sx - sz * cx), (float) (sz * sy * sx + cz * cx),
				(float) (cy * sx), 0, (float) (cz * sy * cx + sz * sx), (float) (sz * sy * cx - cz * sx), (float) (cy * cx), 0, 0, 0, 0, 1});
	}

	/** Draws it along its body axes from now on, without turning from the last ones. */
	public void unsmoothVisual() {
		vX.set(x);
		vY.set(y);
		vZ.set(z);
		sVX.set(x);
		sVY.set(y);
		sVZ.set(z);
		lastRotationAngle = 0;
	}

	/** Where it is drawn: between its last and its current position. */
	public V3D iPos() {
		return lastPos.clone().makeAverage(pos, Scene.interp);
	}

	/** Puts the GL matrix into its model space: at its drawn position, along its drawn axes (turning from the last ones), scaled. */
	public void loadModelTransform() {
		GL2 gl = GFX.gl;
		V3D p = iPos();
		gl.glTranslated(p.x(), p.y(), p.z());
		// Turns back by the rest of the last turn. At interp 0 it draws the last step's axes, and
		// at 1 the current ones.
		gl.glRotated(-Math.toDegrees(lastRotationAngle) * (1 - Scene.interp), lastRotationAxis.x(), lastRotationAxis.y(), lastRotationAxis.z());
		// The drawn axes as the columns of a column-major matrix.
		gl.glMultMatrixd(new double[] {vX.x(), vX.y(), vX.z(), 0, vY.x(), vY.y(), vY.z(), 0, vZ.x(), vZ.y(), vZ.z(), 0, 0, 0, 0, 1}, 0);
		gl.glScaled(scale, scale, scale);
	}

	@Override
	public boolean sphereEntityCollide(SphereEntity other) {
		// The world pushes others out only from solid ponies.
		return solid;
	}

	/** Puts the pony at p; without interpolation, it is drawn there at once rather than moving there. */
	public void setLocation(V3D p, boolean withoutInterpolation) {
		pos.set(p);
		if (withoutInterpolation)
			lastPos.set(p);
	}

	@Override
	public void destroy() {
		super.destroy();
		// Frees the armature so that a later pony can take it without making a copy.
		armature.isInUse = false;
	}

	@Override
	public void render() {
		if (model == null)
			return;
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		loadModelTransform();
		model.render();
		gl.glPopMatrix();
	}
}
