package com.lorrafen.sock;

import org.json.JSONObject;

/*
 * 命令信息类
 * 用于队列存放操作信息
 */
public class SockCmdInfo {
	/* 命令信息 */
	public JSONObject jsnCmd = null;
	
	/* 放入时间 */
	public long lTime = System.currentTimeMillis();
	
}
