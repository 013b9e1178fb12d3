/*
 * Tests MSocket's exchanges with the DeviceStandIn server. It covers password checks and changes,
 * writing and reading a slot record, and slot audio padded to 2048-byte pages. It also covers the
 * playing index and replies that arrive over several TCP reads. The last test uses its own
 * loopback ServerSocket scripted byte by byte, so it checks how the client reads partial replies
 * without the device.
 */
package msocket;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import UI.CustomProgressMonitor;
import main.TestSupport;
import stubs.DeviceStandIn;

public class MSocketTest {

    DeviceStandIn device;
    MSocket sock;

    @Before
    public void connect() throws Exception {
        device = TestSupport.startDevice();
        sock = open();
    }

    /**
     * Every MSocket gets a progress monitor before use. The same helper reopens the connection
     * after a password change.
     */
    MSocket open() throws Exception {
        MSocket s = new MSocket("localhost", device.getPort());
        s.ProgressMonitor = new CustomProgressMonitor(null, null, "", 0, 100);
        return s;
    }

    @After
    public void close() throws Exception {
        sock.Close();
    }

    static MSlot slot(int id, int type, String descr) {
        MSlot m = new MSlot();
        m.id = id;
        m.type = type;
        m.descr = descr;
        return m;
    }

    @Test
    public void authAndPing() throws Exception {
        // A wrong password returns false, and the same connection still accepts the right one
        // afterwards.
        assertFalse(sock.Auth("0000"));
        assertTrue(sock.Auth("1234"));
        assertTrue(sock.Ping());
    }

    @Test
    public void newPasswordHoldsForTheNextConnection() throws Exception {
        assertTrue(sock.Auth("1234"));
        sock.SetNewPasswd("nueva");
        // The change is checked on a new connection, where the old password is refused.
        sock.Close();
        sock = open();
        assertFalse(sock.Auth("1234"));
        assertTrue(sock.Auth("nueva"));
    }

    @Test
    public void slotInfoRoundTrip() throws Exception {
        MSlot m = slot(7, MSlot.MUS_TYPE_AD, "Oferta");
        m.duracion = 4096;
        sock.SaveSlotInfo(m);
        MSlot back = sock.GetSlotInfo(7);
        assertEquals(7, back.id);
        assertEquals(MSlot.MUS_TYPE_AD, back.type);
        assertEquals(4096, back.duracion);
        assertEquals("Oferta", back.descr);
    }

    @Test
    public void slotDataIsPaddedToWholePagesAndComesBack() throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        MSlot m = slot(2, MSlot.MUS_TYPE_MUSIC, "Bach");
        sock.SaveSlotData(m, data);
        // 3000 bytes round up to 4096. The value is written back into the MSlot passed to
        // SaveSlotData as well as onto the device.
        assertEquals(4096, m.duracion);
        assertEquals(4096, sock.GetSlotInfo(2).duracion);

        byte[] back = sock.GetSlotData(2);
        assertEquals(4096, back.length);
        for (int i = 0; i < back.length; i++)
            assertEquals(i < data.length ? data[i] : (byte) 0xff, back[i]);
    }

    @Test
    public void currentlyPlayingIndex() throws Exception {
        // -1 means nothing plays. In these two cases the index follows the slot saved last.
        assertEquals(-1, sock.GetCurrentlyPlayingIndex());
        sock.SaveSlotInfo(slot(5, MSlot.MUS_TYPE_AD, "Oferta"));
        assertEquals(5, sock.GetCurrentlyPlayingIndex());
        sock.SaveSlotInfo(slot(2, MSlot.MUS_TYPE_MUSIC, "Bach"));
        assertEquals(2, sock.GetCurrentlyPlayingIndex());
    }

    static void writeInTwoParts(OutputStream out, byte[] b) throws Exception {
        // Flushing and sleeping sends the first half before the second is written, so the client
        // sees two separate reads.
        out.write(b, 0, b.length / 2);
        out.flush();
        Thread.sleep(200);
        out.write(b, b.length / 2, b.length - b.length / 2);
    }

    /** TCP may hand a reply over in parts: the slot record and the length header are read whole. */
    @Test
    public void repliesThatArriveInPartsAreReadWhole() throws Exception {
        MSlot m = slot(1, MSlot.MUS_TYPE_MUSIC, "Bach");
        m.duracion = 2048;
        // Port 0 picks a free port, and a backlog of 1 fits the single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = server.accept()) {
                    InputStream in = peer.getInputStream();
                    OutputStream out = peer.getOutputStream();
                    in.read(); // GET_SLOT_INFO, OK, slot
                    out.write(MSocket.MUS_CMD_OK);
                    in.read();
                    writeInTwoParts(out, m.toByteArray());
                    in.read(); // GET_SLOT_DATA, OK, slot, length, OK, data
                    out.write(MSocket.MUS_CMD_OK);
                    in.read();
                    // The length header is 2048 little-endian (0x0800), matching the 2048 data
                    // bytes written next.
                    writeInTwoParts(out, new byte[] {0, 8, 0, 0});
                    in.read();
                    out.write(new byte[2048]);
                } catch (Exception e) {
                }
            }).start();
            MSocket split = new MSocket("localhost", server.getLocalPort());
            split.ProgressMonitor = new CustomProgressMonitor(null, null, "", 0, 100);
            // Passes only if both the 40-byte record and the 4-byte header are collected whole
            // across their two parts.
            assertEquals(2048, split.GetSlotData(1).length);
        }
    }
}
