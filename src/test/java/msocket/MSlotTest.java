/*
 * Checks MSlot's 40-byte record. It covers field positions with little-endian integers, reading
 * back through fromByteArray, and the checks that refuse erased, mis-sized or out-of-range
 * records.
 */
package msocket;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MSlotTest {

    static MSlot slot(int id, int type, int duracion) {
        MSlot m = new MSlot();
        m.id = id;
        m.type = type;
        m.duracion = duracion;
        m.cortar_cada = 24000;
        m.descr = "Promoci\u00f3n Febrero";
        return m;
    }

    @Test
    public void byteLayoutRoundTrip() throws Exception {
        byte[] b = slot(5, MSlot.MUS_TYPE_AD, 0x000f1234).toByteArray();
        assertEquals(40, b.length);
        assertEquals(5, b[0]);
        assertEquals(MSlot.MUS_TYPE_AD, b[1]);
        // duracion 0x000f1234 sits in bytes 4 to 7, low byte first.
        assertArrayEquals(new byte[] {0x34, 0x12, 0x0f, 0}, Arrays.copyOfRange(b, 4, 8));
        // cortar_cada 24000 is 0x5dc0, stored as c0 5d 00 00.
        assertArrayEquals(new byte[] {(byte) 0xc0, 0x5d, 0, 0}, Arrays.copyOfRange(b, 8, 12));

        MSlot m = MSlot.fromByteArray(b);
        assertEquals(5, m.id);
        assertEquals(MSlot.MUS_TYPE_AD, m.type);
        assertEquals(0x000f1234, m.duracion);
        assertEquals(24000, m.cortar_cada);
        assertEquals("Promoci\u00f3n Febrero", m.descr);
    }

    @Test
    public void refusesRecordsThatCannotBeValid() {
        byte[] erased = new byte[MSlot.music_slot_size];
        Arrays.fill(erased, (byte) 0xff);
        // An all-0xFF record, which is how erased flash reads, is refused.
        assertRefused(erased, "Error validando char array");
        assertRefused(new byte[MSlot.music_slot_size + 1], "Error longitud de byte[]");

        // a music slot holds more than an ad slot
        assertTrue(slot(3, MSlot.MUS_TYPE_MUSIC, MSlot.AD_MAX_DURACION).CheckData());
        // The maximums are exclusive: a duracion equal to the limit fails, while a music slot
        // still accepts AD_MAX_DURACION.
        assertFalse(slot(3, MSlot.MUS_TYPE_MUSIC, MSlot.MUS_MAX_DURACION).CheckData());
        assertFalse(slot(4, MSlot.MUS_TYPE_AD, MSlot.AD_MAX_DURACION).CheckData());
        assertFalse(slot(4, MSlot.MUS_TYPE_AD, -1).CheckData());
        // Slot 14 is out of range, and type 3 is not an accepted type.
        assertFalse(slot(14, MSlot.MUS_TYPE_AD, 0).CheckData());
        assertFalse(slot(4, 3, 0).CheckData());
    }

    static void assertRefused(byte[] b, String msg) {
        try {
            MSlot.fromByteArray(b);
            fail("aceptado");
        } catch (Exception e) {
            assertEquals(msg, e.getMessage());
        }
    }
}
