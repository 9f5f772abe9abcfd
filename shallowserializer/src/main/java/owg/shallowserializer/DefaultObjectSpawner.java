/*
 * Creates new instances of a class through its declared no-argument constructor. If that
 * constructor is missing, the spawner's constructor throws at once. Any reflective failure during
 * spawn is wrapped in a RuntimeException.
 */
package owg.shallowserializer;

import java.lang.reflect.Constructor;

public class DefaultObjectSpawner<T> implements ObjectSpawner<T>{

	private Constructor<T> constructor;
	
	public DefaultObjectSpawner(Class<T> targetClass) throws RuntimeException{
		
		try {
			
			// getDeclaredConstructor also finds non-public constructors, and setAccessible lets a
			// private one be invoked.
			constructor = targetClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(
					new StringBuilder("Cannot create a ").append(this.getClass().getSimpleName())
					.append(" for class: ").append(targetClass).append(" because it does not have an accessible no-args constructor...").toString(), e);
		}
	}
	
	@Override
	public T spawn() {
		try{
			return constructor.newInstance();
		} catch(Exception err) {
			throw new RuntimeException(err);
		}
	}

}
