/*
 * Holds the progress of one deserialization: the target instance, its fields keyed by name, the
 * names already processed, and the current line and its number. Read-only views of the map and the
 * set are created on the first getter call and then cached. These views are backed by the live
 * collections, so later changes show through them.
 */
package owg.shallowserializer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class to represent the state of deserialization.
 */
public class DeserializerState<T>{
	
	protected T instance;
	protected HashMap<String, Field> instanceFieldsByName;
	protected Map<String, Field> instanceFieldsByNameImmutable;
	
	/**
	 * Starts empty for each new state.
	 */
	protected HashSet<String> processedFields;
	protected Set<String> processedFieldsImmutable;
	
	protected int lineNumber;
	protected String line;
	
	public DeserializerState(T instance, HashMap<String, Field> instanceFieldsByName){
		this.instance = instance;
		this.instanceFieldsByName = instanceFieldsByName;
		this.instanceFieldsByNameImmutable = null;
		this.processedFields = new HashSet<String>();
		this.processedFieldsImmutable = null;
		// Stays -1, with line null, until a line is recorded.
		this.lineNumber = -1;
		this.line = null;
	}
	
	public T getInstance(){
		return instance;
	}
	
	/**
	 * Wraps the map given to the constructor without copying it, so the caller's later changes to
	 * that map stay visible here.
	 */
	public Map<String, Field> getInstanceFieldsByName(){
		if(instanceFieldsByNameImmutable==null){
			instanceFieldsByNameImmutable = Collections.unmodifiableMap(instanceFieldsByName);
		}
		return instanceFieldsByNameImmutable;
	}

	public Set<String> getProcessedFieldNames() {
		if(processedFieldsImmutable==null){
			processedFieldsImmutable = Collections.unmodifiableSet(processedFields);
		}
		return processedFieldsImmutable;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String getLine() {
		return line;
	}
	
	
	
}
