/*
 * Builds an editor for the control bindings by reading, through reflection, each public field of
 * ControlMap whose type is a Mapping and wrapping the object held in IOH.controls. Each mapping
 * becomes a label row in the scrolling list, plus a parallel row of cells in subControls: mouse,
 * controller and keyboard cells for button mappings, mouse and controller cells for axis mappings,
 * and a single cell otherwise. Cells edit the live mapping objects directly. They toggle booleans,
 * drag or step sliders, cycle mouse bindings, or enter a capture mode via configure. In capture
 * mode, handleConfiguration consumes input events and stepConfiguration polls axes against a
 * snapshot taken just before capture starts. Side buttons open controller, preset and skin
 * screens, and destroy saves the edited control map.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.controlMap.AxisMapping;
import io.controlMap.BooleanMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.ControlMap;
import io.controlMap.DoubleMapping;
import io.controlMap.Mapping;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;

import util.Calc;
import util.Pair;

public class MappingScreen extends ScrollingMenuScreen<Mapping, MappingScreen.Func> {
	/**
	 * Ties one grid cell to its mapping; func is the cell's column, so for a button mapping 0 is
	 * the mouse binding, 1 the controller binding and 2 the keyboard key.
	 */
	static class Func implements Configurable {
		Mapping mapping;
		int textureIcon;
		int func;
		public Func(Mapping m, int textureIcon, int func) {
			this.mapping = m;
			this.textureIcon = textureIcon;
			this.func = func;
		}
		/**
		 * Reports whether the binding for this cell's column is set, with -1 meaning unbound; a
		 * button cell with any func other than 0 or 1 checks keyCode, an axis cell with any func
		 * other than 0 checks componentIndex, and any other mapping type counts as defined.
		 */
		public boolean isDefined() {
			if (mapping instanceof ButtonMapping) {
				if (func == 0) {
					if (((ButtonMapping)mapping).mouseButton != -1)
						return true;
					else
						return false;
				} else if (func == 1) {
					if (((ButtonMapping)mapping).componentIndex != -1)
						return true;
					else
						return false;
				} else {
					if (((ButtonMapping)mapping).keyCode != -1)
						return true;
					else
						return false;
				}
			} else if (mapping instanceof AxisMapping) {
				if (func == 0) {
					if (((AxisMapping)mapping).mouseAxis != -1)
						return true;
					else
						return false;
				} else {
					if (((AxisMapping)mapping).componentIndex != -1)
						return true;
					else
						return false;
				}
			}
			return true;
		}
	}
	/**
	 * Static, so the remembered column survives across instances of the screen; vertical moves
	 * clamp it to the target row, so leaving column 2 of a three-cell row for a one-cell row lands
	 * on column 0, and moving on to another three-cell row returns to column 2.
	 */
	private static int preferredColumn = 0;
	/**
	 * Kept index-parallel to scrollingList: row i holds the cells for mapping i, and every
	 * navigation method looks rows up by that index.
	 */
	private ArrayList<ArrayList<Selectable<Func>>> subControls;
	
	private Selectable<Object> controllerButton, skinButton, presetButton, okButton;
	public MappingScreen(MenuMan menuMan) {
		super(menuMan, 64, 0, 320, 72);
		useSecondaryControllerButtonsAsEscape = false;
		subControls = new ArrayList<ArrayList<Selectable<Func>>>();
		Field[] fields = ControlMap.class.getFields();
		int index = 0;
		for (Field f : fields) {
			// Only fields whose type is Mapping or a subtype are used, and index advances only for
			// them, which keeps the label list and the cell rows aligned.
			if (Mapping.class.isAssignableFrom(f.getType())) {
				Mapping m;
				try {
					// Reads the mapping object the field holds in the current controls, so every
					// edit on this screen changes that object in place rather than a copy.
					m = (Mapping) f.get(IOH.controls);
					scrollingList.add(mappingItem(index, m));
					
					ArrayList<Selectable<Func>> row = new ArrayList<Selectable<Func>>();

					// The third argument is the cell count of the row and sets each cell's width;
					// the -1 icon on a single cell makes render skip its column icon.
					if (m instanceof ButtonMapping) {
						row.add(mappingSubItem(0, index, 3, m, GFX.tex("m_mouse").tex[0]));
						row.add(mappingSubItem(1, index, 3, m, GFX.tex("m_controller").tex[0]));
						row.add(mappingSubItem(2, index, 3, m, GFX.tex("m_keyboard").tex[0]));
					} else if (m instanceof AxisMapping) {
						row.add(mappingSubItem(0, index, 2, m, GFX.tex("m_mouse").tex[0]));
						row.add(mappingSubItem(1, index, 2, m, GFX.tex("m_controller").tex[0]));
					} else {
						row.add(mappingSubItem(0, index, 1 ,m, -1));
					}
					
					subControls.add(row);
					index++;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		// Starts on the remembered row, clamping the remembered column to the row length; for
		// example, preferredColumn 2 on a one-cell row highlights column 0.
		ArrayList<Selectable<Func>> r = subControls.get(getPreferredY());
		scrollTo(getPreferredY());
		highlight = r.get(Math.min(r.size()-1, preferredColumn));
		final int W = 192;
		// Side column of buttons 192 wide; moving left from it returns to the last cell of a
		// nearby visible row.
		controllerButton = new Selectable<Object>(null, 416, 32, W, buttonHeight) {
			@Override
			public Selectable<?> left() {
				ArrayList<Selectable<Func>> r = subControls.get(scroll);
				return r.get(r.size()-1);
			}
			@Override
			public Selectable<?> down() {
				return presetButton;
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted)
					return false;
				MenuMan.playConfirm();
				menuMan.showMenu(new ControllerSelectScreen(menuMan), mouse);
				return true;
			}
			@Override
			public void highlight() {
				MappingScreen.this.highlight = this;
			}
		};
		
		// Placed one pixel below the controller button at half height; moving left picks a row via
		// Calc.limit between the top visible row and two rows below it, capped at the list size.
		presetButton = new Selectable<Object>(null, 416, 32 + buttonHeight + 1, W, buttonHeight/2-1) {
			@Override
			public Selectable<?> left() {
				int y = Calc.limit(getPreferredY(), scroll, Math.min(scroll+2,subControls.size()));
				ArrayList<Selectable<Func>> r = subControls.get(y);
				return r.get(r.size()-1);
			}
			@Override
			public Selectable<?> up() {
				return controllerButton;
			}
			@Override
			public Selectable<?> down() {
				return skinButton;
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted)
					return false;
				MenuMan.playConfirm();
				menuMan.showMenu(new ControlPresetSelectScreen(menuMan), mouse);
				return true;
			}
			@Override
			public void highlight() {
				MappingScreen.this.highlight = this;
			}
		};
		
		// Starts at 32 + 1.5*buttonHeight + 1, one pixel below the preset button, which ends at 32
		// + buttonHeight + 1 + buttonHeight/2 - 1; moving left goes to the second visible row,
		// capped at the last row.
		skinButton = new Selectable<Object>(null, 416, 32 + buttonHeight*3/2 + 1, W, buttonHeight/2-1) {
			@Override
			public Selectable<?> left() {
				ArrayList<Selectable<Func>> r = subControls.get(Math.min(subControls.size()-1,scroll+1));
				return r.get(r.size()-1);
			}
			@Override
			public Selectable<?> up() {
				return presetButton;
			}
			@Override
			public Selectable<?> down() {
				return okButton;
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted)
					return false;
				MenuMan.playConfirm();
				menuMan.showMenu(new ControllerSkinSelectScreen(menuMan), mouse);
				return true;
			}
			@Override
			public void highlight() {
				MappingScreen.this.highlight = this;
			}
		};
		
		final int yy = 196;
		// Tall narrow button along the right edge, from y 196 down to 32 above the bottom of the
		// menu.
		okButton = new Selectable<Object>(null, MenuMan.WIDTH - 64, yy, 32, MenuMan.HEIGHT - 32 - yy) {
			@Override
			public Selectable<?> left()  {
				// Targets a row among the bottom visible slots; when that row lies past the end of
				// the list, null is returned and the move does nothing.
				int y = Calc.limit(getPreferredY(), scroll + maxButtonsV - 2, scroll + maxButtonsV);
				if (y < 0)
					y = 0;
				if (y >= subControls.size())
					return null;
						
				ArrayList<Selectable<Func>> r = subControls.get(y);

				return r.get(r.size()-1);
			}
			@Override
			public Selectable<?> up() {
				return skinButton;
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted)
					return false;
				MappingScreen.this.escape(mouse);
				return true;
			}
			@Override
			public void highlight() {
				MappingScreen.this.highlight = this;
			}
		};
	}
	/**
	 * Label row for one mapping. It has no action of its own, so its primaryRelease returns false.
	 * Up leads into the previous row's cells, down into this row's cells (drawn half a row lower),
	 * and right to the side button level with its visible slot.
	 */
	private Selectable<Mapping> mappingItem(int index, final Mapping m) {
		return new Selectable<Mapping>(m, xOffset, -1, buttonWidth, buttonHeight/2) {
			@Override
			public Selectable<Func> up() {
				if (index == 0)
					return null;
				ArrayList<Selectable<Func>> r = subControls.get(index-1);

				return r.get(Math.min(preferredColumn, r.size()-1));
			}
			@Override
			public Selectable<Func> down() {
				ArrayList<Selectable<Func>> r = subControls.get(index);

				return r.get(Math.min(preferredColumn, r.size()-1));
			}
			@Override
			public Selectable<?> right() {
				if (index == scroll)
					return controllerButton;
				else if (index == scroll + 1)
					return presetButton;
				else
					return okButton;
			}
			@Override
			public int y() {
				// Position follows the scroll offset; for example, with scroll 3, row 5 sits at
				// yOffset + 2*buttonHeight, so the -1 passed to the constructor is never used for
				// placement.
				return yOffset + buttonHeight*(index-scroll);
			}

			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				return false;
			}			
			@Override
			public void highlight() {
				MappingScreen.this.highlight = this;
				// Highlighting a label also scrolls so its row stays visible.
				scrollTo(index);
			}
		};
	}
	
	/**
	 * x is the column, y the row index, W the number of cells in the row; each cell is
	 * buttonWidth/W wide, where render draws it.
	 */
	private Selectable<Func> mappingSubItem(final int x, final int y, final int W, final Mapping m, final int textureIcon) {
		// Builds one cell of row y. Its left edge is xOffset + x*buttonWidth/W, so with W 3 and a
		// width of 300 the cells start at 0, 100 and 200. Its Func records x as the binding column
		// it edits.
		return new Selectable<Func>(new Func(m, textureIcon, x), xOffset + x*buttonWidth/W, -1, buttonWidth/W, buttonHeight/2) {
			// Set on a secondary press and cleared by any primary press or release, so an erase
			// only happens when press and release both land on this cell.
			boolean secondaryPressed = false;
			@Override
			public Selectable<Func> up() {
				if (y == 0)
					return null;
				ArrayList<Selectable<Func>> r = subControls.get(y-1);

				return r.get(Math.min(preferredColumn, r.size()-1));
			}
			@Override
			public Selectable<Func> down() {
				// The last row has nothing below it, so down returns null.
				if (y == scrollingList.size()-1)
					return null;
				ArrayList<Selectable<Func>> r = subControls.get(y+1);

				return r.get(Math.min(preferredColumn, r.size()-1));
			}
			@Override
			public Selectable<?> left() {
				if (x == 0)
					return null;
				return subControls.get(y).get(x-1);
			}
			@Override
			public Selectable<?> right() {
				// From the rightmost cell, the top visible row leads to the controller button, the
				// second to the skin button, and rows in the last two visible slots to the OK
				// button; other rows cannot move right.
				if (x == W-1)
					if (y == scroll)
						return controllerButton;
					else if (y == scroll + 1)
						return skinButton;
					else if (y >= scroll + maxButtonsV - 2)
						return okButton;
					else
						return null;
				// Moving right within a row records the new column before moving, so later up and
				// down moves keep it.
				preferredColumn = x+1;
				return subControls.get(y).get(x+1);
			}

			@Override
			public int y() {
				// Cells sit in the lower half of their row, under the label.
				return yOffset + buttonHeight*(y-scroll) + buttonHeight/2;
			}
			@Override
			public void secondaryPress(boolean mouse) {
				secondaryPressed = true;
			}
			@Override
			public boolean secondaryRelease(boolean mouse, boolean isStillHighlighted) {
				// Clears only the binding of this cell's column, and only when it is set, playing
				// the erase sound and returning true; clearing a controller button also resets
				// povDirection, so no POV direction is left behind without a component.
				if (isStillHighlighted && this.secondaryPressed) {
					secondaryPressed = false;
					if (m instanceof ButtonMapping) {
						ButtonMapping bm = (ButtonMapping) m;
						if (thing.func == 0) {
							if (bm.mouseButton != -1) {
								MenuMan.playErase();							
								bm.mouseButton = -1;
								return true;
							} 
						} else if (thing.func == 1) {
							if (bm.componentIndex != -1) {
								MenuMan.playErase();							
								bm.componentIndex = -1;
								bm.povDirection = -1;
								return true;
							}
						} else {
							if (bm.keyCode != -1) {
								MenuMan.playErase();							
								bm.keyCode = -1;
								return true;
							}
						}
					} else if (m instanceof AxisMapping) {
						AxisMapping am = (AxisMapping) m;
						if (thing.func == 0) {
							if (am.mouseAxis != -1) {
								MenuMan.playErase();							
								am.mouseAxis = -1;
								return true;
							}
						} else {
							if (am.componentIndex != -1) {
								MenuMan.playErase();							
								am.componentIndex = -1;
								return true;
							}
						}
					}
				}
				return false;
			}			
			@Override
			public void primaryPress(boolean mouse) {
				this.secondaryPressed = false;
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				this.secondaryPressed = false;
				// A mouse click on a slider returns at once, without the highlight check, because
				// primaryDrag has already set the value.
				if (m instanceof DoubleMapping && mouse) {
					MenuMan.playConfirm();
					return true;
				}
				if (!isStillHighlighted)
					return false;
				// Immediate edits (toggling, cycling mouse bindings) play confirm; edits that open
				// capture or slider adjustment play traverse.
				if (m instanceof BooleanMapping || (m instanceof ButtonMapping && thing.func == 0) || (m instanceof AxisMapping && thing.func == 0))
					MenuMan.playConfirm();
				else
					MenuMan.playTraverse();
								
				if (m instanceof BooleanMapping) {
					BooleanMapping mapping = (BooleanMapping) m;
					mapping.value = !mapping.value;
					return true;
				} else if (m instanceof DoubleMapping) {
					if (!mouse) {
						// Keeps the value from before keyboard or controller adjustment, so
						// cancelling in handleConfiguration can restore it.
						doubleMappingCancelValue = ((DoubleMapping) m).value;
						configure(thing);
						return true;
					}
				} else if (m instanceof ButtonMapping) {
					if (thing.func == 0) {
						((ButtonMapping) m).nextMouseButton();
					} else {
						configure(thing);
					}
					return true;
				} else if (m instanceof AxisMapping) {
					// Snapshots every axis before capture starts, so stepConfiguration reacts to a
					// change from the resting position and not to an axis already held off-centre;
					// stepConfiguration reads this array, so it has to be filled before configure
					// runs.
					axisMappingCmpValues = new float[IOH.getNumAxes()];
					for (int index = 0; index < IOH.getNumAxes(); index++) {
						axisMappingCmpValues[index] = IOH.getAxisValue(index, false);
					}
					
					if (thing.func == 0) {
						((AxisMapping) m).nextMouseAxis();
					} else {						
						configure(thing);
					}
					return true;
				}
				return false;
			}
			@Override
			public void primaryDrag() {
				// Maps the mouse position across the cell to the mapping range, clamped to the
				// ends; with the cell at x 100, width 100, min 0 and max 1, a mouse at 150 gives
				// 0.5. The slider sound plays only when the rounded percentage changes, so 0.503
				// to 0.507 (50 to 51) ticks, but 0.501 to 0.503 does not.
				if (m instanceof DoubleMapping) {
					DoubleMapping dm = (DoubleMapping) m;

					Point p = menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
					
					
					double nVal = Math.max(0, Math.min(1, (double)(p.x - x())/width()))*(dm.max-dm.min) + dm.min;
					double oVal = dm.value;
					
					if ((int)Math.round(nVal*100) != (int)Math.round(oVal*100)) {
						MenuMan.playSlider(nVal);
					}
					((DoubleMapping) m).value = nVal;
				}
			}
			@Override
			public boolean isPrimaryDraggable() {
				return m instanceof DoubleMapping;
			}
			@Override
			public void highlight() {
				// The remembered column is updated on every cell except the last cell of a one- or
				// two-cell row, while the keyboard column of a three-cell row still counts;
				// passing through shorter rows therefore keeps a column chosen in a three-cell
				// row.
				if (x == 2 || x < W-1)
					preferredColumn = x;
				MappingScreen.this.highlight = this;
				setPreferredY(y);
				scrollTo(y);
			}
			
		};
	}

	/**
	 * Slider value to restore when adjustment is cancelled; written just before configure starts
	 * it.
	 */
	private double doubleMappingCancelValue = -1;
	/**
	 * Axis readings taken when a cell of an axis mapping is pressed; stepConfiguration compares
	 * live readings with it.
	 */
	private float[] axisMappingCmpValues = null;
	
	@Override
	public void stepConfiguration(Func configuring) {
		if (configuring.func == 1 && configuring.mapping instanceof AxisMapping) {
			AxisMapping am = ((AxisMapping) configuring.mapping);
			for (int index = 0; index < IOH.getNumAxes(); index++) {
				if (Math.abs(IOH.getAxisValue(index, false) - axisMappingCmpValues[index] ) > Math.max(0.67f, IOH.getAxisDeadZone(index))) {
					am.componentIndex = index;
					configure(null);
				}
			}
		}
	}

	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		
		MenuMan.drawButton(gl, controllerButton, highlight, mouseHover, false);
		MenuMan.drawButton(gl, skinButton, highlight, mouseHover, false);
		MenuMan.drawButton(gl, presetButton, highlight, mouseHover, false);
		MenuMan.drawButton(gl, okButton, highlight, mouseHover, false);

		// For a light skin, whose colour components sum to at least 1.5, the marker is subtracted
		// in grey; otherwise it is added in white, so it stays visible on either.
		if (menuMan.skin != null
				&& menuMan.skin[0] + menuMan.skin[1] + menuMan.skin[2] >= 1.5f) {
			BlendMode.SUBTRACT.set();
			gl.glColor3f(0.5f, 0.5f, 0.5f);
		} else {
			BlendMode.ADD.set();
			gl.glColor3f(1, 1, 1);
		}
		// Pulses the marker scale between 0.40 and 0.50 over 60 steps of sixtystage; at step 15,
		// sin(pi/2) is 1 and the scale is 0.50.
		float s = 0.45f + (float) (0.05*Math.sin(menuMan.sixtystage * Math.PI / 30));
		GFX.drawTexture(GFX.spr("geom"), 8, controllerButton.x()-10, controllerButton.y() + controllerButton.height()/2, 0, 8, s, s, 0);
		BlendMode.NORMAL.set();
		
		
		gl.glPushMatrix();
		// Draws the go-back icon turned 90 degrees to match the vertical button.
		gl.glTranslated(okButton.x() + (okButton.width()-24)/2 + 24,0,0);
		gl.glRotated(90, 0, 0, 1);
		gl.glColor3f(1, 1, 1);
		MenuMan.drawIcon(gl, okButton.y()+okButton.height() -28, 0, 24, 24, GFX.tex("m_goback").tex[0]);
		gl.glPopMatrix();

		
		int tyOffset = kirsty48.getFont().getSize()/5;
		
		// Draw mappings
		
		
		int txOffset = 8;

		int i = scroll;
		int y=0;
		// Draws only the visible window, from the scroll offset for at most maxButtonsV rows, the
		// same rows putSelectables exposes.
		for (; i < scrollingList.size() && y < maxButtonsV; i++, y++) {
			Selectable<Mapping> cs = scrollingList.get(i);
			MenuMan.drawButton(gl, false, mouseHover, cs == highlight, xOffset, yOffset + y*buttonHeight, buttonWidth, buttonHeight/2);
			ArrayList<Selectable<Func>> row = subControls.get(i);

			for (int x = 0; x < row.size(); x++) {
				// Uses the same cell geometry as mappingSubItem, inset by a pixel on each side so
				// neighbouring cells show a gap.
				int xx = xOffset + buttonWidth*x/row.size();
				int yy = yOffset + (int) ((y+0.5f)*buttonHeight);

				Selectable<Func> cf = row.get(x);
				
				MenuMan.drawButton(gl, cf == highlight, mouseHover, false, xx+1, yy, buttonWidth/row.size()-2, buttonHeight/2-2);
				
				//Draw Slider
				if (cf.thing.mapping instanceof DoubleMapping) {
					gl.glColor4f(0,1,1,0.5f);
					gl.glBegin(GL2.GL_TRIANGLE_STRIP);
						gl.glVertex2f(xx + 2, yy+1);
						gl.glVertex2f(xx + 2, yy + buttonHeight/2 -3);
						DoubleMapping dm = (DoubleMapping) (cf.thing.mapping);
						// Fill width is the value's fraction of the range; with min 0, max 1,
						// value 0.25 and buttonWidth 300, that is 296*0.25 = 74 pixels.
						float w = (buttonWidth-4) * (float)((dm.value-dm.min)/(dm.max-dm.min));
						gl.glVertex2f(xx + 2 + w, yy+1);
						gl.glVertex2f(xx + 2 + w, yy + buttonHeight/2 -3);
					gl.glEnd();
					// A 2-pixel white handle marks the value while the slider is being dragged.
					if (isDragging(cf)) {
						gl.glBegin(GL2.GL_TRIANGLE_STRIP);
							gl.glColor4f(1,1,1, 1);
							gl.glVertex2f(xx + 2 + w-1, yy+1);
							gl.glVertex2f(xx + 2 + w-1, yy + buttonHeight/2 -3);
							gl.glVertex2f(xx + 2 + w+1, yy+1);
							gl.glVertex2f(xx + 2 + w+1, yy + buttonHeight/2 -3);
						gl.glEnd();
					}
				}
				//Draw Checkmark
				if (cf.thing.mapping instanceof BooleanMapping) {
					 MenuMan.drawCheckmark(gl, xx + buttonWidth - 30, yy + buttonHeight/4 - 10, 20, ((BooleanMapping) (cf.thing.mapping)).value);
				} else if (cf.thing.mapping instanceof DoubleMapping &&
						(cf.thing == configuring)) {
					gl.glColor3f(1.0f, 1.0f, 1.0f);
					gl.glPushMatrix();
						gl.glTranslatef(xx + 16, yy + buttonHeight/4, 0);
						gl.glRotatef(90, 0, 0, 1);
						MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
							
						gl.glTranslatef(0, -(buttonWidth-32), 0);
						gl.glRotatef(180, 0, 0, 1);
						MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
					gl.glPopMatrix();
				}
				
				//Draw icons
				if (x == 0 && (cf.thing.mapping instanceof ButtonMapping || cf.thing.mapping instanceof AxisMapping)) {
					Pair<Tex, Integer> icon;
					if (cf.thing.mapping instanceof ButtonMapping)
						icon = IOH.getMouseButtonTexture((ButtonMapping) cf.thing.mapping);
					else
						icon = IOH.getMouseAxisTexture((AxisMapping) cf.thing.mapping);
					gl.glColor3f(1,1,1);
					if (icon != null)
						MenuMan.drawIcon(gl, xx + 4 + 24 + 16 , yy + buttonHeight/4-16 , icon.a.width/2, icon.a.height/2, icon.a.tex[icon.b]);
				} 
				
				// The controller column shows an icon only when a component is bound.
				if (x == 1 && (cf.thing.mapping instanceof ButtonMapping || cf.thing.mapping instanceof AxisMapping)) {
					Pair<Tex, Integer> icon;
					if (cf.thing.mapping instanceof ButtonMapping)
						icon = ((ButtonMapping) cf.thing.mapping).componentIndex == -1 ? null : IOH.getControllerButtonTexture((ButtonMapping) cf.thing.mapping);
					else
						icon = ((AxisMapping) cf.thing.mapping).componentIndex == -1 ? null : IOH.getControllerAxisTexture((AxisMapping) cf.thing.mapping);
					gl.glColor3f(1,1,1);
					if (icon != null)
						MenuMan.drawIcon(gl, xx + 4 + 24 + 16, yy + buttonHeight/4-16 , icon.a.width/2, icon.a.height/2, icon.a.tex[icon.b]);
				} 
				
				// Every cell created with an icon shows its column type (mouse, controller,
				// keyboard) at the left.
				if (cf.thing.textureIcon != -1) {
					gl.glColor3f(1,1,1);
					MenuMan.drawIcon(gl, xx + 4, yy + buttonHeight/4 - 12, 24, 24, cf.thing.textureIcon);
				}
			}
		}
		
		gl.glPushMatrix();
		// Writes the back label rotated along the OK button.
		gl.glTranslated(okButton.x(),okButton.y(),0);
			gl.glTranslatef(tyOffset, 9, 0);
			gl.glRotated(90, 0, 0, 1);
			gl.glScalef(1, -1, 0);
			kirsty48.setColor(1,1,1,1f);
			kirsty48.begin3DRendering();
			kirsty48.draw3D(text("BackButton", "Go Back"), 0, 0, 0, 0.5f);
			kirsty48.end3DRendering();
		gl.glPopMatrix();
		
		
		
		
		// Moves text down to the middle of the half-height labels and cells.
		tyOffset = buttonHeight/4 + kirsty48.getFont().getSize()/5;
		
		gl.glPushMatrix();
			gl.glTranslatef(8, tyOffset, 0);
			gl.glScalef(1, -1, 0);
			kirsty48.setColor(1, 1, 1, 1f);
			kirsty48.begin3DRendering();
			
			String str  = text("ControllerButton", "Controller:") ;
			
			// y is negated because of the preceding scale by -1 on y.
			kirsty48.draw3D(str, controllerButton.x(), -controllerButton.y(), 0.0f, 0.5f);
			str = IOH.controls.currentControllerID.name;
			
			kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, controllerButton.width()-16, 0.5f),
					controllerButton.x(), -controllerButton.y() - buttonHeight/2, 0.0f, 0.5f);
			
			str = text("SkinName", "Skin: ") + IOH.getHumanReadableControllerSkinName();
			kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, controllerButton.width()-16, 0.5f),
					skinButton.x(), -skinButton.y(), 0.0f, 0.5f);
			
			kirsty48.draw3D(	text("PresetButton", "Load Preset"),
					presetButton.x(), -presetButton.y(), 0.0f, 0.5f);
		
			final float sc = 0.33f;
			final float smof = 2;
			i = scroll;
			y=0;
			for (; i < scrollingList.size() && y < maxButtonsV; i++, y++) {
				float yy = -yOffset - buttonHeight*(y+0.5f);
				Selectable<Mapping> cs = scrollingList.get(i);
				Mapping mapping = cs.thing;
				kirsty48.draw3D(mapping.name, xOffset, -yOffset - buttonHeight*y, 0.0f, 0.5f);
				// "Action", "Mouse", "Controller", "Keyboard"
				if (mapping instanceof ButtonMapping) {
					ButtonMapping bm = (ButtonMapping) mapping;
					// Each binding name is written only where no icon was drawn, so a binding
					// shows as either an icon or text.
					if (bm.mouseButton == -1 || IOH.getMouseButtonTexture(bm) == null) {
						str = IOH.getMouseButtonName(bm.mouseButton);
						kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth/3-24-8, sc),
								xOffset + 24, yy+smof, 0.0f, sc);
					}
					
					if (bm.componentIndex == -1 || IOH.getControllerButtonTexture(bm) == null) {
						str = IOH.getButtonName(bm);
						kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth/3-24-8, sc),
								xOffset + 24 + buttonWidth/3, yy+smof, 0.0f, sc);
					} 
					
					// Keyboard bindings use the AWT key text, and an unbound key shows an empty
					// string.
					str = bm.keyCode == -1 ? "" :  KeyEvent.getKeyText(bm.keyCode);
					kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth/3-24-8, 0.25f),
							xOffset + 24 + 2*buttonWidth/3, yy+smof, 0.0f, sc);
				} else if (mapping instanceof AxisMapping) {
					AxisMapping am = (AxisMapping) mapping;
					if (IOH.getMouseAxisTexture(am) == null) {
						str = AxisMapping.mouseAxisName(am.mouseAxis);
						kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth/2-24-8, 0.25f),
								xOffset + 24, yy+smof, 0.0f, sc);
					} 
					
					if (IOH.getControllerAxisTexture(am) == null) {
						str = IOH.getAxisName(am);
						kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth/2-24-8, 0.25f),
								xOffset + 24 + buttonWidth/2, yy+smof, 0.0f, sc);
					}
				} else {
					str = text("MappingUnknown", "?");
					if (mapping instanceof DoubleMapping) {
						DoubleMapping dm = (DoubleMapping) mapping;
						// Shown as a rounded percentage of the raw value, so 0.456 reads 46.
						str = (int)Math.round(dm.value * 100) + text("MappingPercent", "%");
					} else if (mapping instanceof BooleanMapping) {
						BooleanMapping bm = (BooleanMapping) mapping;
						str = bm.value ? text("MappingYes", "Yes") : text("MappingNo", "No");
					}
					// Centres the text: it is drawn at scale 0.5, so half its drawn width is a
					// quarter of the measured width.
					kirsty48.draw3D(str, xOffset + buttonWidth/2 - (float)kirsty48.getBounds(str).getWidth()/4, yy, 0.0f, 0.5f);
				}
			}
			
		kirsty48.end3DRendering();
		gl.glPopMatrix();
		
		final int radius = 80;
		int cx = MenuMan.WIDTH-64-radius;
		int cy = 264;
		menuMan.drawController(gl, cx, cy, radius, -1, false);
		
		
	
		// Dims the whole menu and shows a prompt during capture; slider adjustment stays inline
		// and skips the overlay.
		if (configuring != null && !(configuring.mapping instanceof DoubleMapping)) {
			gl.glColor4f(0f, 0f, 0f, 0.75f);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				gl.glVertex2f(0, 0);
				gl.glVertex2f(MenuMan.WIDTH, 0);
				gl.glVertex2f(0, MenuMan.HEIGHT);
				gl.glVertex2f(MenuMan.WIDTH, MenuMan.HEIGHT);
			gl.glEnd();
			
			gl.glPushMatrix();
				gl.glTranslatef(8, tyOffset, 0);
				gl.glScalef(1, -1, 0);
				kirsty48.setColor(1, 1, 1, 1f);
				kirsty48.begin3DRendering();
				str = null;
				// The mouse column never enters capture because it cycles, so only the keyboard
				// and controller columns get a prompt; with none, only the escape line is drawn.
				if (configuring.mapping instanceof ButtonMapping) {
					if (configuring.func == 2) {
						str =	text("TypeKeyboardKey", "Type a keyboard key for \"[_1]\"", configuring.mapping.name);						
					} else if (configuring.func == 1) {
						if (IOH.controls.currentControllerID.isNull()) {
							str =	text("SelectControllerFirst", "Select a controller first...");
						} else {
							str =	text("PressControllerButton", "Press a controller button for \"[_1]\"", configuring.mapping.name);
						}
					}
				}
				
				if (configuring.mapping instanceof AxisMapping) {
					if (configuring.func == 1) {
						if (IOH.controls.currentControllerID.isNull()) {
							str =	text("SelectControllerFirst", "Select a controller first...");
						} else {
							str =	text("MoveControllerAxis", "Move a controller axis for \"[_1]\"", configuring.mapping.name);
						}
					}
				}
				
				if (str != null) {
					kirsty48.draw3D(	str, MenuMan.WIDTH/2 - (float)kirsty48.getBounds(str).getWidth()/4, -MenuMan.HEIGHT/2 + 16,0, 0.5f);
				}
				
				str = text("PressEscapeCancel", "Press Escape to cancel");				
				kirsty48.draw3D(	str, MenuMan.WIDTH/2 - (float)kirsty48.getBounds(str).getWidth()/4, -MenuMan.HEIGHT + 32,0, 0.5f);

				kirsty48.end3DRendering();
			gl.glPopMatrix();
		} else if (highlight.thing instanceof Func){
			// The erase hint appears only when the highlighted cell belongs to a button or axis
			// mapping and its column has a binding.
			if (	(((Func) highlight.thing).mapping instanceof ButtonMapping && ((Func) highlight.thing).isDefined()) ||
					(((Func) highlight.thing).mapping instanceof AxisMapping && ((Func) highlight.thing).isDefined())
					) {
				gl.glPushMatrix();
					gl.glScalef(1f, -1f, 0);
					gl.glRotatef(90, 0,0,-1);
					kirsty48.setColor(0f, 0f, 0f, 0.75f);
					kirsty48.begin3DRendering();
					str = text("PressToEraseMapping", "(Press Delete or right click to erase)");				
					kirsty48.draw3D(	str, 4, 32 - tyOffset,0, 0.5f);

					kirsty48.end3DRendering();
				gl.glPopMatrix();
			}
		}
	}

	/**
	 * In these handlers, type 0 events carry a key code, type 4 a controller component index, and
	 * types 8 to 11 a POV direction. Escape cancels unless a controller button is being captured
	 * and the event is a type 4 or POV event, so those can be bound even when they count as
	 * escape. A type 2 event also cancels controller capture when no controller is selected.
	 */
	@Override
	public void handleConfiguration(IOHEvent e, Func configuring) {
		// Escape cancels, unless a controller button or POV is being mapped to a button
		if ((isEscape(e) &&
				!((e.eventType == 4 ||
				e.isPOVEvent()) &&
				((configuring.mapping instanceof ButtonMapping) && (configuring.func == 1)))) ||
				(e.eventType == 2 && configuring != null &&
				configuring.func == 1 &&
				IOH.controls.currentControllerID.isNull())
				) {
			// Cancelling a slider adjustment restores the value stored when it started.
			if (configuring.mapping instanceof DoubleMapping) {
				((DoubleMapping) configuring.mapping).value = doubleMappingCancelValue;
			}
			MenuMan.playBack();
			configure(null);
		} else if (configuring.mapping instanceof DoubleMapping) {
			if (e.eventType == 2) {
				MenuMan.playConfirm();
				configure(null);
			}
			else if (isEnter(e, true)) {
				MenuMan.playConfirm();
				configure(null);
			} else if ((e.eventType == 0 && e.code == KeyEvent.VK_LEFT ) ||
					e.eventType == 10 ||
					((e.eventType == 4 && IOH.controls.moveLeft.matches(e)))) {
				confLeft();
			} else if ((e.eventType == 0 && e.code == KeyEvent.VK_RIGHT ) ||
					e.eventType == 8 ||
					((e.eventType == 4 && IOH.controls.moveRight.matches(e)))) {
				confRight();
			}
		} else if (configuring.mapping instanceof ButtonMapping) {
			ButtonMapping bm = (ButtonMapping) configuring.mapping;
			// The keyboard column accepts the code of any type 0 event that was not already taken
			// as escape.
			if (configuring.func == 2 ) {
				if (e.eventType == 0) {
					MenuMan.playConfirm();
					bm.keyCode = e.code;
					configure(null);
				}
			} else if (configuring.func == 1) {
				// Binding a controller button clears povDirection, so a POV direction left from an
				// earlier binding does not stay attached.
				if (e.eventType == 4) {
					MenuMan.playConfirm();
					bm.componentIndex = e.code;
					bm.povDirection = -1;
					configure(null);
				}
				// POV events store their direction as the event type minus 8; for example, type 10
				// binds direction 2.
				if (e.eventType >= 8 && e.eventType <= 11) {
					MenuMan.playConfirm();
					bm.componentIndex = e.code;
					bm.povDirection = e.eventType - 8;
					configure(null);
				}
			}
		}
	}
	@Override
	protected void handleAxisTraversal(byte dx, byte dy) {
		if (configuring != null) {
			if (configuring.mapping instanceof DoubleMapping) {
				if (dx < 0) {	
					confLeft();
	
				} else if (dx > 0) {	
					confRight();
				}
			}
		} else {
			super.handleAxisTraversal(dx, dy);
		}
	}
	/**
	 * Steps up by 0.05 and clamps at max; for example, with max 1, 0.98 becomes 1.0. At max the
	 * invalid sound plays and the value stays; otherwise the slider sound uses the value from
	 * before the step.
	 */
	private void confRight() {
		DoubleMapping dm = ((DoubleMapping) configuring.mapping);
		if (dm.value >= dm.max) {
			MenuMan.playInvalid();
		} else {
			MenuMan.playSlider(dm.value);
	
		}
		dm.value = Math.min(dm.max, dm.value + 0.05d);
	}
	/**
	 * Mirror of confRight: steps down by 0.05, clamps at min, and plays the invalid sound when
	 * already at min.
	 */
	private void confLeft() {
		DoubleMapping dm = ((DoubleMapping) configuring.mapping);
		if (dm.value <= dm.min) {
			MenuMan.playInvalid();
		} else {
			MenuMan.playSlider(dm.value);
		}
		dm.value = Math.max(dm.min, dm.value - 0.05d);
	}
	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		super.putSelectables(buf);
		for (int i = scroll; i < Math.min(scrollingList.size(), scroll + maxButtonsV); i++) {
			buf.addAll(subControls.get(i));
		}
		buf.add(controllerButton);
		buf.add(presetButton);
		buf.add(skinButton);
		buf.add(okButton);
	}
	@Override
	public void destroy() {
		// Saves the control map when the screen is destroyed, so edits made here persist.
		IOH.controls.save();
	}
	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		menuMan.showMenu(new OptionsScreen(menuMan), mouse);
	}
}
