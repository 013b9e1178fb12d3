/*
 * Drives mainFrame on the event dispatch thread against a DeviceStandIn server whose music slot 0
 * is written beforehand with 40960 bytes. The frame is subclassed so each progressReady call also
 * queues "name description", which lets tests wait for a background send to finish. Cell edits go
 * through the table's setValueAt, and the tests read the result back from the device through the
 * frame's own socket.
 */
package main;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import UI.CustomProgressMonitor;
import msocket.MSlot;
import msocket.MSocket;
import stubs.DeviceStandIn;

/** The window driven as a user drives it, against the device stand-in. */
public class mainFrameTest {

    mainFrame frame;
    /**
     * Holds one entry per finished background task; edit() and the tests poll it with timeouts.
     */
    BlockingQueue<String> ready = new LinkedBlockingQueue<>();

    @Before
    public void refresh() throws Exception {
        DeviceStandIn device = TestSupport.startDevice();
        // music slot 1 holds 5 seconds of audio
        MSocket s = new MSocket("localhost", device.getPort());
        s.ProgressMonitor = new CustomProgressMonitor(null, null, "", 0, 100);
        MSlot m = new MSlot();
        m.id = 0;
        m.type = MSlot.MUS_TYPE_MUSIC;
        m.descr = "Bach";
        // 40960 bytes at 8000 a second are 5.12 seconds, shown as "5 seg".
        s.SaveSlotData(m, new byte[40960]);
        s.Close();

        // The frame is built, shown and refreshed inside invokeAndWait, so the refresh click has
        // run before each test begins.
        SwingUtilities.invokeAndWait(() -> {
            frame = new mainFrame() {
                @Override
                public void progressReady(String procName, String description, Exception error) {
                    super.progressReady(procName, description, error);
                    ready.add(procName + " " + description);
                }
            };
            frame.serverName.setText("localhost");
            frame.serverPort.setText(String.valueOf(device.getPort()));
            frame.setSize(800, 600);
            frame.setVisible(true);
            frame.butActualizar.doClick();
        });
    }

    @After
    public void close() {
        frame.dispose();
    }

    /** Edits a cell as the table's editor does, and waits for the slot to reach the device. */
    MSlot edit(Object value, int col) throws Exception {
        // invokeAndWait returns once the edit is applied on the event thread, but the send to the
        // device finishes later, hence the wait on ready.
        SwingUtilities.invokeAndWait(() -> frame.tableSlots.setValueAt(value, 0, col));
        assertEquals("SendSingleSlotInfo OK", ready.poll(20, TimeUnit.SECONDS));
        return frame.sock.GetSlotInfo(0);
    }

    @Test
    public void refreshFillsBothTables() {
        // The status already reads "OK" right after setup, so the refresh completed within the
        // click.
        assertEquals("OK", frame.status.getText());
        assertEquals(4, frame.tableModel.getRowCount());
        assertEquals(10, frame.tableModelAds.getRowCount());
        assertEquals("Bach", frame.tableModel.getValueAt(0, TableUtils.INDEX_DESC));
        assertEquals("5 seg", frame.tableModel.getValueAt(0, TableUtils.INDEX_DUR));
        assertEquals(Boolean.TRUE, frame.tableModel.getValueAt(0, TableUtils.INDEX_TYPE));
        assertEquals(Boolean.FALSE, frame.tableModelAds.getValueAt(0, TableUtils.INDEX_TYPE));
    }

    @Test
    public void sendAllButtonIsInTheWindowAndSends() throws Exception {
        // Checks that the button is laid out in the visible window, not only created.
        assertTrue(frame.butDownload.isShowing());
        SwingUtilities.invokeAndWait(frame.butDownload::doClick);
        assertEquals("SendAllSlotInfo OK", ready.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void editedCellsAreSentAtOnce() throws Exception {
        MSlot m = edit("Sonata para violonchelo n\u00famero 1", TableUtils.INDEX_DESC);
        // The description is cut to its first 27 characters.
        assertEquals("Sonata para violonchelo n\u00fam", m.descr);
        assertEquals(m.descr, frame.tableModel.getValueAt(0, TableUtils.INDEX_DESC));

        // Three fragments are stored as 24000. Text that is not a number stores 0 and shows as
        // "No".
        assertEquals(24000, edit("3", TableUtils.INDEX_FRAG).cortar_cada);
        assertEquals(0, edit("tres", TableUtils.INDEX_FRAG).cortar_cada);
        assertEquals("No", frame.tableModel.getValueAt(0, TableUtils.INDEX_FRAG));

        // Unchecking the type column empties the slot on the device.
        assertEquals(MSlot.MUS_TYPE_EMPTY, edit(false, TableUtils.INDEX_TYPE).type);
    }

    @Test
    public void slotWithoutAudioCannotBeActivated() throws Exception {
        // Uses invokeLater, not invokeAndWait, because the edit opens a message box that waits for
        // an answer and would hold both the event thread and this call.
        SwingUtilities.invokeLater(() -> frame.tableSlots.setValueAt(true, 1, TableUtils.INDEX_TYPE));
        assertEquals("Antes de poder activar este audio debe cargar un archivo.",
                TestSupport.answerMessage(JOptionPane.OK_OPTION));
        // Runs an empty task so that every earlier event-thread task, including the handling after
        // the answer, has finished before the checks.
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals(Boolean.FALSE, frame.tableModel.getValueAt(1, TableUtils.INDEX_TYPE));
        assertEquals(MSlot.MUS_TYPE_EMPTY, TableUtils.getMSlot(true, 1).type);
        // No send follows the refused edit.
        assertNull(ready.poll(1, TimeUnit.SECONDS));
    }
}
