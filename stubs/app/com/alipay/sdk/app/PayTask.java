/*
 * Stand-in for the Alipay SDK's PayTask, which no registry serves. It pays nothing: every order
 * is answered unpaid (resultStatus 6001) unless a test itself calls setPaid(true); then the order
 * is answered paid (9000) with the response that the merchant app reads.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayTask
{
	private static boolean bPaid = false;
	
	public PayTask(Activity activity)
	{
	}
	
	/** For tests only: makes the following orders answer paid. */
	public static void setPaid(boolean bValue)
	{
		bPaid = bValue;
	}
	
	public Map<String, String> payV2(String strOrderInfo, boolean bShowLoading)
	{
		Map<String, String> mapResult = new HashMap<String, String>();
		try
		{
			Map<String, String> mapOrder = new HashMap<String, String>();
			for (String strPair : strOrderInfo.split("&"))
			{
				int nIndex = strPair.indexOf('=');
				mapOrder.put(strPair.substring(0, nIndex), URLDecoder.decode(strPair.substring(nIndex + 1), "UTF-8"));
			}
			if (!bPaid)
			{
				mapResult.put("resultStatus", "6001");
				mapResult.put("result", "");
				mapResult.put("memo", "用户取消");
				return mapResult;
			}
			JSONObject jsnBiz = new JSONObject(mapOrder.get("biz_content"));
			JSONObject jsnResponse = new JSONObject();
			jsnResponse.put("app_id", mapOrder.get("app_id"));
			jsnResponse.put("out_trade_no", jsnBiz.getString("out_trade_no"));
			jsnResponse.put("trade_no", "stub" + System.currentTimeMillis());
			jsnResponse.put("total_amount", jsnBiz.getString("total_amount"));
			jsnResponse.put("timestamp", mapOrder.get("timestamp"));
			JSONObject jsnResult = new JSONObject();
			jsnResult.put("alipay_trade_app_pay_response", jsnResponse);
			mapResult.put("resultStatus", "9000");
			mapResult.put("result", jsnResult.toString());
			mapResult.put("memo", "");
		}
		catch (Exception e)
		{
			mapResult.put("resultStatus", "4000");
			mapResult.put("result", "");
			mapResult.put("memo", e.toString());
		}
		return mapResult;
	}
}
