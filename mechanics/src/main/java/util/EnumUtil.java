package util;

/** Enum checks that also hold for OwgEnum pseudo-enums. */
public class EnumUtil {
	public static boolean isEnum(Class<?> type) {
		return type.isEnum() || OwgEnum.class.isAssignableFrom(type);
	}

	/** The constants in declaration order. */
	public static Object[] getEnumConstants(Class<?> type) {
		if (type.isEnum())
			return type.getEnumConstants();
		return OwgEnum.values(type).toArray();
	}
}
