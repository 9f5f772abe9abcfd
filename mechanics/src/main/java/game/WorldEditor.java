package game;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import game.environment.World;

import gui.objectParamEditors.ModelExchangeableEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import mechanics.MapData;
import mechanics.ObjRefreshServer;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.OwgEnum;
import util.Property;
import util.Triplet;
import util.V3D;

/**
 * The world editor (argument editorEnabled); in play, me is one with editing disabled and no
 * window, which runs queued tasks and keeps the placed objects. Its window
 * (editorUI) changes the world through enqueueRunnable, whose tasks run on the game thread before
 * each step. The placed objects are kept with the constructor and arguments they were made with,
 * which is how the map saves them.
 */
public class WorldEditor {
	/**
	 * A non-editing instance exists from the start so play needs no start() call; start() replaces
	 * it.
	 */
	public static WorldEditor me = new WorldEditor(false);

	/** What a transformation changes. */
	public static enum Trans {
		TRANSLATION(Placeable.CHANGE_POSITION), SCALE(Placeable.CHANGE_SCALE), METADATA(Placeable.CHANGE_METADATA);

		final byte mask;

		private Trans(byte mask) {
			this.mask = mask;
		}
	}

	public static class Settings {
		public final Property<Boolean> autoApplyScale = new Property<Boolean>(true);
		public final Property<Boolean> unifiedModelMTL = new Property<Boolean>(false);
		/** Whether the map's ground is hidden, to see and pick what is under it. */
		public final Property<Boolean> surfaceHidden = new Property<Boolean>(false);
	}

	public final EditorUI editorUI;
	private final Settings settings = new Settings();
	/**
	 * A concurrent queue, so any thread may add while the game thread polls.
	 */
	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * a is the object, b its constructor and c its constructor arguments. This order is the save
	 * order, and saved link indices refer to it.
	 */
	private final ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> objects = new ArrayList<Triplet<Placeable, Constructor<?>, Object[]>>();
	private final ArrayList<Placeable> selection = new ArrayList<Placeable>();
	private Trans currentTrans;
	/**
	 * Each entry is {object, position copy, name, scale array or null}; endCurrentTransformation
	 * reads it by these indices.
	 */
	private final ArrayList<Object[]> transStart = new ArrayList<Object[]>();

	private WorldEditor(boolean editing) {
		settings.surfaceHidden.addListener(new SurfaceHiddenListener());
		editorUI = editing ? new EditorUI(this) : null;
	}

	/** Starts the editor and its window; call on the Swing thread. */
	public static void start() {
		// Objects registered with the previous instance are not carried over to the new one.
		me = new WorldEditor(true);
		new ObjRefreshServer().start();
		// Queued so the episode loads on the game thread at the first step.
		me.enqueueRunnable(new Runnable() {
			public void run() {
				try {
					Root.startEpisode(Root.FIRST_EPISODE);
				} catch (IOException e) {
					System.err.println("Warning: Could not load the first episode: " + e);
				}
			}
		});
	}

	public boolean isEditingEnabled() {
		return editorUI != null;
	}

	public void repaintUI() {
		// Only for an editing instance, because editorUI is null otherwise.
		editorUI.getFrame().repaint();
	}

	public Settings getSettings() {
		return settings;
	}

	/** Runs r on the game thread before the next step. */
	public void enqueueRunnable(Runnable r) {
		tasks.add(r);
	}

	/** Runs the queued tasks; the Scene calls it each step. */
	public void step() {
		Runnable r;
		// A task enqueued by a running task also runs within this same call.
		while ((r = tasks.poll()) != null)
			r.run();
	}

	/** Reloads the model file of that name in every object that shows it; safe from any thread. */
	public void enqueueObjRefresh(final String modelName) {
		enqueueRunnable(new Runnable() {
			public void run() {
				// Runs as a task because objects is a plain list that the game thread uses.
				for (Triplet<Placeable, Constructor<?>, Object[]> t : objects)
					if (t.a instanceof ModelExchangeable)
						for (int i = 0; i < ((ModelExchangeable) t.a).getNumModelSlots(); i++)
							if (modelName.equals(((ModelExchangeable) t.a).getModelName(i)))
								ModelExchangeableEditor.forceModelReload((ModelExchangeable) t.a, i);
			}
		});
	}

	/** The placed objects, each with the constructor and arguments it was made with. */
	public Iterable<Triplet<Placeable, Constructor<?>, Object[]>> getSelectableObjects() {
		return objects;
	}

	public ArrayList<Placeable> getSelectedObjects() {
		return selection;
	}

	/** Takes an object made in the world into the editor's list, with a name no other has. */
	public void register(Placeable p, Constructor<?> c, Object[] args) {
		// Only a null or empty name is replaced; a non-empty duplicate is kept.
		if (p.getName() == null || p.getName().isEmpty())
			p.setName(getUniqueName(p, p.getDefaultName()));
		objects.add(new Triplet<Placeable, Constructor<?>, Object[]>(p, c, args));
	}

	/** name, or when another object has it (or it is empty), name followed by the lowest free number. */
	public String getUniqueName(Placeable p, String name) {
		if (name == null || name.isEmpty())
			name = p.getDefaultName();
		String base = name;
		// The suffix goes on the base name: with "Rock" and "Rock2" taken, the result is "Rock3".
		// Numbering starts at 2.
		for (int n = 2; isNameTaken(p, name); n++)
			name = base + n;
		return name;
	}

	private boolean isNameTaken(Placeable p, String name) {
		for (Triplet<Placeable, Constructor<?>, Object[]> t : objects)
			if (t.a != p && name.equals(t.a.getName()))
				return true;
		return false;
	}

	/** Notes how the selected objects are before a change, so that a cancelled one can be undone. */
	public void startTransformation(Trans trans) {
		// Any earlier unfinished transformation's start state is dropped.
		currentTrans = trans;
		transStart.clear();
		for (Placeable p : selection)
			transStart.add(new Object[] { p, p.getPosition().clone(), p.getName(),
					p instanceof Scaleable ? new float[] { ((Scaleable) p).getXScale(), ((Scaleable) p).getYScale(), ((Scaleable) p).getZScale() } : null });
	}

	/** Ends the change begun by startTransformation: cancel puts the objects back as they were. */
	public void endCurrentTransformation(boolean cancel) {
		for (Object[] o : transStart) {
			Placeable p = (Placeable) o[0];
			if (cancel) {
				p.setPosition((V3D) o[1]);
				p.setName((String) o[2]);
				if (o[3] != null)
					((Scaleable) p).setScale(((float[]) o[3])[0], ((float[]) o[3])[1], ((float[]) o[3])[2]);
			}
			// Runs whether cancelled or not, so the objects always hear of the change.
			p.transformationChanged(currentTrans.mask);
		}
		// Requires an editing instance.
		editorUI.parametersChanged(currentTrans.mask);
		transStart.clear();
	}

	ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> objects() {
		return objects;
	}

	Triplet<Placeable, Constructor<?>, Object[]> find(Placeable p) {
		for (Triplet<Placeable, Constructor<?>, Object[]> t : objects)
			if (t.a == p)
				return t;
		return null;
	}

	/** Makes an object with the constructor k and takes it into the list; null when k fails. */
	Placeable create(Constructor<?> k, Object[] args) {
		try {
			// newInstance wraps a constructor's exception in InvocationTargetException, which is
			// caught below.
			Placeable p = (Placeable) k.newInstance(args);
			register(p, k, args);
			return p;
		} catch (Exception e) {
			System.err.println("Warning: Could not make a " + k.getDeclaringClass().getSimpleName() + ": " + e);
			return null;
		}
	}

	/**
	 * Makes the object anew with its constructor argument index set to value, in its place and links,
	 * with its scale, models, depth, visibility and named parameters.
	 */
	void replace(Placeable old, int index, Object value) {
		Triplet<Placeable, Constructor<?>, Object[]> t = find(old);
		// Works on a copy, so the old record's arguments stay as they were. Argument 0 is always
		// the position, here and in saveMap.
		Object[] args = t.c.clone();
		args[index] = value;
		args[0] = old.getPosition().clone();
		Placeable p = create(t.b, args);
		if (p == null)
			return;
		// create() appended p. That entry is removed and p goes where old was, keeping the order
		// that saved link indices depend on.
		objects.remove(objects.size() - 1);
		objects.set(objects.indexOf(t), new Triplet<Placeable, Constructor<?>, Object[]>(p, t.b, args));
		String name = old.getName();
		// old gives up the name before p takes it, so the two never hold it at once.
		old.setName(null);
		p.setName(name);
		if (p instanceof Scaleable)
			((Scaleable) p).setScale(((Scaleable) old).getXScale(), ((Scaleable) old).getYScale(), ((Scaleable) old).getZScale());
		if (p instanceof ModelExchangeable)
			for (int i = 0; i < ((ModelExchangeable) p).getNumModelSlots(); i++)
				((ModelExchangeable) p).setModel(i, ((ModelExchangeable) old).getModelName(i), ((ModelExchangeable) old).getMTL(i));
		if (p instanceof Placeable.DepthPlaceable)
			((Placeable.DepthPlaceable) p).setDepth(old.getDepth());
		if (p instanceof Placeable.Hideable)
			((Placeable.Hideable) p).setVisible(old.isVisible());
		if (p instanceof Customizable)
			for (Enum<?> n : ((Customizable) p).getParameterNames())
				// A named parameter that now holds the changed argument's value is the one the change sets.
				if (!Objects.equals(((Customizable) p).getParameterValue(n), value))
					try {
						((Customizable) p).setParameterValue(n, ((Customizable) old).getParameterValue(n));
					} catch (Operation.OperationFailedException e) {
						System.err.println("Warning: " + name + " did not keep its " + n + ": " + e.getMessage());
					}
		p.transformationChanged(Placeable.CHANGE_ALL_PARAMETERS);
		if (p instanceof Linkable) {
			((Linkable) p).setLinks(((Linkable) old).getLinks());
			for (Triplet<Placeable, Constructor<?>, Object[]> o : objects)
				if (o.a instanceof Linkable && Arrays.asList(((Linkable) o.a).getLinks()).contains(old)) {
					Linkable[] l = ((Linkable) o.a).getLinks().clone();
					l[Arrays.asList(l).indexOf(old)] = (Linkable) p;
					((Linkable) o.a).setLinks(l);
				}
		}
		// Destroyed only after everything has been copied from it.
		old.destroy();
		selection.replaceAll(s -> s == old ? p : s);
		editorUI.objectsChanged();
	}

	void delete(Placeable p) {
		// An unlisted p is still destroyed.
		objects.remove(find(p));
		p.destroy();
	}

	/**
	 * Writes the placed objects of the map of that name into its objects file, each as its
	 * constructor and arguments, name, scale, links, models, named parameters, depth and visibility.
	 */
	public static void saveMap(String mapName) {
		ArrayList<Object[]> records = new ArrayList<Object[]>();
		for (Triplet<Placeable, Constructor<?>, Object[]> t : me.objects) {
			Object[] args = t.c.clone();
			args[0] = t.a.getPosition().clone();
			int[] links = new int[t.a instanceof Linkable ? ((Linkable) t.a).getLinks().length : 0];
			for (int i = 0; i < links.length; i++)
				links[i] = me.objects.indexOf(me.find(((Linkable) t.a).getLinks()[i]));
			// The record layout is 0 class, 1 parameter types, 2 arguments, 3 name, 4 scale, 5
			// link indices, 6 models, 7 parameters, 8 depth, 9 visibility. loadMapObjects reads
			// these by index, so new fields go only at the end.
			records.add(new Object[] { t.b.getDeclaringClass(), t.b.getParameterTypes(), args, t.a.getName(),
					t.a instanceof Scaleable ? new float[] { ((Scaleable) t.a).getXScale(), ((Scaleable) t.a).getYScale(), ((Scaleable) t.a).getZScale() } : null,
					links, t.a instanceof ModelExchangeable ? modelsOf((ModelExchangeable) t.a) : null,
					t.a instanceof Customizable ? parametersOf((Customizable) t.a) : null,
					t.a instanceof Placeable.DepthPlaceable ? t.a.getDepth() : null, t.a instanceof Placeable.Hideable ? t.a.isVisible() : null });
		}
		try (Output out = new Output(new FileOutputStream(objectsFile(mapName)))) {
			// Must use the same settings as the read in loadMapObjects.
			getKryo(true, true, true).writeClassAndObject(out, records);
			System.out.println("Saved " + records.size() + " objects of map " + mapName);
		} catch (IOException e) {
			System.err.println("Warning: Could not save the objects of map " + mapName + ": " + e);
		}
	}

	private static Object[] parametersOf(Customizable c) {
		Object[] values = new Object[c.getParameterNames().length];
		for (int i = 0; i < values.length; i++)
			values[i] = c.getParameterValue(c.getParameterNames()[i]);
		return values;
	}

	private static String[][] modelsOf(ModelExchangeable m) {
		String[][] models = new String[m.getNumModelSlots()][];
		for (int i = 0; i < models.length; i++)
			models[i] = new String[] { m.getModelName(i), m.getMTL(i) };
		return models;
	}

	/** The file that holds the placed objects of the map of that name. */
	public static File objectsFile(String mapName) {
		return new File(MapData.DIR + mapName + ".objects");
	}

	/**
	 * Makes the placed objects of the map of that name in World.me, as its objects file has them;
	 * the editor takes them into its list in place of the last map's. Once all are made
	 * and linked, they are told that all their parameters changed, are started (in the editor,
	 * reset to how they were placed) and send their initial messages. Gives them in the file's order, null for those that could not be made.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Placeable> loadMapObjects(String mapName) throws IOException {
		// Cleared first, so a read that throws leaves both lists empty.
		me.objects.clear();
		me.selection.clear();
		ArrayList<Placeable> made = new ArrayList<Placeable>();
		ArrayList<Object[]> records = new ArrayList<Object[]>();
		// With no objects file, the map simply has no placed objects.
		if (objectsFile(mapName).exists())
			try (Input in = new Input(new FileInputStream(objectsFile(mapName)))) {
				records = (ArrayList<Object[]>) getKryo(true, true, true).readClassAndObject(in);
			}
		for (Object[] r : records) {
			try {
				Constructor<?> k = ((Class<?>) r[0]).getConstructor((Class<?>[]) r[1]);
				Placeable p = (Placeable) k.newInstance((Object[]) r[2]);
				p.setName((String) r[3]);
				if (r[4] != null)
					((Scaleable) p).setScale(((float[]) r[4])[0], ((float[]) r[4])[1], ((float[]) r[4])[2]);
				if (r[6] != null)
					for (int i = 0; i < ((String[][]) r[6]).length; i++)
						((ModelExchangeable) p).setModel(i, ((String[][]) r[6])[i][0], ((String[][]) r[6])[i][1]);
				// Length checks let records written with fewer fields still load.
				if (r.length > 7 && r[7] != null)
					for (int i = 0; i < ((Object[]) r[7]).length; i++)
						((Customizable) p).setParameterValue(((Customizable) p).getParameterNames()[i], ((Object[]) r[7])[i]);
				if (r.length > 8 && r[8] != null)
					((Placeable.DepthPlaceable) p).setDepth((Integer) r[8]);
				if (r.length > 9 && r[9] != null)
					((Placeable.Hideable) p).setVisible((Boolean) r[9]);
				made.add(p);
				me.register(p, k, (Object[]) r[2]);
			} catch (Exception e) {
				System.err.println("Warning: Could not make a placed " + r[0] + ": " + e);
				// The null keeps made's indices equal to the records' indices, which the link
				// indices use.
				made.add(null);
			}
		}
		// Links are added only once all objects exist, since a link may point to a later record. A
		// missing object at either end is skipped.
		for (int i = 0; i < records.size(); i++)
			for (int l : (int[]) records.get(i)[5])
				if (made.get(i) != null && l >= 0 && made.get(l) != null)
					((Linkable) made.get(i)).addLink((Linkable) made.get(l));
		for (Placeable p : made)
			if (p != null)
				p.transformationChanged(Placeable.CHANGE_ALL_PARAMETERS);
		// In the world before they start, so that scripts know them by name.
		World.me.update();
		// The editor resets objects to how they were placed, while play starts them.
		for (Placeable p : made) {
			if (p instanceof StartResettable && me.isEditingEnabled())
				((StartResettable) p).reset();
			else if (p instanceof StartResettable)
				((StartResettable) p).start();
			if (p instanceof Linkable)
				((Linkable) p).sendInitialMessage();
		}
		if (me.isEditingEnabled())
			me.editorUI.objectsChanged();
		return made;
	}

	/** Brackets a change of what the selected objects look like. */
	public void startVisualOperation() {
	}

	public void endVisualOperation() {
		editorUI.parametersChanged(Placeable.CHANGE_OTHER_VISUAL_PARAMETER);
	}

	/**
	 * The Kryo that saves and maps are written and read with. acceptUnregistered lets it write and
	 * read classes without registering them first; references keeps shared objects shared. From
	 * version 1 of the file format on, an OwgEnum constant is written as its name and read back as
	 * the constant of that name (version1); before that, its fields were written.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Kryo getKryo(boolean acceptUnregistered, boolean references, boolean version1) {
		Kryo kryo = new Kryo();
		kryo.setRegistrationRequired(!acceptUnregistered);
		kryo.setReferences(references);
		if (version1)
			kryo.addDefaultSerializer(OwgEnum.class, new Serializer<OwgEnum>() {
				@Override
				public void write(Kryo k, Output out, OwgEnum e) {
					out.writeString(e.toString());
				}

				@Override
				public OwgEnum read(Kryo k, Input in, Class<? extends OwgEnum> type) {
					return (OwgEnum) OwgEnum.get(in.readString(), type);
				}
			});
		return kryo;
	}
}
