/*
 * Reads and writes single string keys in a Java properties file on disk. The setter first loads
 * any existing file so other keys survive, then rewrites the whole file with the key set. The
 * getters load the file fresh on each call and return the value trimmed of surrounding whitespace.
 * Failures are logged and turned into a return value instead of being thrown.
 */
package com.lorrafen.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

public class FileProperties 
{	
	//添加属性
	public static boolean setStringValue(String strFile, String strKey, String strValue)
	{
		//生成返回值
		boolean bResult = false;
		//输出流
		FileOutputStream fos = null;
		
		try
		{
			//生成Properties
			Properties myProp = new Properties();
			
			//打开文件
			File myFile = new File(strFile);
			// With no file yet, the set starts empty, so the first call creates a file holding
			// just this one key.
			if (myFile.exists() && myFile.isFile())
			{
				//存在,先载入文件
				FileInputStream fis = new FileInputStream(myFile);
				myProp.load(fis);
				fis.close();
			}

			//打开输出流
			fos = new FileOutputStream(strFile);	
			//添加节点
			myProp.setProperty(strKey, strValue);
			//写入磁盘
			myProp.store(fos, null);
			//关闭输出流
			fos.close();
			//生成返回值
			bResult = true;
		}
		catch (Exception e)
		{
			//输出
			Log.e("FileProperties", "setStringValue " + strKey + " error!");
			e.printStackTrace();
			try
			{
				//关闭输出流
				if (null != fos)
				{
					fos.close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		// true only once store and close have both completed without an exception.
		return bResult;
	}
	
	//读属性
	public static String getStringValue(String strFile, String strKey)
	{
		//生成返回值
		String strValue = "";
		
		try
		{
			//生成Properties
			Properties myProp = new Properties();
			
			//打开文件
			File myFile = new File(strFile);
			if (myFile.exists() && myFile.isFile())
			{
				//打开输入流,并读取节点
				FileInputStream fis = new FileInputStream(myFile);
				myProp.load(fis);
				fis.close();
				// getProperty returns null for an absent key, and calling trim on it throws; the
				// catch then leaves the empty string, the same result as a missing file.
				strValue = myProp.getProperty(strKey).trim();
			}
			else
			{
				//抛出异常
				Log.e("FileProperties", "no find prop file !");
				// Thrown only to reach the shared catch, so a missing file also returns the empty
				// string.
				throw new FileNotFoundException("no find prop file !");
			}
		}
		catch (Exception e)
		{
			//输出
			Log.e("FileProperties", "getStringValue " + strKey + " error!");
			e.printStackTrace();
		}
		
		return strValue;
	}
	
	//读属性
	public static String getStringValue(String strFile, String strKey, String strDefault)
	{
		//生成返回值
		String strValue = strDefault;
		
		try
		{
			//生成Properties
			Properties myProp = new Properties();
			
			//打开文件
			File myFile = new File(strFile);
			if (myFile.exists() && myFile.isFile())
			{
				//打开输入流,并读取节点
				FileInputStream fis = new FileInputStream(myFile);
				myProp.load(fis);
				fis.close();
				// A missing file or absent key leaves strDefault; a stored " abc " comes back as
				// "abc".
				strValue = myProp.getProperty(strKey).trim();
			}
			else
			{
				//抛出异常
				Log.e("FileProperties", "no find prop file !");
				throw new FileNotFoundException("no find prop file !");
			}
		}
		catch (Exception e)
		{
			//输出
			e.printStackTrace();
		}
		
		return strValue;
	}
}
