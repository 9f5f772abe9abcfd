/*
 * An empty public class that declares no fields or methods.
 */
package owg.shallowserializer;

public class CharReaderState{
	
}
