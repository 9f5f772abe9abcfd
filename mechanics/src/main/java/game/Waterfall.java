/*
 * Vertical animated water sheet that the editor can place, scale, rotate, texture and customize,
 * and that linked triggers switch on and off. Its state is a list of Segment strips. step grows
 * new strips downward, fades and retracts dead ones, and removes them once they are gone. The same
 * segments drive render, the player collision test and the water noise given to the player. start
 * restores the configured on/off state, and push then changes it, with minOffTime acting as a
 * cooldown after switching off.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smoke;

import graphics.GFX;
import graphics.Tex;

import java.util.ArrayList;
import java.util.Iterator;

import main.Main;

import mechanics.PN;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

public class Waterfall extends Entity implements Placeable.DepthPlaceable, Placeable.Hideable, Scaleable, FixedRotateable, Colorable, Texturable.TextureAnimatable, Texturable.TextureRepeatable, Linkable, StartResettable, Customizable {

  public static enum Parameters {
    INITIALLY_ON,
    MIN_OFF_TIME,
  }

  public float hRepeat = 1;
  public float vRepeat = 1;

  float h;
  float v;

  /**
   * Positions are normalized down the fall, 0 at the top and 1 at the bottom; the strip spans
   * clipT to clipB, with alpha fadeT at its top edge and fadeB at its bottom edge.
   */
  protected static class Segment {
    boolean dead = false;
    float clipT = 0f;
    float fadeT = 1f;
    float clipB;
    float fadeB;
    Segment(boolean startFull) {
      if (startFull) {
        clipB = 1f;
        fadeB = 1f;
      } else {
        clipB = 0f;
        fadeB = 0f;
      }
    }
  }

  public float zScale = 1;
  boolean initiallyOn;
  boolean isOn = true;
  /**
   * False until step has finished once after construction or start; push uses it to choose between
   * a full segment and a growing one.
   */
  boolean firstStep = false;
  float texTY = 0;
  ArrayList<Segment> fallStates = new ArrayList<Segment>();
  /**
   * Counts steps spent off, capped at minOffTime; TriggerOn is ignored until it reaches
   * minOffTime.
   */
  int offTime = 0;
  int minOffTime;

  public Waterfall(V3D pos, @PN("Initially On") boolean initiallyOn, @PN("Min. off time") int minOffTime) {
    super(pos, 0x10000);
    tex = GFX.tex("waterfall");
    this.initiallyOn = initiallyOn;
    fallStates.add(new Segment(true));
    firstStep = false;
    angle = 0;
    h = 1;
    v = 0;
    this.minOffTime = minOffTime;
  }

  @Override
  public void step() {
    float G = (float)Main.gravity.z();
    float tv = -G * 30 * 2;
    float len = zScale * 2;
    // Fraction of the fall covered per step: gravity z -0.1 gives tv 6, and zScale 60 gives len
    // 120 and csp 0.05, so a new segment reaches the bottom in 20 steps.
    float csp = tv / len;
    float lenTY = len / vRepeat;
    // The texture scrolls vRepeat times faster than csp so the pattern keeps pace with the water;
    // in the example above, vRepeat 2 gives 0.1 per step.
    float tsp = tv / lenTY;
    texTY = Calc.cyclic(texTY + tsp, 1);
    // While editing is enabled only the texture scrolls; segments, off time, smoke and noise stay
    // frozen.
    if (!WorldEditor.me.isEditingEnabled()) {
      if (!isOn && offTime < minOffTime) ++offTime;
      Segment seg;
      float maxAvg = 0;
      float maxBot = 0;
      Iterator<Segment> it = fallStates.iterator();
      while (it.hasNext()) {
        seg = it.next();
        // Trapezoid area, the mean edge alpha times the covered length: fadeT 1 and fadeB 0.5 over
        // the full height give 0.75. It is read before this step's update.
        float avg = (seg.fadeB + seg.fadeT) * (seg.clipB - seg.clipT) / 2f;
        if (avg > maxAvg) maxAvg = avg;
        if (seg.fadeB > maxBot) maxBot = seg.fadeB;
        if (seg.clipB < 1f) {
          seg.clipB += csp;
          if (seg.clipB >= 1f) seg.clipB = 1f;
        } else if (seg.fadeB < seg.fadeT) {
          seg.fadeB += 2.0 / Math.abs(len / tv);
          if (seg.fadeB >= 1f) seg.fadeB = 1f;
        }
        // A dead segment first fades its top edge to transparent, then moves its top down, and is
        // removed once clipT reaches 1.
        if (seg.dead) {
          if (seg.fadeT > 0f) {
            seg.fadeT -= 2.0 / Math.abs(len / tv);
            if (seg.fadeT <= 0f) seg.fadeT = 0f;
          } else if (seg.clipT < 1f) {
            seg.clipT += csp;
            if (seg.clipT >= 1f) it.remove();
          }
        }
      }
      // Smoke and collisions run only while the world's section mask overlaps this waterfall's.
      if (World.me.getSectionMask().overlaps(getSectionMask())) {
        if (maxBot > 0) {
          // Random point across the width, in [-xScale, xScale) along (h, v); smoke opacity
          // follows the most opaque bottom edge.
          double dp = (Math.random() - 0.5) * 2 * xScale;
          Smoke s = new Smoke(pos.clone().add(h * dp, v * dp, 8).add(V3D.fastRandom(), 8));
          s.xScale *= 2;
          s.yScale *= 2;
          s.gravityMultiplier = -0.2f;
          s.zBufferOffset = -0.05f;
          s.maxAlpha = 0.5f * maxBot;
        }
        autoCollisions();
      }
      if (maxAvg > 0) {
        V3D cam = Camera.me.pos;
        // Weighted mean of the squared distance to the base (weight 1/30) and to the nearest point
        // on the fall's vertical line (weight 29/30).
        float d = (float)(pos.sqDistance(cam) + 29 * pos.clone().z(Calc.limit(cam.z(), pos.z(), pos.z() + 2 * zScale)).sqDistance(cam)) / 30f;
        float ba = Player.me.getSectionMask().overlaps(getSectionMask()) ? 6f : 2f;
        // Noise halves when d equals 384 squared and triples (6 against 2) when the player's
        // section overlaps; max keeps the loudest source.
        Player.me.waterSourceNoise = Math.max(Player.me.waterSourceNoise, maxAvg * ba / (1f + d / (384f * 384f)));
      }
    }
    super.step();
    firstStep = true;
  }

  /**
   * A hit within two-thirds of the player's radius adds noise and a spray; offs is the distance
   * from the sheet plane over TOL, clamped to 0..1, so contact at the centre gives noise 2 and
   * alpha 1.
   */
  protected void autoCollisions() {
    double TOL = Player.me.radius * 0.67f;
    byte dir = test(Player.me.pos, TOL, Player.me.speed);
    if (dir != 0) {
      float offs = Math.min(1f, Math.max(0f, (float)(Math.abs(Player.me.pos.clone().sub(pos).dot(v, -h, 0)) / TOL)));
      Player.me.waterSourceNoise = Math.max(Player.me.waterSourceNoise, 2 * (1 - offs));
      Smoke s = new Smoke(Player.me.pos.clone());
      s.zBufferOffset = -0.05f;
      s.maxAlpha = 1 - offs;
    }
  }

  /**
   * Returns 0 for no hit, otherwise -1 or 1 for the side of the sheet p lies on. A box around the
   * middle of the fall's height (half-width xScale, half-thickness Y_TOL) is widened on each axis
   * by tol and the relative speed, so fast passes still count; coversZ then checks the live
   * segments.
   */
  public byte test(V3D p, double tol, V3D s) {
    if (fallStates.isEmpty()) return 0;
    V3D off = p.clone().sub(pos);
    off.p[2] -= zScale;
    V3D sof = s.clone().sub(speed);
    if (Math.abs(off.z()) < zScale + tol + Math.abs(sof.z())) { // vertical checks
      double xOff = off.x() * h + off.y() * v;
      double xSof = sof.x() * h + sof.y() * v;
      double yOff = off.x() * -v + off.y() * h;
      double ySof = sof.x() * -v + sof.y() * h;
      if (Math.abs(xOff) < xScale + tol + Math.abs(xSof)) {
        final double Y_TOL = 1;
        if (Math.abs(yOff) < Y_TOL + tol + Math.abs(ySof)) { // horizontal checks
          if (coversZ(p.z(), tol + Math.abs(sof.z()))) return (byte)(yOff < 0 ? -1 : 1);
        }
      }
    }
    return 0;
  }

  /**
   * nz maps z onto the segment scale, 1 at pos.z and 0 at pos.z + 2 zScale; tol is scaled the same
   * way.
   */
  public boolean coversZ(double z, double tol) {
    double ntol = tol / (zScale * 2);
    double nz = 1 - (z - pos.z()) / (zScale * 2);
    for (Segment seg : fallStates) {
      // Fading edges shrink the solid span toward the segment middle: fadeB 1 gives bot = clipB
      // and fadeB 0 gives the midpoint, so clipT 0, clipB 1, fadeB 0 blocks only 0 to 0.5.
      final float bot = (seg.clipB * (1 + seg.fadeB) + seg.clipT * (1 - seg.fadeB)) / 2f;
      final float top = (seg.clipT * (1 + seg.fadeT) + seg.clipB * (1 - seg.fadeT)) / 2f;
      if (nz < bot + ntol && nz > top - ntol) return true;
    }
    return false;
  }

  @Override
  public void render() {
    GL2 gl = GFX.gl;
    gl.glDisable(GL2.GL_LIGHTING);
    gl.glDisable(GL2.GL_CULL_FACE);
    tex.enable(0);
    for (Segment seg : fallStates) {
      gl.glBegin(GL2.GL_TRIANGLE_STRIP);
      // Each segment is drawn as one quad: the bottom edge at clipB with alpha fadeB, the top edge
      // at clipT with alpha fadeT; texture v is offset by texTY to scroll.
      gl.glColor4f(color[0], color[1], color[2], color[3] * seg.fadeB);
      gl.glTexCoord2f(0f, seg.clipB * vRepeat - texTY);
      gl.glVertex3d(pos.x() - h * xScale, pos.y() - v * xScale, pos.z() + zScale * 2 * (1 - seg.clipB));
      gl.glTexCoord2f(hRepeat, seg.clipB * vRepeat - texTY);
      gl.glVertex3d(pos.x() + h * xScale, pos.y() + v * xScale, pos.z() + zScale * 2 * (1 - seg.clipB));
      gl.glColor4f(color[0], color[1], color[2], color[3] * seg.fadeT);
      gl.glTexCoord2f(0f, seg.clipT * vRepeat - texTY);
      gl.glVertex3d(pos.x() - h * xScale, pos.y() - v * xScale, pos.z() + zScale * 2 * (1 - seg.clipT));
      gl.glTexCoord2f(hRepeat, seg.clipT * vRepeat - texTY);
      gl.glVertex3d(pos.x() + h * xScale, pos.y() + v * xScale, pos.z() + zScale * 2 * (1 - seg.clipT));
      gl.glEnd();
    }
    gl.glEnable(GL2.GL_CULL_FACE);
    gl.glEnable(GL2.GL_LIGHTING);
    GFX.texDisable();
  }

  //
  // Resettable interface /////////////////////////////////////////////////////
  //

  public boolean isOn() {
    return isOn;
  }

  @Override
  public void start() {
    firstStep = false;
    isOn = initiallyOn;
    // Starting off counts as already cooled down, so the first TriggerOn can take effect at once.
    offTime = initiallyOn ? 0 : minOffTime;
    fallStates.clear();
    if (isOn) fallStates.add(new Segment(true));
    texTY = 0;
  }

  /**
   * Unlike start, ignores initiallyOn and leaves offTime and firstStep alone, giving a full
   * running fall.
   */
  @Override
  public void reset() {
    isOn = true;
    fallStates.clear();
    fallStates.add(new Segment(true));
    texTY = 0;
  }

  //
  // Linkable interface ///////////////////////////////////////////////////////
  //

  @Override
  public Object push(Linkable source, Object message) {
    // Returns true only when the state changes; a repeated trigger or any other message returns
    // false.
    if (message == DefaultMessage.TriggerOn) {
      if (!isOn && offTime >= minOffTime) {
        fallStates.add(new Segment(!firstStep)); // shouldn't fade downward until the second step happens
        isOn = true;
        return true;
      }
    } else if (message == DefaultMessage.TriggerOff) {
      if (isOn) {
        // Marks every segment dead, including ones still growing; step then drains them.
        for (Segment seg : fallStates) {
          seg.dead = true;
        }
        isOn = false;
        offTime = 0;
        return true;
      }
    }
    return false;
  }

  @Override public void addLink(Linkable other) throws IllegalArgumentException {
    throw new IllegalArgumentException(this + " cannot have outgoing links");
  }

  @Override public boolean acceptLink(Linkable source) throws IllegalArgumentException {
    return true;
  }

  @Override public void breakLink(Linkable other) {}
  @Override public Linkable[] getLinks() {return new Linkable[0];}
  @Override public void setLinks(Linkable[] links) {}
  @Override public void sendInitialMessage() {}

  //
  // Placeable, Scaleable, and FixedRotateable interfaces /////////////////////
  //

  @Override public void transformationChanged(byte mask) {}
  @Override public void forceEagerEvaluation() {}

  //
  // Texturable and TextureAnimatable /////////////////////////////////////////
  //

  @Override public void setTexture(int slot, Tex newTexture, int subImage) {tex = newTexture; image = subImage;}
  @Override public Tex getTexture(int slot) {return tex;}
  @Override public int getSubImage(int slot) {return (int)image;}
  @Override public boolean allowTextureNull(int slot) {return false;}
  @Override public String getTextureDescription(int slot) {return "Waterfall";}
  @Override public int getNumTextureSlots() {return 1;}
  @Override public String getTextureFilter() {return null;}

  //
  // TextureRepeatable ////////////////////////////////////////////////////////
  //

  @Override public void setRepeat(int slot, float hRepeat, float vRepeat) {
    this.hRepeat = hRepeat;
    this.vRepeat = Math.max(1f, vRepeat);
  }

  @Override public float getHRepeat(int slot) {return hRepeat;}
  @Override public float getVRepeat(int slot) {return vRepeat;}

  //
  // Implementation of TextureAnimatable //////////////////////////////////////
  //

  @Override public void setImageSpeed(int slot, float imageSpeed) {this.imageSpeed = imageSpeed;}
  @Override public float getImageSpeed(int slot) {return imageSpeed;}

  //
  // Implementation of FixedRotateable ////////////////////////////////////////
  //

  @Override
  public double getRotation() {return angle;}

  @Override
  public void setRotation(double rotation) {
    angle = (float)rotation;
    // (h, v) is the unit direction along the width; angle 0 gives (1, 0), which matches the
    // constructor.
    h = (float)Math.cos(angle);
    v = (float)-Math.sin(angle);
  }

  @Override public double getAxisX() {return 0;}
  @Override public double getAxisY() {return 0;}
  @Override public double getAxisZ() {return 1;}

  //
  // Implementation of Scaleable //////////////////////////////////////////////
  //

  @Override public void setScale(float xScale, float yScale, float zScale) {
    // xScale and zScale are the half-dimensions of the quadrilateral.
    this.xScale = Math.max(1f, xScale);
    this.yScale = yScale;
    // Flooring zScale at 1 keeps len nonzero for the divisions in step and coversZ.
    this.zScale = Math.max(1f, zScale);
  }

  @Override public float getZScale() {return zScale;}

  //
  // Customizable implementation //////////////////////////////////////////////
  //

  @Override public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
    if (propertyName == Parameters.INITIALLY_ON) {
      initiallyOn = (boolean)value;
    } else if (propertyName == Parameters.MIN_OFF_TIME) {
      minOffTime = (int)value;
    }
  }

  @Override public Object getParameterValue(Enum<?> propertyName) {
    if (propertyName == Parameters.INITIALLY_ON) {
      return initiallyOn;
    } else if (propertyName == Parameters.MIN_OFF_TIME) {
      return minOffTime;
    }
    return null;
  }

  @Override public boolean isParameterEnabled(Enum<?> propertyName) {return true;}
  @Override public Enum<?>[] getParameterNames() {return Parameters.values();}
}
