/*
 * Holds the status, result and memo fields that an Alipay payment call returns as a map, picked
 * out by exact key name.
 */
package com.lorrafen.alipay;

import java.util.Map;

/**
 * The answer of an Alipay payment: resultStatus 9000 is paid.
 */
public class PayResult
{
	private String resultStatus = "";
	private String result = "";
	private String memo = "";
	
	/**
	 * A null map, or a map without one of the three keys, leaves that field as "". Other keys are
	 * ignored.
	 */
	public PayResult(Map<String, String> mapResult)
	{
		if (mapResult != null)
		{
			for (Map.Entry<String, String> entry : mapResult.entrySet())
			{
				if (entry.getKey().equals("resultStatus"))
				{
					resultStatus = entry.getValue();
				}
				else if (entry.getKey().equals("result"))
				{
					result = entry.getValue();
				}
				else if (entry.getKey().equals("memo"))
				{
					memo = entry.getValue();
				}
			}
		}
	}
	
	public String getResultStatus()
	{
		return resultStatus;
	}
	
	public String getResult()
	{
		return result;
	}
}
