/*
 * Wraps the FastDFS StorageClient1 API so callers can upload byte arrays as normal or appender
 * files, optionally into a named group, rewrite an appender file's whole content, and delete
 * files. Each public method builds a fresh StorageClient1 and logs successes. It logs any failure,
 * whether a null or wrongly sized result, a non-zero code, an IOException or a FastdfsException,
 * and then throws FastDFSException. Uploads return ids of the form "group/remote name", which
 * updateAppendFile and deleteFile take back in. The group overloads fall back to the default-group
 * versions when no group name is given.
 */
package org.csource.fastdfs.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.csource.common.FastDFSException;
import org.csource.common.FastdfsException;
import org.csource.fastdfs.StorageClient1;

public class FastDFSTool {
    /**
     * Shared by every method for success and failure logging.
     */
    static final Logger log = Logger.getLogger(FastDFSTool.class);
    static final String path = "/";

    /**
	 * 文件上传
	 * 
	 * @param bs
	 * @param extName
	 *            文件后缀名
	 */
	public static String uploadFile(byte[] bs, String extName) throws FastDFSException {
        // Only null is rejected here, before any client is built. An empty array goes on to the
        // storage call.
        if (bs == null) {
            throw new FastDFSException("上传的文件流不能为null!");
        }
        long s = System.currentTimeMillis();
		StorageClient1 client1 = new StorageClient1();
        String[] rs = null;
        try {
            rs = client1.upload_file(bs, extName, null);
            // Only a two-element result counts as success. The parts are joined with a slash, so
            // {"a", "b"} becomes "a/b".
            if (rs != null && rs.length == 2) {
                log.info("Upload file success, fsid = " + rs[0] + "/" + rs[1] + "  cost time(ms) : "
                        + (System.currentTimeMillis() - s));
                return rs[0] + "/" + rs[1];
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (FastdfsException e) {
            log.error(e.getMessage(), e);
        }
        // Reached when the result is null or not two elements long, or after a logged IOException
        // or FastdfsException. Callers get an exception, never null.
        log.error("Upload file to fastdfs fail.");
        throw new FastDFSException("上传文件失败........");
    }

	/**
	 * 指定服务器组上传
     *
	 * @param groupName
	 *            指定服务器组
     * @param bs
	 * @param extName
	 *            文件后缀名
     */
	public static String uploadFile(String groupName, byte[] bs, String extName) throws FastDFSException {
        if (bs == null) {
            throw new FastDFSException("上传的文件流不能为null!");
        }
        // A null or empty group name delegates to the one-group-less overload, so both cases
        // behave the same way.
        if (isEmpty(groupName)) {
            return uploadFile(bs, extName);
        }
        long s = System.currentTimeMillis();
        StorageClient1 client1 = new StorageClient1();
        String[] rs = null;
        try {
            rs = client1.upload_file(groupName, bs, extName, null);
            if (rs != null && rs.length == 2) {
                log.info("Upload file success, fsid = " + rs[0] + "/" + rs[1] + "  cost time(ms) : "
                        + (System.currentTimeMillis() - s));
                return rs[0] + "/" + rs[1];
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (FastdfsException e) {
            log.error(e.getMessage(), e);
        }
        // Reached when the upload fails, with the same contract as the overload without a group:
        // an exception, never null.
        log.error("Upload file to fastdfs fail.");
        throw new FastDFSException("上传文件失败........");
	}

	/**
     * 文件上传
     *
	 * @param bs
	 * @param extName
     *            文件后缀名
	 */
    public static String uploadAppendFile(byte[] bs, String extName) throws FastDFSException {
        if (bs == null) {
            throw new FastDFSException("上传的文件流不能为null!");
        }
        long s = System.currentTimeMillis();
        StorageClient1 client1 = new StorageClient1();
        String[] rs = null;
        try {
            // Creates an appender file. The returned id has the form that updateAppendFile and
            // truncate accept as appender_file_id.
            rs = client1.upload_appender_file(bs, extName, null);
            if (rs != null && rs.length == 2) {
                log.info("Upload append file success, fsid = " + rs[0] + "/" + rs[1] + "  cost time(ms) : "
                        + (System.currentTimeMillis() - s));
                return rs[0] + "/" + rs[1];
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (FastdfsException e) {
            log.error(e.getMessage(), e);
        }
        // Reached after a wrongly sized result or a logged exception. Callers always get an
        // exception, not null.
        log.error("Upload append file to fastdfs fail.");
        throw new FastDFSException("上传文件失败........");
    }

    /**
     * 指定服务器组上传
     *
     * @param groupName
     *            指定服务器组
     * @param bs
     * @param extName
     *            文件后缀名
     */
    public static String uploadAppendFile(String groupName, byte[] bs, String extName) throws FastDFSException {
        if (bs == null) {
            throw new FastDFSException("上传的文件流不能为null!");
        }
        // Falls back to the default-group appender upload when the group name is null or empty.
        if (isEmpty(groupName)) {
            return uploadAppendFile(bs, extName);
        }
        long s = System.currentTimeMillis();
        StorageClient1 client1 = new StorageClient1();
        String[] rs = null;
        try {
            rs = client1.upload_appender_file(groupName, bs, extName, null);
            if (rs != null && rs.length == 2) {
                log.info("Upload append file success, fsid = " + rs[0] + "/" + rs[1] + "  cost time(ms) : "
                        + (System.currentTimeMillis() - s));
                return rs[0] + "/" + rs[1];
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (FastdfsException e) {
            log.error(e.getMessage(), e);
        }
        log.error("Upload append file to fastdfs fail.");
        throw new FastDFSException("上传文件失败........");
    }

    /**
     * 更新已上传的文件内容
     *
     * @param appender_file_id
     * @param bs
     *
     * @throws FastDFSException
     */
    public static boolean updateAppendFile(String appender_file_id, byte[] bs) throws FastDFSException {
        if (bs == null) {
            throw new FastDFSException("上传的文件流不能为null!");
        }
        // Calls that pass the same String instance run one at a time. A null id throws
        // NullPointerException here, because only bs has been checked.
        synchronized (appender_file_id) {
            // The file is written from offset 0 first and then truncated to bs.length, so it ends up
            // holding exactly bs, and a write that fails leaves the old content in place. Without
            // the truncate, shorter new content would leave old trailing bytes behind.
            StorageClient1 client1 = new StorageClient1();
            int rs = -1;
            try {
                // Pauses five seconds while holding the lock, so every call keeps the lock at
                // least that long.
                TimeUnit.SECONDS.sleep(5);
                rs = client1.modify_file1(appender_file_id, 0L, bs);
                // Truncate runs only when modify_file1 returned 0, because of the short-circuit
                // &&. For example, 10 old bytes overwritten with 4 new ones are cut back to 4.
                if (rs == 0 && truncate(appender_file_id, bs.length)) {
                    log.info("Update file success : " + appender_file_id);
                    return true;
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            } catch (FastdfsException e) {
                log.error(e.getMessage(), e);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag cleared by the sleep. Control then falls through to
                // the failure log and the exception.
                Thread.currentThread().interrupt();
            }
            log.error("Update file fail : " + appender_file_id);
        }
        // Reached after a non-zero modify result, a failed truncate or a caught exception, once the
        // lock is released.
        // The method never returns false.
        throw new FastDFSException("更新文件失败........");
    }

    /**
     * 截断内容
     *
     * @param appender_file_id
     * @param truncated_file_size
     */
    private static boolean truncate(String appender_file_id, long truncated_file_size) {
        // Returns false rather than throwing. updateAppendFile then reports the failure as its own
        // exception.
        if (isEmpty(appender_file_id)) {
            return false;
        }
        StorageClient1 client1 = new StorageClient1();
        try {
            // A return code of 0 means success. Any other code is logged below and yields false.
            int i = client1.truncate_file1(appender_file_id, truncated_file_size);
            if (i == 0) {
                return true;
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (FastdfsException e) {
            log.error(e.getMessage(), e);
        }
        log.error("truncate file fail : " + appender_file_id);
        return false;
    }

    /**
     * Deletes by the joined id. The method returns true on success and otherwise throws, so it
     * never returns false.
     */
    public static boolean deleteFile(String fs_id) throws FastDFSException {
        if (isEmpty(fs_id)) {
            throw new FastDFSException("删除文件fs_id不能为空!");
        }
        StorageClient1 client1 = new StorageClient1();
        try {
            int code = client1.delete_file1(fs_id);
            if (code == 0) {
                log.info("delete file success : " + fs_id);
                return true;
            }
            // A non-zero code is logged at info level with the code, then falls through to the
            // exception.
            log.info("delete file fail : " + fs_id + " error code : " + code);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (FastdfsException e) {
            log.error(e.getMessage(), e);
        }
        throw new FastDFSException("删除文件失败........");
    }
	
	/**
	 * Only null and zero length count as empty. A whitespace-only string passes as a value.
	 */
	private static boolean isEmpty(String value) {
		if (value == null || value.length() == 0) {
			return true;
		}
        return false;
    }

    /**
     * Passes an empty id, so deleteFile throws at its emptiness check before any client is built,
     * and nothing is printed.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(deleteFile(""));
	}

}
