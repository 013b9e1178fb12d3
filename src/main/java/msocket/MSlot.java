/*
 * Holds one slot record (id, type, byte length, cut interval, description) and converts it to and
 * from a fixed 40-byte layout. The layout is: id byte, type byte, two zero padding bytes, duracion
 * as a little-endian int, cortar_cada as a little-endian int, then 28 description bytes.
 * fromByteArray rebuilds a record and rejects it through CheckData, so every decoded slot has
 * passed the same range checks. The type constants double as indexes into typeAsString.
 */
package msocket;

/**
 * Public implementation of the MusicSlot object to manage Music Slots
 * */
public class MSlot {

    public static int MUS_TYPE_MUSIC = 0;
    public static int MUS_TYPE_AD = 1;
    public static int MUS_TYPE_EMPTY = 2;
    /**
     * Indexed by the MUS_TYPE_* values 0..2, so a type outside that range makes getTypeAsString
     * throw ArrayIndexOutOfBoundsException.
     */
    public static String[] typeAsString = {"Música", "Propaganda", "Desactivado"};

    public int id;
    public int type;
    public int duracion;
    public int cortar_cada;
    public String descr;

    /**
     * Descriptions are stored in exactly this many bytes. Longer text is cut off and shorter text
     * is zero-filled.
     */
    public static int music_slot_descr_size = 28;
    /**
     * 3 int + Description size*/
    public static int music_slot_size = 12 + music_slot_descr_size;
    public static int NUM_TYPES = 3;
    public final static int FLASH_SECTOR_SIZE = 2048;
    /**
     * 38*2048*64 = 4,980,736 bytes for a music slot; the ad limit below works out to 512*2048 =
     * 1,048,576 bytes.
     */
    public static int MUS_MAX_DURACION = 38*FLASH_SECTOR_SIZE*64;
    public static int AD_MAX_DURACION = 512*FLASH_SECTOR_SIZE;
    /**
     * Slot ids 0..3 are music slots and ids 4..13 are ad slots, so TOTAL_NUM_SLOTS equals 4 + 10.
     */
    public final static int MUS_NUM_SLOTS = 4;
    public final static int AD_NUM_SLOTS = 10;
    public final static int TOTAL_NUM_SLOTS = 14;


    /**
     * Uses only the argument, not this object's id field.
     */
    public boolean idIsMusic(int id) {
        if(id < MUS_NUM_SLOTS)
            return true;
        else
            return false;
    }

    public String getTypeAsString() {
        return (typeAsString[type]);
    }

     public static String getTypeAsString(int type) {
        return (typeAsString[type]);
    }

    /**
     * The length limit depends on the slot id, not on type. For example, id 5 is an ad slot, so
     * duracion 1,048,576 fails because it is >= AD_MAX_DURACION.
     */
    public boolean CheckData() {
        if(id >= TOTAL_NUM_SLOTS)
            return false;
        if(type >= NUM_TYPES)
            return false;
        if(idIsMusic(id)) {
            if(duracion >= MUS_MAX_DURACION)
                    return false;
        }
        else
            if(duracion >= AD_MAX_DURACION)
                    return false;
        
        if(duracion < 0)
            return false;
        return true;
    }

    /**
     * Integers are written low byte first. For example, duracion 4096 becomes bytes 4..7 = 0, 16,
     * 0, 0. Each description char is cast to byte, so only its low 8 bits survive.
     */
    public byte[] toByteArray() {
        byte[] data = new byte[MSlot.music_slot_size];
        data[0] = myCast.intToByte(id & 0xff);
        data[1] = myCast.intToByte(type & 0xff);
        data[3] = data[2] = 0;
        data[4] = myCast.intToByte(duracion & 0xff);
        data[5] = myCast.intToByte((duracion >> 8) & 0xff);
        data[6] = myCast.intToByte((duracion >> 16) & 0xff);
        data[7] = myCast.intToByte((duracion >> 24) & 0xff);
        data[8] = myCast.intToByte(cortar_cada & 0xff);
        data[9] = myCast.intToByte((cortar_cada >> 8) & 0xff);
        data[10] = myCast.intToByte((cortar_cada >> 16) & 0xff);
        data[11] = myCast.intToByte((cortar_cada >> 24) & 0xff);
        for(int i = 0; i < MSlot.music_slot_descr_size; i++) {
            if(i < descr.length())
                data[12+i] = (byte)descr.charAt(i);
            else
                data[12+i] = 0;
        }
        return data;
    }

    /**
     * The length check must pass before any index is read, because the fixed offsets up to 39
     * assume exactly music_slot_size bytes.
     */
    public static MSlot fromByteArray(byte[] data) throws Exception{
        if (data.length != music_slot_size)
          throw new Exception("Error longitud de byte[]");
        MSlot m = new MSlot();

        m.id = myCast.byteToInt(data[0]);
        m.type = myCast.byteToInt(data[1]);
        // Saltamos 2 bytes del padding
        m.duracion = myCast.byteToInt(data[4]) | (myCast.byteToInt(data[5]) << 8) |
                (myCast.byteToInt(data[6]) << 16) | (myCast.byteToInt(data[7]) << 24);
        m.cortar_cada = myCast.byteToInt(data[8]) | (myCast.byteToInt(data[9]) << 8) |
                (myCast.byteToInt(data[10]) << 16) | (myCast.byteToInt(data[11]) << 24);

        // Obtenemos la descripcion del slot.
        m.descr = "";
        // Zero bytes are skipped rather than ending the string, so a zero in the middle of the
        // field simply drops out.
        for(int i = 0; (i < music_slot_descr_size); i++) {
            if (data[12+i] != 0)
                m.descr += (char) myCast.byteToInt(data[12+i]);
        }
        // Validamos que el resultado sea posible.
        if(!m.CheckData())
            throw new Exception("Error validando char array");
        return m;
    }

    /**
     * cortar_cada is printed only for music slots.
     */
    public void PrintData() {
        System.out.println("ID: " + id);
        System.out.println("Tipo: " + type);
        System.out.println("Duración: " + duracion);
        if (type == MUS_TYPE_MUSIC)
            System.out.println("Cortar cada: " + cortar_cada);
        System.out.println("Descripción: " + descr);
    }
}
