package owg.shallowserializer;

import java.lang.reflect.Array;

/**
 * A class to parse arrays whose element types are not primitive.
 */

public class GenericArrayParser<T> implements Parser<T[]>{
	
	
	public final Class<T> internalType;  // the type of the array elements
	public final Parser<T> internalParser;  // the parser to convert strings into the internal types of the array
	public final int minimumNumElements;  // the minimum number of array elements

	
	public GenericArrayParser(Class<T> elementType, Parser<T> elementParser, int minimumNumElements){
		this.internalType = elementType;
		this.minimumNumElements = minimumNumElements;
		this.internalParser = elementParser;
	}


	@Override
	public T[] parse(Class<T[]> type, String str, T[] defaultValue) throws IllegalArgumentException{
		
		str = str.trim();
		
		if(str.equals("null")){
			return null;
		}
		
		
		// Brackets are optional but must both be present or both absent, e.g. "[1,2]" and "1,2"
		// parse alike while "[1,2" is rejected.
		int enclosure = 0;
		if(str.startsWith("[")){
			enclosure++;
		}if(str.endsWith("]")){
			enclosure++;
		}
		
		if(enclosure==2){
			str = str.substring(1, str.length()-1);
		}else if(enclosure==1){
			throw new IllegalArgumentException(new StringBuilder(str).append(" cannot be parsed as an array because the square brackets are imbalanced.").toString());
		}
		
		
		String[] strings;
		// String elements are split on ", " so that commas inside strings without a following
		// space stay in one element.
		if(type.getComponentType().equals(String.class)){
			strings = TypeParser.split(str, ", ", false, false, true);
		}else{
			strings = TypeParser.split(str, ",", true, false, true);
		}
		
		// Elements are counted before parsing, so a short input fails before any element parser
		// runs.
		if(strings.length < minimumNumElements){
			throw new IllegalArgumentException("Too few elements: "+strings.length+"/"+minimumNumElements);
		}
		
		// The array is created with the element class so the cast to T[] holds at runtime.
		Object[] returnValue = (Object[]) Array.newInstance(internalType, strings.length);
		
		for(int i=0; i<strings.length; i++){
			returnValue[i] = internalParser.parse(internalType, strings[i], null);
		}
		
		return (T[]) returnValue;
		
	}

}
