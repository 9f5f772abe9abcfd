package gui.typeEditors;

/** Chooses one constant of an enum. */
public class EnumEditor<E extends Enum<E>> extends ChoiceEditor<E> {
	private static final long serialVersionUID = 1L;

	public EnumEditor(E value) {
		// The value must be non-null, because it supplies the list of choices. getDeclaringClass
		// also works for constants with their own bodies.
		super(value, value.getDeclaringClass().getEnumConstants(), false);
	}
}
