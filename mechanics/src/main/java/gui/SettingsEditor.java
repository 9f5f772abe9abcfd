/*
 * Builds a Swing launcher window that reads window, graphics and audio settings from text files
 * and shows them as tabs. The first tab holds a message and the start, quit and
 * compatibility-reset buttons, and each later tab is a SettingsEditor instance. An editor uses
 * reflection to list the public, non-static, non-transient fields of a Writable that lack the UI
 * annotation, wraps each in a DecoratedField, and builds a check box, combo box, text field or
 * painted slider by type. Edits are written straight into the settings object, and after each one
 * updateDependencies enables or disables rows through isDependencyMet. The static settings
 * references are shared between the launcher code and the button listeners, and Start Game saves
 * all three before running the given action.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import settings.AudioMode;
import settings.AudioSettings;
import settings.DecoratedField;
import settings.GraphicsPreset;
import settings.GraphicsSettings;
import settings.UI;
import settings.WindowSettings;
import settings.Writable;

import util.EnumUtil;

public class SettingsEditor {

	/**
	 * Shared with the button listeners: the compatibility button replaces these objects, and Start
	 * Game saves whichever objects are current when it is clicked.
	 */
	private static WindowSettings ws;
	private static GraphicsSettings gs;
	private static AudioSettings as;
	/**
	 * Static so that showSettingsEditor can give it focus after createSettingsView has assigned
	 * it.
	 */
	private static JButton startButton;

	/**
	 * Standalone entry point: it passes crashed as true so the crash message is shown, and the
	 * start action only exits after the settings are saved.
	 */
	public static void main(String[] args) {
		showSettingsEditor(true, new Runnable() {

			@Override
			public void run() {
				System.exit(0);
			}

		});
	}

	public static void showSettingsEditor(boolean crashed, final Runnable startAction) {
		final JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// These must be read before createSettingsView, because newEditors binds its editors to
		// ws, gs and as at that point.
		ws = WindowSettings.serializer.read("window.txt");
		gs = GraphicsSettings.serializer.read("graphics.txt");
		as = AudioSettings.serializer.read("audio.txt");

		JTabbedPane tabs = createSettingsView(f, crashed, startAction);

		f.add(tabs);
		f.pack();

		// Keeps the packed width as the minimum width but lets the height shrink to 256 pixels,
		// since the editor tabs scroll vertically.
		Dimension mins = f.getSize();
		mins.height = 256;
		f.setMinimumSize(mins);

		f.setLocationRelativeTo(null);
		f.setVisible(true);
		// Called after setVisible so that focus lands on Start Game once the frame is displayable.
		startButton.requestFocus();
	}

	private static JTabbedPane createSettingsView(final JFrame f, boolean crashed, final Runnable startAction) {

		final JTabbedPane tabs = new JTabbedPane();

		JPanel panel = new JPanel();
		// Zero rows and one column: each added component gets its own row of equal height, so the
		// message and the button box split the panel height.
		panel.setLayout(new GridLayout(0, 1, 0, 0));

		String html;
		if (crashed) {
			html = "<html><br>"
					+ "&nbsp The game <font color = #c00000>did not terminate normally</font> the last time it was started.<br>"
					+ "&nbsp You can try to <font color = #608a2f>start the game</font> and see if the problem goes away.<br>"
					+ "&nbsp If it does not, please try loading the <font color = #2f5b8a>compatibility settings</font>.<br>"
					+ "&nbsp You can also configure the settings manually in the other tabs.<br>"
					+ "&nbsp Try <font color = #608a2f>starting the game</font> when you have looked over the settings.</html>";
		} else {
			html = "<html><br>"
					+ "&nbsp Welcome to the configuration screen.<br>"
					+ "&nbsp Here you may configure the settings before <font color = #608a2f>starting the game</font>.</html>";
		}

		JLabel textLabel = new JLabel(html);

		textLabel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		textLabel.setVerticalAlignment(JLabel.TOP);

		Font font = new Font("Dialog", Font.BOLD, 16);

		JButton defaultsButton = new JButton("Load Compatibility Settings");
		defaultsButton.setFont(font);
		defaultsButton.setBackground(new Color(0x8FBBEA));
		defaultsButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int result = JOptionPane.showConfirmDialog(panel,
						"This will replace your current settings with the\n" +
						"most compatible settings. This decreases the chances\n" +
						"of the game crashing, but may cause the game to look\n" +
						"and sound less good.",
						"Load Compatbility Settings",
						JOptionPane.OK_CANCEL_OPTION);

				if (result == JOptionPane.OK_OPTION) {
					// The fresh objects only replace the in-memory references; nothing reaches
					// disk until Start Game saves them.
					ws = new WindowSettings();
					gs = GraphicsPreset.COMPATIBLE.getDefaults();
					as = new AudioSettings();
					as.mode = AudioMode.JavaSound;

					// rebuild every tab except the overview
					int tabCount = tabs.getTabCount();
					// Removing from the highest index down keeps lower indices valid, and index 0,
					// the overview, is kept. The old editors still point at the discarded objects,
					// so newEditors must append fresh tabs bound to the new ones.
					for (int i = tabCount-1; i >= 1; i--) tabs.removeTabAt(i);
					newEditors(tabs);
				}
			}
		});

		startButton = new JButton("Start Game");
		startButton.setFont(font);
		startButton.setBackground(new Color(0xC0EA8F));
		startButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The frame is disposed before saving, so the start action runs with the launcher
				// window already gone.
				f.setVisible(false);
				f.dispose();

				System.out.println("Writing settings to disk");

				ws.save();
				gs.save();
				as.save();

				startAction.run();
			}
		});

		JButton quitButton = new JButton("Quit");
		quitButton.setFont(font);
		quitButton.setBackground(new Color(0xEA9C8F));
		quitButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				f.setVisible(false);
				f.dispose();
				System.exit(0);
			}
		});

		panel.add(textLabel);
		JPanel vbox = new JPanel(new VerticalLayout(0, 3, 2));
		vbox.add(defaultsButton);
		JPanel hbox = new JPanel();
		hbox.setLayout(new GridLayout(1, 2));
		hbox.add(startButton);
		hbox.add(quitButton);
		vbox.add(hbox);
		panel.add(vbox);

		tabs.add("Overview", panel);

		newEditors(tabs);

		return tabs;
	}

	/**
	 * Each call builds three new editors over the current ws, gs and as and appends their tabs
	 * after the existing ones, so callers must remove old editor tabs first to avoid duplicates.
	 */
	private static void newEditors(final JTabbedPane tabs) {

		SettingsEditor wed = new SettingsEditor("Window Settings", ws);
		tabs.add("Window", wed.getPanel());

		SettingsEditor ged = new SettingsEditor("Graphics Settings", gs);
		tabs.add("Graphics", ged.getPanel());

		SettingsEditor aed = new SettingsEditor("Audio Settings", as);
		tabs.add("Audio", aed.getPanel());
	}



	private JScrollPane root;
	private JLabel header;
	private JPanel content;
	private JPanel verticalAligner;

	/**
	 * Holds one entry per field that produced a control, in getFields order; updateDependencies
	 * walks this list.
	 */
	private ArrayList<Editor> editors = new ArrayList<>();

	/**
	 * Groups a field with every component whose enabled state must follow that field's dependency.
	 */
	private static class Editor {

		DecoratedField field;
		JComponent label;
		JComponent editor;
		JComponent[] otherComponents;

		Editor(DecoratedField field, JComponent label, JComponent editor, JComponent... otherComponents) {
			this.field = field;
			this.label = label;
			this.editor = editor;
			this.otherComponents = otherComponents;
		}

	}

	public SettingsEditor(String title, Writable settings) {



		content = new JPanel();
		// Two columns, with each editor adding its label and then its control, so every row pairs
		// a name with its control.
		content.setLayout(new GridLayout(0, 2));

		// getFields returns only public fields, inherited ones included; fields whose type
		// createEditor does not handle yield null and get no row.
		for (Field field : settings.getClass().getFields()) {

			if ((!Modifier.isStatic(field.getModifiers()))
					&& (!Modifier.isTransient(field.getModifiers()))
					&& (field.getAnnotation(UI.class) == null)) {

				DecoratedField d = new DecoratedField(settings, settings, field, true);
				Editor editor = createEditor(d);
				if (editor != null) {
					this.editors.add(editor);
					this.content.add(editor.label);
					this.content.add(editor.editor);
				}
			}
		}

		verticalAligner = new JPanel(new VerticalLayout(0, 3, 1));

		header = new JLabel(title);
		header.setFont(new Font("Dialog", Font.BOLD, 16));

		verticalAligner.add(header);

		JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
		sep.setPreferredSize(new Dimension(1, 16));
		verticalAligner.add(sep);

		verticalAligner.add(content);
		verticalAligner.setAlignmentX(JComponent.RIGHT_ALIGNMENT);

		root = new JScrollPane(verticalAligner, 
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// Keeps the computed preferred width but fixes the height at 400, so long field lists
		// scroll.
		root.setPreferredSize(new Dimension(root.getPreferredSize().width, 400));

		// Sets the initial enabled state of every row before the panel is first shown.
		updateDependencies();
	}

	public JComponent getPanel() {
		return root;
	}

	private Editor createEditor(final DecoratedField d) {

		// Booleans go through the double accessors: any nonzero value shows as checked, and a
		// toggle writes back 1 or 0.
		if (d.type == boolean.class) {
			final boolean val = d.getWritableDouble() != 0;

			final JCheckBox box = new JCheckBox(val ? "Yes" : "No", val);
			box.setToolTipText(d.comment);
			box.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					d.setDoubleValue(box.isSelected() ? 1 : 0);
					box.setText(box.isSelected() ? "Yes" : "No");
					updateDependencies();
				}
			});
			return new Editor(d, createLabel(d), box);
		}

		else if (EnumUtil.isEnum(d.type)) {
			final JComboBox<Object> box = new JComboBox<>(EnumUtil.getEnumConstants(d.type));
			box.setToolTipText(d.comment);
			// The stored number is used as an index into the constants, so it relies on the same
			// order that EnumUtil.getEnumConstants returns.
			box.setSelectedIndex((int)d.getWritableDouble());
			box.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					d.setDoubleValue(box.getSelectedIndex());
					updateDependencies();
				}
			});
			return new Editor(d, createLabel(d), box);
		}

		else if (d.getWritableValue() instanceof Number) {
			// A number without a range gets a free text field; one with a range gets the painted
			// slider below.
			if (!d.hasRange()) {

				final JTextField area = new JTextField(String.valueOf(d.getWritableDouble())) {
					private static final long serialVersionUID = 11111111111111116L;
					{
						addFocusListener(new FocusAdapter() {
							@Override
							public void focusLost(FocusEvent e) {
								parseNow();
							}
						});
						addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								parseNow();
							}
						});
					}
					// Runs on Enter and on focus loss. The text is parsed as a double and clamped
					// to d.min and d.max, so with min 0 and max 10, typing 15 stores 10.
					// NumberFormatException is an IllegalArgumentException, so unparsable text
					// changes nothing, and the field is then reset to the stored value.
					void parseNow() {						
						try {
							double val = Double.parseDouble(getText());

							if (val < d.min) val = d.min;
							if (val > d.max) val = d.max;

							d.setDoubleValue(val);

						} catch (IllegalArgumentException e) {
							// invalid input: the current value is shown again below
						}
						this.setText(String.valueOf(d.getWritableDouble()));

					} 


				};

				area.setToolTipText(d.comment);

				return new Editor(d, createLabel(d), area);

			} else {

				JPanel slider = new JPanel() {

					{
						addMouseListener(new MouseAdapter() {
							@Override
							public void mousePressed(MouseEvent e) {
								// dragTmp holds the raw pointer value so the bar follows the mouse
								// while the stored value may snap; releasing clears it, and the
								// bar returns to the stored value.
								dragTmp = drag(e.getX());
								requestFocusInWindow();
								repaint();
							}
							@Override
							public void mouseReleased(MouseEvent e) {
								drag(e.getX());
								dragTmp = null;
								repaint();
							}
						});
						addMouseMotionListener(new MouseAdapter() {
							@Override public void mouseDragged(MouseEvent e) {
								dragTmp = drag(e.getX());
								repaint();
							}
						});
						addKeyListener(new KeyAdapter() {

							@Override
							public void keyPressed(KeyEvent e) {
								if (e.getID() != KeyEvent.KEY_PRESSED) return;
								double range = d.max - d.min;
								if (e.getKeyCode() == KeyEvent.VK_LEFT) {
									if (d.suggestions != null) {
										double value = d.getWritableDouble();
										// Scans from the last suggestion to the first and takes
										// the first one below the current value, which is the next
										// lower one when the list is ascending; if none is lower,
										// nothing changes.
										for (int i = d.suggestions.length-1; i >= 0; i--) {
											if (d.suggestions[i] < value) {
												d.setDoubleValue(d.suggestions[i]);
												break;
											}
										}
									} else {
										double oVal = d.getWritableDouble();
										double nVal;
										// Floating-point fields step by 5% of the range (a range
										// of 0 to 2 steps by 0.1); other types step by 1, clamped
										// at d.min.
										if (d.type == float.class || d.type == Float.class || d.type == double.class || d.type == Double.class) {
											nVal = Math.max(d.min, oVal - 0.05*range);
										} else {
											nVal = Math.max(d.min, oVal - 1.0);
										}
										// Skips the write when the value is already at the bound.
										if (nVal != oVal) d.setDoubleValue(nVal);
									}
									repaint();
								} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
									if (d.suggestions != null) {
										double value = d.getWritableDouble();
										// Mirrors the left key: takes the first suggestion above
										// the current value in index order.
										for (int i = 0; i < d.suggestions.length; i++) {
											if (d.suggestions[i] > value) {
												d.setDoubleValue(d.suggestions[i]);
												break;
											}
										}
									} else {
										double oVal = d.getWritableDouble();
										double nVal;
										if (d.type == float.class || d.type == Float.class || d.type == double.class || d.type == Double.class) {
											nVal = Math.min(d.max, oVal + 0.05*range);
										} else {
											nVal = Math.min(d.max, oVal + 1.0);
										}
										if (nVal != oVal) d.setDoubleValue(nVal);
									}
									repaint();
								}
							}
						});

						// Focus is needed for the arrow keys, and the focus listeners repaint so
						// the focus outline appears or goes away.
						setFocusable(true);
						addFocusListener(new FocusAdapter() {
							@Override
							public void focusGained(FocusEvent e) {
								repaint();
							}
							@Override
							public void focusLost(FocusEvent e) {
								repaint();
							}
						});
					}


					private double drag(int x) {
						// Maps x linearly from 0..width onto min..max and clamps it: with min 0,
						// max 100 and width 200, x 50 gives 25 and x -10 gives 0. The unsnapped
						// value is returned for painting.
						double r = Math.max(d.min, Math.min(d.max, d.min + (d.max-d.min)*x/getWidth()));
						double val = r;
						// snap to the nearest suggested value, if any
						if (d.suggestions != null) {
							// Picks the nearest suggestion; the strict comparison keeps the
							// earlier index on ties.
							double smallestDist = Double.MAX_VALUE;
							int bestMatch = -1;
							for (int i = 0; i < d.suggestions.length; i++) 
							{
								double dist = Math.abs(d.suggestions[i] - val);
								if (dist < smallestDist) {
									bestMatch = i;
									smallestDist = dist;
								}
							}
							if (bestMatch != -1) val = d.suggestions[bestMatch];
						}
						d.setDoubleValue(val);
						return r;
					}

					// Null when no drag is in progress, so painting uses the stored value.
					Double dragTmp = null;

					private static final long serialVersionUID = 3934099359889576200L;

					@Override
					protected void paintComponent(Graphics g) 
					{

						if (isEnabled())
							g.setColor(new Color(63, 63, 63, 255));
						else
							g.setColor(new Color(127, 127, 127, 255));

						g.fillRect(0, 0, getWidth(), getHeight());

						// The share of the bar to fill: a value of 25 between 0 and 100 gives
						// 0.25, which fills a quarter of the width inside the 2-pixel border.
						double frac = ((dragTmp == null ? d.getWritableDouble() : dragTmp) - d.min)/(d.max - d.min);


						if (isEnabled())
							g.setColor(new Color(0, 255, 255, 127));
						else
							g.setColor(new Color(0xC0, 0xC0, 0xC0, 127));

						g.fillRect(2, 2, (int)((getWidth()-4)*frac), getHeight()-4);

						// During a drag, a white marker is drawn at the raw pointer position.
						if (dragTmp != null) {
							g.setColor(Color.WHITE);
							g.fillRect((int)(1+(getWidth()-4)*frac), 1, 2, getHeight()-2);
						}

						if (isEnabled())
							g.setColor(Color.WHITE);
						else g.setColor(Color.LIGHT_GRAY);

						Font font = g.getFont();
						g.setFont(new Font("Dialog", Font.BOLD, 12));
						// The text comes from the stored value, so during a drag it shows the
						// snapped value while the bar shows the pointer.
						String str = d.writableValueString();
						Rectangle2D bounds = g.getFontMetrics().getStringBounds(str, g);
						// bounds.getY is negative (the ascent), so subtracting it roughly centres
						// the baseline vertically; the x term centres the text width.
						g.drawString(str, 
								(int)(getWidth()-bounds.getX()-bounds.getWidth())/2, 
								(int)(getHeight()-bounds.getY())/2);

						// Restores the font saved above before painting continues.
						g.setFont(font);

						if (isFocusOwner()) {
							g.setColor(new Color(128, 255, 255, 127));
							g.drawRect(0, 0, getWidth()-1, getHeight()-1);
						}

					}

				};
				slider.setToolTipText(d.comment);
				return new Editor(d, createLabel(d), slider);
			}
		} else return null;
	}

	private JComponent createLabel(DecoratedField d) {
		JLabel lab = new JLabel(d.name);
		lab.setToolTipText(d.comment);
		return lab;
	}

	/**
	 * Runs after every edit, since changing one field can switch the dependency of others; the
	 * label, control and any extra components of a row are always toggled together.
	 */
	private void updateDependencies() {
		for (final Editor e : this.editors) {
			boolean en = e.field.isDependencyMet();
			e.label.setEnabled(en);
			e.editor.setEnabled(en);
			for (JComponent c : e.otherComponents) c.setEnabled(en);
		}

	}
}
