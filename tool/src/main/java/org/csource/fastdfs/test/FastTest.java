/*
 * Console exercises for a storage client: main sends random numeric text for one stored file id to
 * FastDFSTool, and each static helper builds its own StorageClient1 and makes one call on it. The
 * helpers print whether the returned code equals 0. They catch IOException and FastdfsException by
 * printing the stack trace, so failures show only on the console.
 */
package org.csource.fastdfs.test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import org.csource.common.FastDFSException;
import org.csource.common.FastdfsException;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.util.FastDFSTool;

public class FastTest {

	static final String FILE_PATH = ""; 
	
	public static void main(String[] args) throws InterruptedException,FileNotFoundException,IOException,FastdfsException,FastDFSException {

		String fs_id =  "group1/M00/0D/07/wKihalD_4ZmED2jgAAAAADBiIZk333.txt";
		System.out.println("fs_id = " + fs_id);
		int rs = 0;
		// Runs 100 rounds, each drawing a value from 0 to 99,999,999 and sending its decimal text
		// as bytes; only the last value drawn is printed afterwards.
		for(int i=0;i<100;i++){
			Random r = new Random();
			rs = r.nextInt(100000000);
			FastDFSTool.updateAppendFile(fs_id,(rs+"").getBytes());
		}
		System.out.println(rs);

		
	}
	public static void testModify(){
		StorageClient1 client1 = new StorageClient1();
		try {
			int i = client1.modify_file1("group1/M00/0D/12/wKijt1DmihKEFel9AAAAALr92EY727.css", 0,"/home/sampleuser/test.txt");
			System.out.println(i + " ");
			System.out.println("modify file success ? " + (i == 0));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FastdfsException e) {
			e.printStackTrace();
		}
	}
	public static void testAppend(String fs_id) {
		StorageClient1 client1 = new StorageClient1();
		try {
			int i = new Random().nextInt(100);
			System.out.println("i = " + i);
			// 100 + i is added before the concatenation, so i = 7 sends the bytes of "107", at
			// offset 0.
			int errcode = client1.modify_file1(fs_id, 0,(100+i+"").getBytes());
			System.out.println("Append file success ? "+ (errcode == 0));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FastdfsException e) {
			e.printStackTrace();
		}
	}
	
	public static String testUpload(){
		StorageClient1 client1 = new StorageClient1();
		String[] bs = null;
		try {
			// On success the returned id is passed straight back; after a caught exception the
			// method falls through and returns null.
			return client1.upload_appender_file1("group1","test321".getBytes() ,"txt", null);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FastdfsException e) {
			e.printStackTrace();
		}
		if(bs!=null){
			System.out.println(bs[0]+File.separator+bs[1]);
			return bs[0]+File.separator+bs[1];
		}else {
			return null;
		}
		
	}
	
	public static void truncate(String fs_id){
		StorageClient1 client1 = new StorageClient1();
		try {
			int i = client1.truncate_file1(fs_id);
			System.out.println("truncate file success ? "+ (i==0));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FastdfsException e) {
			e.printStackTrace();
		}
	}

}
