/*
 * Extracts JInput's native libraries when the class loads, builds a platform environment at
 * construction, enumerates its controllers once and exposes them through ControllerID values built
 * from name, port-type rank, port number and a game-controller flag. Every query passes through
 * getControllerData, which resolves an ID with findController and caches the resulting
 * ControllerData under both the requested and the resolved ID. poll drains a controller's event
 * queue into {type, index} pairs, and the value getters read each component's last polled value,
 * returning neutral values for components that do not exist.
 */
package io.controllers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.ControllerEvent;
import net.java.games.input.ControllerListener;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;

import util.CustomClassLoader;
import util.NativeLibraryUtil;

public class Controllers implements ControllerListener {
	//the following are used to categorize controller types for sorting
	public static final int N_GAME_PORT_TYPES = 7;
	
	public static final String NO_CONTROLLER_STRING = "<No Controller>";
	/**
	 * Returned when a component index is -1.
	 */
	public static final String NOT_ASSIGNED_STRING = "";
	public static final String INVALID_COMPONENT_STRING = "N/A";
	
	//these constants are used to generate the POV strings
	public final static int DIR_RT = 0;
	public final static int DIR_UP = 1;
	public final static int DIR_LT = 2;
	public final static int DIR_DN = 3;
	
	/**
	 * Indexes into ControllerData.comps and the first element of each pair poll returns.
	 */
	public final static int TYPE_POV = 2;
	public final static int TYPE_AXIS = 1;
	public final static int TYPE_BUTTON = 0;
	
	private ControllerEnvironment env; //the controller environment object
	//the following are used to sort controller types
	private HashMap<Controller.PortType, Integer> portTypes; 
	/** Lists controller types which should be considered as game controllers */
	public final LinkedHashSet<Controller.Type> gameControllerTypes = new LinkedHashSet<Controller.Type>();
	/**
	 * Several IDs can share one ControllerData here; the shown code only adds entries.
	 */
	private HashMap<ControllerID,ControllerData> cache = new HashMap<ControllerID, ControllerData>(); // cache ControllerData objects
	private Controller[] allControllers;
	/**
	 * Divisor applied to relative X and Y axes in getAxisValue.
	 */
	private final float relativeDivision;
	
	static {
		//extract the native libraries for JInput
		NativeLibraryUtil nut = new NativeLibraryUtil("lib", "-linux", "-linux64", ".so", 
				"", "-dx8", "-dx8_64", ".dll",
				"lib",  "-osx", "-osx", ".jnilib");
		// Libraries go into the working directory, which the constructor then sets as JInput's
		// library path.
		nut.extractLibrary(ControllerEnvironment.class, "jinput", new File("."), null);
		
		//on windows, extract the additional raw input and wintab native libraries
		if(NativeLibraryUtil.isWindows()) {
			nut = new NativeLibraryUtil("","","","","","-raw", "-raw_64", ".dll" ,  "","","","");
			nut.extractLibrary(ControllerEnvironment.class, "jinput", new File("."), null);
			
			nut = new NativeLibraryUtil("","","","","","-wintab", "-wintab", ".dll" ,  "","","","");
			nut.extractLibrary(ControllerEnvironment.class, "jinput", new File("."), null);
		}
	}
	
	public Controllers(float relativeDivision) throws IOException {
		this.relativeDivision = relativeDivision;
		try {
			String absolutePath = new File(".").getAbsolutePath();

			//load our native libraries
			System.setProperty("net.java.games.input.librarypath", absolutePath);
			
			System.out.println("Attempting to load JInput.");
			//load the environment class through a custom class loader
			CustomClassLoader cl = new CustomClassLoader(getClass().getClassLoader());
			// The environment is loaded through CustomClassLoader and created reflectively; any
			// failure here, including enumeration, is rethrown as IOException.
			Class<?> ca = cl.findClass("io.controllers.CustomControllerEnvironment");
			
			//create the environment instance
			env = (ControllerEnvironment)ca.newInstance();
			
			env.addControllerListener(this);
			// Enumerated once; the listener methods below only log later connections and removals,
			// so this array is not refreshed.
			allControllers = env.getControllers();
		} catch(Exception e) {
			throw new IOException("Failed to load JInput controller library...",e);
		}
		
		//set up controller types list
		portTypes = new HashMap<Controller.PortType, Integer>();
		// Each port type's rank becomes the portType stored in a ControllerID; unmapped types
		// become -1.
		portTypes.put(Controller.PortType.GAME, 0);
		portTypes.put(Controller.PortType.I8042, 1);
		portTypes.put(Controller.PortType.NETWORK, 2);
		portTypes.put(Controller.PortType.PARALLEL, 3);
		portTypes.put(Controller.PortType.SERIAL, 4);
		portTypes.put(Controller.PortType.UNKNOWN, 5);
		portTypes.put(Controller.PortType.USB, 6);
		assert(portTypes.size()==N_GAME_PORT_TYPES);
		
		//now for the game controller types
		gameControllerTypes.add(Controller.Type.FINGERSTICK);
		gameControllerTypes.add(Controller.Type.GAMEPAD);
		gameControllerTypes.add(Controller.Type.HEADTRACKER);
		gameControllerTypes.add(Controller.Type.RUDDER);
		gameControllerTypes.add(Controller.Type.STICK);
		gameControllerTypes.add(Controller.Type.WHEEL);
	}
	
	public ControllerID[] getControllers() {
		ControllerID[] ids = new ControllerID[allControllers.length];
		for(int i=0;i<ids.length;i++) {
			// Controllers without a name or port-type match still get an ID, with portType -1.
			ids[i] = makeControllerID(allControllers[i]);
		}
		return ids;
	}
	
	public int getNumButtons(ControllerID id) {
		return getControllerData(id).comps[TYPE_BUTTON].length;
	}
	
	public int getNumAxes(ControllerID id) {
		return getControllerData(id).comps[TYPE_AXIS].length;
	}
	
	public int getNumPOVs(ControllerID id) {
		return getControllerData(id).comps[TYPE_POV].length;
	}
	
	/**
	 * Returns one {type, index} pair per queued event in arrival order; a null ID or an already
	 * invalid controller gives an empty array.
	 */
	public int[][] poll(ControllerID id) {
		if(id!=null) {
			ControllerData data = getControllerData(id);
			if(data.isValid) {
				Queue<int[]> buf = new LinkedList<int[]>();
				if(data.controller.poll()) {
					EventQueue q = data.controller.getEventQueue();
					Event event = new Event();
					
					// A single Event is reused, since getNextEvent fills it in place.
					while(q.getNextEvent(event)){
						Component component = event.getComponent();
						int[] index = data.componentInds.get(component);
						buf.offer(index);
					}
				} else {
					// Once a poll fails the controller stays invalid, and every component is
					// reported changed exactly once so callers re-read them all.
					data.isValid = false;
					//we found an error, so push an event to indicate that all 
					//the components have changed.
					for(int type=0;type<3;type++) {
						for(int i=0;i<data.comps[type].length;i++) {
							buf.offer(new int[]{type,i});
						}
					}
				}
				int[][] r = new int[buf.size()][];
				for(int i=0;i<r.length;i++) {
					r[i] = buf.poll();
				}
				return r;
			}
		}
		return new int[0][];
	}
	
	public boolean isButtonPressed(ControllerID id, int index) {
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(TYPE_BUTTON, index);
		if(c==null) {
			return false;
		}
		// Counts as pressed only when the value exceeds the component's dead zone.
		if(c.getPollData()>c.getDeadZone()) {
			return true;
		}
		return false;
	}
	
	public float getButtonValue(ControllerID id, int index) {
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(TYPE_BUTTON, index);
		if(c==null) {
			return 0;
		}
		return c.getPollData();
	}
	
	public float getPOVValue(ControllerID id, int index) {
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(TYPE_POV, index);
		if(c==null) {
			return 0;
		}
		float f = c.getPollData();
		// Values at or below the dead zone mean the hat is centered and return -1.
		if(f<=c.getDeadZone()) {
			return -1;
		}
		// Rotates and wraps into [0,1): f = 0.5 gives 0, f = 1.0 gives (-0.5 + 1) % 1 = 0.5; the
		// second % is needed because Java's % keeps the sign of a negative operand.
		return (((.5f - f)%1f)+1f)%1f;
	}
	
	public boolean isValidAxis(ControllerID id, int index) {
		ControllerData data = getControllerData(id);
		if(data.getComponent(TYPE_AXIS, index)!=null) {
			return true;
		}
		return false;
	}
	
	public float getAxisValue(ControllerID id, int index) {
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(TYPE_AXIS, index);
		if(c==null) {
			return 0;
		}
		//scale relative x and y axes down by relativeDivision
		final float f;
		if(c.isRelative() && 
				(c.getIdentifier()==Component.Identifier.Axis.X ||
				 c.getIdentifier()==Component.Identifier.Axis.Y)){
			// For example, with relativeDivision 20 a raw 10 becomes 0.5; all results are clamped
			// to [-1, 1].
			f = 1/relativeDivision;
		} else {
			f = 1;
		}
		return Math.max(-1, Math.min(1, c.getPollData()*f));
	}
	
	public float getAxisDeadZone(ControllerID id, int index) {
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(TYPE_AXIS, index);
		if(c==null) {
			// Float.MIN_VALUE is the smallest positive float, not a negative value.
			return Float.MIN_VALUE;
		}
		return c.getDeadZone();
	}
	
	public String getButtonName(ControllerID id, int index) {
		return getComponentName(id, TYPE_BUTTON, index, -1);
	}
	
	public String getAxisName(ControllerID id, int index) {
		return getComponentName(id, TYPE_AXIS, index, -1);
	}
	
	public int getXAxisIndex(ControllerID id) {
		ControllerData data = getControllerData(id);
		return data.xAxisIndex;
	}
	
	public int getYAxisIndex(ControllerID id) {
		ControllerData data = getControllerData(id);
		return data.yAxisIndex;
	}
	
	public String getPOVName(ControllerID id, int index, int povDirection) {
		return getComponentName(id, TYPE_POV, index, povDirection);
	}
	
	private String getComponentName(ControllerID id, int type, int componentIndex, int povDirection) {
		// Checked before any lookup, so an unassigned slot never reaches getControllerData.
		if(componentIndex==-1) {
			return NOT_ASSIGNED_STRING;
		}
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(type, componentIndex);
		if(c==null) {
			return INVALID_COMPONENT_STRING;
		}
		String name = c.getName();
		switch(povDirection) {
		case DIR_RT:
			return "Rt "+name;
		case DIR_UP:
			return "Up "+name;
		case DIR_LT:
			return "Lt "+name;
		case DIR_DN:
			return "Dn "+name;
		}
		return name;
	}
	
	private ControllerData getControllerData(ControllerID id) {
		if(id==null) {
			// A null ID is reported with a stack trace and replaced by a default ControllerID
			// instead of failing.
			new Throwable("ID cannot be null here!").printStackTrace();
			id = new ControllerID();
		}
		

		ControllerData data = cache.get(id);
		if(data!=null) {
			return data;
		}
		
		//since data was not found in cache, attempt to find the controller
		Controller controller = findController(id);
		// A null controller still yields an ID, the NO_CONTROLLER_STRING one, which serves as the
		// second cache key.
		ControllerID altID = makeControllerID(controller);
		
		//If altID was found in the cache, we know that the controller itself
		//has already been pulled. If so, assign the cached data to id for faster
		//future lookups
		data = cache.get(altID);
		if(data!=null) {
			cache.put(id, data);
			return data;
		}
		
		//Otherwise, we have to open the controller itself
		data = new ControllerData(controller);
		// Cached under the requested ID so later calls with it skip findController.
		cache.put(id, data);
		//only put if IDs differ
		if(!id.equals(altID)) {
			cache.put(altID, data);
		}
		return data;
	} 
	
	Controller findController(ControllerID id) {
		if(id.isNull()) {
			return null;
		}
		ArrayList<Controller> candidates = new ArrayList<Controller>();
		String lcName = id.name.toLowerCase();
		// null is always a candidate, so the result is no controller whenever ControllerMatcher
		// ranks it first.
		candidates.add(null);
		for(Controller c : allControllers) {
			// Case-insensitive substring match, so a stored name matches any controller name
			// containing it.
			if(c.getName().toLowerCase().contains(lcName)) {
				candidates.add(c);
			}
		}
		if(candidates.isEmpty()) {
			return null;
		}
		// ControllerMatcher orders the candidates against the full ID; the first one after sorting
		// wins.
		Collections.sort(candidates, new ControllerMatcher(this, id));
		return candidates.get(0);
	}
	
	public ControllerID makeControllerID(Controller c) {
		String name;
		int portType, portID;
		boolean isGameController;
		
		if(c==null) {
			name = Controllers.NO_CONTROLLER_STRING;
			portType = -1;
			portID = -1;
			isGameController = false;
		} else {
			// The name is trimmed, so IDs from names that differ only in outer whitespace get the
			// same name.
			name = c.getName().trim();
			Integer type = portTypes.get(c.getPortType());
			if(type==null) {
				System.err.println("Warning: Unrecognized controller type: "+c.getPortType());
				portType = -1;
			} else {
				portType = type;
			}
			portID = c.getPortNumber();
			isGameController = gameControllerTypes.contains(c.getType());
		}
		return new ControllerID(name, portType, portID, isGameController);
	}

	@Override
	public void controllerRemoved(ControllerEvent ev) {
		System.out.println("Info: Controller disconnected: "+ev.getController());
	}

	@Override
	public void controllerAdded(ControllerEvent ev) {
		System.out.println("Info: Controller connected: "+ev.getController());
	}
	
	public ControllerID getBestMatch(ControllerID search) {
		// Turns the chosen controller back into an ID, giving the no-controller ID when nothing
		// matched.
		return makeControllerID(findController(search));
	}
}
