/*
 * Stand-in for the real tracker and storage servers, which can't be had here. It serves one group,
 * group1, on this machine, speaking the wire format of shared/protocol.md, and stores the files
 * for real at <store folder>/<remote file name>.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

public class StandInServer {
    static final String GROUP = "group1";
    private final File store;
    private final int storagePort;
    private final ServerSocket tracker;
    private final ServerSocket storage;

    /**
     * Listens on both ports of this machine's loopback address, a thread per connection.
     */
    public StandInServer(File store, int trackerPort, int storagePort) throws IOException {
        this.store = store;
        this.storagePort = storagePort;
        tracker = listen(trackerPort, true);
        storage = listen(storagePort, false);
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 22122,
                args.length > 2 ? Integer.parseInt(args[2]) : 23000);
        System.out.println("tracker and storage stand-in serving " + args[0]);
    }

    public void close() throws IOException {
        tracker.close();
        storage.close();
    }

    private ServerSocket listen(int port, boolean isTracker) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket sock = server.accept();
                    new Thread(() -> serve(sock, isTracker)).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        return server;
    }

    /**
     * Answers requests until the client closes the connection.
     */
    private void serve(Socket sock, boolean isTracker) {
        try (Socket s = sock) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                long length;
                try {
                    length = in.readLong();
                } catch (EOFException e) {
                    return;
                }
                byte cmd = in.readByte();
                in.readByte();
                byte[] body = new byte[(int) length];
                in.readFully(body);
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // Tracker commands are above 100, storage commands below.
                byte status = isTracker != (cmd > 100) ? 22 : handle(cmd,
                        new DataInputStream(new ByteArrayInputStream(body)), new DataOutputStream(answer),
                        s.getLocalAddress().getHostAddress());
                byte[] bs = status == 0 ? answer.toByteArray() : new byte[0];
                out.writeLong(bs.length);
                out.writeByte(100);
                out.writeByte(status);
                out.write(bs);
                out.flush();
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    private byte handle(byte cmd, DataInputStream body, DataOutputStream out, String ip) throws IOException {
        switch (cmd) {
        case 101:
        case 103:
        case 104:
            if (cmd != 101 && !GROUP.equals(text(body, 16))) {
                return 2;
            }
            out.write(field(GROUP, 16));
            out.write(field(ip, 15));
            out.writeLong(storagePort);
            if (cmd != 103) {
                out.writeByte(0);
            }
            return 0;
        case 11:
        case 23: {
            // Unlike a real FastDFS storage server, whose remote file names encode the source
            // server, a timestamp and the file size, this stub names each upload with a random
            // UUID and takes both directory levels from that UUID.
            String dir = String.format("M%02X", body.readByte());
            // The stub ignores the declared file size and stores every remaining body byte,
            // whereas a real storage server reads exactly the declared number of bytes.
            body.readLong();
            String ext = text(body, 6);
            String id = UUID.randomUUID().toString().replace("-", "");
            String name = dir + "/" + id.substring(0, 2) + "/" + id.substring(2, 4) + "/" + id
                    + (ext.isEmpty() ? "" : "." + ext);
            File file = new File(store, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body.readAllBytes());
            out.write(field(GROUP, 16));
            out.write(name.getBytes(StandardCharsets.ISO_8859_1));
            return 0;
        }
        case 34:
        case 36: {
            byte[] name = new byte[(int) body.readLong()];
            long offset = body.readLong();
            long size = cmd == 34 ? body.readLong() : 0;
            body.readFully(name);
            File file = new File(store, new String(name, StandardCharsets.ISO_8859_1));
            if (!file.isFile()) {
                return 2;
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                if (cmd == 36) {
                    raf.setLength(offset);
                } else {
                    byte[] data = new byte[(int) size];
                    body.readFully(data);
                    raf.seek(offset);
                    raf.write(data);
                }
            }
            return 0;
        }
        case 12: {
            String group = text(body, 16);
            File file = new File(store, new String(body.readAllBytes(), StandardCharsets.ISO_8859_1));
            return (byte) (GROUP.equals(group) && file.isFile() && file.delete() ? 0 : 2);
        }
        default:
            return 22;
        }
    }

    private static byte[] field(String value, int width) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.ISO_8859_1), width);
    }

    private static String text(DataInputStream in, int width) throws IOException {
        byte[] bs = new byte[width];
        in.readFully(bs);
        return new String(bs, StandardCharsets.ISO_8859_1).replaceAll("\0+$", "");
    }
}
