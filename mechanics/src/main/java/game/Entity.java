package game;

import game.environment.World;

import graphics.Tex;

import java.util.ArrayList;

import mechanics.DestructionListener;
import mechanics.SectionMask;

import util.V3D;

/**
 * A thing in the world, which the world steps (beginStep, step, endStep) and draws in the order
 * of their depth, deepest first. Made entities join World.me at once. Each has a unique ID and a
 * name (the editor's), and tells its destruction listeners when it is destroyed or revived.
 */
public abstract class Entity {
	/** In every section. */
	public static final SectionMask SECTION_MASK_ALL = new SectionMask(~0L);

	/**
	 * The vector is final and setPosition copies into it, so anything holding it, such as
	 * MagicWings with its pony's pos, follows the entity.
	 */
	public final V3D pos;
	public final V3D speed = new V3D();
	public float xScale = 1, yScale = 1;
	/** Turn about z, in radians. */
	public float angle = 0;
	public Tex tex;
	public double image = 0;
	/** Sub-images of its texture a step, for those that animate it. */
	public float imageSpeed = 0;
	public float[] color = {1, 1, 1, 1};
	public boolean visible = true;
	/** Steps until each alarm goes off (0: not set); then alarmTriggered gets its index. */
	public final int[] alarm = new int[3];
	private int depth;
	private SectionMask sectionMask = SECTION_MASK_ALL;
	private boolean destroyed = false;
	private static long lastID = 0;
	/**
	 * IDs start at 1 and rise with each entity made; getDefaultName appends the ID, e.g. Pony7.
	 */
	private final long id = ++lastID;
	private String name;
	private final ArrayList<DestructionListener> destructionListeners = new ArrayList<DestructionListener>();

	public Entity(V3D pos) {
		this(pos, 0);
	}

	public Entity(V3D pos, int depth) {
		this.pos = pos;
		this.depth = depth;
		// Without a world the entity is made but not added, so it is neither stepped nor drawn.
		if (World.me != null)
			World.me.add(this);
	}

	/** One that starts at that frame of its texture. */
	public Entity(V3D pos, int depth, double image) {
		this(pos, depth);
		this.image = image;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
		// The world is told so it can re-sort its drawing order.
		if (World.me != null)
			World.me.depthChanged(this);
	}

	public SectionMask getSectionMask() {
		return sectionMask;
	}

	public void setSectionMask(SectionMask mask) {
		sectionMask = mask;
	}

	/** Counts the alarms down, before the step; called by the world. */
	public void stepAlarms() {
		for (int i = 0; i < alarm.length; i++)
			if (alarm[i] > 0 && --alarm[i] == 0)
				alarmTriggered(i);
	}

	public void alarmTriggered(int alarmIndex) {
	}

	public void beginStep() {
	}

	public void step() {
	}

	public void endStep() {
	}

	public void render() {
	}

	/** Takes the entity out of the world. */
	public void destroy() {
		destroyed = true;
		if (World.me != null)
			World.me.remove(this);
		// A copy is iterated so that listeners may remove themselves while being called.
		for (DestructionListener l : new ArrayList<DestructionListener>(destructionListeners))
			l.instanceDestroyed(this);
	}

	/** Puts a destroyed entity back into the world. */
	public void revive() {
		destroyed = false;
		if (World.me != null)
			World.me.add(this);
		for (DestructionListener l : new ArrayList<DestructionListener>(destructionListeners))
			l.instanceRevived(this);
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public void addDestructionListener(DestructionListener l) {
		destructionListeners.add(l);
	}

	public void removeDestructionListener(DestructionListener l) {
		destructionListeners.remove(l);
	}

	public long getID() {
		return id;
	}

	public String getName() {
		return name != null ? name : getDefaultName();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultName() {
		return getClass().getSimpleName() + id;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public V3D getPosition() {
		return pos;
	}

	public void setPosition(V3D position) {
		pos.set(position);
	}

	public float getXScale() {
		return xScale;
	}

	public float getYScale() {
		return yScale;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + pos;
	}
}
