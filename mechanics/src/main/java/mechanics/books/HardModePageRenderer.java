/*
 * Turns a page into a difficulty switch stored in the global counter hardModeState. Each
 * activation flips it between normal (0) and hard (1), and the page image tint and text lines show
 * the current value.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Tex;

import java.util.ArrayList;

import mechanics.GlobalKeys;

import menu.BooksScreen;
import menu.DecoratedBook;
import menu.MenuMan;

import util.Compass;

public class HardModePageRenderer extends MagicPageRenderer {
	public static final String HARD_MODE_STATE="hardModeState";
	public static final int STATE_NORMAL=0,STATE_HARD=1;
	public static final String[] STATE_NAMES=new String[]{"NORMAL DIFFICULTY","HARD DIFFICULTY"};
	
	@Override
	public boolean canExecute(Book book,Page page){
		return true;
	}
	
	@Override
	public void execute(BooksScreen screen,DecoratedBook decoratedBook,Book book,Page page,boolean mouse){
		// (v+1)%2 toggles 0 to 1 and 1 to 0, so starting from either state only those two values
		// are stored, which getCurrentStateName needs in order to index STATE_NAMES.
		int val=(GlobalKeys.getCounterValue(HARD_MODE_STATE)+1)%2;
		GlobalKeys.setCounterValue(HARD_MODE_STATE,val);
		MenuMan.playConfirm();
	}
	
	@Override
	protected void applyPageImageColor(GL2 gl,Page.Type type,boolean highlighted,long time,float interp){
		// Any value other than 0 counts as hard and tints the image red.
		if(GlobalKeys.getCounterValue(HARD_MODE_STATE)==STATE_NORMAL){
			gl.glColor4fv(GFX.GRAY,0);
		}else{//hard mode
			gl.glColor4fv(GFX.RED,0);
		}
	}
	
	@Override
	protected void drawPageImage(GL2 gl,Page.Type type,Tex pageImage,Compass imageAlignment,float primaryScale,float secondaryScale,boolean highlighted,int w,int h,long time,float interp){
		super.drawPageImage(gl,type,pageImage,imageAlignment,primaryScale,secondaryScale,highlighted,w,h,time,interp);
	}
	
	@Override
	protected String[] getPageText(){
		// Four lines: the state name, a shared line, a line that depends on the state, and the
		// toggle hint.
		ArrayList<String> text=new ArrayList<>();
		text.add(getCurrentStateName());
		text.add("Enemies and environment");
		if(GlobalKeys.getCounterValue(HARD_MODE_STATE)==STATE_NORMAL){
			text.add("are moderately deadly");
		}else{//hard mode
			text.add("are deadlier than usual");
		}
		text.add("(Press to toggle)");
		return text.toArray(new String[text.size()]);
	}
	
	@Override
	protected String getCurrentStateName(){
		return STATE_NAMES[GlobalKeys.getCounterValue(HARD_MODE_STATE)];
	}
}
