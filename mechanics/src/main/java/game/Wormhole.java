/*
 * Linked pair of portals that teleports the player. Each beginStep checks whether the player is
 * inside this wormhole's current size (xScale). If so, it moves the player just past the partner
 * in the direction of travel, applies the partner's section mask, and blocks the partner until the
 * player leaves it, so the player does not bounce straight back. step grows xScale toward radius,
 * shrinks it after despawn until destroy, and counts down a white overlay flash.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;

import util.Calc;
import util.V3D;

public class Wormhole extends Entity {

  Wormhole other = this;
  float radius;
  short activation = 0;
  boolean deactivate = false;
  boolean despawning = false;

  public Wormhole(V3D pos, float radius) {
    super(pos, 288, 0);
    this.radius = radius;
    xScale = 0;
    yScale = 0;
    tex = GFX.tex("cloudLayer");
  }

  /**
   * Links both ends; the recursive call stops because the partner then already points back here.
   */
  public void link(Wormhole other) {
    this.other = other;
    if (other.other != this) other.link(this);
  }

  @Override public void beginStep() {
    super.beginStep();
    if (!despawning) {
      V3D diff = Player.me.pos.clone().sub(pos);
      double sq = diff.sqLen();
      if (sq < Calc.sq(xScale)) {
        if (!deactivate) {
          // The offset is the partner's rim plus half the player's radius minus one step of speed:
          // rim 10, radius 4 and speed 2 give 10, so the next move ends at 12.
          V3D ploco = other.pos.clone().add(Player.me.speed.clone().normalize(), Math.max(0, other.xScale + Player.me.radius / 2 - Player.me.speed.len()));
          Player.me.setLocation(ploco, true);
          if (other.getSectionMask() != SECTION_MASK_ALL) {
            Player.me.setSectionMask(other.getSectionMask());
            World.me.updateSectionVisibility();
          }
          other.deactivate = true;
          Audio.play("fallDowner", null, 1, null, 1.75);
          activation = 15;
        }
      } else {
        deactivate = false;
      }
    }
  }

  @Override public void step() {
    if (despawning) {
      // The -0.01 lets the shrink reach zero in a finite number of steps, which a plain 15/16
      // decay never does.
      xScale = xScale * 15f / 16f - 0.01f;
      if (xScale <= 0) {
        destroy();
        if (activation > 0) Overlay.me.white = 0;
        return;
      }
    } else {
      if (xScale < radius) xScale = Math.min(radius, (xScale * 15f + radius) / 16f + 0.01f);
    }
    super.step();
    if (activation > 0) {
      // activation 15 gives -1, rising to 0 when activation is 1, so the flash fades over 15
      // steps.
      Overlay.me.white = -(activation - 1) / 14f;
      --activation;
    }
  }

  public void despawn() {
    despawning = true;
  }

  @Override public void render() {
    GL2 gl = GFX.gl;
    gl.glPushMatrix();
    GFX.transformTowardsCamera(pos);
    gl.glDisable(GL2.GL_LIGHTING);
    BlendMode.NORMAL.set();
    float oo = 1f;
    gl.glColor4f(0f, 0f, 0f, 1f);
    int N = 32;
    gl.glBegin(GL2.GL_TRIANGLE_FAN);
    gl.glVertex2d(0, 0);
    for(int i = 0; i <= N; i++) {
      double a = i * 2 * Math.PI / N;
      double h = Math.cos(a);
      double v = Math.sin(a);
      gl.glVertex2d(h * xScale * 0.85, v * xScale * 0.85);
    }
    gl.glEnd();
    tex.enable((int)image);
    gl.glBegin(GL2.GL_TRIANGLE_STRIP);
    for(int i = 0; i <= N; i++) {
      double a = i * 2 * Math.PI / N;
      double h = Math.cos(a);
      double v = -Math.sin(a);
      gl.glTexCoord2f(i / (float)N, 0f);
      gl.glColor4f(0f, 0f, 0f, 1f);
      gl.glVertex2d(h * xScale * 1.33, v * xScale * 1.33);
      gl.glTexCoord2f(i / (float)N, 1f);
      gl.glColor4f(0f, 0f, 0f, 0f);
      gl.glVertex2d(h * xScale * 0.85, v * xScale * 0.85);
    }
    gl.glEnd();
    tex.disable();
    gl.glBegin(GL2.GL_TRIANGLE_STRIP);
    for(int i = 0; i <= N; i++) {
      double a = i * 2 * Math.PI / N;
      double h = Math.cos(a);
      double v = -Math.sin(a);
      gl.glColor4f(0f, 0f, 0f, 0f);
      gl.glVertex2d(h * xScale * 1.33, v * xScale * 1.33);
      gl.glColor4f(0f, 0f, 0f, 1f);
      gl.glVertex2d(h * xScale * 0.85, v * xScale * 0.85);
    }
    gl.glEnd();
    gl.glPopMatrix();
    gl.glEnable(GL2.GL_LIGHTING);
    BlendMode.NORMAL.set();
  }
}
