/*
 * Defines objects that can be linked to one another and pass messages along those links through
 * push, plus LinkState, a helper that keeps an owner's links. LinkState stores the links in a list
 * and caches them as an array. It registers itself as a destruction listener on each linked
 * object. When a linked object is destroyed, LinkState breaks the link through the owner; when the
 * object is revived, it restores the link. Before a link is made, containsInTree walks links
 * recursively so that failIfRecursive can reject a trigger loop.
 */
package mechanics.editor;

import game.Entity;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import mechanics.CaveLinkable;
import mechanics.DestructionListener;

import util.Asserter;

public interface Linkable extends Placeable {
	
	void addLink(Linkable b) throws IllegalArgumentException;
	
	/**
	 * A callback method asking whether a link to l is OK.
	 * @throws IllegalArgumentException: If a link to l is forbidden.
	 */
	boolean acceptLink(Linkable l) throws IllegalArgumentException;
	
	void breakLink(Linkable b);
	
	Linkable[] getLinks();
	
	void setLinks(Linkable[] newLinks);
	
	Object push(Linkable source, Object arg);
	void sendInitialMessage();

	/**
	 * Two-state messages; the static helpers convert between them and booleans.
	 */
	enum DefaultMessage {
		TriggerOn,
		TriggerOff;
		
		/**
		 * Only TriggerOn yields true, so a null event yields false.
		 */
		public static boolean boolValue(DefaultMessage event) {
			if (event == TriggerOn) return true; else return false;
		}
		
		/**
		 * A null event maps to TriggerOn, because anything other than TriggerOn is treated as off.
		 */
		public static DefaultMessage inverseOf(DefaultMessage event) {
			if (event == TriggerOn) return TriggerOff; else return TriggerOn;
		}
		public static DefaultMessage valueOf(boolean on) {
			if (on) return TriggerOn; else return TriggerOff;
		}
	}
	
	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	public @interface HelpText {
		String value();
	}
	
	public static class LinkState implements DestructionListener, Iterable<Linkable> {
		
		public final Linkable owner;
		
		/**
		 * True for any CaveLinkable, unless it is a MaybeCaveLinkable whose isCaveLinkable()
		 * reports false.
		 */
		public static boolean isCaveLinkable(Object l) {
			return l instanceof CaveLinkable && (!(l instanceof CaveLinkable.MaybeCaveLinkable)
					|| ((CaveLinkable.MaybeCaveLinkable) l).isCaveLinkable());
		}
		
		/**
		 * Set while instanceDestroyed or instanceRevived calls back into the owner. This keeps the
		 * listener registered on a destroyed object, so a later revive still reaches this state.
		 */
		private boolean destructionNotifyFlag = false;
		
		public LinkState(Linkable owner)
		{ this.owner = owner; }
		
		private ArrayList<Linkable> list = new ArrayList<Linkable>();
		/**
		 * Lazily built snapshot of list, reset on every change; getLinks hands out this shared
		 * array.
		 */
		private Linkable[] array = null;
		
		public void addLink(Linkable obj)
		{
			list.add(obj);
			array = null;
			if (!destructionNotifyFlag) obj.addDestructionListener(this);
		}
		public void breakLink(Linkable obj)
		{
			Asserter.check(list.remove(obj));
			array = null;
			if (!destructionNotifyFlag) obj.removeDestructionListener(this);
		}
		public Linkable[] getLinks()
		{
			if (array == null)
			{
				array = new Linkable[list.size()];
				list.toArray(array);
			}
			return array;
		}
		
		public void setLinks(Linkable[] links)
		{
			// Re-registers listeners regardless of destructionNotifyFlag, since it replaces the
			// whole set.
			for (Linkable l : list) l.removeDestructionListener(this);
			list.clear();
			list.addAll(Arrays.asList(links));
			for (Linkable l : list) l.addDestructionListener(this);
			array = null;
		}

		@Override
		public void instanceDestroyed(Entity e)
		{
			assert (e instanceof Linkable);
			destructionNotifyFlag = true;
			// Goes through the owner rather than the list, so the owner's own breakLink
			// bookkeeping runs before the change is announced.
			owner.breakLink((Linkable) e);
			destructionNotifyFlag = false;
			owner.transformationChanged(CHANGE_LINKED_OBJECTS);
		}

		@Override
		public void instanceRevived(Entity e)
		{
			assert (e instanceof Linkable && !list.contains((Linkable) e));
			destructionNotifyFlag = true;
			owner.addLink((Linkable) e);
			destructionNotifyFlag = false;
			owner.transformationChanged(CHANGE_LINKED_OBJECTS);
		}

		public boolean contains(Linkable obj)
		{
			return list.contains(obj);
		}
		
		/**
		 * Depth-first search through links of links, without a visited set. CaveLinkable nodes are
		 * neither matched nor descended, and a CaveLinkable needle always gives false. previous is
		 * the node whose links are being scanned, so finding it there means a self-link; that
		 * branch is then abandoned.
		 */
		public boolean containsInTree(Linkable[] haystack, Linkable needle, Linkable previous)
		{
			if (isCaveLinkable(needle)) {
				System.out.println("Note: Cannot check for link loop for CaveLinkable "+needle);
				return false;
			}
			for (Linkable l : haystack)
			{
				if (!isCaveLinkable(l))
				{
					if (l == needle)
						return true;
					else if (l == previous)
					{
						new Throwable("Unexpected Error: " + l + " has been linked to itself!").printStackTrace();
						return false;
					}
					if (containsInTree(l.getLinks(), needle, l))
						return true;
				}
			}
			return false;
		}
		
		public void failIfRecursive(Linkable source) throws IllegalArgumentException
		{
			// Throws if source is already reachable from this owner's links, for example when the
			// owner links to B and B links to source.
			if (containsInTree(getLinks(), source, null))
				throw new IllegalArgumentException("Linking these objects would make a trigger loop");
		}
		
		/**
		 * Adds the link if other accepts the link.
		 * @throws IllegalArgumentException
		 */
		public void addIfAccepted(Linkable me, Linkable other) throws IllegalArgumentException
		{
			// acceptLink may itself throw instead of returning false.
			if (other.acceptLink(me))
				addLink(other);
			else throw new IllegalArgumentException(me+" cannot be linked to "+other+"...");
		}

		@Override
		public Iterator<Linkable> iterator() {
			// Iterates a snapshot, so later link changes don't affect a running loop, and remove()
			// is unsupported.
			return Arrays.asList(getLinks()).iterator();
		}

		public int size() {
			// Counts duplicate entries separately.
			return list.size();
		}
		
	}
}
