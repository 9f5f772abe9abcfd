/*
 * A Swing drawing panel that records mouse strokes as a list of SketchEvents, applies them to a
 * SketchModel, and shows the result through a BufferedImage. On paint, only the model's dirty
 * region is copied into that image. A press adds a ToolEvent holding the button's colour, then
 * each drag point adds a PencilEvent; putEvent applies each one to the current context and stores
 * it at eventsPtr. Undo and redo move eventsPtr across stroke boundaries and rebuild the model by
 * replaying events from the start. Save writes the applied events with rotating backups, and load
 * replaces the whole list; clear and fullRefresh replace the shared model, context and image.
 */
package mechanics.sketching;

import gui.VerticalLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import util.Calc;

public class SketchUI implements MouseListener, MouseWheelListener, MouseMotionListener {
  /**
   * Builds a test frame on the event dispatch thread, because Swing components must be created
   * there.
   */
  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        JFrame f = new JFrame("Sketch test");
        SketchUI ui = new SketchUI();
        f.add(ui.getPanel());
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.pack();
        f.setVisible(true);
      }
    });
  }
  
  /**
   * Entries before eventsPtr are applied to the model and entries from eventsPtr up to eventsSize
   * can be redone. The list itself may hold more entries, because putEvent overwrites slots
   * instead of removing them.
   */
  ArrayList<SketchEvent> events = new ArrayList();
  /**
   * Number of events currently applied; putEvent relies on it never exceeding events.size().
   */
  int eventsPtr = 0;
  /**
   * Upper bound for redo; putEvent lowers it to eventsPtr, which drops the redo history.
   */
  int eventsSize = 0;
  /**
   * The canvas that is actually drawn; paintComponent updates only the model's dirty rectangle.
   */
  BufferedImage image;
  SketchModel model;
  SketchModel.Context context;
  
  JPanel rootPanel;
  JPanel drawingPanel;
  JPanel sidePanel;
  JToggleButton[] allPropButtons;
  JToggleButton[] lPropButtons;
  JToggleButton[] rPropButtons;
  JButton leftColorButton, rightColorButton;
  JTextField fileField;
  
  /**
   * Colour triples in red, green, blue order, matching how color() reads them.
   */
  private static final byte[] BLACK = {0,0,0};
  private static final byte[] RED = {(byte)255,0,0};
  private static final byte[] GREEN = {0,(byte)255,0};
  private static final byte[] BLUE = {0,0,(byte)255};
  private static final byte[] WHITE = {(byte)255,(byte)255,(byte)255};
  /**
   * Palette order used for the swatches in the colour chooser.
   */
  private static final byte[][] colors = {BLACK, RED, GREEN, BLUE, WHITE};
  private static final String DEFAULT_FILE = "sketch.dat"; 
  
  
  /**
   * A numeric brush setting with a range and a step; the mouse wheel changes it in steps of
   * increment.
   */
  static class DProp {
    /**
     * Pads to two integer digits, e.g. 0.4 prints as "00.4" and 10 as "10.0".
     */
    private static final NumberFormat fmt = new DecimalFormat("00.0");
    final String name;
    double value;
    final double min, max;
    final double increment;
    
    public DProp(String name, double value, double min, double max, double increment) {
      this.name = name;
      this.value = value;
      this.min = min;
      this.max = max;
      this.increment = increment;
    }
    @Override
    public String toString() {
      // Used as the toggle button label, and refreshed after each wheel change.
      return fmt.format(value) + " : " + name;
    }
  }
  
  /**
   * Brush settings for one mouse button.
   */
  static class Params {
    final DProp opacity = new DProp("Opacity", 0.4, 0, 1, 0.1);
    final DProp falloff = new DProp("Falloff", 0.0, 0, 10, 0.25);
    final DProp size = new DProp("Size", 10, 2, 64, 1.0);
    byte[] color;
    /**
     * Fixed order opacity, falloff, size; concat relies on it, so left indices are 0–2 and right
     * indices are 3–5 in allProps.
     */
    final DProp[] myProps = {opacity, falloff, size};
    /**
     * Overwrites the DProp defaults without checking them against min and max.
     */
    public Params(double opacity, double falloff, double size, byte[] color) {
      this.opacity.value = opacity;
      this.falloff.value = falloff;
      this.size.value = size;
      this.color = color;
    }
  }
  
  /**
   * Left button defaults to black, right button to white.
   */
  Params lParam = new Params(0.4, 1, 10, BLACK),
      rParam = new Params(0.6, 2, 20, WHITE);
  
  DProp[] allProps;
  
  /**
   * Global index into allProps of the property the wheel edits; 2 starts on the left size.
   */
  int cPropIndex = 2;
  
  
  /**
   * Map from mouse button index to parameters
   */
  HashMap<Integer, Params> param = new HashMap<>();
  
  /**
   * 0 while no stroke is in progress, otherwise the MouseEvent button code of the active stroke.
   */
  int strokeButton = 0;
  
  public SketchUI() {
    param.put(MouseEvent.BUTTON1, lParam);
    param.put(MouseEvent.BUTTON3, rParam);
    // Runs before drawingPanel exists so that model and image are ready for the preferred size;
    // clear skips its repaint while the panel is null.
    clear();
    drawingPanel = new JPanel() {
      private static final long serialVersionUID = -804985168821587208L;
      @Override
      protected void paintComponent(Graphics g) {
        // Copies only the region that changed since the last paint from the model into the image,
        // then draws the whole image.
        Rectangle dirtyRect = model.getDirtyRectangle();
        if (dirtyRect != null && !dirtyRect.isEmpty()) {
          image.getRaster().setDataElements(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height, model.getRGBData(dirtyRect));
        }
        g.drawImage(image, 0, 0, null);
      }
    };
    drawingPanel.setPreferredSize(new Dimension(model.width, model.height));
    drawingPanel.addMouseListener(this);
    drawingPanel.addMouseWheelListener(this);
    drawingPanel.addMouseMotionListener(this);
    // Must be built before mkPropButtons, which reads allProps by global index.
    allProps = concat(lParam.myProps, rParam.myProps);
    allPropButtons = new JToggleButton[allProps.length];
    ButtonGroup propGroup = new ButtonGroup();
    int baseIndex = 0;
    lPropButtons = mkPropButtons(MouseEvent.BUTTON1, baseIndex, allPropButtons, propGroup);
    baseIndex+=lPropButtons.length;
    rPropButtons = mkPropButtons(MouseEvent.BUTTON3, baseIndex, allPropButtons, propGroup);
    
    leftColorButton = createColorButton("LMB", MouseEvent.BUTTON1);
    rightColorButton = createColorButton("RMB", MouseEvent.BUTTON3);
    
    fileField = new JTextField(DEFAULT_FILE);
    JButton saveAndClearButton = new JButton("Save & Clear");
    saveAndClearButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          // clear runs only if save did not throw, so a failed save never loses the canvas.
          save();
          clear();
        }
        catch (IOException err) {
          err.printStackTrace();
          JOptionPane.showMessageDialog(rootPanel, 
              "Failed to save " + fileField.getText() + ":\n" + 
          err.getClass().getName() + ": " + err.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    JButton clearButton = new JButton("Clear");
    clearButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int ok = JOptionPane.showConfirmDialog(rootPanel, 
            "This will irreversibly clear current canvas contents without saving.\n" +
            "Is this OK?", "Confirm clear", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // OK_OPTION and YES_OPTION share the same value in JOptionPane, so this matches Yes.
        if (ok == JOptionPane.OK_OPTION) {
          clear();
        }
      }
    });
    JButton saveButton = new JButton("Save");
    saveButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          save();
        }
        catch (IOException err) {
          err.printStackTrace();
          JOptionPane.showMessageDialog(rootPanel, 
              "Failed to save " + fileField.getText() + ":\n" + 
          err.getClass().getName() + ": " + err.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    JButton loadButton = new JButton("Load");
    loadButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int ok = JOptionPane.showConfirmDialog(rootPanel, 
            "Loading " + fileField.getText() + " will irreversibly overwrite current canvas contents.\n" +
            "Is this OK?", "Confirm loading", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (ok == JOptionPane.OK_OPTION) {
          try {
            load();
          }
          catch (IOException err) {
            err.printStackTrace();
            JOptionPane.showMessageDialog(rootPanel, 
                "Failed to load " + fileField.getText() + ":\n" + 
            err.getClass().getName() + ": " + err.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    sidePanel = new JPanel();
    sidePanel.setLayout(new VerticalLayout(0, 3, 1));
    sidePanel.add(new JLabel("LMB", JLabel.CENTER));
    for (JToggleButton b : lPropButtons) {
      sidePanel.add(b);
    }
    sidePanel.add(leftColorButton);
    sidePanel.add(new JLabel("RMB", JLabel.CENTER));
    
    for (JToggleButton b : rPropButtons) {
      sidePanel.add(b);
    }
    sidePanel.add(rightColorButton);
    
    Dimension dim = new Dimension(4,4);
    sidePanel.add(new Box.Filler(dim, dim, dim)); 
    sidePanel.add(new JLabel("Scroll to change", JLabel.CENTER));
    sidePanel.add(new JLabel("selected property", JLabel.CENTER));
    sidePanel.add(new Box.Filler(dim, dim, dim));
    
    sidePanel.add(new JSeparator(SwingConstants.HORIZONTAL));
    sidePanel.add(new Box.Filler(dim, dim, dim));
    
    sidePanel.add(new JLabel("File", JLabel.CENTER));
    sidePanel.add(fileField);
    sidePanel.add(saveAndClearButton);
    sidePanel.add(saveButton);
    sidePanel.add(loadButton);
    sidePanel.add(clearButton);

    
    rootPanel = new JPanel(new BorderLayout());
    rootPanel.add(drawingPanel, BorderLayout.CENTER);
    rootPanel.add(sidePanel, BorderLayout.WEST);

    final ActionListener undoAction = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        undo();
      }
    };
    final ActionListener redoAction = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        redo();
      }
    };
    
    // F13 undoes and Ctrl+F13 redoes, alongside Ctrl+Z and Ctrl+Y; WHEN_IN_FOCUSED_WINDOW makes
    // them work whichever component has focus.
    rootPanel.registerKeyboardAction(redoAction, KeyStroke.getKeyStroke(KeyEvent.VK_F13, KeyEvent.CTRL_MASK), JPanel.WHEN_IN_FOCUSED_WINDOW);
    rootPanel.registerKeyboardAction(undoAction, KeyStroke.getKeyStroke(KeyEvent.VK_F13, 0), JPanel.WHEN_IN_FOCUSED_WINDOW);
    
    rootPanel.registerKeyboardAction(undoAction, KeyStroke.getKeyStroke("ctrl Z"), JPanel.WHEN_IN_FOCUSED_WINDOW);
    rootPanel.registerKeyboardAction(redoAction, KeyStroke.getKeyStroke("ctrl Y"), JPanel.WHEN_IN_FOCUSED_WINDOW);
    
    // Arrow keys shift the drawing by 6 pixels in each direction.
    rootPanel.registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        translate(-6, 0);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JPanel.WHEN_IN_FOCUSED_WINDOW);
    rootPanel.registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        translate(6, 0);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JPanel.WHEN_IN_FOCUSED_WINDOW);
    rootPanel.registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        translate(0, -6);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JPanel.WHEN_IN_FOCUSED_WINDOW);
    rootPanel.registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        translate(0, 6);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JPanel.WHEN_IN_FOCUSED_WINDOW);
  }
  
  /**
   * Writes only events before eventsPtr, so undone strokes are not saved; an existing file is
   * first moved to a .bak1 name.
   */
  protected void save() throws IOException {
    String fname = fileField.getText();
    File f = new File(fname);
    if (f.exists()) {
      backup(f, fname, 1);
    }
    try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(f))) {
      for (int i = 0; i < eventsPtr; i++) {
        events.get(i).write(dos);
      }
    }
    System.out.println(fname + " successfully written.");
  }
  /**
   * Rotates backups: an existing .bak1 is pushed to .bak2 recursively, and so on. At .bak5 the old
   * file is deleted instead. With sketch.dat, the current file becomes sketch.dat.bak1 and the old
   * bak1 becomes bak2. A failed move is only logged and does not stop the save.
   */
  private void backup(File f, String path, int i) {
    File bakFile = new File(path+".bak"+i);
    if (bakFile.exists()) {
      if (i < 5) {
        backup(bakFile, path, i+1);
      }
      // After the recursive call has moved bakFile away this has nothing to delete; only at i == 5
      // does it remove the oldest backup.
      bakFile.delete();
    }
    try {
      Calc.move(f, bakFile);
    }
    catch (IOException e) {
      System.err.println("Failed to make backup " + bakFile + ":");
      e.printStackTrace();
    }
  }
  
  @SuppressWarnings("unchecked")
  private <T> T[] concat(T[]... arrays) {
    if (arrays.length == 0) {
      throw new IllegalArgumentException("Must provide at least 1 array argument");
    }
    int len = 0;
    for (int i = 0; i < arrays.length; i++) {
      len += arrays[i].length;
    }
    Object[] r = (Object[]) Array.newInstance(arrays[0].getClass().getComponentType(), len);
    int index = 0;
    for (int i = 0; i < arrays.length; i++) {
      System.arraycopy(arrays[i], 0, r, index, arrays[i].length);
      index+=arrays[i].length;
    }
    return (T[]) r;
  }
  
  /**
   * Creates one toggle per property of the button's Params at global index base+i, so the wheel
   * and the middle button can address them. Selecting a toggle sets cPropIndex. The shared
   * ButtonGroup keeps only one toggle across both sides selected.
   */
  private JToggleButton[] mkPropButtons(final int button, int globalBaseIndex, JToggleButton[] globalPropButtons,
      ButtonGroup globalPropGroup) {
    Params params = param.get(button);
    JToggleButton[] r = new JToggleButton[params.myProps.length];
    for (int i = 0; i < params.myProps.length; i++) {
      final int globalIndex = globalBaseIndex+i;
      DProp prop = allProps[globalIndex];
      JToggleButton b = new JToggleButton(prop.toString());
      b.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (b.isSelected()) {
            cPropIndex = globalIndex;
          }
        }
      });
      b.setSelected(i == cPropIndex);
      globalPropButtons[globalIndex] = b;
      globalPropGroup.add(b);
      r[i] = b;
    }
    return r;
  }
  
  /**
   * Starts a fresh model, context and white image and resets both pointers. Old list entries stay
   * until putEvent overwrites them.
   */
  private void clear() {
    model = new SketchModel();
    context = new SketchModel.Context(model);
    image = new BufferedImage(model.width, model.height, BufferedImage.TYPE_3BYTE_BGR);
    byte[] initialData = new byte[model.width*model.height*3];
    // 255 in every byte of a 3-byte BGR raster is white.
    Arrays.fill(initialData, (byte)255);
    image.getRaster().setDataElements(0, 0, model.width, model.height, initialData);
    if (drawingPanel != null) {
      drawingPanel.repaint();
    }
    eventsPtr = 0;
    eventsSize = 0;
  }

  /**
   * The chooser dialog shows one swatch per palette colour; clicking a swatch changes the button's
   * colour at once. It takes effect on the next press, because the colour is read into a ToolEvent
   * only then.
   */
  private JButton createColorButton(String name, final int button) {
    final JButton butt = new JButton(name);
    butt.setBackground(color(param.get(button).color));
    butt.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JPanel choose = new JPanel();
        for (int i = 0; i < colors.length; i++) {
          final int index = i;
          JButton cb = new JButton();
          cb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              param.get(button).color = colors[index];
              butt.setBackground(color(colors[index]));
            }
          });
          cb.setPreferredSize(new Dimension(32,32));
          cb.setBackground(color(colors[i]));
          choose.add(cb);
        }
        JOptionPane.showMessageDialog(butt, choose, "Choose color for " + name, JOptionPane.PLAIN_MESSAGE);
      }
    });
    return butt;
  }
  
  private Color color(byte[] c) {
    // Masking with 0xFF turns the signed byte back into 0–255, e.g. (byte)255 is -1 and -1 & 0xFF
    // is 255.
    return new Color((0xFF & c[0]),(0xFF & c[1]),(0xFF & c[2]));
  }
  


  public Component getPanel() {
    return rootPanel;
  }
  
  /**
   * Reads the colour of the button that started the current stroke, so it must be called after
   * strokeButton is set.
   */
  ToolEvent createToolState() {
    return new ToolEvent(param.get(strokeButton).color, 1);
  }
  PencilEvent createPencilState(MouseEvent e) {
    Params p = param.get(strokeButton);
    // Opacity is squared before use, e.g. 0.4 becomes 0.16; size and falloff pass through
    // unchanged.
    return new PencilEvent(e.getX(), e.getY(), p.size.value, Math.pow(p.opacity.value,2), p.falloff.value);
  }
  
  @Override
  public void mouseDragged(MouseEvent e) {
    // Drags with no tracked stroke, such as a middle-button drag or an unmapped button, are
    // ignored.
    if (strokeButton == 0) {
      return;
    }
    PencilEvent pen = createPencilState(e);
    putEvent(pen);
  }
  @Override
  public void mouseMoved(MouseEvent e) {
  }
  @Override
  public void mouseWheelMoved(MouseWheelEvent e) {
    DProp p = allProps[cPropIndex];
    // Positive wheel rotation lowers the value, e.g. size 10 with increment 1 and rotation 3 gives
    // 7, passed through Calc.limit with the property's min and max.
    p.value = Calc.limit(p.value - p.increment * e.getWheelRotation(), p.min, p.max);
    allPropButtons[cPropIndex].setText(p.toString());
  }
  @Override
  public void mouseClicked(MouseEvent e) {
  }
  @Override
  public void mouseEntered(MouseEvent e) {
  }
  @Override
  public void mouseExited(MouseEvent e) {
  }
  @Override
  public void mousePressed(MouseEvent e) {
    // The middle button cycles the wheel target through all six properties and wraps from index 5
    // to 0.
    if (e.getButton() == MouseEvent.BUTTON2) {
      allPropButtons[cPropIndex].setSelected(false);
      cPropIndex = (cPropIndex+1) % allProps.length;
      allPropButtons[cPropIndex].setSelected(true);
    }
    else {
      // Ignores a second button pressed during a stroke and any button without Params.
      if (strokeButton != 0 || !param.containsKey(e.getButton())) {
        return;
      }
      strokeButton = e.getButton();
      ToolEvent stroke = createToolState();
      // The ToolEvent must precede the stroke's PencilEvents, because undo and redo use it as the
      // stroke boundary.
      putEvent(stroke);
      PencilEvent pen = createPencilState(e);
      putEvent(pen);
    }
  }
  @Override
  public void mouseReleased(MouseEvent e) {
    // Only releasing the button that started the stroke ends it.
    if (strokeButton == e.getButton()) {
      strokeButton = 0;
    }
  }
  
  /**
   * Counts backwards from eventsPtr up to and including the nearest ToolEvent, i.e. one whole
   * stroke. With [T,P,P,T,P] and eventsPtr 5, count reaches 2 at the T in slot 3, so eventsPtr
   * becomes 3.
   */
  private void undo() {
    int count = 0;
    while (eventsPtr-count > 0) {
      count++;
      if (events.get(eventsPtr-count) instanceof ToolEvent) {
        break;
      }
    }
    if (count > 0) {
      undo(count);
    }
  }
  
  /**
   * Steps eventsPtr back and keeps the removed PencilEvents. After the replay it marks their areas
   * dirty, so that paintComponent recopies pixels the image still shows from them. The repaint
   * queued by fullRefresh runs later on the event thread, so these dirty areas are already added
   * when it paints.
   */
  private void undo(int count) {
    if (eventsPtr <= 0) {
      return;
    }
    ArrayList<PencilEvent> erasedEvents = new ArrayList<PencilEvent>();
    while (count > 0 && eventsPtr > 0) {
      eventsPtr--;
      count--;
      if (events.get(eventsPtr) instanceof PencilEvent) {
        erasedEvents.add((PencilEvent)events.get(eventsPtr));
      }
    }
    fullRefresh();
    for (PencilEvent erasedEvent : erasedEvents) {
      model.addDirtyRect(erasedEvent);
    }
  }

  /**
   * Replaces the whole event list and sets both pointers to its size, so nothing is left to redo.
   * The full canvas is marked dirty because the image still holds the previous drawing.
   */
  protected void load() throws IOException {
    String fname = fileField.getText();
    File f = new File(fname);
    try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
      events = model.readStrokes(dis);
    }
    eventsPtr = events.size();
    eventsSize = events.size();
    fullRefresh();
    model.addDirtyRect(new Rectangle(model.width, model.height));
    System.out.println(fname + " successfully loaded.");
  }
  
  protected void translate(int x, int y) {
    // Shifts every PencilEvent in the list, including redoable ones, so redone strokes keep the
    // same offset.
    for (SketchEvent e : events) {
      if (e instanceof PencilEvent) {
        ((PencilEvent)e).x += x;
        ((PencilEvent)e).y += y;
      }
    }
    fullRefresh();
    model.addDirtyRect(new Rectangle(model.width, model.height));
  }

  /**
   * Counts forward from eventsPtr, taking the first event and stopping before the next ToolEvent.
   * With [T,P,P,T,P], eventsPtr 0 and eventsSize 5, count stops at 3, so one stroke is restored.
   */
  private void redo() {
    int count = 0;
    while (eventsPtr+count < eventsSize) {
      if (count > 0 && events.get(eventsPtr+count) instanceof ToolEvent) {
        break;
      }
      count++;
    }
    if (count > 0) {
      redo(count);
    }
  }
  
  private void redo(int count) {
    if (eventsPtr >= eventsSize) {
      return;
    }
    while (count > 0 && eventsPtr < eventsSize) {
      eventsPtr++;
      count--;
    }
    fullRefresh();
  }

  /**
   * Rebuilds from scratch by replaying events 0 to eventsPtr-1 into a new model and context, so
   * its cost grows with history length.
   */
  private void fullRefresh() {
    model = new SketchModel();
    context = new SketchModel.Context(model);
    for (int i = 0; i < eventsPtr; i++) {
      context.process(events.get(i));
    }
    drawingPanel.repaint();
  }

  /**
   * Applies the event first, then stores it at eventsPtr: it appends at the end of the list and
   * otherwise overwrites a stale slot. Setting eventsSize to eventsPtr discards any redo history.
   */
  private void putEvent(SketchEvent e) {
    context.process(e);
    if (eventsPtr > events.size()) { throw new RuntimeException(); }
    if (eventsPtr == events.size()) {
      events.add(e);
    }
    else {
      events.set(eventsPtr, e);
    }
    eventsPtr++;
    eventsSize = eventsPtr;
    drawingPanel.repaint();
  }
  
  
  
}
