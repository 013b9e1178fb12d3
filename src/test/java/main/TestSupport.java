package main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import stubs.DeviceStandIn;

/** Test helpers: the device stand-in on a free port, WAV files, and windows as a user sees them. */
public class TestSupport {

    public static DeviceStandIn startDevice() throws Exception {
        DeviceStandIn device = new DeviceStandIn(0, "1234");
        Thread t = new Thread(device::serve);
        t.setDaemon(true);
        t.start();
        return device;
    }

    /** Writes a 440 Hz tone, 16-bit PCM, at the given rate and channels. */
    public static File writeTone(File file, float rate, int channels, int frames) throws Exception {
        byte[] data = new byte[frames * channels * 2];
        for (int i = 0; i < frames * channels; i++) {
            short s = (short) (10000 * Math.sin(i / channels * 2 * Math.PI * 440 / rate));
            data[2 * i] = (byte) s;
            data[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Waits up to 10 s for a component of that type, in a showing window, that matches. */
    public static <T extends Component> T waitFor(Class<T> type, Predicate<T> match) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? find(w, type, match) : null;
                if (found != null)
                    return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No aparece " + type.getSimpleName());
    }

    static <T extends Component> T find(Component c, Class<T> type, Predicate<T> match) {
        if (type.isInstance(c) && match.test(type.cast(c)))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Waits for a message box (not a progress monitor's pane), answers it and returns its message. */
    public static String answerMessage(int value) throws Exception {
        JOptionPane pane = waitFor(JOptionPane.class, p -> p.getMessage() instanceof String);
        String msg = String.valueOf(pane.getMessage());
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
        return msg;
    }
}
