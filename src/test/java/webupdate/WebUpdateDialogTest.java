/*
 * Tests the update dialog against a local HTTP server that serves files from the temporary folder,
 * with the JVM proxy properties routing the dialog's HTTP requests to it. Each test writes
 * version.txt into the served folder, builds the dialog on the Swing event thread, then checks its
 * labels and download button. The server and proxy properties are shared by every test and last
 * for the whole class.
 */
package webupdate;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import app.App;
import main.TestSupport;
import stubs.UpdateServerStandIn;

/** The update check of App's address, reached through the proxy settings at the update stand-in. */
public class WebUpdateDialogTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static HttpServer server;
    static Path folder;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy port.
        server = UpdateServerStandIn.start(0, tmp.getRoot().toPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        folder = Files.createDirectories(tmp.getRoot().toPath().resolve("soporte/nep/upg/musica"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static WebUpdateDialog open(String versionTxt) throws Exception {
        Path version = folder.resolve("version.txt");
        // Deleting first lets a null argument test a missing file, since every test writes into
        // the same folder.
        Files.deleteIfExists(version);
        if (versionTxt != null)
            Files.write(version, versionTxt.getBytes());
        // The one-element array carries the dialog out of the lambda, and invokeAndWait returns
        // only after the constructor has run.
        WebUpdateDialog[] dlg = new WebUpdateDialog[1];
        SwingUtilities.invokeAndWait(() -> dlg[0] = new WebUpdateDialog(null, false, new App()));
        return dlg[0];
    }

    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        Files.write(folder.resolve("musica-1.31.jar"), "nueva".getBytes());
        WebUpdateDialog dlg = open("1.31\nmusica-1.31.jar\n");
        assertEquals("Versi\u00f3n publicada: 1.31", dlg.lblPublicada.getText());
        assertTrue(dlg.butDescargar.isEnabled());

        File target = new File(tmp.getRoot(), "descargado.jar");
        // invokeLater is used because the click opens a file chooser that blocks until it is
        // answered, and waitFor finds that chooser.
        SwingUtilities.invokeLater(dlg.butDescargar::doClick);
        JFileChooser jfc = TestSupport.waitFor(JFileChooser.class, c -> true);
        assertEquals("musica-1.31.jar", jfc.getSelectedFile().getName());
        SwingUtilities.invokeAndWait(() -> {
            jfc.setSelectedFile(target);
            jfc.approveSelection();
        });
        // The download finishes after the click, so the loop polls up to 100 times at 100 ms
        // (about 10 seconds) before the file is read.
        for (int i = 0; i < 100 && !dlg.lblEstado.getText().startsWith("Descargado"); i++)
            Thread.sleep(100);
        assertEquals("nueva", new String(Files.readAllBytes(target.toPath())));
        dlg.dispose();
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        WebUpdateDialog dlg = open("1.30\nmusica-1.30.jar\n");
        assertEquals("El programa est\u00e1 actualizado.", dlg.lblEstado.getText());
        assertFalse(dlg.butDescargar.isEnabled());
        dlg.dispose();
    }

    @Test
    public void missingOrMalformedVersionShowsAnError() throws Exception {
        // The cases are no version.txt (a 404 from the server), a version that is not numeric, and
        // a file with only the version line.
        for (String versionTxt : new String[] {null, "uno.dos\nmusica.jar\n", "1.31\n"}) {
            WebUpdateDialog dlg = open(versionTxt);
            assertTrue(dlg.lblEstado.getText(), dlg.lblEstado.getText().startsWith("Error"));
            assertFalse(dlg.butDescargar.isEnabled());
            dlg.dispose();
        }
    }
}
