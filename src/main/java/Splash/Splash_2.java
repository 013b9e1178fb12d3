package Splash;

import app.App;

import javax.swing.JOptionPane;

public class Splash_2 {

    /** Ventana "Acerca de este programa" con la version instalada. */
    public static void showAboutBox() {
        JOptionPane.showMessageDialog(null, App.getVersionString(), "Acerca de este programa",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
