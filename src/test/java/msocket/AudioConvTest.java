/*
 * Checks AudioConv's conversions. It reads any PCM WAV into the 8000 Hz mono 16-bit form, makes
 * mu-law round trips within the codec's error, normalizes to full scale and pads to whole pages,
 * and rejects input that is not WAV.
 */
package msocket;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import main.TestSupport;

public class AudioConvTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsAnyPcmWavAsDeviceFormatAndWritesIt() throws Exception {
        // One second of stereo at 16 kHz, so both resampling and down-mixing run. The tolerance of
        // 10 samples allows for the converter's edges.
        File in = TestSupport.writeTone(tmp.newFile("in.wav"), 16000, 2, 16000);
        short[] pcm = AudioConv.getLinearFromWav(in.getPath());
        // one second at 8 kHz mono
        assertEquals(8000, pcm.length, 10);
        int peak = 0;
        for (short s : pcm)
            peak = Math.max(peak, Math.abs(s));
        // The tone's amplitude of 10000 must come through within 500.
        assertEquals(10000, peak, 500);

        File out = tmp.newFile("out.wav");
        AudioConv.saveLinearToWav(out.getPath(), pcm);
        AudioFormat f = AudioSystem.getAudioFileFormat(out).getFormat();
        assertEquals(8000f, f.getSampleRate(), 0);
        assertEquals(1, f.getChannels());
        assertEquals(16, f.getSampleSizeInBits());
        // The saved file is already in the device format, so reading it back gives exactly the
        // same samples.
        assertArrayEquals(pcm, AudioConv.getLinearFromWav(out.getPath()));
    }

    @Test
    public void ulawRoundTripStaysWithinTheCodecError() throws Exception {
        short[] pcm = new short[2001];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (short) ((i - 1000) * 32);
        byte[] ulaw = AudioConv.convertLinearToUlaw(pcm);
        assertEquals(pcm.length, ulaw.length);
        short[] back = AudioConv.convertUlawToLinear(ulaw);
        for (int i = 0; i < pcm.length; i++)
            assertEquals("muestra " + i, pcm[i], back[i], Math.abs(pcm[i]) / 16 + 16);
        // the padding byte of erased flash is silence
        assertEquals(0, AudioConv.convertUlawToLinear(new byte[] {(byte) 0xff})[0]);
    }

    @Test
    public void normalizesToFullRangeAndPadsToWholePages() {
        // The peak of 2000 scales every sample by 32767/2000, truncated: 1000 gives 16383 and 500
        // gives 8191.
        assertArrayEquals(new short[] {16383, -32767, 8191},
                AudioConv.normalizeLinearPCM(new short[] {1000, -2000, 500}));
        // An all-zero input has peak 0, so it is returned unchanged rather than divided by zero.
        assertArrayEquals(new short[] {0, 0}, AudioConv.normalizeLinearPCM(new short[] {0, 0}));

        byte[] ulaw = new byte[3000];
        byte[] padded = AudioConv.roundUlawToUpper(ulaw, 2048);
        // 3000 bytes round up to two pages of 2048, and an exact multiple stays as it is.
        assertEquals(4096, padded.length);
        assertEquals(0, padded[2999]);
        for (int i = 3000; i < padded.length; i++)
            assertEquals((byte) 0xff, padded[i]);
        assertEquals(2048, AudioConv.roundUlawToUpper(new byte[2048], 2048).length);
    }

    @Test(expected = Exception.class)
    public void refusesAFileThatIsNotWav() throws Exception {
        File f = tmp.newFile("texto.wav");
        Files.write(f.toPath(), "esto no es audio".getBytes());
        AudioConv.getLinearFromWav(f.getPath());
    }
}
