/*
 * Swing main window that lets the user view and edit two tables of audio slots, music and
 * advertising, held on a remote unit reached through MSocket, and send edits, WAV uploads and
 * downloads to it. The constructor builds tables, menus, toolbar and layout, then fills the
 * connection fields from Mus.config. Button and menu events go to actionPerformed, cell edits to
 * tableChanged, and right clicks to mouseClicked, whose popup items come back to actionPerformed
 * by their action command. Every network step first calls Conectar, which saves the fields,
 * replaces sock with a newly authenticated socket and reports failure by returning false. Uploads
 * and downloads hide and disable the frame, and progressReady, the MyProgressListener callback,
 * restores it and runs any pending refresh.
 */
package main;

import Splash.Splash_2;

import UI.CustomProgressMonitor;
import UI.Util;

import app.App;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import msocket.MSlot;
import msocket.MSocket;

import webupdate.WebUpdateDialog;

public class mainFrame extends JFrame implements MouseListener, ActionListener, TableModelListener, MyProgressListener {

	/**
	 * Set once an upload has started; progressReady consumes it a single time to reload both
	 * tables from the unit.
	 */
	private boolean doRefreshOnOk = false;
	/**
	 * Read by askForUncommitedData; cleared after a full refresh or after a SendAllSlotInfo that
	 * reports no error.
	 */
	private boolean hasUncommitedChanges = false;
	/**
	 * Shown behind both tables until the first successful refresh swaps in imgTableBackground.
	 */
	private ImageIcon imgFaltaRefrescar = JNexoTable.createImageIcon("faltarefrescar.png", "fondo");
	private ImageIcon imgTableBackground = JNexoTable.createImageIcon("logo_nexo_color_transp_2.gif", "fondo");
	/**
	 * Makes the background swap in the refresh branch happen only once.
	 */
	private boolean hasRefreshedOnce = false;
	
	JPanel contentPane;
 
	JTable   tableSlots;
	DefaultTableModel tableModel;
	
	JTable   tableAds;
	DefaultTableModel tableModelAds;
	
	JButton butActualizar;
	JButton butDownload;
	JButton butConectar;
	
	JToolBar toolBar, statusBar;
	JLabel status;
	JPasswordField passText;
	
	JMenuBar menuBar;
	JMenuItem mitemSalir, mitemAbout, mitemUpgrade;
	
	JTextField serverName, serverPort;
	/**
	 * Null until the first Conectar, then replaced by a new socket on every call to it.
	 */
	MSocket sock;
	
	/**
	 * A relative name, so the file is read and written in the process working directory.
	 */
	static final String configFileName = "Mus.config";
	Properties configProps;
	
	/**
	 * Returns false on any failure, a missing file included, and the constructor then keeps the
	 * built-in field defaults.
	 */
	private boolean loadProps() {
		try (FileInputStream in = new FileInputStream(configFileName)) {
			configProps.load(in);
			return true;
		} catch (Exception e) {
			System.out.println("error cargando config: " + e);
			return false;
		}
	}
	
	/**
	 * Writes the whole property set, encrypted password included; failures are only printed, so
	 * callers go on as if it worked.
	 */
	private void saveProps() {
		try (FileOutputStream out = new FileOutputStream(configFileName)) {
			configProps.store(out, "PAC");
		} catch (Exception e) {
			System.out.println("error guardando config: " + e);
		}
	}
	/**
	 * DO_NOTHING_ON_CLOSE below is what lets a declined warning keep the window open; the process
	 * exits only when askForUncommitedData returns false.
	 */
	private void addWindowCloseListener() {
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (!askForUncommitedData())
				{
					System.exit(0);
				}
			}
		});
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}
	void MsgErr(String msg) {
		JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}
	void MsgInfo(String msg) {
		JOptionPane.showMessageDialog(this, msg, "Informaci\u00f3n", JOptionPane.INFORMATION_MESSAGE);
	}
	/**
	 * Builds the three-row label/field grid whose fields Conectar reads later; the Windows default
	 * host name replaces the IP default, and either is overwritten by saved config values in the
	 * constructor.
	 */
	JToolBar createToolBar() {
		JToolBar t = new JToolBar();
		t.setLayout(new GridLayout(1,2));
		JPanel cPanel = new JPanel();
		cPanel.setLayout(new GridLayout(3,2));
		serverName = new JTextField("192.168.1.10");
		if (System.getProperty("os.name").contains("Windows")) {
			serverName.setText("nexo_ep");
		}
		serverName.setToolTipText("Direcci\u00f3n IP o nombre de host de Nexo E&P. Si est\u00e1 dentro de una red LAN puede utilizar el nombre 'nexo_ep' (NetBios, s\u00f3lo Windows)");
		serverPort = new JTextField(String.valueOf(MSocket.defaultPort));
		serverPort.setToolTipText("Puerto de Nexo E&P. El puerto por defecto es 8675");
		passText = new JPasswordField("1234");
		
		cPanel.add(new JLabel("Direcci\u00f3n: "));
		cPanel.add(serverName);
		
		cPanel.add(new JLabel("Puerto: "));
		cPanel.add(serverPort);
		cPanel.add(new JLabel("Contrase\u00f1a: "));
		cPanel.add(passText);

		t.add(cPanel);

		t.setFloatable(false);
		return t;
	}
	/**
	 * Builds and shows the frame on the Swing event thread.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			mainFrame frame = new mainFrame();
			frame.setTitle(App.getVersionString());
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
	}
	/**
	 * createToolBar must run before the config block at the end, because that block writes into
	 * the fields it creates.
	 */
	public  mainFrame() {
		
		addWindowCloseListener();
		
		setIconImage(createImageIcon("stock_effects-sound.png","").getImage());
		tableModel = TableUtils.newTableModel();
		tableModelAds = TableUtils.newTableModel();
		tableSlots = new JNexoTable(tableModel);
		((JNexoTable)tableSlots).setBackgroundImage(imgFaltaRefrescar);
		tableSlots.setFillsViewportHeight(true);
		tableSlots.addMouseListener(this);

		tableAds = new JNexoTable(tableModelAds);
		((JNexoTable)tableAds).setBackgroundImage(imgFaltaRefrescar);
		tableAds.setFillsViewportHeight(true);
		tableAds.addMouseListener(this);
		
		JScrollPane tableScroll = new JScrollPane(tableSlots);
		JScrollPane tableAdsScroll = new JScrollPane(tableAds);
		
		// muestro datos
		TableUtils.InitTable(tableModel, tableModelAds,
				tableSlots, tableAds);
		
		// Listeners are added only after InitTable, so model changes made while filling the tables
		// never reach tableChanged.
		tableSlots.getModel().addTableModelListener(this);
		tableAds.getModel().addTableModelListener(this);
		JPanel musPanel = new JPanel();
		musPanel.setLayout(new BorderLayout());
		
		JPanel adsPanel = new JPanel();
		adsPanel.setLayout(new BorderLayout());
		JLabel l = new JLabel("M\u00daSICA", JLabel.CENTER);
		l.setBorder(BorderFactory.createRaisedBevelBorder());
		musPanel.add(l, BorderLayout.NORTH);
		
		l = new JLabel("PUBLICIDAD", JLabel.CENTER);
		l.setBorder(BorderFactory.createRaisedBevelBorder());
		adsPanel.add(l, BorderLayout.NORTH);
		musPanel.add(tableScroll, BorderLayout.CENTER);
		adsPanel.add(tableAdsScroll, BorderLayout.CENTER);
		musPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		adsPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		 
		
		
		// menu
		menuBar = new JMenuBar();
		JMenu j = new JMenu("Archivo");
		mitemSalir = new JMenuItem("Salir");
		mitemSalir.setActionCommand("salir");
		mitemSalir.setIcon(createImageIcon("application-exit.png", "quit"));
		j.add(mitemSalir);
		mitemSalir.addActionListener(this);
		
		menuBar.add(j);
		j = new JMenu("Ayuda");
		mitemUpgrade = new JMenuItem("Actualizar Software");
		mitemUpgrade.setActionCommand("upgrade");
		mitemUpgrade.addActionListener(this);
		j.add(mitemUpgrade);
		mitemAbout = new JMenuItem("Acerca de este programa");
		mitemAbout.setActionCommand("about");
		mitemAbout.setIcon(createImageIcon("gtk-about.png", "about"));
		j.add(mitemAbout);
		mitemAbout.addActionListener(this);
		
		menuBar.add(j);
		setJMenuBar(menuBar);
		
		// toolbar
		toolBar = createToolBar();
		
		butConectar = new JButton("Ping");
		butConectar.setToolTipText("Comprobar conexi\u00f3n con Nexo E&P");
		butConectar.setHorizontalTextPosition(SwingConstants.RIGHT);
		butConectar.addActionListener(this);
		butConectar.setFocusable(false);
		butConectar.setIcon(createImageIcon("gtk-connect.png","conn"));
		toolBar.add(butConectar);
		
		butActualizar = new JButton("Actualizar");
		butActualizar.setToolTipText("Actualizar tabla con los datos del Nexo E&P");
		butActualizar.setIcon(createImageIcon("view-refresh.png","refresh"));
		butActualizar.addActionListener(this);
		
		butDownload = new JButton("Subir datos");
		butDownload.setToolTipText("Enviar datos a Nexo E&P");
		butDownload.setIcon(createImageIcon("gtk-apply.png","apply"));
		butDownload.addActionListener(this);
		
		statusBar = new JToolBar("status");
		status = new JLabel("Estado: Iniciado");
		statusBar.setFloatable(false);
		statusBar.add(status);
		
		// One constraints object is reused: row 0 is the toolbar, rows 1 and 2 split spare height
		// equally (weighty 1 each), row 3 splits width between the two buttons, row 4 holds the
		// status bar; insets set for row 1 stay for every later row.
		GridBagLayout gbl = new GridBagLayout();
		contentPane = new JPanel(gbl);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.PAGE_START;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.weightx = 0;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(toolBar, c);
		c.insets = new Insets(1,0,1,0);
		c.gridx = 0;
		c.gridy = 1;
		c.ipady = 0;
		c.gridwidth = 2;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		contentPane.add(musPanel, c);
		
		c.gridx = 0;
		c.gridy = 2;
		c.ipady = 0;
		c.gridwidth = 2;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		contentPane.add(adsPanel, c);
		
		c.gridy = 3;
		c.ipady = 0;	
		c.gridx = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.weighty = 0;
		contentPane.add(butActualizar, c);
		c.gridx = 1;
		contentPane.add(butDownload, c);
		
		c.gridy = 4;
		c.gridx = 0;
		c.ipady = 0;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0;
		c.weighty = 0;
		contentPane.add(statusBar, c);

		add(contentPane);
		
		// cargo propiedades
		configProps = new Properties();
		// Each key is applied only if present; the password is stored encrypted and turned back
		// into text through PassCrypt.decrypt.
		if (loadProps()) {
			String val = configProps.getProperty("hostName");
			if (val != null) {
				serverName.setText(val);
			}
			val = configProps.getProperty("hostPort");
			if (val != null) {
				serverPort.setText(val);
			}
			val = configProps.getProperty("hostPass");
			if (val != null) {
				passText.setText(PassCrypt.decrypt(val));
			}
		}
	}
	/**
	 * Fills demo rows; the ads table gets three named rows plus seven empty ones numbered 4 to 10,
	 * giving ten rows in all.
	 */
	private void addExampleData() {
		TableUtils.loadEmptySlots();
		
		tableModel.addRow(new Object[] { 1,
				true, "Al Di Meola - Trio", "212 seg", 30});
		tableModel.addRow(new Object[] { 2,
				true, "Para Elisa - Piano", "340 seg", 30});
		tableModel.addRow(new Object[] { 3,
				true, "Bach, Cello", "353 seg", 25});
		tableModel.addRow(new Object[] { 4,
				true, "Lito Vitale", "220 seg", 25});

		tableModelAds.addRow(new Object[] { 1,
				true, "Promoci\u00f3n 1", "18 seg"});
		tableModelAds.addRow(new Object[] { 2,
				true, "Promoci\u00f3n Febrero", "21 seg"});
		tableModelAds.addRow(new Object[] { 3,
				false, "Promoci\u00f3n Marzo", "24 seg"});

		for (int i = 0; i < 7; i++) {
			tableModelAds.addRow(new Object[] { 4+i,
					false, "Vacío","-"});
		}

		TableUtils.UpdatePlayingRowTest(tableSlots, tableAds);
	}
	// mouse interfaces
	public void mouseClicked(MouseEvent e) {
		System.out.println("agarg");
		// Both selections are cleared first because actionPerformed picks the slot by trying
		// tableSlots before tableAds; a leftover selection in the music table would otherwise win
		// over a click in the ads table.
		if (e.getButton() == MouseEvent.BUTTON3) {
			JTable tSource = null;
			tableSlots.clearSelection();
			tableAds.clearSelection();
			if (e.getSource() == tableSlots) {
				tSource = tableSlots;
			} else if (e.getSource() == tableAds) {
				tSource = tableAds;
			}
			else
			{
				return;
			}
			int row = tSource.rowAtPoint(e.getPoint());
			int col = tSource.columnAtPoint(e.getPoint());
			
			// A click outside any cell gives -1 and shows no popup.
			if (col == -1) return;
			if (row == -1) return;
			
			tSource.clearSelection();
			tSource.addRowSelectionInterval(row, row);
			
			// The popup items get no action command, so Swing reports their label text, which is
			// what actionPerformed compares against.
			JPopupMenu popup = new JPopupMenu("Hola");
			popup.setInvoker(tSource);
			popup.setLocation(e.getXOnScreen(), e.getYOnScreen());
			JMenuItem item;
			popup.add(item = new JMenuItem("Subir audio...", createImageIcon("go-up.png","up")));
			item.setHorizontalTextPosition(SwingConstants.LEFT);
			item.addActionListener(this);
			
			popup.add(item = new JMenuItem("Descargar audio...", createImageIcon("go-down.png","down") ));
			item.setHorizontalTextPosition(SwingConstants.LEFT);
			item.addActionListener(this);
			popup.setVisible(true);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}
	@Override
	public void mouseExited(MouseEvent e) {
		
	}
	@Override
	public void mousePressed(MouseEvent e) {
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
	}
	@Override
	// cell interface
	public void tableChanged(TableModelEvent e) {
		boolean isMusic = true;
		JTable table = tableSlots;
		if (e.getSource() == tableModelAds) {
			table = tableAds;
			isMusic = false;
		}
		
		
		
		// activar/desactivar
		if (e.getColumn() == TableUtils.INDEX_TYPE) {
			// Enabling a slot with zero duracion is undone: the type is set to empty and false is
			// written back, which fires this listener again with enable false, then the error is
			// shown.
			Boolean enable = (Boolean) table.getValueAt(e.getFirstRow(),
					e.getColumn());
			
			if (enable)
			{
				if (TableUtils.getMSlot(isMusic, e.getFirstRow()).duracion == 0)
				{
					TableUtils.getMSlot(isMusic, e.getFirstRow()).type = MSlot.MUS_TYPE_EMPTY;
					table.setValueAt(false, e.getFirstRow(), e.getColumn());
					MsgErr("Antes de poder activar este audio debe cargar un archivo.");
					return;
				}
			}
			
			System.out.println(enable + "  " + e.getFirstRow());
			if (TableUtils.UpdateSlotType(isMusic, e.getFirstRow(), enable))
			{
				// se modific\u00f3 !!, actualizar en NXP
				if (!Conectar())
					return;
				TableUtils.SendSingleSlotInfo(this, sock, this, isMusic, e.getFirstRow());
			}
		} // descripcion
		else if (e.getColumn() == TableUtils.INDEX_DESC) {
			// Writing the shortened text back re-enters this listener, so the slot update below
			// can run twice, once per pass.
			String descr = (String) table.getValueAt(e.getFirstRow(),
					e.getColumn());
			// Keeps at most size-1 characters. With the size of 28, a 40-character text is cut to
			// 27. Writing it back re-enters this listener with the shortened text.
			if (descr.length() >= MSlot.music_slot_descr_size)
			{
				descr = descr.substring(0, MSlot.music_slot_descr_size-1);
				table.setValueAt(descr, e.getFirstRow(), e.getColumn());
			}
			if (TableUtils.UpdateSlotDescription(isMusic, e.getFirstRow(), descr))
			{
				// se modific\u00f3 !!, actualizar en NXP
				if (!Conectar())
					return;
				TableUtils.SendSingleSlotInfo(this, sock, this, isMusic, e.getFirstRow());
			}
			
		} // fragmentar
		else if (e.getColumn() == TableUtils.INDEX_FRAG) {
			System.out.println("agf");
			String frag = (String) table.getValueAt(e.getFirstRow(),
					e.getColumn());
			// "No" means fragment value 0.
			if (frag.equals("No"))
			{
				if (TableUtils.UpdateSlotFrag(isMusic, e.getFirstRow(), 0))
				{
					// se modific\u00f3 !!, actualizar en NXP
					if (!Conectar())
						return;
					TableUtils.SendSingleSlotInfo(this, sock, this, isMusic, e.getFirstRow());
				}
			}
			else
			{
				try {
					// A number is scaled by 8000 before storing, so "5" becomes 40000; 0 is also
					// shown back as "No".
					int i = Integer.valueOf(frag);
					if (i == 0)
						table.setValueAt("No", e.getFirstRow(),
								e.getColumn());

					if (TableUtils.UpdateSlotFrag(isMusic, e.getFirstRow(), i*8000))
					{
						// se modific\u00f3 !!, actualizar en NXP
						if (!Conectar())
							return;
						TableUtils.SendSingleSlotInfo(this, sock, this, isMusic, e.getFirstRow());
					}
					else
						throw new Exception("saltar a ex");
				}
				catch (Exception exc)
				{
					// error
					table.setValueAt("No", e.getFirstRow(),
							e.getColumn());
					if (TableUtils.UpdateSlotFrag(isMusic, e.getFirstRow(), 0))
					{
						// se modific\u00f3 !!, actualizar en NXP
						if (!Conectar())
							return;
						TableUtils.SendSingleSlotInfo(this, sock, this, isMusic, e.getFirstRow());
					}
				}
			}
		}
	}
	// action interface
	public void actionPerformed(ActionEvent event) {
		
		// This check stands apart from the else-if chain that follows.
		if (event.getSource() == mitemUpgrade) {
			WebUpdateDialog dlg = new WebUpdateDialog(this, true, new App());
			dlg.setLocationRelativeTo(this);
			dlg.setVisible(true);
		}
		if (event.getSource() == mitemSalir) {
			// send window closing:
			WindowEvent we = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
			dispatchEvent(we);
		} else if (event.getSource() == mitemAbout) {
			Splash_2.showAboutBox();
		}
		else if (event.getSource() == butActualizar) {
			// Stops when pending changes exist and the user chooses to keep them.
			if (askForUncommitedData())
				return;
			status.setText("Actualizando lista...");
			// si se conect\u00f3 correctamente
			try {
				if (Conectar())
				{
					// Reloads music, then ads, then the playing row over the same socket; any
					// exception shows in the status bar and leaves the tables as they are.
					TableUtils.FillTableFromNXP(true, tableModel, sock);
					TableUtils.FillTableFromNXP(false, tableModelAds, sock);
					TableUtils.UpdatePlayingRow(sock, tableSlots, tableAds);
					
					status.setText("OK");
					hasUncommitedChanges = false;
					if (!hasRefreshedOnce)
					{
						hasRefreshedOnce = true;
						// cuando se haya actualizado por primera vez cambio la imagen
						((JNexoTable)tableAds).setBackgroundImage(imgTableBackground);
						((JNexoTable)tableSlots).setBackgroundImage(imgTableBackground);
					}
					
				}
				else
					return;
			} catch (Exception e) {
				status.setText("Error: " + e);
				return;
			}
		} else if (event.getSource() == butDownload) {
			try {
				// si se verific\u00f3 correctamente
				if (Conectar())
				{
					status.setText("Enviando datos...");
					// Status shows "OK" right after the send starts; hasUncommitedChanges is
					// cleared only when progressReady later reports success.
					TableUtils.SendAllSlotInfo(this, sock, this);
					
					// hasUncommitedChanges se modifica cuando vuelve ProgressReady
					status.setText("OK");
				}
				else
					return;
			} catch (Exception e) {
				status.setText("Error: " + e);
				return;
			}
		} else if (event.getSource() == butConectar) {
			System.out.println("Conectar");
			if (Conectar())
			{
				MsgInfo("Conexión establecida sin problemas");
			}
		} else if (event.getActionCommand().equals("Descargar audio...")) {
			try {
				boolean isMusic = true;
				// The music table is checked first; with no music row selected the ads selection
				// is used, and nothing selected ends the action.
				int numslot = tableSlots.getSelectedRow();
				if (numslot < 0) {numslot = tableAds.getSelectedRow();isMusic = false;}
				if (numslot < 0)
					return; // nada seleccionado
				
				
				String saveDir = configProps.getProperty("SaveDir");
				if (saveDir == null) saveDir = "";
				JFileChooser jfc = new JFileChooser(saveDir);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setFileFilter(new FileNameExtensionFilter("Archivos WAV", "wav"));
				
				int retval = jfc.showSaveDialog(null);
				if (retval != JFileChooser.APPROVE_OPTION) return;
				String fileName = jfc.getSelectedFile().getAbsolutePath();
				
				// actualizar
				configProps.setProperty("SaveDir", fileName);
				
				// "song" becomes "song.wav", while "A.WAV" is kept because the check is
				// case-insensitive.
				if (!fileName.toLowerCase().endsWith(".wav"))
					fileName += ".wav";
				
				// The overwrite check uses the name that is written, with ".wav" appended.
				if (new File(fileName).exists())
				{
					boolean response = Util.ConfirmQuestionDialog("El archivo ya existe, sobrescribir?",
							"Confirmar sobreescribir");
					if (!response)
						return;
				}
				
				// descargar !!
				
				// si se verific\u00f3 correctamente
				if (Conectar())
				{
					status.setText("Descargando audio...");
					// The frame stays hidden and disabled until progressReady turns it back on.
					setEnabled(false);setVisible(false);
					TableUtils.SaveSlotAudioToWAV(isMusic, sock, numslot, fileName, this);
					
					status.setText("Audio descargado");					
				}
				else
					return;
			} catch (Exception e) {
				status.setText("Error: " + e);
				return;
			}
		} else if (event.getActionCommand().equals("Subir audio...")) {
			
			// Uploading starts with the same unsent-changes warning as a refresh.
			if (askForUncommitedData())
				return;
			
			boolean isMusic = true;
			int numslot = tableSlots.getSelectedRow();
			if (numslot < 0) {numslot = tableAds.getSelectedRow();isMusic = false;}
			if (numslot < 0)
				return; // nada seleccionado
			try {
				String openDir = configProps.getProperty("OpenDir");
				if (openDir == null) openDir = "";
				JFileChooser jfc = new JFileChooser(openDir);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setFileFilter(new FileNameExtensionFilter("Archivos WAV", "wav"));
				
				int retval = jfc.showOpenDialog(null);
				if (retval != JFileChooser.APPROVE_OPTION) return;
				
				// Unlike SaveDir, this path is saved to disk at once.
				configProps.setProperty("OpenDir", jfc.getSelectedFile().getAbsolutePath());
				saveProps();
				
				// subir !!
				
				// si se verific\u00f3 correctamente
				if (Conectar())
				{
					status.setText("Subiendo audio...");
					setEnabled(false);
					setVisible(false);
					TableUtils.UploadWAV(this, isMusic, sock, numslot, jfc.getSelectedFile().getAbsolutePath(), this);
					// actualizo cuando se complete
					doRefreshOnOk = true;
				}
				else
					return;
			} catch (Exception e) {
				status.setText("Error: " + e);
				return;
			}
		}
		else
		{
			System.out.println("DESCONOCIDO: " + event.getActionCommand());
		}
	}

	/**
	 * Every call saves the current host, port and encrypted password, then builds a new connection
	 * even when one exists.
	 */
	private boolean Conectar() {
		// guardar
		configProps.setProperty("hostName", serverName.getText());
		configProps.setProperty("hostPort", serverPort.getText());
		configProps.setProperty("hostPass", PassCrypt.encrypt(passText.getText()));
		
		saveProps();
		
		try {
			// Errors are ignored here, including the null socket on the first call.
			sock.Close();
		} catch (Exception e) {
		}
		try {
			status.setText("Conectando...");
			// A non-numeric port throws here and ends in the catch below, which shows an error and
			// returns false.
			sock = new MSocket(serverName.getText(), Integer.valueOf(serverPort.getText()));
			sock.useProgressDialog = true;
			sock.ProgressMonitor = new CustomProgressMonitor(this, null, "Esperando..",0,100);
			// The monitor runs from 0 to 4 steps.
			sock.ProgressMonitor.setMaximum(4);
			sock.ProgressMonitor.setMinimum(0);
			sock.ProgressMonitor.setProgress(0);
			
			status.setText("Autenticando...");
			System.out.println("Auth");
			// A rejected password returns false after a message, leaving sock open but
			// unauthenticated.
			if (sock.Auth(passText.getText()) == false)
			{
				System.out.println("Error en auth");
				MsgErr("Contrase\u00f1a inv\u00e1lida");
				return false;
			}
			status.setText("Conectado");
			return true;
		} catch (Exception e) {
			status.setText("Error: " + e);
			MsgErr("Error de comunicaci\u00f3n: " + e);
			return false;
		}
	}
	@Override
	public void progressReady(String procName, String description, Exception error) {
		System.out.println("Process " + procName);
		// el proceso habilita de nuevo el formulario
		if (procName.equals("SendAllSlotInfo") && error == null)
		{
			hasUncommitedChanges = false;
		}
		setEnabled(true);
		setVisible(true);
		toFront();
		if (error != null)
		{
			System.out.println("Error");
			MsgErr(error.getMessage());
		}
		// The refresh after an upload runs even when error is set, and reuses the existing sock
		// without calling Conectar again.
		if (doRefreshOnOk)
		{
			doRefreshOnOk = false;
			status.setText("Actualizando...");
			try {
				TableUtils.FillTableFromNXP(true, tableModel, sock);
				TableUtils.FillTableFromNXP(false, tableModelAds, sock);
				hasUncommitedChanges = false;
			} catch (Exception e) {
				MsgErr("Error: " + e);
			}
		}
	}
	/**
	 * Returns true when the caller should stop, which only happens when changes are pending and
	 * the user declines to lose them.
	 */
	private boolean askForUncommitedData() {
		// pregunto si desea perder datos
		if (!hasUncommitedChanges)
			return false;

		boolean askRet = Util
				.ConfirmWarningDialog(
						"<html>Ha realizado cambios en los parámetros que todavía no han sido enviados al Nexo E&P.<br><b>Desea continuar y perder dichos cambios?</b><br>",
						"Advertencia");
		if (askRet)
			return false;
		return true;
	}
	
	/** Returns an ImageIcon, or null if the path was invalid. */
    protected ImageIcon createImageIcon(String path, String description) {
        // getResource resolves the name relative to this class's package.
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }
}
