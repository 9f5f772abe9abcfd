package io.controllers;

import java.io.File;

/**
 * A controller model under IOH.CONTROLLERS_DIR: its folder, its skin file (button, axis and POV
 * remapping) and, optionally, another folder under CONTROLLERS_DIR that holds its icons.
 */
public class ControllerModelInfo {
	public final File controllerDir;
	public final File skinFile;
	/**
	 * Names a folder under CONTROLLERS_DIR, not a path.
	 */
	public final String iconSrc;

	public ControllerModelInfo(File controllerDir, File skinFile, String iconSrc) {
		this.controllerDir = controllerDir;
		this.skinFile = skinFile;
		this.iconSrc = iconSrc;
	}

	@Override
	public String toString() {
		// Shown as the folder name alone.
		return controllerDir.getName();
	}
}
