/*
 * Parses text such as "[1, 2, 3]" into an array of the given array type's component type. Each
 * element is converted by TypeParser.parse. The text "null" yields a null array.
 */
package owg.shallowserializer;

import java.lang.reflect.Array;

/**
 * Parses all primitive arrays.
 */

public class PrimitiveArrayParser<A> implements Parser<A>{
	
	
	@Override
	public A parse(Class<A> arrayType, String str, A defaultValue) throws IllegalArgumentException{
		
		if(!arrayType.isArray()){
			throw new IllegalArgumentException(new StringBuilder("The type ").append(arrayType.getName()).append(" is not an array type!").toString());
		}
		
		str = str.trim();
		
		if(str.equals("null")){
			return null;
		}
		
		
		int enclosure = 0;
		if(str.startsWith("[")){
			enclosure++;
		}if(str.endsWith("]")){
			enclosure++;
		}
		
		// The brackets are optional but must balance. "1,2" and "[1,2]" give the same result,
		// while "[1,2" throws.
		if(enclosure==2){
			str = str.substring(1, str.length()-1);
		}else if(enclosure==1){
			throw new IllegalArgumentException(new StringBuilder(str).append(" cannot be parsed as an array because the square brackets are imbalanced.").toString());
		}
		
		String[] strings = TypeParser.split(str, ",", true, false, true);
		
		Class<?> componentType = arrayType.getComponentType();
		
		// With a primitive component type this builds a real primitive array, for example int[].
		// Array.set then unwraps each boxed value into it.
		Object returnValue = Array.newInstance(componentType, strings.length);
		
		for(int i=0; i<strings.length; i++){
			Object value = TypeParser.parse(componentType, strings[i]);
			// A primitive slot cannot hold null, so a null element is rejected here with its own
			// message.
			if(value==null && componentType.isPrimitive()){
				throw new IllegalArgumentException(new StringBuilder(str).append("Cannot contain null because the array type is primitive!").toString());
			}
			Array.set(returnValue, i, value);
		}
		
		// The cast checks that the built array really has type A.
		return arrayType.cast(returnValue);
		
	}

	
	
}
