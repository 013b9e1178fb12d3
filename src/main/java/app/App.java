/*
 * Supplies the application's name, version and upgrade base address to the update framework.
 * Versions are compared as one integer, major times 100 plus minor, so 1.30 becomes 130.
 */
package app;

import webupdate.AppUpdate;

public class App implements AppUpdate{

    public static final String NombreApp = "Acme Administrador de Música en Espera";
    public static final int MajorVersion = 1;
    public static final int MinorVersion = 30;

    public static String getVersionString(){
        String s = NombreApp + " v" + MajorVersion + ".";
        // Pads the minor number to two digits, giving v1.30, or v1.05 for minor 5.
        s += String.format("%1$02d", MinorVersion);
        return s;
    }

    @Override
    public int getIntVersion() {
        return getIntVersion(MajorVersion, MinorVersion);
    }

    @Override
    public int getIntVersion(int MajorVal, int MinorVal) {
        return MajorVal * 100 + MinorVal;
    }

    @Override
    public String getWebUpgradeBase() {
        return "http://www.vendor.example/soporte/nep/upg/musica";
    }

}
