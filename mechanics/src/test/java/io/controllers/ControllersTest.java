/*
 * Builds a gamepad from JInput's abstract controller and component classes, with fixed values. It
 * checks how ControllerData sorts the components into button, axis and hat arrays and picks the
 * stick's axes. It also checks how Controllers builds a ControllerID and how ControllerMatcher
 * ranks candidate controllers for a saved ID.
 */
package io.controllers;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

import org.junit.jupiter.api.Test;

/** Controller rules on stand-in controllers made from JInput's public abstract classes. */
public class ControllersTest {
	/**
	 * A component whose poll always returns the value it was built with and which reports itself
	 * as absolute.
	 */
	static class FakeComponent extends AbstractComponent {
		final float value;

		FakeComponent(String name, Component.Identifier id, float value) {
			super(name, id);
			this.value = value;
		}

		@Override
		protected float poll() {
			return value;
		}

		@Override
		public boolean isRelative() {
			return false;
		}
	}

	/**
	 * A USB gamepad with the given components, no child controllers or rumblers, and no device
	 * events.
	 */
	static class FakePad extends AbstractController {
		FakePad(String name, Component... components) {
			super(name, components, new Controller[0], new Rumbler[0]);
		}

		@Override
		protected boolean getNextDeviceEvent(Event event) {
			return false;
		}

		@Override
		public Controller.Type getType() {
			return Controller.Type.GAMEPAD;
		}

		@Override
		public Controller.PortType getPortType() {
			return Controller.PortType.USB;
		}
	}

	@Test
	public void controllerComponentsAndMatching() throws Exception {
		// Components are passed in this order: B, A, Right X, Left X, Left Y, Hat.
		FakePad pad = new FakePad("Fake Pad",
				new FakeComponent("B", Component.Identifier.Button._1, 0),
				new FakeComponent("A", Component.Identifier.Button._0, 1),
				new FakeComponent("Right X", Component.Identifier.Axis.RX, 0),
				new FakeComponent("Left X", Component.Identifier.Axis.X, 0.9f),
				new FakeComponent("Left Y", Component.Identifier.Axis.Y, 0),
				new FakeComponent("Hat", Component.Identifier.Axis.POV, 0.25f));
		ControllerData data = new ControllerData(pad);
		assertEquals("B", data.comps[Controllers.TYPE_BUTTON][0].getName());
		// The axes are not kept in the order they were passed: Left X comes first and Left Y last.
		// The hat goes into its own array.
		assertEquals(Arrays.asList("Left X", "Right X", "Left Y"), Arrays.asList(
				data.comps[Controllers.TYPE_AXIS][0].getName(), data.comps[Controllers.TYPE_AXIS][1].getName(), data.comps[Controllers.TYPE_AXIS][2].getName()));
		assertEquals(0, data.xAxisIndex);
		assertEquals(2, data.yAxisIndex);
		assertEquals(1, data.comps[Controllers.TYPE_POV].length);

		Controllers controllers = new Controllers(20);
		FakePad other = new FakePad("Fake Pad Pro");
		ControllerID id = controllers.makeControllerID(pad);
		// The 6 in the ID is the pad's component count.
		assertEquals(new ControllerID("Fake Pad", 6, pad.getPortNumber(), true), id);
		ArrayList<Controller> candidates = new ArrayList<Controller>(Arrays.asList(null, other, pad));
		// Sorting with the matcher puts the controller that fits the ID first, ahead of one with a
		// longer name, and null last.
		Collections.sort(candidates, new ControllerMatcher(controllers, id));
		assertSame(pad, candidates.get(0));
		assertNull(candidates.get(2), "no controller ranks below any whose name fits");
		assertEquals(new ControllerID(), controllers.makeControllerID(null));
		assertTrue(new ControllerID().isNull());

	}
}
