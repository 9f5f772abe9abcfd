/*
 * Base for toggle pages: after the usual page text, it draws extra lines from getPageText, by
 * default the subclass's state name and a toggle hint, using polyglott32 at 0.6 scale.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.GLTextRenderer;

import util.Compass;

public abstract class MagicPageRenderer extends PageRenderer {
	protected abstract String getCurrentStateName();


	@Override
	protected void drawPageText(GL2 gl,Page.Type type,Compass textAlignment,String text){
		super.drawPageText(gl,type,textAlignment,text);

		GLTextRenderer font=GFX.gfx.polyglott32;
		float fontScale=0.6f;
		font.setColor(type.textColor);
		font.begin();
		String[] lines=getPageText();
		// The extra lines are always anchored SOUTH, whatever alignment the page asked for.
		textAlignment=Compass.SOUTH;
		font.draw(
				lines,
				type.txtXOffset+(512-type.txtXOffset*2)*textAlignment.dx,
				type.txtYOffset+(512-type.txtYOffset*2)*textAlignment.dy,
				textAlignment,fontScale);
		font.end();
	}

	/**
	 * Lines drawn at the bottom of the page
	 */
	protected String[] getPageText(){
		return new String[]{getCurrentStateName(),"(Press to toggle)"};
	}
}
