/*
 * Converts between ints 0..255 and signed Java bytes in both directions, e.g. 200 ↔ -56.
 */
package msocket;

/**
 * Metodos para convertir datos
 */
public class myCast {
     static byte intToByte(int i) {
        if(i < 128)
            return (byte)i;
        else
            return (byte)(i - 256);
    }
     static int byteToInt(byte i) {
        if(i >= 0)
            return i;
        else
            return i + 256;
    }
}
