/*
 * Draws a page that lists the current control bindings on top of the usual page image and text.
 * page.aux names two ControlMap fields as "first,last". renderPage walks ControlMap's public
 * Mapping fields, collects the button and axis mappings from first to last inclusive, and draws
 * them through Overlay.me in a 720-by-720 coordinate space.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import game.Overlay;

import graphics.GFX;
import graphics.Tex;

import io.IOH;
import io.controlMap.AxisMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.ControlMap;
import io.controlMap.Mapping;

import java.lang.reflect.Field;
import java.util.ArrayList;

import util.Pair;

public class ControlsPageRenderer extends PageRenderer {
	
	@Override
	public void renderPage(GL2 gl,Book book,Page page,Tex pageImage,float secondaryScale,boolean pageImageLoaded,boolean hasPage,boolean highlighted,int w,int h,long time,float interp){
		super.renderPage(gl,book,page,pageImage,secondaryScale,pageImageLoaded,hasPage,highlighted,w,h,time,interp);
		
		ArrayList<Pair<Mapping,String>> allMappings=new ArrayList<>();
		String start=null;
		String end=null;
		// Splits at the first comma; with no comma both bounds stay null, no field name equals
		// null, and the list stays empty.
		int split=page.aux.indexOf(',');
		if(split>=0){
			start=page.aux.substring(0,split);
			end=page.aux.substring(split+1);
		}
		Field[] fields=ControlMap.class.getFields();
		boolean inRegion=false;
		for(Field f:fields){
			if(Mapping.class.isAssignableFrom(f.getType())){
				try{
					if(!inRegion)if(f.getName().equals(start))inRegion=true;
					Mapping m=(Mapping)f.get(IOH.controls);
					// Attack and dodge each get two labelled rows, and pause gets an empty pair
					// placed ahead of it.
					if(inRegion)if(m instanceof ButtonMapping||m instanceof AxisMapping){
						if(m==IOH.controls.attack){
							allMappings.add(new Pair<>(m,"Tap to Punch"));
							allMappings.add(new Pair<>(m,"Hold to Kick"));
						}else if(m==IOH.controls.dodge){
							allMappings.add(new Pair<>(m,"Tap to Dodge"));
							allMappings.add(new Pair<>(m,"Hold to Dash"));
						}else{
							if(m==IOH.controls.pause)allMappings.add(new Pair<Mapping,String>(null,null));
							allMappings.add(new Pair<Mapping,String>(m,null));
						}
					}
					// The end field is itself included before the loop stops.
					if(f.getName().equals(end))break;
				}catch(Exception e){
					throw new RuntimeException(e);
				}
			}
		}
		gl.glPushMatrix();
		// Maps 720 units to the page size, so w=1440 doubles x; the push and pop keep this scale
		// from reaching later drawing.
		gl.glScalef(w/720f,h/720f,1);
		Overlay.me.drawMappings(gl,allMappings,32,24,0,120,672,null,GFX.BLACK);
		gl.glPopMatrix();
	}
	
}
