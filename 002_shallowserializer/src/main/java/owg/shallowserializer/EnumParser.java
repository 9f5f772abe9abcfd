package owg.shallowserializer;

/**
 * A class to parse any enum type. The string "null" is parsed as null.
 */

class EnumParser implements Parser<Enum> {
	
	@SuppressWarnings("rawtypes")
	@Override
	public Enum parse(Class<Enum> type, String str, Enum defaultValue) throws IllegalArgumentException{
		// The untrimmed string is passed to valueOf, so surrounding spaces around a constant name
		// cause a failure.
		if(str.trim().equals("null")){
			return null;
		}
		return Enum.valueOf(type, str);
	}
	
}
