package gui.typeEditors;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/** Chooses one of a fixed list of texts; with allowNull, an empty first entry stands for null. */
public class StringConstantEditor extends TypeEditor<String> implements ActionListener {
	private static final long serialVersionUID = 1L;

	final JComboBox<String> box = new JComboBox<String>();
	private boolean ignoreEvents = false;

	public StringConstantEditor(String value, String[] choices, boolean allowNull) {
		setLayout(new BorderLayout());
		if (allowNull)
			box.addItem(null);
		for (String s : choices)
			box.addItem(s);
		setValue(value);
		box.addActionListener(this);
		add(box);
	}

	@Override
	public String getValue() {
		return (String) box.getSelectedItem();
	}

	@Override
	public void setValue(String value) {
		ignoreEvents = true;
		box.setSelectedItem(value);
		ignoreEvents = false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!ignoreEvents)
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
