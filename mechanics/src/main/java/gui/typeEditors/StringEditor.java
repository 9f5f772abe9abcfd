package gui.typeEditors;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

import mechanics.SP;

/**
 * Edits a text in a field; Enter or leaving the field submits it. With an SP whose Locked value is
 * set, the text is that value and can't be edited.
 */
public class StringEditor extends TypeEditor<String> implements ActionListener {
	private static final long serialVersionUID = 1L;

	final JTextField field;
	private String value;

	public StringEditor(String value, SP sp) {
		setLayout(new BorderLayout());
		field = new JTextField(16);
		// A locked value replaces the given one, and the field becomes read-only.
		if (sp != null && sp.getLockedValue() != null) {
			value = sp.getLockedValue();
			field.setEditable(false);
		}
		setValue(value);
		field.addActionListener(this);
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Losing focus submits like Enter; null is passed because actionPerformed never
				// reads the event.
				actionPerformed(null);
			}
		});
		add(field);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
		// A null value shows as an empty field.
		field.setText(value == null ? "" : value);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Fires only when the text differs, so Enter followed by leaving the field fires once. A
		// null value differs from any text, so the first submit turns it into the field's text.
		if (!field.getText().equals(value)) {
			value = field.getText();
			fireActionEvents();
		}
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		field.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		field.setEnabled(en);
	}
}
