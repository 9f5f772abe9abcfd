package owg.shallowserializer;

import java.lang.reflect.Constructor;

/**
 * A class to create a parser for any class that has a constructor which takes a single string argument.
 */

public class DefaultParser<T> implements Parser<T>{

	private Constructor<T> cons;
	
	public DefaultParser(Class<T> type) throws IllegalArgumentException{
		
		try{
			// Only public single-String constructors are found here.
			cons = type.getConstructor(String.class);
		} catch (Exception e) {
			throw new IllegalArgumentException
			(new StringBuilder("No parser was registered for the given type: ").append(type).append(" and a String constructor could not be located.").toString(), e);
		}
		
	}
	

	@Override
	public T parse(Class<T> type, String str, T defaultValue) throws IllegalArgumentException{
		try{
			// Any failure, including an exception thrown by the constructor, is reported as an
			// IllegalArgumentException; the default value is never used.
			return cons.newInstance(str);
		} catch(Exception e){
			throw new IllegalArgumentException
			(new StringBuilder("Could not create an instance of ").append(type).append(" with the string argument ").append(str).toString(), e);
		}
	}
	
}
