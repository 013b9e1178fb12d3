/*
 * Shows the installed version, reads version.txt from the update base while the dialog is built,
 * and enables the download button only when the published version is higher. checkVersion sets
 * fileName and the labels, and actionPerformed later uses fileName to fetch that file from the
 * same base and save it where the user chooses. Failures in either step are shown in lblEstado
 * rather than thrown. pack() runs after each step because the label texts change length.
 */
package webupdate;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialogo "Actualizar Software". Lee getWebUpgradeBase() + "/version.txt":
 * linea 1, MAJOR.MINOR de la version publicada; linea 2, el nombre de su archivo
 * bajo la misma direccion. Si es mas nueva que la instalada, permite descargarla.
 */
public class WebUpdateDialog extends JDialog implements ActionListener {

    AppUpdate app;
    /**
     * Name of the published file, taken from the second line of version.txt. Only a successful
     * checkVersion sets it, and that is also the only path that enables butDescargar.
     */
    String fileName;
    JLabel lblPublicada = new JLabel("Versi\u00f3n publicada: -");
    JLabel lblEstado = new JLabel();
    JButton butDescargar = new JButton("Descargar...");
    JButton butCerrar = new JButton("Cerrar");

    public WebUpdateDialog(Frame owner, boolean modal, AppUpdate app) {
        super(owner, "Actualizar Software", modal);
        this.app = app;

        JPanel info = new JPanel(new GridLayout(0, 1));
        info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        info.add(new JLabel("Versi\u00f3n instalada: " + versionString(app.getIntVersion())));
        info.add(lblPublicada);
        info.add(lblEstado);
        JPanel buttons = new JPanel();
        buttons.add(butDescargar);
        buttons.add(butCerrar);
        butDescargar.addActionListener(this);
        butCerrar.addActionListener(this);
        // Stays disabled until checkVersion finds a newer version, so the download branch never
        // runs without fileName.
        butDescargar.setEnabled(false);
        add(info, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        // The network read runs here, on the thread building the dialog. Any failure, including a
        // malformed version.txt, only leaves a message, and the dialog still opens.
        try {
            checkVersion();
        } catch (Exception e) {
            lblEstado.setText("Error consultando la versi\u00f3n publicada: " + e);
        }
        pack();
    }

    private void checkVersion() throws Exception {
        String[] lines;
        try (InputStream in = new URL(app.getWebUpgradeBase() + "/version.txt").openStream()) {
            // Trimming, then splitting on newlines together with the whitespace around them, also
            // drops carriage returns. So "2.3\r\nprog.jar\r\n" gives ["2.3", "prog.jar"].
            lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s*\n\\s*");
        }
        if (lines.length < 2 || !lines[0].matches("\\d+\\.\\d+"))
            throw new Exception("version.txt no v\u00e1lido");
        String[] v = lines[0].split("\\.");
        // "2.3" becomes getIntVersion(2, 3), which is comparable with the installed value.
        int published = app.getIntVersion(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
        fileName = lines[1];
        lblPublicada.setText("Versi\u00f3n publicada: " + versionString(published));
        if (published > app.getIntVersion()) {
            lblEstado.setText("Hay una versi\u00f3n nueva disponible.");
            butDescargar.setEnabled(true);
        } else {
            lblEstado.setText("El programa est\u00e1 actualizado.");
        }
    }

    private static String versionString(int v) {
        // 105 becomes "1.05" and 230 becomes "2.30", because the minor part is always padded to
        // two digits.
        return v / 100 + "." + String.format("%1$02d", v % 100);
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == butCerrar) {
            dispose();
            return;
        }
        // Any event not from butCerrar comes from butDescargar, the only other button registered.
        JFileChooser jfc = new JFileChooser();
        jfc.setSelectedFile(new File(fileName));
        if (jfc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try (InputStream in = new URL(app.getWebUpgradeBase() + "/" + fileName).openStream()) {
            Files.copy(in, jfc.getSelectedFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            lblEstado.setText("Descargado en " + jfc.getSelectedFile().getAbsolutePath());
        } catch (Exception e) {
            lblEstado.setText("Error en la descarga: " + e);
        }
        pack();
    }
}
