package mechanics.editor;

import mechanics.Destructible;
import mechanics.SectionMask;

import util.V3D;

/**
 * Change flags are bit masks that can be OR'ed together and passed to transformationChanged.
 */
public interface Placeable extends Destructible {
	byte CHANGE_POSITION = 1;
	byte CHANGE_SCALE = 2;
	byte CHANGE_ROTATION = 4;
	/**
	 * As a byte, -57 is binary 11000111: the three spatial bits plus the two highest bits, without
	 * 8, 16 or 32.
	 */
	byte CHANGE_ALL_TRANSFORMATIONS = -57;
	byte CHANGE_SPATIAL_TRANSFORMATIONS = 7;
	byte CHANGE_OTHER_VISUAL_PARAMETER = 8;
	byte CHANGE_CUSTOM_PARAMETER = 16;
	byte CHANGE_LINKED_OBJECTS = 32;
	byte CHANGE_METADATA = 64;
	/**
	 * -1 sets all eight bits.
	 */
	byte CHANGE_ALL_PARAMETERS = -1;
	
	int getDepth();
	boolean isVisible();
	V3D getPosition();
	void setPosition(V3D position);
	String getName();
	void setName(String name);
	String getDefaultName();
	void transformationChanged(byte how);
	/************
	 * If a Placeable updates its' appearance lazily, for efficiency reasons, create this method
	 * to force the object to reflect its' current parameter state (w/o dropping lazy updating)
	 */
	void forceEagerEvaluation();
	void destroy();
	void revive();
	void setSectionMask(SectionMask sectionMask);
	SectionMask getSectionMask();
	long getID();
	
	public static interface VisualDataUser {}
	
	public static interface Hideable extends Placeable, VisualDataUser {
		void setVisible(boolean visible);
	}
	
	public static interface DepthPlaceable extends Placeable {
		void setDepth(int depth);
	}
}
