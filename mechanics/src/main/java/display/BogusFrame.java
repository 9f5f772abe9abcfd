package display;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

import util.Calc;

/**
 * This class implements a substitute for the native window frame.
 * It provides JFrame-like methods and allows for dragging and resizing the frame.
 */
public class BogusFrame extends JFrame implements MouseMotionListener, MouseListener, ActionListener {

	private static final long serialVersionUID = 9221737782860790353L;
	
	public static Icon CLOSE_ICON; //close icon for the title bar
	public static final Cursor[] CURSOR_SCALE = { //list of cursors to use depending on where the mouse is on the frame border
		Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR) };
	private static final int BORDER = 4; //width of the resize border
	/**
	 * Direction vectors indexed like CURSOR_SCALE: index 0 is east, then counter-clockwise in 45
	 * degree steps. A negative dy means up, because screen y grows downward.
	 */
	private static final int[] dx = { 1, 1, 0, -1, -1, -1, 0, 1 };
	private static final int[] dy = { 0, -1, -1, -1, 0, 1, 1, 1 };
	
	public JPanel rootPanel; //a mix of components displayed inside the frame
	public JPanel contentPanel; //panel at the core content of the frame
	public JLabel titleBar; //drag bar at the top of the frame
	private GridBagConstraints c;
	private Timer mouseExitedDetectorTimer;
	private BogusButton closeButton; //"close" button in the title bar
	private ResizeCompleteAction resizeCompleteAction; 
	private int lastX, lastY; //the last on-screen position of the mouse while pressing or dragging
	private int resizeDirection; //the direction index in which the mouse is resizing the frame
	private boolean bordered;
	private boolean dragging, mouseInRootPanel;
	
	/**
	 * Button for the title bar, without margins and with its text centered below the icon.
	 */
	public static class BogusButton  extends JButton {
		
		private static final long serialVersionUID = 6874553538273569543L;
		private static final Insets margins = new Insets(0, 0, 0, 0);
		
		/**
		 * Create a new BogusButton with an image
		 */
		public BogusButton(Icon icon) {
			super(icon);
			setMargin(margins);
			setVerticalTextPosition(JButton.BOTTOM);
			setHorizontalTextPosition(JButton.CENTER);
		}
		
		public BogusButton(String text) {
			super(text);
			setMargin(margins);
			setVerticalTextPosition(JButton.BOTTOM);
			setHorizontalTextPosition(JButton.CENTER);
		}
	}
	
	public interface ResizeCompleteAction {
		public void resizeComplete(MouseEvent e);
	}
	
	public BogusFrame(Image bigIcon, Image smallIcon, String title, JPanel panel) {
		super(title);
		
		// The icon is rebuilt on every construction and assigned to the static CLOSE_ICON, so the
		// newest frame's icon replaces the shared one.
		BufferedImage x = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR); //create an "X" close icon
		// 16 x 16 pixels at 4 bytes each gives 1024 bytes, in the A, B, G, R order of
		// TYPE_4BYTE_ABGR.
		byte[] data = new byte[1024];
		for(int j=0,k=0;j<16;j++) {
			for(int i=0;i<16;i++) {
				// A pixel is opaque when it lies within 2 pixels of either diagonal. For example,
				// i=5, j=6 is on the main band and i=9, j=6 is on the anti-diagonal band.
				if(Math.abs(i-j) < 3 || Math.abs(15-j-i) < 3)
					data[k+3] = -1;
				else
					data[k+3] = 0;
				// The first byte is alpha and is always opaque; the alpha set above is overwritten
				// here, so every pixel ends up opaque.
				data[k] = -1;
				data[k+1] = 64;
				data[k+2] = 64;
				k += 4;
			}
		}
		x.getRaster().setDataElements(0, 0, 16, 16, data);
		CLOSE_ICON = new ImageIcon(x);
		
		resizeCompleteAction = null;
		resizeDirection = -1;
		bordered = false;
		dragging = false;
		mouseInRootPanel = false;
		setIconImage(bigIcon);
		contentPanel = panel;
		setResizable(true);
		setUndecorated(true); //disable the native window decoration
		// The timer reports to this frame's actionPerformed, which stops it once the pointer is
		// outside the bounds and the frame is unfocused. It is never started here.
		mouseExitedDetectorTimer = new Timer(100, this); //a timer used to detect when the mouse isn't over the Frame anymore
		setMinimumSize(new Dimension(96, 24));
		addMouseListener(this);
		
		//update the title bar colours when the frame gains or loses focus
		addWindowFocusListener(new WindowAdapter() {
			public void windowGainedFocus(WindowEvent e) {
				focus(true);
			}
			public void windowLostFocus(WindowEvent e) {
				focus(false);
			}
		});
		
		//create the title bar
		{
			titleBar = new JLabel(title);
			titleBar.setIcon(new ImageIcon(smallIcon));
			titleBar.setFont(new Font("Dialog", 0, 12));
			titleBar.addMouseMotionListener(this);
			titleBar.addMouseListener(this);
			titleBar.setOpaque(true);
			// This must run after titleBar exists, because focus() writes its colours.
			focus(false);
		}
		
		//create the close button
		closeButton = new BogusButton(CLOSE_ICON);
		closeButton.setFocusable(false);
		closeButton.setToolTipText("Close");
		closeButton.addMouseListener(this);
		closeButton.addActionListener(this);
		
		//create the root panel and place its content components (title bar, the panel, and the button) in the root panel
		{
			rootPanel = new JPanel();
			rootPanel.addMouseMotionListener(this);
			rootPanel.addMouseListener(this);
			
			c = new GridBagConstraints();
			
			rootPanel.setLayout(new GridBagLayout());
			
			c.fill = GridBagConstraints.BOTH;
			
			c.weightx = 1.0;
			c.gridy = 0;
			c.weighty = 0.0;
			rootPanel.add(titleBar, c);
			c.weightx = 0.0;
			c.gridx = 1;
			rootPanel.add(closeButton, c);
			// The content spans both columns, so its width is 2 when the close button sits at
			// gridx 1.
			c.gridwidth = c.gridx+1;
			c.gridx = 0;
			c.weightx = 1.0;
			c.gridy++;
			c.weighty = 1.0;
			rootPanel.add(contentPanel, c);
		}
		add(rootPanel);
		// This comes last because setBordered touches titleBar, contentPanel, rootPanel and
		// closeButton, which must all be created first.
		setBordered(true);
	}
	
	public void setBordered(boolean bordered) {
		this.bordered = bordered;
		boolean nb = !bordered;
		titleBar.setBorder(nb?null:new BevelBorder(BevelBorder.LOWERED));
		contentPanel.setBorder(nb?null:new BevelBorder(BevelBorder.LOWERED));
		rootPanel.setBorder(nb?null:new BevelBorder(BevelBorder.RAISED));
		titleBar.setVisible(bordered);
		closeButton.setVisible(bordered);
	}
	
	public boolean isBordered() {
		return bordered;
	}
	
	@Override
	public void setTitle(String s) {
		titleBar.setText(s);
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		//resizes the frame when dragging its border, or moves it when dragging the title bar.
		//When it is resized, the minimum size is enforced.
		int minimumWidth = getMinimumSize().width;
		int minimumHeight = getMinimumSize().height;
		Rectangle correctFullBounds = getBounds();
		// Resizing wins over moving. The title bar moves the frame only when no resize direction
		// was latched on press.
		if(resizeDirection != -1 && dragging) {
			int x = e.getXOnScreen();
			int y = e.getYOnScreen();
			// A copy of the starting bounds, used after clamping to learn how far the edges
			// actually moved.
			Rectangle oldBounds = (Rectangle)correctFullBounds.clone();
			if(dx[resizeDirection] > 0) {
				correctFullBounds.width += x-lastX;
			}
			if(dy[resizeDirection] > 0) {
				correctFullBounds.height += y-lastY;
			}
			// A west or north edge moves the origin and shrinks the size by the same amount, so
			// the opposite edge stays fixed.
			if(dx[resizeDirection] < 0) {
				correctFullBounds.x += x-lastX;
				correctFullBounds.width -= x-lastX;
				// The origin may not pass the right edge minus the minimum width. Otherwise the
				// width clamp below would push the right edge outward.
				if(correctFullBounds.x > getX()+getWidth()-Math.max(getMinimumSize().width, minimumWidth))
					correctFullBounds.x = getX()+getWidth()-Math.max(getMinimumSize().width, minimumWidth);
			}
			if(dy[resizeDirection] < 0) {
				correctFullBounds.y += y-lastY;
				correctFullBounds.height -= y-lastY;
				if(correctFullBounds.y > getY()+getHeight()-Math.max(getMinimumSize().height, minimumHeight))
					correctFullBounds.y = getY()+getHeight()-Math.max(getMinimumSize().height, minimumHeight);
			}
			if(correctFullBounds.width < minimumWidth)
				correctFullBounds.width = minimumWidth;
			if(correctFullBounds.height < minimumHeight)
				correctFullBounds.height = minimumHeight;
			setBounds(correctFullBounds);
			int diffX = 0, diffY = 0;
			if(dx[resizeDirection] > 0)
				diffX += correctFullBounds.width-oldBounds.width;
			if(dy[resizeDirection] > 0)
				diffY += correctFullBounds.height-oldBounds.height;
			if(dx[resizeDirection] < 0)
				diffX += correctFullBounds.x-oldBounds.x;
			if(dy[resizeDirection] < 0)
				diffY += correctFullBounds.y-oldBounds.y;
			// lastX and lastY advance only by the distance the edge really moved. When a clamp
			// stops the edge, the pointer has to travel back past the limit before the edge
			// follows it again.
			lastX += diffX;
			lastY += diffY;
		}else if(e.getSource() == titleBar) {
			// These locals shadow the static dx and dy direction tables.
			int dx = e.getXOnScreen()-lastX, dy = e.getYOnScreen()-lastY;
			correctFullBounds.setLocation(new Point(getX()+dx, getY()+dy));
			setLocation(correctFullBounds.getLocation());
			lastX += dx;
			lastY += dy;
		}
			
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
		if(e.getSource() == rootPanel)
			setResizeCursor(e);
	}
	
	@Override public void mouseClicked(MouseEvent arg0) {}
	
	@Override
	public void mouseEntered(MouseEvent e) {
		if(e.getSource() == rootPanel) {
			mouseInRootPanel = true;
			setResizeCursor(e);
		}
	}
	
	/**
	 * Called when the mouse moves, or when it enters the Frame.
	 * Sets which cursor to use on the frame, depending on where the mouse is
	 */
	private void setResizeCursor(MouseEvent e) {
		if(!dragging) {
			resizeDirection = getResizeCursorIndex(e);
			if(resizeDirection != -1)
				rootPanel.setCursor(CURSOR_SCALE[resizeDirection]);
			else
				rootPanel.setCursor(null);
		}
	}
	
	public boolean isResizable() {
		return super.isResizable();
	}
	
	private int getResizeCursorIndex(MouseEvent e) {
		// A hit needs the pointer within BORDER pixels of an edge. The corner test below uses
		// 2*BORDER, so corners are easier to grab.
		if(isResizable() && mouseInRootPanel && (e.getX() <= BORDER || e.getX() >= rootPanel.getWidth()-BORDER || e.getY() <= BORDER || e.getY() >= rootPanel.getHeight()-BORDER)) {
			int x=0, y=0;
			if(e.getX() < BORDER*2) {
				x = -1;
			}
			if(e.getX() >= rootPanel.getWidth()-BORDER*2) {
				x = 1;
			}
			if(e.getY() < BORDER*2) {
				y = -1;
			}
			if(e.getY() >= rootPanel.getHeight()-BORDER*2) {
				y = 1;
			}
			// The angle of (x, y) is mapped to an octant 0..7 of CURSOR_SCALE. For example, x=1,
			// y=0 gives 0 (east), and x=-1, y=0 gives pi, so 8*pi/(2*pi) = 4 (west). The limit to
			// 8 guards only the upper end.
			return Calc.limit((int)(8*Calc.dir(0, 0, x, y)/(2*Math.PI)), 0, 8);
		}
		return -1;
	}
	
	@Override
	public void mouseExited(MouseEvent ee) {
		if(ee.getSource() == rootPanel) {
			mouseInRootPanel = false;
			// During a drag the latched direction is kept, so resizing goes on when the pointer
			// outruns the frame.
			if(!dragging) {
				rootPanel.setCursor(null);
				resizeDirection = -1;
			}
		}
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		// Only a press on the title bar or on a latched resize edge records the anchor. Any other
		// press leaves lastX and lastY stale.
		if(e.getSource() == titleBar || resizeDirection != -1) {
			if(resizeDirection != -1)
				dragging = true;
			lastX = e.getXOnScreen();
			lastY = e.getYOnScreen();
		}
	}
	
	public boolean isResizing() {
		return dragging;
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		// This fires on every release from any listened source; the action runs only at the end of
		// a resize.
		boolean resized = dragging;
		dragging = false;
		setResizeCursor(e);
		if(resized && resizeCompleteAction != null)
			resizeCompleteAction.resizeComplete(e);
	}
	
	public void setResizeCompleteAction(ResizeCompleteAction a) {
		resizeCompleteAction = a;
	}
	
	/**
	 * Called when the window gets and loses focus
	 */
	private void focus(boolean focus) {
		if(focus) {
			titleBar.setBackground(SystemColor.activeCaption);
			titleBar.setForeground(SystemColor.activeCaptionText);
		}else {
			titleBar.setBackground(SystemColor.inactiveCaption);
			titleBar.setForeground(SystemColor.inactiveCaptionText);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == mouseExitedDetectorTimer) {
			Point p = MouseInfo.getPointerInfo().getLocation();
			Rectangle r = getBounds();
			if(!r.contains(p) && !isFocused()) {
				mouseExitedDetectorTimer.stop();
			}
		}else if(e.getSource() == closeButton) {
			// Hiding and disposing bypasses windowClosing, so listeners see only windowClosed.
			setVisible(false);
			dispose();
		}
	}
}
