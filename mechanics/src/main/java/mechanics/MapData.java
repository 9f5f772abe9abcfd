/*
 * Holds the settings for one map: its image file, starting checkpoint, default keys, blur mode,
 * sharp angle, world placement and scale, texture repeat, water height and floor flag. The full
 * constructor takes every value. The no-argument and name-only constructors fill all fields
 * through defaults(), which reads the image only to learn its pixel size and centre the map on the
 * origin. getGridSize is a static helper that picks how many cells to split one axis into. equals
 * compares every field, while hashCode hashes only name and file name, which equal objects share.
 */
package mechanics;

import graphics.BufferedImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import util.Calc;
import util.V3D;

public class MapData {
	public static enum Blur {
		BLUR_OFF, BLUR_3X3, BLUR_5X5;
	}
	
	public static final String DIR = "res/maps/";
	public final String name;
	public String mapFileName, initialCheckpointName;
	public String[] defaultKeys;
	public Blur blurMap;
	public int sharpAngle;
	public V3D northWest;
	public float xScale, yScale, zScale;
	public int hTexPeriod, vTexPeriod;
	public Double waterZ;
	public boolean hasFloor;
	
	public MapData(String name, String mapFileName, String initialCheckpointName, String[] defaultKeys, Blur blurMap,
			int sharpAngle, V3D northWest, float xScale, float yScale, float zScale,
			int hTexPeriod, int vTexPeriod, Double waterZ, boolean hasFloor) {
		this.name = name;
		this.mapFileName = mapFileName;
		this.initialCheckpointName = initialCheckpointName;
		this.defaultKeys = defaultKeys;
		this.blurMap = blurMap;
		// The angle is passed through Calc.limit with bounds 0 and 181 before it is stored; the
		// defaults use 180.
		this.sharpAngle = Calc.limit(sharpAngle, 0, 181);
		this.northWest = northWest;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		this.hTexPeriod = hTexPeriod;
		this.vTexPeriod = vTexPeriod;
		this.waterZ = waterZ;
		this.hasFloor = hasFloor;
	}
	
	
	
	/**
	 * With no name, defaults() finds no image, so mapFileName is null and northWest is the origin.
	 */
	public MapData() {
		name = null;
		defaults();
	}
	
	/** The defaults for the map image of that name in DIR: its size places the map's north-west corner. */
	public MapData(String name) {
		this.name = name;
		defaults();
	}
private void defaults(){

		// Defaults are:
		//mapFileName- name, if it is an existing .png or .bmp file in DIR; otherwise null
		//initialCheckpointName- null
		//defaultKeys - empty
		//blurMap-- BLUR_3X3
		//sharpAngle- 180
		//xScale- 128 yScale- 128 zScale- 5
		//northWest- centered on the map, using scale and sizes
		//HTexPeriod, Vtex-  8,8
		//waterZ-- 1600
		//has floor yes
            int w = 1, h = 1;
		// Get map dimensions
			if (name != null && (name.endsWith(".png") || name.endsWith(".bmp")) &&
				new File(DIR + name).exists()) {
				// The file name is set before reading so the read can use it; a failed read resets
				// it to null and leaves the size at 1 by 1, which puts northWest at the origin.
				mapFileName = name;
			
			try {
				BufferedImage bi = BufferedImageUtil.read(new File(DIR + mapFileName));
				w = bi.getWidth();
				h = bi.getHeight();
				bi.flush();
			} catch (IOException e1) {
				e1.printStackTrace();
				mapFileName = null;
			}
		} else {
			mapFileName = null;
		}
		
		// Construct defaults
		
		initialCheckpointName = null;
		defaultKeys = new String[0];
		
		blurMap = Blur.BLUR_3X3;
		
		sharpAngle = 180;
		
		xScale = yScale = 128;
		zScale = 5;
		// Centres the map on the origin: a 257 by 129 image at scale 128 gives northWest (-16384,
		// -8192, 0).
		northWest = new V3D(-(w - 1) * xScale / 2, -(h - 1) * yScale / 2, 0);
		
		hTexPeriod = vTexPeriod = 8;
		
		waterZ = 1600.0;
		
		hasFloor = true;
	}
	
	/**
	 * Picks a base cell count from the axis size: 1024 or more gives 8, exactly 768 gives 6, 300
	 * gives 4, 65 gives 2 and 64 gives 1. It then adds cells while one cell's scaled span would
	 * reach 65535.
	 */
	public static int getGridSize(int axisSize, float axisScale) {
        int grid = 1;
        if (axisSize >= 1024) {
        	grid = 8;
        } else if (axisSize == 768) {
        	grid = 6;
        } else if (axisSize > 256) {
        	grid = 4;
        } else if (axisSize > 64) {
        	grid = 2;
        }
        
        // Grow the grid until the scaled size per cell stays below 65535
        while (Math.ceil(axisSize * axisScale / grid) >= 65535) {
        	grid++;
        }
        
        return grid;
	}

	@Override
	public boolean equals(Object other) {
		// Float scales are compared with ==, defaultKeys by content, and waterZ matches when both
		// sides are null.
		return other instanceof MapData &&
				Calc.equals(name, ((MapData)other).name) &&
				Calc.equals(mapFileName, ((MapData)other).mapFileName) &&
				Calc.equals(initialCheckpointName, ((MapData)other).initialCheckpointName) &&
				Arrays.equals(defaultKeys, ((MapData)other).defaultKeys) &&
				blurMap.equals(((MapData)other).blurMap) &&
				northWest.equals(((MapData)other).northWest) &&
				xScale == ((MapData)other).xScale &&
				yScale == ((MapData)other).yScale &&
				zScale == ((MapData)other).zScale &&
				sharpAngle == ((MapData)other).sharpAngle &&
				hTexPeriod == ((MapData)other).hTexPeriod &&
				vTexPeriod == ((MapData)other).vTexPeriod &&
				(waterZ == null ? ((MapData)other).waterZ == null : waterZ.equals(((MapData)other).waterZ)) &&
				hasFloor == ((MapData)other).hasFloor;
	}
	
	@Override
	public int hashCode() {
		// Objects equal under equals share name and mapFileName, so they get the same hash.
		return toString().hashCode();
	}
	
	@Override
	public String toString() {
		return name + "(" + mapFileName + ")";
	}
}
