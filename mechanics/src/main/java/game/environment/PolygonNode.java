/*
 * Builds polygon surfaces from editor nodes linked in directed cycles. A render-root node searches
 * its links for a cycle back to itself, then passes the node positions through the GLU tessellator
 * to build an HPRF model. From that model it derives collision triangles and a bounding box
 * relative to its own position. Moving or relinking any node marks every reachable root dirty
 * through requestUpdate. Rendering, ground queries, collision tests and bound getters then rebuild
 * lazily when the flag is set. Before start each node also draws a camera-facing marker, and a
 * solid root registers itself as terrain with World.me.
 */
package game.environment;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUtessellator;

import game.Camera;
import game.Entity;
import game.SphereEntity;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import mechanics.GameTriangle;
import mechanics.HPRFTessellator;
import mechanics.Obstruction;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

/**
 * A node is a vertex of a polygon; only nodes flagged as render root own geometry, texture,
 * terrain registration and the bounds offsets.
 */
@Linkable.HelpText("Can be used to construct a polygon by linking multiple nodes in a directed cycle. "
        + "Note that one object in each cycle must be the render root. If there are multiple cycles "
        + "for a render root then an arbitrary path returning to the render root is chosen. "
        + "Note that a render root interrupts the path of other render roots, so only one must exist per cycle. "
        + "This may be used to guide and optimize the search by placing roots after branches.")
public class PolygonNode extends Entity implements
        Placeable, Linkable, Customizable, StartResettable, Colorable, Texturable.TextureRepeatable,
        RegisteredTerrain.UnobstructiveTerrain, RegisteredTerrain.NoisyTerrain {

    /**
     * Each constant is matched by identity in setParameterValue and getParameterValue; values()
     * order is what the editor receives from getParameterNames.
     */
    public static enum Parameters { // provided in initialization order
        IS_RENDER_ROOT, SOLID, TRANSPARENT, TEXGEN, DOUBLE_SIDED, REFERENCE_NORMAL}

    ;
    /**
     * Planar modes project a node position onto two axes; NODE_TEXREPEAT instead reads each node's
     * own repeat values as its texture coordinate.
     */
    public static enum TexGen {

        XY_PLANAR(0, 1),
        XZ_PLANAR(0, 2),
        YZ_PLANAR(1, 2),
        NODE_TEXREPEAT;
        /**
         * Indices into the position array pos.p (0, 1, 2 for the axes); NODE_TEXREPEAT leaves both
         * at the default 0 and never reads them.
         */
        byte xCoord, yCoord;

        TexGen(int xCoord, int yCoord) {
            this.xCoord = (byte) xCoord;
            this.yCoord = (byte) yCoord;
        }

        TexGen() {
        }

        /**
         * Planar coordinates are the point's offset from the root along the chosen axes, divided
         * by the root's repeat passed through Calc.signedMax with 1f; for NODE_TEXREPEAT a point
         * with hRepeat 0.5 and vRepeat 2 gets (0.5, 2).
         */
        public float[] getTexCoord(PolygonNode root, PolygonNode point) {
            float[] t = new float[2];
            if (this == NODE_TEXREPEAT) {
                t[0] = point.hRepeat;
                t[1] = point.vRepeat;
            } else {
                t[0] = (float) (((point.pos.p[xCoord] - root.pos.p[xCoord]) / Calc.signedMax(root.hRepeat, 1f)));
                t[1] = (float) (((point.pos.p[yCoord] - root.pos.p[yCoord]) / Calc.signedMax(root.vRepeat, 1f)));
            }
            return t;
        }
    }
    /**
     * Outgoing links; findRoots and buildCycle walk them in iteration order, which decides which
     * cycle is chosen.
     */
    final Linkable.LinkState links;
    // configuration
    boolean renderRoot;
    /**
     * Set by start and cleared by reset; while false, render draws the editor marker.
     */
    boolean started = false;
    // parameters
    boolean solid = true, transparent = false, requestUpdate = false, doubleSided = false, isRegisteredTerrain = false;
    Obstruction unobstructive = Obstruction.NEAR_ONLY;
    HPRF model = null;
    GameTriangle[] triangles = null;
    V3D referenceNormal = V3D.Z;
    PolygonNode.TexGen texGen = PolygonNode.TexGen.XY_PLANAR;
    /**
     * On a root these scale planar texture coordinates; on any node they are the texture
     * coordinate itself under NODE_TEXREPEAT.
     */
    float hRepeat = 80, vRepeat = 80;
    // efficiency (root only)
    short xSub, ySub, zSub, xAdd, yAdd, zAdd; // Bounding offset values in every direction.

    public PolygonNode(V3D pos) {
        super(pos);
        renderRoot = false;
        links = new Linkable.LinkState(this);
    }

    /**
     * After start only roots stay visible, since non-roots contribute vertices but draw nothing of
     * their own.
     */
    @Override
    public void start() {
        if (!renderRoot) {
            visible = false;
        }
        started = true;
    }

    /**
     * Restores editor state: marker drawn again and node visible.
     */
    @Override
    public void reset() {
        visible = true;
        started = false;
    }

    /**
     * The value is cast to the parameter's type, so a wrongly typed value throws
     * ClassCastException; unknown names are ignored.
     */
    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        if (propertyName == Parameters.IS_RENDER_ROOT) {
            renderRoot = (Boolean) value;
        } else if (propertyName == Parameters.SOLID) {
            solid = (Boolean) value;
        } else if (propertyName == Parameters.TRANSPARENT) {
            transparent = (Boolean) value;
        } else if (propertyName == Parameters.TEXGEN) {
            texGen = (PolygonNode.TexGen) value;
        } else if (propertyName == Parameters.DOUBLE_SIDED) {
            doubleSided = (Boolean) value;
        } else if (propertyName == Parameters.REFERENCE_NORMAL) {
            referenceNormal = (V3D) value;
        }
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName == Parameters.IS_RENDER_ROOT) {
            return renderRoot;
        } else if (propertyName == Parameters.SOLID) {
            return solid;
        } else if (propertyName == Parameters.TRANSPARENT) {
            return transparent;
        } else if (propertyName == Parameters.TEXGEN) {
            return texGen;
        } else if (propertyName == Parameters.DOUBLE_SIDED) {
            return doubleSided;
        } else if (propertyName == Parameters.REFERENCE_NORMAL) {
            return referenceNormal;
        } else {
            return null;
        }
    }

    @Override
    public boolean isParameterEnabled(Enum<?> propertyName) {
        // Non-root nodes expose only the root toggle in the editor, because the other settings are
        // read from the root alone.
        if (!renderRoot && propertyName != Parameters.IS_RENDER_ROOT) { // only render root things shown
            return false;
        }
        return true;
    }

    @Override
    public Enum<?>[] getParameterNames() {
        return PolygonNode.Parameters.values();
    }

    @Override
    public void addLink(Linkable other) throws IllegalArgumentException {
        if (!(other instanceof PolygonNode)) {
            throw new IllegalArgumentException(this + " can only be linked to other PolygonNodes!");
        }
        links.addIfAccepted(this, other);
    }

    @Override
    public boolean acceptLink(Linkable source) throws IllegalArgumentException {
        if (!(source instanceof PolygonNode)) {
            throw new IllegalArgumentException(this + " can only be linked to by other PolygonNodes!");
        }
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
        return false;
    }

    @Override
    public void sendInitialMessage() {
    }

    /**
     * Depth-first search collecting render roots reachable over links; the shared visited set ends
     * the walk on cycles and lists each root once. With passRoot true the search continues through
     * roots, so A->B(root)->C(root)->A from A yields [B, C]; with false it stops at each root
     * found.
     */
    public void findRoots(ArrayList<PolygonNode> list, HashSet<PolygonNode> visitedSet, boolean passRoot) {
        visitedSet.add(this);
        if (renderRoot) {
            list.add(this);
        }
        if (!renderRoot || passRoot) {
            for (Linkable l : links) {
                PolygonNode n = (PolygonNode) l;
                if (!visitedSet.contains(n)) {
                    n.findRoots(list, visitedSet, passRoot);
                }
            }
        }
    }

    /**
     * Looks for a cycle starting at this object and returning to the root, without passing through any render root unless
     * it is the root itself. If there are multiple such cycles a path is chosen arbitrarily.
     *
     * @param depth search-depth, always start with 0.
     * @return Array of nodes representing the polygon loop, in the order that they occur (root then in the order of the links),
     * or null if no cycle was found. Each node on the path fills its own slot at index depth.
     */
    public PolygonNode[] buildCycle(PolygonNode root, int depth, HashSet<PolygonNode> visitedSet) {
        // Marked before the root check, so a foreign root is also never entered again during this
        // search.
        visitedSet.add(this);
        if (renderRoot && this != root) {
            return null;
        }
        PolygonNode[] r;
        for (Linkable l : links) { // search for loops
            PolygonNode n = (PolygonNode) l;
            // A link back to the root closes the loop. The deepest node allocates the array, and
            // each caller fills its slot while unwinding. For R->A->B->R: B at depth 2 creates
            // length 3, then B, A and R fill indices 2, 1 and 0.
            if (l == root) { // returned to root
                r = new PolygonNode[depth + 1];
                r[depth] = this; // mark self
                return r;
            }
            if (!visitedSet.contains(n)) // search only previously unvisited nodes
            {
                r = n.buildCycle(root, depth + 1, visitedSet);
            } else {
                // The visited set is shared across sibling branches, so each node is explored at
                // most once per search.
                r = null; // node already visited but loop not detected
            }
            if (r != null) {
                r[depth] = this; // this node is part of the loop found
                return r;
            }
        }
        return null;
    }

    @Override
    public void transformationChanged(byte mask) {
        ArrayList<PolygonNode> reachableRoots = new ArrayList<PolygonNode>();
        findRoots(reachableRoots, new HashSet<PolygonNode>(), true);
        for (PolygonNode n : reachableRoots) // request update in all renderRoots connected to this object via links.
        {
            n.requestUpdate(); // rebuild happens when needed
        }
        if (renderRoot) {
            if (solid && !isRegisteredTerrain) {
                World.me.addTerrain(this);
                isRegisteredTerrain = true;
            } else if (!solid && isRegisteredTerrain) {
                World.me.removeTerrain(this, null);
                isRegisteredTerrain = false;
            }
        } else {
            requestUpdate();
            if (isRegisteredTerrain) {
                World.me.removeTerrain(this, null);
                isRegisteredTerrain = false;
            }
        }
    }

    @Override
    public void forceEagerEvaluation() {
    }

    /**
     * Roots rebuild lazily here when dirty; cull face and alpha test are toggled only around the
     * model draw and restored afterwards.
     */
    @Override
    public void render() {
        GL2 gl = GFX.gl;
        if (renderRoot) {
            if (requestUpdate) {
                rebuild();
            }
            if (model != null) {
                if (doubleSided) {
                    gl.glDisable(GL2.GL_CULL_FACE);
                }
                if (transparent) {
                    gl.glEnable(GL2.GL_ALPHA_TEST);
                }
                gl.glColor4fv(GFX.WHITE, 0);
                if (tex != null) {
                    tex.enable((int) image);
                }
                model.render();
                if (tex != null) {
                    GFX.texDisable();
                }
                if (transparent) {
                    gl.glDisable(GL2.GL_ALPHA_TEST);
                }

                if (doubleSided) {
                    gl.glEnable(GL2.GL_CULL_FACE);
                }
            }
        }
        // Editor marker: translated to the node, then turned about z toward the camera's
        // horizontal direction and tilted by its elevation so the texture faces the camera.
        if (!started) {
            V3D camera = Camera.me.pos;
            gl.glDisable(GL2.GL_LIGHTING);
            gl.glEnable(GL2.GL_ALPHA_TEST);
            gl.glPushMatrix();
            gl.glTranslated(pos.x(), pos.y(), pos.z());
            gl.glRotated(Calc.toDeg(Calc.dir(pos.x(), pos.y(), camera.x(), camera.y())) - 90, 0, 0, -1); // Dir towards the camera
            gl.glRotated(-Calc.toDeg(Calc.dir(0, pos.z(), Calc.dist(pos.x(), pos.y(), camera.x(), camera.y()), camera.z())) - 90, -1, 0, 0);
            // Roots in detail range are drawn without depth testing so their marker shows through
            // geometry; the flag is kept so the test is re-enabled only if it was disabled.
            boolean ddt = renderRoot && World.me.isInDetailRange(pos);
            if (ddt) {
                gl.glDisable(GL2.GL_DEPTH_TEST);
            }
            // Root markers grow with distance: 100 units away gives .025 + .01 = .035, while
            // non-roots stay at .025.
            float sc = renderRoot ? .025f + .0001f * (float) Camera.me.pos.distance(pos) : .025f;
            gl.glColor4fv(color, 0);
            GFX.drawTexture(GFX.tex("hexShield"), 0, 0, 0, 0, 8, sc, sc, angle);
            gl.glColor4fv(GFX.WHITE, 0);
            gl.glPopMatrix();
            gl.glEnable(GL2.GL_LIGHTING);
            gl.glDisable(GL2.GL_ALPHA_TEST);
            if (ddt) {
                gl.glEnable(GL2.GL_DEPTH_TEST);
            }
        }
    }

    /**
     * generates the hprf model to be rendered and generates static triangles to test collisions against
     */
    private void rebuild() {
        if (!renderRoot) {
            throw new IllegalStateException("rebuild must only be called on render root");
        }
        try {
            // The search starts at depth 0 from this root with a fresh visited set.
            PolygonNode[] cycle = buildCycle(this, 0, new HashSet<PolygonNode>());
            if (cycle == null) {
                // Returning here leaves requestUpdate set, so every later render or query repeats
                // the search until a cycle exists.
                return; // no polygon existing yet
            }
            // A node linked to itself gives length 1, and a two-node loop gives length 2; both end
            // in the catch below.
            if (cycle.length < 3) {
                throw new IllegalStateException(this + ": Cycle is too short: " + Arrays.toString(cycle) + ", must be at least 3 nodes...");
            }
            // Bounds restart at zero so the root's own position is always inside the box.
            xAdd = yAdd = zAdd = 0;
            xSub = ySub = zSub = 0;

            GLUtessellator tess = GLU.gluNewTess();
            HPRFTessellator tessCallback = new HPRFTessellator();
            // The reference normal fixes the tessellation plane orientation; all callbacks go to
            // one HPRFTessellator, which assembles the model.
            GLU.gluTessNormal(tess, referenceNormal.x(), referenceNormal.y(), referenceNormal.z());
            GLU.gluTessCallback(tess, GLU.GLU_TESS_VERTEX, tessCallback);
            GLU.gluTessCallback(tess, GLU.GLU_TESS_BEGIN, tessCallback);
            GLU.gluTessCallback(tess, GLU.GLU_TESS_ERROR, tessCallback);
            GLU.gluTessCallback(tess, GLU.GLU_TESS_COMBINE, tessCallback);
            GLU.gluTessCallback(tess, GLU.GLU_TESS_EDGE_FLAG, tessCallback);
            GLU.gluTessBeginPolygon(tess, null);
            GLU.gluTessBeginContour(tess);

            // Vertices are fed from the last cycle entry back to the root, reversing link order.
            // previous starts as the root, so the first edge runs from the root to the last node.
            PolygonNode previous = cycle[0];
            for (int i = cycle.length - 1; i >= 0; i--) {
                PolygonNode current = cycle[i]; // calculate the vertex normal (i-1 vertex is the _next_ (clockwise) vertex) determine border coordinates
                double xOff = current.pos.x() - pos.x();
                // Bounds extend one unit past the offset and truncate to short, so xOff 10.4 gives
                // xAdd 11 and xOff -3.2 gives xSub -4.
                if (xOff > xAdd) {
                    xAdd = (short) (xOff + 1);
                } // Update add/sub values
                else if (xOff < xSub) {
                    xSub = (short) (xOff - 1);
                }
                double yOff = current.pos.y() - pos.y();
                if (yOff > yAdd) {
                    yAdd = (short) (yOff + 1);
                } // Update add/sub values
                else if (yOff < ySub) {
                    ySub = (short) (yOff - 1);
                }
                double zOff = current.pos.z() - pos.z();
                if (zOff > zAdd) {
                    zAdd = (short) (zOff + 1);
                } // Update add/sub values
                else if (zOff < zSub) {
                    zSub = (short) (zOff - 1);
                }

                // Edge arriving at the current vertex; coincident consecutive nodes would give no
                // usable normal, so they abort the rebuild.
                V3D dirA = current.pos.clone().sub(previous.pos);
                if (dirA.isZero()) {
                    throw new IllegalStateException(this + ": Vertex number " + i + " from root is identical to previous: " + current.pos);
                }
                int j = i;
                V3D dirB;
                // Walks to earlier cycle entries, wrapping around, until an outgoing edge is not
                // parallel to dirA. Reaching previous means every candidate was parallel, so all
                // points are collinear.
                do {
                    j = Calc.cyclic(j - 1, cycle.length);
                    PolygonNode next = cycle[j];
                    if (next == previous)
                        throw new IllegalStateException(this + ": " + Arrays.toString(cycle) + " contains no linearly independent vectors...");
                    dirB = next.pos.clone().sub(current.pos);
                }
                while (dirA.isMultipleOf(dirB));
                // The cross product of the two edges is the vertex normal; it is flipped when it
                // points against referenceNormal so all vertices face the same side.
                V3D normal = dirA.setCross(dirB).normalize();
                if (normal.dot(referenceNormal) < 0) // invert normal, if pointing in the wrong direction
                {
                    normal.reverse();
                }
                // Each vertex carries its position, normal, the node's own colour and the texture
                // coordinate chosen by this root's texGen.
                VertexF data = new VertexF(current.pos.toFloat(), normal.toFloat(), current.color, texGen.getTexCoord(this, current), null);
                // The raw position array supplies the coordinates, and data is handed back through
                // the vertex callback.
                GLU.gluTessVertex(tess, current.pos.p, 0, data);
                previous = current;
            }
            GLU.gluTessEndContour(tess);
            GLU.gluTessEndPolygon(tess);
            GLU.gluDeleteTess(tess);
            // The tessellator's output replaces the model; a null result is routed through the
            // same error handling as the geometry checks.
            model = tessCallback.endAndGetModel();
            if (model == null) {
                throw new IllegalStateException("Warning: PolygonNode generated null model at " + this);
            }
            float[] verts = model.getVData();
            int[] tris = model.getIData();
            // Index data holds vertex triples, and stride is the float count per vertex, whose
            // first three values are the position.
            int n = tris.length / 3;
            int stride = model.getVStride(); // only use first three entries
            triangles = new GameTriangle[n];
            for (int i = 0; i < n; i++) {
                int triInd = i * 3;
                int v0Ind = tris[triInd] * stride;
                V3D v0 = new V3D(verts, v0Ind); // hprf uses clockwise turn orientation, swap turned vertices (turn the normal accordingly)
                int v1Ind = tris[triInd + 1] * stride;
                V3D v1 = new V3D(verts, v1Ind);
                int v2Ind = tris[triInd + 2] * stride;
                V3D v2 = new V3D(verts, v2Ind);
                // Reversing v0 and v2 changes the winding for collision triangles, as the line
                // above explains.
                triangles[i] = new GameTriangle(v2, v1, v0); // swap vertices: now counter-clockwise
            }
            // Cleared only after model and triangles are both built.
            requestUpdate = false; // successfully updated

        } catch (IllegalStateException e) {
            System.out.println(e.getMessage());
            model = null;
            triangles = null;
            requestUpdate = false;
        }
    }

    /**
     * Cached geometry is dropped at once, so nothing renders or collides until the next lazy
     * rebuild succeeds.
     */
    private void requestUpdate() {
        model = null;
        triangles = null;
        requestUpdate = true;
    }

    @Override
    public void setTexture(int slot, Tex newTexture, int subImage) {
        tex = newTexture;
        image = subImage;
    }

    @Override
    public Tex getTexture(int slot) {
        return tex;
    }

    @Override
    public int getSubImage(int slot) {
        return (int) image;
    }

    @Override
    public boolean allowTextureNull(int slot) {
        return true;
    }

    @Override
    public String getTextureDescription(int slot) {
        return "Face(root only!)";
    }

    @Override
    public int getNumTextureSlots() {
        return 1;
    }

    @Override
    public String getTextureFilter() {
        return null;
    }

    @Override
    public void setRepeat(int slot, float hRepeat, float vRepeat) {
        this.hRepeat = hRepeat;
        this.vRepeat = vRepeat;
    }

    @Override
    public float getHRepeat(int slot) {
        return hRepeat;
    }

    @Override
    public float getVRepeat(int slot) {
        return vRepeat;
    }

    /**
     * Positions outside the horizontal bounds return null without touching triangles. Otherwise
     * the highest ground among all triangles that report one is returned, or null if none does.
     */
    @Override
    public Double getGround(V3D position) {
        if (position.x() < getMinimumX() || position.y() < getMinimumY() // check static boundary
                || position.x() > getMaximumX() || position.y() > getMaximumY()) {
            return null;
        }
        if (requestUpdate) {
            rebuild(); // request rebuild, if not rebuilt recently or never before.
        }
        if (triangles == null) {
            return null;
        }
        double maxG = -Double.MAX_VALUE; // find triangle with max vertical coordinate
        for (int i = 0; i < triangles.length; i++) {
            Double g = triangles[i].getGround(position, doubleSided); // get ground value from triangle
            if (g != null) {
                maxG = Math.max(maxG, g);
            }
        }
        if (maxG > -Double.MAX_VALUE) {
            return maxG;
        }
        return null;
    }

    @Override
    public boolean testCollision(SphereEntity e, V3D p, byte passIndex) {
        if (requestUpdate) {
            rebuild(); // request rebuild, if not rebuilt recently or never before. may propose error, if no links are provided.
        }
        if (triangles == null) {
            return false;
        }
        boolean contact = false;
        for (int i = 0; i < triangles.length; i++) {
            GameTriangle t = triangles[i];
            if (p.x() < getMinimumX() - e.radius - e.padding || p.y() < getMinimumY() - e.radius - e.padding || p.z() < getMinimumZ() - e.radius - e.padding
                    || p.x() > getMaximumX() + e.radius + e.padding || p.y() > getMaximumY() + e.radius + e.padding || p.z() > getMaximumZ() + e.radius + e.padding) {
                continue;
            }
            contact |= e.collisionTriangle(this, p, t.v0.clone(), speed, t.v1.clone(), speed, t.v2.clone(), speed, t.normal, doubleSided, .6, i, true, passIndex);
        }
        return contact;
    }

    /**
     * Non-roots report their own position as a zero-size box; roots rebuild first so the offsets
     * match the current cycle, and the same holds for the other five bound getters.
     */
    @Override
    public double getMinimumX() {
        if (!renderRoot) {
            return pos.x();
        }
        if (requestUpdate) {
            rebuild();
        }
        return pos.x() + xSub;
    }

    @Override
    public double getMinimumY() {
        if (!renderRoot) {
            return pos.y();
        }
        if (requestUpdate) {
            rebuild();
        }
        return pos.y() + ySub;
    }

    @Override
    public double getMinimumZ() {
        if (!renderRoot) {
            return pos.z();
        }
        if (requestUpdate) {
            rebuild();
        }
        return pos.z() + zSub;
    }

    @Override
    public double getMaximumX() {
        if (!renderRoot) {
            return pos.x();
        }
        if (requestUpdate) {
            rebuild();
        }
        return pos.x() + xAdd;
    }

    @Override
    public double getMaximumY() {
        if (!renderRoot) {
            return pos.y();
        }
        if (requestUpdate) {
            rebuild();
        }
        return pos.y() + yAdd;
    }

    @Override
    public double getMaximumZ() {
        if (!renderRoot) {
            return pos.z();
        }
        if (requestUpdate) {
            rebuild();
        }
        return pos.z() + zAdd;
    }

    @Override
    public byte getSonancyPriority() {
        return 0;
    }

    @Override
    public Sonancy getNoise(V3D normal, int aux) {
        return Sonancy.getSonancyFor(tex);
    }

    @Override
    public Obstruction getObstruction() {
        return unobstructive;
    }

    @Override
    public void setObstruction(Obstruction obs) {
        unobstructive = obs;
    }

    @Override
    public boolean hasDoubleSidedFaces() {
        return doubleSided;
    }
}
