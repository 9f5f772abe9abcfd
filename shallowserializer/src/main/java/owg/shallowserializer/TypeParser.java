/*
 * Turns strings into typed values through a static registry that maps classes to parsers, filled
 * when the class loads for primitives, their boxed types, String, enums, Class and arrays. Lookups
 * send every enum type to the single Enum.class entry. parseWithDefault boxes primitive types,
 * checks the default's type and falls back to a new DefaultParser for unregistered types, while
 * parse throws instead. parseOrDefault wraps parseWithDefault and turns any exception into the
 * default. split is a separate tokenizer with flags for trimming and dropping empty pieces.
 */
package owg.shallowserializer;

import java.util.HashMap;
import java.util.LinkedList;

public class TypeParser {
	
	/**
	 * Shared, unsynchronized map; registering a class a second time replaces its earlier parser.
	 */
	private static HashMap<Class<?>, Parser<?>> register = new HashMap<>();
	
	public static final Parser<Boolean> booleanParser = new Parser<Boolean>() {
		
		@Override
		public Boolean parse(Class<Boolean> type, String strValue, Boolean defaultValue)
				throws IllegalArgumentException {
			// parseBoolean yields true only for "true" in any case and false for everything else,
			// null included, so this never throws and never uses the default.
			return Boolean.parseBoolean(strValue);
		}
	};
	
	public static final Parser<Byte> byteParser = new Parser<Byte>() {
		
		@Override
		public Byte parse(Class<Byte> type, String strValue, Byte defaultValue)
				throws IllegalArgumentException {
			// The decoded long is narrowed, so out-of-range values wrap instead of failing: a
			// decoded 300 becomes (byte)44.
			return (byte)IntegerDecoder.decode(strValue);
		}
	};
	public static final Parser<Short> shortParser = new Parser<Short>() {
		
		@Override
		public Short parse(Class<Short> type, String strValue, Short defaultValue)
				throws IllegalArgumentException {
			return (short)IntegerDecoder.decode(strValue);
		}
	};
	
	public static final Parser<Integer> intParser = new Parser<Integer>() {
		
		@Override
		public Integer parse(Class<Integer> type, String strValue, Integer defaultValue)
				throws IllegalArgumentException {
			return (int)IntegerDecoder.decode(strValue);
		}
	};
	
	public static final Parser<Long> longParser = new Parser<Long>() {
		
		@Override
		public Long parse(Class<Long> type, String strValue, Long defaultValue)
				throws IllegalArgumentException {
			return IntegerDecoder.decode(strValue);
		}
	};
	
	public static final Parser<Float> floatParser = new Parser<Float>() {
		
		@Override
		public Float parse(Class<Float> type, String strValue, Float defaultValue) throws IllegalArgumentException {
			// Bad text throws NumberFormatException, a subclass of IllegalArgumentException.
			return Float.parseFloat(strValue);
		}
	};
	
	public static final Parser<Character> charParser = new Parser<Character>() {
		
		@Override
		public Character parse(Class<Character> type, String strValue, Character defaultValue)
				throws IllegalArgumentException {
			// Only the first character is kept; an empty string throws
			// StringIndexOutOfBoundsException.
			return strValue.charAt(0);
		}
	};
	
	public static final Parser<Double> doubleParser = new Parser<Double>() {
		
		@Override
		public Double parse(Class<Double> type, String strValue, Double defaultValue) throws IllegalArgumentException {
			return Double.parseDouble(strValue);
		}
	};
	
	public static final Parser<String> stringParser = new Parser<String>() {
		
		@Override
		public String parse(Class<String> type, String strValue, String defaultValue) throws IllegalArgumentException {
			return strValue;
		}
	};
	
	public static final EnumParser enumParser = new EnumParser();
	
	public static final Parser<Class> classParser = new Parser<Class>() {
		
		@Override
		public Class parse(Class<Class> type, String strValue, Class defaultValue) throws IllegalArgumentException {
			try {
				// Passing false means the named class is loaded without running its static
				// initializers; the name must be a binary name such as java.lang.String.
				return Class.forName(strValue, false, getClass().getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("No such class: " + strValue, e);
			}
		}
	};
	
	static {
		registerParser(Boolean.class, booleanParser);
		registerParser(boolean.class, booleanParser);
		registerParser(Byte.class, byteParser);
		registerParser(byte.class, byteParser);
		registerParser(Short.class, shortParser);
		registerParser(short.class, shortParser);
		registerParser(Integer.class, intParser);
		registerParser(int.class, intParser);
		registerParser(Long.class, longParser);
		registerParser(long.class, longParser);
		registerParser(Float.class, floatParser);
		registerParser(float.class, floatParser);
		registerParser(Double.class, doubleParser);
		registerParser(double.class, doubleParser);
		registerParser(Character.class, charParser);
		registerParser(char.class, charParser);
		registerParser(String.class, stringParser);
		// This one entry serves every enum type, because the lookup methods check isEnum before
		// the exact class.
		registerParser(Enum.class, enumParser);
		registerParser(Class.class, classParser);
		
		// Each primitive array type gets its own parser instance.
		registerParser(boolean[].class, new PrimitiveArrayParser<>());
		registerParser(byte[].class, new PrimitiveArrayParser<>());
		registerParser(short[].class, new PrimitiveArrayParser<>());
		registerParser(int[].class, new PrimitiveArrayParser<>());
		registerParser(long[].class, new PrimitiveArrayParser<>());
		registerParser(float[].class, new PrimitiveArrayParser<>());
		registerParser(double[].class, new PrimitiveArrayParser<>());
		registerParser(char[].class, new PrimitiveArrayParser<>());
		
		registerParser(Boolean[].class, new GenericArrayParser<>(Boolean.class, booleanParser, 0));
		registerParser(Byte[].class, new GenericArrayParser<>(Byte.class, byteParser, 0));
		registerParser(Short[].class, new GenericArrayParser<>(Short.class, shortParser, 0));
		registerParser(Integer[].class, new GenericArrayParser<>(Integer.class, intParser, 0));
		registerParser(Long[].class, new GenericArrayParser<>(Long.class, longParser, 0));
		registerParser(Float[].class, new GenericArrayParser<>(Float.class, floatParser, 0));
		registerParser(Double[].class, new GenericArrayParser<>(Double.class, doubleParser, 0));
		registerParser(Character[].class, new GenericArrayParser<>(Character.class, charParser, 0));
		registerParser(String[].class, new GenericArrayParser<>(String.class, stringParser, 0));
	}
	
	public static <T> void registerParser(Class<T> type, Parser<T> parser) {
		register.put(type, parser);
	}
	
	/**
	 * For enum types only the Enum.class entry counts, so a parser registered under a specific
	 * enum class is never consulted here.
	 */
	public static boolean hasParserFor(Class<?> type) {
		if(type.isEnum())
			if(register.get(Enum.class) != null)
				return true;
			else
				return false;
		if(register.get(type) != null)
			return true;
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Parser<T> getParserFor(Class<?> type) {
		// Unchecked cast: the caller's T is trusted to match the registered parser's type.
		if(type.isEnum())
			return (Parser<T>) register.get(Enum.class);
		return (Parser<T>) register.get(type);
	}
	
	/**
	 * Any exception, including the RuntimeException for a mismatched default, yields defaultValue.
	 */
	public static <T> T parseOrDefault(Class<T> type, String strValue, T defaultValue) {
		try {
			return parseWithDefault(type, strValue, defaultValue);
		} catch (Exception e) {
			// ignore
			return defaultValue;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T parseWithDefault(Class<T> type, String strValue, Object defaultValue)
			throws IllegalArgumentException {
		// Boxing is needed because int.class.isAssignableFrom(Integer.class) is false and
		// int.class.cast(5) throws.
		if(type.isPrimitive())
			type = Boxed.getBoxedType(type);
		if(defaultValue != null && !type.isAssignableFrom(defaultValue.getClass()))
			throw new RuntimeException(defaultValue + " is not an instance of " + type + "!");
		Parser<T> parser = getParserFor(type);
		if(parser == null)
			parser = new DefaultParser<T>(type);
		return parser.parse(type, strValue, type.cast(defaultValue));
	}
	
	public static <T> T parse(Class<T> type, String strValue) throws IllegalArgumentException {
		Parser<T> parser = getParserFor(type);
		if(parser == null)
			throw new IllegalArgumentException(
					"No parser for the given type: " + type + " (value=" + strValue + ")");
		// No boxing happens here, which still works because every primitive class is registered
		// directly.
		return parser.parse(type, strValue, null);
	}
	
	/**
	 * Example: split("a, ,b", ",", true, true, false) gives "a", a trimmed empty piece that is
	 * dropped, then the tail "b", so the result is ["a","b"].
	 */
	public static String[] split(String input, String delimiter, boolean trim, boolean removeEmpty,
			boolean returnEmptyOnVoid) {
		LinkedList<String> result = new LinkedList<String>();
		String lastString = "";
		for(int i = 0; i < input.length(); i++) {
			// Characters are appended one at a time and the buffer is tested with endsWith, so
			// delimiters longer than one character are matched too.
			lastString += input.charAt(i);
			if(lastString.endsWith(delimiter)) {
				lastString = lastString.substring(0, lastString.length() - delimiter.length());
				if(trim) lastString = lastString.trim();
				if(!removeEmpty || !lastString.isEmpty()) result.add(lastString);
				lastString = "";
			}
		}
		if(trim) lastString = lastString.trim();
		// The tail is always kept when non-empty. An empty tail is kept only when removeEmpty is
		// false and either earlier pieces exist or returnEmptyOnVoid is false. So "a," gives
		// ["a",""], and "" gives an empty array when returnEmptyOnVoid is true.
		if(!lastString.isEmpty() || (result.size() != 0 || !returnEmptyOnVoid) && !removeEmpty)
			result.add(lastString);
		return result.toArray(new String[result.size()]);
	}
}
