package webupdate;

/**
 * Datos que necesita WebUpdateDialog de la aplicacion que se actualiza.
 */
public interface AppUpdate {
    /** Version instalada como entero (ver getIntVersion(int, int)). */
    public int getIntVersion();

    /** Version MAJOR.MINOR como entero, comparable con getIntVersion(). */
    public int getIntVersion(int MajorVal, int MinorVal);

    /** Direccion base de las actualizaciones, sin la barra final. */
    public String getWebUpgradeBase();
}
