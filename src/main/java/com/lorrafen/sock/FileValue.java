/*
 * Converts file bytes to and from Base64 text with Android's DEFAULT flags. On error, each method
 * prints the trace and returns its starting value: an empty string or null.
 */
package com.lorrafen.sock;

import android.util.Base64;

public class FileValue {
	
	/*
	 * 功    能：编码文件内容
	 * 输    入：bszSrc[要编码的内容]
	 * 输    出：编码后内容
	 */
	public static String encodeValue(byte[] bszSrc) {
		
		String strValue = "";
		try {
			strValue = Base64.encodeToString(bszSrc, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return strValue;
	}
	
	/*
	 * 功    能：解码文件内容
	 * 输    入：strValue[要解码的内容]
	 * 输    出：解码后内容
	 */
	public static byte[] decodeValue(String strValue){
		
		byte[] byteDecoder = null;
		try {
			byteDecoder = Base64.decode(strValue.getBytes(), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return byteDecoder;
	}

}
