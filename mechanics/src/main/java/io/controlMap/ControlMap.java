/*
 * Stores the player's control settings in public fields: the chosen controller, a skin override,
 * boolean and double options bounded by @Min/@Max, and button and axis mappings labelled with
 * @MappingGroup. The static ShallowSerializer reads and writes these fields to controls.txt.
 * copyFrom copies another map's settings into this one, and its keyboardMouse and controller flags
 * are passed on to each button and axis mapping's own copy. The copy uses reflection over the
 * public fields, so a new ButtonMapping or AxisMapping field is included without further changes.
 */
package io.controlMap;

import io.controllers.ControllerID;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import owg.shallowserializer.ShallowSerializer;
import owg.shallowserializer.ShallowSerializer.Comment;
import owg.shallowserializer.TerminationCondition;

import settings.Decorations.Max;
import settings.Decorations.Min;
import settings.Writable;

public class ControlMap implements Writable {

	/* Controller Info */

	@Comment("Current Controller")
	public ControllerID currentControllerID = new ControllerID();

	@Comment("User-specified Controller Skin")
	public String controllerSkinOverride = null;

	/* Controller & Camera Settings */

	@Comment("Invert Camera Y")
	public BooleanMapping invertCameraY = new BooleanMapping(false);

	@Comment("Invert Flight Y")
	public BooleanMapping invertFlightY = new BooleanMapping(false);

	@Comment("Camera Sensitivity")
	@Min(0.1)
	@Max(1.0)
	public DoubleMapping cameraSensitivity = new DoubleMapping(0.5);

	@Comment("Flight Sensitivity")
	@Min(0.1)
	@Max(1.0)
	public DoubleMapping flightSensitivity = new DoubleMapping(0.5);

	@Comment("Axis Dead Zone")
	@Min(0.0)
	@Max(0.9)
	public DoubleMapping deadZone = new DoubleMapping(0.2);

	/* Camera Movement */

	@Comment("Camera Left")
	@MappingGroup(group = "Camera Movement", simpleName = "Left")
	public ButtonMapping cameraLeft = new ButtonMapping(KeyEvent.VK_LEFT, -1);
	@Comment("Camera Right")
	@MappingGroup(group = "Camera Movement", simpleName = "Right")
	public ButtonMapping cameraRight = new ButtonMapping(KeyEvent.VK_RIGHT, -1);
	@Comment("Camera Up")
	@MappingGroup(group = "Camera Movement", simpleName = "Up")
	public ButtonMapping cameraUp = new ButtonMapping(KeyEvent.VK_UP, -1);
	@Comment("Camera Down")
	@MappingGroup(group = "Camera Movement", simpleName = "Down")
	public ButtonMapping cameraDown = new ButtonMapping(KeyEvent.VK_DOWN, -1);

	@Comment("Camera X Axis")
	@MappingGroup(group = "Camera Movement", simpleName = "X Axis")
	public AxisMapping cameraX = new AxisMapping(0);
	@Comment("Camera Y Axis")
	@MappingGroup(group = "Camera Movement", simpleName = "Y Axis")
	public AxisMapping cameraY = new AxisMapping(1);

	@Comment("Free Look (Flying)")
	public ButtonMapping cameraMode = new ButtonMapping(-1, -1);

	@Comment("Free Look Smoothing")
	public BooleanMapping freeLookSmoothing = new BooleanMapping(false);

	/* Camera Zoom */

	@Comment("Camera Zoom In")
	@MappingGroup(group = "Camera Zoom", simpleName = "In")
	public ButtonMapping cameraZoomIn = new ButtonMapping(-1, -1);
	@Comment("Camera Zoom Out")
	@MappingGroup(group = "Camera Zoom", simpleName = "Out")
	public ButtonMapping cameraZoomOut = new ButtonMapping(-1, -1);

	@Comment("Camera Zoom Axis")
	@MappingGroup(group = "Camera Zoom", simpleName = "Axis")
	public AxisMapping cameraZoom = new AxisMapping(2);

	@Comment("Camera Zoom Reset")
	public ButtonMapping cameraZoomReset = new ButtonMapping(-1, 2);

	@Comment("Default Zoom Distance")
	@Min(0.0)
	@Max(1.0)
	public DoubleMapping defaultZoom = new DoubleMapping(0.66);

	@Comment("Invert Camera Zoom")
	public BooleanMapping invertCameraZoom = new BooleanMapping(false);

	@Comment("Slider Zoom")
	public BooleanMapping sliderZoom = new BooleanMapping(false);

	/* Movement */

	@Comment("Move Left")
	@MappingGroup(group = "Movement", simpleName = "Left")
	public ButtonMapping moveLeft = new ButtonMapping(KeyEvent.VK_A, -1);
	@Comment("Move Right")
	@MappingGroup(group = "Movement", simpleName = "Right")
	public ButtonMapping moveRight = new ButtonMapping(KeyEvent.VK_D, -1);
	@Comment("Move Forward")
	@MappingGroup(group = "Movement", simpleName = "Forward")
	public ButtonMapping moveUp = new ButtonMapping(KeyEvent.VK_W, -1);
	@Comment("Move Backwards")
	@MappingGroup(group = "Movement", simpleName = "Backwards")
	public ButtonMapping moveDown = new ButtonMapping(KeyEvent.VK_S, -1);

	@Comment("Movement X Axis")
	@MappingGroup(group = "Movement", simpleName = "X Axis")
	public AxisMapping moveX = new AxisMapping(-1);
	@Comment("Movement Y Axis")
	@MappingGroup(group = "Movement", simpleName = "Y Axis")
	public AxisMapping moveY = new AxisMapping(-1);
	@Comment("Hold To Trot")
	public ButtonMapping walk = new ButtonMapping(KeyEvent.VK_SHIFT, -1);

	/* Rolling */
	@Comment("Roll Left")
	@MappingGroup(group = "Rolling", simpleName = "Left")
	public ButtonMapping rollLeft = new ButtonMapping(KeyEvent.VK_Q, -1);
	@Comment("Roll Right")
	@MappingGroup(group = "Rolling", simpleName = "Right")
	public ButtonMapping rollRight = new ButtonMapping(KeyEvent.VK_E, -1);

	@Comment("Roll Left Axis")
	@MappingGroup(group = "Rolling", simpleName = "Left Axis")
	public AxisMapping roll = new AxisMapping(-1);
	@Comment("Roll Right Axis")
	@MappingGroup(group = "Rolling", simpleName = "Right Axis")
	public AxisMapping reverseRoll = new AxisMapping(-1);

	/* Jump */

	@Comment("Jump")
	public ButtonMapping jump = new ButtonMapping(KeyEvent.VK_SPACE, -1);

	/* Fly */
	@Comment("Flap")
	public ButtonMapping flap = new ButtonMapping(KeyEvent.VK_SPACE, -1);
	@Comment("Retract Wings")
	public ButtonMapping unflap = new ButtonMapping(KeyEvent.VK_SHIFT, -1);

	/* Fight */
	@Comment("Punch/Kick")
	public ButtonMapping attack = new ButtonMapping(-1, 1);

	@Comment("Dodge/Dash")
	public ButtonMapping dodge = new ButtonMapping(-1, 3);

	/* Other Keys */

	@Comment("Pause Menu")
	public ButtonMapping pause = new ButtonMapping(-1, -1);

	@Comment("Documents")
	public ButtonMapping documents = new ButtonMapping(KeyEvent.VK_N, -1);

	@Comment("Map")
	public ButtonMapping map = new ButtonMapping(KeyEvent.VK_M, -1);

	@Comment("Load Last Save")
	public ButtonMapping reload = new ButtonMapping(-1, -1);

	/* Menu Controls */

	@Comment("Swap Menu Buttons")
	public BooleanMapping swapMenuButtons = new BooleanMapping(false);

	@Comment("X/Y Axis Menu Movement")
	public BooleanMapping axisMenuMovement = new BooleanMapping(true);

	/* Control Map Implementation */

	/**
	 * @see #serializer
	 */
	public static final String FILE_NAME = "controls.txt";

	/**
	 * Clears an empty or "null" controller skin override after reading
	 */
	public static ShallowSerializer<ControlMap> serializer = new ShallowSerializer<ControlMap>(ControlMap.class) {

		@Override
		public void read(Reader in, ControlMap instance, TerminationCondition<? super ControlMap> terminationCondition) throws IOException {
			try {
				super.read(in, instance, terminationCondition);
			} finally {
				if (instance.controllerSkinOverride != null) {
					// Trim and filter out empty values
					instance.controllerSkinOverride = instance.controllerSkinOverride.trim();
					if (instance.controllerSkinOverride.equals("null") || instance.controllerSkinOverride.isEmpty()) {
						instance.controllerSkinOverride = null;
					}
				}
			}
		}

	};

	@Override
	public void save() {
		serializer.write(FILE_NAME, this);
	}

	/**
	 * Copies the option fields listed below and then every button and axis mapping from srcMap.
	 * The two flags decide which side of each mapping is copied, and deadZone is copied only when
	 * controller is true.
	 */
	public void copyFrom(ControlMap srcMap, boolean keyboardMouse, boolean controller) {

		// Control Groups
		if (controller) {
			this.deadZone.copyFrom(srcMap.deadZone);
		}
		this.cameraSensitivity.copyFrom(srcMap.cameraSensitivity);
		this.invertCameraY.copyFrom(srcMap.invertCameraY);
		this.flightSensitivity.copyFrom(srcMap.flightSensitivity);
		this.invertFlightY.copyFrom(srcMap.invertFlightY);
		this.freeLookSmoothing.copyFrom(srcMap.freeLookSmoothing);
		this.invertCameraZoom.copyFrom(srcMap.invertCameraZoom);
		this.sliderZoom.copyFrom(srcMap.sliderZoom);
		this.swapMenuButtons.copyFrom(srcMap.swapMenuButtons);
		this.axisMenuMovement.copyFrom(srcMap.axisMenuMovement);

		// Copy all button and axis mappings
		try {
			// getFields returns only public fields. Static ones are skipped, which leaves out
			// serializer and FILE_NAME, and each mapping field of srcMap is copied into the same
			// field of this map.
			for (Field f : this.getClass().getFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					if (ButtonMapping.class.isAssignableFrom(f.getType())) {
						final ButtonMapping src = (ButtonMapping) f.get(srcMap);
						final ButtonMapping dst = (ButtonMapping) f.get(this);
						dst.copyFrom(src, keyboardMouse, controller);
					} else if (AxisMapping.class.isAssignableFrom(f.getType())) {
						final AxisMapping src = (AxisMapping) f.get(srcMap);
						final AxisMapping dst = (AxisMapping) f.get(this);
						dst.copyFrom(src, keyboardMouse, controller);
					}
				}
			}
		} catch (Exception err) {
			// Reflection failures are rethrown unchecked, so any fields copied before the failure
			// keep their new values.
			throw new RuntimeException(err);
		}
	}

}
