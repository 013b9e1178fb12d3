package msocket;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Conversion del audio al formato del equipo: 8000 Hz mono, PCM lineal de 16 bits
 * o mu-law (G.711) de 8 bits. Las conversiones las hace javax.sound.
 */
public class AudioConv {

    static final AudioFormat LINEAR = new AudioFormat(8000, 16, 1, true, false);
    static final AudioFormat ULAW = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
    /** mu-law del silencio, igual que la flash borrada */
    static final byte ULAW_SILENCE = (byte) 0xff;

    /** Lee un WAV PCM y lo devuelve a 8000 Hz, mono, 16 bits. */
    public static short[] getLinearFromWav(String file) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new File(file));
        return toShorts(AudioSystem.getAudioInputStream(LINEAR, in).readAllBytes());
    }

    /** Escala el audio para que el pico llegue al maximo. */
    public static short[] normalizeLinearPCM(short[] pcm) {
        int peak = 0;
        for (short s : pcm)
            peak = Math.max(peak, Math.abs(s));
        short[] ret = new short[pcm.length];
        for (int i = 0; i < pcm.length; i++)
            ret[i] = peak == 0 ? pcm[i] : (short) (pcm[i] * (long) Short.MAX_VALUE / peak);
        return ret;
    }

    public static byte[] convertLinearToUlaw(short[] pcm) throws Exception {
        return convert(toBytes(pcm), LINEAR, ULAW);
    }

    public static short[] convertUlawToLinear(byte[] ulaw) throws Exception {
        return toShorts(convert(ulaw, ULAW, LINEAR));
    }

    /** Completa con silencio mu-law (0xFF) hasta un multiplo de size. */
    public static byte[] roundUlawToUpper(byte[] ulaw, int size) {
        byte[] ret = Arrays.copyOf(ulaw, (ulaw.length + size - 1) / size * size);
        Arrays.fill(ret, ulaw.length, ret.length, ULAW_SILENCE);
        return ret;
    }

    /** Guarda el audio como WAV de 8000 Hz, mono, 16 bits. */
    public static void saveLinearToWav(String file, short[] pcm) throws Exception {
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(toBytes(pcm)), LINEAR, pcm.length);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, new File(file));
    }

    private static byte[] convert(byte[] data, AudioFormat from, AudioFormat to) throws Exception {
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(data), from,
                data.length / from.getFrameSize());
        return AudioSystem.getAudioInputStream(to, in).readAllBytes();
    }

    private static short[] toShorts(byte[] le) {
        short[] pcm = new short[le.length / 2];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (short) ((le[2 * i] & 0xff) | (le[2 * i + 1] << 8));
        return pcm;
    }

    private static byte[] toBytes(short[] pcm) {
        byte[] le = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            le[2 * i] = (byte) pcm[i];
            le[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return le;
    }
}
