/*
 * Checks the link rules kept by LinkState through a small linkable entity: links that would close
 * a loop are refused, links to a destroyed entity go away and come back when it is revived, and
 * the loop check doesn't pass through a CaveLinkable. Node hands each Linkable call to its
 * LinkState and counts the link changes it is told of.
 */
package mechanics.editor;

import static org.junit.jupiter.api.Assertions.*;

import game.Entity;

import mechanics.CaveLinkable;

import org.junit.jupiter.api.Test;

import util.V3D;

public class LinkableTest {
	/** A linkable entity keeping its links in a LinkState, as the placed objects do. */
	static class Node extends Entity implements Linkable {
		final LinkState links = new LinkState(this);
		/**
		 * Counts only CHANGE_LINKED_OBJECTS notices.
		 */
		int changes = 0;

		Node() {
			super(new V3D());
		}

		public void addLink(Linkable b) {
			// A refused link shows up as an IllegalArgumentException from this call, as the test
			// expects.
			links.addIfAccepted(this, b);
		}

		/** Refuses a link from l when l is already reached from here. */
		public boolean acceptLink(Linkable l) {
			// failIfRecursive throws rather than returning false, so true is reached only when no
			// loop is found.
			links.failIfRecursive(l);
			return true;
		}

		public void breakLink(Linkable b) {
			links.breakLink(b);
		}

		public Linkable[] getLinks() {
			return links.getLinks();
		}

		public void setLinks(Linkable[] newLinks) {
			links.setLinks(newLinks);
		}

		public Object push(Linkable source, Object arg) {
			return null;
		}

		public void sendInitialMessage() {
		}

		public void transformationChanged(byte how) {
			if (how == CHANGE_LINKED_OBJECTS)
				changes++;
		}

		public void forceEagerEvaluation() {
		}
	}

	static class CaveNode extends Node implements CaveLinkable {
	}

	@Test
	public void loopsAreRefusedAndDestroyedLinksComeBack() {
		Node a = new Node(), b = new Node(), c = new Node();
		a.addLink(b);
		b.addLink(c);
		assertThrows(IllegalArgumentException.class, () -> c.addLink(a), "c -> a would close a -> b -> c");
		assertTrue(a.links.containsInTree(a.getLinks(), c, null));

		b.destroy();
		assertEquals(0, a.getLinks().length, "a destroyed target is unlinked");
		// One notice for the unlink; revival adds a second for the relink.
		assertEquals(1, a.changes);
		b.revive();
		assertArrayEquals(new Linkable[] {b}, a.getLinks(), "and linked again when revived");
		assertEquals(2, a.changes);

		Node x = new Node(), cave = new CaveNode(), z = new Node();
		x.addLink(cave);
		cave.addLink(z);
		// z -> x would close x -> cave -> z, but the check stops at the cave node, so the link is
		// kept.
		z.addLink(x);
		assertArrayEquals(new Linkable[] {x}, z.getLinks(), "links through a cave linkable are not followed");
	}
}
