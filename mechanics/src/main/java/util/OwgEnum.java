package util;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import owg.shallowserializer.ShallowSerializer;

/**
 * A pseudo-enum whose constants are the public static fields of the subclass holding instances of
 * it, named after those fields, and to which constants can be added at run time (clones, and
 * objects read from files by readDir).
 */
public abstract class OwgEnum<T extends OwgEnum<T>> implements Cloneable {
	private static final HashMap<Class<?>, LinkedHashMap<String, OwgEnum<?>>> constants = new HashMap<>();

	private transient String enumName;

	/** The constants of type, registering any static field constant not yet named. */
	private static synchronized LinkedHashMap<String, OwgEnum<?>> register(Class<?> type) {
		LinkedHashMap<String, OwgEnum<?>> map = constants.get(type);
		if (map == null) {
			map = new LinkedHashMap<>();
			constants.put(type, map);
		}
		for (Field f : type.getDeclaredFields()) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m) || !Modifier.isPublic(m) || !type.isAssignableFrom(f.getType()))
				continue;
			try {
				OwgEnum<?> e = (OwgEnum<?>) f.get(null);
				if (e != null && e.enumName == null) {
					e.enumName = f.getName();
					map.put(e.enumName, e);
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return map;
	}

	private static synchronized void add(Class<?> type, OwgEnum<?> e, String name) {
		e.enumName = name;
		register(type).put(name, e);
	}

	/** The constant of the given name of an OwgEnum class or a Java enum, or null when there is none. */
	@SuppressWarnings("unchecked")
	public static <E> E get(String name, Class<E> type) {
		if (type.isEnum()) {
			for (E e : type.getEnumConstants())
				if (((Enum<?>) e).name().equals(name))
					return e;
			return null;
		}
		initialize(type);
		return (E) register(type).get(name);
	}

	/** The constants of an OwgEnum class in the order they were made. */
	public static Collection<OwgEnum<?>> values(Class<?> type) {
		initialize(type);
		return new ArrayList<>(register(type).values());
	}

	private static void initialize(Class<?> type) {
		try {
			Class.forName(type.getName(), true, type.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads each file ending in ext in dir (and its subfolders when recursive) with a
	 * ShallowSerializer of type, as a new constant named after the file without the extension.
	 */
	public static <E extends OwgEnum<E>> void readDir(File dir, String ext, Class<E> type, boolean recursive) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		ShallowSerializer<E> serializer = new ShallowSerializer<E>(type);
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive)
					readDir(f, ext, type, recursive);
			} else if (f.getName().endsWith(ext)) {
				String name = f.getName().substring(0, f.getName().length() - ext.length());
				add(type, serializer.read(f), name);
			}
		}
	}

	/**
	 * A copy of this as a new constant of the given name. A deep copy also copies the arrays and
	 * cloneable objects that the fields hold.
	 */
	@SuppressWarnings("unchecked")
	public T clone(boolean deep, String name) {
		T c;
		try {
			c = (T) super.clone();
			if (deep)
				for (Class<?> k = getClass(); k != OwgEnum.class; k = k.getSuperclass())
					for (Field f : k.getDeclaredFields()) {
						if (Modifier.isStatic(f.getModifiers()))
							continue;
						f.setAccessible(true);
						Object v = f.get(c);
						if (v == null)
							continue;
						if (v.getClass().isArray()) {
							f.set(c, cloneArray(v));
						} else if (v instanceof Cloneable) {
							Method m = v.getClass().getMethod("clone");
							f.set(c, m.invoke(v));
						}
					}
		} catch (ReflectiveOperationException | CloneNotSupportedException e) {
			throw new RuntimeException("Could not clone " + this, e);
		}
		add(getClass(), c, name);
		return c;
	}

	private static Object cloneArray(Object a) {
		int n = Array.getLength(a);
		Object r = Array.newInstance(a.getClass().getComponentType(), n);
		System.arraycopy(a, 0, r, 0, n);
		return r;
	}

	@Override
	public String toString() {
		if (enumName == null)
			register(getClass());
		return enumName;
	}
}
