/*
 * Builds a Swing panel that shows and edits a Placeable's name, position and type-specific
 * properties, adding a labelled row for each optional interface the target implements. User edits
 * reach actionPerformed, which queues a runnable on WorldEditor.me that wraps the change between
 * startTransformation and endCurrentTransformation. parametersChanged works the other way, copying
 * the target's values back into the fields when the mask reports position or metadata changes. The
 * optional editors are null when the target lacks their interface, so each use of them is guarded
 * by an instanceof or null check. The depth and visible editors always exist but are disabled for
 * targets that are not DepthPlaceable or Hideable.
 */
package gui.objectParamEditors;

import game.WorldEditor;
import game.WorldEditor.Trans;

import gui.VerticalLayout;
import gui.typeEditors.BooleanEditor;
import gui.typeEditors.DoubleEditor;
import gui.typeEditors.EnumEditor;
import gui.typeEditors.IntegerEditor;
import gui.typeEditors.StringEditor;
import gui.typeEditors.V3DEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import mechanics.CaveLinkable.SlackedCaveLinkable;
import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.RegisteredTerrain.FrictionTerrain;
import mechanics.RegisteredTerrain.MovableTerrain;
import mechanics.RegisteredTerrain.UnobstructiveTerrain;
import mechanics.editor.Placeable;
import mechanics.editor.Placeable.DepthPlaceable;
import mechanics.editor.Placeable.Hideable;

/**
 * An editor for {@link mechanics.editor.Placeable}s. Allows the user to edit an
 * object's name and location.
 * 
 * @see ObjectParamEditor
 * @see V3DEditor
 * @see StringEditor
 */
public class PlaceableEditor extends ObjectParamEditor<Placeable> implements
		ActionListener {
	private static final long serialVersionUID = -3331004894340079993L;
	
	/**
	 * Depth and visibility editors are created for every target, so code may use them without null
	 * checks; only their enabled state depends on the target type.
	 */
	final IntegerEditor depthEditor;
	final BooleanEditor visibleEditor;
	final StringEditor nameEditor;
	final V3DEditor positionEditor;
	/**
	 * These four editors are null unless the target implemented the matching interface at
	 * construction, so any new access must check for null or repeat the same instanceof test.
	 */
	final DoubleEditor slackEditor;
	final DoubleEditor frictionEditor;
	final EnumEditor<Obstruction> obstructionEditor;
	final EnumEditor<MotionAxis> motionAxisEditor;
	
	/**
	 * Creates a new {@link PlaceableEditor} to edit the given {@link Placeable}
	 */
	public PlaceableEditor(Placeable target) {
		super(target);
		
		setLayout(new VerticalLayout(5,3,1));
		
		add(new JLabel("Edit pivot object's name and location[G]"));
		
		add(new JLabel("Class: " + target.getClass().getSimpleName() + ", id: " + target.getID()));
		
		nameEditor = new StringEditor(target.getName(), null);
		nameEditor.addActionListener(this);
		nameEditor.setToolTipText("The object's name. Used to access the object from python scripts.");
		
		add(nameEditor);
		
		positionEditor = new V3DEditor(target.getPosition(), false, true, null);
		positionEditor.addActionListener(this);
		positionEditor.setToolTipText("The object's location in world space.");
		
		add(positionEditor);
		
		// Each optional row follows one pattern: the tooltip goes on both the label and the editor
		// so hovering either shows it, and the two sit side by side in a horizontal BoxLayout
		// panel.
		if(target instanceof MovableTerrain) {
			String tip = "For movable terrain, specify on what axes the terrain may move.";
			motionAxisEditor = new EnumEditor<MotionAxis>(
					((MovableTerrain)target).getMotionAxis()
				);
			motionAxisEditor.addActionListener(this);
			motionAxisEditor.setToolTipText(tip);
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			JLabel l = new JLabel("Motion Axes");
			l.setToolTipText(tip);
			p.add(l);
			p.add(motionAxisEditor);
			add(p);
		} else motionAxisEditor = null;
		
		if(target instanceof UnobstructiveTerrain) {
			String tip = "Specify whether the terrain object will not affect the camera position.";
			obstructionEditor = new EnumEditor<Obstruction>(
					((UnobstructiveTerrain)target).getObstruction()
				);
			obstructionEditor.addActionListener(this);
			obstructionEditor.setToolTipText(tip);
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			JLabel l = new JLabel("Unobstructive");
			l.setToolTipText(tip);
			p.add(l);
			p.add(obstructionEditor);
			add(p);
		} else obstructionEditor = null;
		
		if(target instanceof FrictionTerrain) {
			String tip = "Specify the surface friction of the terrain object.";
			frictionEditor = new DoubleEditor(
					((FrictionTerrain)target).getFriction(), 
					1
				);
			frictionEditor.addActionListener(this);
			frictionEditor.setToolTipText(tip);
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			JLabel l = new JLabel("Friction");
			l.setToolTipText(tip);
			p.add(l);
			p.add(frictionEditor);
			add(p);
		} else frictionEditor = null;
		
		if(target instanceof SlackedCaveLinkable) {
			String tip = "For cave linkables, specify how far outside the shape an object " + 
				"must be to be excluded from the section.";
			slackEditor = new DoubleEditor(
					((SlackedCaveLinkable)target).getSlack(), 
					1
				);
			slackEditor.addActionListener(this);
			slackEditor.setToolTipText(tip);
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			JLabel l = new JLabel("Slack");
			l.setToolTipText(tip);
			p.add(l);
			p.add(slackEditor);
			add(p);
		} else slackEditor = null;
			
		String tip = "The evalutation order. Objects with higher depth are drawn to the screen first.";
		depthEditor = new IntegerEditor(target.getDepth());
		depthEditor.addActionListener(this);
		depthEditor.setToolTipText(tip);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		JLabel l = new JLabel("Depth");
		// A target that is not DepthPlaceable still shows its depth, but greyed out;
		// setSubcomponentsEnabled keeps this by combining its flag with the same instanceof test.
		if(!(target instanceof DepthPlaceable)) {
			depthEditor.setEnabled(false);
			l.setEnabled(false);
		}
		l.setToolTipText(tip);
		p.add(l);
		p.add(depthEditor);
		add(p);
		
		String tip1 = "Whether the object is visible";
		visibleEditor = new BooleanEditor(target.isVisible());
		visibleEditor.addActionListener(this);
		visibleEditor.setToolTipText(tip1);
		
		// The panel and label variables are reused for the visibility row; the depth row was
		// already added, so reassigning them does not affect it.
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		l = new JLabel("Visible");
		if(!(target instanceof Hideable)) {
			visibleEditor.setEnabled(false);
			l.setEnabled(false);
		}
		l.setToolTipText(tip1);
		p.add(l);
		p.add(visibleEditor);
		add(p);
	}

	@Override
	public void parametersChanged(byte mask) {
		// 0x01: position changed, 0x40: metadata changed
		if((mask & 1) != 0) positionEditor.setValue(target.getPosition());
		// Metadata refresh reads only the properties the target supports, matching which optional
		// editors were created, so no null editor is touched; for example a mask of 0x41 refreshes
		// the position and all supported metadata fields in one call.
		if((mask & 0x40) != 0) {
			nameEditor.setValue(target.getName());
			if(target instanceof MovableTerrain) 
				motionAxisEditor.setValue(((MovableTerrain)target).getMotionAxis());
			if(target instanceof UnobstructiveTerrain) 
				obstructionEditor.setValue(((UnobstructiveTerrain)target).getObstruction());
			if(target instanceof FrictionTerrain)
				frictionEditor.setValue(((FrictionTerrain)target).getFriction());
			if(target instanceof SlackedCaveLinkable)
				slackEditor.setValue(((SlackedCaveLinkable)target).getSlack());
			if(target instanceof DepthPlaceable)
				depthEditor.setValue(((DepthPlaceable)target).getDepth());
			if(target instanceof Hideable) {
				visibleEditor.setValue(((Hideable)target).isVisible());
			}
		}
	}
	
	/**
	 * The changed control is found by comparing the event source by reference against each editor
	 * field.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if(o == positionEditor) {
			// The change is not made here on the Swing event thread but queued on WorldEditor; the
			// editor's value is read inside run, when the runnable executes, not when the event
			// fired.
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					// Bracketing the change with startTransformation and endCurrentTransformation
					// lets WorldEditor handle it as one transformation of the named kind;
					// TRANSLATION here, METADATA for every other property.
					WorldEditor.me.startTransformation(Trans.TRANSLATION);
					target.getPosition().set(positionEditor.getValue());
					WorldEditor.me.endCurrentTransformation(false);
				}});
		} else if(o == nameEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					WorldEditor.me.startTransformation(Trans.METADATA);
					target.setName(null); //Free up the name
					// The typed text passes through getUniqueName before it is stored, so the
					// object's name can end up different from what the user entered.
					target.setName(
							WorldEditor.me.getUniqueName(target, nameEditor.getValue())
						);
					WorldEditor.me.endCurrentTransformation(false);
				}});
		} else if(o == motionAxisEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					WorldEditor.me.startTransformation(Trans.METADATA);
					// Unlike position and name, which change only this editor's target, property
					// edits go to every selected object that supports the property, so one change
					// in the field sets the whole selection; selected objects without the
					// interface are skipped.
					for(Placeable p : WorldEditor.me.getSelectedObjects())
						if(p instanceof MovableTerrain)
							((MovableTerrain)p).setMotionAxis(motionAxisEditor.getValue());
					WorldEditor.me.endCurrentTransformation(false);
				}
			});
		} else if(o == obstructionEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					WorldEditor.me.startTransformation(Trans.METADATA);
					for(Placeable p : WorldEditor.me.getSelectedObjects())
						if(p instanceof UnobstructiveTerrain)
							((UnobstructiveTerrain)p).setObstruction(obstructionEditor.getValue());
					WorldEditor.me.endCurrentTransformation(false);
				}
			});
		} else if(o == frictionEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					WorldEditor.me.startTransformation(Trans.METADATA);
					for(Placeable p : WorldEditor.me.getSelectedObjects())
						if(p instanceof FrictionTerrain)
							((FrictionTerrain)p).setFriction(frictionEditor.getValue());
					WorldEditor.me.endCurrentTransformation(false);
				}
			});
		} else if(o == slackEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					WorldEditor.me.startTransformation(Trans.METADATA);
					for(Placeable p : WorldEditor.me.getSelectedObjects())
						if(p instanceof SlackedCaveLinkable)
							((SlackedCaveLinkable)p).setSlack(slackEditor.getValue());
					WorldEditor.me.endCurrentTransformation(false);
				}
			});
		} else if(o == depthEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					WorldEditor.me.startTransformation(Trans.METADATA);
					for(Placeable p : WorldEditor.me.getSelectedObjects())
						if(p instanceof DepthPlaceable)
							((DepthPlaceable)p).setDepth(depthEditor.getValue());
					WorldEditor.me.endCurrentTransformation(false);
				}
			});
		} else if(o == visibleEditor) {
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					WorldEditor.me.startTransformation(Trans.METADATA);
					for(Placeable p : WorldEditor.me.getSelectedObjects())
						if(p instanceof Hideable)
							((Hideable)p).setVisible(visibleEditor.getValue());
					WorldEditor.me.endCurrentTransformation(false);
				}
			});
		}
	}
	
	/**
	 * Null checks skip rows that were never created, and depth and visibility stay disabled for
	 * unsupported targets even when en is true.
	 */
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		positionEditor.setEnabled(en);
		nameEditor.setEnabled(en);
		if(motionAxisEditor != null) motionAxisEditor.setEnabled(en);
		if(obstructionEditor != null) obstructionEditor.setEnabled(en);
		if(frictionEditor != null) frictionEditor.setEnabled(en);
		if(slackEditor != null) slackEditor.setEnabled(en);
		depthEditor.setEnabled(en && target instanceof DepthPlaceable);
		visibleEditor.setEnabled(en && target instanceof Hideable);
	}
	
}
