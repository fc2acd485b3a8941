/*
 * Constants shared by the senders and receivers of the app's broadcasts: intent action strings,
 * the extra keys for a message code and a result, numeric message codes, and notification IDs. A
 * sender sets one action, puts a message code under JW_MSG_NAME and a result under JW_MSG_RESL, as
 * AsyncTaskFileDown does with JW_ACTION_SOFT, MSG_INSTALLAPK and result 1. Receivers match on
 * these exact values, so changing a string or number means changing every sender and receiver that
 * uses it.
 */
package com.lorrafen.util;

public class SyhzBroadcast
{
	//跨进程广播
	public static final String JW_ACTION_SOFT = "android.intent.action.SOFT_BROADCAST";
	/**
	 * Holds the same string as the platform's boot-completed action; the other actions are
	 * app-defined strings that only reuse the "android.intent.action." prefix.
	 */
	public static final String JW_ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
	
	//进程内广播
	public static final String JW_ACTION_MESG = "android.intent.action.MESG_BROADCAST";
	/**
	 * Each action string here is distinct, so a receiver can tell every broadcast apart by action
	 * alone.
	 */
	public static final String JW_ACTION_HOME = "android.intent.action.HOME_BROADCAST";
	public static final String JW_ACTION_NOTI = "android.intent.action.NOTI_BROADCAST";
	
	public static final String JW_ACTION_LOGIN = "android.intent.action.LOGIN_BROADCAST";
	public static final String JW_ACTION_PSWD = "android.intent.action.PSWD_BROADCAST";
	public static final String JW_ACTION_REGI = "android.intent.action.REGI_BROADCAST";
	public static final String JW_ACTION_CONF = "android.intent.action.CONF_BROADCAST";
	
	public static final String JW_ACTION_USER = "android.intent.action.USER_BROADCAST";
	public static final String JW_ACTION_TASK = "android.intent.action.TASK_BROADCAST";
	public static final String JW_ACTION_LIST = "android.intent.action.LIST_BROADCAST";
	public static final String JW_ACTION_DETAIL = "android.intent.action.DETAIL_BROADCAST";
	public static final String JW_ACTION_EXPORT = "android.intent.action.EXPORT_BROADCAST";
	
	public static final String JW_ACTION_RECH = "android.intent.action.RECH_BROADCAST";
	public static final String JW_ACTION_PAY = "android.intent.action.PAY_BROADCAST";
	public static final String JW_ACTION_RESET = "android.intent.action.RESET_BROADCAST";
	public static final String JW_ACTION_SEND = "android.intent.action.SEND_BROADCAST";
	
	public static final String JW_ACTION_PENA = "android.intent.action.PENA_BROADCAST";
	
	//自定义消息类型
	public static final String JW_MSG_NAME = "INTMSG";
	/**
	 * Key for the int result that travels with the message code stored under JW_MSG_NAME.
	 */
	public static final String JW_MSG_RESL = "INTRES";
	
	//返回结果
	public static final int RES_DEFAULT = 0;
	
	//默认消息
	public static final int MSG_DEFAULT = 10000;
	//切换到主菜单
	public static final int MSG_MAINMENU = 10001;
	//重新打开指定的view
	public static final int MSG_SELEVIEW = 10002;
	//back被按下
	public static final int MSG_CODEBACK = 10003;
	//左一按钮被按下
	public static final int MSG_BTNLEFT = 10004;
	//右一按钮被按下
	public static final int MSG_BTNRIGHT = 10005;
	//FLING
	public static final int MSG_FLINGMSG = 10006;
	//显示加载进度条
	public static final int MSG_LOADPROGRESS = 10007;
	//网络查询结果
	public static final int MSG_SOCKRESULT = 10008;
	//刷新列表页面
	public static final int MSG_FLASHVALUE = 10009;
	//开始Timer
	public static final int MSG_TIMERBEG = 10010;
	//结束Timer
	public static final int MSG_TIMEREND = 10011;
	//左侧滑动
	public static final int MSG_SCROLL = 10012;
	//HTML打开错误
	public static final int MSG_ERRHTML = 10013;
	//升级版本
	public static final int MSG_UPDATEVER = 10014;
	//更新下载进度
	public static final int MSG_DOWNPROG = 10015;
	//安装或替换apk
	public static final int MSG_INSTALLAPK = 10016;
	//下载信息
	public static final int MSG_DOWNMSG = 10017;
	//选取文件路径
	public static final int MSG_SELECTFILE = 10018;
	//Notification
	public static final int MSG_NOTIFICATION = 10019;
	//网上营业厅VIP专区
	public static final int MSG_WSVIPRES = 10020;
	//网上营业厅授权结果
	public static final int MSG_WSAUTHRES = 10021;
	
	//QQ授权结果
	public static final int MSG_QQAUTHRES = 10022;
	//新浪微博授权结果
	public static final int MSG_WBAUTHRES = 10023;
	//支付宝授权结果
	public static final int MSG_ZFBAUTHRES = 10024;
	//淘宝授权结果
	public static final int MSG_TBAUTHRES = 10025;
	
	//下载文件
	public static final int MSG_FILEDOWN = 30000;
	//开始下载文件
	public static final int MSG_FILEDOWNBEG = 30001;
	//更新下载进度
	public static final int MSG_FILEDOWNVAL = 30002;
	//下载文件结束
	public static final int MSG_FILEDOWNEND = 30003;
	
	//上传文件
	public static final int MSG_FILEUP = 20000;
	//开始上传文件
	public static final int MSG_FILEUPBEG = 20001;
	//更新上传进度
	public static final int MSG_FILEUPVAL = 20002;
	//上传文件结束
	public static final int MSG_FILEUPEND = 20003;
	
	//提醒ID
	public static final int NOTIID_OTHERLOGIN = 0x01;
	/**
	 * Written in hex: 0x0B to 0x0E are 11 to 14, and no ID between 0x02 and 0x0B is defined here.
	 */
	public static final int NOTIID_SYSMESSAGE = 0x02;
	public static final int NOTIID_CMTASKABLE = 0x0B;
	public static final int NOTIID_CMTASKNEW  = 0x0C;
	public static final int NOTIID_CMTASKBLACK= 0x0D;
	/**
	 * Every notification ID in this group has a distinct value.
	 */
	public static final int NOTIID_CMTASKSTOP = 0x0E;
}
