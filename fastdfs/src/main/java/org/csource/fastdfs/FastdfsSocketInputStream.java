/*
 * Wraps a socket input stream so that reads stop after a known number of body bytes and then
 * report end of stream. Closing it closes the storage and tracker server connections.
 */
package org.csource.fastdfs;

import java.io.IOException;
import java.io.InputStream;

public class FastdfsSocketInputStream extends InputStream{
	private InputStream in;
    /**
     * Bytes still expected from the stream; each successful read lowers it, and at zero or below
     * every read returns -1.
     */
    private long datalen;
    private TrackerServer trackerServer;
    private StorageServer storageServer;

    public FastdfsSocketInputStream(InputStream in,long datalen,TrackerServer trackerServer,StorageServer storageServer) {
        this.in=in;
        this.datalen=datalen;
        this.trackerServer=trackerServer;
        this.storageServer=storageServer;
    }

    @Override
    public int read() throws IOException {
        if(datalen<=0){
            return -1;
        }
        int tmplen=in.read();
        // in.read() returns the byte value, so one byte was consumed
        if (tmplen>=0){
            datalen-=1;
        }
        return tmplen;
    }

    @Override
    public int read(byte[] b) throws IOException {
        if(datalen<=0){
            return -1;
        }
        // The cap keeps a read from reaching past the body; e.g. a 4096-byte buffer with 100 bytes
        // left reads at most 100. The minimum never exceeds b.length, so it fits in an int.
        int tmplen=in.read(b, 0, (int)Math.min(b.length, datalen));
        // A result of 0 or -1 leaves the count unchanged.
        if (tmplen>0){
            datalen-=tmplen;
        }
        return tmplen;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if(datalen<=0){
            return -1;
        }
        int tmplen=in.read(b, off, (int)Math.min(len, datalen));
        if (tmplen>0){
            datalen-=tmplen;
        }
        return tmplen;
    }

    @Override
    public long skip(long n) throws IOException {
        datalen-=n;
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        storageServer.close();
        trackerServer.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
    }

    @Override
    public boolean markSupported() {
        return in.markSupported();
    }
}
