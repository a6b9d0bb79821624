/*
 * Hands out one license key per call from PhoneLinkLicense.txt at the external storage root. It
 * takes the first line starting with "-", overwrites that character with "#" in place so the entry
 * counts as used, and returns the 32 characters after it. It returns "nofile" when the file is
 * absent, and "null" when storage is unmounted or no unused line remains.
 */
package com.velsanex.phonelinkserver;

import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;

public class LicenseFile {
	private static DebugLogcat debug_logcat = null;
	public String get_one_license_string() {
		String ret_string = "null";
		File temp_file;
		String temp_str;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			temp_file = new File(Environment.getExternalStorageDirectory() + "/PhoneLinkLicense.txt");  
			if (temp_file.exists()) {  
			    try {  
			    	RandomAccessFile raf = new RandomAccessFile(temp_file, "rwd");
			        while(true) {
			        	temp_str = raf.readLine();
			        	if (temp_str == null) break;//文件结束
			        	if (temp_str.startsWith("-")) {//本条未被使用
			        		// 回到本条开头，用"#"标记为已使用
			        		raf.seek( raf.getFilePointer() - 35);
							raf.write("#".getBytes());
							ret_string = temp_str.substring(1, 33);//拷贝出本条的license
							break;
			        	}
			        }
			        raf.close();  
			    } catch (Exception e) {  
			            e.printStackTrace();  
			    } 
			} else {
	        	//没有文件
				ret_string = "nofile";
	        }
		}
		return ret_string;
	}
	
	public static void log(String s) {
		if (debug_logcat == null) {
			debug_logcat = new DebugLogcat();
		}
		debug_logcat.log(s);
	}
}
