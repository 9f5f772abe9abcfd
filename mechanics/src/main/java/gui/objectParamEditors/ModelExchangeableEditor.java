/*
 * Builds a tabbed Swing panel with one tab per model slot of a ModelExchangeable, where the user
 * picks a model file, picks a material library compatible with that model, or forces a reload.
 * Events from the editors reach actionPerformed, which calls applyValues; that method enqueues a
 * Runnable on the world editor to update every selected object of the target's class inside a
 * visual operation. When parametersChanged receives a mask with bit 8 set, resetFields rebuilds
 * each slot's controls from the target's current state. Picking a model can also fill a following
 * lowpoly or collision slot by filename convention. A shared setting decides whether a chosen MTL
 * spreads to other slots.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import gui.typeEditors.StringConstantEditor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import mechanics.editor.ModelExchangeable;
import mechanics.editor.Placeable;

import util.Calc;

public class ModelExchangeableEditor extends ObjectParamEditor<ModelExchangeable> implements ActionListener {
	private static final long serialVersionUID = -3331004894340079994L;
	 
	final JTabbedPane slotsPane;
	/**
	 * The per-slot arrays below are parallel, indexed by slot number, and sized by
	 * getNumModelSlots() at construction.
	 */
	final StringConstantEditor[] modelEditor;
	final JLabel[] mtlLabel;
	final StringConstantEditor[] mtlEditor;
	final String[] modelList;
	/**
	 * Holder panels let resetFields swap the MTL editor in place without rebuilding the GridBag
	 * layout of the tab.
	 */
	final JPanel[] mtlEditorLocations;
	final JButton[] reloadButtons;
	final JCheckBox unifiedMTLBox;
	
	/**
	 * Creates a new model exchange editor for the given target
	 * @param target The target to be edited
	 * @param modelList A list of model file names
	 */
	public ModelExchangeableEditor(ModelExchangeable target, String[] modelList) {
		super(target);
		slotsPane = new JTabbedPane();
		String filter = target.getModelFilter();
		// The lowpoly and collision lookups search this filtered list, so a companion model
		// excluded by the filter is never found.
		this.modelList = Calc.filter(modelList, filter);
		int num = target.getNumModelSlots();
		modelEditor = new StringConstantEditor[num];
		reloadButtons = new JButton[num];
		mtlEditor = new StringConstantEditor[num];
		mtlLabel = new JLabel[num];
		mtlEditorLocations = new JPanel[num];
		for (int i=0; i<num; i++) {
			String modelName = target.getModelName(i);
			String mtl = target.getMTL(i);
			JPanel tab = new JPanel();
			tab.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridheight = 1;
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			String desc = target.getModelDescription(i);
			// A slot without a description gets a fallback title, for example "Slot 2" for index
			// 2, used as both the label and the tab title.
			if (desc == null) desc = "Slot "+i;
			tab.add(new JLabel("Change object model: "+desc), c);
			c.gridy++;
			c.gridwidth = 1;
			c.gridx = 1;
			c.weightx = 1.0;
			modelEditor[i] = new StringConstantEditor(modelName, this.modelList, target.allowModelNull(i));
			modelEditor[i].addActionListener(this);
			tab.add(modelEditor[i], c);
			c.gridx = 0;
			c.weightx = 0.0;
			reloadButtons[i] = new JButton("Reload");
			// The reload button and the MTL controls start disabled for an empty slot, since both
			// need a loaded model.
			reloadButtons[i].setEnabled(modelName != null);
			reloadButtons[i].addActionListener(this);
			tab.add(reloadButtons[i], c);
			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 1;
			c.weightx = 0.0;
			mtlLabel[i] = new JLabel("MtlLib: ");
			mtlLabel[i].setEnabled(modelName != null);
			tab.add(mtlLabel[i], c);
			c.gridx++;
			c.weightx = 1.0;
			mtlEditor[i] = new StringConstantEditor(mtl, getMTLArray(modelName), false);
			mtlEditor[i].setEnabled(modelName != null);
			mtlEditor[i].addActionListener(this);
			mtlEditorLocations[i] = new JPanel(new BorderLayout());
			mtlEditorLocations[i].add(mtlEditor[i], BorderLayout.CENTER);
			tab.add(mtlEditorLocations[i], c);
			slotsPane.add(tab, desc);
		}
		this.setLayout(new BorderLayout());
		this.add(slotsPane, BorderLayout.CENTER);

		unifiedMTLBox = new JCheckBox();
		unifiedMTLBox.setSelected(WorldEditor.me.getSettings().unifiedModelMTL.get());
		unifiedMTLBox.setText("Set MTL for all slots where possible");
		unifiedMTLBox.addActionListener(this);
		this.add(unifiedMTLBox, BorderLayout.SOUTH);
	}
	
	/**
	 * Returns the single entry "null" when the model cannot be loaded. Otherwise it collects the
	 * model's face material names and keeps each listed library that is compatible with them and
	 * specifies at least one of them, then appends the target's special MTLs. An incompatible
	 * default library only triggers a warning and is left out.
	 */
	private String[] getMTLArray(String modelName) {
		Model model = Model.get(modelName);
		if (model == null) return new String[] {"null"};
		Material[] usedMaterials = model.getFaceMaterials();
		String[] usedNames = new String[usedMaterials.length];
		for (int mi = 0; mi < usedMaterials.length; mi++)
			usedNames[mi] = usedMaterials[mi].name;
		List<String> usedNamesList = Arrays.asList(usedNames);
		String def = model.getDefaultMTLLib();
		if (!Mtllib.exists(def))
			System.err.println("Warning: The default material of " + model + ": " + def + " does not exist!"); 
		ArrayList<String> validMTLs = new ArrayList<String>();
		String[] list = Mtllib.listMTLLibs();
		for (int i=0; i<list.length; i++) {
			if (Mtllib.isCompatible(list[i], usedNamesList)) {
				if (Mtllib.specifiesAny(list[i], usedNamesList))
					validMTLs.add(list[i]);
			}
			else if (list[i].equals(def)) {
				System.err.println("Warning: The default material of " + model + ": " + def + " was not compatible with the model!"); 
			}
		}
		//Special materials
		String[] specials = target.getSpecialMTLs();
		if (specials != null)
			validMTLs.addAll(Arrays.asList(specials));
		String[] result = new String[validMTLs.size()];
		validMTLs.toArray(result);
		return result;
	}
	
	@Override
	public void parametersChanged(byte mask) {
		// Only the bit with value 8 triggers a refresh; masks without it leave the fields
		// unchanged.
		if ((mask & 8) != 0) {
			//Refresh the model and material fields
			resetFields();
		}
	}

	private void resetFields() {
		int num = target.getNumModelSlots();
		for (int i=0; i<num; i++) {
			modelEditor[i].setValue(target.getModelName(i));
			reloadButtons[i].setEnabled(target.getModelName(i) != null);
			mtlLabel[i].setEnabled(target.getModelName(i) != null);
			// The MTL editor is replaced rather than updated because its list of choices depends
			// on the slot's current model; revalidate makes the holder panel lay out the new
			// editor.
			mtlEditorLocations[i].remove(mtlEditor[i]);
			mtlEditor[i] = new StringConstantEditor(target.getMTL(i), getMTLArray(target.getModelName(i)), false);
			mtlEditor[i].setEnabled(target.getModelName(i) != null);
			mtlEditor[i].addActionListener(this);
			mtlEditorLocations[i].add(mtlEditor[i]);
			mtlEditorLocations[i].revalidate();
		}
	}
	
	private void applyValues(final int slot, final boolean changeModel) {
		// Both values are read on the calling thread when the event fires, so the queued Runnable
		// uses them even if the editors change before it runs.
		final String newMtl = mtlEditor[slot].getValue();
		final String model = modelEditor[slot].getValue();
		WorldEditor.me.enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				WorldEditor.me.startVisualOperation();
				// Every selected object of the target's exact class is changed, not just the
				// target.
				for (Placeable p : WorldEditor.me.getSelectedObjects()) {
					// When only the MTL changes, objects whose model in this slot differs from the
					// target's, or is empty, are skipped, since the MTL may not fit them.
					if (p.getClass().equals(target.getClass()) && (changeModel || ((ModelExchangeable)p).getModel(slot) != null && ((ModelExchangeable)p).getModel(slot).fname.equals(target.getModel(slot).fname))) {
						ModelExchangeable mex = ((ModelExchangeable) p);
						String mtl = newMtl;
						if (changeModel) {
							// Clearing the model also clears the MTL for that slot.
							if (model == null) mtl = null;
							else {
								String[] specials = mex.getSpecialMTLs();
								// A model that fails to load has no default MTL.
								Model loaded = Model.get(model);
								String defaultMTL = loaded == null ? null : loaded.getDefaultMTLLib();
								// The chosen MTL survives a model change only if it matches the
								// new model's default or is one of the object's special MTLs.
								// Otherwise the default replaces it, so a library picked for the
								// old model is not forced onto the new one.
								if (!Mtllib.matches(mtl, defaultMTL) && (specials == null || !Arrays.asList(specials).contains(mtl)))
										mtl = defaultMTL;
							}
						}
						mex.setModel(slot, model, mtl);
						// With the unified setting on, each other slot that has a model gets the
						// same MTL when the MTL is special or matches that slot model's default
						// library.
						if (mtl != null && WorldEditor.me.getSettings().unifiedModelMTL.get()) {
							for (int i=0; i<mex.getNumModelSlots(); i++) {
								if (i != slot && mex.getModel(i) != null && (mex.getSpecialMTLs() != null && Arrays.asList(mex.getSpecialMTLs()).contains(mtl) || Mtllib.matches(mex.getModel(i).getDefaultMTLLib(), mtl))) {
									mex.setModel(i, mex.getModelName(i), mtl);
								}
							}
						}
					}
				}
				// Closes the operation opened by startVisualOperation, after all selected objects
				// are updated.
				WorldEditor.me.endVisualOperation();
			}
		});
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == unifiedMTLBox) {
			// The checkbox only stores the setting; it takes effect on the next applyValues run.
			WorldEditor.me.getSettings().unifiedModelMTL.set(unifiedMTLBox.isSelected());
		}
		else for (int i=0; i<modelEditor.length; i++) {
			if (e.getSource() == modelEditor[i]) {
				applyValues(i, true);
				//Sets the lowpoly model in the following slot if that slot is meant for one
				//Assumption: Lowpoly models have identical filenames apart from a postfix "LowPoly"
				//But lowpoly and highpoly models may end in a different number
				int incr = 1;
				if (target.getNumModelSlots() > i+1 && target.getModelDescription(i+1) != null && target.getModelDescription(i+1).toLowerCase().contains("lowpoly")) {
					incr = 2;
					String hpName = modelEditor[i].getValue();
					//Get index of lowpoly model
					int index = getLowPolyModelIndex(hpName, modelList);
					
					if (index != -1) {
						//Set lowpoly model
						final String lpModelName = modelList[index];
						final int lpModelIndex = i+1;
						// The companion slot is set and applied later on the Swing event thread,
						// after the current event has been handled.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								ModelExchangeableEditor.this.modelEditor[lpModelIndex].setValue(lpModelName);
								applyValues(lpModelIndex, true);
							}
						});
					}
				}
				if (target.getNumModelSlots() > i+incr && target.getModelDescription(i+incr) != null && target.getModelDescription(i+incr).toLowerCase().contains("collision")) {
					String hpName = modelEditor[i].getValue();
					//Get index of collision model
					int index = getCollisionModelIndex(hpName, modelList);
					
					if (index != -1) {
						//Set collision model
						final String collisionModelName = modelList[index];
						final int collisionModelIndex = i+incr;
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								ModelExchangeableEditor.this.modelEditor[collisionModelIndex].setValue(collisionModelName);
								applyValues(collisionModelIndex, true);
							}
						});
					}
				}
				// Stops scanning once the source was matched; the reload branch has no return and
				// continues the loop.
				return;
			}
			else if (e.getSource() == reloadButtons[i]) {
				// The loop index is copied into a final variable so the anonymous Runnable can
				// capture it.
				final int index = i;
				WorldEditor.me.enqueueRunnable(new Runnable() {
					@Override
					public void run() {
						forceModelReload(target, index);
					}
				});
			}
			else if (e.getSource() == mtlEditor[i]) {
				applyValues(i, false);
				return;
			}
		}
	}
	
	/**
	 * Removes the model from the model map so the following setModel call loads it again, first
	 * with a null MTL. The previous MTL is then reapplied only if it matches the reloaded model's
	 * default or is special. Otherwise the slot keeps the state from the null-MTL load. An empty
	 * slot is left alone.
	 */
	public static void forceModelReload(ModelExchangeable target, int index) {
		Model model = target.getModel(index);
		if (model != null) {
			String mtl = target.getMTL(index);
			long time = System.currentTimeMillis();
			System.out.println("Trying to remove model: " + model.fname);
			Model rem = Model.remove(model.fname);
			if (rem == null)
				System.err.println("Warning: Model " + model + " could not be found in the model map? \n" +
									"It may not have been reloaded by the object.");
			else rem.isInUse = false;
			target.setModel(index, model.fname, null);
			String ndm = target.getModel(index).getDefaultMTLLib();
			if (Mtllib.matches(ndm, mtl) || (target.getSpecialMTLs() != null && Arrays.asList(target.getSpecialMTLs()).contains(mtl))) {
				target.setModel(index, model.fname, mtl);
			}
			else System.out.println("Failed to reapply mtl: "+mtl);
			target.transformationChanged((byte) 8);
			System.out.println("Reloaded "+model.fname+" in "+(System.currentTimeMillis()-time)+" ms.");
		}
	}

	/**
	 * Inserts "LowPoly" before the extension and looks the name up in list, retrying with trailing
	 * digits stripped from the base name. For "Tree2.obj", if getExtension returns "obj", e is
	 * 9-4=5 and the tries are "Tree2LowPoly.obj" then "TreeLowPoly.obj". Returns -1 for a null or
	 * unsupported name or when neither is listed.
	 */
	public static int getLowPolyModelIndex(String hpName, String[] list) {
		if (hpName != null && Model.isSupported(hpName)) {
			int e = hpName.length() - (Calc.getExtension(hpName).length()+1);
			String baseName = hpName.substring(0, e);
			String lpName = baseName+"LowPoly"+hpName.substring(e);
			int index = Arrays.asList(list).indexOf(lpName);
			if (index == -1) {
				lpName = baseName.replaceAll("\\d*$", "")+"LowPoly"+hpName.substring(e);
				index = Arrays.asList(list).indexOf(lpName);
			}
			return index;
		}
		else return -1;
	}
	
	/**
	 * Returns the index of the collision model in the given list for the given highpoly model
	 * @param hpName The name of the highpoly model
	 * @param list The list to be looked up
	 * @return The index of the collision model, or -1 if none was found
	 */
	public static int getCollisionModelIndex(String hpName, String[] list) {
		// Same two lookups as getLowPolyModelIndex with "Collisions" as the suffix, for example
		// "Tree2Collisions.obj" then "TreeCollisions.obj".
		if (hpName != null && Model.isSupported(hpName)) {
			int e = hpName.length() - (Calc.getExtension(hpName).length()+1);
			String baseName = hpName.substring(0, e);
			String collisionsName = baseName+"Collisions"+hpName.substring(e);
			int index = Arrays.asList(list).indexOf(collisionsName);
			if (index == -1) {
				collisionsName = baseName.replaceAll("\\d*$", "")+"Collisions"+hpName.substring(e);
				index = Arrays.asList(list).indexOf(collisionsName);
			}
			return index;
		}
		else return -1;
	}

	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		int num = target.getNumModelSlots();
		for (int i=0; i<num; i++) {
			modelEditor[i].setEnabled(en);
			// Model editors follow en alone. The MTL label and editor also need a live target and
			// a model in the slot. Reload buttons are not touched here.
			mtlLabel[i].setEnabled(en && !target.isDestroyed() && target.getModelName(i) != null);
			mtlEditor[i].setEnabled(en && !target.isDestroyed() && target.getModelName(i) != null);
		}
	}
}
