/*
 * Models a winch that pays out and winds back a chain, with chainDraw running from 1 (fully wound)
 * down to 0 (fully released). push() reacts to TriggerOn and TriggerOff by setting the direction
 * and starting speed, plays motor sounds and forwards the message to every linked object. step()
 * then moves chainDraw by releaseSpeed once per tick. render() turns the two gears and scrolls the
 * chain texture from that same value. endStep() pushes the nearby player out of a set of cylinders
 * and balls laid over the model. reset() restores the wound state.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class DrawBridgeWinch extends Entity implements Placeable, Placeable.Hideable, Scaleable, FixedRotateable, Linkable, StartResettable {
    
    private static final float US_RADIUS = 0.096f;
    private static final float US_HEIGHT = 0.132f;
    private static final float US_GEAR1_Y = -0.036f;
    private static final float US_GEAR1_Z = 0.084f;
    private static final float US_GEAR2_Y = 0.0596f;
    private static final float US_GEAR2_Z = 0.084f;
    
    /**
     * The chain and pull lengths are in model units before xScale, so they convert chainDraw into
     * a count of links for render().
     */
    private static final float US_CHAIN_LINK_LENGTH = 0.018f;
    private static final float US_CHAIN_TO_PULL = 0.95f;
    private static final short CHAIN_LINKS_PER_TURN = 30;
    
    private static final float GEAR_RATIO = 3.0f;
    
    public static final short DRAW_TIME = 150;
    public static final float RELEASE_IDLE_START = 0.0013333333f;
    /**
     * Negative so that step() raises chainDraw by 1/150 per tick, and a full wind back from 0
     * takes DRAW_TIME ticks.
     */
    public static final float RELEASE_REVERSE_START = -1.0f / 150.0f;
    /**
     * Equals 1/75 per tick. Starting from RELEASE_IDLE_START and adding RELEASE_ACC each tick, it
     * is reached after 72 ticks.
     */
    public static final float RELEASE_MAX = 20.0f / 1500.0f;
    public static final float RELEASE_ACC = 0.00016666666f;
    public static final float RELEASE_DEC = 0.0005f;
    
    static final Model baseModel = StaticModel.procureStaticModel("drawBridgeWinchBase.obj");
    static final Model gear1Model = StaticModel.procureStaticModel("drawBridgeWinchGear1.obj");
    static final Model gear2Model = StaticModel.procureStaticModel("drawBridgeWinchGear2.obj");
    static final Model chainModel = StaticModel.procureStaticModel("drawBridgeWinchChain.obj");
    
    final LinkState links;
    boolean triggered = false;
    boolean drawChain = true;
    /**
     * 1 means fully wound and 0 fully released. step() clamps it to that range.
     */
    float chainDraw = 1;
    /**
     * This amount is subtracted from chainDraw each tick. It is positive while releasing and
     * negative while winding back.
     */
    float releaseSpeed = 0;
    
    public DrawBridgeWinch(V3D pos) {
        super(pos);
        xScale = 1000;
        // Scale is kept uniform: setScale() and getZScale() also use xScale alone.
        yScale = xScale;
        tex = GFX.tex("chainLink");
        links = new LinkState(this);
    }
    
    @Override
    public void step() {
        super.step();
        // Winding back runs at a constant speed with no acceleration. It stops at 1 with a relay
        // click and stops the looping sounds.
        if(drawChain) {
            if(chainDraw < 1) {
                chainDraw -= releaseSpeed;
                if(chainDraw >= 1) {
                    chainDraw = 1;
                    releaseSpeed = 0;
                    Audio.stop("electricMotor");
                    Audio.stop("machineChain");
                    Audio.play("relay1", pos, 0.75, speed, 1);
                    Audio.play("metal4", pos, 0.5, speed, 0.5f);
                }
            }
        } else if(chainDraw > 0) {
            // After a reversal the speed first drops by RELEASE_DEC per tick. From -1/150 it
            // crosses zero after 14 ticks, and chainDraw keeps rising until then. After that the
            // speed accelerates up to RELEASE_MAX.
            if(releaseSpeed < 0) {
                releaseSpeed += RELEASE_DEC;
            } else {
                releaseSpeed = Math.min(RELEASE_MAX, releaseSpeed + RELEASE_ACC);
            }
            chainDraw -= releaseSpeed;
            // Only reached while a reversed release is still winding, if that carries chainDraw
            // back to fully wound.
            if(chainDraw >= 1) {
                Audio.play("metal4", pos, 0.5, speed, 0.5f);
                releaseSpeed = 0;
                chainDraw = 1;
            }
            // Volume and the last argument follow the speed. At RELEASE_MAX the motor volume is
            // 0.67 and its last argument 0.85. The chain volume saturates at 1.
            Audio.update("electricMotor", pos, Math.min(1.0, Math.abs(releaseSpeed * 50)), speed, 0.05 + Math.abs(releaseSpeed) * DRAW_TIME * 0.4);
            Audio.update("machineChain", pos, Math.min(1.0, Math.abs(releaseSpeed * 100)), speed, 0.25 + Math.abs(releaseSpeed) * DRAW_TIME * 0.4);
            if(chainDraw <= 0) {
                chainDraw = 0;
                releaseSpeed = 0;
                Audio.stop("electricMotor");
                Audio.stop("machineChain");
                Audio.play("metal4", pos, 0.5, speed, 0.85f);
                Audio.play("clank", pos, 0.5, speed, 1.2f);
            }
        }
    }
    
    @Override
    public void endStep() {
        // Collision is only tested within a radius that scales with xScale, compared in squared
        // form to avoid a square root.
        if(Player.me.pos.sqDistance(pos) < 0.055295996f * xScale*xScale) {
            // Local axes match render(), which rotates about -Z. x is the drum axis and y is
            // perpendicular to it in the ground plane.
            double h = Math.cos(angle), v = -Math.sin(angle);
            V3D x = new V3D(h, v, 0); 
            V3D y = new V3D(-v, h, 0); 
            V3D z = V3D.Z;
            
            // The drum is a rounded cylinder along local x, one third of the way up the housing.
            V3D cp0 = pos.clone().add(x, -xScale * US_RADIUS * 0.5).add(z, xScale * US_HEIGHT / 3);
            V3D cp1 = pos.clone().add(x, xScale * US_RADIUS * 0.5).add(z, xScale * US_HEIGHT / 3);
            Player.me.collisionRoundedCylinder(this, Player.me.pos, cp0, speed, xScale * US_RADIUS * 0.67, cp1, speed, xScale * US_RADIUS*0.67, 0, -1, true, (byte) -1);
            
            V3D g2p0 = pos.clone().add(x, -xScale * US_RADIUS * 0.4).add(y, xScale * US_GEAR2_Y).add(z, xScale * US_GEAR2_Z);
            V3D g2p1 = pos.clone().add(x, xScale * US_RADIUS * 0.4).add(y, xScale * US_GEAR2_Y).add(z, xScale * US_GEAR2_Z);
            Player.me.collisionRoundedCylinder(this, Player.me.pos, g2p0, speed, xScale * US_RADIUS * 0.8, g2p1, speed, xScale * US_RADIUS*0.8, 0, -1, true, (byte) -1);
            
            // The two thin cylinders are mirror images across local x and follow the chain's
            // slanted path.
            V3D c0p0 = pos.clone().add(x, -xScale * 0.08339).add(y, xScale * 0.09617).add(z, xScale * 0.11693);
            V3D c0p1 = pos.clone().add(x, -xScale * 0.08593).add(y, xScale * 0.20273).add(z, -xScale * 0.00141);
            Player.me.collisionRoundedCylinder(this, Player.me.pos, c0p0, speed, xScale * US_RADIUS * 0.1, c0p1, speed, xScale * US_RADIUS*0.1, 0, -1, true, (byte) -1);
            
            V3D c1p0 = pos.clone().add(x, xScale * 0.08339).add(y, xScale * 0.09617).add(z, xScale * 0.11693);
            V3D c1p1 = pos.clone().add(x, xScale * 0.08593).add(y, xScale * 0.20273).add(z, -xScale * 0.00141);
            Player.me.collisionRoundedCylinder(this, Player.me.pos, c1p0, speed, xScale * US_RADIUS * 0.1, c1p1, speed, xScale * US_RADIUS*0.1, 0, -1, true, (byte) -1);
            
            V3D mp = pos.clone().add(x, xScale * 0.04361).add(y, -xScale * 0.05019).add(z, xScale * 0.064);
            Player.me.collisionBall(this, Player.me.pos, mp, xScale * US_RADIUS * 0.55, speed, null, true, 0, -1, null, 0, true, (byte) -1, (byte) -1);
            
            V3D ep = pos.clone().add(x, -xScale * 0.04748).add(y, -xScale * 0.07265).add(z, xScale * 0.05026);
            Player.me.collisionBall(this, Player.me.pos, ep, xScale * US_RADIUS * 0.33, speed, null, true, 0, -1, null, 0, true, (byte) -1, (byte) -1);
            
            // The player's offset is clamped into a square of half-width xScale*US_RADIUS. A
            // zero-radius ball at that point then acts as the nearest point of a flat plate just
            // above the base.
            V3D off = Player.me.pos.clone().sub(pos);
            double dx = Calc.limit(off.dot(x), -xScale * US_RADIUS, xScale * US_RADIUS);
            double dy = Calc.limit(off.dot(y), -xScale * US_RADIUS, xScale * US_RADIUS);
            off.set(pos).add(x, dx).add(y, dy).add(z, xScale * 0.03);
            Player.me.collisionBall(this, Player.me.pos, off, 0, speed, null, true, 0, -1, null, 0, true, (byte) -1, (byte) -1);
        }
    }
    
    @Override
    public void render() {
        GL2 gl = GFX.gl;
        gl.glPushMatrix(); {
            gl.glTranslated(pos.x(), pos.y(), pos.z());
            // The angle is converted from radians to degrees. The -Z axis keeps the drawing
            // consistent with the axes used in endStep().
            gl.glRotatef(angle * 57.29578f, 0, 0, -1);
            gl.glScalef(xScale, xScale, xScale);
            baseModel.render();
            // The release is extrapolated by Scene.interp of a tick, in the same direction as
            // step(). With chainDraw at 1 this gives 0.95/0.018 ≈ 52.8 links.
            float chainLinksPulled = (chainDraw - Scene.interp * releaseSpeed) * US_CHAIN_TO_PULL / US_CHAIN_LINK_LENGTH;
            gl.glPushMatrix(); {
                gl.glTranslatef(0, US_GEAR1_Y, US_GEAR1_Z);
                // Gear1 turns GEAR_RATIO times faster than gear2 and in the opposite direction. At
                // 52.8 links gear2 has turned about 633 degrees.
                gl.glRotatef(-360.0f * GEAR_RATIO * chainLinksPulled / CHAIN_LINKS_PER_TURN, 1, 0, 0);
                gear1Model.render();
            } gl.glPopMatrix();
            gl.glPushMatrix(); {
                gl.glTranslatef(0, US_GEAR2_Y, US_GEAR2_Z);
                gl.glRotatef(360.0f * chainLinksPulled / CHAIN_LINKS_PER_TURN, 1, 0, 0);
                gear2Model.render();
            } gl.glPopMatrix();
            // Model materials are switched off only while the chain is drawn, so the chainLink
            // texture and white colour apply. They are switched back on afterwards.
            chainModel.useMaterials = false;
            gl.glMatrixMode(GL2.GL_TEXTURE); {
                gl.glPushMatrix(); {
                    // Shifting the texture matrix by one unit per link scrolls the texture along
                    // the chain as it moves. Drawing happens in modelview mode, and the pop
                    // returns to texture mode first so the texture matrix is the one restored.
                    gl.glTranslatef(0, -chainLinksPulled, 0);
                    gl.glMatrixMode(GL2.GL_MODELVIEW);
                    gl.glDisable(GL2.GL_CULL_FACE);
                    gl.glEnable(GL2.GL_ALPHA_TEST);
                    gl.glColor3f(1, 1, 1);
                    tex.enable(0);
                    chainModel.render();
                    tex.disable();
                    gl.glEnable(GL2.GL_CULL_FACE);
                    gl.glDisable(GL2.GL_ALPHA_TEST);
                    gl.glMatrixMode(GL2.GL_TEXTURE);
                } gl.glPopMatrix();
            } gl.glMatrixMode(GL2.GL_MODELVIEW);
            chainModel.useMaterials = true;
        } gl.glPopMatrix();
    }

    @Override
    public void start() {
        
    }
    
    @Override
    public void reset() {
        // Returns to fully wound and at rest. The looping sounds started by push() are stopped
        // because step() will no longer stop them.
        drawChain = true;
        chainDraw = 1;
        releaseSpeed = 0;
        triggered = false;
        Audio.stop("machineChain");
        Audio.stop("electricMotor");
    }

    @Override
    public void addLink(Linkable other) throws IllegalArgumentException {
        // Whether the link is stored is decided by LinkState.addIfAccepted.
        links.addIfAccepted(this, other);
    }

    @Override
    public boolean acceptLink(Linkable source) throws IllegalArgumentException {
        return true;
    }

    @Override
    public void breakLink(Linkable other) {
        links.breakLink(other);
    }

    @Override
    public Linkable[] getLinks() {
        return links.getLinks();
    }

    @Override
    public void setLinks(Linkable[] links) {
        this.links.setLinks(links);
    }

    @Override
    public Object push(Linkable source, Object message) {
        // TriggerOn is ignored unless the chain is drawing. A negative speed left over from
        // winding back is kept, so step() decelerates it smoothly instead of jumping to the idle
        // start.
        if(message == DefaultMessage.TriggerOn && drawChain) {
            triggered = true;
            drawChain = false;
            // Only a winch at rest gets the small starting speed.
            if(releaseSpeed == 0) {
                releaseSpeed = RELEASE_IDLE_START;
            }
            Audio.loop("electricMotor", pos, 0, speed, 1);
            Audio.loop("machineChain", pos, 0, speed, 1);
            for(Linkable l : links) {
                l.push(this, message);
            }
            return true;
        }
        if(message == DefaultMessage.TriggerOff && !drawChain) {
            // triggered stays true after either message, which stops sendInitialMessage() from
            // sending its default.
            triggered = true;
            drawChain = true;
            // Winding back starts at full speed immediately.
            releaseSpeed = RELEASE_REVERSE_START;
            Audio.play("relay2", pos, 0.75, speed, 1);
            Audio.loop("electricMotor", pos, 1, speed, 1);
            Audio.loop("machineChain", pos, 1, speed, 0.8);
            
            for(Linkable l : links) {
                l.push(this, message);
            }
            return true;
        }
        return false;
    }
    
    @Override
    public void sendInitialMessage() {
        // Until a trigger has arrived, linked objects are told the chain is wound by sending them
        // TriggerOff.
        if(!triggered) {
            for(Linkable l : links) {
                l.push(this, DefaultMessage.TriggerOff);
            }
        }
    }

    @Override
    public double getRotation() {
        return angle;
    }

    @Override
    public void setRotation(double rotation) {
        angle = (float) rotation;
    }

    @Override
    public double getAxisX() {
        return 0;
    }

    @Override
    public double getAxisY() {
        return 0;
    }

    @Override
    public double getAxisZ() {
        return 1;
    }

    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        // The y and z arguments are ignored, so the scale stays uniform.
        this.xScale = xScale;
        this.yScale = xScale;
    }

    @Override
    public float getZScale() {
        return xScale;
    }
    
    @Override
    public void transformationChanged(byte mask) {
        
    }

    @Override
    public void forceEagerEvaluation() {
        // All four shared models are loaded up front rather than on first render.
        baseModel.forceEagerEvaluation();
        gear1Model.forceEagerEvaluation();
        gear2Model.forceEagerEvaluation();
        chainModel.forceEagerEvaluation();
    }
}
