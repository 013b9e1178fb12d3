package main;

import java.awt.Graphics;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Tabla con una imagen de fondo centrada, visible donde no hay filas.
 */
public class JNexoTable extends JTable {

    private ImageIcon backgroundImage;

    public JNexoTable(TableModel model) {
        super(model);
        // El fondo lo pinta paintComponent, debajo de las filas.
        setOpaque(false);
    }

    public void setBackgroundImage(ImageIcon image) {
        backgroundImage = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (backgroundImage != null)
            backgroundImage.paintIcon(this, g, (getWidth() - backgroundImage.getIconWidth()) / 2,
                    (getHeight() - backgroundImage.getIconHeight()) / 2);
        super.paintComponent(g);
    }

    /** Returns an ImageIcon from the resources of this package, or null if the path was invalid. */
    public static ImageIcon createImageIcon(String path, String description) {
        URL imgURL = JNexoTable.class.getResource(path);
        if (imgURL == null) {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
        return new ImageIcon(imgURL, description);
    }
}
