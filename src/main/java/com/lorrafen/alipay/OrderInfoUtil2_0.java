/*
 * Builds the parameters of an Alipay app-payment order, joins them into an order string and signs
 * them with an RSA private key. buildOrderParamMap fills a map with fixed fields and a JSON
 * biz_content that holds the amount, texts and a time-based trade number. buildOrderParam and
 * getSign both read such a map and both go through joinParam, which sorts the keys. The signature
 * covers the raw values, while the order string carries URL-encoded values. The signature type
 * named by bRsa2 should be the same in both calls, since it decides sign_type in the map and the
 * digest in getSign.
 */
package com.lorrafen.alipay;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds and signs the order string that the Alipay app payment takes.
 */
public class OrderInfoUtil2_0
{
	//订单参数
	public static Map<String, String> buildOrderParamMap(String strAppId, boolean bRsa2, 
			String strTitle, String strDescr, float fAmount)
	{
		Map<String, String> mapParam = new HashMap<String, String>();
		try
		{
			JSONObject jsnBiz = new JSONObject();
			jsnBiz.put("timeout_express", "30m");
			jsnBiz.put("product_code", "QUICK_MSECURITY_PAY");
			// Locale.US keeps a dot as the decimal mark whatever the device locale, and %.2f
			// rounds to cents, so 12.5f becomes "12.50".
			jsnBiz.put("total_amount", String.format(Locale.US, "%.2f", fAmount));
			jsnBiz.put("subject", strTitle);
			jsnBiz.put("body", strDescr);
			// The trade number is the current local time written as 17 digits, down to the
			// millisecond.
			jsnBiz.put("out_trade_no", new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()));
			
			mapParam.put("app_id", strAppId);
			mapParam.put("biz_content", jsnBiz.toString());
			mapParam.put("charset", "utf-8");
			mapParam.put("method", "alipay.trade.app.pay");
			// The sign_type written here has to match the algorithm getSign picks for the same
			// flag: true gives RSA2 with SHA256WithRSA, and false gives RSA with SHA1WithRSA.
			mapParam.put("sign_type", bRsa2 ? "RSA2" : "RSA");
			mapParam.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			mapParam.put("version", "1.0");
		}
		catch (Exception e)
		{
			// A failure here leaves in the map only the keys put before it; the map is still
			// returned.
			e.printStackTrace();
		}
		return mapParam;
	}
	
	//订单字符串: key=URL编码的value, 以&连接
	public static String buildOrderParam(Map<String, String> mapParam)
	{
		return joinParam(mapParam, true);
	}
	
	//签名: sign=URL编码的Base64签名
	public static String getSign(Map<String, String> mapParam, String strRsaKey, boolean bRsa2)
	{
		String strSign = "";
		try
		{
			// The key string must be the Base64 of a PKCS#8-encoded RSA private key.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(strRsaKey, Base64.DEFAULT));
			PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance(bRsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
			signature.initSign(priKey);
			// The bytes signed are the sorted key=value pairs joined with & and not URL-encoded,
			// taken as UTF-8.
			signature.update(joinParam(mapParam, false).getBytes("UTF-8"));
			// NO_WRAP keeps line breaks out of the Base64 text. URL encoding then escapes its +, /
			// and = characters.
			strSign = URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// On any failure strSign stays empty and the result is just "sign=".
		return "sign=" + strSign;
	}
	
	private static String joinParam(Map<String, String> mapParam, boolean bEncode)
	{
		List<String> lstKey = new ArrayList<String>(mapParam.keySet());
		// Keys are sorted in String order, so the joined text is the same however the map orders
		// its entries.
		Collections.sort(lstKey);
		StringBuilder strBuff = new StringBuilder();
		try
		{
			for (String strKey : lstKey)
			{
				if (strBuff.length() > 0)
				{
					strBuff.append("&");
				}
				String strValue = mapParam.get(strKey);
				// URLEncoder uses form encoding, so a space in a value becomes + and a non-ASCII
				// character becomes its UTF-8 bytes as %XX.
				strBuff.append(strKey).append("=").append(bEncode ? URLEncoder.encode(strValue, "UTF-8") : strValue);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return strBuff.toString();
	}
}
