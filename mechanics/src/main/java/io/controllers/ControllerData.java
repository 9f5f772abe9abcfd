/*
 * Wraps one JInput controller by flattening its own components and those of every nested
 * sub-controller into three arrays, indexed by TYPE_BUTTON, TYPE_AXIS and TYPE_POV, plus a reverse
 * map from each component to its {type, index} pair. The constructor also picks the components
 * most likely to be the X and Y axes, first by identifier and then by how closely the name
 * matches, and stores their positions in the sorted arrays. A null controller gives empty arrays,
 * no map and isValid false, so getComponent returns null for every index.
 */
package io.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import util.Calc;

class ControllerData {
	public final Controller controller;
	/**
	 * Position in the sorted comps array, not in the raw component list.
	 */
	public final int xAxisIndex; //-1 for no such axis
	public final int yAxisIndex;
	
	public final Component[][] comps = new Component[3][]; // buttons, axes, and POVs
	/**
	 * Maps each component to {type, index in comps[type]}; null when there is no controller.
	 */
	public final HashMap<Component,int[]> componentInds;
	
	/**
	 * Starts true for a real controller; Controllers.poll clears it once a poll fails.
	 */
	public boolean isValid;
	
	public ControllerData(Controller c) {
		this.controller = c;
		this.isValid = c!=null;
		
		if(c==null) {
			comps[Controllers.TYPE_BUTTON] = new Component[0];
			comps[Controllers.TYPE_AXIS] = new Component[0];
			comps[Controllers.TYPE_POV] = new Component[0];
			
			componentInds = null;
			xAxisIndex = -1;
			yAxisIndex = -1;
			return;
		}
		
		// Sets how many events the queue holds between polls; Controllers.poll drains it.
		c.setEventQueueSize(2048);
		ArrayList<Component> allComps = new ArrayList<Component>();
		putComponents(c, allComps);
		
		//cycle through all the components, group them by type and find the x and y axes.
		ArrayList<ArrayList<Component>> buf = new ArrayList<ArrayList<Component>>(3);
		for(int j=0;j<3;j++) {
			buf.add(new ArrayList<Component>());
		}
		Component xAxis = null, yAxis = null;
		// A mismatch of 0 means an exact Axis.X identifier was seen, which stops any later name
		// matching for that axis.
		int xiMismatch = Integer.MAX_VALUE; //the mismatch of the xAxis as expected (lower the better)
		int yiMismatch = Integer.MAX_VALUE; //the mismatch of the yAxis as expected (lower the better)
		for(int i=0;i<allComps.size();i++) {
			Component cc = allComps.get(i);
			
			final int target;
			// POV is itself an Axis identifier, so it must be tested before the general Axis
			// check.
			if(cc.getIdentifier()==Component.Identifier.Axis.POV) {
				target = Controllers.TYPE_POV;
			} else if(cc.getIdentifier() instanceof Component.Identifier.Axis) {
				target = Controllers.TYPE_AXIS;
			} else {
				target = Controllers.TYPE_BUTTON;
			}
			
			if(cc.getIdentifier()==Component.Identifier.Axis.X) {
				xAxis = cc;
				xiMismatch = 0;
			}
			if(cc.getIdentifier()==Component.Identifier.Axis.Y) {
				yAxis = cc;
				yiMismatch = 0;
			}
			String lowerCaseName = cc.getName().toLowerCase();

			int xMismatch = Integer.MAX_VALUE;
			int yMismatch = Integer.MAX_VALUE;
			// The score is the fewer edits to "x" or "x axis"; for example "x-axis" scores 1.
			if(xiMismatch>0 && lowerCaseName.contains("x")) {
				xMismatch = Math.min(Calc.levenshteinDistance(lowerCaseName, "x"), Calc.levenshteinDistance(lowerCaseName, "x axis"));
			}
			if(yiMismatch>0 && lowerCaseName.contains("y")) {
				yMismatch = Math.min(Calc.levenshteinDistance(lowerCaseName, "y"), Calc.levenshteinDistance(lowerCaseName, "y axis"));
			}
			// A name containing both letters counts only for the nearer axis; ties, including both
			// MAX_VALUE, go to the y branch, whose checks then reject an unmatched name.
			if(xMismatch < yMismatch) {
				// The score must beat the current best and be under half the name length: "x-axis"
				// (length 6) scores 1 < 3 and is taken.
				if(xMismatch < xiMismatch && xMismatch < lowerCaseName.length()/2) {
					xAxis = cc;
					xiMismatch = xMismatch;
				}
			} else {
				if(yMismatch < yiMismatch && yMismatch < lowerCaseName.length()/2) {
					yAxis = cc;
					yiMismatch = yMismatch;
				}
			}
			buf.get(target).add(cc);
		}

		//sort axes
		componentInds = new HashMap<Component, int[]>();
		for(int j=0;j<3;j++) {
			ArrayList<Component> t = buf.get(j);
			if(j==Controllers.TYPE_AXIS) {
				// compute axis names with their parts in reverse order
				final HashMap<Component,String> reverseNames = new HashMap<Component,String>();
				for(Component comp : t) {
					// Words are reversed and joined without spaces, so "X Axis" becomes "AxisX"
					// and axes sharing a last word sort together, ordered by their first word.
					String[] split = comp.getName().split("\\s+",-1);
					StringBuilder sb = new StringBuilder();
					for(int i=split.length-1;i>=0;i--) {
						sb.append(split[i]);
					}
					reverseNames.put(comp, sb.toString());
				}
				Collections.sort(t, new Comparator<Component>() {
					@Override
					public int compare(Component o1, Component o2) {
						return Calc.compareNatural(reverseNames.get(o1), reverseNames.get(o2));
					}
				});
			}
			System.out.println(t);
			comps[j] = new Component[t.size()];
			for(int i=0;i<comps[j].length;i++) {
				Component comp = t.get(i);
				// Recorded after sorting, so the index matches the array position the accessors
				// use.
				componentInds.put(comp, new int[]{j,i});
				comps[j][i] = comp;
			}
		}
		
		if(xAxis==null) { 
			xAxisIndex = -1; 
		} else { 
			xAxisIndex = componentInds.get(xAxis)[1]; 
		}
		if(yAxis==null) { 
			yAxisIndex = -1; 
		} else {
			yAxisIndex = componentInds.get(yAxis)[1]; 
		}
	}
	
	private void putComponents(Controller c, Collection<Component> components) {
		components.addAll(Arrays.asList(c.getComponents()));
		
		// Depth first, so each sub-controller's components follow its parent's.
		for(Controller s : c.getControllers()) {
			putComponents(s, components);
		}
	}
	
	/**
	 * Out-of-range indexes, including the -1 used for a missing axis, give null; type must be 0 to
	 * 2.
	 */
	public Component getComponent(int type, int index) {
		if(index<0 || index>=comps[type].length) {
			return null;
		}
		return comps[type][index];
	}
}
