package org.csource.fastdfs;

import java.io.IOException;

/**
 * One connection to a storage server, with the store path index that the tracker gave for it.
 */
public class StorageServer extends TrackerServer {
    private final byte store_path_index;

    public StorageServer(String ip, int port, byte store_path_index) throws IOException {
        super(ip, port);
        this.store_path_index = store_path_index;
    }

    public byte getStorePathIndex() {
        return store_path_index;
    }
}
