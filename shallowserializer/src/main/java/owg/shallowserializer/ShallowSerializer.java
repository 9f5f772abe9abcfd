/*
 * Saves an object's non-static, non-transient fields, inherited ones included, as "name = value"
 * text lines and fills an instance back from such text. putFields gathers the fields up the
 * superclass chain. write turns each value into text through a static registry of ToString
 * converters keyed by class, and read turns text back into values through TypeParser. Separator,
 * charset, null string and null behaviour are settings on each instance and must match between
 * writing and reading. Problems go to System.err unless the matching bit in warningPolicy is set,
 * and copy chains write and read through a byte buffer.
 */
package owg.shallowserializer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ShallowSerializer<T> {

	/**
	 * write prints the value as its own line above the field; read skips that line only if it
	 * lacks the separator, otherwise it is treated as a field line.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Comment{
		public String value();
	}

	/**
	 * Only enum-typed fields get the listing; on any other field write prints a warning unless
	 * WP_IGNORE_BAD_ANNOTATIONS is set.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface PrintEnumConstants{
		public String value() default "Values: ";
	}

	public @interface SSConstructor{}

	/**
	 * Decides whether a value that parses to null overwrites the field during read; the default is
	 * KEEP_DEFAULT_VALUE.
	 */
	public static enum NullBehaviour{
		REPLACE_WITH_NULL,
		KEEP_DEFAULT_VALUE
	}

	/**
	 * Shared by every serializer instance; lookup is by exact class, except that all enum types go
	 * through the Enum.class entry, and a later registration for a class replaces the earlier one.
	 */
	private static HashMap<Class<?>, ToString<?>> internalSerializers = new HashMap<Class<?>, ToString<?>>();
	public static final String DEFAULT_NULL_STRING=null;
	public static final String DEFAULT_SEPARATOR = "=";

	/**
	 * Each WP_ bit, when set in warningPolicy, silences one kind of warning; -1 sets every bit, so
	 * nothing is printed. WP_IGNORE_SECURITY_EXCEPTION also silences the catch-all handlers in
	 * write and read, whatever exception reached them.
	 */
	public static final int WP_PRINT_ALL_PROBLEMS = 0;
	public static final int WP_IGNORE_ALL_PROBLEMS = -1;
	public static final int WP_IGNORE_IO_EXCEPTION = 0x01;
	public static final int WP_IGNORE_MISMATCHED_FIELDS = 0x02;
	public static final int WP_IGNORE_DUPLICATE_FIELDS = 0x04;
	public static final int WP_IGNORE_BAD_ANNOTATIONS = 0x08;
	public static final int WP_IGNORE_SECURITY_EXCEPTION = 0x10;
	public static final int WP_IGNORE_PARSE_EXCEPTION = 0x20;
	public static final int WP_IGNORE_FILE_NOT_FOUND = 0x40;

	public static final int WP_DEFAULT = WP_IGNORE_FILE_NOT_FOUND; //only the missing file warning is suppressed by default

	static{
		// Enums are written by constant name, classes by getName, and primitive arrays via
		// Arrays.toString, so an int[] {1, 2} becomes "[1, 2]".
		@SuppressWarnings("rawtypes")
		ToString<Enum> enumSerializer = new ToString<Enum>() {
			@Override
			public String toString(Enum o){
				return o.name();
			}
		};

		ToString<Class> classSerializer = new ToString<Class>() {
			@Override
			public String toString(Class o) {
				return o.getName();
			}
		};

		registerInternalSerializer(Enum.class, enumSerializer);
		registerInternalSerializer(Class.class, classSerializer);
		registerInternalSerializer(byte[].class, new ToString<byte[]>() {
			public String toString(byte[] t) { return Arrays.toString(t); }
		});
		registerInternalSerializer(short[].class, new ToString<short[]>() {
			public String toString(short[] t) { return Arrays.toString(t); }
		});
		registerInternalSerializer(int[].class, new ToString<int[]>() {
			public String toString(int[] t) { return Arrays.toString(t); }
		});
		registerInternalSerializer(long[].class, new ToString<long[]>() {
			public String toString(long[] t) {
				return Arrays.toString(t);
			}
		});
		registerInternalSerializer(float[].class, new ToString<float[]>() {
			public String toString(float[] t) { return Arrays.toString(t); }
		});
		registerInternalSerializer(double[].class, new ToString<double[]>() {
			public String toString(double[] t) { return Arrays.toString(t); }
		});
		registerInternalSerializer(char[].class, new ToString<char[]>() {
			public String toString(char[] t) { return Arrays.toString(t); }
		});
		registerInternalSerializer(boolean[].class, new ToString<boolean[]>() {
			public String toString(boolean[] t) { return Arrays.toString(t); }
		});
		registerInternalSerializer(Byte[].class, new GenericArrayToString<Byte>());
		registerInternalSerializer(Short[].class, new GenericArrayToString<Short>());
		registerInternalSerializer(Integer[].class, new GenericArrayToString<Integer>());
		registerInternalSerializer(Long[].class, new GenericArrayToString<Long>());
		registerInternalSerializer(Float[].class, new GenericArrayToString<Float>());
		registerInternalSerializer(Double[].class, new GenericArrayToString<Double>());
		registerInternalSerializer(Character[].class, new GenericArrayToString<Character>());
		registerInternalSerializer(Boolean[].class, new GenericArrayToString<Boolean>());
		registerInternalSerializer(String[].class, new GenericArrayToString<String>());
	}

	/**
	 * An entry replaces any converter already held for that exact class; subclasses of c do not
	 * match it, enums aside.
	 */
	public static <S> void registerInternalSerializer(Class<S> c, ToString<S> s){
		internalSerializers.put(c, s);
	}

	/** Registers a parser for the given type with {@link TypeParser}. */
	public static <S> void registerInternalParser(Class<S> c, Parser<S> p){
		TypeParser.registerParser(c, p);
	}

	/** Registers both directions of a text form: {@code parse} through {@link TypeParser}, {@code unparse} as the serializer. */
	public static <S> void registerInternalParser(Class<S> c, final InternalParser<S> p){
		// The adapter ignores the requested type and the default value and passes only the text to
		// p.parse.
		registerInternalParser(c, new Parser<S>() {
			@Override
			public S parse(Class<S> type, String str, S deflt) throws IllegalArgumentException {
				return p.parse(str);
			}
		});
		registerInternalSerializer(c, new ToString<S>() {
			@Override
			public String toString(S o) {
				return p.unparse(o);
			}
		});
	}

	public static interface InternalParser<S>{
		public String unparse(S o);
		public S parse(String str);
	}

	public static interface ToString<S>{
		public String toString(S o);
	}

	Class<T> targetClass;
	ObjectSpawner<T> spawner;
	String nullString = DEFAULT_NULL_STRING;
	NullBehaviour nullBehaviour = NullBehaviour.KEEP_DEFAULT_VALUE;

	/**
	 * write puts one space on each side of it, and read splits each line at its first occurrence,
	 * so field names must not contain it.
	 */
	String separator = DEFAULT_SEPARATOR;
	int warningPolicy = WP_DEFAULT;

	Charset charset = Charset.defaultCharset();

	public ShallowSerializer(Class<T> targetClass) throws RuntimeException{
		this(targetClass, new DefaultObjectSpawner(targetClass));
	}

	/** Use this constructor if there is no no-arg constructor, as a reflection-based object spawner WILL FAIL ON INSTANTIATION in this case */
	public ShallowSerializer(Class<T> targetClass, ObjectSpawner<T> spawner){
		this.targetClass = targetClass;
		this.spawner = spawner;
	}

	public void setWarningPolicy(int warningPolicy) {
		this.warningPolicy = warningPolicy;
	}

	public int getWarningPolicy() {
		return warningPolicy;
	}

	/** Default is platform-defined char set */
	public void setCharset(Charset cs){
		this.charset = cs;
	}

	public Charset getCharset(){
		return charset;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getSeparator() {
		return separator;
	}

	/** Changes the String that represents the NULL String to {@code nullString}. By default, this is actually null (defined by DEFAULT_NULL_STRING) */
	public void setNullString(String nullString) {
		this.nullString = nullString;
	}

	public String getNullString() {
		return nullString;
	}

	public void setNullBehaviour(NullBehaviour b){
		this.nullBehaviour = b;
	}

	public NullBehaviour getNullBehaviour(){
		return nullBehaviour;
	}

	public void write(String fname, T o){ write(new File(fname), o);}

	/**
	 * Missing parent directories are created first, and a failure there throws; I/O errors while
	 * writing are only printed. The stream is closed in finally, after the nested write has
	 * already flushed its PrintWriter.
	 */
	public void write(File f, T o){
		File dir = f.getParentFile();

		if (dir != null && !dir.exists()){
			if (!dir.mkdirs()){
				throw new RuntimeException("Could not create directory: " + dir);
			}
		}

		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(f);
			write(fos, o);
		} catch (IOException e){
			if ((warningPolicy & WP_IGNORE_IO_EXCEPTION) == 0){
				System.err.println("Warning: Could not create file output stream for: " + o + " to file " + f);
				e.printStackTrace();
			}
		} finally{
			if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The PrintWriter is never closed, so s stays open for the caller; the flush in the finally
	 * block below is what pushes the buffered text into s.
	 */
	public void write(OutputStream s, T o) throws IOException{
		write(new PrintWriter(new OutputStreamWriter(s, charset)), o);
	}

	/**
	 * Fields are written in the order putFields inserted them: the class's own declared fields
	 * first, then each superclass's.
	 */
	public void write(PrintWriter pw, T o) throws IOException{
		try{
			HashMap<String, Field> map = new LinkedHashMap<String, Field>();
			putFields(targetClass, map);

			for (Field field: map.values()){
				if (Modifier.isTransient(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) continue;
				field.setAccessible(true);

				// Annotation lines come before the field's own line, so they sit directly above it
				// in the output.
				for (Annotation c : field.getAnnotations()){
					if (c instanceof Comment){
						pw.println(((Comment) c).value());
					} else if (c instanceof PrintEnumConstants){
						if (field.getType().isEnum()){
							pw.println(((PrintEnumConstants) c).value() + enumConstantsString(field.getType()));
						} else{
							if ((warningPolicy & WP_IGNORE_BAD_ANNOTATIONS) == 0){
								System.err.println("Warning: " + field + " has a " + PrintEnumConstants.class.getSimpleName() + " annotation, but is not an enum type...");
							}
						}
					}
				}

				String name = field.getName();
				// A null o makes this call throw, which ends the whole write in the catch-all
				// below.
				Object value = field.get(o);
				Class<?> type = field.getType();
				// A primitive type is swapped for the type Boxed returns, so the registry lookup
				// in toString uses that class.
				if (type.isPrimitive())
					type = Boxed.getBoxedType(type);

				String serializedString;

				// A null String field writes nullString; with the default null nullString, the
				// concatenation below prints "null", which read takes back as null.
				if (type == String.class && value == null)
					serializedString = nullString;
				else
					serializedString = toString(type, value);

				// With the default separator and an int field count of 5, this prints "count = 5".
				pw.println(name + ' ' + separator + ' ' + serializedString);

				// PrintWriter swallows I/O errors, so checkError is the only way to notice them;
				// converting them to IOException routes them to the rethrow below instead of the
				// catch-all.
				if (pw.checkError())
					throw new IOException("Failed to write to PrintWriter: " + pw);
			}
		} catch (IOException e){
			throw e;
		} catch (Exception e){
			if ((warningPolicy & WP_IGNORE_SECURITY_EXCEPTION) == 0){
				System.err.println("Warning: Unexpected error in writing stream for object: " + o);
				e.printStackTrace();
			}
		}
		finally{
			if (pw != null)
				pw.flush();
		}
	}

	/**
	 * For an enum with constants LOW and HIGH this returns "LOW, HIGH"; an enum with no constants
	 * gives "N/A".
	 */
	private String enumConstantsString(Class<?> type) {
		StringBuilder sb = new StringBuilder();
		Object[] values = type.getEnumConstants();
		if (values.length > 0){
			sb.append(((Enum<?>)values[0]).name());
			for (int i=1; i < values.length; i++){
				sb.append(", ");
				sb.append(((Enum<?>)values[i]).name());
			}
		} else{
			sb.append("N/A");
		}
		return sb.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String toString(Class<?> type, Object value){
		if (value == null) return "null";
		ToString ts = getToString(type);
		if (ts != null){
			if (type.isPrimitive())
				return ts.toString(value);
			return ts.toString(type.cast(value));
		}
		return value.toString();
	}

	@SuppressWarnings("rawtypes")
	private static ToString<?> getToString(Class<?> type){
		if (type.isEnum())
			return ShallowSerializer.internalSerializers.get(Enum.class);
		return ShallowSerializer.internalSerializers.get(type);
	}

	public T read(String fname){return read(new File(fname));}

	/**
	 * The instance is spawned before the file is checked, so a missing file still yields the
	 * spawner's defaults, and an I/O error returns whatever fields were already set.
	 */
	public T read(File f){
		T instance = createInstance();

		if (!f.exists()){
			if ((warningPolicy & WP_IGNORE_FILE_NOT_FOUND) == 0){
				System.err.println("Warning: The file " + f + " does not exist. Using defaults.");
			}
			return instance;
		}

		FileInputStream fr = null;
		try{
			fr = new FileInputStream(f);
			read(fr, instance);
		} catch (IOException e){
			if ((warningPolicy & WP_IGNORE_IO_EXCEPTION) == 0){
				System.err.println("Warning: The file " + f + " was not successfully read - Details:");
				e.printStackTrace();
			}
		}finally{
			if (fr != null){
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return instance;
	}

	private T createInstance(){
		if (spawner == null)
			throw new RuntimeException(this + " has no spawner so it cannot create an instance...");
		return spawner.spawn();
	}

	/**
	 * Reads ahead into a buffer; used only when no termination condition is given, where the whole
	 * stream is consumed anyway.
	 */
	protected class BufferedReaderLineReader implements LineReader{

		final BufferedReader reader;

		BufferedReaderLineReader(Reader in){
			this.reader = new BufferedReader(in);
		}

		@Override
		public String readLine() throws IOException {
			return reader.readLine();		
		}
	}

	/**
	 * Reads one character at a time, so nothing past the line that ends reading is taken from the
	 * underlying Reader and the rest stays there for the caller.
	 */
	protected class LazyLineReader implements LineReader{

		final Reader reader;
		final StringBuilder lineBuffer;
		boolean endOfStream;

		public LazyLineReader(Reader in){
			this.reader = in;
			lineBuffer = new StringBuilder();
			endOfStream = false;
		}

		@Override
		public String readLine() throws IOException {
			if (endOfStream) return null;

			lineBuffer.setLength(0);
			int c;
			while ((c = reader.read()) != -1){
				if (c == '\r') continue;
				if (c == '\n') return lineBuffer.toString();
				lineBuffer.append((char)c);
			}

			endOfStream = true;
			return lineBuffer.toString();
		}
	}

	public void read(InputStream in, T instance) throws IOException{
		read(new InputStreamReader(in, charset), instance, null);
	}

	/**
	 * A non-null terminationCondition selects the lazy line reader, so the stream stays positioned
	 * right after the last line processed.
	 */
	public void read(Reader in, T instance, TerminationCondition<? super T> terminationCondition) throws IOException {
		try{

			// Preliminaries:
			LineReader reader;

			if (terminationCondition == null){
				reader = new BufferedReaderLineReader(in);
			} else{
				reader = new LazyLineReader(in);
			}

			DeserializerState<T> readState = new DeserializerState<T>(instance, putFields(targetClass, new HashMap<String, Field>()));

			// Main reading loop:
			while ((readState.line = reader.readLine()) != null){
				readState.lineNumber++;

				// Lines without the separator are skipped, yet they are still counted and still
				// reach the termination check; a value may itself contain the separator.
				int eqLoc = readState.line.indexOf(separator);
				if (eqLoc != -1){
					String name = readState.line.substring(0, eqLoc).trim();
					Field field = readState.instanceFieldsByName.get(name);

					// add reports false for a name already recorded; the duplicate is still
					// applied, so the last line for a name wins. Unknown names are recorded too.
					if (! readState.processedFields.add(name)){
						if ( (warningPolicy & WP_IGNORE_DUPLICATE_FIELDS) == 0)
							System.err.println(this + ": Warning: Duplicate field name " + name + " in stream");
					}

					if (field == null){
						if ((warningPolicy & WP_IGNORE_MISMATCHED_FIELDS) == 0){
							// The byte dumps make invisible differences between the stream's name
							// and the declared names visible.
							System.err.println("Warning: " + targetClass.getSimpleName()+ " has no non-transient, non-static field called \"" + name + "\"" + "(" + Arrays.toString(name.getBytes()) + ")");
							System.err.println("Declared fields: ");
							for (String f: readState.instanceFieldsByName.keySet()){
								System.err.println("  " + f + " (" + Arrays.toString(f.getBytes()) + ")");
							}
						}
						continue;
					}

					String strVal = readState.line;

					try{
						// The current value, from the spawner or an earlier line, serves as
						// TypeParser's default.
						Object defaultValue = field.get(instance);
						Object value;
						if (field.getType() == String.class){
							// The value starts one character after the separator, matching the
							// "name = value" layout written by write; leading spaces past that
							// and trailing spaces are kept, so a string value is not trimmed like
							// other types. The null string reads back as null, "null" when unset.
							strVal = readState.line.substring(eqLoc + separator.length() + 1);
							value = strVal.equals(String.valueOf(nullString))? null : strVal;
						}
						else{
							// For "count = 5", eqLoc is 6, so substring(7).trim() gives "5".
							strVal = readState.line.substring(eqLoc + separator.length()).trim();
							value = TypeParser.parseWithDefault(field.getType(), strVal, defaultValue);
						}

						// Reference inequality with the field's current value skips the set when
						// the parser handed back the default object itself, such as an unchanged
						// enum constant; a failed parse throws. A null value is applied only
						// under REPLACE_WITH_NULL; otherwise the spawned default stays.
						if (value != defaultValue && (value != null || nullBehaviour == NullBehaviour.REPLACE_WITH_NULL))
							field.set(instance, value);
					}
					catch (IllegalArgumentException e){
						if ((warningPolicy & WP_IGNORE_PARSE_EXCEPTION) == 0){
							System.err.println("Warning: Error in parsing field " + field.getName() + "(" + field.getType().getSimpleName() + "): " + strVal);
							e.printStackTrace();
						}
					}
				}

				// Lines naming an unknown field took the continue above, so the condition is not
				// consulted for them.
				if (terminationCondition != null && terminationCondition.terminate(readState))
					return;
			}
		} catch (IOException e){
			throw e;
		} catch (Exception e){
			if ((warningPolicy & WP_IGNORE_SECURITY_EXCEPTION) == 0){
				System.err.println("Warning: Unexpected error in reading stream for object: " + instance);
				e.printStackTrace();
			}
		}
	}

	protected interface LineReader {
		public String readLine() throws IOException;
	}

	/**
	 * Recurses up to Object through the same map, so a subclass's field always enters before a
	 * superclass field of the same name, and the map is returned for chaining.
	 */
	private HashMap<String, Field> putFields(Class<? super T> type, HashMap<String, Field> map) {
		Field[] declaredFields = type.getDeclaredFields();
		for (Field field: declaredFields){
			int modifiers = field.getModifiers();
			// Fields already registered by a subclass shadow those of the same name in super-classes.

			if (Modifier.isTransient(modifiers) || Modifier.isStatic(modifiers)) continue;

			String fieldName = field.getName();
			if (map.containsKey(fieldName)) continue;

			field.setAccessible(true);

			map.put(field.getName(), field);
		}
		Class<? super T> sup = type.getSuperclass();
		if (sup != null) {
			putFields(sup, map);
		}

		return map;
	}

	/** Serializes and then de-serializes {@code o} and returns the result */
	public T copy(T o){
		T instance = createInstance();
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			write(out, o);
			out.close();
			byte[] bytes = out.toByteArray();
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			read(bis, instance);
		} catch (IOException e){
			if ((warningPolicy & WP_IGNORE_IO_EXCEPTION) == 0){
				System.err.println("Warning: Error copying object " + o + " - Details:");
				e.printStackTrace();
			}
		}
		return instance;
	}
}
