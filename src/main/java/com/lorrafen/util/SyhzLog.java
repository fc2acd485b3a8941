/*
 * Appends timestamped info or error lines to one log file and echoes each line to Android logcat
 * at error level. initPath sets the file path and the on/off switch; while the switch is false,
 * write does nothing. On each write, a file holding more than 10 MB is first copied to a ".old"
 * sibling and then emptied. Writes are serialized on a shared static lock.
 */
package com.lorrafen.util;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SyhzLog {

	/**
	 * Every caller of write locks on this one object, so only one thread checks, rolls over or
	 * appends to the file at a time.
	 */
	private static final String strLock = new String();
	private static String strLogPath = "";
	private static boolean bLogWrite = false;

	static public void initPath(String strPath, boolean bWrite) {
		strLogPath = strPath;
		bLogWrite = bWrite;
	}

	static public void write(boolean bTips, String strFlag, String strLogInfo) {

		if (bLogWrite == true) {
			synchronized (strLock) {
				BufferedWriter bufOut = null;
				FileInputStream fInput = null;
				try {

					File fLog = new File(strLogPath);

					if (fLog.exists() && fLog.isFile()) {
						fInput = new FileInputStream(fLog);
						// The size limit is 10 * 1024 * 1024 = 10,485,760 bytes.
						if (fInput.available() > 10 * 1024 * 1024) {

							// 归档转存文件
							StringBuffer strPathBuff = new StringBuffer();
							strPathBuff.append(fLog.getAbsolutePath());
							strPathBuff.append(".old");

							FileChannel srcChannel = fInput.getChannel();
							FileChannel dstChannel = new FileOutputStream(
									strPathBuff.toString()).getChannel();
							dstChannel.transferFrom(srcChannel, 0,
									srcChannel.size());

							srcChannel.close();
							dstChannel.close();
							bufOut = new BufferedWriter(new FileWriter(fLog));

						} else {
							bufOut = new BufferedWriter(new FileWriter(fLog,
									true));
						}
						fInput.close();
					} else {
						// A missing path gets a fresh file.
						bufOut = new BufferedWriter(new FileWriter(fLog));
					}

					// 获取并格式化时间
					final Date dtNow = new Date();
					SimpleDateFormat dtFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss.SSS");
					String strDateTime = dtFormat.format(dtNow);

					// 组装并写入内容文件
					StringBuffer strBuff = new StringBuffer();
					strBuff.append(strDateTime);
					// Each line is the timestamp, a tab, " [info] " or " [erro] ", the flag, a
					// space, the message and CRLF.
					strBuff.append(bTips ? "	 [info] " : "	 [erro] ");
					strBuff.append(strFlag);
					strBuff.append(" ");
					strBuff.append(strLogInfo);
					strBuff.append("\r\n");

					Log.e(strFlag, strBuff.toString());

					bufOut.write(strBuff.toString());
					bufOut.close();
				} catch (Exception ex) {
					// Failures are only printed, so that message is lost and the streams are
					// closed.
					ex.printStackTrace();
					try {
						if (fInput != null) {
							fInput.close();
						}
						if (bufOut != null) {
							bufOut.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
	}

}
