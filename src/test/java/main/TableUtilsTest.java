/*
 * Exercises TableUtils against the DeviceStandIn server through a real MSocket. It fills the music
 * and ad table models from the slots, uploads a WAV into a slot and saves it back, refuses audio
 * too long for an ad slot, and sends every slot. Background tasks report through listener, which
 * queues the task name and its error. report() takes one entry, so each call must match one
 * finished task.
 */
package main;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import UI.CustomProgressMonitor;
import msocket.MSlot;
import msocket.MSocket;

public class TableUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MSocket sock;
    DefaultTableModel tmMus = TableUtils.newTableModel();
    DefaultTableModel tmAds = TableUtils.newTableModel();
    BlockingQueue<Object[]> done = new LinkedBlockingQueue<>();
    /**
     * The description argument is dropped, so tests compare only the task name and the error,
     * which is null on success.
     */
    MyProgressListener listener = (task, descr, e) -> done.add(new Object[] {task, e});

    @Before
    public void connect() throws Exception {
        sock = new MSocket("localhost", TestSupport.startDevice().getPort());
        sock.ProgressMonitor = new CustomProgressMonitor(null, null, "", 0, 100);
        // Binds both models to tables before any fill; every test then calls fill() first.
        TableUtils.InitTable(tmMus, tmAds, new JTable(tmMus), new JTable(tmAds));
    }

    @After
    public void close() throws Exception {
        sock.Close();
    }

    void fill() throws Exception {
        TableUtils.FillTableFromNXP(true, tmMus, sock);
        TableUtils.FillTableFromNXP(false, tmAds, sock);
    }

    Object[] row(DefaultTableModel tm, int row) {
        Object[] r = new Object[tm.getColumnCount()];
        for (int i = 0; i < r.length; i++)
            r[i] = tm.getValueAt(row, i);
        return r;
    }

    /** The listener's report of the background task: its name and error. */
    Object[] report() throws Exception {
        // Waits up to 20 seconds for the background task, so a lost report fails the test instead
        // of blocking it.
        Object[] r = done.poll(20, TimeUnit.SECONDS);
        assertNotNull("sin respuesta", r);
        return r;
    }

    @Test
    public void fillsErasedSlotsAsEmptyThenWrittenOnes() throws Exception {
        fill();
        // There are four music rows and ten ad rows: slots 0 to 3 are music and 4 to 13 are ads.
        // So slot id 4 shows as ad row 0.
        assertEquals(4, tmMus.getRowCount());
        assertEquals(10, tmAds.getRowCount());
        // An erased slot reads as inactive, with no description, zero length and no fragmenting.
        // Music rows carry one more column than ad rows.
        assertArrayEquals(new Object[] {1, false, "", "0 seg", "No"}, row(tmMus, 0));
        assertArrayEquals(new Object[] {10, false, "", "0 seg"}, row(tmAds, 9));

        MSlot m = new MSlot();
        m.id = 1;
        m.type = MSlot.MUS_TYPE_MUSIC;
        m.duracion = 80000;
        m.cortar_cada = 24000;
        m.descr = "Bach";
        sock.SaveSlotInfo(m);
        m.id = 4;
        m.type = MSlot.MUS_TYPE_AD;
        m.descr = "Oferta";
        sock.SaveSlotInfo(m);
        fill();
        // 80000 bytes at 8000 a second show as "10 seg", and cortar_cada 24000 at the same rate
        // shows as 3.
        assertArrayEquals(new Object[] {2, true, "Bach", "10 seg", "3"}, row(tmMus, 1));
        assertArrayEquals(new Object[] {1, true, "Oferta", "10 seg"}, row(tmAds, 0));
        // The ad was saved from the same MSlot, still holding cortar_cada 24000, yet it reads back
        // as 0.
        assertEquals(0, TableUtils.getMSlot(false, 0).cortar_cada);
    }

    @Test
    public void uploadsAWavAndDownloadsItBack() throws Exception {
        fill();
        File wav = TestSupport.writeTone(tmp.newFile("in.wav"), 16000, 1, 24000);
        TableUtils.UploadWAV(null, false, sock, 1, wav.getPath(), listener);
        assertArrayEquals(new Object[] {"UploadAudio", null}, report());
        // 1.5 s at 8000 bytes a second, padded to whole 2048-byte pages
        assertEquals(12288, TableUtils.getMSlot(false, 1).duracion);
        fill();
        // 12288 bytes are 1.536 seconds, shown truncated as "1 seg"; ad row 0 is left untouched.
        assertEquals("1 seg", tmAds.getValueAt(1, TableUtils.INDEX_DUR));
        assertEquals("0 seg", tmAds.getValueAt(0, TableUtils.INDEX_DUR));

        File out = tmp.newFile("out.wav");
        TableUtils.SaveSlotAudioToWAV(false, sock, 1, out.getPath(), listener);
        assertArrayEquals(new Object[] {"SaveAudio", null}, report());
        AudioFormat f = AudioSystem.getAudioFileFormat(out).getFormat();
        assertEquals(8000f, f.getSampleRate(), 0);
        // The saved file keeps all 12288 samples at 8000 Hz, padding included.
        assertEquals(12288, AudioSystem.getAudioFileFormat(out).getFrameLength());
    }

    @Test
    public void uploadTooLongForAnAdSlotIsReportedAsError() throws Exception {
        fill();
        // an ad slot holds 512 pages of 2048 bytes: about 131 seconds
        File wav = TestSupport.writeTone(tmp.newFile("largo.wav"), 8000, 1, 8000 * 132);
        // 132 seconds at 8000 Hz is 1056000 bytes, more than 512 × 2048 = 1048576, so this upload
        // must fail.
        TableUtils.UploadWAV(null, false, sock, 0, wav.getPath(), listener);
        Object[] r = report();
        assertEquals("UploadAudio", r[0]);
        assertNotNull(r[1]);
        fill();
        // The failed upload leaves ad slot 0 with no audio.
        assertEquals("0 seg", tmAds.getValueAt(0, TableUtils.INDEX_DUR));
    }

    @Test
    public void sendsAllSlots() throws Exception {
        fill();
        TableUtils.UpdateSlotDescription(false, 2, "Oferta");
        TableUtils.UpdateSlotDescription(true, 3, "Bach");
        TableUtils.SendAllSlotInfo(null, sock, listener);
        assertArrayEquals(new Object[] {"SendAllSlotInfo", null}, report());
        // After SendAllSlotInfo the device holds both descriptions: ad row 2 is slot 6 (4 + 2),
        // and music row 3 is slot 3.
        assertEquals("Oferta", sock.GetSlotInfo(6).descr);
        assertEquals("Bach", sock.GetSlotInfo(3).descr);
        // No slot was activated, so every slot keeps the empty type, including the ones given a
        // description.
        for (int i = 0; i < MSlot.TOTAL_NUM_SLOTS; i++)
            assertEquals(MSlot.MUS_TYPE_EMPTY, sock.GetSlotInfo(i).type);
    }
}
