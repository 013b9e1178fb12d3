/*
 * STAND-IN for the music-on-hold device, which can't be had here. It is not the device:
 * it keeps 14 slots (0-3 music, 4-13 ads) in memory and answers the commands that
 * msocket.MSocket sends, so that the program can run against it.
 *
 *   java stubs/DeviceStandIn.java [port, default 8675] [password, default 1234]
 *
 * Listens on the loopback address and serves one connection after another until killed.
 * A new stand-in is erased flash: every 40-byte slot record is 0xFF and no slot has audio.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class DeviceStandIn {

    static final int OK = 0x54, REFUSED = 0x57, PAGE = 2048, SLOTS = 14, MUSIC_SLOTS = 4,
            RECORD = 40, PASSWD = 20;
    static final int MUSIC_MAX = 38 * PAGE * 64, AD_MAX = 512 * PAGE;

    final byte[][] info = new byte[SLOTS][RECORD];
    final byte[][] audio = new byte[SLOTS][0];
    byte[] password;
    final ServerSocket server;

    public DeviceStandIn(int port, String password) throws IOException {
        this.password = Arrays.copyOf(password.getBytes("ISO-8859-1"), PASSWD);
        for (byte[] record : info)
            Arrays.fill(record, (byte) 0xff);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves one connection after another, until the process ends. */
    public void serve() {
        while (true) {
            try (Socket s = server.accept()) {
                handle(new DataInputStream(s.getInputStream()), s.getOutputStream());
            } catch (Exception e) {
                System.out.println("conexion terminada: " + e);
            }
        }
    }

    void handle(DataInputStream in, OutputStream out) throws IOException {
        int cmd;
        while ((cmd = in.read()) >= 0) {
            switch (cmd) {
            case 0x12: // ping
                out.write(0x12);
                break;
            case 0x17: { // auth
                out.write(OK);
                byte[] p = readBytes(in, PASSWD);
                out.write(Arrays.equals(p, password) ? OK : REFUSED);
                break;
            }
            case 0x19: // set password
                out.write(OK);
                password = readBytes(in, PASSWD);
                out.write(OK);
                break;
            case 0x20: // currently playing
                out.write(playing());
                break;
            case 0x13: { // slot info
                out.write(OK);
                out.write(info[in.readUnsignedByte()]);
                break;
            }
            case 0x14: { // save slot info
                out.write(OK);
                byte[] record = readBytes(in, RECORD);
                int id = record[0] & 0xff;
                if (id >= SLOTS || le32(record, 4) > max(id)) {
                    out.write(REFUSED);
                } else {
                    info[id] = record;
                    out.write(OK);
                }
                break;
            }
            case 0x15: { // save slot data
                out.write(OK);
                int slot = in.readUnsignedByte();
                out.write(OK);
                long length = le32(readBytes(in, 4), 0);
                if (length > max(slot) || length % PAGE != 0) {
                    out.write(REFUSED);
                    break;
                }
                out.write(OK);
                byte[] data = new byte[(int) length];
                for (int off = 0; off < data.length; off += PAGE) {
                    in.readFully(data, off, PAGE);
                    out.write(OK);
                }
                audio[slot] = data;
                out.write(OK);
                break;
            }
            case 0x16: { // slot data
                out.write(OK);
                byte[] data = audio[in.readUnsignedByte()];
                int n = data.length;
                out.write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
                if (in.read() != OK)
                    return;
                out.write(data);
                break;
            }
            default:
                System.out.println("comando desconocido: " + cmd);
            }
            out.flush();
        }
    }

    /** The first music slot of type music (0), else the first ad slot of type ad (1), else 0xFF. */
    int playing() {
        for (int i = 0; i < SLOTS; i++)
            if (info[i][1] == (i < MUSIC_SLOTS ? 0 : 1))
                return i;
        return 0xff;
    }

    static int max(int slot) {
        return slot < MUSIC_SLOTS ? MUSIC_MAX : AD_MAX;
    }

    static long le32(byte[] b, int off) {
        return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24;
    }

    static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    public static void main(String[] args) throws IOException {
        DeviceStandIn device = new DeviceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8675,
                args.length > 1 ? args[1] : "1234");
        System.out.println("Stand-in del equipo en " + device.server.getLocalSocketAddress());
        device.serve();
    }
}
