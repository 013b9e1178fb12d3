/*
 * Client for a TCP protocol in which each request starts with a one-byte command code. Most steps
 * are acknowledged by the server with the byte MUS_CMD_OK. GetSlotInfo reads one 40-byte MSlot
 * record. GetSlotData calls GetSlotInfo to learn the length, then receives the data in 2048-byte
 * pages. SaveSlotData pads the data to whole pages and calls SaveSlotInfo, then sends the length
 * and the pages, expecting an OK after each page. The slot methods report progress through
 * ProgressMonitor without a null check, so it must be assigned before they run.
 */
package msocket;

import UI.CustomProgressMonitor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Public implementation of the MusicSocket protocol to manage musics
 * and music slots
 */
public class MSocket {
    protected Socket socket;
    protected InputStream is;
    protected OutputStream os;
    public boolean useProgressDialog;
    /**
     * Must be set by the caller before GetSlotInfo, GetSlotData or SaveSlotData is called, since
     * those call it directly.
     */
    public CustomProgressMonitor ProgressMonitor;

    public final static int defaultPort = 8675;


    /**
     * Command codes are sent with OutputStream.write(int), which writes only the low 8 bits.
     */
    static int MUS_CMD_PING = 0x12;
    static int MUS_CMD_GET_SLOT_INFO = 0x13;
    static int MUS_CMD_SAVE_SLOT_INFO = 0x14;
    static int MUS_CMD_SAVE_SLOT_DATA = 0x15;

    static int MUS_CMD_GET_SLOT_DATA = 0x16;
    static int MUS_CMD_AUTH = 0x17;
    static int MUS_CMD_SET_PASSWD = 0x19;


    /* Sin argumentos, 1 bytes es el estado o slot */
    static int MUS_CMD_GET_CURRENTLY_PLAYING_INDEX = 0x20;

    /**
     * Códigos estándar
     * */
    static int MUS_CMD_OK = 0x54;
    /**
     * waitForOK treats any byte other than MUS_CMD_OK, these error codes included, as a failure
     * and puts the received value in the exception message.
     */
    static int MUS_CMD_ERROR_NET = 0x55;
    static int MUS_CMD_ERROR_FLASH = 0x56;
    static int MUS_CMD_ERROR_OTHER = 0x57;

    /**
     * Unit of data transfer in both directions; it has the same value as MSlot.FLASH_SECTOR_SIZE.
     */
    static int K9F_PAGESIZE = 2048;
    /**
     * Passwords travel as exactly this many bytes, zero-padded after the text.
     */
    static int MAX_PASSWD_LENGTH = 20;

    /**
     * The streams can only be taken after the socket has connected, so a failed connect leaves
     * them unset.
     */
    public MSocket(String server, int port) throws Exception {
        try {
            socket = new Socket(server, port);
        }
        catch (Exception e) {
            throw e;
        }
        useProgressDialog = true;
        is = socket.getInputStream();
        os = socket.getOutputStream();
    }

    public void Close() throws Exception {
        socket.close();
    }

    /**
     * Same as the other constructor, but connects to defaultPort 8675.
     */
    public MSocket(String server) throws Exception {
        try {
            socket = new Socket(server, defaultPort);
        }
        catch (Exception e) {
            throw e;
        }
        useProgressDialog = true;
        is = socket.getInputStream();
        os = socket.getOutputStream();
    }

    /**
     * Autenticar el cliente contra el servidor.
     * @param passwd Clave del servidor
     * @return Si passwd corresponde a la contraseña del servidor
     */
    public boolean Auth(String passwd) throws Exception {
        try {
            // The exchange is: command, OK, 20-byte password block, OK. The final OK is what
            // decides the result.
            os.write(MUS_CMD_AUTH);
            waitForOK();
            byte[] p = new byte[MAX_PASSWD_LENGTH];

            for(int i = 0; i < passwd.length(); i++)
                p[i] = (byte)passwd.charAt(i);

            for(int i = passwd.length(); i < p.length; i++)
                p[i] = 0;

            os.write(p);
            // A read failure comes back from waitForOK with the message "Error esperando OK" and
            // is rethrown. Any other reply byte means the password was refused, so the method
            // returns false. The outer catch wraps anything rethrown with the "Error durante auth"
            // prefix.
            try {
                waitForOK();
                return true;
            } catch(Exception e) {
                if(e.getMessage().equals("Error esperando OK"))
                    throw e;
                else
                    return false;
            }

        }
        catch (Exception e) {
            throw new Exception("Error durante auth: " + e);
        }
    }
    /**
     * Función para cambiar la password del socket
     * @param newpass Nueva clave del servidor
     * @throws Exception
     */
    public void SetNewPasswd(String newpass) throws Exception {
        try {
            // Uses the same framing as Auth: command, OK, 20-byte zero-padded password, OK.
            // Failures are reported with the same "Error durante auth" prefix.
            os.write(MUS_CMD_SET_PASSWD);
            waitForOK();
            byte[] p = new byte[MAX_PASSWD_LENGTH];

            for(int i = 0; i < newpass.length(); i++)
                p[i] = (byte)newpass.charAt(i);

            for(int i = newpass.length(); i < p.length; i++)
                p[i] = 0;

            os.write(p);
            waitForOK();
        }
        catch (Exception e) {
            throw new Exception("Error durante auth: " + e);
        }
    }

    public boolean Ping() throws Exception {
        try {
            // The server is expected to echo the ping code. Any other byte returns false,
            // including -1 at end of stream.
            os.write(MUS_CMD_PING);
            int val = is.read();
            if(val == MUS_CMD_PING)
                return true;
            return false;
        }
        catch (Exception e) {
            throw e;
        }
    }

    public int GetCurrentlyPlayingIndex() throws Exception {
        try {
            os.write(MUS_CMD_GET_CURRENTLY_PLAYING_INDEX);
            // A reply of 0xff means no slot is playing and is mapped to -1. A -1 from read means
            // the stream ended.
            int b = is.read();
            if(b < 0)
                throw new Exception("Error recibiendo información");
            else if (b == 0xff)
                return -1;
            else
                return b;    
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Auth depends on this exact "Error esperando OK" text to tell an I/O failure apart from a
     * refusal. At end of stream ch is -1, which the byte cast reports as 255.
     */
    protected int waitForOK() throws Exception {
        int ch;
        try {
            ch = is.read();
        } catch(Exception e) {
            throw new Exception("Error esperando OK");
        }

        if (ch == MUS_CMD_OK)
            return 0;
        else {
            throw new Exception("Ok no válido: " + myCast.byteToInt((byte)ch));
        }
    }

    public MSlot GetSlotInfo(int slot) throws Exception {
        MSlot m;
        byte[] b = new byte[MSlot.music_slot_size];

        // Progress runs through four steps, and the monitor is closed once the record has been
        // decoded.
        ProgressMonitor.setMaximum(4);
        ProgressMonitor.setMinimum(0);
        ProgressMonitor.setProgress(0);

        try {
            os.write(MUS_CMD_GET_SLOT_INFO);
            ProgressMonitor.setProgress(1);
            waitForOK();
            ProgressMonitor.setProgress(2);
            // The slot number is sent as a single byte. readNBytes then blocks until all 40 bytes
            // arrive or the stream ends.
            os.write(slot);
            if(is.readNBytes(b, 0, b.length) != b.length)
                throw new Exception("Error tamaño leído");
            ProgressMonitor.setProgress(3);
            m = MSlot.fromByteArray(b);
        }
        catch (Exception e) {
            throw e;
        }
        ProgressMonitor.setProgress(4);
        ProgressMonitor.close();
        return m;
    }

    public byte[] GetSlotData(int slot) throws Exception {
        MSlot m;
        try {
            m = GetSlotInfo(slot);
        } catch (Exception e) {
            throw new Exception("Error en slot info: " + e);
        }
        // The buffer is sized from the length stored in the slot info, and the server's own length
        // report must match it.
        byte[] data = new byte[m.duracion];
        byte[] ldata = new byte[4];
        
        try {
            os.write(MUS_CMD_GET_SLOT_DATA);
            System.out.println("w1");
            waitForOK();
            System.out.println("w2");
            os.write(slot);
            System.out.println("w3");
            if(is.readNBytes(ldata, 0, ldata.length) != ldata.length)
                throw new Exception("Error read ldata");
            System.out.println("w4");
            // The server sends the total as a little-endian int, the same encoding MSlot uses for
            // duracion.
            int total = myCast.byteToInt(ldata[0]) | (myCast.byteToInt(ldata[1]) << 8) |
                        (myCast.byteToInt(ldata[2]) << 16) | (myCast.byteToInt(ldata[3]) << 24);
            if(total != data.length)
                throw new Exception("No coinciden tamaños");

            ProgressMonitor.setMaximum(total/K9F_PAGESIZE+4);
            ProgressMonitor.setMinimum(0);
            ProgressMonitor.setProgress(2);
            // The client confirms the length with an OK before the server starts sending pages.
            os.write(MUS_CMD_OK);
            ProgressMonitor.setProgress(3);
            long lastTime = System.currentTimeMillis();
            for(int i = 0; i < total/K9F_PAGESIZE; i++) {
                ProgressMonitor.setProgress(4+i);
                int rxed = 0;
                System.out.println("w " + i);
                // Read page
                while(rxed < K9F_PAGESIZE) {
                    // read may return fewer bytes than asked, so each page is filled in a loop
                    // until all 2048 bytes are in place.
                    int n = is.read(data, i*K9F_PAGESIZE+rxed,
                            K9F_PAGESIZE-rxed);
                    if(n < 0)
                        throw new Exception("Error read data");
                    rxed += n;
                }
                // Every 10 pages, the speed is computed as 20480 bytes * 1000 / elapsed ms / 1000.
                // For example, 200 ms gives 20480000/200 = 102400, then /1000 = 102 Kbytes/seg.
                if (lastTime != 0 && ((i % 10) == 0)) {
                    long now = System.currentTimeMillis();
                    // Sin tiempo transcurrido no se puede calcular la velocidad
                    if (now > lastTime)
                        ProgressMonitor.setNote("Velocidad: " +
                                (((K9F_PAGESIZE*10)*1000)/(now - lastTime))/1000 + " Kbytes/seg");
                    lastTime = now;

                }

            }
        }
        catch (Exception e) {
            throw e;
        }
        ProgressMonitor.close();
        return data;
    }

    public void SaveSlotInfo(MSlot mslot) throws Exception {
        try {
            // The exchange is: command, OK, 40-byte record from toByteArray, OK.
            os.write(MUS_CMD_SAVE_SLOT_INFO);
            waitForOK();
            byte[] b = mslot.toByteArray();
            os.write(b);
            waitForOK();
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Saves the slot info and then the data, padded with 0xff
     * to a whole number of flash pages.
     */
    public void SaveSlotData(MSlot mslot, byte[] data) throws Exception {
        // Number of pages between speed updates.
        int speednum = 10;

        // The length is rounded up to whole pages. For example, 5000 bytes gives 5000/2048 = 2,
        // plus 1, times 2048 = 6144. This changes the caller's mslot, so the slot info sent next
        // already carries the padded length.
        if(data.length % K9F_PAGESIZE == 0)
            mslot.duracion = data.length;
        else
            mslot.duracion = (data.length/K9F_PAGESIZE+1)*K9F_PAGESIZE;

        try {
            SaveSlotInfo(mslot);
        } catch(Exception e) {
            throw new Exception("Error guardando slot info: " + e);
        }

        byte[] tdata = new byte[mslot.duracion];
        for(int i = 0; i < data.length; i++)
           tdata[i] = data[i];
        // Bytes past the caller's data are filled with 0xff.
        for(int i = data.length; i < tdata.length; i++)
            tdata[i] = myCast.intToByte(0xff);

        byte[] ldata = new byte[4];
        ldata[0] = myCast.intToByte((mslot.duracion  & 0xff));
        ldata[1] = myCast.intToByte((mslot.duracion >> 8) & 0xff);
        ldata[2] = myCast.intToByte((mslot.duracion >> 16) & 0xff);
        ldata[3] = myCast.intToByte((mslot.duracion >> 24) & 0xff);

        ProgressMonitor.setMaximum(tdata.length/K9F_PAGESIZE+4);
        ProgressMonitor.setMinimum(0);
        ProgressMonitor.setProgress(2);

        try {
            // The handshake is: command, OK, slot id byte, OK, 4-byte little-endian length, OK.
            // Then come the pages, each answered by an OK, and one last OK after the final page.
            os.write(MUS_CMD_SAVE_SLOT_DATA);
            System.out.println("w1");
            waitForOK();
            ProgressMonitor.setProgress(3);
            System.out.println("w2");
            os.write(mslot.id);
            System.out.println("w3");
            waitForOK();
            ProgressMonitor.setProgress(4);
            os.write(ldata);
            waitForOK();
            ProgressMonitor.setProgress(5);
            System.out.println("w4");
            long lastTime = System.currentTimeMillis();
            for(int i = 0; (i < mslot.duracion/K9F_PAGESIZE); i++) {
                ProgressMonitor.setProgress(5+i);
                // Each page goes out as 2048/64 = 32 writes of 64 bytes before its OK is read.
                for(int j = 0; j < K9F_PAGESIZE/64; j++) {
                    os.write(tdata, K9F_PAGESIZE*i+j*64, 64);
                }
                // Read Ok
                waitForOK();
                if (lastTime != 0 && ((i % speednum) == 0)) {
                    long now = System.currentTimeMillis();
                    // Sin tiempo transcurrido no se puede calcular la velocidad
                    if (now > lastTime)
                        ProgressMonitor.setNote("Velocidad: " +
                                (((K9F_PAGESIZE*speednum)*1000)/(now - lastTime))/1000 + " Kbytes/seg");
                    lastTime = now;

                }

            }
            // The server sends one more OK after the last page's OK.
            waitForOK();

        }
        catch (Exception e) {
            throw e;
        }

        // The monitor is closed only when the whole transfer succeeds.
        ProgressMonitor.close();
    }

}
