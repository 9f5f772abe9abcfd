/*
 * Keeps two lookup tables that map the eight primitive classes to their wrapper classes and back.
 * Each call to box fills both tables with the same pair, so the two lookups are inverses of each
 * other. The void type is not included.
 */
package owg.shallowserializer;

import java.util.HashMap;

/**
 * A class to map primitive types to boxed types.
 */

public class Boxed {
	
	private static final HashMap<Class<?>, Class<?>> boxed = new HashMap<Class<?>, Class<?>>();
	private static final HashMap<Class<?>, Class<?>> unboxed = new HashMap<Class<?>, Class<?>>();
	
	static{
		
		box(byte.class, Byte.class);
		box(short.class, Short.class);
		box(int.class, Integer.class);
		box(long.class, Long.class);
		box(boolean.class, Boolean.class);
		box(float.class, Float.class);
		box(double.class, Double.class);
		box(char.class, Character.class);
		
		
	}
	
	/**
	 * Puts the pair into both maps, so the forward and reverse lookups always stay in step.
	 */
	private static void box(Class<?> primitiveClass, Class<?> boxedClass){
		boxed.put(primitiveClass, boxedClass);
		unboxed.put(boxedClass, primitiveClass);
	}
	
	
	
	/**
	 * The checks are asserts, so they only run when assertions are enabled. Without them, a class
	 * that is not mapped returns null.
	 */
	public static <B> Class<B> getBoxedType(Class<B> primitiveType){
		assert primitiveType.isPrimitive();
		assert boxed.containsKey(primitiveType);
		return (Class<B>)boxed.get(primitiveType);
	}
	
	public static <B> Class<B> getPrimitiveType(Class<B> boxedType){
		assert !boxedType.isPrimitive();
		assert unboxed.containsKey(boxedType);
		return (Class<B>) unboxed.get(boxedType);
	}
	
	
}
