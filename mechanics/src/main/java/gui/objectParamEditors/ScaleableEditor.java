/*
 * Shows three scale fields, an auto-apply toggle and Apply and Reset buttons for a Scaleable. The
 * fields hold values that may not be applied yet: applyValues queues a SCALE transformation on
 * WorldEditor.me that writes them to the target, and resetFields copies the target's current scale
 * back into them. With auto-apply on, a mode kept in WorldEditor's settings, each field edit is
 * applied at once and both buttons are disabled; with it off, edits wait for Apply and Reset
 * discards them.
 */
package gui.objectParamEditors;

import game.WorldEditor;
import game.WorldEditor.Trans;

import gui.typeEditors.DoubleEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

import mechanics.editor.Scaleable;

/**
 * Editor for scalable objects
 * 
 * @see Scaleable
 */
public class ScaleableEditor extends ObjectParamEditor<Scaleable> implements ActionListener {
	private static final long serialVersionUID = -3331004894340079994L;
	
	final DoubleEditor xScaleEditor;
	final DoubleEditor yScaleEditor;
	final DoubleEditor zScaleEditor;
	final JButton applyButton;
	final JButton resetButton;
	final JToggleButton autoApplyButton;
	
	private boolean isSettingValue = false;
	
	/**
	 * Creates a new ScaleableEditor to edit the given Scaleable
	 */
	public ScaleableEditor(Scaleable target) {
		super(target);
		
		//Add the components
		
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 0;
		// The title spans all three columns; gridwidth goes back to 1 so each following cell takes
		// one column.
		c.gridwidth = 3;
		add(new JLabel("Edit pivot object's scale[S]"), c);
		c.gridwidth = 1;
		c.gridy++;
		
		c.gridx = 0;
		xScaleEditor = new DoubleEditor(target.getXScale(), 1);
		xScaleEditor.addActionListener(this);
		add(xScaleEditor, c);
		c.gridx++;
		yScaleEditor = new DoubleEditor(target.getYScale(), 1);
		yScaleEditor.addActionListener(this);
		add(yScaleEditor, c);
		c.gridx++;
		zScaleEditor = new DoubleEditor(target.getZScale(), 1);
		zScaleEditor.addActionListener(this);
		add(zScaleEditor, c);
		c.gridy++;
		
		c.gridx = 0;
		// The toggle starts from the shared autoApplyScale setting, which actionPerformed updates,
		// so a new editor opens in the mode last chosen.
		autoApplyButton = new JToggleButton("Auto-apply", 
				WorldEditor.me.getSettings().autoApplyScale.get());
		autoApplyButton.addActionListener(this);
		add(autoApplyButton, c);
		c.gridx++;
		applyButton = new JButton("Apply values");
		applyButton.setEnabled(!autoApplyButton.isSelected());	//These two are also determined by the state 
			//of autoApplyButton, which is in turn determined by WorldEditor's settings
		applyButton.addActionListener(this);
		add(applyButton, c);
		c.gridx++;
		resetButton = new JButton("Reset fields");
		resetButton.setEnabled(!autoApplyButton.isSelected());
		resetButton.addActionListener(this);
		add(resetButton, c);
		
		c.gridx = 0;
		c.gridy++;
		c.weighty = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		// The filler in the last row is the only cell with weighty 1, so it absorbs extra height
		// and keeps the rows above packed at the top.
		Dimension d = new Dimension(1, 1);
		add(new Box.Filler(d, d, d), c);
	}
	

	/**
	 * A scale notification, bit 0x02 of the mask, overwrites the fields with the target's values,
	 * so edits not yet applied are lost.
	 */
	@Override
	public void parametersChanged(byte mask) {
		// 0x02: scale changed
		if((mask & 2) != 0 && !isSettingValue) resetFields();
	}
	
	/* Pushes the values inside the target scalable to the editor fields
	 * @see #applyValues()
	 */
	private void resetFields() {
		xScaleEditor.setValue(Double.valueOf(target.getXScale()));
		yScaleEditor.setValue(Double.valueOf(target.getYScale()));
		zScaleEditor.setValue(Double.valueOf(target.getZScale()));
	}
	
	/* Pushes the values inside the editor fields to the target scalable
	 */
	private void applyValues() {
		WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					WorldEditor.me.startTransformation(Trans.SCALE);
					// The field values are doubles narrowed to float for setScale, so for example
					// 0.1 is stored as the nearest float.
					target.setScale((float)xScaleEditor.getValue().doubleValue(), (float)yScaleEditor.getValue().doubleValue(), 
							(float)zScaleEditor.getValue().doubleValue());
					WorldEditor.me.endCurrentTransformation(false);
				}
			});
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		// Field edits are applied immediately only in auto-apply mode; otherwise they wait for the
		// Apply button.
		if(o == xScaleEditor || o == yScaleEditor || o == zScaleEditor) {
			if(autoApplyButton.isSelected()) applyValues();
		} else if(o == applyButton) applyValues();
		else if(o == resetButton) resetFields();
		else if(o == autoApplyButton) {
			WorldEditor.me.getSettings().autoApplyScale.set(autoApplyButton.isSelected());
			// Turning auto-apply on applies any pending field values at once, so the target
			// matches the fields before Apply and Reset are disabled.
			if(autoApplyButton.isSelected()) applyValues();
			applyButton.setEnabled(!autoApplyButton.isSelected());
			resetButton.setEnabled(!autoApplyButton.isSelected());
		}
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		xScaleEditor.setEnabled(en);
		yScaleEditor.setEnabled(en);
		zScaleEditor.setEnabled(en);
		autoApplyButton.setEnabled(en);
		// Apply and Reset follow both the panel's enabled flag and the toggle, the same rule the
		// constructor and actionPerformed use.
		resetButton.setEnabled(en && !autoApplyButton.isSelected());
		applyButton.setEnabled(en && !autoApplyButton.isSelected());
	}
	
}
