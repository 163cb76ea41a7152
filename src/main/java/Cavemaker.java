/*
 * A Swing level editor for tile-based cave maps, with three parts: a desktop of internal cave
 * frames, a palette table of tile images on the right, and menus plus a level-properties dialog
 * and a map-as-text dialog. Each cave keeps its map as a grid of int tile codes: -1 for empty, 1
 * to 37 for the named tiles, and 38 to 41 for the four terrain images. It mirrors that grid into a
 * JTable whose cells hold the same Integers, which IconRenderer draws as scaled icons. Menu
 * actions, palette double-clicks and Alt shortcuts all act on the first frame returned by
 * getAllFrames, and each edit records an undo snapshot and marks the cave modified. Caves are read
 * from text files or URLs by readText and written by saveCave and getText through the ALL_CHARS
 * table. On exit the saved caves' paths and options go into a settings file, which the constructor
 * reads at the next start to reopen them.
 */
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Main window and the single listener for its menus, buttons, palette clicks and key releases. The
 * nested Cave frames reach its fields directly, so the menu state, the clipboard, the shared image
 * arrays and dontExit are common to all caves.
 */
public class Cavemaker extends JFrame
		implements ActionListener, WindowListener, MouseListener, KeyListener {
	/**
	 * Exact type names written to and read from the second, third and fourth lines of a cave file.
	 * Several methods take the terrain number from character 8 onward, so "terrain 3".substring(8)
	 * gives "3"; changing the wording of these strings would break that parse.
	 */
	private final static String TERRAIN_1 = "terrain 1",
			TERRAIN_2  = "terrain 2",
			TERRAIN_3  = "terrain 3",
			TERRAIN_4  = "terrain 4",
			WATER_CLEAR = "water clear",
			WATER_MURKY = "water murky",
			WATER_DARK = "water dark",
			BACKGROUND_1 = "background 1";
	//constants for program
	private final static int FRAME_WIDTH = 900,
	                         FRAME_HEIGHT = 600,
	                         IMAGE_WIDTH = 32,
	                         IMAGE_HEIGHT = 32,
									 MAX_NUMBER_OF_TILES = 8000;

	/**
	 * Character for each tile code by position, used in both directions: saving writes
	 * ALL_CHARS.charAt(code) and loading uses indexOf. For example, code 1 (Wooden Crate) is 'b'
	 * and 'b' loads as 1. Its 38 characters line up with tileNames; terrain codes 38 to 41 have no
	 * entry and are always written as 'x'.
	 */
	private final static String ALL_CHARS =  "xbk^<v>/|[=]lg!@+\"owmz#d12345.t~n(u)c0";
	
	//constants for valid user input
	private static Vector<String> validBackgroundTypes = null,
			                        validTerrainTypes = null,
             						       validWaterTypes = null;

	/**
	 * Focus border taken from the renderer the first time the lead cell of a focused cave table is
	 * painted. After that, IconRenderer puts it only on anchor cells, so every cave table uses the
	 * border captured first.
	 */
	private Border leadBorder = null;
	
	/**
	 * Path of the last opened or saved cave file, not a folder. It is written as the first
	 * settings line and used to place the file chooser at the next start.
	 */
	private String lastDirectory = "";

	//Variables for images
	private Image hatpcIcon = null;
  	/**
  	 * Icon form of the window image, reused as each cave's frame icon and in the two load-by-name
  	 * input dialogs.
  	 */
  	private ImageIcon hatpcIconIcon = null;
	/**
	 * Names of the palette rows; a name's index is that tile's int code in every map, undo
	 * snapshot and clipboard. tileNames.length (38) is the first code of the four terrain images.
	 * Inserting or reordering names would therefore shift every code, the ALL_CHARS mapping and
	 * the fixed codes such as 12, 22, 23, 36 and 37.
	 */
	private String[] tileNames = { "Terrain",
	                               "Wooden Crate",
											         "Steel Crate",
											         "Arrow Up",
											         "Arrow Left",
											         "Arrow Down",
											         "Arrow Right",
											         "Dynamite Crate",
											         "Steel Dynamite Crate",
											         "Platform Left",
											         "Platform Middle",
											         "Platform Right",
											         "Heart Crate",
											         "Gem Crate",
											         "Water Tap Crate",
											         "Water Crate",
											         "Treasure",
											         "Ladder",
											         "Boulder",
											         "Stalactite",
											         "Stalagmite",
											         "Secret Area",
											         "Starting Position",
											         "Door",
											         "Enemy 1",
											         "Enemy 2",
											         "Enemy 3",
											         "Enemy 4",
											         "Enemy 5",
											         "Air Pocket",
											         "Water Start",
											         "Water Level",
											         "Tutorial Up",
											         "Tutorial Left",
											         "Tutorial Down",
											         "Tutorial Right",
											         "Clone",
											         "Shockwave Error" };

	/**
	 * Full-size tile images laid out by code. Slots 1 to 37 come from img1 to img37 with the key
	 * color made transparent, and slots 38 to 41 hold terrain1 to terrain4. Slot 0 is an alias for
	 * the active cave's terrain image, rewritten by enableButtons, disableButtons and
	 * setTerrainType.
	 */
	private ImageIcon[] originalImages = new ImageIcon[tileNames.length + 4];
	
	/**
	 * Same layout as originalImages but drawn at half opacity; renderers use these for selected
	 * cells and for clone previews.
	 */
	private ImageIcon[] originalTransImages = new ImageIcon[tileNames.length + 4]; 
	//variables for GUI (Graphical User Interface)
	private JDesktopPane cavesPane = null;

	//variables for table of images
	private JPanel tileSelectBar = new JPanel(new BorderLayout());
	/**
	 * Palette with one row per tile name. Its null cave marks it as the palette, so JCaveTable
	 * shows shortcut tooltips on it instead of cell coordinates.
	 */
	private JCaveTable tileSelectTable = new JCaveTable( new IconTableModel(), null );
	private JScrollPane tileSelectScroller = null;
	private JButton clearSelectionButton = new JButton("Clear Selection");
	private JLabel clickImageLabel = new JLabel("Double-click image to set tile", JLabel.CENTER);

	//variables for JMenuBar
	private JMenuBar menuBar = new JMenuBar();

	//variables for File Menu
	private JMenu fileMenu = new JMenu("File");
	private JMenuItem newLevelMenuItem = new JMenuItem("New Level", KeyEvent.VK_N),
	                  openMenuItem = new JMenuItem("Open...", KeyEvent.VK_O);
	private JMenu loadMenu = new JMenu("Load");
	private JMenuItem usernameMenuItem = new JMenuItem("From Username...", KeyEvent.VK_U),
							        galleryMenuItem = new JMenuItem("From User-Level Database...", KeyEvent.VK_D),
                     saveMenuItem = new JMenuItem("Save", KeyEvent.VK_S),
                     saveAsMenuItem = new JMenuItem("Save As...", KeyEvent.VK_A),
                     saveAllMenuItem = new JMenuItem("Save All", KeyEvent.VK_V),
                     closeMenuItem = new JMenuItem("Close", KeyEvent.VK_C),
	                  levelPropertiesMenuItem = new JMenuItem("Level Properties...", KeyEvent.VK_L),
                     exitMenuItem = new JMenuItem("Exit", KeyEvent.VK_X);

	//variables for Edit Menu
	private JMenu editMenu = new JMenu("Edit");
	/**
	 * Edit items start disabled and are turned on by enableButtons when a cave becomes active.
	 * Paste stays off until something has been cut or copied into clipBoard.
	 */
	private JMenuItem undoMenuItem = new JMenuItem("Undo", KeyEvent.VK_N),
							      redoMenuItem = new JMenuItem("Redo", KeyEvent.VK_R),
	                  cutMenuItem = new JMenuItem("Cut", KeyEvent.VK_C),
							      copyMenuItem = new JMenuItem("Copy", KeyEvent.VK_O),
							      pasteMenuItem = new JMenuItem("Paste", KeyEvent.VK_P),
							      selectAllMenuItem = new JMenuItem("Select All", KeyEvent.VK_S),
	                  viewMapAsTextMenuItem = new JMenuItem("View Map as Text...", KeyEvent.VK_V);
	//variables for Window Menu
	private JMenu windowMenu = new JMenu("Window");
	private JMenuItem closeAllMenuItem = new JMenuItem("Close All", KeyEvent.VK_C);

	//variables for Options Menu
	private JMenu optionsMenu = new JMenu("Options");
	private JMenu allowMultiplesMenu = new JMenu("Allow Multiples");
	/**
	 * Per-cave switches that let editMap and pasteClipboard place more than one copy of a tile.
	 * The defaults here match a new Cave's field defaults, and enableButtons overwrites the check
	 * marks from the active cave.
	 */
	private JCheckBoxMenuItem extraLivesMenuItem = new JCheckBoxMenuItem("Extra Lives", true),
			                    gemsMenuItem = new JCheckBoxMenuItem("Gems", true),
			                    startingPositionsMenuItem = new JCheckBoxMenuItem("Starting Positions", false),
			                    doorsMenuItem = new JCheckBoxMenuItem("Doors", false),
			                    waterLevelsMenuItem = new JCheckBoxMenuItem("Water Levels", false),
			                    enemy4MenuItem = new JCheckBoxMenuItem("Enemy 4's", false);

	private JMenu addTextMenu = new JMenu("View-Text Formatting");
	/**
	 * Options that only getText reads: a ring of terrain around the map, appended start and door
	 * markers, and filler rows for small maps. saveCave ignores them.
	 */
	private JCheckBoxMenuItem addTerrainBorderMenuItem = new JCheckBoxMenuItem("Add Terrain Border", true),
                             addDoorsMenuItem = new JCheckBoxMenuItem("Add Starting Postion and Door If Absent", true),
                             addForSmallMenuItem = new JCheckBoxMenuItem("Add Text For Caves That Are Too Small", true);

	private JMenu zoomMenu = new JMenu("Zoom");
	private JMenuItem zoomInMenuItem = new JMenuItem("Zoom In", KeyEvent.VK_I),
	                  zoomOutMenuItem = new JMenuItem("Zoom Out", KeyEvent.VK_O);
	private ButtonGroup zoomGroup = new ButtonGroup();
	/**
	 * Radio items for the five zoom steps. The ButtonGroup keeps one selected, and actionPerformed
	 * and enableButtons keep it in step with the active cave's zoom field.
	 */
	private JRadioButtonMenuItem zoom100MenuItem = new JRadioButtonMenuItem("100%", true),
                             zoom75MenuItem = new JRadioButtonMenuItem("75%", false),
                             zoom50MenuItem = new JRadioButtonMenuItem("50%", false),
                             zoom37MenuItem = new JRadioButtonMenuItem("37.5%", false),
                             zoom25MenuItem = new JRadioButtonMenuItem("25%", false);

	//variables for view map as text
	private JDialog viewTextWindow = new JDialog(this, "Map Text", true);
	/**
	 * Read-only area that getText fills with the exported map. It is emptied again as soon as the
	 * modal dialog holding it closes.
	 */
	private JTextArea mapTextArea = new JTextArea(22,65);
	private JScrollPane mapTextScroller = new JScrollPane(mapTextArea,
			                                                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			                                                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
	private JButton textCopyButton = new JButton(" Copy "),
			          textCloseButton = new JButton(" Close ");

	//variables for File I/O
	private CaveChooser loadSaveCave = new CaveChooser();

	//variables for Level Property Window
   private JDialog levelPropertiesWindow = new JDialog(this, "Level Properties", true);
	private JPanel propertiesTitlePanel = new JPanel(),
	               propertiesTypesPanel = new JPanel(new GridLayout(3,1)), 
	               propertiesLabelsPanel = new JPanel(new GridLayout(1,3)),
	               propertiesDimensionsPanel = new JPanel(new GridLayout(2, 4)),
	               propertiesCombosPanel = new JPanel(new GridLayout(1,2)),
	               propertiesButtonsPanel = new JPanel(new GridLayout(1,4)),
	               viewTextButtons = new JPanel(new FlowLayout());

	/**
	 * Combo values are terrain positions 0 to 3. TerrainRenderer draws each one as image
	 * tileNames.length + value with its name from validTerrainTypes, and setProperties maps the
	 * chosen index back to that name.
	 */
	private Integer[] terrainIndexes = { 0, 1, 2, 3 };
	private JComboBox terrainTypesBox = new JComboBox(terrainIndexes); 
	
	/**
	 * Built in the constructor from validWaterTypes, because that static Vector is still null
	 * while fields are initialised and is filled only in the constructor body.
	 */
	private JComboBox waterTypesBox = null;
	private JTextField enterTitleField = new JTextField("", 20);
	/**
	 * Dimension spinners whose minimum the constructor sets to 1, so width and height entered
	 * through them stay at one tile or more.
	 */
	private JSpinner widthField = new JSpinner(),
	              heightField = new JSpinner();
	
	private JButton propertiesOKButton = new JButton(" OK "),
	                propertiesCancelButton = new JButton (" Cancel ");

	private JLabel titleLabel = new JLabel("Title:"),
			         terrainTypeLabel = new JLabel("Terrain Type:"),
			         waterTypeLabel = new JLabel("Water Type:"),
	               propertiesWidthLabel = new JLabel("Width:"),
	               propertiesHeightLabel = new JLabel("Height:");
	
	/**
	 * Rectangle most recently cut or copied from any cave, row-major with -1 for empty cells. It
	 * is shared by all caves, so content can be pasted into a different cave from the one it came
	 * from.
	 */
	private int[][] clipBoard = null;

	//set when closing all caves was canceled
	private boolean dontExit = false;

	/**
	 * Builds the window in a fixed order. Images come first, and any failure exits, since every
	 * later table needs them. Then come the valid type lists, the menus, the desktop, the palette,
	 * the dialogs and the chooser. The settings file is read last, so its caves can be created as
	 * full frames.
	 */
	private Cavemaker() {
		super("Cavemaker V2");
		
		//try catch to load images
		try {
			hatpcIcon = ImageIO.read(new File("images" + File.separator + "hatpcicon.jpg"));
			hatpcIconIcon = new ImageIcon(hatpcIcon);
			
			// Terrain images go into the slots after the named tiles. For each one, a translucent
			// copy is drawn through a 0.5 SRC_OVER composite onto a fresh ARGB image so the alpha
			// is kept.
			for(int i=0; i < 4; i++) {
				BufferedImage image = ImageIO.read(
					new File("images" + File.separator + "hatpc" + File.separator + "terrain" + (i+1) + ".png"));
				originalImages[ tileNames.length + i ] = new ImageIcon(image);
					
				BufferedImage transp =
					new BufferedImage(
					 image.getWidth(), image.getHeight(),
					 BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = transp.createGraphics();
				int rule = AlphaComposite.SRC_OVER;
				AlphaComposite ac = AlphaComposite.getInstance(rule, 0.5f);
				g2.setComposite(ac);
				g2.drawImage(image, null, 0, 0);
				g2.dispose();
				originalTransImages[tileNames.length + i] = new ImageIcon(transp);
			}
			
				// Slot 0 starts as terrain 1 because the palette's first row and tile code 0 stand
				// for the current terrain, and no cave is open yet.
				originalImages[ 0 ] = originalImages[ tileNames.length ];
				originalTransImages[ 0 ] = originalTransImages[ tileNames.length ];
			
			// Named tiles load from files numbered like their code, so img5.png becomes code 5.
			// Slot 0 is skipped because it aliases a terrain image.
			for(int i=1; i < tileNames.length; i++) {
				BufferedImage image = ImageIO.read(
					new File("images" + File.separator + "hatpc" + File.separator + "img" + i + ".png"));
				BufferedImage transp =
					new BufferedImage(
					 image.getWidth(), image.getHeight(),
					 BufferedImage.TYPE_INT_ARGB);
				Image image2 = null;
				image2 = makeColorTransparent(image, new Color(0xff00ff));
				originalImages[i] = new ImageIcon(image2);
				
				Graphics2D g2 = transp.createGraphics();
				int rule = AlphaComposite.SRC_OVER;
				AlphaComposite ac = AlphaComposite.getInstance(rule, 0.5f);
				g2.setComposite(ac);
				g2.drawImage(image, null, 0, 0);
				g2.dispose();
				// The key-color filter runs again on the half-opacity copy; the filter compares
				// RGB while ignoring alpha, so the key color still matches after the blend.
				image2 = makeColorTransparent(transp, new Color(0xff00ff));
				originalTransImages[i] = new ImageIcon(image2);
			}
			}
		catch(Exception e) {
			// Any unreadable image ends the program after the message, because Cave's constructor
			// calls getImage on every slot of these arrays.
			JOptionPane.showMessageDialog(null, "Error Loading Images\n" + e.getMessage(), "Error:", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		// Lists against which readText, the setters and the combo boxes check type names. They are
		// static but filled here, so no Cave can be built before this point.
		validBackgroundTypes = new Vector<String>(1);
		validBackgroundTypes.add(BACKGROUND_1);
		validTerrainTypes = new Vector<String>(4);
		validTerrainTypes.add(TERRAIN_1);
		validTerrainTypes.add(TERRAIN_2);
		validTerrainTypes.add(TERRAIN_3);
		validTerrainTypes.add(TERRAIN_4);
		validWaterTypes = new Vector<String>(3);
		validWaterTypes.add(WATER_CLEAR);
		validWaterTypes.add(WATER_MURKY);
		validWaterTypes.add(WATER_DARK);

		//set size, default close operation, event listening
		setSize(FRAME_WIDTH, FRAME_HEIGHT);
		// Closing is routed through windowClosing to exitCavemaker, which offers to save each
		// modified cave and lets the user cancel the exit.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setIconImage(hatpcIcon);
		addWindowListener(this);

		//File Menu
		newLevelMenuItem.addActionListener(this);
		newLevelMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
		fileMenu.add(newLevelMenuItem);
		openMenuItem.addActionListener(this);
		openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
		fileMenu.add(openMenuItem);
		usernameMenuItem.addActionListener(this);
		loadMenu.add(usernameMenuItem);
		galleryMenuItem.addActionListener(this);
		loadMenu.add(galleryMenuItem);
		loadMenu.setMnemonic(KeyEvent.VK_L);
		fileMenu.add(loadMenu);
		saveMenuItem.addActionListener(this);
		fileMenu.add(saveMenuItem);
		saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
		saveAsMenuItem.addActionListener(this);
		fileMenu.add(saveAsMenuItem);
		// Save All and Close All start disabled; enableButtons turns them on once a cave frame
		// exists.
		saveAllMenuItem.setEnabled(false);
		saveAllMenuItem.addActionListener(this);
		fileMenu.add(saveAllMenuItem);
		closeMenuItem.addActionListener(this);
		closeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_MASK));
		fileMenu.add(closeMenuItem);
		fileMenu.addSeparator();
		levelPropertiesMenuItem.addActionListener(this);
		levelPropertiesMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK));
		fileMenu.add(levelPropertiesMenuItem);
		fileMenu.addSeparator();
		exitMenuItem.addActionListener(this);
		exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_MASK));
		fileMenu.add(exitMenuItem);

      menuBar.add(fileMenu);
		
		//Edit Menu
		undoMenuItem.addActionListener(this);
		undoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK));
		editMenu.add(undoMenuItem);
		redoMenuItem.setEnabled(false);
		redoMenuItem.addActionListener(this);
		// Redo is Ctrl+Shift+Z. CTRL_MASK + SHIFT_MASK adds two distinct bits, so the sum equals
		// their bitwise OR.
		redoMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK + KeyEvent.SHIFT_MASK));
		editMenu.add(redoMenuItem);
		editMenu.addSeparator();
		cutMenuItem.addActionListener(this);
		cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
		editMenu.add(cutMenuItem);
		copyMenuItem.addActionListener(this);
		copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		editMenu.add(copyMenuItem);
		pasteMenuItem.addActionListener(this);
		pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
		pasteMenuItem.setEnabled(false);
		editMenu.add(pasteMenuItem);
		selectAllMenuItem.addActionListener(this);
		selectAllMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));
		selectAllMenuItem.setEnabled(false);
		editMenu.add(selectAllMenuItem);
		editMenu.addSeparator();
		viewMapAsTextMenuItem.addActionListener(this);
		viewMapAsTextMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK));
		editMenu.add(viewMapAsTextMenuItem);

		menuBar.add(editMenu);
		//multiple menu
		extraLivesMenuItem.addActionListener(this);
		extraLivesMenuItem.setMnemonic(KeyEvent.VK_E);
		allowMultiplesMenu.add(extraLivesMenuItem);
		gemsMenuItem.addActionListener(this);
		gemsMenuItem.setMnemonic(KeyEvent.VK_G);
		allowMultiplesMenu.add(gemsMenuItem);
		startingPositionsMenuItem.addActionListener(this);
		startingPositionsMenuItem.setMnemonic(KeyEvent.VK_S);
		allowMultiplesMenu.add(startingPositionsMenuItem);
		doorsMenuItem.addActionListener(this);
		doorsMenuItem.setMnemonic(KeyEvent.VK_D);
		allowMultiplesMenu.add(doorsMenuItem);
		waterLevelsMenuItem.addActionListener(this);
		waterLevelsMenuItem.setMnemonic(KeyEvent.VK_W);
		allowMultiplesMenu.add(waterLevelsMenuItem);
		enemy4MenuItem.addActionListener(this);
		enemy4MenuItem.setMnemonic(KeyEvent.VK_E);
		allowMultiplesMenu.add(enemy4MenuItem);
		allowMultiplesMenu.setMnemonic(KeyEvent.VK_M);
      optionsMenu.add(allowMultiplesMenu);

		//add text menu
		addTerrainBorderMenuItem.addActionListener(this);
		addTerrainBorderMenuItem.setMnemonic(KeyEvent.VK_B);
		addTextMenu.add(addTerrainBorderMenuItem);

		addDoorsMenuItem.addActionListener(this);
		addDoorsMenuItem.setMnemonic(KeyEvent.VK_D);
		addTextMenu.add(addDoorsMenuItem);
		addForSmallMenuItem.addActionListener(this);
		addForSmallMenuItem.setMnemonic(KeyEvent.VK_S);
		addTextMenu.add(addForSmallMenuItem);
		addTextMenu.setMnemonic(KeyEvent.VK_T);
		optionsMenu.add(addTextMenu);

		//zoom menu
		zoomInMenuItem.addActionListener(this);
		zoomInMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.CTRL_MASK));
		zoomMenu.add(zoomInMenuItem);
		zoomOutMenuItem.addActionListener(this);
		zoomOutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.CTRL_MASK));
		zoomMenu.add(zoomOutMenuItem);
		zoomMenu.addSeparator();
		zoomGroup.add(zoom100MenuItem);
		zoomGroup.add(zoom75MenuItem);
		zoomGroup.add(zoom50MenuItem);
		zoomGroup.add(zoom37MenuItem);
		zoomGroup.add(zoom25MenuItem);
		zoom100MenuItem.addActionListener(this);
		zoom100MenuItem.setMnemonic(KeyEvent.VK_1);
		zoomMenu.add(zoom100MenuItem);
		zoom75MenuItem.addActionListener(this);
		zoom75MenuItem.setMnemonic(KeyEvent.VK_7);
		zoomMenu.add(zoom75MenuItem);
		zoom50MenuItem.addActionListener(this);
		zoom50MenuItem.setMnemonic(KeyEvent.VK_5);
		zoomMenu.add(zoom50MenuItem);
		zoom37MenuItem.addActionListener(this);
		zoom37MenuItem.setMnemonic(KeyEvent.VK_3);
		zoomMenu.add(zoom37MenuItem);
		zoom25MenuItem.addActionListener(this);
		zoom25MenuItem.setMnemonic(KeyEvent.VK_2);
		zoomMenu.add(zoom25MenuItem);

		optionsMenu.add(zoomMenu);
		menuBar.add(optionsMenu);

		//Window Menu
		closeAllMenuItem.addActionListener(this);
		windowMenu.add(closeAllMenuItem);
		windowMenu.addSeparator();

		menuBar.add(windowMenu);
		
		setJMenuBar(menuBar);

		//add JDesktopPane and disable menu items
		cavesPane = new JDesktopPane();
		cavesPane.setBackground(Color.LIGHT_GRAY);
		cavesPane.setDragMode(JDesktopPane.LIVE_DRAG_MODE);
		// With no cave open, every item that acts on a cave starts disabled. enableButtons and
		// disableButtons switch them as caves are activated, iconified and closed.
		saveMenuItem.setEnabled(false);
		saveAsMenuItem.setEnabled(false);
		levelPropertiesMenuItem.setEnabled(false);
		closeMenuItem.setEnabled(false);
		undoMenuItem.setEnabled(false);
		redoMenuItem.setEnabled(false);
		cutMenuItem.setEnabled(false);
		copyMenuItem.setEnabled(false);
		pasteMenuItem.setEnabled(false);
		selectAllMenuItem.setEnabled(false);
		viewMapAsTextMenuItem.setEnabled(false);
		closeAllMenuItem.setEnabled(false);
		addTextMenu.setEnabled(false);
		allowMultiplesMenu.setEnabled(false);
		zoomMenu.setEnabled(false);
		add(cavesPane);

		//add Icon chooser to EAST
		clickImageLabel.setPreferredSize(new Dimension(150, 20));
		tileSelectBar.add(clickImageLabel, BorderLayout.NORTH);

		((IconTableModel) tileSelectTable.getModel()).setRowCount(tileNames.length);
		((IconTableModel) tileSelectTable.getModel()).setColumnCount(1);
		// One renderer serves the palette. setIsMenu(true) makes it read the shared originalImages
		// and write each tile's name beside its icon.
		IconRenderer renderer = new IconRenderer();
		tileSelectTable.setDefaultRenderer(Icon.class, renderer);
		renderer.setIsMenu(true);
		tileSelectTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		tileSelectTable.addMouseListener(this);
		tileSelectTable.setPreferredScrollableViewportSize(new Dimension(150, 10000));
		tileSelectTable.setTableHeader(null);
		tileSelectTable.setRowHeight(40);
		// Row 0 is preselected, so Insert and double-click have a tile to place from the start.
		tileSelectTable.setRowSelectionInterval(0, 0);
		// Binding these strokes to the action key "none" stops the table from running its usual
		// cut, copy, paste, select-all and Enter actions for them. The menu accelerators then
		// handle those keys, and Enter does not move the row.
		tileSelectTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
				(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK), "none");
		tileSelectTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
				(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK), "none");
		tileSelectTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
				(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK), "none");
		tileSelectTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
				(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK), "none");
		tileSelectTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
				(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
		tileSelectTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
				(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), "none");
		tileSelectTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
				(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK), "none");

		// Key releases on the palette go to handleKeyReleasedEvent, which applies Delete, Insert
		// and Alt shortcuts to the active cave.
		tileSelectTable.addKeyListener(this);
		
		for(int i=0; i < tileSelectTable.getColumnCount(); i++)
			tileSelectTable.getColumnModel().getColumn(i).setPreferredWidth(150);

		// Each palette cell holds its own row number as an Integer. That number is the tile code
		// IconRenderer draws and that editMap receives.
		for(int i=0; i < tileSelectTable.getRowCount(); i++)
			tileSelectTable.setValueAt(i, i, 0);

		tileSelectScroller = new JScrollPane( tileSelectTable,
		                                      JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				                                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		tileSelectScroller.setViewportBorder(BorderFactory.createLineBorder(Color.WHITE));
		tileSelectBar.add(tileSelectScroller);

		clearSelectionButton.setPreferredSize(new Dimension(150, 30));
		clearSelectionButton.addActionListener(this);
		tileSelectBar.add(clearSelectionButton, BorderLayout.SOUTH);

		tileSelectBar.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		add(tileSelectBar, BorderLayout.EAST);

		//set up map as text
		viewTextWindow.setIconImage(hatpcIcon);
		viewTextWindow.setResizable(false);
		viewTextWindow.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		viewTextWindow.setLayout(new BorderLayout());
		mapTextArea.setEditable(false);
 		mapTextArea.setFont(new Font("Courier", Font.PLAIN, 14));
		mapTextArea.setText("");
		viewTextWindow.add(mapTextScroller);
		
		textCopyButton.addActionListener(this);
		viewTextButtons.add(textCopyButton);
		textCloseButton.addActionListener(this);
		viewTextButtons.add(textCloseButton);
		
		viewTextWindow.add(viewTextButtons, BorderLayout.SOUTH);
		viewTextWindow.pack();

		// The dialog returned here is discarded and any exception is ignored. showOpenDialog and
		// showSaveDialog call the overridden createDialog again each time they open.
		try{
			loadSaveCave.createDialog(this);
		}
		catch(Exception e){
		}

		// Only .txt files and directories are listed, and the catch-all filter is removed so it
		// can't be chosen instead.
		loadSaveCave.addChoosableFileFilter(new PirateCaveFileFilter());
		loadSaveCave.setAcceptAllFileFilterUsed(false);

		((SpinnerNumberModel)widthField.getModel()).setMinimum(1);
		((SpinnerNumberModel)heightField.getModel()).setMinimum(1);

		terrainTypesBox.setRenderer(new TerrainRenderer());
		
		waterTypesBox = new JComboBox(validWaterTypes.toArray());

      //sets up level properties window
		propertiesOKButton.addActionListener(this);
		propertiesCancelButton.addActionListener(this);

		levelPropertiesWindow.setIconImage(hatpcIcon);
		levelPropertiesWindow.setSize(400,200);
		levelPropertiesWindow.setResizable(false);
		levelPropertiesWindow.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		// The properties dialog shares this window listener, which is why windowClosing checks the
		// event source before exiting.
		levelPropertiesWindow.addWindowListener(this);
		propertiesTitlePanel.add(titleLabel);
		// Key releases here reach handleKeyReleasedEvent, which ignores any source other than the
		// palette or the first cave's table, so typing in the dialog places no tiles.
		enterTitleField.addKeyListener(this);

		propertiesTitlePanel.add(enterTitleField);
		levelPropertiesWindow.add(propertiesTitlePanel, BorderLayout.NORTH);

		propertiesDimensionsPanel.add(new JLabel(""));
		propertiesDimensionsPanel.add(propertiesWidthLabel);
		propertiesDimensionsPanel.add(propertiesHeightLabel);
		propertiesDimensionsPanel.add(new JLabel(""));
		propertiesDimensionsPanel.add(new JLabel(""));
		// Listeners go on the spinners' inner text fields because typed keys reach the editor's
		// field, not the spinner itself.
		getTextField( widthField ).addKeyListener(this);
		propertiesDimensionsPanel.add(widthField);
		getTextField( heightField ).addKeyListener(this);
		propertiesDimensionsPanel.add(heightField);
		propertiesDimensionsPanel.add(new JLabel(""));
		propertiesTypesPanel.add(propertiesDimensionsPanel);
		propertiesLabelsPanel.add(terrainTypeLabel);
		propertiesLabelsPanel.add(waterTypeLabel);
		propertiesTypesPanel.add(propertiesLabelsPanel);
		terrainTypesBox.addKeyListener(this);
		propertiesCombosPanel.add(terrainTypesBox);
		waterTypesBox.addKeyListener(this);
		propertiesCombosPanel.add(waterTypesBox);

		propertiesTypesPanel.add(propertiesCombosPanel);
		levelPropertiesWindow.add(propertiesTypesPanel);
		propertiesButtonsPanel.add(new JLabel(""));
		propertiesButtonsPanel.add(propertiesOKButton);
		propertiesButtonsPanel.add(propertiesCancelButton);
		propertiesButtonsPanel.add(new JLabel(""));
		levelPropertiesWindow.add(propertiesButtonsPanel, BorderLayout.SOUTH);
		// Enter anywhere in the dialog presses OK, which runs setProperties.
		levelPropertiesWindow.getRootPane().setDefaultButton(propertiesOKButton);
		levelPropertiesWindow.pack();
		
		// Settings layout, read here and written by exitCavemaker: the last path, whether the
		// window was maximised, then for each remembered cave its path, nine option booleans, its
		// zoom and a blank line. If the file is absent or malformed, the editor starts empty.
		try{	
			Scanner settingsRead = new Scanner(new File("images" + File.separator + "settings.txt"));
			lastDirectory = settingsRead.nextLine();
			loadSaveCave.setCurrentDirectory(new File("caves" + File.separator));
			// lastDirectory holds a cave file path rather than a folder;
			// JFileChooser.setCurrentDirectory uses the parent of a path that is not a directory.
			loadSaveCave.setCurrentDirectory(new File(lastDirectory));
			if(Boolean.parseBoolean(settingsRead.nextLine()))
				setExtendedState(MAXIMIZED_BOTH);
			
			while(settingsRead.hasNextLine()){
				try{
					// Each entry reopens through the file constructor, which throws for duplicates
					// and unreadable files. A failing entry is printed and the loop goes on to the
					// next line.
					Cave newCave = new Cave(settingsRead.nextLine());
					newCave.multipleLives = settingsRead.nextBoolean();
					newCave.multipleGems = settingsRead.nextBoolean();	
					newCave.multipleStarts = settingsRead.nextBoolean();
					newCave.multipleDoors = settingsRead.nextBoolean();
					newCave.multipleWaters = settingsRead.nextBoolean();
					newCave.multipleEnemy4 = settingsRead.nextBoolean();
					newCave.terrainBorder = settingsRead.nextBoolean();
					newCave.addStart = settingsRead.nextBoolean();
					newCave.addForSmall = settingsRead.nextBoolean();
					// Zoom is read as a token and applied only when it is one of the five menu
					// steps, so a hand-edited value such as 0.6 leaves the cave at 100%.
					double zoom = Double.parseDouble(settingsRead.next());
					if(zoom == 1.0 || zoom == 0.75 || zoom == 0.5 || zoom == 0.375 || zoom == 0.25)
						newCave.setZoom(zoom);
					newCave.setVisible(true);
					cavesPane.add(newCave);
					// These two nextLine calls consume the rest of the zoom line and the blank
					// separator line that exitCavemaker writes.
					settingsRead.nextLine();
					settingsRead.nextLine();
				}
				catch(Exception e){
					System.out.println(e);
				}
			}
		}
		catch(Exception e){
		}
	}
	
	/**
	 * Closes every cave through its closing handler, passing null so that a cancel sets dontExit
	 * and stops the loop. A canceled exit leaves the remaining caves open and resets dontExit for
	 * the next try. Otherwise the settings file is rewritten and the program ends.
	 */
	private void exitCavemaker(){
		JInternalFrame[] openCaves = cavesPane.getAllFrames();
		Vector<Cave> savedCaves = new Vector<Cave>(3);
		
		for(int i=0; i < openCaves.length; i++){
			((Cave) openCaves[i]).internalFrameClosing(null);
			if(dontExit)
				break;
			// A cave counts as saved once it has a file path, even when the user declined to save
			// its latest changes. Next time it reopens from that file as last written.
			if(((Cave)openCaves[i]).isSaved)
				savedCaves.add((Cave)openCaves[i]);
		}
		
		if(!dontExit){
			try{
				// Entries are written in the order the constructor reads them back, with CRLF
				// endings. The empty line after each zoom is the separator that the constructor's
				// second nextLine consumes.
				FileWriter settingsSaver = new FileWriter("images" + File.separator + "settings.txt");
			
				settingsSaver.write(lastDirectory + "\r\n");
				settingsSaver.write((getExtendedState() == JFrame.MAXIMIZED_BOTH) + "\r\n");
				for(int i=0; i < savedCaves.size(); i++){
					Cave c = savedCaves.elementAt(i);
					
					settingsSaver.write(c.filePath + "\r\n");
					settingsSaver.write(c.multipleLives + "\r\n");
					settingsSaver.write(c.multipleGems + "\r\n");
					settingsSaver.write(c.multipleStarts + "\r\n");
					settingsSaver.write(c.multipleDoors + "\r\n");
					settingsSaver.write(c.multipleWaters + "\r\n");
					settingsSaver.write(c.multipleEnemy4 + "\r\n");
					settingsSaver.write(c.terrainBorder + "\r\n");
					settingsSaver.write(c.addStart + "\r\n");
					settingsSaver.write(c.addForSmall + "\r\n");
					settingsSaver.write(c.zoom + "\r\n");
					settingsSaver.write("\r\n");
				}
				settingsSaver.flush();
				settingsSaver.close();
			}
			catch(Exception e){
			}
			// The program ends even when writing the settings failed, because that exception is
			// ignored.
			System.exit(0);
		}
		dontExit = false;
	}
	
	/**
	 * Returns the text field inside a spinner's default editor, or null for any other editor. A
	 * spinner built with no arguments uses a number editor, which is a DefaultEditor.
	 */
	private JFormattedTextField getTextField(JSpinner spinner) {
		JComponent editor = spinner.getEditor();
		if (editor instanceof JSpinner.DefaultEditor) {
			return ((JSpinner.DefaultEditor) editor).getTextField();
	   } 
		else 
			return null;
	}

	/**
	 * Applies the dialog to the first open cave in this order: size, title cut to
	 * Cave.MAX_TITLE_LENGTH, terrain, then water. Each setter returns early when its value is
	 * unchanged. Declining the size warning returns before any change and leaves the dialog open.
	 */
	private void setProperties(){
		Cave cave = null;
		JInternalFrame[] openCaves = cavesPane.getAllFrames(); 
		if(openCaves.length > 0)
		  cave = (Cave)openCaves[0];
		String caveTitle = "";
		int newWidth = 0;
		int newHeight = 0;

		propertiesOKButton.grabFocus();
		
		newWidth = ((Integer)widthField.getValue()).intValue();
		newHeight = ((Integer)heightField.getValue()).intValue();
		
		// Example: growing a 40x40 cave (1600 tiles) to 100x90 gives 9000 tiles, above 8000 and
		// above the current size, so the user is asked. Shrinking a 120x80 cave (9600 tiles) to
		// 100x90 does not ask, because the new area is smaller.
		if(newWidth * newHeight > MAX_NUMBER_OF_TILES && newWidth * newHeight > cave.getCaveWidth() * cave.getCaveHeight()){
			int choice = JOptionPane.showConfirmDialog(this, "Cave dimensions are too big (max: " + MAX_NUMBER_OF_TILES + " tiles)."
				+ "\nSlow performance or an Out of Memory Error may result if especially large dimensions are used."
				+ "\nContinue Anyway?", "Continue?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(choice != JOptionPane.YES_OPTION)
				return;
		}
		
		cave.setDimensions(newWidth, newHeight);
		
		caveTitle = enterTitleField.getText();
		if(caveTitle.length() > Cave.MAX_TITLE_LENGTH)
		  caveTitle = caveTitle.substring(0, Cave.MAX_TITLE_LENGTH);
		cave.setCaveTitle(caveTitle);
		
		// The combo index is a position in validTerrainTypes, so index 2 selects "terrain 3".
		cave.setTerrainType(validTerrainTypes.elementAt(terrainTypesBox.getSelectedIndex()));
		
		cave.setWaterType(waterTypesBox.getSelectedItem().toString());
		levelPropertiesWindow.setVisible(false);
	}


	/**
	 * Returns a filtered image in which each pixel whose RGB equals the given color keeps its RGB
	 * but gets alpha 0; other pixels pass unchanged. markerRGB forces the alpha byte to FF so the
	 * comparison sees only colour. Example with a key of 0x123456: pixel 0x80123456 becomes
	 * 0x00123456.
	 */
	private Image makeColorTransparent(Image im, final Color color) {
		ImageFilter filter = new RGBImageFilter() {
			private int markerRGB = color.getRGB() | 0xFF000000;

			public final int filterRGB(int x, int y, int rgb) {
				if ((rgb | 0xFF000000) == markerRGB) {
					return 0x00FFFFFF & rgb;
				} else {
					return rgb;
				}
			}
		};

		ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
		return Toolkit.getDefaultToolkit().createImage(ip);
	}

	/**
	 * Single dispatcher for every menu item and dialog button of the main window. The target cave
	 * is the first frame from getAllFrames, the frame whose state the menus show. Several branches
	 * do nothing when it is null or iconified.
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		Cave cave = null;
		JInternalFrame[] openCaves = cavesPane.getAllFrames();

		if(openCaves.length > 0)
			cave = (Cave)openCaves[0];

		if(c == newLevelMenuItem){
			// New, Open and both load items refuse to create an eleventh cave frame.
			if(cavesPane.getAllFrames().length >= 10){
				JOptionPane.showMessageDialog(this, "You can too many cave open (Max: 10)."
						+"\nYou must close a cave before you can open a new one.", "Error:", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// A new cave is an empty, untitled 40x40 grid that has never been saved, so its first
			// Save opens the chooser.
			Cave newCave = new Cave();
			newCave.setVisible(true);
			cavesPane.add(newCave);
			try{
				newCave.setSelected(true);
			}
			catch(Exception ex){}
		}
		else if(c == openMenuItem){
			if(cavesPane.getAllFrames().length >= 10){
				JOptionPane.showMessageDialog(this, "You can too many cave open (Max: 10)."
						+"\nYou must close a cave before you can open a new one.", "Error:", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Cave newCave = null;
			int result = loadSaveCave.showOpenDialog(this);
			if(result == JFileChooser.APPROVE_OPTION){
				try{
					// The file constructor throws for a path already open, a non-.txt name and
					// unreadable text. In each case it has already removed its own Window menu
					// item before this message shows.
					newCave = new Cave(loadSaveCave.getSelectedFile().getPath());
					newCave.setVisible(true);
					cavesPane.add(newCave);
					// The opened file path is kept so the settings file can point the chooser
					// there at the next start.
					lastDirectory = newCave.filePath;
					try{
						newCave.setSelected(true);
					}
					catch(Exception ex){}
				}
				catch(Exception ex){
					JOptionPane.showMessageDialog(this, "Error Opening Cave:\n" + ex.getMessage(), "Error:", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else if(c == usernameMenuItem){
			if(cavesPane.getAllFrames().length >= 10){
				JOptionPane.showMessageDialog(this, "You can too many cave open (Max: 10)."
						+"\nYou must close a cave before you can open a new one.", "Error:", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Cave newCave = null;
			Object username = "";
			username = JOptionPane.showInputDialog(this, "Enter The Username To Load From:", "Load From Username",
					JOptionPane.QUESTION_MESSAGE, hatpcIconIcon, null, "caveexplorer");
			// showInputDialog returns null on cancel, and an empty entry is treated the same way.
			if(username == null || username.toString().equals(""))
				return;

			try{
				// The name is URL-encoded as UTF-8 and appended as a query value. The false
				// argument makes the constructor parse the response without removing backslash
				// escapes.
				newCave = new Cave("http://www.neopets.com/games/cavemaker/pirate_level_load.php?username="
						+ URLEncoder.encode(username.toString(), "UTF-8"), false);
				newCave.setVisible(true);
				cavesPane.add(newCave);

				try{
					newCave.setSelected(true);
				}
				catch(Exception ex){}
			}
			catch(Exception ex){
				JOptionPane.showMessageDialog(this, "Error Opening Cave:\n" + ex.getMessage(), "Error:", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if(c == galleryMenuItem){
			if(cavesPane.getAllFrames().length >= 10){
				JOptionPane.showMessageDialog(this, "You can too many cave open (Max: 10)."
						+"\nYou must close a cave before you can open a new one.", "Error:", JOptionPane.ERROR_MESSAGE);
				return;
			}

			Cave newCave = null;
			Object galleryID = "";
			galleryID = JOptionPane.showInputDialog(this, "Enter The Gallery ID To Load From:", "Load From Level Gallery",
					JOptionPane.QUESTION_MESSAGE, hatpcIconIcon, null, "494");
			if(galleryID == null || galleryID.toString().equals(""))
				return;

			try{
				// The ID is URL-encoded and used as a .txt file name on the remote host. The true
				// argument makes the constructor strip backslash escapes before parsing.
				newCave = new Cave("http://www.interguild.org/levels/levels/"
						+ URLEncoder.encode(galleryID.toString(), "UTF-8") + ".txt", true);
				newCave.setVisible(true);
				cavesPane.add(newCave);
				try{
					newCave.setSelected(true);
				}
				catch(Exception ex){}
			}
			catch(Exception ex){
				JOptionPane.showMessageDialog(this, "Error Opening Cave:\n" + ex.getMessage(), "Error:", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if(c == saveMenuItem){
			// A cave with a known path is rewritten in place; otherwise the chooser asks for a
			// path first.
			if(cave.isSaved)
				cave.saveCave();
			else
				cave.saveDialog();
		}
		else if(c == saveAsMenuItem){
			cave.saveDialog();
		}
		else if(c == saveAllMenuItem){
			// Every open cave is saved, and the chooser opens for each one that has no path yet.
			for(int i=0; i < openCaves.length; i++)
				if(((Cave)openCaves[i]).isSaved)
					((Cave)openCaves[i]).saveCave();
				else
					((Cave)openCaves[i]).saveDialog();
		}
		else if(c == closeMenuItem){
			if(cave != null && !cave.isIcon()){
				// Passing null marks the close as programmatic. dontExit is then reset because a
				// single close has no loop to stop.
				cave.internalFrameClosing(null);
			}
			dontExit = false;
		}
		else if(c == levelPropertiesMenuItem){
			if(cave != null && !cave.isIcon()){
				enterTitleField.setText(cave.getCaveTitle());
				widthField.setValue(cave.getCaveWidth());
				heightField.setValue(cave.getCaveHeight());
				// The combo index comes from the terrain name's digit: "terrain 3" gives 3 - 1 =
				// 2.
				terrainTypesBox.setSelectedIndex(Integer.parseInt(cave.getTerrainType().substring(8)) - 1);
				waterTypesBox.setSelectedItem(cave.getWaterType());
				
				levelPropertiesWindow.setVisible(true);
			}
		}
		else if(c == exitMenuItem){
			exitCavemaker();
		}
		else if(c == undoMenuItem){
			if(cave != null & !cave.isIcon())
				cave.undoChange();
		}
		else if(c == redoMenuItem){
			if(cave != null & !cave.isIcon())
				cave.redoChange();
		}
		else if(c == cutMenuItem){
			if(cave != null && !cave.isIcon()){
				// Cut copies the selection, then clears it with editMap(-1), which also records an
				// undo snapshot. With no selection, copyRegion returns null and nothing changes.
				int[][] ctmp = cave.copyRegion();
				if(ctmp != null){
					clipBoard = ctmp;
					cave.editMap(-1);
					pasteMenuItem.setEnabled(true);
				}
			}
		}
		else if(c == copyMenuItem){
			if(cave != null && !cave.isIcon()){
				int[][] ctmp = cave.copyRegion();
				if(ctmp != null){
					clipBoard = ctmp;
					pasteMenuItem.setEnabled(true);
				}
			}
		}
		else if(c == pasteMenuItem){
			if(cave != null && !cave.isIcon())
				cave.pasteClipboard();
		}
		else if(c == selectAllMenuItem){
			if(cave != null && !cave.isIcon()){
				// Cave tables allow column selection, so selectAll marks every row and every
				// column. A following copy or cut then takes the whole grid.
				cave.caveTilesTable.selectAll();
				cave.caveTilesTable.grabFocus();
			}
		}
		else if(c == closeAllMenuItem){
			// Stops at the first cave whose save prompt is canceled, leaving it and the later
			// caves open.
			for(int i=0; i < openCaves.length; i++){
				((Cave) openCaves[i]).internalFrameClosing(null);
				if(dontExit)
					break;
			}
			dontExit = false;
		}
		else if(c == viewMapAsTextMenuItem){
			if(cave != null && !cave.isIcon()){
				// getText writes straight into mapTextArea. The modal dialog blocks here until it
				// is closed, after which the text is cleared.
				cave.getText();
				viewTextWindow.setVisible(true);
				mapTextArea.setText("");
			}
		}
		else if(c == extraLivesMenuItem){
			// Option toggles copy the check mark into the active cave. They affect later edits
			// only; duplicates already on the map stay.
			cave.multipleLives = extraLivesMenuItem.isSelected();
		}
		else if(c == gemsMenuItem){
			cave.multipleGems = gemsMenuItem.isSelected();
		}
		else if(c == startingPositionsMenuItem){
			cave.multipleStarts = startingPositionsMenuItem.isSelected();		
		}
		else if(c == doorsMenuItem){
			cave.multipleDoors = doorsMenuItem.isSelected();
		}
		else if(c == waterLevelsMenuItem){
			cave.multipleWaters = waterLevelsMenuItem.isSelected();
		}
		else if(c == enemy4MenuItem){
			cave.multipleEnemy4 = enemy4MenuItem.isSelected();
		}
		else if(c == addTerrainBorderMenuItem){
			cave.terrainBorder = addTerrainBorderMenuItem.isSelected();	
		}
		else if(c == addDoorsMenuItem){
			cave.addStart = addDoorsMenuItem.isSelected();
		}
		else if(c == addForSmallMenuItem){
			cave.addForSmall = addForSmallMenuItem.isSelected();
		}
		else if(c == zoomInMenuItem){
			// Zoom In steps up through 0.25, 0.375, 0.5, 0.75 and 1.0, disabling itself on
			// reaching 100%, and Zoom Out mirrors this down to 25%. Exact == tests work because
			// zoom is only ever set to these five literal values.
			zoomOutMenuItem.setEnabled(true);
			
			if(cave.zoom == 0.75){
				cave.setZoom(1.0);
				zoom100MenuItem.setSelected(true);
				zoomInMenuItem.setEnabled(false);
			}
			else if(cave.zoom == 0.5){
				cave.setZoom(0.75);
				zoom75MenuItem.setSelected(true);
			}
			else if(cave.zoom == 0.375){
				cave.setZoom(0.5);
				zoom50MenuItem.setSelected(true);
			}
			else if(cave.zoom == 0.25){
				cave.setZoom(.375);	
				zoom37MenuItem.setSelected(true);
			}
		}
		else if(c == zoomOutMenuItem){
			zoomInMenuItem.setEnabled(true);
			
			if(cave.zoom == 1.0){
				cave.setZoom(0.75);
				zoom75MenuItem.setSelected(true);
			}
			else if(cave.zoom == 0.75){
				cave.setZoom(0.5);
				zoom50MenuItem.setSelected(true);
			}
			else if(cave.zoom == 0.5){
				cave.setZoom(0.375);
				zoom37MenuItem.setSelected(true);
			}
			else if(cave.zoom == 0.375){
				cave.setZoom(.25);	
				zoom25MenuItem.setSelected(true);
				zoomOutMenuItem.setEnabled(false);
			}
		}
		else if(c == zoom100MenuItem){
			cave.setZoom(1.0);
			zoomInMenuItem.setEnabled(false);
			zoomOutMenuItem.setEnabled(true);
		}
		else if(c == zoom75MenuItem){
			cave.setZoom(0.75);
			zoomInMenuItem.setEnabled(true);
			zoomOutMenuItem.setEnabled(true);
		}
		else if(c == zoom50MenuItem){
			cave.setZoom(0.5);
			zoomInMenuItem.setEnabled(true);
			zoomOutMenuItem.setEnabled(true);
		}
		else if(c == zoom37MenuItem){
			cave.setZoom(0.375);
			zoomInMenuItem.setEnabled(true);
			zoomOutMenuItem.setEnabled(true);
		}
		else if(c == zoom25MenuItem){
			cave.setZoom(0.25);
			zoomInMenuItem.setEnabled(true);
			zoomOutMenuItem.setEnabled(false);
		}
		else if(c == textCopyButton){
			// Selecting all the text first makes copy put the whole exported map on the system
			// clipboard.
			mapTextArea.selectAll();
			mapTextArea.copy();
		}
		else if(c == textCloseButton){
			viewTextWindow.setVisible(false);
		}
		else if(c == propertiesOKButton){
			setProperties();
		}
		else if(c == propertiesCancelButton){
			levelPropertiesWindow.setVisible(false);
		}
		else if(c == clearSelectionButton && cave != null && !cave.isIcon()){
			cave.editMap(-1);
		}
	}

	public void windowActivated(WindowEvent a){}
	public void windowClosed(WindowEvent a){}
	/**
	 * The properties dialog also reports here, so only closing the main frame exits.
	 */
	public void windowClosing(WindowEvent a){
		if(a.getSource() == this){
			exitCavemaker();
		}
	}
	public void windowDeactivated(WindowEvent a){}
	public void windowDeiconified(WindowEvent a){}
	public void windowIconified(WindowEvent a){}
	public void windowOpened(WindowEvent a){}

	public void mouseClicked(MouseEvent e){
		// Any even click count counts as a double-click and places the palette's selected row into
		// the first cave's selection. An iconified first cave is left alone.
		if(e.getClickCount() % 2 == 0){
			JInternalFrame[] openCaves = cavesPane.getAllFrames();
			if(openCaves.length > 0 && !openCaves[0].isIcon())
						((Cave) openCaves[0]).editMap(tileSelectTable.getSelectedRow());
		}
	}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
	public void mousePressed(MouseEvent e){}
	public void mouseReleased(MouseEvent e){}

	public void keyPressed(KeyEvent e){}
	public void keyReleased(KeyEvent e){
		handleKeyReleasedEvent(e);
	}
	public void keyTyped(KeyEvent e){}
	
	//Alt shortcuts place the matching tile on the current selection
	private void handleKeyReleasedEvent(KeyEvent e){
		// Shared by the palette, the dialog fields and every cave table; only events from the
		// palette or the first cave's table act. Delete or Backspace with no modifier clears the
		// selection, and Insert, with or without Shift, places the palette's selected tile. Alt or
		// Alt+Shift with a key places a tile, mostly the one whose ALL_CHARS character the key
		// shows, such as Alt+B for code 1.
		Cave cave = null;
		JInternalFrame[] openCaves = cavesPane.getAllFrames();
		Object c = e.getSource();
		int code = e.getKeyCode();
		// getModifiers returns the old-style masks, so comparing with ALT_MASK and ALT_MASK +
		// SHIFT_MASK means exactly those keys are held. An extra modifier such as Ctrl makes no
		// branch match.
		int mod  = e.getModifiers();
		int alt = KeyEvent.ALT_MASK;
		int shift = KeyEvent.SHIFT_MASK;
		
		if(openCaves.length <= 0)
			return;
		
		cave = (Cave)openCaves[0];
		
		// Key events from the properties dialog, or from a cave that is not first in getAllFrames,
		// are ignored.
		if(!(c == tileSelectTable || c == cave.caveTilesTable))
			return;
		
		if((code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE) && mod == 0){
			if(!cave.isIcon())
				cave.editMap(-1);
		}
		else if(code == KeyEvent.VK_INSERT && (mod == 0 || mod == shift)){
			// getMinSelectionIndex is -1 when the palette has no selection, and editMap(-1) then
			// clears the cave selection.
			cave.editMap(tileSelectTable.getSelectionModel().getMinSelectionIndex());
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_X){
			cave.editMap(0);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_B){
			cave.editMap(1);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_K){
			cave.editMap(2);
		}
		else if((mod == alt + shift && code == KeyEvent.VK_6)
						|| (mod == alt && code == KeyEvent.VK_CIRCUMFLEX)){
			cave.editMap(3);
		}
		else if((mod == alt + shift && code == KeyEvent.VK_COMMA)
						|| (mod == alt && code == KeyEvent.VK_LESS)){
			cave.editMap(4);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_V){
			cave.editMap(5);
		}
		else if((mod == alt + shift && code == KeyEvent.VK_PERIOD)
						|| (mod == alt && code == KeyEvent.VK_GREATER)){
			cave.editMap(6);
		}
		else if(mod == alt && (code == KeyEvent.VK_SLASH || code == KeyEvent.VK_DIVIDE)){
			cave.editMap(7);
		}
		else if(mod == alt + shift && code == KeyEvent.VK_BACK_SLASH){
			cave.editMap(8);
		}
		else if(mod == alt && code == KeyEvent.VK_OPEN_BRACKET){
			cave.editMap(9);
		}
		else if(mod == alt && code == KeyEvent.VK_EQUALS){
			cave.editMap(10);
		}
		else if(mod == alt && code == KeyEvent.VK_CLOSE_BRACKET){
			cave.editMap(11);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_L){
			cave.editMap(12);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_G){
			cave.editMap(13);
		}		
		else if((mod == alt + shift && code == KeyEvent.VK_1)
						|| (mod == alt && code == KeyEvent.VK_EXCLAMATION_MARK)){
			cave.editMap(14);
		}
		else if((mod == alt + shift && code == KeyEvent.VK_2)
						|| (mod == alt && code == KeyEvent.VK_AT)){
			cave.editMap(15);
		}
		else if((mod == alt + shift && code == KeyEvent.VK_EQUALS)
						|| (mod == alt && (code == KeyEvent.VK_PLUS
						|| code == KeyEvent.VK_ADD))){
			cave.editMap(16);
		}
		else if((mod == alt + shift && code == KeyEvent.VK_QUOTE)
						|| (mod == alt && code == KeyEvent.VK_QUOTEDBL)){
			cave.editMap(17);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_O){
			cave.editMap(18);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_W){
			cave.editMap(19);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_M){
			cave.editMap(20);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_Z){
			cave.editMap(21);
		}
		else if((mod == alt + shift && code == KeyEvent.VK_3)
						|| (mod == alt && code == KeyEvent.VK_NUMBER_SIGN)){
			cave.editMap(22);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_D){
			cave.editMap(23);
		}
		else if(mod == alt && (code == KeyEvent.VK_1 || code == KeyEvent.VK_NUMPAD1)){
			cave.editMap(24);
		}
		else if(mod == alt && (code == KeyEvent.VK_2 || code == KeyEvent.VK_NUMPAD2)){
			cave.editMap(25);
		}
		else if(mod == alt && (code == KeyEvent.VK_3 || code == KeyEvent.VK_NUMPAD3)){
			cave.editMap(26);
		}
		else if(mod == alt && (code == KeyEvent.VK_4 || code == KeyEvent.VK_NUMPAD4)){
			cave.editMap(27);
		}
		else if(mod == alt && (code == KeyEvent.VK_5 || code == KeyEvent.VK_NUMPAD5)){
			cave.editMap(28);
		}
		else if(mod == alt && (code == KeyEvent.VK_PERIOD || code == KeyEvent.VK_DECIMAL)){
			cave.editMap(29);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_T){
			cave.editMap(30);
		}
		else if((mod == alt + shift && code == KeyEvent.VK_BACK_QUOTE)
						|| (mod == alt && code == KeyEvent.VK_DEAD_TILDE)){
			cave.editMap(31);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_N){
			cave.editMap(32);
		}
		else if((mod == alt + shift && code == KeyEvent.VK_9)
						|| (mod == alt && code == KeyEvent.VK_LEFT_PARENTHESIS)){
			cave.editMap(33);
		}
		else if((mod == alt + shift || mod == alt)
						&& code == KeyEvent.VK_U){
			cave.editMap(34);
		}
		else if((mod == alt + shift && code == KeyEvent.VK_0)
						|| (mod == alt && code == KeyEvent.VK_RIGHT_PARENTHESIS)){
			cave.editMap(35);
		}
		else if((mod == alt + shift || mod == alt)
						&& (code == KeyEvent.VK_A || code == KeyEvent.VK_C || code == KeyEvent.VK_F || code == KeyEvent.VK_S)){
			cave.editMap(36);
		}
		else if((mod == alt && (code == KeyEvent.VK_6 || code == KeyEvent.VK_7 || code == KeyEvent.VK_8 || code == KeyEvent.VK_9 || code == KeyEvent.VK_0)) ||
		        (mod == alt && (code == KeyEvent.VK_NUMPAD6 || code == KeyEvent.VK_NUMPAD7 || code == KeyEvent.VK_NUMPAD8 || code == KeyEvent.VK_NUMPAD9 || code == KeyEvent.VK_NUMPAD0))){
			cave.editMap(37);
			}
	}

	/**
	 * The system look and feel is set before any Swing component exists. Afterwards, the first
	 * reopened cave is selected so the menus apply to it; with no caves, the index error is
	 * ignored.
	 */
	public static void main(String[] args){
		try{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e){}
		
		Cavemaker cavemaker = new Cavemaker();
		cavemaker.setVisible(true);
		try{
			cavemaker.cavesPane.getAllFrames()[0].setSelected(true);
		}
		catch(Exception ex){}
	}

	/**
	 * One editable cave in its own internal frame. caveTiles is the authoritative map,
	 * caveTilesTable displays it, undos holds full snapshots, and images and transImages are this
	 * cave's icons scaled to its zoom. Every edit path updates both the array and the table, then
	 * calls makeUndoable and modify.
	 */
	private class Cave extends JInternalFrame //where cave properties are saved
	implements ActionListener, InternalFrameListener, KeyListener{

		//Circumstantial cave variables
		private final static int X_OFFSET = 30,
		                         Y_OFFSET = 15,
										 FRAME_HEIGHT = 300,
										 FRAME_WIDTH = 600;


		//variables for cave properties
		private final static int DEFAULT_WIDTH = 40,
	                            DEFAULT_HEIGHT = 40,
										 MAX_TITLE_LENGTH = 20;
		/**
		 * Written as the title line when the title is empty; read back, setCaveTitle shows it as
		 * "Untitled".
		 */
		private final static String NO_TITLE = "'";
		/**
		 * Row-major grid indexed [row][column], holding -1 for empty, 1 to 37 for named tiles and
		 * 38 to 41 for terrain. Code 0 is turned into the current terrain code by editMap,
		 * pasteClipboard, setDimensions and the undo methods before being stored.
		 */
		private int[][] caveTiles = new int[DEFAULT_HEIGHT][DEFAULT_WIDTH];
		private String caveTitle = "";
		private String terrainType = TERRAIN_1,
						     waterType = WATER_CLEAR,
						     backgroundType = BACKGROUND_1;
		private int caveWidth = DEFAULT_WIDTH;
		private int caveHeight = DEFAULT_HEIGHT;
		/**
		 * Deep copies of caveTiles. undoPointer indexes the snapshot that matches the current map,
		 * and entries after it are redo steps until the next edit cuts them off.
		 */
		private Vector<int[][]> undos = new Vector<int[][]>(22);
		private int undoPointer = -1;
		private JMenuItem windowMenuItem = null;
		private String filePath = "";
		/**
		 * isModified drives the save prompt on close, and isSaved means filePath names a written
		 * or opened file. isUndoable and isRedoable let enableButtons restore the Edit menu when
		 * this cave is reactivated.
		 */
		private boolean isModified = true,
								  isSaved = false,
										isUndoable = false,
										isRedoable = false;

		//variables for options
		private boolean multipleLives = true,
                        multipleGems = true,
			                     multipleStarts = false,
                        multipleDoors = false,
			                     multipleWaters = false,
                        multipleEnemy4 = false,
			                     terrainBorder = true,
			                     addStart = true,
										addForSmall = true;
		/**
		 * Current scale factor. Only 1.0, 0.75, 0.5, 0.375 and 0.25 are ever stored, which the ==
		 * tests in the zoom code rely on.
		 */
		private double zoom = 1.0;

		//variables for table of tile images
		private JCaveTable caveTilesTable = null;
		private JScrollPane caveTileScroller = null;

		/**
		 * Per-cave arrays laid out like the shared ones but holding scaled copies, so caves at
		 * different zoom levels keep separate icons.
		 */
		private ImageIcon[] images = new ImageIcon[originalImages.length];
		private ImageIcon[] transImages = new ImageIcon[originalTransImages.length];

		//constructor for a new pirate cave
		private Cave () {
			// Builds an empty, untitled 40x40 cave and leaves closing to internalFrameClosing. It
			// makes the table and a first undo snapshot, scales the icons to 32x32 and adds a
			// Window menu item. The other constructors call this first, so on failure they must
			// remove that menu item again.
			super("Untitled", true, true, true, true);
			setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
			addInternalFrameListener(this);
			setFrameIcon(hatpcIconIcon);
			setSize(FRAME_WIDTH,FRAME_HEIGHT);
			setLayout(new BorderLayout());

			isModified = false;
			isSaved = false;
			isUndoable = false;

			makeNewTable();
			makeUndoable();

			// zoom already equals 1.0 here, so setZoom returns at once. That matters because
			// images is still empty and the rest of setZoom would call getImage on its null slots.
			setZoom(1.0);

			for(int i=0; i < images.length; i++){
				images[i] =	new ImageIcon(originalImages[i].getImage().getScaledInstance
					(IMAGE_WIDTH, IMAGE_HEIGHT, Image.SCALE_SMOOTH));
				transImages[i] = new ImageIcon(originalTransImages[i].getImage().getScaledInstance
					(IMAGE_WIDTH, IMAGE_HEIGHT, Image.SCALE_SMOOTH));
			}

			windowMenuItem = new JMenuItem(getTitle());
			windowMenuItem.addActionListener(this);
			windowMenu.add(windowMenuItem);

			// Enables the menus for this cave before it joins the desktop, so Save All and Close
			// All depend only on frames already present.
			enableButtons(this);
		}

		/**
		 * Opens a cave from a text file. It refuses a path already open in another frame and
		 * selects that frame instead, and it requires a .txt name. On any failure it removes its
		 * menu item, resets the menus and rethrows with the path in the message.
		 */
		private Cave (String aFilePath) throws Exception {
			this();

			for(int i=0; i < cavesPane.getAllFrames().length; i++)
				if(((Cave) cavesPane.getAllFrames()[i]).filePath.equals(aFilePath)
							&& cavesPane.getAllFrames()[i] != this){
					Cave alreadyOpen = (Cave) cavesPane.getAllFrames()[i];
					windowMenu.remove(windowMenuItem);
					disableButtons();

					try{
						alreadyOpen.setSelected(true);
						enableButtons(alreadyOpen);
					}
					catch(Exception ex){}

					// By this point the duplicate's menu item is gone and the original frame is
					// selected, so the caller's error dialog is all that remains to show.
					throw new Exception(aFilePath + " (Selected file already in use)");
				}

			Scanner fileReader = null;
			try{
				fileReader = new Scanner(new File(aFilePath));

				// The suffix is checked after the Scanner opens, so a nonexistent file reports its
				// open error rather than the suffix error.
				if(!aFilePath.endsWith(".txt"))
					throw new Exception("(Not valid pirate cave file)");

				readText(fileReader);

				filePath = aFilePath;
				isSaved = true;
				isModified = false;
			}
			catch(Exception ex){
				windowMenu.remove(windowMenuItem);
				disableButtons();

				throw new Exception(aFilePath + " " + ex.getMessage());
			}

			finally{
				// fileReader stays null when the Scanner could not be built; the resulting
				// exception from close is swallowed here.
				try{
					fileReader.close();
				}
				catch(Exception ex){}
			}
		}

		/**
		 * Loads a cave from a URL. The result is marked modified and unsaved, so closing asks to
		 * save and Save asks for a path.
		 */
		private Cave (String caveURL, boolean isGallery) throws Exception {
			this();

			Scanner URLReader = null;

			try{
				//create the stream to read from the URL
				try{
					URLReader = new Scanner(new URL(caveURL).openStream());
				}
				catch(Exception ex){
					throw new Exception("(Could Not Connect)");
				}

				//gallery text escapes characters with backslashes; strip them
				if(isGallery){
					String text = "";
					String newText = "";
					int index = 0;

					while(URLReader.hasNextLine())
						text += URLReader.nextLine() + "\n";

					// Removes each backslash and keeps the next character literally, working left
					// to right. Example: it\'s becomes it's, and a\\b becomes a\b, because the
					// second backslash of a pair is kept as the escaped character.
					while( (index = text.indexOf('\\')) >= 0 ){
						newText += text.substring(0, index) + text.charAt(index + 1);
						if(index < text.length() - 2)
							text = text.substring(index + 2);
						else
							text = "";
					}

					newText += text;
					URLReader = new Scanner(newText);
				}

				readText(URLReader);

				isSaved = false;
				isModified = true;
			}
			catch(Exception ex){
				windowMenu.remove(windowMenuItem);
				disableButtons();

				throw new Exception(caveURL + " " + ex.getMessage());
			}
			finally{
				try{
					URLReader.close();
				}
				catch(Exception ex){}
			}
		}

		/**
		 * Parses the cave format: title line, terrain line, background line, water line, then map
		 * rows. Type lines may carry extra text after the name and a space. The first row fixes
		 * the width, later rows of another length are skipped, and the height is the number of
		 * rows kept.
		 */
		private void readText(Scanner reader) throws Exception{
			Vector<String> loadedText = new Vector<String>(40);
			boolean continueLoad = false;

			//read the title
			if(reader.hasNextLine())
				setCaveTitle(reader.nextLine());
			else
				throw new Exception("(Invalid title)");

			//read the terrain type
			if(reader.hasNextLine()){
				String terrain = reader.nextLine();
				boolean validTerrain = false;
				
				for(int i=0; i < validTerrainTypes.size(); i++)
					if(terrain.equals(validTerrainTypes.elementAt(i))
							|| terrain.startsWith(validTerrainTypes.elementAt(i) + " ")){
						validTerrain = true;
						terrain = validTerrainTypes.elementAt(i);
					}
					
				if(validTerrain)
					setTerrainType(terrain);
				else
					throw new Exception("(Invalid terrain type)");
			}
			else
				throw new Exception("(Invalid terrain type)");

			//read the background type
			if(reader.hasNextLine()){
				String background = reader.nextLine();
				// The background line is checked but not stored. If it is absent, the water check
				// below fails instead.
				if(background.equals(BACKGROUND_1) || background.startsWith(BACKGROUND_1 + " ")){
					
				}
				else
					throw new Exception("(Invalid background type)");
			}

			//read the water type
			if(reader.hasNextLine()){
				String water = reader.nextLine();
				boolean validWater = false;
				
				for(int i=0; i < validWaterTypes.size(); i++)
					if(water.equals(validWaterTypes.elementAt(i))
							|| water.startsWith(validWaterTypes.elementAt(i) + " ")){
						validWater = true;
						water = validWaterTypes.elementAt(i);
					}
					
				if(validWater)
					setWaterType(water);
				else
					throw new Exception("(Invalid water type)");
			}
			else
				throw new Exception("(Invalid water type)");

			//read cave text and determine cave dimensions
			if(reader.hasNextLine()){
				loadedText.add(reader.nextLine());
				caveWidth = loadedText.elementAt(0).length();
			}
			else
				throw new Exception("(Invalid cave text)");

			while(reader.hasNextLine()){
				String line = reader.nextLine();
				if(line.length() != caveWidth){
					continue;
				}
				loadedText.add(line);

				// Once the rows exceed MAX_NUMBER_OF_TILES the user is asked once, and declining
				// aborts the load. Example: at width 100 the prompt appears at row 81, when 8100
				// tiles exceed 8000.
				if(caveWidth * loadedText.size() > MAX_NUMBER_OF_TILES && !continueLoad){
					int choice = JOptionPane.showConfirmDialog(this, "Cave dimensions are too big (max: " + MAX_NUMBER_OF_TILES + " tiles)."
						+"\nSlow performance or an Out of Memory Error may result if especially large dimensions are used."
						+"\nContinue Anyway?", "Continue?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if(choice != JOptionPane.YES_OPTION)
						throw new Exception("(Load was canceled)");
					
					continueLoad = true;
				}
			}

			caveHeight = loadedText.size();

			// A first map line of length 0 gives width 0 and is rejected here.
			if(caveWidth == 0 || caveHeight == 0)
				throw new Exception("(Invalid cave text)");

			// The old table is replaced with one sized to the loaded dimensions. makeNewTable also
			// resets caveTiles to all -1 before parsing fills it.
			remove(caveTileScroller);
			makeNewTable();
			caveTiles = new int[caveHeight][caveWidth];
	
			//parse the cave text and enter it into the 2d-int array which maps the cave and into the gui representation
			for(int i=0; i < caveTiles.length; i++){
				String caveLine = loadedText.elementAt(i);
	
				for(int j=0; j < caveTiles[i].length; j++){
					String caveTile = "" +  caveLine.charAt(j);
					// Character to code: a space is empty and x or X is the current terrain.
					// Digits 6 to 9 and 0 become 37, anything else is its lowercase position in
					// ALL_CHARS, and an unknown character becomes 36. So 'D' and 'd' both load as
					// 23, and with "terrain 2" an 'x' loads as 38 + 2 - 1 = 39.
					if(caveTile.equals(" "))
						caveTiles[i][j] = -1;
					else if(caveTile.toLowerCase().equals("x"))
						caveTiles[i][j] = tileNames.length + Integer.parseInt(terrainType.substring(8)) - 1;
					else if(caveTile.equals("6") || caveTile.equals("7") ||
					        caveTile.equals("8") || caveTile.equals("9") ||
					        caveTile.equals("0"))
						caveTiles[i][j] = 37;
					else{
						caveTiles[i][j] = ALL_CHARS.indexOf(caveTile.toLowerCase());
						if(caveTiles[i][j] == -1)
							caveTiles[i][j] = 36;
					}
	
					if(caveTiles[i][j] != -1)
						caveTilesTable.setValueAt(caveTiles[i][j], i, j);
					else
						caveTilesTable.setValueAt(null, i, j);	
				}
			}

			// Loading starts a fresh history whose first snapshot is the loaded map, so undo can't
			// go back to the blank grid the constructor built.
			undos = new Vector<int[][]>(22);
			undoPointer = -1;
			makeUndoable();
		}

		/**
		 * Returns the selected rectangle as a new row-major array from the lowest to the highest
		 * selected row and column. Null cells become -1, and the method returns null when either
		 * axis has no selection. Example: rows 2-3 and columns 5-7 give a 2x3 array starting at
		 * table cell (2, 5).
		 */
		private int[][] copyRegion(){
			if(caveTilesTable.getSelectionModel().getMinSelectionIndex() == -1 ||
			   caveTilesTable.getSelectionModel().getMaxSelectionIndex() == -1 ||
			   caveTilesTable.getColumnModel().getSelectionModel().getMinSelectionIndex() == -1 ||
			   caveTilesTable.getColumnModel().getSelectionModel().getMaxSelectionIndex() == -1)
				return null;
				
			int[][] copiedRegion = new int[caveTilesTable.getSelectionModel().getMaxSelectionIndex() 
					- caveTilesTable.getSelectionModel().getMinSelectionIndex() + 1][];
			for(int i=0; i < copiedRegion.length; i++){
				copiedRegion[i] = new int[caveTilesTable.getColumnModel().getSelectionModel().getMaxSelectionIndex() -
				                          caveTilesTable.getColumnModel().getSelectionModel().getMinSelectionIndex() + 1];
			
				for(int j=0; j < copiedRegion[i].length; j++){	
					Integer val = (Integer) caveTilesTable.getValueAt(i + (caveTilesTable.getSelectionModel().getMinSelectionIndex()),
					                                                  j + (caveTilesTable.getColumnModel().getSelectionModel().getMinSelectionIndex()));
					if(val == null)
						copiedRegion[i][j] = -1;
					else
						copiedRegion[i][j] = val;
				}
			}
			
			return copiedRegion;
		}

		/**
		 * Fills the selected rectangle with one code: -1 clears, 0 becomes the current terrain
		 * code, and others are stored as given. For codes 12, 13, 22, 23, 27 and 31 with their
		 * multiple option off, every existing copy is cleared first and only the top-left cell is
		 * filled. Each call records one undo snapshot.
		 */
		private void editMap(int replacement){
			int rowMin = caveTilesTable.getSelectionModel().getMinSelectionIndex();
			int rowMax = caveTilesTable.getSelectionModel().getMaxSelectionIndex();
			int colMin = caveTilesTable.getColumnModel().getSelectionModel().getMinSelectionIndex();
			int colMax = caveTilesTable.getColumnModel().getSelectionModel().getMaxSelectionIndex();
			
			if(rowMin == -1 || rowMax == -1 || colMin == -1 || colMax == -1)
				return;

			if((replacement == 12 && !multipleLives)
			|| (replacement == 13 && !multipleGems)
			|| (replacement == 22 && !multipleStarts)
			|| (replacement == 23 && !multipleDoors)
			|| (replacement == 27 && !multipleEnemy4)
			|| (replacement == 31 && !multipleWaters))
				for(int i=0; i < caveTilesTable.getRowCount(); i++)
					for(int j=0; j < caveTilesTable.getColumnCount(); j++)
						if(caveTiles[i][j] == replacement){
							caveTiles[i][j] = -1;
							caveTilesTable.setValueAt(null, i, j);
						}

			for(int i=rowMin; i < rowMax + 1; i++){
				for(int j=colMin; j < colMax + 1; j++){
					// replacement is converted inside the loop but changes only on the first pass,
					// after which it holds the terrain code. The single-instance tests below then
					// never match it.
					if(replacement == 0)
						replacement = tileNames.length + Integer.parseInt(terrainType.substring(8)) - 1;

					caveTiles[i][j] = replacement;
					if(replacement >= 0)
						caveTilesTable.setValueAt(replacement, i, j);
					else
						caveTilesTable.setValueAt(null, i, j);		

					// Breaks out of both loops after the first cell, so a single-instance tile
					// appears only at the selection's top-left corner.
					if((replacement == 12 && !multipleLives)
					|| (replacement == 13 && !multipleGems)
					|| (replacement == 22 && !multipleStarts)
					|| (replacement == 23 && !multipleDoors)
					|| (replacement == 27 && !multipleEnemy4)
					|| (replacement == 31 && !multipleWaters))
						break;
				}

				if((replacement == 12 && !multipleLives)
					|| (replacement == 13 && !multipleGems)
					|| (replacement == 22 && !multipleStarts)
					|| (replacement == 23 && !multipleDoors)
					|| (replacement == 27 && !multipleEnemy4)
					|| (replacement == 31 && !multipleWaters))
					break;
			}

			// Focus returns to the cave table so its key shortcuts work after a palette click, and
			// its lead cell can supply the border.
			caveTilesTable.grabFocus();
			makeUndoable();	
			modify();
		}

		private String getBackgroundType(){
			return backgroundType;
		}

		private int getCaveHeight(){
			return caveHeight;
		}
		
		private String getCaveTitle(){
			return caveTitle;
		}
		
		private int getCaveWidth(){
			return caveWidth;
		}
		
		private String getTerrainType(){
			return terrainType;
		}

		/**
		 * Writes the map into mapTextArea in the same format as saveCave, with optional extras.
		 * These are a terrain border ring, 16 filler rows for small maps, and a start and a door
		 * appended when the map lacks them. As in saveCave, the first door is D, later doors are
		 * d, and every terrain code is x.
		 */
		private void getText(){
			boolean doorIsFound = false;
			boolean startIsFound = false;
			int textWidth = caveWidth;
			int addTextWidth = 16;
			
			mapTextArea.setText("");

			// An empty title is written as NO_TITLE, so the title line is never blank.
			if(!caveTitle.equals(""))
				mapTextArea.append(caveTitle + "\r\n");
			else
				mapTextArea.append(caveTitle + NO_TITLE + "\r\n");

			mapTextArea.append(terrainType + "\r\n" + BACKGROUND_1 + "\r\n" + waterType + "\r\n");

			// The border adds a row of caveWidth + 2 x characters above and below the map and an x
			// at each end of every row. textWidth records that wider width for the later checks.
			if(terrainBorder){
				textWidth = caveWidth + 2;
				for(int i=0; i < caveWidth + 2; i++)
					mapTextArea.append("x");
				
				mapTextArea.append("\r\n");
			}
			
			for(int i=0; i < caveHeight; i++){
				if(terrainBorder)
					mapTextArea.append("x");
				for(int j=0; j < caveWidth; j++){
					if(caveTiles[i][j] == -1)
						mapTextArea.append(" ");
					else if(caveTiles[i][j] == 0 || caveTiles[i][j] >= tileNames.length)
						mapTextArea.append("x");
					else if(caveTiles[i][j] == 22){
						startIsFound = true;
						mapTextArea.append("#");
					}
					else if(caveTiles[i][j] == 23)
						if(doorIsFound){
							mapTextArea.append("d");
						}
						else{
							mapTextArea.append("D");
							doorIsFound = true;
						}
					else
						mapTextArea.append(ALL_CHARS.charAt(caveTiles[i][j])+"");
				}

				if(terrainBorder)
					mapTextArea.append("x");

				if(i != caveHeight - 1)
					mapTextArea.append("\r\n");
			}

			if(terrainBorder){
				mapTextArea.append("\r\n");
				for(int i=0; i < caveWidth + 2; i++)
					mapTextArea.append("x");
			}

			// Example: a 10x10 cave with a border has textWidth 12, and 12 * (10 + 2) = 144 < 300,
			// so 16 rows of 16 x characters follow. If textWidth were exactly 16, the filler rows
			// would be 17 wide. The + 2 rows are counted even without the border.
			if(addForSmall && textWidth * (caveHeight + 2) < 300){
				if(addTextWidth == textWidth)
					addTextWidth++;
				for(int i=0; i < 16; i++){
					mapTextArea.append("\r\n");
					for(int j=0; j < addTextWidth; j++)
						mapTextArea.append("x");
				}
			}

			// Missing markers are added on a new line. With neither marker, the tail is a line
			// holding #D; with only the start missing, a line holding #; with only the door
			// missing, a line holding D. Maps narrower than 3 characters also get xx after the
			// marker.
			if(addStart){
				if(!startIsFound)
					mapTextArea.append("\r\n#");
				if(!doorIsFound){	
					if(startIsFound)
						mapTextArea.append("\r\n");

					mapTextArea.append("D");
				}
				if((!startIsFound || !doorIsFound) && textWidth < 3)
					mapTextArea.append("xx");
			}
		}

		private String getWaterType(){
			return waterType;
		}

		
		/**
		 * Creates a fresh table and scroll pane for the current caveWidth and caveHeight and
		 * resets caveTiles to all -1. Callers must remove the old caveTileScroller first and
		 * refill both the array and the table afterwards. Cells are fixed at the scaled image size
		 * plus one pixel, for example 25 pixels at 0.75 zoom.
		 */
		private void makeNewTable(){
			caveTilesTable = new JCaveTable( new IconTableModel(), this );
			((IconTableModel) caveTilesTable.getModel()).setRowCount(caveHeight);
			((IconTableModel) caveTilesTable.getModel()).setColumnCount(caveWidth);
			caveTilesTable.setDefaultRenderer(Icon.class, new IconRenderer());
			// Column selection plus single-interval mode gives rectangular selections, which
			// copyRegion, editMap and pasteClipboard read as lowest-to-highest row and column
			// ranges.
			caveTilesTable.setColumnSelectionAllowed(true);
			caveTilesTable.setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
			caveTilesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			// As in the palette, these strokes are bound to "none" so the table's own actions
			// don't run for them. Tab and Shift+Tab are included here so they don't move the cell
			// selection.
			caveTilesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
					(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK), "none");
			caveTilesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
					(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK), "none");
			caveTilesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
					(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK), "none");
			caveTilesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
					(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK), "none");
			caveTilesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
					(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
			caveTilesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
					(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), "none");
			caveTilesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
					(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "none");
			caveTilesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
					(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), "none");
			caveTilesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put
					(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK), "none");
			caveTilesTable.addKeyListener(this);
			caveTilesTable.setTableHeader(null);
			caveTilesTable.setRowHeight((int)(IMAGE_HEIGHT * zoom) + 1);
	
			for(int i=0; i < caveTilesTable.getColumnCount(); i++){
				caveTilesTable.getColumnModel().getColumn(i).setMinWidth((int)(IMAGE_WIDTH * zoom) + 1);
				caveTilesTable.getColumnModel().getColumn(i).setMaxWidth((int)(IMAGE_WIDTH * zoom) + 1);
			}
	
			caveTileScroller = new JScrollPane( caveTilesTable,
			                                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					                                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
			add(caveTileScroller);
	
			caveTiles = new int[caveHeight][caveWidth];
			
			for(int i=0; i < caveHeight; i++)
				for(int j=0; j < caveWidth; j++)
					caveTiles[i][j] = -1;
			
			caveTilesTable.grabFocus();
			// Selecting cell (0, 0) gives every new table a selection, so edits work right after
			// opening or resizing.
			caveTilesTable.getSelectionModel().setSelectionInterval(0, 0);
			caveTilesTable.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
		}

		/**
		 * Pastes clipBoard with its top-left at the selection's top-left, drops cells that fall
		 * outside the cave, then selects the pasted area. Cells are placed bottom-right to
		 * top-left, and each single-instance tile first clears all earlier copies. With that
		 * option off, the top-left-most copy from the clipboard is the one that remains.
		 */
		private void pasteClipboard(){
			if(caveTilesTable.getSelectionModel().getMinSelectionIndex() == -1 ||
			   caveTilesTable.getSelectionModel().getMaxSelectionIndex() == -1 ||
			   caveTilesTable.getColumnModel().getSelectionModel().getMinSelectionIndex() == -1 ||
			   caveTilesTable.getColumnModel().getSelectionModel().getMaxSelectionIndex() == -1)
				return;
				
			int pasteStartY = caveTilesTable.getSelectionModel().getMinSelectionIndex();
			int pasteStartX = caveTilesTable.getColumnModel().getSelectionModel().getMinSelectionIndex();
			// Example: a 3x4 clipboard pasted at row 38, column 10 of a 40x40 cave writes rows
			// 38-39 only. The selection set afterwards covers rows 38 to min(41, 40) - 1 = 39.
			for(int i=clipBoard.length - 1; i >= 0; i--)
				for(int j=clipBoard[i].length - 1; j >= 0; j--)
					if(pasteStartY + i + 1 <= caveHeight && pasteStartX + j + 1 <= caveWidth){
							if((clipBoard[i][j] == 12 && !multipleLives)
							|| (clipBoard[i][j] == 13 && !multipleGems)
							|| (clipBoard[i][j] == 22 && !multipleStarts)
							|| (clipBoard[i][j] == 23 && !multipleDoors)
							|| (clipBoard[i][j] == 27 && !multipleEnemy4)
							|| (clipBoard[i][j] == 31 && !multipleWaters))
								for(int k=0; k < caveTilesTable.getRowCount(); k++)
									for(int l=0; l < caveTilesTable.getColumnCount(); l++)
										if(caveTiles[k][l] == clipBoard[i][j]){
											caveTiles[k][l] = -1;
											caveTilesTable.setValueAt(null, k, l);
										}

						caveTiles[pasteStartY + i][pasteStartX + j] = clipBoard[i][j];
						if(clipBoard[i][j] == -1)
							caveTilesTable.setValueAt(null, pasteStartY + i, pasteStartX + j);
						else if(clipBoard[i][j] < tileNames.length && clipBoard[i][j] != 0)
							caveTilesTable.setValueAt(clipBoard[i][j], pasteStartY + i, pasteStartX + j);
						else{
							// Terrain codes from the clipboard, including those copied from a cave
							// with another terrain, become this cave's terrain: tileNames.length
							// plus the position of terrainType. For "terrain 2" that gives 38 + 1
							// = 39.
							caveTilesTable.setValueAt(tileNames.length + validTerrainTypes.indexOf(terrainType), pasteStartY + i, pasteStartX + j);
							caveTiles[pasteStartY + i][pasteStartX + j] = tileNames.length + validTerrainTypes.indexOf(terrainType); 
						}
					}
			
			caveTilesTable.getSelectionModel().setSelectionInterval(pasteStartY,
			                                                        Math.min(pasteStartY + clipBoard.length, caveHeight) - 1);
			caveTilesTable.getColumnModel().getSelectionModel().setSelectionInterval(pasteStartX,
			                                                                         Math.min(pasteStartX + clipBoard[0].length, caveWidth) - 1);
			makeUndoable();	
			modify();
		}

		/**
		 * Accepts only names in validBackgroundTypes but marks the cave modified in either case.
		 */
		private void setBackgroundType(String aBackgroundType){
			if(validBackgroundTypes.contains(aBackgroundType))
				backgroundType = aBackgroundType;
			modify();
		}

		/**
		 * Stores the title cut to 20 characters and updates the frame and Window menu labels,
		 * showing Untitled for an empty title or NO_TITLE. Setting the same title again returns
		 * without marking the cave modified.
		 */
		private void setCaveTitle(String aTitle){
			if(aTitle.equals(caveTitle))
				return;

			if(aTitle.length() > MAX_TITLE_LENGTH)
				caveTitle = aTitle.substring(0, MAX_TITLE_LENGTH);
			else
				caveTitle = aTitle;
			if(caveTitle.length() > 0 && !caveTitle.equals(NO_TITLE)){
				setTitle(caveTitle);
				windowMenuItem.setText(caveTitle);
			}
			else{
				setTitle("Untitled");
				windowMenuItem.setText("Untitled");
			}
			
			modify();
		}

		/**
		 * Resizes while keeping the overlapping top-left block. Cells outside the old grid start
		 * empty, and cells beyond the new size are dropped. Example: going from 40x40 to width 30
		 * and height 50 keeps columns 0-29 of rows 0-39 and leaves rows 40-49 empty.
		 */
		private void setDimensions(int aWidth, int aHeight) {
			if(aWidth == caveWidth && aHeight == caveHeight)
				return;

			// Scroll position and anchor are read before the old scroll pane is removed, because
			// makeNewTable replaces both the table and its pane. The anchor is then clamped into
			// the new grid.
			Point scroll = caveTileScroller.getViewport().getViewPosition();
			int anchorY = caveTilesTable.getSelectionModel().getAnchorSelectionIndex();
			int anchorX = caveTilesTable.getColumnModel().getSelectionModel().getAnchorSelectionIndex();
			remove(caveTileScroller);
			int[][] previousGrid = caveTiles;
			caveWidth = aWidth;
			caveHeight = aHeight;
			makeNewTable();
			if(anchorY >= caveHeight)
				anchorY = caveHeight - 1;
			if(anchorX >= caveWidth)
				anchorX = caveWidth - 1;
			caveTilesTable.getSelectionModel().setSelectionInterval(anchorY, anchorY);
			caveTilesTable.getColumnModel().getSelectionModel().setSelectionInterval(anchorX, anchorX);
			caveTileScroller.getViewport().setViewPosition(scroll);

			for(int i=0; i < caveTiles.length; i++)
				for(int j=0; j < caveTiles[i].length; j++)
					if(!(i >= previousGrid.length || j >= previousGrid[i].length)){
						caveTiles[i][j] = previousGrid[i][j];
						
						if(previousGrid[i][j] == -1)
							caveTilesTable.setValueAt(null, i, j);
						else if(previousGrid[i][j] < tileNames.length && previousGrid[i][j] != 0)
							caveTilesTable.setValueAt(previousGrid[i][j], i, j);
						else{
							caveTilesTable.setValueAt(tileNames.length + validTerrainTypes.indexOf(terrainType), i, j);
							caveTiles[i][j] = tileNames.length + validTerrainTypes.indexOf(terrainType); 
						}
					}

			makeUndoable();
			modify();
		}

		/**
		 * Switches to a valid terrain name. Every terrain cell, meaning code 0 or 38 and up,
		 * becomes 38 + number - 1, and slot 0 of this cave's arrays and of the shared arrays is
		 * pointed at the new terrain so the palette's first row follows. Example: "terrain 4"
		 * rewrites all terrain cells to 41.
		 */
		private void setTerrainType(String aTerrainType){
			if(aTerrainType.equals(terrainType))
				return;

			if(validTerrainTypes.contains(aTerrainType)){
				int terrainNumber = Integer.parseInt(aTerrainType.substring(8)) - 1;
				terrainType = aTerrainType;
				for(int i=0; i < caveTiles.length; i++)
					for(int j=0; j < caveTiles[i].length; j++)
						if(caveTiles[i][j] >= tileNames.length || caveTiles[i][j] == 0){
							caveTilesTable.setValueAt(tileNames.length + terrainNumber, i, j);
							caveTiles[i][j] = tileNames.length + terrainNumber;
						}
				
				images[0] = images[tileNames.length + terrainNumber];
				transImages[0] = transImages[tileNames.length + terrainNumber];
				originalImages[0] = originalImages[tileNames.length + terrainNumber];
				originalTransImages[0] = originalTransImages[tileNames.length + terrainNumber];
				tileSelectTable.repaint();
			}
			modify();
		}

		private void setWaterType(String aWaterType){
			if(aWaterType.equals(waterType))
				return;

			if(validWaterTypes.contains(aWaterType))
				waterType = aWaterType;
			modify();
		}

		/**
		 * Rescales this cave's icons from the full-size originals and sets rows and columns to the
		 * new size plus one pixel. The scroll position is scaled so the view stays over the same
		 * map area: x = 320 at zoom 1.0 becomes x = 160 at 0.5. Old scaled images are flushed to
		 * release their pixel data.
		 */
		private void setZoom(double scale){
			if(scale == zoom)
				return;
			
			Point scroll = caveTileScroller.getViewport().getViewPosition();
			scroll.setLocation((scroll.getX() / zoom) * scale, (scroll.getY() / zoom) * scale);
			zoom = scale;
			
			for(int i=0; i < images.length; i++){
				images[i].getImage().flush();	
				images[i] =	new ImageIcon(originalImages[i].getImage().getScaledInstance
					(((int)(IMAGE_WIDTH * zoom)), ((int)(IMAGE_HEIGHT * zoom)), Image.SCALE_SMOOTH));
				transImages[i].getImage().flush();
				transImages[i] =	new ImageIcon(originalTransImages[i].getImage().getScaledInstance
					(((int)(IMAGE_WIDTH * zoom)), ((int)(IMAGE_HEIGHT * zoom)), Image.SCALE_SMOOTH));
			}
			
			caveTilesTable.setRowHeight((int)(IMAGE_HEIGHT * zoom) + 1);
				
			for(int i=0; i < caveTilesTable.getColumnCount(); i++){
				caveTilesTable.getColumnModel().getColumn(i).setMinWidth
					((int)(IMAGE_WIDTH * zoom) + 1);
				caveTilesTable.getColumnModel().getColumn(i).setMaxWidth
					((int)(IMAGE_WIDTH * zoom) + 1);
				caveTilesTable.getColumnModel().getColumn(i).setMinWidth
					((int)(IMAGE_WIDTH * zoom) + 1);
			}
			
			caveTileScroller.getViewport().setViewPosition(scroll);
		}

		/**
		 * Asks for a path, adds .txt if absent, refuses a path held by another open cave, then
		 * saves and remembers the path in lastDirectory. Canceling the chooser leaves isModified
		 * unchanged, which internalFrameClosing reads as a save that did not happen.
		 */
		private void saveDialog(){
			String tempTitle = caveTitle;
			String tempFilePath = "";
			
			if(caveTitle.equals(NO_TITLE) || caveTitle.equals(""))
				tempTitle = "Untitled";
			
			// Only a cave that was never saved gets the suggested name of its title plus .txt; a
			// saved one keeps the chooser's current file.
			if(!isSaved)
				loadSaveCave.setSelectedFile(new File(tempTitle + ".txt"));

			int result = loadSaveCave.showSaveDialog(this);

			if(result == JFileChooser.APPROVE_OPTION)
				try{
					tempFilePath = loadSaveCave.getSelectedFile().getPath();
					if(!tempFilePath.endsWith(".txt"))
						tempFilePath += ".txt";
					
					// A path held by another open cave blocks the save, so two frames never write
					// the same file.
					for(int i=0; i < cavesPane.getAllFrames().length; i++)
						if(((Cave) cavesPane.getAllFrames()[i]).filePath.equals(tempFilePath)
									&& cavesPane.getAllFrames()[i] != this){
							JOptionPane.showMessageDialog(Cavemaker.this, 
							"Error Saving Cave\nSelected file already in use", "Error:", JOptionPane.ERROR_MESSAGE);
								return;
						}
						
					filePath = tempFilePath;
					saveCave();
					lastDirectory = filePath;
				}
				catch(Exception ex){
					JOptionPane.showMessageDialog(Cavemaker.this, "Error Saving Cave\n" + ex.getMessage(), "Error:", JOptionPane.ERROR_MESSAGE);
				}
		}

		/**
		 * Writes filePath in the cave format: title (or NO_TITLE when empty), terrain, background
		 * and water, then one line per row with CRLF between rows and none after the last. Empty
		 * is a space, all terrain is x, the first door is D and later doors d, and other tiles use
		 * their ALL_CHARS character. The flags change only after the write succeeds.
		 */
		private void saveCave(){
			try{
				FileWriter caveSaver = new FileWriter(filePath);
				boolean doorIsFound = false;

				if(!caveTitle.equals(""))
					caveSaver.write(caveTitle + "\r\n");
				else
					caveSaver.write(caveTitle + NO_TITLE + "\r\n");

				caveSaver.write(terrainType + "\r\n" + BACKGROUND_1 + "\r\n" + waterType + "\r\n");

				for(int i=0; i < caveHeight; i++){
					for(int j=0; j < caveWidth; j++){
						if(caveTiles[i][j] == -1)
							caveSaver.write(" ");
						else if(caveTiles[i][j] == 0 || caveTiles[i][j] >= tileNames.length)
							caveSaver.write("x");
						else if(caveTiles[i][j] == 23)
							if(doorIsFound){
								caveSaver.write("d");
							}
							else{
								caveSaver.write("D");
								doorIsFound = true;
							}
						else
							caveSaver.write(ALL_CHARS.charAt(caveTiles[i][j]));
					}

					if(i != caveHeight - 1)
						caveSaver.write("\r\n");
				}

				caveSaver.flush();
				isModified = false;
				isSaved = true;
				caveSaver.close();
			}
			catch(Exception ex){
				JOptionPane.showMessageDialog(Cavemaker.this, "Error Saving Cave\n" + ex.getMessage(), "Error:", JOptionPane.ERROR_MESSAGE);
			}
		}

		/**
		 * Pushes a deep copy of caveTiles right after undoPointer, cutting off any redo entries,
		 * and drops the oldest snapshot beyond 99. Example: with snapshots 0-5 and undoPointer 3,
		 * a new edit becomes entry 4 and the old 4 and 5 are discarded. Undo turns on only once a
		 * second snapshot exists, since the first is the starting state.
		 */
		private void makeUndoable(){
			int[][] undoGrid = new int[caveTiles.length][];
			for(int i=0; i < undoGrid.length; i++)
				undoGrid[i] = caveTiles[i].clone();
			
			undoPointer++;
			undos.add(undoPointer, undoGrid);
			undos.setSize(undoPointer + 1);
			if(undos.size() > 99){
				undos.remove(0);
				undoPointer--;
			}
			isRedoable = false;
			redoMenuItem.setEnabled(false);
			
			if(undoPointer > 0){
				isUndoable = true;
				undoMenuItem.setEnabled(true);
			}
		}
		
		/**
		 * Marks the cave changed and repaints it. Edits and setters call this, so the close prompt
		 * knows there is unsaved work.
		 */
		private void modify(){
			isModified = true;
			revalidate();
			repaint();
		}
		
		/**
		 * Moves undoPointer forward and shows that snapshot. Snapshots may differ in size after
		 * resizes, so the table is rebuilt rather than refilled. Terrain cells are rewritten to
		 * the current terrain, because terrain changes record no snapshot and older snapshots may
		 * hold another terrain's codes.
		 */
		private void redoChange(){
			undoPointer++;
			int[][] redoMap = undos.elementAt(undoPointer);
			int[][] newMap = new int[redoMap.length][];
			for(int i=0; i < redoMap.length; i++){
				newMap[i] = redoMap[i].clone();
				for(int j=0; j < newMap[i].length; j++)
					if(newMap[i][j] == 0 || newMap[i][j] >= tileNames.length)
						newMap[i][j] = tileNames.length + Integer.parseInt(terrainType.substring(8)) - 1;
			}
			Point scroll = caveTileScroller.getViewport().getViewPosition();
			int anchorY = caveTilesTable.getSelectionModel().getAnchorSelectionIndex();
			int anchorX = caveTilesTable.getColumnModel().getSelectionModel().getAnchorSelectionIndex();
			remove(caveTileScroller);
			caveWidth = newMap[0].length;
			caveHeight = newMap.length;
			makeNewTable();
			caveTiles = newMap;
			if(anchorY >= caveHeight)
				anchorY = caveHeight - 1;
			if(anchorX >= caveWidth)
				anchorX = caveWidth - 1;
			caveTilesTable.getSelectionModel().setSelectionInterval(anchorY, anchorY);
			caveTilesTable.getColumnModel().getSelectionModel().setSelectionInterval(anchorX, anchorX);
			caveTileScroller.getViewport().setViewPosition(scroll);
			
			for(int i=0; i < caveTiles.length; i++)
				for(int j=0; j < caveTiles[i].length; j++)
					if(caveTiles[i][j] == -1)
						caveTilesTable.setValueAt(null, i, j);
					else
						caveTilesTable.setValueAt(caveTiles[i][j], i, j);
			
			// Redo turns off at the newest snapshot; undo is always available after a redo.
			if(undoPointer >= undos.size() - 1){
				isRedoable = false;
				redoMenuItem.setEnabled(false);
			}
			isUndoable = true;
			undoMenuItem.setEnabled(true);
			modify();
			validate();
		}
		
		/**
		 * Mirror of redoChange one step back. Undo turns off at snapshot 0, the state the cave was
		 * created or loaded with, and redo is always enabled afterwards.
		 */
		private void undoChange(){
			undoPointer--;
			int[][] undoMap = undos.elementAt(undoPointer);
			int[][] newMap = new int[undoMap.length][];
			for(int i=0; i < undoMap.length; i++){
				newMap[i] = undoMap[i].clone();
				for(int j=0; j < newMap[i].length; j++)
					if(newMap[i][j] == 0 || newMap[i][j] >= tileNames.length)
						newMap[i][j] = tileNames.length + Integer.parseInt(terrainType.substring(8)) - 1;
			}
			Point scroll = caveTileScroller.getViewport().getViewPosition();
			int anchorY = caveTilesTable.getSelectionModel().getAnchorSelectionIndex();
			int anchorX = caveTilesTable.getColumnModel().getSelectionModel().getAnchorSelectionIndex();
			remove(caveTileScroller);
			caveWidth = newMap[0].length;
			caveHeight = newMap.length;
			makeNewTable();
			caveTiles = newMap;
			if(anchorY >= caveHeight)
				anchorY = caveHeight - 1;
			if(anchorX >= caveWidth)
				anchorX = caveWidth - 1;
			caveTilesTable.getSelectionModel().setSelectionInterval(anchorY, anchorY);
			caveTilesTable.getColumnModel().getSelectionModel().setSelectionInterval(anchorX, anchorX);
			caveTileScroller.getViewport().setViewPosition(scroll);
			
			for(int i=0; i < caveTiles.length; i++)
				for(int j=0; j < caveTiles[i].length; j++)
					if(caveTiles[i][j] == -1)
						caveTilesTable.setValueAt(null, i, j);
					else
						caveTilesTable.setValueAt(caveTiles[i][j], i, j);
			
			if(undoPointer <= 0){
				isUndoable = false;
				undoMenuItem.setEnabled(false);
			}
			isRedoable = true;
			redoMenuItem.setEnabled(true);
			modify();
			validate();
		}

		/**
		 * Makes the menus reflect aCave: it enables cave actions, restores aCave's undo and redo
		 * state, check marks and zoom radio, and points the palette's first row at its terrain. It
		 * runs when a cave is created, activated or deiconified, and from disableButtons for the
		 * cave that takes over.
		 */
		private void enableButtons(Cave aCave){
			saveMenuItem.setEnabled(true);
			saveAsMenuItem.setEnabled(true);
			levelPropertiesMenuItem.setEnabled(true);
			closeMenuItem.setEnabled(true);
			// Undo and redo are reset first and then enabled only from aCave's own flags, so
			// another cave's history state does not carry over.
			undoMenuItem.setEnabled(false);
			redoMenuItem.setEnabled(false);	
			cutMenuItem.setEnabled(true);
			copyMenuItem.setEnabled(true);
			selectAllMenuItem.setEnabled(true);
			viewMapAsTextMenuItem.setEnabled(true);
			if(clipBoard != null)
				pasteMenuItem.setEnabled(true);
			if(aCave.isUndoable)
				undoMenuItem.setEnabled(true);
			if(aCave.isRedoable)
				redoMenuItem.setEnabled(true);
			if(cavesPane.getAllFrames().length > 0){
					saveAllMenuItem.setEnabled(true);
					closeAllMenuItem.setEnabled(true);
			}
			else{
				saveAllMenuItem.setEnabled(false);
				closeAllMenuItem.setEnabled(false);
			}
			allowMultiplesMenu.setEnabled(true);
			addTextMenu.setEnabled(true);
			zoomMenu.setEnabled(true);
			
			extraLivesMenuItem.setSelected(aCave.multipleLives);
			gemsMenuItem.setSelected(aCave.multipleGems);
			startingPositionsMenuItem.setSelected(aCave.multipleStarts);
			doorsMenuItem.setSelected(aCave.multipleDoors);
			waterLevelsMenuItem.setSelected(aCave.multipleWaters);
			enemy4MenuItem.setSelected(aCave.multipleEnemy4);
			addTerrainBorderMenuItem.setSelected(aCave.terrainBorder);
			addDoorsMenuItem.setSelected(aCave.addStart);
			addForSmallMenuItem.setSelected(aCave.addForSmall);
			
			zoomInMenuItem.setEnabled(true);
			zoomOutMenuItem.setEnabled(true);
			
			if(aCave.zoom == 0.75)
				zoom75MenuItem.setSelected(true);
			else if(aCave.zoom == 0.5)
				zoom50MenuItem.setSelected(true);
			else if(aCave.zoom == 0.375)
				zoom37MenuItem.setSelected(true);
			else if(aCave.zoom == 0.25){
				zoom25MenuItem.setSelected(true);
				zoomOutMenuItem.setEnabled(false);
			}
			else{
				zoom100MenuItem.setSelected(true);
				zoomInMenuItem.setEnabled(false);
			}

			// Only the shared arrays' slot 0 is repointed here, which is enough for the palette,
			// since it draws from originalImages.
			int terrainNumber = Integer.parseInt(aCave.terrainType.substring(8)) - 1;
			originalImages[0] = originalImages[tileNames.length + terrainNumber];
			originalTransImages[0] = originalTransImages[tileNames.length + terrainNumber];
			tileSelectTable.repaint();
		}

		/**
		 * Resets the menus to the no-cave state and the palette's first row to terrain 1. If the
		 * first remaining frame is not iconified, it then selects that frame and enables the menus
		 * for it. It runs after a close, an iconify or a failed load.
		 */
		private void disableButtons(){
			saveMenuItem.setEnabled(false);
			saveAsMenuItem.setEnabled(false);
			levelPropertiesMenuItem.setEnabled(false);
			closeMenuItem.setEnabled(false);
			undoMenuItem.setEnabled(false);
			redoMenuItem.setEnabled(false);
			cutMenuItem.setEnabled(false);
			copyMenuItem.setEnabled(false);
			pasteMenuItem.setEnabled(false);
			selectAllMenuItem.setEnabled(false);
			viewMapAsTextMenuItem.setEnabled(false);
			allowMultiplesMenu.setEnabled(false);
			addTextMenu.setEnabled(false);
			zoomMenu.setEnabled(false);	
			
			saveAllMenuItem.setEnabled(true);
			if(cavesPane.getAllFrames().length > 0){
					saveAllMenuItem.setEnabled(true);
					closeAllMenuItem.setEnabled(true);
			}
			else{
				saveAllMenuItem.setEnabled(false);
				closeAllMenuItem.setEnabled(false);
			}
			
			originalImages[0] = originalImages[tileNames.length];
			originalTransImages[0] = originalTransImages[tileNames.length];
			tileSelectTable.repaint();

			if(cavesPane.getAllFrames().length > 0 && !cavesPane.getAllFrames()[0].isIcon())
				try{
					cavesPane.getAllFrames()[0].setSelected(true);
					enableButtons((Cave) cavesPane.getAllFrames()[0]);
				}
				catch(Exception ex){}
		}

		/**
		 * Handles the Window menu: choosing a cave's item selects that cave and restores it if
		 * iconified.
		 */
		public void actionPerformed(ActionEvent e){
			Object c = e.getSource();
			JInternalFrame[] openCaves = cavesPane.getAllFrames();

			for(int i=0; i < openCaves.length; i++)
				if(c == ((Cave) openCaves[i]).windowMenuItem)
					try{
						openCaves[i].setSelected(true);
						openCaves[i].setIcon(false);
					}
					catch(Exception ex){}
		}

		public void internalFrameActivated(InternalFrameEvent e){
			enableButtons(this);
		}

		public void internalFrameClosed(InternalFrameEvent e){
		}

		/**
		 * Asks whether to save a modified cave. Yes saves, using the chooser if there is no path;
		 * No closes without saving; Cancel or closing the prompt keeps the cave. A null event
		 * means the call came from exit, Close or Close All, and a kept cave then sets dontExit so
		 * those loops stop. A cave that does close flushes its scaled images, leaves the Window
		 * menu and is disposed before the menus are reset.
		 */
		public void internalFrameClosing(InternalFrameEvent e){
			if(isModified){
				int choice = JOptionPane.showConfirmDialog(Cavemaker.this, "\"" + getTitle() + "\" may have been modified.\nSave before exiting?", "Save?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(choice == JOptionPane.YES_OPTION){
					if(!isSaved)
						saveDialog();
					else
						saveCave();

					// isModified still true means the save did not happen, for instance because
					// the chooser was canceled, so the cave stays open.
					if(isModified){
						if(e == null)
							dontExit = true;
						else
							dontExit = false;
						return;
					}
				}
				if(choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION){
					if(e == null)
						dontExit = true;
					else
						dontExit = false;
					return;
				}
			}

			for(int i=0; i < images.length; i++){
				images[i].getImage().flush();
				transImages[i].getImage().flush();
			}
			
			windowMenu.remove(windowMenuItem);
			dispose();
			disableButtons();
		}

		public void internalFrameDeactivated(InternalFrameEvent e){
		}

		public void internalFrameDeiconified(InternalFrameEvent e){
			enableButtons(this);
		}

		/**
		 * An iconified cave disables the menus because actions target the first frame and skip
		 * iconified ones.
		 */
		public void internalFrameIconified(InternalFrameEvent e){
			disableButtons();
		}

		public void internalFrameOpened(InternalFrameEvent e){
		}

		public void keyPressed(KeyEvent e){}
		public void keyReleased(KeyEvent e){
			handleKeyReleasedEvent(e);
		}

		public void keyTyped(KeyEvent e){}
	}

	/**
	 * JTable that knows its cave, which is null for the palette. IconRenderer uses that cave to
	 * read its icons and tiles, and prepareRenderer uses it to choose between shortcut and
	 * coordinate tooltips.
	 */
	private class JCaveTable extends JTable{
		Cave cave = null;

		public JCaveTable(TableModel dm, Cave aCave){
			super(dm);
			cave = aCave;
		}

		public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex){
			Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);

			if(c instanceof JComponent){
				JComponent jc = (JComponent)c;

				if(cave == null){
					// Each palette row's tooltip names one Alt shortcut that
					// handleKeyReleasedEvent maps to that row's code. Rows 36 and 37 name one of
					// several keys that work.
					switch(rowIndex){
					case 0: jc.setToolTipText("Alt+X");
												break;
					case 1: jc.setToolTipText("Alt+B");
												break;
					case 2: jc.setToolTipText("Alt+K");
												break;
					case 3: jc.setToolTipText("Alt+Shift+6");
												break;
					case 4: jc.setToolTipText("Alt+Shift+Comma");
												break;
					case 5: jc.setToolTipText("Alt+V");
												break;
					case 6: jc.setToolTipText("Alt+Shift+Period");
												break;
					case 7: jc.setToolTipText("Alt+Slash");
												break;
					case 8: jc.setToolTipText("Alt+Shift+Backslash");
												break;
					case 9: jc.setToolTipText("Alt+LeftBracket");
												break;
					case 10: jc.setToolTipText("Alt+Equals");
												break;
					case 11: jc.setToolTipText("Alt+RightBracket");
												break;
					case 12: jc.setToolTipText("Alt+L");
												break;
					case 13: jc.setToolTipText("Alt+G");
												break;
					case 14: jc.setToolTipText("Alt+Shift+1");
												break;
					case 15: jc.setToolTipText("Alt+Shift+2");
												break;
					case 16: jc.setToolTipText("Alt+Shift+Equals");
												break;
					case 17: jc.setToolTipText("Alt+Shift+Apostrophe");
												break;
					case 18: jc.setToolTipText("Alt+O");
												break;
					case 19: jc.setToolTipText("Alt+W");
												break;
					case 20: jc.setToolTipText("Alt+M");
												break;
					case 21: jc.setToolTipText("Alt+Z");
												break;
					case 22: jc.setToolTipText("Alt+Shift+3");
												break;
					case 23: jc.setToolTipText("Alt+D");
												break;
					case 24: jc.setToolTipText("Alt+1");
												break;
					case 25: jc.setToolTipText("Alt+2");
												break;
					case 26: jc.setToolTipText("Alt+3");
												break;
					case 27: jc.setToolTipText("Alt+4");
												break;
					case 28: jc.setToolTipText("Alt+5");
												break;
					case 29: jc.setToolTipText("Alt+Period");
												break;
					case 30: jc.setToolTipText("Alt+T");
												break;
					case 31: jc.setToolTipText("Alt+Shift+BackQuote");
												break;
					case 32: jc.setToolTipText("Alt+N");
												break;
					case 33: jc.setToolTipText("Alt+Shift+9");
												break;
					case 34: jc.setToolTipText("Alt+U");
												break;
					case 35: jc.setToolTipText("Alt+Shift+0");
												break;
					case 36: jc.setToolTipText("Alt+C");
												break;
					case 37: jc.setToolTipText("Alt+0");
												break;					
					default: jc.setToolTipText("Some type of error has occured. o_0 PM me.");
					}
				}
				else{
					// Cave cells show their zero-based (row, column) position.
					jc.setToolTipText("(" + rowIndex + ", " + vColIndex + ")");
				}
			}

			return c;
		}
	}

	//The Model object
	private class IconTableModel extends DefaultTableModel{
		/**
		 * Every column reports Icon so JTable uses the IconRenderer registered for Icon.class. The
		 * cells themselves hold Integer tile codes or null.
		 */
		public Class<?> getColumnClass(int columnIndex){
			return Icon.class;
		}
	}

	/**
	 * Draws a tile code as its icon. In the palette it uses the shared full-size images on gray
	 * and writes the tile name as text; in a cave it uses that cave's scaled images on black.
	 * Selected cells get the translucent image, and in caves only the anchor cell gets a focus
	 * border.
	 */
	private class IconRenderer extends DefaultTableCellRenderer {
		boolean isMenu = false;

		public Component getTableCellRendererComponent
					(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			super.getTableCellRendererComponent
					(table, value, isSelected, hasFocus, row, column);
			setText("");

			ImageIcon[] imageArray = null;
			ImageIcon[] transImageArray = null;
			
			if(isMenu){
				imageArray = originalImages;
				transImageArray = originalTransImages;
			}
			else{
				imageArray = ((JCaveTable)table).cave.images;
				transImageArray = ((JCaveTable)table).cave.transImages;
			}

			if(!isSelected){
				if(!isMenu)
					setBackground(Color.BLACK);
				else
					setBackground(Color.LIGHT_GRAY);
				
				if(value != null){
					// A clone cell (code 36) shows, translucent, the nearest earlier non-clone
					// tile in row-major order, walking left and wrapping to the end of the
					// previous row. Example: a clone at (2, 0) after a ladder at (1, 39) in a
					// 40-wide cave shows the translucent ladder. It shows the plain clone icon
					// when that tile is empty, code 37, or 22 to 31 except 29, or when the walk
					// ends on a clone at (0, 0); a clone at (0, 0) itself shows the code 37 icon.
					if(!isMenu && (((Integer)value).intValue() == 36)){
						//a clone shows the closest preceding tile that is not a clone
						int[][] tiles = ((JCaveTable)table).cave.caveTiles;
						int r = row;
						int c = column;
						
						if(r != 0 || c!= 0){
							while(!(c == 0 && r == 0) && tiles[r][c] == 36){
								if(c == 0){
									r--;
									c = tiles[r].length;
								}
								c--;
							}
							if((c == 0 && r == 0 && tiles[r][c] == 36)
						           || tiles[r][c] == -1
						           || tiles[r][c] == 37
						           || (tiles[r][c] >= 22 && tiles[r][c] <= 31 && tiles[r][c] != 29)){
								setIcon(imageArray[36]);
							}
							else
								setIcon(transImageArray[tiles[r][c]]);
							
						}
						else
							setIcon(imageArray[37]);
					}
					else
						setIcon(imageArray[((Integer) value).intValue()]);
				}
				else
					setIcon(null);
			}
			else{
				// Selected cells show the translucent form of their own code, so a selected clone
				// shows the clone icon rather than its preview.
				if(value != null && ((Integer)value).intValue() != -1)
					setIcon(transImageArray[((Integer) value).intValue()]);
				else
					setIcon(null);
			}

			// The border is captured once from the default focus border at the focused lead cell.
			// It is then cleared on every cell and restored only on the anchor, so within a
			// rectangle it marks the corner where the selection started.
			if(!isMenu){
				if(!(row != table.getSelectionModel().getLeadSelectionIndex() 
				     || column != table.getColumnModel().getSelectionModel().getLeadSelectionIndex())
				   && leadBorder == null && ((Cave) cavesPane.getAllFrames()[0]).caveTilesTable.hasFocus())
					leadBorder = getBorder();
	
				setBorder(null);
	
				if(!(row != table.getSelectionModel().getAnchorSelectionIndex()
					 || column != table.getColumnModel().getSelectionModel().getAnchorSelectionIndex()))
					setBorder(leadBorder);
			}
			else{
				// Palette rows show the tile name beside the icon.
				setText(tileNames[((Integer) value).intValue()]);
			}

			return this;
		}

		private void setIsMenu(boolean aIsMenu){
			isMenu = aIsMenu;
		}
	}

	//conditions for files to be accepted when loading
	private class PirateCaveFileFilter extends FileFilter{
		/**
		 * Accepts directories so the chooser can navigate, plus files whose path ends in lowercase
		 * .txt. The test is case-sensitive, so NAME.TXT is not listed.
		 */
		public boolean accept(File f) {
			if((f.getPath().endsWith(".txt") == true) || f.isDirectory() == true)
				return true;
			return false;
		}

		public String getDescription() {
			return "Pirate Caves Map File (*.txt)";
		}
	}

	private class CaveChooser extends JFileChooser{
		/**
		 * Overwritten to ask for a confimation on overwriting existing file.
		 */
		public void approveSelection() {
			// The .txt suffix is added only for the existence check, matching the name saveDialog
			// will write. Yes approves, Cancel closes the whole chooser, and No or closing the
			// prompt returns to the chooser.
			File f = getSelectedFile();
			if (!f.getPath().endsWith(".txt"))
				f = new File(f.getPath() + ".txt");
			if (f.exists() && getDialogType() == SAVE_DIALOG) {
				int result = JOptionPane.showConfirmDialog(this.getTopLevelAncestor(),
				"The selected file already exists. Do you want to overwrite it?", "The file already exists", JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				
				switch (result) {
				case JOptionPane.YES_OPTION:
					super.approveSelection();
					return;
				case JOptionPane.CANCEL_OPTION:
					cancelSelection();
					return;
				default:
					return;
				}
			}
			super.approveSelection();
		}

		/**
		 * Every dialog from this chooser opens at screen position (300, 200) and can't be resized.
		 */
		protected JDialog createDialog(Component parent) throws HeadlessException{
			JDialog dialog = super.createDialog(parent);
			dialog.setLocation(300, 200);
			dialog.setResizable(false);
			return dialog;
		}
	}

	/**
	 * Renders combo entries, which are Integer terrain positions 0 to 3, as the terrain image with
	 * its name. It returns its own label instead of the superclass component, so colours are
	 * copied over by hand and the label is opaque only for the list's selected entry.
	 */
	private class TerrainRenderer extends DefaultListCellRenderer {
		JLabel label = new JLabel();

		public Component getListCellRendererComponent(
		  JList list, Object value, int index, boolean isSelected,
		  boolean cellHasFocus) {

			super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);

			if(list.getSelectedIndex() == index)
				label.setOpaque(true);
			else
				label.setOpaque(false);

			if (isSelected) {
				label.setBackground(list.getSelectionBackground());
				label.setForeground(list.getSelectionForeground());
			}
			else{
				label.setBackground(list.getBackground());
				label.setForeground(list.getForeground());
			}

			label.setIcon(originalImages[tileNames.length + ((Integer)value).intValue()]);
			label.setText(validTerrainTypes.elementAt(((Integer)value).intValue()));
			return label;
  	}
	}
}
