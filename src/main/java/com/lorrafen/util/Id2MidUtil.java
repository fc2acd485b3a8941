package com.lorrafen.util;

/**
 * Converts a weibo post id between the desktop form (base 62, in groups of 4 characters counted
 * from the right) and the mobile form (decimal, in groups of 7 digits counted from the right).
 * Each group converts on its own; every group but the leftmost keeps its leading zeros.
 */
public class Id2MidUtil
{
	private static final String STR_BASE62 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	//电脑版(62进制) -> 手机版(10进制)
	public static String Uid2Mid(String strUid)
	{
		StringBuilder strMid = new StringBuilder();
		for (int nEnd = strUid.length(); nEnd > 0; nEnd -= 4)
		{
			int nBegin = Math.max(0, nEnd - 4);
			long lValue = 0;
			for (int i = nBegin; i < nEnd; i++)
			{
				lValue = lValue * 62 + STR_BASE62.indexOf(strUid.charAt(i));
			}
			String strGroup = String.valueOf(lValue);
			while (nBegin > 0 && strGroup.length() < 7)
			{
				strGroup = "0" + strGroup;
			}
			strMid.insert(0, strGroup);
		}
		return strMid.toString();
	}
	
	//手机版(10进制) -> 电脑版(62进制)
	public static String Mid2Uid(String strMid)
	{
		StringBuilder strUid = new StringBuilder();
		for (int nEnd = strMid.length(); nEnd > 0; nEnd -= 7)
		{
			int nBegin = Math.max(0, nEnd - 7);
			long lValue = Long.parseLong(strMid.substring(nBegin, nEnd));
			StringBuilder strGroup = new StringBuilder();
			do
			{
				strGroup.insert(0, STR_BASE62.charAt((int)(lValue % 62)));
				lValue /= 62;
			} while (lValue > 0);
			while (nBegin > 0 && strGroup.length() < 4)
			{
				strGroup.insert(0, '0');
			}
			strUid.insert(0, strGroup);
		}
		return strUid.toString();
	}
}
