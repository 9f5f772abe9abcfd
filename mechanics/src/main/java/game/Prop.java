package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;

import mechanics.editor.ModelExchangeable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.V3D;

/**
 * A placed object that shows one model from res/models, scaled and turned; the editor exchanges
 * its model and MTL library. It starts without a model.
 */
public class Prop extends Entity implements ModelExchangeable, Scaleable, Placeable.DepthPlaceable, Placeable.Hideable {
	private float zScale = 1;
	private String modelName, mtl;
	private Model model;

	public Prop(V3D pos) {
		super(pos);
	}

	@Override
	public void render() {
		if (model == null || !visible)
			return;
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		// angle is in radians, and GL turns by degrees about z.
		gl.glRotated(Math.toDegrees(angle), 0, 0, 1);
		gl.glScalef(xScale, yScale, zScale);
		// Set at each draw, so the library this prop holds is the one in place when its model
		// renders.
		model.mtlLib = mtl;
		model.render();
		gl.glPopMatrix();
	}

	@Override
	public String getModelFilter() {
		return null;
	}

	@Override
	public int getNumModelSlots() {
		return 1;
	}

	@Override
	public String getModelName(int slot) {
		return modelName;
	}

	@Override
	public String getMTL(int slot) {
		return mtl;
	}

	@Override
	public String getModelDescription(int slot) {
		return "Model";
	}

	@Override
	public boolean allowModelNull(int slot) {
		return true;
	}

	@Override
	public String[] getSpecialMTLs() {
		return null;
	}

	@Override
	public Model getModel(int slot) {
		return model;
	}

	/** Shows the model of that name with the MTL library mtl (its default when null). */
	@Override
	public void setModel(int slot, String modelName, String mtl) {
		this.modelName = modelName;
		// A null name clears the model, which allowModelNull permits.
		model = modelName == null ? null : Model.get(modelName);
		// The model's default library is used only when a model was found and no library was
		// given. Otherwise mtl is kept exactly as passed.
		this.mtl = model != null && mtl == null ? model.getDefaultMTLLib() : mtl;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public void setScale(float x, float y, float z) {
		xScale = x;
		yScale = y;
		zScale = z;
	}

	@Override
	public void transformationChanged(byte how) {
	}

	@Override
	public void forceEagerEvaluation() {
	}
}
