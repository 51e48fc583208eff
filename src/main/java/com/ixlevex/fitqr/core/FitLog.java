/*
 * Static logging that sends messages to Android's Log when logLevel is above 0 and to a file by
 * severity: errors always, info when fileLevel is above 1, debug when above 2. File output appends
 * "tag:message" lines to fitlog.txt at the external storage root through a shared buffer. The
 * buffer is cleared only after a successful write, so lines gather while storage is unmounted and
 * are flushed with the next successful call. The first time the file is opened in a process, the
 * SD card identifier from readSdCardId is written ahead of the lines.
 */
package com.ixlevex.fitqr.core;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class FitLog {
	static int logLevel=0;
	static int fileLevel=0;
	private static final StringBuilder buffer=new StringBuilder();

	private static Context context=null;
	private static String logDir = Environment.getExternalStorageDirectory().getPath();
	private static boolean storageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	private static boolean headerWritten = false;
	/**
	 * Runs cat on the cid file of mmcblk1 if that block device directory exists, or mmcblk0
	 * otherwise, and returns its first line; returns null if the command cannot start or prints
	 * nothing. The child process is destroyed afterwards.
	 */
	private static String readSdCardId(){
		BufferedReader reader=null;
		Process process=null;
		String result=null;
		try{
			File fsd=new File("/sys/block/mmcblk1");
			String devId="mmcblk0";
			if(fsd.exists() && fsd.isDirectory()){
				devId="mmcblk1";
			}			
			 process = Runtime.getRuntime().exec("cat /sys/block/"+devId+"/device/cid");
			 reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			 result = reader.readLine();
		}catch(IOException ioe){
			ioe.printStackTrace();
		}finally{
			try{
				if(reader!=null) reader.close();
			}catch(IOException ioe){ }
			if(process!=null) process.destroy();
		}
		return result;
	}
	/**
	 * Goes to the file whatever fileLevel is.
	 */
	public static void error(String tag, String message) {
		writeToFile(tag,message);
		if (logLevel > 0)
		Log.e(tag, message);
	}

	public static void info(String tag, String message) {
		if (fileLevel > 1) {
			writeToFile(tag,message);
		}
		if (logLevel > 0)
		Log.i(tag, message);
	}

	public static void debug(String tag, String message) {
		if (fileLevel > 2) {
			writeToFile(tag,message);
		}
		if (logLevel > 0)
			Log.d(tag, message);
	}
	private static void writeToFile(String tag, String message) {
		buffer.append(tag);
		buffer.append(":");
		buffer.append(message);
		buffer.append("\n");
		// Re-read on every call, so writing resumes once storage is mounted again.
		storageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if ( buffer.length()>0 && storageMounted && logDir!=null) {
			File logFile = new File(logDir + "//" + "fitlog.txt");
			FileOutputStream fos = null;
			try {
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				fos = new FileOutputStream(logFile, true);
				byte[] dat= buffer.toString().getBytes();
				if(!headerWritten){
					// Set before the header is written, so a failed header write is not retried.
					headerWritten = true; 
					String cardId = readSdCardId();
					if (cardId != null) {
						// Written without a line break, so it runs straight into the first
						// buffered line.
						fos.write(cardId.getBytes());
					}
				}
				fos.write(dat);
				fos.close();
				buffer.delete(0, buffer.length());
			} catch (Exception e) {
				// do nothing
			} finally {
				try {
					if (fos != null) fos.close();
				} catch (IOException e) { }
			}
		}
	}
}
