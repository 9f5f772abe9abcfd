package owg.shallowserializer;

/**
 * A class to parse any enum type. The string "null" is parsed as null.
 */

class EnumParser implements Parser<Enum> {
	
	@SuppressWarnings("rawtypes")
	@Override
	public Enum parse(Class<Enum> type, String str, Enum defaultValue) throws IllegalArgumentException{
		// Spaces around a constant name are ignored, as they are for null.
		if(str.trim().equals("null")){
			return null;
		}
		return Enum.valueOf(type, str.trim());
	}
	
}
