package gui.typeEditors;

import javax.swing.SpinnerNumberModel;

/** Edits a double; the arrows step it by step. */
public class DoubleEditor extends SpinnerEditor<Double> {
	private static final long serialVersionUID = 1L;

	public DoubleEditor(double value, double step) {
		// The bounds cover every finite double, so the only clamping is at the ends of the double
		// range; step is the change per arrow click.
		super(new SpinnerNumberModel(value, -Double.MAX_VALUE, Double.MAX_VALUE, step));
	}

	@Override
	Double convert(Number n) {
		// The model may hold any Number, so it is widened here.
		return n.doubleValue();
	}
}
