/*
 * Loads a controller's icon textures and an optional table that lists button, axis and POV-hat
 * indices from the model's skin file. The ControllerID constructor looks up a suggested model
 * through IOH.findSuggestedControllerModel and hands it to the model constructor. When there is no
 * model or no skin file, the skin has an empty texture map and a null remap. Otherwise GFX.loadDir
 * fills an insertion-ordered map from the icon directory, and destroy later releases every texture
 * in it.
 */
package io;

import graphics.GFX;
import graphics.Tex;

import io.controllers.ControllerID;
import io.controllers.ControllerModelInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import util.Calc;
import util.IntList;

class ControllerSkin {

	final ControllerModelInfo info;

	final Map<String, Tex> textures;
	final int[][] remap;

	ControllerSkin(ControllerID controllerID) {
		this(IOH.findSuggestedControllerModel(controllerID));
	}

	ControllerSkin(ControllerModelInfo info) {

		this.info = info;

		if (info == null || info.skinFile == null) {
			// Default
			this.textures = Collections.emptyMap();
			this.remap = null;
		} else {

			// Icons come from the controller's own directory unless iconSrc names another folder
			// under IOH.CONTROLLERS_DIR.
			File iconDir = (info.iconSrc == null) ? info.controllerDir : new File(IOH.CONTROLLERS_DIR, info.iconSrc);

			// Textures
			this.textures = new LinkedHashMap<String, Tex>();
			GFX.loadDir(iconDir, true, textures);

			// Remap
			this.remap = loadRemap(info.skinFile);
		}

	}

	/**
	 * Reads one entry per trimmed line, skipping blank lines and lines starting with '#'. A header
	 * "buttons", "axes" or "povHats" picks the list that the integers below it join, so "buttons",
	 * "3", "1", "axes", "0" gives {{3,1},{0},{}}. Returns null when reading or parsing fails, or
	 * when the file holds only comments and blank lines.
	 */
	private int[][] loadRemap(File skinFile) {

		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(skinFile));

			boolean empty = true;

			int type = -1;
			IntList[] collect = new IntList[3];

			for (int i = 0; i < 3; i++) {
				collect[i] = new IntList(16);
			}

			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#") || line.isEmpty()) {
					// Empty or Comment
					continue;
				}
				empty = false;

				if (line.equals("buttons")) {
					type = 0;
					continue;
				} else if (line.equals("axes")) {
					type = 1;
					continue;
				} else if (line.equals("povHats")) {
					type = 2;
					continue;
				} else if (type == -1) {
					Calc.forceClose(br);
					throw new IOException("File should start with 'buttons', 'axes' or 'povHats', got: " + line);
				}

				// button / axis index
				try {
					int index = Integer.parseInt(line);
					collect[type].add(index);
				} catch (NumberFormatException err) {
					Calc.forceClose(br);
					throw new IOException("Expected number, got: " + line, err);
				}
			}

			// A section that is left out still gets an array from its empty IntList.
			if (!empty) {
				int[][] r = new int[3][];
				for (int i = 0; i < 3; i++) {
					r[i] = collect[i].toArray();
				}
				return r;
			}

		} catch (IOException e) {
			System.err.println("Warning: Failed to read remap file: " + skinFile);
			e.printStackTrace();
		} finally {
			Calc.forceClose(br);
		}

		return null;
	}

	void destroy() {
		if (this.textures != null) {
			for (Tex t : this.textures.values()) {
				t.destroy();
			}
		}
	}

	@Override
	public String toString() {
		if (info == null) {
			return "None";
		} else {
			return info.toString();
		}
	}

}
