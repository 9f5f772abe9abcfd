/*
 * Provides a Swing editor for Python script text, built on RSyntaxTextArea, with a find/replace
 * dialog, Ctrl+S to commit and save, and auto completion of Java classes, scene object names and
 * class members. When a PythonScript is given, the text area and its ActionRelay are stored on it,
 * so later editors for the same script reuse the same area with its undo history, key bindings and
 * completion. Text reaches value only through setValue: focus loss or a relay action calls
 * parseValue, which flashes the area green and fires action events when the text changed.
 * Completion finds the word before a dot by scanning backward with getPreviousOccurrence and the
 * word helpers, maps it to a class through the script's leading "from X import Y" lines using
 * getImport and findClass, and lists that class's public members by reflection. Each editor must
 * be destroyed so that its listeners leave the shared area.
 */
package gui.typeEditors;

import game.WorldEditor;
import game.environment.World;
import game.esoteric.PythonScript;

import gui.AutoImportCompletion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import main.ClassFinder;

import mechanics.editor.Placeable;

import org.fife.ui.autocomplete.AutoCompletionEvent;
import org.fife.ui.autocomplete.AutoCompletionListener;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.RoundRobinAutoCompletion;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.fife.ui.autocomplete.VariableCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;

import util.ActionRelay;
import util.Triplet;

/**
 * Edits a script's text as a String value, committing it on focus loss or Ctrl+S and reporting
 * changes to the TypeEditor's action listeners.
 */
public class PythonEditor extends TypeEditor<String> implements ActionListener, FocusListener {

	static final long serialVersionUID = 2704835030524222876L;
	
	/**
	 * Fraction of the vertical scrollbar's maximum that was last scrolled to; it is static, so
	 * every editor shares it, and each new editor restores it.
	 */
	static float lastScrollPlace = 0;

	/**
	 * Shared with the PythonScript when one is given, so it can outlive this editor.
	 */
	RSyntaxTextArea area;
	/**
	 * Forwards Ctrl+S to each editor registered on it; it is stored on the PythonScript together
	 * with the area.
	 */
	ActionRelay areaRelay;
	RTextScrollPane sp;
	/**
	 * Last committed text; it can lag behind the area's live text until focus loss or Ctrl+S
	 * commits it.
	 */
	String value;
	
	/**
	 * Set while setValue writes into the area, so that focusLost and actionPerformed do not call
	 * parseValue during that write.
	 */
	boolean ignoreEvents = false;

	/**
	 * Background captured at construction and restored after each flash.
	 */
	Color origcolor;

	public PythonEditor(PythonScript src, String initialValue) {
		setLayout(new BorderLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0; // Control horizontal resize
		c.weighty = 1.0; // Control vertical resize
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.CENTER;
		
		// A new area is built only when there is no script or the script has no area yet;
		// otherwise the script's area and relay are reused as they are, keeping their bindings and
		// completion.
		if(src == null || src.area == null) {
			area = new RSyntaxTextArea(20, 60);
			area.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_PYTHON);
			area.setColumns(4);
			area.setTabSize(4);
			area.setText(initialValue);
			area.setAutoIndentEnabled(true);
			// Clears the undo history so that undo cannot step back past the loaded text to an
			// empty area.
			area.discardAllEdits();
			createAutoCompletion(src, area);
			areaRelay = new ActionRelay();

			final InputMap input = area.getInputMap();

			KeyStroke controlS = KeyStroke.getKeyStroke("control S");
			// Maps Ctrl+S to an action name, which the action map entry added below resolves.
			input.put(controlS, "text-submit");

			// A text component's action map also answers an action used as its own key.
			KeyStroke controlF = KeyStroke.getKeyStroke("control F");
			input.put(controlF, new AbstractAction() {
				private static final long serialVersionUID = -6245223012744980267L;

				@Override
				public void actionPerformed(ActionEvent e) {
					// A new modal Find dialog is built on every Ctrl+F, and because it is modal,
					// setVisible blocks here until the dialog is hidden.
					JDialog d = new JDialog(WorldEditor.me.editorUI.getFrame(), "Find");

					JPanel searchPane = new JPanel(new GridBagLayout()); 
					GridBagConstraints c = new GridBagConstraints(); 
					c.gridx = 0;
					c.gridy = 0;
					c.gridwidth = 5;
					c.gridheight = 1;
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					c.weighty = 0.0;

					JTextField searchString = new JTextField();
					// Remembered so a red miss highlight can be reset; any edit in either field
					// restores this color.
					Color defaultColor = searchString.getBackground();
					searchPane.add(searchString, c);
					searchString.getDocument().addDocumentListener(new DocumentListener() {
						@Override
						public void removeUpdate(DocumentEvent e) {searchString.setBackground(defaultColor);}
						@Override
						public void insertUpdate(DocumentEvent e) {searchString.setBackground(defaultColor);}
						@Override
						public void changedUpdate(DocumentEvent e) {searchString.setBackground(defaultColor);}
					});

					c.gridx = 0;
					c.gridy++;
					JTextField replaceString = new JTextField();
					searchPane.add(replaceString, c);
					replaceString.getDocument().addDocumentListener(new DocumentListener() {
						@Override
						public void removeUpdate(DocumentEvent e) {replaceString.setBackground(defaultColor);}
						@Override
						public void insertUpdate(DocumentEvent e) {replaceString.setBackground(defaultColor);}
						@Override
						public void changedUpdate(DocumentEvent e) {replaceString.setBackground(defaultColor);}
					});

					c.gridwidth = 1;
					c.weightx = 1.0 / 3.0;
					
					c.gridx = 0;
					c.gridy++;
					
					// One context, case-insensitive, literal and not whole-word, is shared by all
					// four buttons; each button sets the search text and direction before every
					// search.
					final SearchContext context = new SearchContext();
					context.setMatchCase(false);
					context.setRegularExpression(false);
					context.setWholeWord(false);

					JButton next = new JButton("Find");
					searchPane.add(next, c);
					ActionListener nextAction = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							context.setSearchFor(searchString.getText());
							context.setSearchForward(true);
							boolean found = SearchEngine.find(area, context).wasFound();
							if(found) {
								searchString.setBackground(defaultColor);
							}else {
								searchString.setBackground(Color.RED);
							}
						}
					};
					next.addActionListener(nextAction);

					c.gridx++;
					JButton prev = new JButton("Previous");
					searchPane.add(prev, c);
					prev.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							context.setSearchFor(searchString.getText());
							context.setSearchForward(false);
							boolean found = SearchEngine.find(area, context).wasFound();
							if(found) {
								searchString.setBackground(defaultColor);
							}else {
								searchString.setBackground(Color.RED);
							}
						}
					});

					c.gridx++;
					JButton replace = new JButton("Replace");
					searchPane.add(replace, c);
					replace.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							context.setSearchFor(searchString.getText());
							context.setSearchForward(true);
							context.setReplaceWith(replaceString.getText());
							// Replace runs only after a forward find succeeds; a miss turns the
							// search field red and changes nothing in the area.
							boolean found = SearchEngine.find(area, context).wasFound();
							if(found) {
								searchString.setBackground(defaultColor);
								SearchEngine.replace(area, context);
							}else {
								searchString.setBackground(Color.RED);
							}
						}
					});

					c.gridx++;
					JButton replaceAll = new JButton("Replace All");
					searchPane.add(replaceAll, c);
					replaceAll.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							context.setSearchFor(searchString.getText());
							context.setSearchForward(true);
							context.setReplaceWith(replaceString.getText());
							boolean found = SearchEngine.find(area, context).wasFound();
							if(found) {
								searchString.setBackground(defaultColor);
								SearchEngine.replaceAll(area, context);
							}else {
								searchString.setBackground(Color.RED);
							}
						}
					});

					c.gridx++;
					JButton close = new JButton("Close");
					searchPane.add(close, c);
					ActionListener closeAction = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							d.setVisible(false);
						}
					};
					close.addActionListener(closeAction);

					// Enter runs Find, and Escape hides the dialog just as Close does.
					d.getRootPane().setDefaultButton(next);
					d.getRootPane().registerKeyboardAction(closeAction, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

					d.add(searchPane);
					d.setModal(true);
					d.pack();
					// Closing from the window frame disposes the dialog, while Close and Escape
					// only hide it.
					d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					d.setLocationRelativeTo(d.getParent()); 
					d.setVisible(true);
				}
			});

			ActionMap actions = area.getActionMap();
			actions.put("text-submit", new AbstractAction() {

				private static final long serialVersionUID = -6245223022744980266L;

				@Override
				public void actionPerformed(ActionEvent e) {
					// The relay runs first so that every listening editor commits its text through
					// parseValue before the save is queued.
					areaRelay.actionPerformed(e);
					// The save runs later through the WorldEditor queue and uses the current map's
					// name.
					WorldEditor.me.enqueueRunnable(new Runnable() {
						@Override
						public void run() {
							WorldEditor.saveMap(World.me.getCurrentMapData().name);
						}
					});
				}
			});
			
			// Stores the new area and relay on the script so the next editor for it reuses them.
			if(src != null) {
				src.area = area;
				src.areaRelay = areaRelay;
			}
		}else {
			if(src != null) {
				area = src.area;
				areaRelay = src.areaRelay;
			}
		}

		// Every editor on this area subscribes, so Ctrl+S commits its text; destroy removes the
		// subscription.
		areaRelay.addActionListener(this);

		origcolor = area.getBackground();

		sp = new RTextScrollPane(area);
		add(sp, BorderLayout.CENTER);

		// Deferred until after layout so the scrollbar maximum is known; for example, a maximum of
		// 1000 and lastScrollPlace 0.3 restore the value 300.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				sp.getVerticalScrollBar().setValue((int) (sp.getVerticalScrollBar().getMaximum() * lastScrollPlace));
				// From this point on, each scroll updates the shared fraction for the next editor.
				sp.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
					@Override
					public void adjustmentValueChanged(AdjustmentEvent e) {
						lastScrollPlace = e.getValue() / (float) sp.getVerticalScrollBar().getMaximum();
					}
				});
			}
		});

		// fire is false, so loading the initial text neither flashes nor fires events.
		setValue(initialValue, false);
		
		// A reused area may still carry an editor that was never destroyed; that editor is dropped
		// with a warning so only this one commits on focus loss.
		for(FocusListener f : area.getFocusListeners()){
			if(f instanceof PythonEditor){
				area.removeFocusListener(f);
				System.err.println("Warning: Unremoved PythonEditor focus listener on area " + area);
			}
		}
		area.addFocusListener(this);
	}
	
	/**
	 * Wires three providers into one RoundRobinAutoCompletion: members of the word before a dot
	 * (membersProvider, passed as the first provider), class names plus keywords and builtin
	 * function shorthands (classesProvider), and scene object names (namesProvider). Class entries
	 * are filled once here, while member and name entries are rebuilt during completion.
	 */
	private void createAutoCompletion(final PythonScript scriptObj, final RSyntaxTextArea dstArea) {
		final DefaultCompletionProvider classesProvider = new DefaultCompletionProvider();
		// Treats '.', '<' and '>' as word characters so that a prefix such as obj<Point>.ge is
		// matched whole against entries like obj<Point>.getX(); each add method re-sorts so the
		// list stays ordered by comparator.
		final DefaultCompletionProvider membersProvider = new DefaultCompletionProvider() {
			@Override
			protected boolean isValidChar(char ch) {
				if(ch == '.' || ch == '<' || ch == '>')
					return true;
				return super.isValidChar(ch);
			}
			
			@Override
			public void addCompletion(Completion c) {
				checkProviderAndAdd(c);
				Collections.sort(completions, comparator);
			}

			@Override
			public void addCompletions(List<Completion> completions) {
				for(Completion c : completions) {
					checkProviderAndAdd(c);
				}
				Collections.sort(this.completions, comparator);
			}

			protected void addWordCompletions(String [] words) {
				int count = words==null ? 0 : words.length;
				for (int i=0; i<count; i++) {
					completions.add(new BasicCompletion(this, words[i]));
				}
				Collections.sort(completions, comparator);
			}
		};
		final DefaultCompletionProvider namesProvider = new DefaultCompletionProvider();
		final ArrayList<AutoImportCompletion> availableImports = new ArrayList<AutoImportCompletion>();

		final RoundRobinAutoCompletion ac = new RoundRobinAutoCompletion(membersProvider) {
			@Override
			protected int refreshPopupWindow() {
				// Names are rebuilt only while the popup is not yet shown, not on every refresh
				// during display; members are re-evaluated on every refresh.
				if(!isPopupVisible()) {
					ArrayList<Completion> objectNames = new ArrayList<Completion>();

					for(Triplet<Placeable, Constructor<?>, Object[]> p : WorldEditor.me.getSelectableObjects()) {
						objectNames.add(new BasicCompletion(namesProvider, p.a.getName(), p.a.getClass().getSimpleName() + ": " + p.a.getName()));
					}

					objectNames.add(new BasicCompletion(namesProvider, "this", scriptObj.getClass().getSimpleName() + ": " + scriptObj.getName()));
					objectNames.add(new BasicCompletion(namesProvider, "objectGroups", Map.class.getSimpleName()));
					
					// Clearing before adding replaces the previous list instead of piling up
					// duplicates.
					namesProvider.clear();
					namesProvider.addCompletions(objectNames);
				}
				
				evaluateMembers(this, membersProvider, availableImports, scriptObj, dstArea);
				
				return super.refreshPopupWindow();
			}
		};
		ac.addCompletionProvider(classesProvider);
		ac.addCompletionProvider(namesProvider);

		final CaretListener caretListener = new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				evaluateMembers(ac, membersProvider, availableImports, scriptObj, dstArea);
			}
		};

		// Runs when an AutoImportCompletion is chosen: if the script's leading imports do not
		// already resolve its simple name, an import line is prepended to the text.
		ActionListener addImportListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if(e.getSource() instanceof AutoImportCompletion) {
					final AutoImportCompletion c = (AutoImportCompletion) e.getSource();

					Class<?> imp = getImport(area.getText().split("\n"), c.getType().getSimpleName());

					if(imp == null) {
						//Add an import statement
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								// The caret keeps its place in the text by shifting by the
								// inserted length; for example, caret 120 and an import line of 24
								// characters give 144.
								int pPos = area.getCaretPosition();
								String importLine = c.getImportString();
								area.insert(importLine, 0);
								area.setCaretPosition(pPos + importLine.length());
							}
						});
					}
				}
			}
		};

		// Every class found is cached in availableImports so evaluateMembers can match a typed
		// simple name to its class. They are added together, so the provider sorts once.
		ArrayList<Completion> classCompletions = new ArrayList<Completion>();
		for(Class<?> c : ClassFinder.getSubclassesIn("", true, true, Object.class)) {
			AutoImportCompletion autoImport = new AutoImportCompletion(addImportListener, classesProvider, c, "");
			classCompletions.add(autoImport);
			availableImports.add(autoImport);//Cache the import for detection
		}
		
		// Common platform classes offered in addition to the classes found above.
		Class<?>[] classes = new Class<?>[]{Math.class, System.class, Point.class, Rectangle.class, Point2D.class, Rectangle2D.class, File.class, KeyEvent.class, MouseEvent.class, Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, RuntimeException.class};
		for(Class<?> c : classes) {
			AutoImportCompletion autoImport = new AutoImportCompletion(addImportListener, classesProvider, c, "");
			classCompletions.add(autoImport);
			availableImports.add(autoImport);//Cache the import for detection
		}
		classesProvider.addCompletions(classCompletions);
		
		classesProvider.addCompletion(new BasicCompletion(classesProvider, "ON", "Trigger ON message"));
		classesProvider.addCompletion(new BasicCompletion(classesProvider, "OFF", "Trigger OFF message"));
		classesProvider.addCompletion(new BasicCompletion(classesProvider, "FAIL", "Trigger FAIL message"));

		// Each builtin function name expands to a def header; for example, a name foo inserts "def
		// foo:".
		for(int i = 0; i < scriptObj.BUILTIN_FUNCTIONS.length; i++) {
			classesProvider.addCompletion(new ShorthandCompletion(classesProvider, scriptObj.BUILTIN_FUNCTIONS[i], "def " + scriptObj.BUILTIN_FUNCTIONS[i] + ":"));
		}

		//Re-evaluate member completions on caret movement while the popup is shown
		ac.addAutoCompletionListener(new AutoCompletionListener() {
			@Override
			public void autoCompleteUpdate(AutoCompletionEvent e) {
				if(e.getEventType() == AutoCompletionEvent.Type.POPUP_SHOWN) {
					dstArea.addCaretListener(caretListener);
				}
				else if(e.getEventType() == AutoCompletionEvent.Type.POPUP_HIDDEN) {
					dstArea.removeCaretListener(caretListener);
				}
			}
		});

		ac.install(area);
	}

	/**
	 * Refills membersProvider for the current caret position. With no dot behind the caret it
	 * offers names from the static imports; otherwise it resolves the word before the dot to a
	 * class and lists its public fields and methods, instance members for objects and static
	 * members for classes. A name that does not resolve falls back to auto-import entries whose
	 * simple name matches it exactly.
	 */
	private void evaluateMembers(RoundRobinAutoCompletion ac, DefaultCompletionProvider membersProvider, ArrayList<AutoImportCompletion> availableImports, PythonScript scriptObj, JTextComponent dstArea) {
		membersProvider.clear();

		boolean isInstance = false;
		Class<?> srcClass = null;

		String pyCode = dstArea.getText();
		String[] pyLines = pyCode.split("\n");

		// Looks back through identifier characters and angle brackets; for example, with the caret
		// after obj<Point>.ge (index 13), the dot is found at index 10.
		int dotPosition = getPreviousOccurrence(pyCode, dstArea.getCaretPosition(), '.', 64, 3);
		
		if(dotPosition == -1){
			ArrayList<Completion> completions = new ArrayList<Completion>();
			findStaticImports(pyLines, membersProvider, completions);
			membersProvider.addCompletions(completions);
			return;
		}
		
		String name;

		boolean diamondCast = false;

		// For obj<Point>. the '>' at 9 leads to the '<' at 3, so typeName is Point (indexes 4 to
		// 8) and name is obj.
		if(dotPosition > 0 && pyCode.charAt(dotPosition - 1) == '>') {
			//Perform a diamond cast
			int opening = getPreviousOccurrence(pyCode, dotPosition - 1, '<', 64, 3);
			if(opening == -1)
				return;

			String typeName = pyCode.substring(opening + 1, dotPosition - 1);
			
			srcClass = getImport(pyLines, typeName);
			
			if(srcClass == null)
				return;
			
			// getWordBehind stops only at whitespace, so name keeps any punctuation directly
			// before it.
			name = getWordBehind(pyCode, opening);
			diamondCast = true;
			isInstance = true; //Conservative
		}else {

			name = getJavaWordBehind(pyCode, dotPosition);

			//Check if it's a script-internal class, these are not imported!
			outer:{
				// Script-side names come first: "this" is the script object, objectGroups is a
				// Map, and a selectable object's name maps to that object's class, all treated as
				// instances.
				if(name.equals("this")) {
					srcClass = scriptObj.getClass();
					isInstance = true;
				}else if(name.equals("objectGroups")) {
					srcClass = Map.class;
					isInstance = true;
				}else {
					for(Triplet<Placeable, Constructor<?>, Object[]> p : WorldEditor.me.getSelectableObjects()) {
						if(p.a.getName().equals(name)) {
							srcClass = p.a.getClass();
							isInstance = true;
							break outer;
						}
					}
				}
			}

			//Can be a package or raw class name
			if(srcClass == null) {
				isInstance = false;//Assume classes are static
				srcClass = getImport(pyLines, name);
			}

			// For Player.me. with Player importable, pDot is the dot after Player, so Player's
			// instance members are listed and name becomes Player.me.
			if(srcClass == null && name.equals("me")) {
				int pDot = getPreviousOccurrence(pyCode, dotPosition, '.', 64, 3);//me.Class.*
				if(pDot != -1) {
					String pName = getJavaWordBehind(pyCode, pDot);
					srcClass = getImport(pyLines, pName);
					if(srcClass != null) {
						isInstance = true;
						name = pName + "." + name;//me.Class.*
					}
				}
			}
		}

		ArrayList<Completion> completions = new ArrayList<Completion>();
		
		if(srcClass == null) {
			//Check to see if there is an autoimport matching the current name exactly
			//If so, then list completions for it
			for(AutoImportCompletion autoImport : availableImports) {
				if(autoImport.getType().getSimpleName().equals(name)) {
					// suffix is the text from the dot to the caret; for example, Math.ab with the
					// caret at the end gives .ab.
					String suffix = pyCode.substring(dotPosition, dstArea.getCaretPosition());
					completions.add(new AutoImportCompletion(autoImport.getInvocationListener(), membersProvider, autoImport.getType(), suffix));
				}
			}
		}else {
			//Show fields
			for(final Field f : srcClass.getFields()) {
				int mod = f.getModifiers();
				// The XOR keeps instance fields for instances and static fields for classes, never
				// both.
				if(isInstance ^ Modifier.isStatic(mod)){
					if(Modifier.isPublic(mod)){
						if(diamondCast) {
							// The typed text keeps the <Type> cast for matching, but the inserted
							// text drops it; for example, obj<Point>.x inserts obj.x.
							completions.add(new ShorthandCompletion(membersProvider, name + '<' + srcClass.getSimpleName() + '>' + '.' + f.getName(), name + "." + f.getName(), f.getType().getSimpleName() + " - instance field") {
								@Override
								public String toString() {
									return getReplacementText() + " - " + getShortDescription();
								}
							});
						}else {
							completions.add(new VariableCompletion(membersProvider, name + "." + f.getName(), f.getType().getSimpleName()));
						}
					}
				}
			}

			//Show methods
			for(Method m : srcClass.getMethods()) {
				int mod = m.getModifiers();
				if(isInstance ^ Modifier.isStatic(mod)){
					if(Modifier.isPublic(mod)){
						// For the static Math.max(int,int) this builds the replacement
						// Math.max(int0, int1) with the description "int - static method"; each
						// overload gets its own entry.
						String methodName = m.getName();
						Class<?>[] args = m.getParameterTypes();
						StringBuilder sig = new StringBuilder();
						StringBuilder def = new StringBuilder();
						def.append(m.getReturnType().getSimpleName());
						sig.append('.');
						sig.append(methodName+"(");
						for(int k = 0; k < args.length; k++) {
							if(k != 0) {
								sig.append(", ");
							}
							sig.append(args[k].getSimpleName());
							sig.append(k);
						}
						if(isInstance) {
							def.append(" - instance method");
						}else {
							def.append(" - static method");
						}
						sig.append(")");
						if(diamondCast) {
							completions.add(new ShorthandCompletion(membersProvider, name + '<' + srcClass.getSimpleName() + '>' + sig, name + sig, def.toString()){
								@Override
								public String toString() {
									return getReplacementText() + " - " + getShortDescription();
								}
							});
						}else {
							completions.add(new BasicCompletion(membersProvider, name + sig.toString(), def.toString()));
						}
					}
				}
			}
		}

		membersProvider.addCompletions(completions);
	}
	
	/**
	 * Collects identifier characters going back from just before cPos, then reverses them; for
	 * example, s = foo.bar with cPos 3 gives foo. The result is empty when cPos is 0 or the
	 * character before it is not an identifier character.
	 */
	public static String getJavaWordBehind(String s, int cPos) {
		StringBuilder sb = new StringBuilder();
		
		cPos--;
		for(; cPos >= 0; cPos--){
			char c = s.charAt(cPos);
			if(Character.isJavaIdentifierPart(c)){
				sb.append(c);
			}else {
				break;
			}
		}
		
		return sb.reverse().toString();
	}
	
	/**
	 * Works like getJavaWordBehind, but only whitespace stops it; for example, in (a<b>. with cPos
	 * 2 it returns (a.
	 */
	public static String getWordBehind(String s, int cPos) {
		StringBuilder sb = new StringBuilder();
		
		cPos--;
		for(; cPos >= 0; cPos--){
			char c = s.charAt(cPos);
			if(Character.isWhitespace(c)){
				break;
			}else{
				sb.append(c);
			}
		}
		
		return sb.reverse().toString();
	}
	
	/**
	 * Walks back from pos-1 over at most 64 characters looking for c, returning its index or -1.
	 * nonterm chooses what ends the search early: 1 stops at whitespace, 2 at any non-identifier
	 * character, and 3 at non-identifier characters other than angle brackets. In mode 3, a '>'
	 * raises diamondCount, a '<' that is not c lowers it, and c is accepted only while the count
	 * is 0. Any other nonterm value stops at nothing.
	 */
	public static int getPreviousOccurrence(String s, int pos, char c, int limit, int nonterm) {
		int diamondCount = 0;//State
		
		for(int backtrack = 0; --pos >= 0 && backtrack < 64; backtrack++) {
			char c2 = s.charAt(pos);
			
			if(c2 == c) {
				//Found it?
				if(diamondCount == 0) {
					return pos;
				}
			}else {
				if(nonterm == 1) {
					if(Character.isWhitespace(c2)) {
						return -1;
					}
				}else if(nonterm == 2) {
					if(!Character.isJavaIdentifierPart(c2)) {
						return -1;
					}
				}else if(nonterm == 3) {
					if(!Character.isJavaIdentifierPart(c2)) {
						if(c2 == '>') {
							diamondCount++;
						}else if(c2 == '<') {
							diamondCount--;
						}else {
							return -1;
						}
						if(diamondCount < 0) {
							return -1;
						}
					}
				}
			}
		}
		
		return -1;
	}

	/**
	 * Reads only the leading block of "from X import Y" lines; the first line that starts with
	 * anything else ends the scan. '#' starts a comment, and the member name ends at ';' or '#'.
	 * "*" adds every static field of X, any other member adds just its name.
	 */
	private void findStaticImports(String[] pyLines, CompletionProvider provider, ArrayList<Completion> completions) {
		for(int i = 0; i < pyLines.length; i++) {
			//Static imports only!
			String line = pyLines[i];

			int startPos = 0;
			while(startPos < line.length()) {
				char c = line.charAt(startPos);
				if(c == '#') {
					break;
				}else if(!Character.isWhitespace(c)) {
					//Is 'from'? Imports end at the first other statement
					if(!line.startsWith("from", startPos)){
						return;
					}
					// toPos points at the word import, so startPos+4 up to toPos is the class
					// text, and the member starts 6 characters past toPos.
					int toPos = line.indexOf("import", startPos + 4);
					if(toPos != -1) {
						String className = line.substring(startPos + 4, toPos).trim();

						try {
							// className is fully qualified; for example, "from java.lang.Math
							// import *" adds PI and E. An unknown class skips the line without any
							// message.
							Class<?> theClass = findClass(className);

							int semiColonPos = line.indexOf(';', toPos + 6);
							int commentPos = line.indexOf('#', toPos + 6);

							int endPos;
							if(semiColonPos != -1) {
								if(commentPos != -1) {
									endPos = Math.min(commentPos, semiColonPos);
								}else {
									endPos = semiColonPos;
								}
							}else {
								if(commentPos != -1) {
									endPos = commentPos;
								}else {
									endPos = line.length();
								}
							}

							String memberName = line.substring(toPos + 6, endPos).trim();

							if(memberName.equals("*")) {
								//Add completions for every static member
								for(final Field f : theClass.getFields()) {
									if(Modifier.isStatic(f.getModifiers())) {
										completions.add(new BasicCompletion(provider, f.getName()));
									}
								}
								
								break;//Done
							}else {
								completions.add(new BasicCompletion(provider, memberName));//Quick and dirty, just name
							}
							
						}catch(ClassNotFoundException err) {
						}
					}

					break;//Done
				}else {
					startPos++;
				}
			}
		}
	}

	/**
	 * Resolves a simple name through the leading from lines: a line whose member is that name or *
	 * returns findClass of the package plus the name, so "from java.awt import Point" with srcName
	 * Point gives java.awt.Point. Blank and comment lines are skipped, the first other statement
	 * ends the scan with null, and a failed explicit import prints a warning and moves on to the
	 * next line.
	 */
	public static Class<?> getImport(String[] pyLines, String srcName) {
		for(int i = 0; i < pyLines.length; i++) {
			//Static imports only!
			String line = pyLines[i];

			int startPos = 0;
			importLoop:while(startPos < line.length()) {
				char c = line.charAt(startPos);
				if(c == '#') {
					break importLoop;
				}else if(!Character.isWhitespace(c)) {
					//Is 'from'? Imports end at the first other statement
					if(!line.startsWith("from", startPos)){
						return null;
					}
					int toPos = line.indexOf("import", startPos + 4);
					if(toPos != -1) {
						String pkg = line.substring(startPos + 4, toPos).trim();

						int semiColonPos = line.indexOf(';', toPos + 6);
						int commentPos = line.indexOf('#', toPos + 6);

						int endPos;
						if(semiColonPos != -1) {
							if(commentPos != -1) {
								endPos = Math.min(commentPos, semiColonPos);
							}else {
								endPos = semiColonPos;
							}
						}else {
							if(commentPos != -1) {
								endPos = commentPos;
							}else {
								endPos = line.length();
							}
						}

						String name = line.substring(toPos + 6, endPos).trim();

						if(name.equals("*") || name.equals(srcName)) {
							try {
								return findClass(pkg+'.'+srcName);
							}catch(ClassNotFoundException err) {
								if(!name.equals("*")) {
									System.err.println("Warning: Invalid import: " + name + " in " + pkg + ": " + err);
								}
							}
						}
					}

					break importLoop;//Done
				}else {
					startPos++;
				}
			}
		}

		return null;
	}

	/**
	 * Tries the name as given, then turns dots into '$' from the right so nested classes resolve;
	 * for example, java.util.Map.Entry fails, then java.util.Map$Entry loads. When every attempt
	 * fails, the first exception becomes the cause of the thrown ClassNotFoundException.
	 */
	private static Class<?> findClass(String fullyQualifiedName) throws ClassNotFoundException {
		StringBuilder fqn = new StringBuilder(fullyQualifiedName);
		Exception err = null;
		int dotPos = -1;
		do{
			if(dotPos != -1){
				fqn.setCharAt(dotPos, '$');
			}
			Class<?> c;
			try{
				c = Class.forName(fqn.toString());
				if(c != null){
					return c;
				}
			}catch(Exception err0){
				if(err == null){
					err = err0;
				}
			}
		}while((dotPos = fqn.lastIndexOf(".")) != -1);
		if(err == null){
			throw new ClassNotFoundException(fullyQualifiedName);
		}else{
			throw new ClassNotFoundException(fullyQualifiedName + ": " + err.getClass().getName() + ": " + err.getMessage(), err);
		}
	}
	
	/**
	 * val must be non-null because val.equals is called; the area is rewritten only when its text
	 * differs. With fire true and a changed value, the area flashes green and listeners are
	 * notified; a null previous value counts as changed for any value.
	 */
	private void setValue(String val, boolean fire) {
		String pVal = value;
		value = val;
		
		ignoreEvents = true;
		if(!val.equals(area.getText())) {
			area.setText(val);
		}
		ignoreEvents = false;
		
		if(fire && (pVal == null ? value != null : !pVal.equals(value))) {
			flash(Color.GREEN);
			
			fireActionEvents();
		}
	}

	@Override
	public void focusGained(FocusEvent e) {}

	@Override
	public void focusLost(FocusEvent e){
		// Leaving the area commits its text.
		if(!ignoreEvents){
			parseValue();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Reached through areaRelay when Ctrl+S is pressed in the area.
		if(!ignoreEvents){
			parseValue();
		}
	}

	private void parseValue() {
		setValue(area.getText(), true);
	}

	synchronized void color(Color color) {
		area.setBackground(color);
	}

	/**
	 * Sets the color now and hands flashThread a task that restores origcolor, with 33 as its
	 * delay argument.
	 */
	private void flash(Color color) {
		color(color);
		flashThread(new Runnable() {
			@Override
			public void run() {
				color(origcolor);
			}
		}, 33);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String val) {
		// The public setter never flashes or fires events.
		setValue(val, false);
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		area.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		area.setEnabled(en);
	}

	@Override
	public boolean shouldGrowHeight() {
		return true;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		// The area may outlive this editor through the PythonScript, so the focus and relay
		// listeners must be removed here.
		area.removeFocusListener(this);
		areaRelay.removeActionListener(this);
	}

}
