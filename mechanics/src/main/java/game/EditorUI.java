/*
 * Swing window that drives a WorldEditor. Changes to the world are wrapped in
 * editor.enqueueRunnable, and changes to the window go through SwingUtilities.invokeLater.
 * objectsChanged refills the name list and then calls showEditors. A selection in the list goes
 * back to the editor through selectionChanged. showEditors tears down and rebuilds the editors of
 * the first selected object; their edits enqueue replace or setParameterValue. The buttons are
 * handled in actionPerformed.
 */
package game;

import game.esoteric.PythonScript;

import gui.VerticalLayout;
import gui.objectParamEditors.ModelExchangeableEditor;
import gui.objectParamEditors.ObjectParamEditor;
import gui.objectParamEditors.PlaceableEditor;
import gui.objectParamEditors.ScaleableEditor;
import gui.typeEditors.BooleanEditor;
import gui.typeEditors.DoubleEditor;
import gui.typeEditors.EnumEditor;
import gui.typeEditors.IntegerEditor;
import gui.typeEditors.PythonEditor;
import gui.typeEditors.StringEditor;
import gui.typeEditors.TypeEditor;
import gui.typeEditors.V3DEditor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import main.ClassFinder;

import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Triplet;
import util.V3D;

/**
 * The world editor's window: the catalogue of placeable classes (those in package game with a
 * public constructor taking the position first and @PN parameters after it) with Place, the list
 * of placed objects (selecting some selects them in the editor), Link (the first selected to the
 * others), Delete, Save Map and Hide ground, and the editors of the first selected object: its name and place,
 * its scale, its models, its named parameters and its constructor parameters (changing one makes the object anew).
 */
public class EditorUI implements ActionListener {
	private final WorldEditor editor;
	private final JFrame frame = new JFrame("World Editor");
	/**
	 * Holds constructors rather than classes, because Place needs the exact parameter list to fill
	 * in.
	 */
	final JComboBox<Constructor<?>> catalogue = new JComboBox<Constructor<?>>();
	final DefaultListModel<String> names = new DefaultListModel<String>();
	final JList<String> list = new JList<String>(names);
	final JButton place = new JButton("Place"), link = new JButton("Link"), delete = new JButton("Delete"), save = new JButton("Save Map");
	final JCheckBox hideSurface = new JCheckBox("Hide ground");
	private final JPanel params = new JPanel(new VerticalLayout(5, 3, 1));
	/**
	 * Current object-level editors; showEditors destroys them before building new ones.
	 */
	private final ArrayList<ObjectParamEditor<?>> panels = new ArrayList<ObjectParamEditor<?>>();
	/** The parameter editors shown below the panels. */
	private final ArrayList<TypeEditor<?>> editors = new ArrayList<TypeEditor<?>>();
	/**
	 * True while objectsChanged refills the list, so the selection events this causes are not sent
	 * back to the editor.
	 */
	private boolean updatingList = false;

	EditorUI(WorldEditor editor) {
		this.editor = editor;
		// Takes every public constructor of a non-abstract class whose first parameter is a V3D; a
		// class with several such constructors appears once for each.
		for (Class<?> c : ClassFinder.getSubclassesIn("game", true, true, Placeable.class))
			for (Constructor<?> k : c.getConstructors())
				if (!Modifier.isAbstract(c.getModifiers()) && k.getParameterTypes().length > 0 && k.getParameterTypes()[0] == V3D.class)
					catalogue.addItem(k);
		catalogue.setRenderer(new javax.swing.DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
				// Shows the declaring class's simple name, so constructors of one class look alike
				// in the box.
				return super.getListCellRendererComponent(l, v == null ? "" : ((Constructor<?>) v).getDeclaringClass().getSimpleName(), i, s, f);
			}
		});
		JPanel top = new JPanel(new BorderLayout());
		top.add(catalogue, BorderLayout.CENTER);
		top.add(place, BorderLayout.EAST);
		JPanel buttons = new JPanel(new GridLayout(1, 4));
		// Place gets the listener too, but it is laid out beside the catalogue; the one-row grid
		// holds Link, Delete, Save Map and the checkbox.
		for (JButton b : new JButton[] { place, link, delete, save })
			b.addActionListener(this);
		buttons.add(link);
		buttons.add(delete);
		buttons.add(save);
		// Writes the setting straight from the Swing thread, without going through the editor's
		// queue.
		hideSurface.addActionListener(e -> editor.getSettings().surfaceHidden.set(hideSurface.isSelected()));
		buttons.add(hideSurface);
		JPanel left = new JPanel(new BorderLayout());
		left.add(top, BorderLayout.NORTH);
		left.add(new JScrollPane(list), BorderLayout.CENTER);
		left.add(buttons, BorderLayout.SOUTH);
		list.addListSelectionListener(e -> selectionChanged());
		JPanel content = new JPanel(new GridLayout(2, 1));
		content.add(left);
		content.add(new JScrollPane(params));
		frame.setContentPane(content);
		// The close button does nothing, so the window stays open as long as the editor runs.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setSize(420, 720);
		// Sits against the right edge of the screen, at the top.
		frame.setLocation(java.awt.Toolkit.getDefaultToolkit().getScreenSize().width - 420, 0);
		frame.setVisible(true);
	}

	public JFrame getFrame() {
		return frame;
	}

	/** Shows the placed objects' names again, keeping the selection; call on any thread. */
	void objectsChanged() {
		// Reads the editor's objects on the calling thread; only the finished name list and
		// selected positions are handed to Swing.
		final ArrayList<String> n = new ArrayList<String>();
		final ArrayList<Integer> sel = new ArrayList<Integer>();
		for (Triplet<Placeable, Constructor<?>, Object[]> t : editor.getSelectableObjects()) {
			// sel holds positions in getSelectableObjects' order, which become list indices.
			if (editor.getSelectedObjects().contains(t.a))
				sel.add(n.size());
			n.add(t.a.getName() + " (" + t.a.getClass().getSimpleName() + ")");
		}
		SwingUtilities.invokeLater(() -> {
			updatingList = true;
			names.clear();
			for (String s : n)
				names.addElement(s);
			int[] indices = new int[sel.size()];
			for (int i = 0; i < indices.length; i++)
				indices[i] = sel.get(i);
			list.setSelectedIndices(indices);
			updatingList = false;
			// Rebuilds the editors because the selection may now point to another object.
			showEditors();
		});
	}

	/** Tells the editors of the selected object what changed; call on any thread. */
	void parametersChanged(final byte mask) {
		SwingUtilities.invokeLater(() -> {
			for (ObjectParamEditor<?> p : panels)
				p.parametersChanged(mask);
			// A metadata change, such as a new name, also needs the name list redrawn.
			if ((mask & Placeable.CHANGE_METADATA) != 0)
				objectsChanged();
		});
	}

	private void selectionChanged() {
		if (updatingList)
			return;
		// Indices are read on the Swing thread; list index i is taken as editor.objects() index i
		// when the runnable runs.
		final int[] indices = list.getSelectedIndices();
		editor.enqueueRunnable(() -> {
			editor.getSelectedObjects().clear();
			// An index past the end of objects() is skipped, since the objects may have changed
			// before the queue ran.
			for (int i : indices)
				if (i < editor.objects().size())
					editor.getSelectedObjects().add(editor.objects().get(i).a);
			SwingUtilities.invokeLater(this::showEditors);
		});
	}

	/** Builds the editors of the first selected object. */
	private void showEditors() {
		// Old editors are destroyed and both lists cleared before params is emptied, so no earlier
		// editor keeps listening.
		for (ObjectParamEditor<?> p : panels)
			p.destroy();
		panels.clear();
		for (TypeEditor<?> te : editors)
			te.destroy();
		editors.clear();
		params.removeAll();
		// Only the first selected object gets editors; find may still give null, which leaves the
		// panel empty.
		Triplet<Placeable, Constructor<?>, Object[]> t = editor.getSelectedObjects().isEmpty() ? null : editor.find(editor.getSelectedObjects().get(0));
		if (t != null) {
			panels.add(new PlaceableEditor(t.a));
			if (t.a instanceof Scaleable)
				panels.add(new ScaleableEditor((Scaleable) t.a));
			if (t.a instanceof ModelExchangeable) {
				// The model choices are the .obj files in res/models; list gives null when the
				// folder is missing, so an empty array is passed instead.
				String[] models = new File("res/models").list((d, n) -> n.endsWith(".obj"));
				panels.add(new ModelExchangeableEditor((ModelExchangeable) t.a, models == null ? new String[0] : models));
			}
			for (ObjectParamEditor<?> p : panels)
				params.add(p);
			if (t.a instanceof Customizable)
				customParameterEditors((Customizable) t.a);
			final Object[] args = t.c;
			final Placeable target = t.a;
			// This local array is separate from the editors field, though parameterEditors adds
			// each editor to that field as well; slot 0, the position, stays null.
			TypeEditor<?>[] editors = parameterEditors(t.b, args, t.a);
			for (int i = 1; i < editors.length; i++) {
				final int index = i;
				final TypeEditor<?> te = editors[i];
				// DoubleEditor yields a Double, so a float parameter is narrowed to match the
				// constructor: 0.5 becomes 0.5f.
				final boolean isFloat = t.b.getParameterTypes()[i] == float.class;
				te.addActionListener(e -> {
					final Object v = isFloat ? (Object) ((Double) te.getValue()).floatValue() : te.getValue();
					// The replacement runs on the editor's queue with the parameter index and its
					// new value.
					editor.enqueueRunnable(() -> editor.replace(target, index, v));
				});
			}
		}
		// Needed after removeAll and the adds, or the panel keeps its old layout.
		params.revalidate();
		params.repaint();
	}

	/** Adds an editor with its label to params for each parameter after the position. */
	private TypeEditor<?>[] parameterEditors(Constructor<?> k, Object[] args, Placeable target) {
		Class<?>[] types = k.getParameterTypes();
		TypeEditor<?>[] editors = new TypeEditor<?>[types.length];
		for (int i = 1; i < types.length; i++) {
			// The label is the annotated parameter name when SP finds one, otherwise the type's
			// simple name.
			SP sp = new SP(k.getParameterAnnotations()[i]);
			editors[i] = editorFor(types[i], args[i], sp, target);
			this.editors.add(editors[i]);
			params.add(new JLabel(sp.getParameterName() == null ? types[i].getSimpleName() : sp.getParameterName()));
			params.add(editors[i]);
		}
		return editors;
	}

	/** An editor for a value v of type c. */
	private static TypeEditor<?> editorFor(Class<?> c, Object v, SP sp, Placeable target) {
		// The checks run in order; float types share DoubleEditor, and enums are tested before the
		// Python marker. A null value starts at false, 0, 0.0 or a new V3D.
		if (c == boolean.class || c == Boolean.class)
			return new BooleanEditor(v != null && (Boolean) v);
		else if (c == int.class || c == Integer.class)
			return new IntegerEditor(v == null ? 0 : (Integer) v);
		else if (c == double.class || c == Double.class || c == float.class || c == Float.class)
			return new DoubleEditor(v == null ? 0 : ((Number) v).doubleValue(), 1);
		else if (c == V3D.class)
			return new V3DEditor(v == null ? new V3D() : (V3D) v, false, true, sp);
		else if (c.isEnum())
			return enumEditor(c, v);
		else if (sp.contains(SP.Python.class))
			return new PythonEditor(target instanceof PythonScript ? (PythonScript) target : null, v == null ? "" : (String) v);
		else
			return new StringEditor((String) v, sp);
	}

	/** Adds an editor with its label to params for each named parameter of c; a change is applied to c. */
	private void customParameterEditors(final Customizable c) {
		for (final Enum<?> name : c.getParameterNames()) {
			Object v = c.getParameterValue(name);
			// An enum value uses getDeclaringClass, so a constant with its own body still maps to
			// its enum type.
			final TypeEditor<?> te = editorFor(v instanceof Enum ? ((Enum<?>) v).getDeclaringClass() : v.getClass(), v, SP.EMPTY, c);
			// A parameter the object says is disabled is still shown, but greyed out.
			te.setEnabled(c.isParameterEnabled(name));
			editors.add(te);
			params.add(new JLabel(name.toString()));
			params.add(te);
			te.addActionListener(e -> {
				final Object value = te.getValue();
				editor.enqueueRunnable(() -> {
					try {
						c.setParameterValue(name, value);
					} catch (Operation.OperationFailedException ex) {
						// A failed set is reported in a dialog on the Swing thread, and the steps
						// below still run.
						SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, ex.getMessage()));
					}
					c.transformationChanged(Placeable.CHANGE_CUSTOM_PARAMETER);
					// The rebuild reads getParameterValue again, so the editors show what the
					// object really holds after either outcome.
					SwingUtilities.invokeLater(this::showEditors);
				});
			});
		}
	}

	/** The value a new object's parameter of that type starts with, until it is edited. */
	private static Object defaultValue(Class<?> c) {
		// Covers only primitives, String, V3D and enums; boxed and other types start as null,
		// which editorFor then shows with its own defaults.
		if (c == boolean.class)
			return false;
		if (c == int.class)
			return 0;
		if (c == double.class)
			return 0.0;
		if (c == float.class)
			return 0f;
		if (c == String.class)
			return "";
		if (c == V3D.class)
			return new V3D();
		return c.isEnum() ? c.getEnumConstants()[0] : null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static TypeEditor<?> enumEditor(Class<?> c, Object v) {
		// Raw cast, because EnumEditor's type parameter cannot be named from a Class<?>; a null
		// value starts at the first constant.
		return new EnumEditor((Enum) (v == null ? c.getEnumConstants()[0] : v));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == place && catalogue.getSelectedItem() != null) {
			final Constructor<?> k = (Constructor<?>) catalogue.getSelectedItem();
			// Slot 0 is filled on the editor's queue, where the camera is read.
			final Object[] args = new Object[k.getParameterTypes().length];
			for (int i = 1; i < args.length; i++)
				args[i] = defaultValue(k.getParameterTypes()[i]);
			editor.enqueueRunnable(() -> {
				// Goes forward from the camera by its distance. With yaw 0, pitch 0.4 and distance
				// 512, the camera sits about 471.6 behind the target in x, so the point lands
				// about 40 past it.
				args[0] = Camera.me.pos.clone().add(Camera.me.forward(), Camera.me.distance);
				// Raises the point to z 1e6 and takes the ground under it, or 0 when getGround
				// gives null.
				Double ground = game.environment.World.me.getGround(((V3D) args[0]).z(1e6));
				((V3D) args[0]).z(ground == null ? 0 : ground);
				// create may fail with null; the selection then stays as it was, but the list is
				// still refreshed.
				Placeable p = editor.create(k, args);
				if (p != null) {
					editor.getSelectedObjects().clear();
					editor.getSelectedObjects().add(p);
				}
				objectsChanged();
			});
		} else if (e.getSource() == link)
			editor.enqueueRunnable(() -> {
				// The first selected object is the source of every link; with fewer than two
				// selected, nothing happens.
				ArrayList<Placeable> s = editor.getSelectedObjects();
				for (int i = 1; i < s.size(); i++)
					try {
						((Linkable) s.get(0)).addLink((Linkable) s.get(i));
						// Each failed link, such as one with an object that isn't Linkable, gets
						// its own dialog, and the loop goes on to the next.
						s.get(0).transformationChanged(Placeable.CHANGE_LINKED_OBJECTS);
					} catch (IllegalArgumentException | ClassCastException ex) {
						SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, "Can't link: " + ex.getMessage()));
					}
			});
		else if (e.getSource() == delete)
			editor.enqueueRunnable(() -> {
				for (Placeable p : editor.getSelectedObjects())
					editor.delete(p);
				// The selection is cleared after deleting, so it never holds deleted objects.
				editor.getSelectedObjects().clear();
				objectsChanged();
			});
		else if (e.getSource() == save)
			editor.enqueueRunnable(() -> WorldEditor.saveMap(game.environment.World.me.getCurrentMapData().name));
	}
}
