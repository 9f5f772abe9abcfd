package audio;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A fixed set of resources lent to users. A user asking with a priority gets a free resource, or
 * else one taken back from the holder with the lowest current priority below its own.
 */
public class ResourcePool<R, U extends ResourceUser<R>> {
	private final ArrayList<R> free;
	private final HashMap<U, R> lent = new HashMap<U, R>();
	/** A holder is only displaced by a claim whose priority exceeds the holder's by more than this. */
	private final double margin;

	public ResourcePool(ArrayList<R> resources, double margin) {
		this.free = new ArrayList<R>(resources);
		this.margin = margin;
	}

	/** A resource for the user, or null when every holder needs its resource at least as much. */
	public synchronized R claim(U user, double priority) {
		// A user that already holds a resource keeps it, whatever priority it asks with.
		R r = lent.get(user);
		if(r != null) {
			return r;
		}
		if(free.isEmpty()) {
			U weakest = null;
			double lowest = Double.MAX_VALUE;
			for(U u : lent.keySet()) {
				double p = u.getCurrentPriority();
				if(p < lowest) {
					lowest = p;
					weakest = u;
				}
			}
			// For example, with a margin of 0.5 a holder at 1.0 yields only to a priority above
			// 1.5. weakest is null only when nothing is lent, meaning the pool has no resources at
			// all.
			if(weakest == null || lowest + margin >= priority) {
				return null;
			}
			// The resource goes back to free, so the remove below has an element to take.
			release(weakest);
		}
		// Resources are lent from the end of the list, so the most recently freed one goes out
		// first.
		r = free.remove(free.size() - 1);
		lent.put(user, r);
		return r;
	}

	/** Takes the user's resource back, through the user's reclaimResource. */
	public synchronized void release(U user) {
		R r = lent.remove(user);
		if(r != null) {
			user.reclaimResource();
			free.add(r);
		}
	}

}
