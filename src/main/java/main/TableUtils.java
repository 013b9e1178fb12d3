/*
 * Keeps the music and ad slot tables of a device in step with one shared slot cache. InitTable or
 * loadEmptySlots allocates the cache, FillTableFromNXP reads slots over an MSocket into it and
 * into a table model, the Update methods edit cached entries, and the Send methods write them
 * back. Audio transfers and slot sends run on SwingWorker threads. Each of those methods returns
 * at once and reports through a MyProgressListener.
 */
package main;

import UI.CustomProgressMonitor;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import msocket.AudioConv;
import msocket.MSlot;
import msocket.MSocket;

public class TableUtils {

    /**
     * Column positions used by both table models; InitTable adds columns in this order, and the ad
     * table stops at INDEX_DUR.
     */
    public static int INDEX_NUM = 0;
    public static int INDEX_TYPE = 1;
    public static int INDEX_DESC = 2;
    public static int INDEX_DUR = 3;
    public static int INDEX_FRAG = 4;

    /**
     * Slot cache shared by every method here: music slots sit at 0 to MUS_NUM_SLOTS-1 and ad slot
     * n at MUS_NUM_SLOTS + n. Edits change only this cache until a Send method writes it out.
     */
    private static MSlot[] MSlots;

    /**
     * Example: ad slot 2 reads MSlots[MUS_NUM_SLOTS + 2]. The entry is null if it has not been
     * filled since InitTable.
     */
    public static MSlot getMSlot( boolean isMusic, int slot ){
        // USAR ESTA FUNCION DE AHORA EN MAS EN LUGAR DE TENER UNA MATRIZ PUBLICA MSlots
        if ( ! isMusic){
            slot += MSlot.MUS_NUM_SLOTS;
        }
        return MSlots[slot];
    }
    /**
     * New table model for music library
     * @return
     */
    public static DefaultTableModel newTableModel(){
        // Reporting Boolean for the Activo column makes JTable draw and edit it as a check box.
        class EntryTableModel extends DefaultTableModel {
            public static final int ROW = 0;
            @Override
            public Class getColumnClass(int columnIndex) {
                if (columnIndex ==INDEX_TYPE) return Boolean.class;
                return super.getColumnClass(columnIndex);
            }
        };
        return new EntryTableModel();
    }
    /**
     * Initializes the tables for each category (music and ads),
     * ready to handle input data from devices
     * @param tmMus
     * @param tmAds
     * @param tableMus
     * @param tableAds
     */
    public static void InitTable(DefaultTableModel tmMus,DefaultTableModel tmAds,JTable tableMus,JTable tableAds) {

        // initialize variables
        MSlots = new MSlot[MSlot.TOTAL_NUM_SLOTS];

        // configura campos de la tabla
        tableMus.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // MSlots now holds only nulls until FillTableFromNXP or loadEmptySlots fills it.
        tableAds.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableMus.getTableHeader().setReorderingAllowed(false);
        tableAds.getTableHeader().setReorderingAllowed(false);
        // Columns must be added in INDEX_* order, because every other method addresses them by
        // those positions.
        tmMus.addColumn("Número");  // INDEX_NUM
        tmMus.addColumn("Activo");  // INDEX_TYPE
        tmMus.addColumn("Descripción"); // INDEX_DESC
        tmMus.addColumn("Duración"); // INDEX_DUR
        tmMus.addColumn("Fragmentación (seg)"); // INDEX_FRAG
        // A null renderer makes JTable fall back to the default for the column class, which is the
        // check box when the model is an EntryTableModel.
        tableMus.getColumnModel().getColumn(INDEX_TYPE).setCellRenderer(null);
        // Setting preferred, minimum and maximum to the same value pins the Activo column at 50
        // pixels.
        int width = 50;
        tableMus.getColumnModel().getColumn(INDEX_TYPE).setPreferredWidth(width);
        tableMus.getColumnModel().getColumn(INDEX_TYPE).setMinWidth(width);
        tableMus.getColumnModel().getColumn(INDEX_TYPE).setMaxWidth(width);
        // Blocks in-place editing of the number and duration columns but still lets the cell be
        // selected.
        class MyTableCellEditor extends DefaultCellEditor {
            public MyTableCellEditor(JTextField textField) {
                super(textField);
            }
            public boolean isCellEditable(EventObject e) {
                return false;
            }
            public boolean shouldSelectCell() {
                return true;
            }
        }
        tableMus.getColumnModel().getColumn(INDEX_NUM).setCellEditor(new MyTableCellEditor(new JTextField()));
        tableMus.getColumnModel().getColumn(INDEX_DUR).setCellEditor(new MyTableCellEditor(new JTextField()));
        tmAds.addColumn("Número");  // INDEX_NUM
        tmAds.addColumn("Activo");  // INDEX_TYPE
        tmAds.addColumn("Descripción"); // INDEX_DESC
        tmAds.addColumn("Duración"); // INDEX_DUR
        tableAds.getColumnModel().getColumn(INDEX_TYPE).setPreferredWidth(width);
        tableAds.getColumnModel().getColumn(INDEX_TYPE).setMinWidth(width);
        tableAds.getColumnModel().getColumn(INDEX_TYPE).setMaxWidth(width);
        tableAds.getColumnModel().getColumn(INDEX_NUM).setCellEditor(new MyTableCellEditor(new JTextField()));
        tableAds.getColumnModel().getColumn(INDEX_DUR).setCellEditor(new MyTableCellEditor(new JTextField()));
        int rowHeight= 18;
        tableMus.setRowHeight(rowHeight);
        tableAds.setRowHeight(rowHeight);
        // UpdatePlayingRow later casts these renderers back to MyTableCellRenderer, so it needs
        // InitTable to have run on the same tables.
        tableMus.getColumnModel().getColumn(INDEX_NUM).setCellRenderer(new MyTableCellRenderer());
        tableAds.getColumnModel().getColumn(INDEX_NUM).setCellRenderer(new MyTableCellRenderer());
    }

    /**
     * Rebuilds one table from the device. Music reads cache indexes 0 to MUS_NUM_SLOTS-1; ads read
     * the next AD_NUM_SLOTS. Any exception other than the recognised message aborts the fill and
     * leaves the table and cache partly rebuilt.
     */
    public static void FillTableFromNXP(boolean doMusic,DefaultTableModel tm, MSocket sock) throws Exception{
        // Clears every row first, so a refill never adds to stale rows.
        while ( tm.getRowCount() > 0 ){
            tm.removeRow(0);
        }

        int start_i,end_i;
        if ( doMusic ){
            start_i=0;
            end_i = start_i + MSlot.MUS_NUM_SLOTS;
        } else {
            start_i=MSlot.MUS_NUM_SLOTS;
            end_i = start_i + MSlot.AD_NUM_SLOTS;
        }

        for ( int i=start_i; i < end_i ; i++ ){
            MSlot slot;
            try {
                slot = sock.GetSlotInfo(i);
            }catch ( Exception e ){
                // Only this exact message turns the slot into an empty, inactive placeholder
                // instead of aborting the fill.
                if ( "Error validando char array".equals(e.getMessage())){
                    slot=new MSlot();
                    slot.type = MSlot.MUS_TYPE_EMPTY;
                    slot.id = i;
                    slot.cortar_cada=0;
                    slot.duracion=0;
                    slot.descr="";
                } else
                    throw e;
            }
            // The id is forced to the absolute index, whatever the device returned.
            slot.id = i;
            MSlots[i] = slot;

            /* prepare values to show */
            if ( slot.type == MSlot.MUS_TYPE_AD){
                slot.cortar_cada=0;
            }
            String cortar_cada = "No";
            // Integer division truncates: a cortar_cada of 20000 shows 2, and 0 shows No.
            if ( slot.cortar_cada != 0){
                cortar_cada = String.valueOf(slot.cortar_cada / 8000);
            }
            // Any non-empty type counts as active. Both tables number rows from 1, so ad index
            // MUS_NUM_SLOTS shows 1. A duracion of 20000 shows 2 seg.
            boolean activo=false;
            if ( slot.type != MSlot.MUS_TYPE_EMPTY ) activo = true;

            //print el valor que sea apropiado para cada categoria
            if ( doMusic )
                tm.addRow(new Object[] {(i+1),activo,slot.descr,slot.duracion / 8000+" seg",cortar_cada});
            else
                tm.addRow(new Object[] {(i+1-start_i),activo,slot.descr,slot.duracion / 8000+" seg"});
        }
    }
    /**
     * Sets row index 1 of the music table and clears the ad mark, without asking the device.
     */
    public static void UpdatePlayingRowTest(JTable tableMus, JTable tableAds){
        MyTableCellRenderer musRenderer = (MyTableCellRenderer) tableMus.getColumnModel().getColumn(INDEX_NUM).getCellRenderer();
        MyTableCellRenderer adsRenderer = (MyTableCellRenderer) tableAds.getColumnModel().getColumn(INDEX_NUM).getCellRenderer();
        musRenderer.setPlayingRow(1);
        adsRenderer.setPlayingRow(-1);
    }

    /**
     * Maps the device's absolute playing index onto one table and clears the other; a negative
     * index clears both. Example: pslot MUS_NUM_SLOTS + 3 marks ad row 3, which FillTableFromNXP
     * labels 4.
     */
    public static void UpdatePlayingRow(MSocket sock, JTable tableMus, JTable tableAds) throws Exception{
        int pslot = sock.GetCurrentlyPlayingIndex();
        MyTableCellRenderer musRenderer = (MyTableCellRenderer) tableMus.getColumnModel().getColumn(INDEX_NUM).getCellRenderer();
        MyTableCellRenderer adsRenderer = (MyTableCellRenderer) tableAds.getColumnModel().getColumn(INDEX_NUM).getCellRenderer();
        if ( pslot<0 ){
            musRenderer.setPlayingRow(-1);
            adsRenderer.setPlayingRow(-1);
            System.out.println("nada");
        } else if ( pslot < MSlot.MUS_NUM_SLOTS ){
            System.out.println("mus "+pslot);
            musRenderer.setPlayingRow(pslot);
            adsRenderer.setPlayingRow(-1);
        } else {
            System.out.println("ads");
            adsRenderer.setPlayingRow(pslot-MSlot.MUS_NUM_SLOTS);
            musRenderer.setPlayingRow(-1);
        }
    }

    /**
     * Changes only the cache and returns false when the text is unchanged.
     */
    public static boolean UpdateSlotDescription(boolean isMusic,int slot, String desc){
        if ( ! isMusic) slot += MSlot.MUS_NUM_SLOTS;

        if ( MSlots[slot].descr.equals(desc)) return false;
        MSlots[slot].descr=desc;
        return true;
    }
    /**
     * Ad requests return false, so slot needs no offset. frag is compared with the raw stored
     * duracion, not the seconds shown in the table. It must be strictly smaller, and an unchanged
     * value also returns false.
     */
    public static boolean UpdateSlotFrag(boolean isMusic,int slot, int frag){
        if ( ! isMusic) return false;

        if ( MSlots[slot].cortar_cada == frag ) return false;
        if ( frag >= MSlots[slot].duracion) return false;
        MSlots[slot].cortar_cada = frag;
        return true;
    }
    /**
     * Enabling picks the category type, MUS_TYPE_MUSIC or MUS_TYPE_AD, and disabling sets
     * MUS_TYPE_EMPTY; the result is true only if the cached type changed.
     */
    public static boolean UpdateSlotType(boolean isMusic,int slot, boolean enable){
        int newtype=MSlot.MUS_TYPE_EMPTY;
        if ( ! isMusic) slot += MSlot.MUS_NUM_SLOTS;

        if ( enable ){
            if ( isMusic){
                newtype=MSlot.MUS_TYPE_MUSIC;
            } else {
                newtype=MSlot.MUS_TYPE_AD;
            }
        }
        System.out.println("Slot: " + slot);
        if ( MSlots[slot].type != newtype ){
            MSlots[slot].type = newtype;
            return true;
        }
        return false;
    }
    public static void prepareSock(MSocket sock){

    }
    /**
     * Converts to WAV the slot audio data
     * from the socket provided
     * @param slot
     * @param sock
     * @throws Exception
     */
    public static void SaveSlotAudioToWAV(boolean isMusic,MSocket sock, int slot, String wavfile, MyProgressListener frame_to_notify) throws Exception{
        // From here on, slot is the absolute cache index.
        if ( ! isMusic ) slot += MSlot.MUS_NUM_SLOTS;
        prepareSock(sock);

        // Runs off the event thread: it downloads the slot's u-law data, converts it to linear PCM
        // and writes the WAV. The listener gets OK or Err from the worker thread, not the Swing
        // event thread.
        class myWorker extends SwingWorker{
            MSocket sock;
            int slot;
            String filename;
            MyProgressListener frame;

            /**
             * Must be called before execute, so the worker has its socket, index, file and
             * listener.
             */
            public void setData(MSocket _sock, int _slot, String _filename, MyProgressListener _frame){
                sock = _sock; slot = _slot; filename = _filename;
                frame = _frame;
            }

            public Object construct() {
                System.out.println("hola");
                return "hola";
            }

            @Override
            public Object doInBackground() {
                try{
                        byte[] ulaw = sock.GetSlotData(slot);
                        short[] pcm = AudioConv.convertUlawToLinear(ulaw);
                        AudioConv.saveLinearToWav(filename, pcm);
                    frame.progressReady("SaveAudio", "OK",null);
                        return ulaw;
                } catch (Exception e ){
                    frame.progressReady("SaveAudio", "Err",e);
                    return "Error " + e;
                }

            }

            public void finished() {
            }
        }

        myWorker worker = new myWorker();
        worker.setData(sock,slot,wavfile,frame_to_notify);
        worker.execute();
    }

    /**
     * Replaces a slot's audio with a WAV file in the background. The upload sends MSlots[slot]
     * with the data, so that cache entry must be filled. The monitor closes before the transfer,
     * so the upload itself shows no progress.
     */
    public static void UploadWAV(Component owner,boolean isMusic,MSocket sock, int slot, String wavfile, MyProgressListener frame_to_notify) throws Exception{

        if ( ! isMusic ) slot += MSlot.MUS_NUM_SLOTS;
        prepareSock(sock);

        Thread.sleep(10); // short pause before showing the progress monitor

        CustomProgressMonitor pm = new CustomProgressMonitor(owner,
                            "Convirtiendo audio...",
                            "", 0, 6);
        class myWorker extends SwingWorker{
            MSocket sock;
            int slot;
            String filename;
            MyProgressListener frame;

            public void setData(MSocket _sock, int _slot, String _filename, MyProgressListener _frame){
                sock = _sock; slot = _slot; filename = _filename;
                frame = _frame;
            }

            public Object construct() {
                System.out.println("hola");
                return "hola";
            }

            @Override
            public Object doInBackground() {
                pm.setMillisToDecideToPopup(1);
                pm.setProgress(1);
                pm.setMillisToPopup(1);
                try{
                        // Each finished stage raises the monitor by one: read, normalize, encode
                        // to u-law, then roundUlawToUpper with FLASH_SECTOR_SIZE.
                        short[] pcm = AudioConv.getLinearFromWav(filename);
                        pm.setProgress(2);
                        pcm = AudioConv.normalizeLinearPCM(pcm);
                        pm.setProgress(3);
                        byte[] ulaw = AudioConv.convertLinearToUlaw(pcm);
                        pm.setProgress(4);
                        ulaw = AudioConv.roundUlawToUpper(ulaw, MSlot.FLASH_SECTOR_SIZE);
                        pm.setProgress(5);
                        // slot already includes the ads offset
                        MSlot sinfo = MSlots[slot];
                        pm.close();
                        sock.SaveSlotData( sinfo, ulaw);
                        frame.progressReady("UploadAudio", "OK",null);
                        return ulaw;
                } catch (Exception e ){
                    pm.close();
                    frame.progressReady("UploadAudio", "Error",e);
                    return "Error " + e;
                }

            }

            public void finished() {
            }
        }

        myWorker worker = new myWorker();
        worker.setData(sock,slot,wavfile,frame_to_notify);
        worker.execute();
    }

    /**
     * Sends single slot info to the socket in background
     * @param owner
     * @param socket
     * @param frame_to_notify
     * @param isMusic
     * @param numSlot
     */
    public static void SendSingleSlotInfo(Component owner, MSocket socket, MyProgressListener frame_to_notify,boolean isMusic,int numSlot){
        prepareSock(socket);

        // Sends one cached slot on a worker thread, with the monitor created inside the worker.
        // The ad offset is applied in doInBackground, so numSlot is still category-relative here.
        class myWorker extends SwingWorker{

            public Object construct() {
                System.out.println("hola");
                return "hola";
            }

            @Override
            public Object doInBackground() {
                CustomProgressMonitor pm = new CustomProgressMonitor(owner,
                                "Enviando...",
                                "", 0, 2);
                pm.setMillisToDecideToPopup(1);
                pm.setMillisToPopup(1);
                try{
                    int i = numSlot;
                    if ( ! isMusic ) i += MSlot.MUS_NUM_SLOTS;
                    System.out.println("Slot "+i);
                    // Sets id to the absolute index before sending, as FillTableFromNXP stores it.
                    MSlots[i].id = i;
                    MSlots[i].PrintData();
                    socket.SaveSlotInfo(MSlots[i]);
                    pm.setProgress(1);
                    pm.close();
                    frame_to_notify.progressReady("SendSingleSlotInfo", "OK",null);
                    return null;
                } catch (Exception e ){
                    pm.close();
                    frame_to_notify.progressReady("SendSingleSlotInfo", "Error",e);
                    return "Error " + e;
                }

            }

            public void finished() {
            }
        }

        myWorker worker = new myWorker();
        worker.execute();

    }


    /**
     * Take all config on tables and send to the socket in background
     * @param owner
     * @param socket
     */
    public static void SendAllSlotInfo(Component owner, MSocket socket, MyProgressListener frame_to_notify) throws Exception{
        prepareSock(socket);

        // Writes every cached slot to the device in index order, music first. Every entry must be
        // non-null, as after both fills or loadEmptySlots. The first failure stops the loop, and
        // the slots already written stay written.
        class myWorker extends SwingWorker{

            public Object construct() {
                System.out.println("hola");
                return "hola";
            }

            @Override
            public Object doInBackground() {
                CustomProgressMonitor pm = new CustomProgressMonitor(owner,
                                "Enviando...",
                                "", 0, MSlot.TOTAL_NUM_SLOTS);
                pm.setMillisToDecideToPopup(1);
                pm.setMillisToPopup(1);
                try{
                    for ( int i=0; i<MSlot.TOTAL_NUM_SLOTS; i++ ){
                        System.out.println("Slot "+i);
                        MSlots[i].id = i;
                        MSlots[i].PrintData();
                        socket.SaveSlotInfo(MSlots[i]);
                        // Progress reaches at most TOTAL_NUM_SLOTS - 1 before the monitor closes.
                        pm.setProgress(i);
                    }
                    pm.close();
                    frame_to_notify.progressReady("SendAllSlotInfo", "OK",null);
                    return null;
                } catch (Exception e ){
                    pm.close();
                    frame_to_notify.progressReady("SendAllSlotInfo", "Error",e);
                    return "Error " + e;
                }

            }

            public void finished() {
            }
        }

        myWorker worker = new myWorker();
        worker.execute();
    }

    /**
     * Replaces the cache with default MSlot objects, dropping any slots read earlier.
     */
    public static void loadEmptySlots(){
        MSlots = new MSlot[MSlot.TOTAL_NUM_SLOTS];
        for (int i=0;i<MSlots.length;i++)  MSlots[i] = new MSlot();
    }

}
