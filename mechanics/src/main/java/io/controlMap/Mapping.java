package io.controlMap;

/**
 * The base class for all mappings in the control mapping
 * 
 * @see ControlMap
 */
public abstract class Mapping {

	/**
	 * Display names; group and simpleName may stay null for ungrouped mappings.
	 */
	public String name;
	public String group;
	public String simpleName;

}
