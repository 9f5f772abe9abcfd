/*
 * Draws a key ring held in a pony's mouth, following the pony's position and jaw bone. step eases
 * two public controls: unlockAction into unlockSmoother in steps of 0.25, and turnAction into
 * turnSmoother in steps of 1/7. render uses both to rotate the ring and its three key sprites. The
 * mouth point comes from the pony's model name unless one is given.
 */
package game;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.AtlasSprite;
import graphics.Bone;
import graphics.GFX;

import util.Calc;
import util.V3F;

public class PonyKeyRing extends Entity implements Particle {
	
	//CONSTANTS
	static final AtlasSprite key1 = GFX.spr("key1");
	static final AtlasSprite key2 = GFX.spr("key2");
	static final AtlasSprite key3 = GFX.spr("key3");
	static{
		key1.origin.set(4f, 7, 0);
		key2.origin.set(3f, 8, 0);
		key3.origin.set(5f, 7, 0);
	}
	
	//INSTANCE
	final Pony attachTo;
	final Bone jawBone;
	final V3F mouthPos;
	public boolean unlockAction = false;
	float unlockSmoother = 0;
	public byte turnAction = 0;
	float turnSmoother = 0;
	
	public PonyKeyRing(Pony attachTo){
		this(attachTo, mouthPos(attachTo.appearance.model));
	}
	
	public PonyKeyRing(Pony attachTo, V3F mouthPos){
		super(attachTo.pos.clone());
		this.attachTo = attachTo;
		this.mouthPos = mouthPos;
		this.jawBone = attachTo.armature.getBone("Jaw");
		assert jawBone != null : attachTo + " does not have a Jaw";
		
		this.tex = GFX.spr("keyRing");
	}

	/**
	 * Listed model names map to their own jaw-relative mouth point; any other name gets the
	 * default.
	 */
	public static V3F mouthPos(String ponyModel){
		V3F mouthPos;
    	//TODO - handle pony differences better.
		if(ponyModel.equals("melindog.obj") || ponyModel.equals("urd.obj") || ponyModel.equals("charem.obj")){
			mouthPos = new V3F(0, -1.2988834f, 2.1966085f);
		} else if(ponyModel.equals("sulphur.obj") || ponyModel.equals("ethaes.obj")){
			mouthPos = new V3F(0, -1.6527511f, 2.1326263f);
		} else if(ponyModel.equals("oxford.obj") || ponyModel.equals("alexander.obj") || ponyModel.equals("arty.obj")){
			mouthPos = new V3F(0, -1.4999979f, 2.142572f);
    	} else if(ponyModel.equals("gus.obj")){
    		mouthPos = new V3F(0, -1.394506f, 2.2286205f);
    	} else {
			mouthPos = new V3F(0, -1.4367125f, 2.1543994f);
    	}
		return mouthPos;
	}
	
	@Override
	public void step() {
		super.step();
		pos.set(attachTo.pos);
		// unlockSmoother goes from 0 to 1 in four steps and back in four.
		if(unlockAction)unlockSmoother = Math.min(1, unlockSmoother+.25f);
		else unlockSmoother = Math.max(0, unlockSmoother-.25f);
		
		// turnSmoother moves 1/7 per step toward turnAction and stops on it: reaching 1 or -1 from
		// 0 takes seven steps.
		if(turnSmoother < turnAction)turnSmoother = Math.min(turnAction, turnSmoother+1f/7f);
		else if(turnSmoother > turnAction)turnSmoother = Math.max(turnAction, turnSmoother-1f/7f);
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glEnable(GL2.GL_ALPHA_TEST);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_LIGHTING);
		attachTo.loadModelTransform();
		
		//jaw position & direction
		float[] mouth = jawBone.getPositionFor(mouthPos.p);
		float angle = (float)Calc.dir(0, 0, attachTo.vX.x(), attachTo.vX.y());
		
		gl.glTranslatef(mouth[0], mouth[1], mouth[2]);
		
		//brightness
		float c = .5f + .5f * GFX.ambientMultiplier;
		gl.glColor3f(c, c, c);
		
		//scale
		float s = 0.0075f;
		float ks = 0.015f;
		
		// The facing angle is scaled by 57.29578 into the degrees glRotatef takes. unlockSmoother
		// 0 tilts 90°, 1 tilts 0°, and turnSmoother adds 90° per unit about an x axis whose sign
		// follows mirroring.
		gl.glRotatef(angle * 57.29578f, 0, 0, -1);
		gl.glRotatef(90 - 90*unlockSmoother, 0, 1, 0);
		gl.glRotatef(180 + 90*turnSmoother, attachTo.mirror ? 1 : -1, 0, 0);
		
		//ring
		GFX.drawTexture(tex, 0, 0, 0, 0, 
				4, s, s, 0);
		
		//keys
		gl.glTranslatef(0.45749998f, 0, 0);
		
		gl.glRotatef(80, 1, 0, 0);
		GFX.drawTexture(key1, 0, 0.015f, 0, 0, 
				3, ks, ks, 0);
		gl.glRotatef(-20, 1, 0, 0);
		GFX.drawTexture(key2, 0, 0.03f, 
				0.037499998f, 0.074999996f, 
				3, ks, ks, 0.4f);
		gl.glRotatef(10, 1, 0, 0);
		GFX.drawTexture(key3, 0, 0.015f, 
				-0.015f, -0.074999996f, 
				3, ks, ks, -0.3f);
		
		gl.glDisable(GL2.GL_ALPHA_TEST);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		
		// States are restored and the matrix popped so later rendering is unaffected.
		gl.glPopMatrix();
	}
	
}
