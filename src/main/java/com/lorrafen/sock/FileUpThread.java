/*
 * Uploads one file to a server over TCP as CRLF-terminated JSON lines in GBK, in three
 * acknowledged phases: begin, one data request per 512-byte read, and end. run makes up to three
 * attempts. Each attempt opens a fresh socket, and any phase that is refused or throws ends that
 * attempt. Progress and results reach the caller through the Handler: sendMessage writes rlst and
 * prog into the shared jsnMessage and posts a string copy. A final MSG_FILEUPEND always closes the
 * run.
 */
package com.lorrafen.sock;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorrafen.util.SyhzLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;

public class FileUpThread extends Thread {
	
    private static final String FLAG = "FileUpThread";
    
    /* 命令定义 */
    public static final int CMD_FILEUPBEG	= 1;	
    public static final int CMD_FILEUPVAL	= 2;
    public static final int CMD_FILEUPEND	= 3;

    /* 缓存定义 */
    private char[] 		szReadBuff = new char[1024];
    
    /* 上传信息 */
    private String 		strServerIp = "";
    private int			nServerPort = 0;
    private Handler		hndServer   = null;
    private JSONObject  jsnMessage  = null;

    private int         nUserId     = 0;
    private int         nType       = 0;
    /**
     * nType and nTaskId are read from jsnMessage at the start of run; if that read fails, the
     * final message carries type 0.
     */
    private int         nTaskId     = 0;

    /*
     * 功    能：构造函数
     * 输    入：strIp[服务器IP地址]
     * 			nPort[服务器端口地址]
     * 			nUId[用户编号]
     * 			hnd[消息句柄]
     * 			jsnMsg[文件信息]
     * 输    出：无
     */
    public FileUpThread(String strIp, int nPort, int nUId, Handler hnd, JSONObject jsnMsg) {
    	strServerIp   = strIp;
    	nServerPort   = nPort;
    	nUserId		  = nUId;
    	hndServer     = hnd;
        jsnMessage    = jsnMsg;
    }
    
    /*
     * 功    能：发送消息
     * 输    入：nMessage[消息ID]
     * 			nResult[消息结果]
     * 			nProg[消息进度]
     * 输    出：
     */
    private void sendMessage(int nMessage, int nResult, int nProg){
    	try {
    		
    		jsnMessage.put("rlst", nResult);
    		jsnMessage.put("prog", nProg);
    		
			Message hndMsg = Message.obtain();
    		hndMsg.what = nMessage;
    		hndMsg.arg1 = nResult;  
    		hndMsg.arg2 = nType;
    		hndMsg.obj  = jsnMessage.toString();
    		
    		//发送消息
	        hndServer.sendMessage(hndMsg);
		} catch (Exception e) {
			SyhzLog.write(true, FLAG, "sendMessage error");
			e.printStackTrace();
		}
    }
    
    /*
     * 功    能：发送数据
     * 输    入：outWriter[输出流]
     * 			strData[要发送的数据]
     * 输    出：
     */
    private boolean sendData(PrintWriter outWriter, String strData){
    	boolean bResult = false;
    	try {
    		outWriter.print(strData.toString());
    		outWriter.flush();
    		
    		bResult = true;
		} catch (Exception e) {
			Log.e(FLAG, "sendData error!");
		}
    	return bResult;
    }
    
    /*
     * 功    能：接收数据
     * 输    入：client[用户连接套接字]
     * 			inReader[输入流]
     * 输    出：
     */
    private String recvData(Socket client, BufferedReader inReader){
    	
    	StringBuilder strBuff = new StringBuilder();
    	try {
    		
    		int nReadLen = 0;
    		while(false == client.isClosed()){
    			nReadLen = inReader.read(szReadBuff, 0, 1024);
    			if(nReadLen > 0){
    				strBuff.append(szReadBuff, 0, nReadLen);
    				if(strBuff.indexOf("\r\n") > 0)
    					break;
    			} else {
    				throw new Exception("recv 0 byte");
    			}
    		}
		} catch (Exception e) {
			strBuff.setLength(0);
			Log.e(FLAG, "recvData error!");
		}
    	return strBuff.toString();
    }
    
    @Override
    public void run() {
    	
        // Codes: -1 failure before any attempt, -2 connect, -3 begin reply, -4 data phase, -5 end
        // reply, -6 missing or empty file, 1 success. Each phase sets its code first, so a failure
        // leaves that code in place.
        int nResult  =  -1;
        
        try {
        	
        	SyhzLog.write(true, FLAG, "start upthread...");
        	
			String strPath = jsnMessage.getString("filepath");
			String strName = jsnMessage.getString("filename");
			nType = jsnMessage.getInt("type");
			nTaskId = jsnMessage.getInt("taskid");
			
			//打开文件
			File fImage = new File(strPath);
			
			//检测文件
        	boolean bUpOk = false;
			// length() > 0 also keeps the progress division below from dividing by zero.
			if(fImage.isFile() && fImage.exists() && fImage.length() > 0){
				// Stops once an attempt ends with 1. A refused reply throws nothing, so the next
				// attempt starts at once, without the 1 s wait.
				for(int i = 0; 1 != nResult && i < 3; i++){
					bUpOk = false;
					nResult = -2;
					Socket client = null;
					InputStream inStream = null;
					try {
						
						SyhzLog.write(true, FLAG, i + "connect server...");
						
						//创建连接
						SocketAddress sockAddr = new InetSocketAddress(strServerIp, nServerPort);
				        client = new Socket();
				        // Connect times out after 2000 ms, and a read that waits 10 s for the
				        // server fails the attempt.
				        client.connect(sockAddr, 2000);
				        client.setSoTimeout(10000);
				        
				        bUpOk = false;
				        nResult = -3;
				        
				        SyhzLog.write(true, FLAG, "connet server ok");
			        	
			        	//创建收发对象		        	
						PrintWriter outWriter = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "GBK"), true);
						BufferedReader inReader = new BufferedReader(new InputStreamReader(client.getInputStream(), "GBK"));
						
						JSONObject jsnCmd = new JSONObject();
						JSONObject jsnBeg = new JSONObject();
						//文件类型
				        jsnBeg.put("fltype", nType);
						//文件名称
				        jsnBeg.put("flname", strName);
						//文件大小
				        jsnBeg.put("flsize", fImage.length());
                        //任务编号
				        jsnBeg.put("taskid", nTaskId);
				        
						jsnCmd.put("uid", nUserId);
						jsnCmd.put("cmd", CMD_FILEUPBEG);
						jsnCmd.put("ver", 8);
						// SockSeq hands each request a fresh number from one counter shared across
						// threads.
						jsnCmd.put("seq", SockSeq.getSeq());
						jsnCmd.put("flg", 1);
						jsnCmd.put("cmp", 0);
						jsnCmd.put("rst", 0);
						jsnCmd.put("val", jsnBeg);
			        	
			        	//收发信息
				        SyhzLog.write(true, FLAG, "send up beg...");
				        // Each request is one JSON line ended by CRLF, the same framing recvData
				        // waits for in replies.
				        if(sendData(outWriter, jsnCmd.toString() + "\r\n")){
				        	SyhzLog.write(true, FLAG, "revc up beg...");
				        	String strRecv = recvData(client, inReader);
				        	if(strRecv.length() > 0){
				        		JSONObject jsnRet = new JSONObject(strRecv);
				        		// Only rst equal to 1 counts as acceptance; anything else leaves
				        		// bUpOk false and skips the data and end phases.
				        		if(jsnRet.has("rst") && 1 == jsnRet.getInt("rst")){
				        			bUpOk = true;
				        			nResult = 1;
				        			
							        sendMessage(SyhzBroadcast.MSG_FILEUPBEG, nResult, 0);
				        			
				        			SyhzLog.write(true, FLAG, "recv up beg ok");
				        		}
				        	}
				        }
				        
			        	//开始传输文件数据
				        if(bUpOk){
				        	bUpOk = false;
				        	nResult = -4;
				        	
				        	int nReadLen = 0;
				        	int nReadPos = 0;
				        	int nProg = 0;
				        	int nNow = 0;
			            	byte[] arrBuff = new byte[512];
			            	inStream = new FileInputStream(fImage);
			            	
			            	SyhzLog.write(true, FLAG, "send up val...");
			            	
							while((nReadLen = inStream.read(arrBuff)) > 0){
								JSONObject jsnVal = new JSONObject();
								jsnVal.put("datalen", nReadLen);
								jsnVal.put("datapos", nReadPos);
								// Base64 DEFAULT output holds newlines, but JSONObject.toString
								// escapes them, so the frame stays one line.
								jsnVal.put("dataval", FileValue.encodeValue(arrBuff));
								
								// jsnCmd is reused: uid, ver, flg, cmp and rst keep their begin
								// values, and only cmd, seq and val change.
								jsnCmd.put("cmd", CMD_FILEUPVAL);
								jsnCmd.put("seq", SockSeq.getSeq());
								jsnCmd.put("val", jsnVal);
								
								nReadPos += nReadLen;
								
								if(sendData(outWriter, jsnCmd.toString() + "\r\n")){
									String strRecv = recvData(client, inReader);
						        	if(strRecv.length() > 0){
						        		JSONObject jsnRet = new JSONObject(strRecv);
						        		if(jsnRet.has("rst") && 1 == jsnRet.getInt("rst")){
						        			
						        			// 100L makes the product a long, so large files don't
						        			// overflow int. For a 1500-byte file the three acks
						        			// give 34, 68 and 100.
						        			nNow = (int)((nReadPos * 100L) / fImage.length());
						        			// The last chunk always reaches 100, above any earlier
						        			// value, so a complete send ends with bUpOk true and
						        			// nResult 1. Messages and the 20 ms pause come only on
						        			// a rise, so there are at most 100 per file.
						        			if(nNow > nProg){
						        				nProg = nNow;
						        				
						        				bUpOk = true;
						        				nResult = 1;
						        				
								        		sendMessage(SyhzBroadcast.MSG_FILEUPVAL, nResult, nProg);
								        		
								        		Thread.sleep(20);
						        			}
						        			
						        		} else {
						        			bUpOk = false;
						        			nResult = -4;
						        			break;
						        		}
						        	} else {
						        		bUpOk = false;
						        		nResult = -4;
						        		break;
						        	}
								} else {
									bUpOk = false;
									nResult = -4;
									break;
								}
							}
							
							inStream.close();
							
				        }
				        
			        	//关闭传输
						if(bUpOk){
							// -5 remains if the end reply is missing or refused.
							nResult = -5;
							bUpOk = false;
							
							jsnCmd.put("cmd", CMD_FILEUPEND);
							jsnCmd.put("seq", SockSeq.getSeq());
							jsnCmd.put("val", new JSONObject());
							
							SyhzLog.write(true, FLAG, "send up end...");
							
							if(sendData(outWriter, jsnCmd.toString() + "\r\n")){
								
								SyhzLog.write(true, FLAG, "recv up end...");
								
								String strRecv = recvData(client, inReader);
					        	if(strRecv.length() > 0){
					        		JSONObject jsnRet = new JSONObject(strRecv);
					        		if(jsnRet.has("rst") && 1 == jsnRet.getInt("rst")){
					        			nResult = 1;
					        			
					        			SyhzLog.write(true, FLAG, "recv up end ok");
					        		}
					        	}
							}
						}
						
						outWriter.close();
			        	inReader.close();
				        client.close();
						
					} catch (Exception e) {
						
						// Reports the failed stage's code, closes the attempt's file and socket,
						// then waits 1 s before the next attempt.
						sendMessage(SyhzBroadcast.MSG_FILEUPBEG, nResult, 0);
						SyhzLog.write(true, FLAG, i + "throw error...");
						e.printStackTrace();
						if (null != inStream) {
							inStream.close();
						}
						if (null != client) {
							client.close();
						}
			        	Thread.sleep(1000);
					}	
				}
			} else {
				SyhzLog.write(true, FLAG, "no find file...");
				nResult = -6;
			}
        	
        } catch (Exception e) {
        	SyhzLog.write(true, FLAG, "throw error...");
			e.printStackTrace();
			
		} finally {
			SyhzLog.write(true, FLAG, "close upthread...");
	        // Sent on success and on failure alike, always with prog 100; arg1 carries the final
	        // code.
	        sendMessage(SyhzBroadcast.MSG_FILEUPEND, nResult, 100);
        }
    }
    
}
