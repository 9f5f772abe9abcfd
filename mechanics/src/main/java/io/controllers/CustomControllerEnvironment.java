package io.controllers;

import java.util.ArrayList;
import java.util.Arrays;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.DirectAndRawInputEnvironmentPlugin;
import net.java.games.input.DirectInputEnvironmentPlugin;
import net.java.games.input.LinuxEnvironmentPlugin;
import net.java.games.input.OSXEnvironmentPlugin;

/**
 * A {@link ControllerEnvironment} implementation which creates the
 * environment plugin for the current operating system directly.
 */
public class CustomControllerEnvironment extends ControllerEnvironment {
	/**
	 * Filled on the first getControllers() call and then reused, so controllers plugged in later
	 * are never seen.
	 */
	private ArrayList<Controller> controllers;

	@Override
	public Controller[] getControllers() {
		if(controllers==null) {
			controllers = new ArrayList<Controller>();
			
			//pick the environment plugin for the current operating system
			ControllerEnvironment o = null;
			String osName = System.getProperty("os.name","").trim().toLowerCase();
			if(osName.startsWith("linux")) {
				o = new LinuxEnvironmentPlugin();
			} else if(osName.equals("windows 98") || osName.equals("windows 2000")) {
				o = new DirectInputEnvironmentPlugin();
			} else if(osName.startsWith("windows")) {
				o = new DirectAndRawInputEnvironmentPlugin();
			} else if(osName.equals("mac os x")) {
				o = new OSXEnvironmentPlugin();
			} else {
				System.err.println("Warning: OS name " + osName + " not recognised by "+getClass().getSimpleName());
				//we do not support other operating systems...
			}
			
			//load the environment plugin and add controllers
			if(o!=null) {
				if(o.isSupported()) {
					controllers.addAll(Arrays.asList(o.getControllers()));
				} else {
					System.err.println("Warning: ControllerEnvironment "+o+" not supported");
				}
			}
		}
		// Returns a new array each time, so callers can change it without affecting the cached
		// list.
		return controllers.toArray(new Controller[controllers.size()]);
	}

	@Override
	public boolean isSupported() {
		// Always true; whether a plugin really works is checked separately in getControllers().
		return true; //we'll try to support anything
	}

}
