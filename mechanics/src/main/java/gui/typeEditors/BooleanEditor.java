/*
 * Wraps one check box that fills the editor. User toggles are passed on through fireActionEvents,
 * and the tooltip and enabled state go to the box.
 */
package gui.typeEditors;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/** Edits a boolean with a check box. */
public class BooleanEditor extends TypeEditor<Boolean> implements ActionListener {
	private static final long serialVersionUID = 1L;

	final JCheckBox box;

	public BooleanEditor(boolean value) {
		setLayout(new BorderLayout());
		box = new JCheckBox();
		box.setSelected(value);
		box.addActionListener(this);
		add(box);
	}

	@Override
	public Boolean getValue() {
		return box.isSelected();
	}

	/**
	 * JCheckBox.setSelected sends no ActionEvent, so setting the value this way does not notify
	 * listeners; the value must not be null, or unboxing throws.
	 */
	@Override
	public void setValue(Boolean value) {
		box.setSelected(value);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		fireActionEvents();
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		box.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		box.setEnabled(en);
	}
}
