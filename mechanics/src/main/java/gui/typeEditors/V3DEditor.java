/*
 * Edits a vector through three DoubleEditors, one per axis, and passes each of their changes on as
 * this editor's own action event. With normalization on, the spin step drops to 0.1 and getValue
 * returns the vector scaled to length 1.
 */
package gui.typeEditors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;

import mechanics.SP;
import util.V3D;

/**
 * Edits a vector with three DoubleEditors, side by side when horizontal, else one above the other.
 * A normalized vector is scaled to length 1 when it is submitted.
 */
public class V3DEditor extends TypeEditor<V3D> implements ActionListener {
	private static final long serialVersionUID = 1L;

	final DoubleEditor x, y, z;
	final boolean normalized;

	public V3DEditor(V3D value, boolean normalized, boolean horizontal, SP sp) {
		// Normalization is on if the flag is set or if the SP holds Normalized; a null sp counts
		// as not holding it.
		this.normalized = normalized || (sp != null && sp.contains(SP.Normalized.class));
		setLayout(new BoxLayout(this, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
		double step = this.normalized ? 0.1 : 1;
		x = new DoubleEditor(value.x(), step);
		y = new DoubleEditor(value.y(), step);
		z = new DoubleEditor(value.z(), step);
		for (DoubleEditor d : new DoubleEditor[] { x, y, z }) {
			d.addActionListener(this);
			add(d);
		}
	}

	@Override
	public V3D getValue() {
		V3D v = new V3D(x.getValue(), y.getValue(), z.getValue());
		// A zero vector has no direction, so it is returned as is; (3, 0, 4), for example, becomes
		// (0.6, 0, 0.8).
		if (normalized && v.len() != 0)
			v.normalize();
		return v;
	}

	@Override
	public void setValue(V3D value) {
		x.setValue(value.x());
		y.setValue(value.y());
		z.setValue(value.z());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		fireActionEvents();
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		x.setToolTipText(text);
		y.setToolTipText(text);
		z.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		x.setEnabled(en);
		y.setEnabled(en);
		z.setEnabled(en);
	}
}
