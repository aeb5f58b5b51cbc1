package org.csource.fastdfs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.csource.common.FastDFSException;
import org.csource.fastdfs.FastdfsSocketInputStream;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerServer;
import org.csource.fastdfs.test.FastTest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServer;

/**
 * Runs the jobs against the stand-in server, on the ports that fdfs_client.conf names, and checks
 * the bytes stored under its store folder.
 */
public class FastDFSToolTest {
    @ClassRule
    public static TemporaryFolder store = new TemporaryFolder();
    private static StandInServer server;
    private static final byte[] DATA = "some content".getBytes();

    @BeforeClass
    public static void start() throws IOException {
        server = new StandInServer(store.getRoot(), 22122, 23000);
    }

    @AfterClass
    public static void stop() throws IOException {
        server.close();
    }

    private static File stored(String fs_id) {
        return new File(store.getRoot(), fs_id.substring(fs_id.indexOf('/') + 1));
    }

    private static String read(String fs_id) throws IOException {
        return new String(Files.readAllBytes(stored(fs_id).toPath()));
    }

    @Test
    public void uploadsStoreTheBytes() throws Exception {
        // An empty group name is expected to upload into group1, the same as passing no group.
        for (String fs_id : new String[] { FastDFSTool.uploadFile(DATA, "txt"),
                FastDFSTool.uploadFile("group1", DATA, "txt"), FastDFSTool.uploadFile("", DATA, "txt"),
                FastDFSTool.uploadAppendFile(DATA, "txt"), FastDFSTool.uploadAppendFile("group1", DATA, "txt") }) {
            assertTrue(fs_id, fs_id.matches("group1/M00/\\w\\w/\\w\\w/\\w+\\.txt"));
            assertArrayEquals(DATA, Files.readAllBytes(stored(fs_id).toPath()));
        }
    }

    @Test
    public void updateAppendFileLeavesExactlyTheNewBytes() throws Exception {
        String fs_id = FastDFSTool.uploadAppendFile("a longer old text".getBytes(), "txt");
        // Writing "new" over "a longer old text" must leave exactly "new"; a write at offset 0
        // alone would leave "newonger old text".
        assertTrue(FastDFSTool.updateAppendFile(fs_id, "new".getBytes()));
        assertEquals("new", read(fs_id));
        // With the interrupt flag set, the update must fail with FastDFSException and leave the
        // stored bytes unchanged.
        Thread.currentThread().interrupt();
        try {
            assertThrows(FastDFSException.class, () -> FastDFSTool.updateAppendFile(fs_id, DATA));
        } finally {
            // Clears the flag so later tests on this thread do not inherit it.
            Thread.interrupted();
        }
        assertEquals("new", read(fs_id));
    }

    @Test
    public void deleteFileRemovesTheFile() throws Exception {
        String fs_id = FastDFSTool.uploadFile(DATA, "txt");
        assertTrue(FastDFSTool.deleteFile(fs_id));
        assertFalse(stored(fs_id).exists());
    }

    @Test
    public void fastTestUploadsAppendsAndTruncates() throws Exception {
        String fs_id = FastTest.testUpload();
        assertEquals("test321", read(fs_id));
        FastTest.testAppend(fs_id);
        // The append must replace the first three bytes of "test321" with a three-digit number
        // starting with 1 and keep "t321".
        assertTrue(read(fs_id), read(fs_id).matches("1\\d\\dt321"));
        FastTest.truncate(fs_id);
        assertEquals(0, stored(fs_id).length());
    }

    @Test
    public void socketInputStreamStopsAtDatalenAndClosesBothConnections() throws IOException {
        TrackerServer tracker = new TrackerServer("127.0.0.1", 22122);
        StorageServer storage = new StorageServer("127.0.0.1", 23000, (byte) 0);
        InputStream in = new FastdfsSocketInputStream(new ByteArrayInputStream("abcdef".getBytes()), 4, tracker,
                storage);
        byte[] bs = new byte[10];
        // Datalen 4 caps the stream: after 3 bytes, a 10-byte read gets only 'd', and then -1
        // comes even though "ef" is left in the source.
        assertEquals(3, in.read(bs, 0, 3));
        assertEquals(1, in.read(bs));
        assertEquals('d', bs[0]);
        assertEquals(-1, in.read());
        in.close();
        assertTrue(tracker.getSocket().isClosed());
        assertTrue(storage.getSocket().isClosed());
    }

    @Test
    public void failuresEndInFastDFSException() throws Exception {
        assertThrows(FastDFSException.class, () -> FastDFSTool.uploadFile(null, "txt"));
        assertThrows(FastDFSException.class, () -> FastDFSTool.uploadAppendFile("group1", null, "txt"));
        assertThrows(FastDFSException.class, () -> FastDFSTool.uploadFile("group9", DATA, "txt"));
        assertThrows(FastDFSException.class, () -> FastDFSTool.uploadAppendFile("group9", DATA, "txt"));
        assertThrows(FastDFSException.class, () -> FastDFSTool.deleteFile("group1/M00/00/00/missing.txt"));
        // An empty id and one with no slash have no group part to send.
        assertThrows(FastDFSException.class, () -> FastDFSTool.deleteFile(""));
        assertThrows(FastDFSException.class, () -> FastDFSTool.deleteFile("missing.txt"));
        assertThrows(FastDFSException.class,
                () -> FastDFSTool.updateAppendFile("group1/M00/00/00/missing.txt", DATA));
        // With both ports closed, the next upload cannot connect; start() reopens them on the same
        // ports over the same store folder for later tests.
        server.close();
        try {
            assertThrows(FastDFSException.class, () -> FastDFSTool.uploadFile(DATA, "txt"));
        } finally {
            start();
        }
    }
}
