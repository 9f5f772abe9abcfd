/*
 * Keeps Melinda in the world after she is thrown from her ride, turning her head toward the player
 * and drawing a marker over her until the player remounts her. Given a throw speed, she flies
 * facing its horizontal direction. She joins the collision listeners when alarm 0 (8) fires and
 * becomes an attack target at alarm 1 (30); without a throw speed, both happen in the constructor.
 * Player contact in state 12, or a hit from the player, calls mount. mount builds a MelindaRiding
 * on the player, informs the transformation listener and destroys this object.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Particle;

import graphics.GFX;
import graphics.Tex;

import mechanics.AttackTarget;
import mechanics.PonyData;
import mechanics.Transformable;
import mechanics.TransformationListener;

import util.Calc;
import util.V3D;

/**
 * Melinda after being thrown off. The player mounts her again by touching or hitting her.
 */
public class MelindaThrown extends Pony implements AttackTarget.Target, Particle, Transformable<MelindaThrown, MelindaRiding> {
	
	/**
	 * Lets destroy remove the collision listener only if it was added.
	 */
	boolean isCollisionListener = false;
	boolean isTarget = false;
	/** look-at goal, smoothed into lookAt */
	V3D targetLookAt;
	/** head rotation goal */
	public V3D headRot = new V3D();
	/**
	 * smoothHeadRot eases toward headRot; headRotFSp holds each axis's signed easing force, kept
	 * within -1 to 1.
	 */
	V3D smoothHeadRot = new V3D();
	V3D headRotFSp = new V3D();
	/** smoothed lookAt */
	V3D lookAt = new V3D();
	private TransformationListener<? super MelindaThrown, ? super MelindaRiding> transformationListener = null;
	/**
	 * Handed to MelindaRiding on mount: whether to spawn a gun and whether to show its hint.
	 */
	boolean addGunOnRemount;
	boolean showGunHintOnRemount;
	
	/**
	 * @param throwSpeed if not null, Melinda is thrown with this speed, facing its horizontal direction.
	 * If null, she becomes a collision listener and a target at once
	 */
	public MelindaThrown(V3D pos, V3D throwSpeed, boolean addGunOnRemount, boolean showGunHintOnRemount) {
		super(pos, PonyData.MELINDA, false, true);
		if(throwSpeed != null){
			speed.set(throwSpeed);
			alarm[0] = 8;
			alarm[1] = 30;
			gnd = 0;
			// Facing comes from the throw: x is its horizontal direction, z is world Z, and y = z
			// × x completes the frame.
			x.set(throwSpeed).z(0).normalize();
			z.set(V3D.Z);
			y.setCross(z, x);
			vX.set(x);
			vY.set(y);
			vZ.set(z);
			unsmoothVisual();
			setState(11);
		} else {
			// Calling both alarms directly registers her as collision listener and target at once.
			alarmTriggered(0);
			alarmTriggered(1);
		}
		lookAt.set(pos);
		targetLookAt = lookAt.clone();
		this.addGunOnRemount = addGunOnRemount;
		this.showGunHintOnRemount = showGunHintOnRemount;
		Overlay.friend = this;
	}
	
	
	@Override
	public void alarmTriggered(int alarmIndex) {
		if(alarmIndex == 0){//collision listener
			World.me.addCollisionListener(this);
			isCollisionListener = true;
		} else if(alarmIndex == 1){//targetable
			AttackTarget.add(this);
			isTarget = true;
		} else if(alarmIndex == 2){
			this.destroy();
		}
	}
	
	@Override
	protected void waterDamage(boolean drown) {
		//invulnerable
	}
	
	@Override
	public void destroy() {
		super.destroy();
		if(Overlay.friend == this)Overlay.friend = null;
		if(isCollisionListener)World.me.removeCollisionListener(this);
	}
	
	
	
	@Override
	public double getTargetSize() {
		// Bigger in the air: gnd 0 gives four radii, gnd 1 gives one.
		return radius*(4 - 3*gnd);
	}
	
	@Override
	public float getLife() {
		return 0;
	}
	
	@Override
	public float getMaxLife() {
		return 0;
	}
	
	@Override
	public void despawn() {}
	
	@Override
	public void step() {
		// State 0 becomes 15 at ext frame 61; in state 15 the frame advances one per step and
		// holds at 75.
		if(state == 0){
			setState(15);
			frame = START_FRAME_EXT + 61;
		}
		if(state == 15){
			if(frame < START_FRAME_EXT + 75)++frame;
			//delta followings:
			V3D trgt = Player.me.pos;
			// hDir is the bearing to the player minus her facing, wrapped to -π..π so it picks the
			// shorter turn; vDir is the elevation over the horizontal distance. The head takes
			// half the elevation and a third of the bearing.
			double cDir = Calc.dir(0, 0, vX.x(), vX.y());
			double tDir = Calc.dir(pos.x(), pos.y(), trgt.x(), trgt.y());
			double cDist = Calc.dist(pos.x(), pos.y(), trgt.x(), trgt.y());
			
			double hDir = Calc.cyclic(tDir - cDir, -(float)Math.PI, (float)Math.PI);
			double vDir = Calc.cyclic(Calc.dir(0, pos.z(), cDist, trgt.z()), -(float)Math.PI, (float)Math.PI);
			headRot.set(0, vDir/2, hDir/3);
			setLookAt(trgt, false);
		} else {
			headRot.set(0, 0, 0);
			setLookAt(Player.me.pos, false);
		}
		// Attack collisions are checked only once she is a target.
		if(isTarget)AttackTarget.collisions(this);
		super.step();
		
		for(int i = 0; i<3; ++i){
			double diff = headRot.p[i] - smoothHeadRot.p[i];
			// Per axis, force ramps by 0.1 up to magnitude 1 while the goal pulls one way, and
			// resets to ±0.1 on reversal. The new value is a weighted mean: force 0.5, old 0 and
			// goal 1 give (0 + 0.5)/1.5 ≈ 0.33.
			if(diff > 0.01745329238474369){
				//in case it inverted
				if(headRotFSp.p[i] < 0)headRotFSp.p[i] = 0.1;
				//add force step.
				else if(headRotFSp.p[i] < 1)headRotFSp.p[i] += 0.1;
				//max
				else headRotFSp.p[i] = 1;
				//add force - denominator.
				smoothHeadRot.p[i] = (smoothHeadRot.p[i] + headRot.p[i]*headRotFSp.p[i])/(1 + headRotFSp.p[i]);
			} else if(diff < -0.01745329238474369){
				//in case it inverted
				if(headRotFSp.p[i] > 0)headRotFSp.p[i] = -0.1;
				else if(headRotFSp.p[i] > -1)headRotFSp.p[i] -= 0.1;
				else headRotFSp.p[i] = -1;
				//add force - denominator.
				smoothHeadRot.p[i] = (smoothHeadRot.p[i] + headRot.p[i]*-headRotFSp.p[i])/(1 + -headRotFSp.p[i]);
			} else {
				// Inside the dead zone, the value snaps to the goal, and the force is stepped by
				// Calc.signedAdd with -0.1.
				if(headRotFSp.p[i] != 0){
					smoothHeadRot.p[i] = headRot.p[i];
					headRotFSp.p[i] = Calc.signedAdd(headRotFSp.p[i], -0.1);
				}
			}
		}
		rotateHead((float)smoothHeadRot.x(), (float)smoothHeadRot.y(), -(float)smoothHeadRot.z(), false);
		// lookAt is averaged toward targetLookAt with weight .33 each step, smoothing jumps of the
		// target.
		lookAt.makeAverage(targetLookAt, .33);
		lookAt(lookAt);
	}
	
	/**
	 * With hard set, the smoothed lookAt also jumps at once, skipping the easing.
	 */
	public void setLookAt(V3D target, boolean hard) {
		targetLookAt.set(target);
		if(hard)lookAt.set(target);
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		//render target marker:
		gl.glPushMatrix();
		GFX.transformTowardsCamera(iPos());
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_ALPHA_TEST);
		// GL_ALWAYS draws the marker over scenery; depth function, culling, alpha test and
		// lighting are restored before the pony renders.
		gl.glDepthFunc(GL2.GL_ALWAYS);
		gl.glColor3f(1, 1, 0);
		gl.glTranslatef(0, 0, 18);
		Tex targetTex = GFX.tex("friendTarget");
		// Scale gives a marker three radii wide, enlarged past 1000 units of camera distance: at
		// 3000 it is three times as big.
		float mr = (float)radius*3/targetTex.width;
		double distance = Camera.me.pos.distance(pos);
		mr *= Math.max(1, distance/1000);
		GFX.drawTexture(targetTex, 0, 0, 0, 0, 
				8, mr, mr, 0);
		gl.glPopMatrix();
		gl.glDisable(GL2.GL_ALPHA_TEST);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glDepthFunc(GL2.GL_LEQUAL);
		gl.glEnable(GL2.GL_LIGHTING);
		super.render();
	}
	
	@Override
	public boolean isTargetable(V3D fromPosition) {
		return true;
	}
	
	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}
	
	@Override
	public int getHardness() {
		return 0;
	}
	
	@Override
	public boolean isHostile() {
		return false;
	}
	
	@Override
	public boolean sphereEntityCollide(SphereEntity other) {
		// Only in state 12 does player contact mount her; she then returns false instead of the
		// default collision result.
		if(getState() == 12 && other == Player.me){
			mount();
			return false;
		} else {
			return super.sphereEntityCollide(other);
		}
	}
	
	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		// Hits from anything but the player report SHIELDED; the player's hit mounts her and
		// reports FALSE.
		if(cause == Player.me){
			mount();
			return AttackTarget.Hit.FALSE;
		}
		return AttackTarget.Hit.SHIELDED;
	}
	
	/** mounts this Melinda pony */
	public void mount(){
		// The gun flags go back to the new rider.
		MelindaRiding riding = new MelindaRiding(Player.me, addGunOnRemount, showGunHintOnRemount);
		if(transformationListener != null)transformationListener.objectTransformed(this, riding);
		destroy();
	}
	
	@Override
	public void setTransformationListener(TransformationListener<? super MelindaThrown, ? super MelindaRiding> listener) {
		transformationListener = listener;
	}
	
	@Override
	public TransformationListener<? super MelindaThrown, ? super MelindaRiding> getTransformationListener() {
		return transformationListener;
	}
	
}
