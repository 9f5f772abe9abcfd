/*
 * Models Melinda as a rider locked onto another pony. Each endStep copies the ridden pony's
 * position, speed, axes and animation frame. modelWingUpdate borrows that pony's state,
 * interpolation and back matrix, so both bodies animate together. The static block joins the
 * riding BVH sections, warns when their start frames differ from the walking pony's, and shifts
 * the IK.Master bone data. An optional angel gun is steered each step toward a point beside
 * Melinda. eject swaps in a MelindaThrown, tells the transformation listener, then calls destroy,
 * which releases horn magic, wings, the player's rider link and the gun.
 */
package game;

import game.particles.Particle;

import graphics.Armature;
import graphics.Bone;

import mechanics.PonyData;
import mechanics.Transformable;
import mechanics.TransformationListener;

import util.V3D;

/** Melinda riding on another pony - can have an angel gun */
public class MelindaRiding extends Pony implements Particle, Transformable<MelindaRiding, MelindaThrown> {
	
	
	/** section lengths of the joined riding BVH files: 0 - move; 1 - attack; 2 - moods; 3 - ext */
	public static final int[] ridingSections = Armature.joinBVH("ponyRiding", "ponyRidingMove.bvh", "ponyRidingAttack.bvh", "ponyMoods.bvh", "ponyRidingExt.bvh");
	/**
	 * Riding start frames from the riding section lengths; they must match the walking pony's, as
	 * the ridden pony's frame numbers index the riding armature.
	 */
	public static final int START_FRAME_RIDING_ATTACK = ridingSections[0];
	/**
	 * Start frames are running sums of the section lengths: with lengths 40, 20 and 30, attack
	 * starts at 40, moods at 60 and ext at 90.
	 */
	public static final int START_FRAME_RIDING_MOODS = ridingSections[0] + ridingSections[1];
	public static final int START_FRAME_RIDING_EXT = ridingSections[0] + ridingSections[1] + ridingSections[2];
	static{
		// Only the first mismatch is reported, since a wrong earlier length shifts every later
		// start frame too; loading continues either way.
		if(START_FRAME_RIDING_ATTACK != START_FRAME_ATTACK)System.err.println("Warning: Length of ponyRidingMove.bvh does not match length of ponyMove.bvh: " 
				+ ridingSections[0] + "/" + sections[0]);
		else if(START_FRAME_RIDING_MOODS != START_FRAME_MOODS)System.err.println("Warning: Length of ponyRidingAttack.bvh does not match length of ponyAttack.bvh: " 
				+ ridingSections[1] + "/" + sections[1]);
		else if(START_FRAME_RIDING_EXT != START_FRAME_EXT)System.err.println("Warning: Length of ponyMoods.bvh does not match length of ponyMoods.bvh??? " 
				+ ridingSections[2] + "/" + sections[2]);
		//modify riding skeleton root to Melinda root:
		Armature armature = Armature.get("ponyRiding.bvh");
		// Runs once at class load on the armature from Armature.get, before any instance loads it;
		// every frame's position has the bone's parent offset subtracted.
		Bone master = armature.getBone("IK.Master");
		for(int i = 0; i<armature.frames; ++i){
			master.setPositionData(i, master.getX(i) - master.offsetFromParent[0], master.getY(i) - master.offsetFromParent[1], 
					master.getZ(i) - master.offsetFromParent[2]);
		}
	}
	/** for position/rotation model transformation */
	Pony attachTo;
	/** fades out interpolation for a few frames after mirroring */
	short lastMirroringTimer;
	/** angel gun following this pony, or null */
	MelindaAngelGun gun;
	/**
	 * Rendered while a gun exists or the ridden pony's wings are extended; disposed and nulled in
	 * destroy.
	 */
	Melinda.HornMagic hornMagic = new Melinda.HornMagic();
	/**
	 * Built for Player.me rather than attachTo; destroy removes it unless it is already destroyed.
	 */
	MagicWings magicWings;
	/**
	 * Told about this object and its MelindaThrown replacement when eject runs; with null, nobody
	 * is told.
	 */
	private TransformationListener<? super MelindaRiding, ? super MelindaThrown> transformationListener = null;
	
	/**
	 * creates a riding pony of Melinda following another pony 
	 * @param spawnGun if true, spawns an angel gun
	 * @param showGunHint if true, shows a dialogue telling you how the gun shoots */
	public MelindaRiding(Pony attachTo, boolean spawnGun, boolean showGunHint) {
		super(attachTo.pos.clone(), PonyData.MELINDA);
		// Riding the local player sets its rider link, super mode and a full flap gauge; destroy
		// clears the first two only if the rider is still this object.
		if(attachTo == Player.me){
			//(my Player is the current ride of Melinda)
			Player.me.rider = this;
			Player.me.superMode = true;
			Player.me.flapGauge = Pony.FLAP_GAUGE_MAX;
		}
		this.attachTo = attachTo;
		tailBehaviour = 2;
		applyVisualTransform();
		this.mirror = attachTo.mirror;
		this.lastMirroringTimer = 0;
		this.setDepth(this.attachTo.getDepth() - 1);
		// The only call that sets a state: the setState override refuses every value but 15.
		setState(15);
		setMood(null, true);
		if(spawnGun){
			V3D p = new V3D();
			// The goal is computed before the gun exists so that the gun spawns already placed
			// beside Melinda.
			setGunGoalPosition(p);
			gun = new MelindaAngelGun(p, this);
			if(showGunHint){
				// The hint replaces any open dialogue; when alarm 0 (set to 300) fires, the
				// overlay mappings and dialogue are removed again.
				if(Dialogue.currentDialogue != null)Dialogue.currentDialogue.destroy();
				new Dialogue(new V3D(0.5, 0.125, 0), null, "The gun will automatically shoot at objects near the center of the screen.",
						0, null, null);
				Overlay.me.removeAllMappings();
				alarm[0] = 300;
			}
		}
		magicWings = new MagicWings(Player.me, appearance.magicColor);
	}
	
	@Override
	public void alarmTriggered(int alarmIndex) {
		if(alarmIndex == 0){
			Overlay.me.removeAllMappings();
			if(Dialogue.currentDialogue != null)Dialogue.currentDialogue.destroy();
		}
	}
	
	@Override
	protected void loadArmature() {
		armature = Armature.get("ponyRiding.bvh");
		// A riding pony already holding the shared armature keeps it, and this one gets a soft
		// copy, so two riders don't drive one pose.
		if(armature.isInUse)armature = armature.softCopy();
		armature.isInUse = true;
	}
	
	@Override
	public void step() {
		super.step();
		if(gun != null){
			// Recomputed each step so the gun tracks the camera's side axis and Melinda's
			// position; the gun also receives her speed.
			setGunGoalPosition(gun.goalPosition);
			gun.attachSpeed.set(speed);
		}
	}
	
	private void setGunGoalPosition(V3D goalPosition){
		V3D side = Camera.me.y;
		// The offset grows with the camera hit distance but never drops below 48: at 300 it is
		// max(48, 99) = 99, at 90 it is 48. The goal is that far along camera y and along vZ.
		double dst = Math.max(48, Camera.me.getSmoothedHitAbsDist()*.33);
		goalPosition.set(pos).add(side, dst).add(vZ, dst);
	}
	
	@Override
	public void endStep() {
		// Position, speed and orientation are overwritten from the ridden pony every end step, so
		// whatever step did to them is discarded.
		speed.set(attachTo.speed);
		pos.set(attachTo.pos);
		applyVisualTransform();
		// Mirroring is followed only while the ridden pony's state is not 0; a flip starts the
		// 6-step fade that modelWingUpdate applies to interp.
		if(mirror != attachTo.mirror && attachTo.state != 0){
			mirror = attachTo.mirror;
			lastMirroringTimer = 6;
		}
		if(lastMirroringTimer > 0)--lastMirroringTimer;
		frame = attachTo.frame;
		// The ridden pony's frame indexes the riding armature, which holds only when the section
		// lengths match; out of range, it falls back to 0 with a warning.
		if(frame >= armature.frames){
			System.err.println("Warning: Riding frame out of bounds for " + this +": " + frame);
			frame = 0;
		}
		// The look target is her position moved -64 along the head matrix's second column, then
		// +64 along vX.
		lookAt(pos.clone().add(new V3D(head.units[0][1], head.units[1][1], head.units[2][1]), -64).add(vX, 64));
		super.endStep();
	}
	
	@Override
	public void render() {
		if(gun != null || attachTo.wingExtend > 0)hornMagic.render(this);
		super.render();
	}
	
	@Override
	protected void triggerSwimming() {}
	
	@Override
	public void setState(int newState) {
		// Other states get a printed stack trace, not a thrown exception, so the caller carries
		// on.
		if(newState == 15)super.setState(newState);
		else new Throwable("Warning: " + this + " trying to change state to " + newState 
				+ ", this is not allowed for " + getClass().getSimpleName()).printStackTrace();
	}
	
	private void applyVisualTransform(){
		// Both raw and smoothed axes are copied; the rotation axis is copied only when the last
		// rotation angle is nonzero.
		x.set(attachTo.x);
		y.set(attachTo.y);
		z.set(attachTo.z);
		vX.set(attachTo.vX);
		vY.set(attachTo.vY);
		vZ.set(attachTo.vZ);
		sVX.set(attachTo.sVX);
		sVY.set(attachTo.sVY);
		sVZ.set(attachTo.sVZ);
		lastRotationAngle = attachTo.lastRotationAngle;
		if(lastRotationAngle != 0){
			lastRotationAxis.set(attachTo.lastRotationAxis);
		}
	}
	
	@Override
	protected double accumulateDirChange(int vRotFrames, int sVRotFrames) {
		return attachTo.accumulateDirChange(vRotFrames, sVRotFrames);
	}
	
	@Override
	protected void modelWingUpdate(boolean flapStart) {
		// state is temporarily the ridden pony's, so the branch and super.modelWingUpdate animate
		// like it; it is restored afterwards, bypassing setState's check.
		final int tmpState = state;
		state = attachTo.state;
		// Relative speed times 0.1, capped at 1: speed 5 gives 0.5, and anything from 10 up gives
		// 1.
		float ff = (float)Math.min(getRelativeSpeed() * 0.1f, 1);
		if(state == 10){
			//direction:
			rotateHead((0.75f*ff - 2*roll) * (mirror ? -1 : 1), -0.1f*attachTo.forwardValue, 2*(float)accumulateDirChange(12, 0), false);
			neck.postMatrixMode = 0;
			crossBack.postMatrixMode = attachTo.crossBack.postMatrixMode;
			crossBack.copyPostMatrix(attachTo.crossBack.postMatrix);
		} else {
			//direction:
			rotateHead(0.5f*ff * (mirror ? -1 : 1), 0, -0.5f*ff, true);
			neck.postMatrixMode = 0;
			crossBack.postMatrixMode = attachTo.crossBack.postMatrixMode;
			crossBack.copyPostMatrix(attachTo.crossBack.postMatrix);
		}
		// After a mirror flip, interpolation fades back in: timer 6 gives 0, timer 3 gives half of
		// the ridden pony's interp, timer 0 all of it.
		this.interp = attachTo.interp * (1 - lastMirroringTimer/6f);
		this.airRunIntensity = attachTo.airRunIntensity;
		this.airRunFrame = attachTo.airRunFrame;
		this.sideSkidFader = attachTo.sideSkidFader;
		super.modelWingUpdate(flapStart);
		state = tmpState;
	}
	
	@Override
	protected void waterDamage(boolean drown) {
		//no water damage while riding
	}
	
	/** unmounts Melinda */
	@Override
	public void destroy(){
		super.destroy();
		if(hornMagic != null){
			hornMagic.dispose();
			hornMagic = null;
		}
		if(magicWings != null){
			if(!magicWings.isDestroyed())magicWings.destroy();
			magicWings = null;
		}
		// Cleared only if the player still points at this rider, so a newer rider stays attached.
		if(attachTo == Player.me && Player.me.rider == this){
			Player.me.rider = null;
			Player.me.superMode = false;
		}
		if(gun != null){
			// In editor mode the gun is destroyed outright; otherwise it is despawned.
			if(WorldEditor.me.isEditingEnabled())gun.destroy();
			else gun.despawn();
			gun = null;
		}
	}
	
	/**
	 * Spawns MelindaThrown and destroys itself.
	 * Thrown forward and upward
	 */
	public void eject(){
		boolean hasGun = gun != null;
		// Spawns 1.14 scaled units along vZ, thrown with her speed plus 16 along vX and 8 along
		// vZ; the gun flag lets mount restore a gun, but the hint is not repeated.
		MelindaThrown thrown = new MelindaThrown(pos.clone().add(vZ, 1.14*scale), speed.clone().add(vX, 16).add(vZ, 8), hasGun, false);
		// The listener is told before destroy runs.
		if(transformationListener != null)transformationListener.objectTransformed(this, thrown);
		destroy();
	}
	
	/**
	 * The same point eject spawns the thrown pony at.
	 */
	public V3D tpPos(){
		return pos.clone().add(vZ, 1.14*scale);
	}
	
	@Override
	public void setTransformationListener(TransformationListener<? super MelindaRiding, ? super MelindaThrown> listener) {
		transformationListener = listener;
	}
	
	@Override
	public TransformationListener<? super MelindaRiding, ? super MelindaThrown> getTransformationListener() {
		return transformationListener;
	}
	
}
