/*
 * Declares one method that produces a new value of type T each time it is called.
 */
package owg.shallowserializer;

public interface ObjectSpawner<T>{
	
	public T spawn();
	
}
