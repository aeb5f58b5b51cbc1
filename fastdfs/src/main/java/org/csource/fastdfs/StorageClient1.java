package org.csource.fastdfs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.csource.common.FastdfsException;

/**
 * Client of the tracker and storage servers. The tracker's address is tracker_server in
 * fdfs_client.conf on the classpath; every call opens its own connections and closes them before
 * it returns. The meta_list arguments are not sent.
 */
public class StorageClient1 {
    private static final Charset CHARSET = StandardCharsets.ISO_8859_1;
    private static final byte RESP = 100;
    private static final byte EINVAL = 22;
    private final String tracker_ip;
    private final int tracker_port;
    // Status of the last answer, 0 for success.
    private byte errno;

    public StorageClient1() {
        Properties conf = new Properties();
        try (InputStream in = StorageClient1.class.getResourceAsStream("/fdfs_client.conf")) {
            conf.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("can't read fdfs_client.conf", e);
        }
        String[] address = conf.getProperty("tracker_server").trim().split(":");
        tracker_ip = address[0];
        tracker_port = Integer.parseInt(address[1]);
    }

    public String[] upload_file(byte[] file_buff, String file_ext_name, Map<String, String> meta_list)
            throws IOException, FastdfsException {
        return upload((byte) 11, null, file_buff, file_ext_name);
    }

    public String[] upload_file(String group_name, byte[] file_buff, String file_ext_name,
            Map<String, String> meta_list) throws IOException, FastdfsException {
        return upload((byte) 11, group_name, file_buff, file_ext_name);
    }

    public String[] upload_appender_file(byte[] file_buff, String file_ext_name, Map<String, String> meta_list)
            throws IOException, FastdfsException {
        return upload((byte) 23, null, file_buff, file_ext_name);
    }

    public String[] upload_appender_file(String group_name, byte[] file_buff, String file_ext_name,
            Map<String, String> meta_list) throws IOException, FastdfsException {
        return upload((byte) 23, group_name, file_buff, file_ext_name);
    }

    /**
     * Returns the file id "group/remote file name", or null when a server answers an error.
     */
    public String upload_appender_file1(String group_name, byte[] file_buff, String file_ext_name,
            Map<String, String> meta_list) throws IOException, FastdfsException {
        String[] parts = upload_appender_file(group_name, file_buff, file_ext_name, meta_list);
        return parts == null ? null : parts[0] + "/" + parts[1];
    }

    public int modify_file1(String appender_file_id, long file_offset, String local_filename)
            throws IOException, FastdfsException {
        return modify_file1(appender_file_id, file_offset, Files.readAllBytes(Paths.get(local_filename)));
    }

    public int modify_file1(String appender_file_id, long file_offset, byte[] file_buff)
            throws IOException, FastdfsException {
        return update(appender_file_id, (byte) 34, file_offset, file_buff);
    }

    /**
     * Truncates the appender file to size 0.
     */
    public int truncate_file1(String appender_file_id) throws IOException, FastdfsException {
        return truncate_file1(appender_file_id, 0);
    }

    public int truncate_file1(String appender_file_id, long truncated_file_size) throws IOException, FastdfsException {
        return update(appender_file_id, (byte) 36, truncated_file_size, null);
    }

    public int delete_file1(String file_id) throws IOException, FastdfsException {
        return update(file_id, (byte) 12, 0, null);
    }

    /**
     * Uploads to a storage that the tracker names (command 101, or 104 for a group); returns
     * {group, remote file name}, or null when a server answers an error.
     */
    private String[] upload(byte cmd, String group_name, byte[] file_buff, String file_ext_name)
            throws IOException, FastdfsException {
        StorageServer storage = group_name == null ? query((byte) 101, new byte[0], 40)
                : query((byte) 104, field(group_name, 16), 40);
        if (storage == null) {
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(storage.getStorePathIndex());
        out.writeLong(file_buff.length);
        out.write(field(file_ext_name == null ? "" : file_ext_name, 6));
        out.write(file_buff);
        byte[] answer = call(storage, cmd, body.toByteArray(), -1);
        if (answer == null) {
            return null;
        }
        if (answer.length <= 16) {
            throw new FastdfsException("recv body length: " + answer.length + " is not correct, expect > 16");
        }
        return new String[] { text(answer, 0, 16), text(answer, 16, answer.length - 16) };
    }

    /**
     * Sends command 34, 36 or 12 for file_id to the storage that the tracker names for it (103).
     * An id that does not split into group and remote file name is a bad request.
     */
    private int update(String file_id, byte cmd, long file_offset, byte[] file_buff)
            throws IOException, FastdfsException {
        int slash = file_id == null ? -1 : file_id.indexOf('/');
        if (slash < 1 || slash == file_id.length() - 1) {
            return EINVAL;
        }
        byte[] group = field(file_id.substring(0, slash), 16);
        byte[] name = file_id.substring(slash + 1).getBytes(CHARSET);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.write(group);
        out.write(name);
        StorageServer storage = query((byte) 103, body.toByteArray(), 39);
        if (storage == null) {
            return errno;
        }
        body.reset();
        if (cmd == 12) {
            out.write(group);
        } else {
            out.writeLong(name.length);
            out.writeLong(file_offset);
            if (file_buff != null) {
                out.writeLong(file_buff.length);
            }
        }
        out.write(name);
        if (file_buff != null) {
            out.write(file_buff);
        }
        return call(storage, cmd, body.toByteArray(), 0) == null ? errno : 0;
    }

    /**
     * Asks the tracker for a storage and connects to it; null when the tracker answers an error.
     */
    private StorageServer query(byte cmd, byte[] body, int answer_len) throws IOException, FastdfsException {
        byte[] answer = call(new TrackerServer(tracker_ip, tracker_port), cmd, body, answer_len);
        if (answer == null) {
            return null;
        }
        long port = ByteBuffer.wrap(answer, 31, 8).getLong();
        return new StorageServer(text(answer, 16, 15), (int) port, answer_len > 39 ? answer[39] : 0);
    }

    /**
     * The framing of every request: sends the header and body on the connection, reads the
     * answer's header and returns its body, or null with errno set when its status is not 0.
     * The connection is closed afterwards.
     */
    private byte[] call(TrackerServer server, byte cmd, byte[] body, int answer_len)
            throws IOException, FastdfsException {
        try {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(request);
            out.writeLong(body.length);
            out.writeByte(cmd);
            out.writeByte(0);
            out.write(body);
            server.getSocket().getOutputStream().write(request.toByteArray());
            DataInputStream in = new DataInputStream(server.getSocket().getInputStream());
            long len = in.readLong();
            byte resp = in.readByte();
            errno = in.readByte();
            if (resp != RESP) {
                throw new FastdfsException("recv cmd: " + resp + " is not correct, expect cmd: " + RESP);
            }
            if (errno != 0) {
                return null;
            }
            if (answer_len >= 0 && len != answer_len) {
                throw new FastdfsException("recv body length: " + len + " is not correct, expect length: " + answer_len);
            }
            byte[] answer = new byte[(int) len];
            in.readFully(answer);
            return answer;
        } finally {
            server.close();
        }
    }

    private static byte[] field(String value, int width) {
        return Arrays.copyOf(value.getBytes(CHARSET), width);
    }

    private static String text(byte[] bs, int offset, int length) {
        return new String(bs, offset, length, CHARSET).replaceAll("\0+$", "");
    }
}
