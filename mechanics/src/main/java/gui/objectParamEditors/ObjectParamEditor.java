package gui.objectParamEditors;

import javax.swing.JPanel;

/**
 * An abstract superclass for all editors that can be placed in the object panel
 * and used to modify properties of objects
 *
 * @param <T> The type of object this editor can edit
 */
public abstract class ObjectParamEditor<T> extends JPanel {
    private static final long serialVersionUID = -1454825942559090900L;

    protected T target;

    public ObjectParamEditor(T target) {
        this.target = target;
    }

    /**
     * Must be called if a parameter changes that is relevant for this editor
     * @param mask The mask describing which parameter has changed
     */
    public abstract void parametersChanged(byte mask);

    /**
     * Set this component's on/off state and set the subcomponents on/off state as well
     * @param en Whether the subcomponents shall be enabled
     */
    @Override
    public void setEnabled(boolean en) {
        // Subclasses enable their child components through setSubcomponentsEnabled, because
        // enabling a JPanel does not cascade to its children.
        super.setEnabled(en);
        setSubcomponentsEnabled(en);
    }

    /**
     * Called with the same flag whenever setEnabled is called.
     */
    protected abstract void setSubcomponentsEnabled(boolean en);

    /**
     * Does nothing here. Subclasses that need to release anything override it.
     */
    public void destroy() {

    }
}
