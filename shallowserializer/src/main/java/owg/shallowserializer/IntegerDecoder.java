package owg.shallowserializer;

/**
 * Parses integer text: decimal, hexadecimal ("0x", "0X" or "#") or octal (leading "0"), with an optional sign.
 */
public class IntegerDecoder {
	public static long decode(String str) throws NumberFormatException {
		// The text is trimmed first. "-0x10" gives -16 and "010" gives 8, while "08" or a value
		// outside long range throws NumberFormatException.
		return Long.decode(str.trim());
	}
}
