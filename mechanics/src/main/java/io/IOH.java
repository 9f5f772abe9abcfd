package io;

import graphics.Tex;
import io.controlMap.AxisMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.ControlMap;
import io.controlMap.DoubleMapping;
import io.controlMap.Mapping;
import io.controlMap.MappingGroup;
import io.controllers.ControllerID;
import io.controllers.ControllerModelInfo;
import io.controllers.Controllers;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import main.Main;

import mechanics.MouseFading;

import owg.shallowserializer.ShallowSerializer.Comment;

import settings.Decorations.Max;
import settings.Decorations.Min;

import util.Pair;

/**
 * The input hub. Key, mouse and controller input arrives on the window's threads and is taken in
 * at beginStep, so during a step the state holds still: what is held, what was pressed or released
 * this step (in AWT VK codes and MouseEvent buttons), the mouse position and wheel, and the
 * controller. Each step's input also goes out as IOHEvents to the listeners whose game state is
 * instated. The control bindings (controls) are read from controls.txt by init.
 */
public class IOH {
	public static final File CONTROLLERS_DIR = new File("res/controllers");

	public static ControlMap controls;

	private static Controllers controllers;
	private static ControllerSkin skin, mouseSkin;
	private static IOHFocusManager focusManager;
	private static IOHFocusManager.GameFocus lastFocus;

	private static final LinkedHashSet<IOHListener> listeners = new LinkedHashSet<IOHListener>();
	/** Input from the window threads: {eventType, code}, or {-1, x, y} for a mouse move. */
	private static final ConcurrentLinkedQueue<int[]> raw = new ConcurrentLinkedQueue<int[]>();
	/**
	 * The window thread adds to this and beginStep reads it, hence volatile.
	 */
	private static volatile float rawWheel;

	/**
	 * The Pressed and Released sets hold one step only; endStep clears them.
	 */
	private static final HashSet<Integer> keys = new HashSet<Integer>(), keysPressed = new HashSet<Integer>(), keysReleased = new HashSet<Integer>();
	private static final HashSet<Integer> buttons = new HashSet<Integer>(), buttonsPressed = new HashSet<Integer>();
	private static final HashSet<Integer> controllerButtons = new HashSet<Integer>(), controllerPressed = new HashSet<Integer>();
	private static final HashMap<Integer, Integer> povDirections = new HashMap<Integer, Integer>();
	private static int mouseX, mouseY;
	private static boolean mouseMoved, relativeMouse;
	private static float wheel;

	/** NEWT key codes to AWT key codes, for the keys both name alike. */
	private static final HashMap<Integer, Integer> newtToAwt = new HashMap<Integer, Integer>();

	/** Reads the bindings, starts the controllers and the focus tracking, and listens to the window. */
	public static void init() {
		controls = ControlMap.serializer.read(ControlMap.FILE_NAME);
		fillMappingInfo(controls);
		try {
			// Throwable is caught because loading the native input library can fail with an Error.
			// With controllers null, every controller query below answers empty, 0 or -1.
			controllers = new Controllers(20);
		} catch(Throwable t) {
			System.err.println("Warning: No game controllers: " + t);
			controllers = null;
		}
		focusManager = new IOHFocusManager();
		// Changes of the AWT focus owner feed the focus state that beginStep reads.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", focusManager);
		if(Main.canvas instanceof com.jogamp.newt.Window)
			listenNewt((com.jogamp.newt.Window) Main.canvas);
		else if(Main.canvas instanceof Component)
			listenAwt((Component) Main.canvas);
	}

	/** Called once textures can be made: loads the controller skins. */
	public static void initd() {
		reloadSkin();
		mouseSkin = new ControllerSkin(findModel("mouse"));
	}

	/** Loads the skin of the current controller (or of the override) again. */
	public static void reloadSkin() {
		if(skin != null)
			skin.destroy();
		skin = new ControllerSkin(controls.currentControllerID);
	}

	/** The controllers found; none when JInput could not be loaded. */
	public static ControllerID[] getControllerIDs() {
		return controllers == null ? new ControllerID[0] : controllers.getControllers();
	}

	/**
	 * Fills each mapping's name from its field's @Comment, its group and simple name from
	 * @MappingGroup, and each DoubleMapping's range from @Min and @Max. Reading the file replaces
	 * the mapping objects, so this follows every read.
	 */
	public static void fillMappingInfo(ControlMap map) {
		// getFields sees public fields only, so a mapping has to be a public field to be filled.
		for(Field f : ControlMap.class.getFields()) {
			if(!Mapping.class.isAssignableFrom(f.getType()))
				continue;
			try {
				Mapping m = (Mapping) f.get(map);
				Comment c = f.getAnnotation(Comment.class);
				// Without @Comment, the field name serves as the name.
				m.name = c != null ? c.value() : f.getName();
				MappingGroup g = f.getAnnotation(MappingGroup.class);
				if(g != null) {
					m.group = g.group();
					m.simpleName = g.simpleName();
				}
				if(m instanceof DoubleMapping) {
					Min min = f.getAnnotation(Min.class);
					Max max = f.getAnnotation(Max.class);
					if(min != null)
						((DoubleMapping) m).min = min.value();
					if(max != null)
						((DoubleMapping) m).max = max.value();
				}
			} catch(IllegalAccessException e) {
				// The fields come from getFields and are public, so this is not expected; it is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	private static void listenNewt(com.jogamp.newt.Window w) {
		// The map is built by matching VK_ names across NEWT and AWT; names that only NEWT has are
		// skipped.
		for(Field f : com.jogamp.newt.event.KeyEvent.class.getFields()) {
			if(f.getName().startsWith("VK_")) {
				try {
					Field awt = java.awt.event.KeyEvent.class.getField(f.getName());
					// NEWT codes are shorts, and masking to 0xffff keeps high codes positive.
					// awtKey masks the same way, so lookups match.
					newtToAwt.put(((Number) f.get(null)).intValue() & 0xffff, awt.getInt(null));
				} catch(ReflectiveOperationException e) {
					// no AWT key of that name
				}
			}
		}
		w.addWindowListener(focusManager);
		w.addKeyListener(new com.jogamp.newt.event.KeyAdapter() {
			@Override
			public void keyPressed(com.jogamp.newt.event.KeyEvent e) {
				// Auto-repeat is dropped so that a held key gives one press. On AWT, repeats are
				// dropped in beginStep, because keys.add fails for a key that is already held.
				if(!e.isAutoRepeat())
					raw.add(new int[] {0, awtKey(e.getKeyCode())});
			}

			@Override
			public void keyReleased(com.jogamp.newt.event.KeyEvent e) {
				if(!e.isAutoRepeat())
					raw.add(new int[] {1, awtKey(e.getKeyCode())});
			}
		});
		w.addMouseListener(new com.jogamp.newt.event.MouseAdapter() {
			@Override
			public void mousePressed(com.jogamp.newt.event.MouseEvent e) {
				// The position is queued ahead of the press, so the press is handled with the
				// click point already set.
				raw.add(new int[] {-1, e.getX(), e.getY()});
				raw.add(new int[] {2, e.getButton()});
			}

			@Override
			public void mouseReleased(com.jogamp.newt.event.MouseEvent e) {
				raw.add(new int[] {3, e.getButton()});
			}

			@Override
			public void mouseMoved(com.jogamp.newt.event.MouseEvent e) {
				raw.add(new int[] {-1, e.getX(), e.getY()});
			}

			@Override
			public void mouseDragged(com.jogamp.newt.event.MouseEvent e) {
				raw.add(new int[] {-1, e.getX(), e.getY()});
			}

			@Override
			public void mouseWheelMoved(com.jogamp.newt.event.MouseEvent e) {
				// Index 1 is the vertical rotation. Its sign is flipped so that, as in the AWT
				// sum, positive scrolls toward the bottom.
				rawWheel -= e.getRotation()[1];
			}
		});
	}

	private static int awtKey(short newtCode) {
		Integer k = newtToAwt.get(newtCode & 0xffff);
		// A key with no AWT name passes through with its NEWT code.
		return k == null ? newtCode : k;
	}

	private static void listenAwt(Component c) {
		c.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent e) {
				raw.add(new int[] {0, e.getKeyCode()});
			}

			@Override
			public void keyReleased(java.awt.event.KeyEvent e) {
				raw.add(new int[] {1, e.getKeyCode()});
			}
		});
		MouseAdapter m = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				raw.add(new int[] {-1, e.getX(), e.getY()});
				raw.add(new int[] {2, e.getButton()});
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				raw.add(new int[] {3, e.getButton()});
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				raw.add(new int[] {-1, e.getX(), e.getY()});
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				raw.add(new int[] {-1, e.getX(), e.getY()});
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				rawWheel += (float) e.getPreciseWheelRotation();
			}
		};
		c.addMouseListener(m);
		c.addMouseMotionListener(m);
		c.addMouseWheelListener(m);
	}

	public static void addListener(IOHListener l) {
		listeners.add(l);
	}

	public static void removeListener(IOHListener l) {
		listeners.remove(l);
	}

	/** Takes in the input since the last step and sends its events to the listeners. */
	public static void beginStep() {
		ArrayList<IOHEvent> events = new ArrayList<IOHEvent>();
		IOHFocusManager.GameFocus focus = focusManager.getFocusType();
		// This happens only on the step that first sees FOCUS_LOST. The loss itself is reported
		// about 33 ms after focus leaves.
		if(focus == IOHFocusManager.GameFocus.FOCUS_LOST && lastFocus != focus) {
			// Keys held when the focus went elsewhere would never see their release.
			for(int k : keys)
				raw.add(new int[] {1, k});
			// The releases queued here are drained by the loop below within this same step.
			for(int b : buttons)
				raw.add(new int[] {3, b});
		}
		lastFocus = focus;
		int[] r;
		while((r = raw.poll()) != null) {
			switch(r[0]) {
				case -1:
					// mouseMoved is set only when the point really changes, so a press at the last
					// position does not count as a move.
					if(mouseX != r[1] || mouseY != r[2]) {
						mouseMoved = true;
						MouseFading.mouseEvent();
					}
					mouseX = r[1];
					mouseY = r[2];
					break;
				case 0:
					// add fails for a key already held, so a repeated press makes no second event.
					if(keys.add(r[1])) {
						keysPressed.add(r[1]);
						events.add(new IOHEvent(0, r[1]));
					}
					break;
				case 1:
					// A release for a key not held, such as one pressed before the window had
					// focus, is ignored.
					if(keys.remove(r[1])) {
						keysReleased.add(r[1]);
						events.add(new IOHEvent(1, r[1]));
					}
					break;
				case 2:
					if(buttons.add(r[1])) {
						buttonsPressed.add(r[1]);
						events.add(new IOHEvent(2, r[1]));
					}
					break;
				case 3:
					// Button releases raise an event, but no per-step set records them.
					if(buttons.remove(r[1]))
						events.add(new IOHEvent(3, r[1]));
					break;
			}
		}
		// wheel holds this step's scroll, while rawWheel goes on gathering for the next step.
		wheel = rawWheel;
		rawWheel -= wheel;
		if(controllers != null)
			pollController(events);
		// Events go out in queue order, with keys and mouse ahead of the controller. Listeners are
		// copied so a handler may add or remove them. A null affiliation means the listener always
		// hears.
		for(IOHEvent e : events)
			for(IOHListener l : new ArrayList<IOHListener>(listeners))
				if(l.getAffiliation() == null || l.getAffiliation().isInstated())
					l.handle(e);
	}

	private static void pollController(ArrayList<IOHEvent> events) {
		ControllerID id = controls.currentControllerID;
		for(int[] c : controllers.poll(id)) {
			if(c == null)
				continue;
			if(c[0] == Controllers.TYPE_BUTTON) {
				boolean down = controllers.isButtonPressed(id, c[1]);
				// add or remove only succeeds on a real change, so only edges make events, and a
				// press is recorded only when it goes down.
				if(down ? controllerButtons.add(c[1]) : controllerButtons.remove(c[1])) {
					events.add(new IOHEvent(down ? 4 : 5, c[1]));
					if(down)
						controllerPressed.add(c[1]);
				}
			}else if(c[0] == Controllers.TYPE_POV) {
				// v is a fraction of a full turn. For example, 0.25 gives round(1.0) % 4 = 1 (up),
				// 1.0 wraps to 0 (right), and a negative v means centred (-1).
				float v = controllers.getPOVValue(id, c[1]);
				// A quarter turn from the right per direction: right, up, left, down.
				int dir = v < 0 ? -1 : Math.round(v * 4) % 4;
				Integer old = povDirections.put(c[1], dir);
				// Only a new direction makes an event; returning to centre makes none.
				if(dir != -1 && (old == null || old != dir))
					events.add(new IOHEvent(8 + dir, c[1]));
			}
		}
	}

	/**
	 * Call after all checks of the step, since the per-step sets are cleared here.
	 */
	public static void endStep() {
		controllerPressed.clear();
		keysPressed.clear();
		keysReleased.clear();
		buttonsPressed.clear();
		mouseMoved = false;
	}

	/** The window changed size: the menus hit-test the pointer again. */
	public static void windowResized() {
		mouseMoved = true;
	}

	/** Whether the key is down, or was at some time during this step. */
	public static boolean checkKey(int keyCode) {
		// A key pressed and released within one step still counts as down for that step.
		return keys.contains(keyCode) || keysPressed.contains(keyCode);
	}

	public static boolean checkKeyPressed(int keyCode) {
		return keysPressed.contains(keyCode);
	}

	public static boolean checkKeyReleased(int keyCode) {
		return keysReleased.contains(keyCode);
	}

	/** Whether the control is held: its key, mouse button, or controller button or POV direction. */
	public static boolean isDown(ButtonMapping m) {
		// -1 in a binding field means unbound. A POV binding is held while its POV points in
		// exactly that direction.
		return (m.keyCode != -1 && checkKey(m.keyCode)) || (m.mouseButton != -1 && checkMouse(m.mouseButton))
				|| (m.componentIndex != -1 && (m.povDirection == -1 ? controllerButtons.contains(m.componentIndex)
						: Integer.valueOf(m.povDirection).equals(povDirections.get(m.componentIndex))));
	}

	/** Whether the control was pressed this step (a POV direction counts while held). */
	public static boolean isPressed(ButtonMapping m) {
		return (m.keyCode != -1 && checkKeyPressed(m.keyCode)) || (m.mouseButton != -1 && checkMousePressed(m.mouseButton))
				|| (m.componentIndex != -1 && m.povDirection == -1 && controllerPressed.contains(m.componentIndex));
	}

	public static boolean checkMouse(int button) {
		return buttons.contains(button) || buttonsPressed.contains(button);
	}

	public static boolean checkMousePressed(int button) {
		return buttonsPressed.contains(button);
	}

	public static int mouseX() {
		return mouseX;
	}

	public static int mouseY() {
		return mouseY;
	}

	public static boolean mouseMoved() {
		return mouseMoved;
	}

	/** Wheel steps this step; positive scrolls toward the bottom of a list. */
	public static float getScrollWheelAmount() {
		return wheel;
	}

	/** Moves the pointer to window coordinates. */
	public static void warpPointer(int x, int y) {
		if(Main.canvas instanceof com.jogamp.newt.Window) {
			((com.jogamp.newt.Window) Main.canvas).warpPointer(x, y);
		}else if(Main.canvas instanceof Component) {
			try {
				Point p = ((Component) Main.canvas).getLocationOnScreen();
				// Robot works in screen coordinates, so the component's screen origin is added.
				new Robot().mouseMove(p.x + x, p.y + y);
			} catch(Exception e) {
				System.err.println("Warning: Could not move the pointer: " + e);
			}
		}
		// The new position is queued, so mouseX and mouseY follow at the next beginStep even when
		// no move event arrives.
		raw.add(new int[] {-1, x, y});
	}

	public static boolean isRelativeMouse() {
		return relativeMouse;
	}

	/** Hides the pointer and keeps it in the window, for mouse look. */
	public static void enableRelativeMouse() {
		relativeMouse = true;
		if(Main.canvas instanceof com.jogamp.newt.Window) {
			((com.jogamp.newt.Window) Main.canvas).setPointerVisible(false);
			((com.jogamp.newt.Window) Main.canvas).confinePointer(true);
		}
	}

	/** Shows the pointer again, moved to warpTo unless that is null. */
	public static void disableRelativeMouse(Point warpTo) {
		relativeMouse = false;
		if(Main.canvas instanceof com.jogamp.newt.Window) {
			((com.jogamp.newt.Window) Main.canvas).confinePointer(false);
			((com.jogamp.newt.Window) Main.canvas).setPointerVisible(true);
		}
		if(warpTo != null)
			warpPointer(warpTo.x, warpTo.y);
	}

	public static int getNumAxes() {
		return controllers == null ? 0 : controllers.getNumAxes(controls.currentControllerID);
	}

	/** The controller axis in [-1, 1]; with deadZone, values within the bindings' dead zone read 0. */
	public static float getAxisValue(int index, boolean deadZone) {
		if(controllers == null || index < 0)
			return 0;
		float v = controllers.getAxisValue(controls.currentControllerID, index);
		// Values strictly inside the dead zone read 0; a value equal to it passes through.
		return deadZone && Math.abs(v) < controls.deadZone.value ? 0 : v;
	}

	public static float getAxisDeadZone(int index) {
		return controllers == null ? 0 : controllers.getAxisDeadZone(controls.currentControllerID, index);
	}

	public static int getXAxisIndex() {
		return controllers == null ? -1 : controllers.getXAxisIndex(controls.currentControllerID);
	}

	public static int getYAxisIndex() {
		return controllers == null ? -1 : controllers.getYAxisIndex(controls.currentControllerID);
	}

	/** The folder of a controller model under CONTROLLERS_DIR, or null when there is none. */
	private static ControllerModelInfo findModel(String folderName) {
		File dir = new File(CONTROLLERS_DIR, folderName);
		if(!dir.isDirectory())
			return null;
		File skinFile = new File(dir, "skin.txt");
		// skin.txt is optional, and the model has no skin file when it is absent.
		return new ControllerModelInfo(dir, skinFile.exists() ? skinFile : null, null);
	}

	/**
	 * The model folder for a controller: the skin override when set, else the first folder under
	 * CONTROLLERS_DIR whose name the controller's name contains; null when none fits.
	 */
	public static ControllerModelInfo findSuggestedControllerModel(ControllerID id) {
		if(controls.controllerSkinOverride != null)
			return findModel(controls.controllerSkinOverride);
		File[] dirs = CONTROLLERS_DIR.listFiles();
		// listFiles gives null when the folder is missing. A null controller gets no suggestion.
		if(dirs == null || id.isNull())
			return null;
		for(File d : dirs)
			if(d.isDirectory() && id.name.toLowerCase().contains(d.getName().toLowerCase()))
				return findModel(d.getName());
		return null;
	}

	public static String getHumanReadableControllerSkinName() {
		return String.valueOf(skin);
	}

	/** An icon of a skin: the texture named kind + the remapped index, and its first frame. */
	private static Pair<Tex, Integer> icon(ControllerSkin s, String kind, int type, int index) {
		if(s == null || index < 0)
			return null;
		// Each component type has its own remap table; indices beyond the table keep their value.
		if(s.remap != null && index < s.remap[type].length)
			index = s.remap[type][index];
		Tex t = s.textures.get(kind + index);
		// Frame 0 is used unless a caller picks another.
		return t == null ? null : new Pair<Tex, Integer>(t, 0);
	}

	public static Pair<Tex, Integer> getMouseButtonTexture(ButtonMapping m) {
		return icon(mouseSkin, "button", Controllers.TYPE_BUTTON, m.mouseButton);
	}

	public static Pair<Tex, Integer> getMouseAxisTexture(AxisMapping m) {
		return icon(mouseSkin, "axis", Controllers.TYPE_AXIS, m.mouseAxis);
	}

	public static Pair<Tex, Integer> getControllerButtonTexture(ButtonMapping m) {
		if(m.povDirection != -1) {
			Pair<Tex, Integer> p = icon(skin, "pov", Controllers.TYPE_POV, m.componentIndex);
			// A POV icon uses the frame given by the direction. When the texture's length does not
			// exceed the direction, frame 0 is kept.
			return p == null || p.a.length <= m.povDirection ? p : new Pair<Tex, Integer>(p.a, m.povDirection);
		}
		return icon(skin, "button", Controllers.TYPE_BUTTON, m.componentIndex);
	}

	public static Pair<Tex, Integer> getControllerAxisTexture(AxisMapping m) {
		return icon(skin, "axis", Controllers.TYPE_AXIS, m.componentIndex);
	}

	public static String getMouseButtonName(int button) {
		return button == -1 ? "" : "Mouse " + button;
	}

	public static String getButtonName(ButtonMapping m) {
		if(controllers == null)
			return m.componentIndex == -1 ? Controllers.NOT_ASSIGNED_STRING : Controllers.INVALID_COMPONENT_STRING;
		if(m.povDirection != -1)
			return controllers.getPOVName(controls.currentControllerID, m.componentIndex, m.povDirection);
		return controllers.getButtonName(controls.currentControllerID, m.componentIndex);
	}

	public static String getAxisName(AxisMapping m) {
		if(controllers == null)
			return m.componentIndex == -1 ? Controllers.NOT_ASSIGNED_STRING : Controllers.INVALID_COMPONENT_STRING;
		return controllers.getAxisName(controls.currentControllerID, m.componentIndex);
	}
}
