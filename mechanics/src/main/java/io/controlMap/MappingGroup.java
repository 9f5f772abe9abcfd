package io.controlMap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Places a mapping in a group of related mappings, under a short name within that group. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MappingGroup {
	/**
	 * Runtime retention lets the mapping fields be read by reflection.
	 */
	String group();

	String simpleName();
}
