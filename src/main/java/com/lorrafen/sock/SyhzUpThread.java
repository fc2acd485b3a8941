/*
 * Uploads one file to a TCP server on its own thread and reports progress to an Android Handler.
 * run reads the file name, source path, type and task id from the JSON passed in and, only when
 * the file exists and is non-empty, makes up to three connection attempts. Each attempt announces
 * name and size in a begin request, streams the file in chunks sized so header plus chunk fill the
 * 8 KiB send buffer, waiting for an acknowledgement after each, then sends an end request.
 * sendData and recvData frame packets as a 36-byte header plus body; sendMessage posts outcomes,
 * also writing them into the shared JSON.
 */
package com.lorrafen.sock;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;

public class SyhzUpThread extends Thread 
{
	/**
	 * Command codes for the begin, chunk and end requests, in the order run sends them.
	 */
	public  final static int   CMD_FILEUPBEG = 1;
	public  final static int   CMD_FILEUPVAL = 2;
	public  final static int   CMD_FILEUPEND = 3;
	private final static String FLAG         = "SyhzUpThread";

	private String strServerIp = "";	
	private int    nServerPort = 0;

	/**
	 * Allocated at the start of run and released in its finally block; every packet reuses them,
	 * so none may exceed 8 KiB.
	 */
	private ByteBuffer bufSend  = null;
	private ByteBuffer bufRecv  = null;

	private Handler	 hndServer = null;
	/**
	 * Caller's JSON: run reads the request fields from it and sendMessage writes rlst and prog
	 * into it before each notice.
	 */
	private JSONObject jsnMessage = null;
	
	private int nUserId  = 0;
	private int nType    = 0;
	private int nTaskId  = 0;

    public SyhzUpThread(String strIp, int nPort, int nUId, Handler hnd, JSONObject jsnMsg) 
    {
    	strServerIp  = strIp;
    	nServerPort  = nPort;
        nUserId      = nUId;
        hndServer    = hnd;
        jsnMessage   = jsnMsg;
    }

	/**
	 * Stores result and progress into the shared JSON, then posts a Message with the notice code
	 * as what, result as arg1, type as arg2 and a string snapshot of the JSON as obj; errors are
	 * only logged.
	 */
	private void sendMessage(int nMessage, int nResult, int nProg)
	{
		try 
		{
			jsnMessage.put("rlst", nResult); 
			jsnMessage.put("prog", nProg); 
			
			Message hndMsg = Message.obtain();
			hndMsg.what = nMessage;
			hndMsg.arg1 = nResult;
			hndMsg.arg2 = nType;
			hndMsg.obj  = jsnMessage.toString();
			
			hndServer.sendMessage(hndMsg);
		}
		catch (Exception e) 
		{
			Log.e(FLAG, "sendMessage error");
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the nine header ints big-endian, then the first length minus 36 bytes of the byte[]
	 * body; overflowing the 8192-byte buffer or a channel error is caught and returned as false.
	 */
	public boolean sendData(SocketChannel channel, SyhzMessage msg)
    {
        try
        {
            bufSend.clear();
            bufSend.putInt(msg.getHeader().getTag());
            bufSend.putInt(msg.getHeader().getLength());
            bufSend.putInt(msg.getHeader().getUserid());
            bufSend.putInt(msg.getHeader().getCommand());
            bufSend.putInt(msg.getHeader().getVersion());
            bufSend.putInt(msg.getHeader().getSequence());
            bufSend.putInt(msg.getHeader().getExtend1());
            bufSend.putInt(msg.getHeader().getExtend2());
            bufSend.putInt(msg.getHeader().getResult());

            int nBodyLen = msg.getHeader().getLength() - SyhzHeader.LEN_HEADER;
            if (nBodyLen > 0)
            {
            	bufSend.put((byte[]) msg.getBody(), 0, nBodyLen);
            }
            
            //send
            bufSend.flip();
            // A channel write may send only part of the buffer, so writing repeats until nothing
            // remains.
            while (bufSend.hasRemaining()) 
            {
                channel.write(bufSend);
            }
            return true;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            Log.e(FLAG, "sendData exception");
        }
        return false;
    }
    
    /**
     * Reads one packet: 36 bytes first, then, once the tag and a length from 36 to 8192 are
     * checked, until the declared length has arrived, and fills msg with a new header and a copied
     * body, or null for a bare header. Any check or I/O failure gives false.
     */
    public boolean recvData(SocketChannel channel, SyhzMessage msg)
    {
        try
        {
        	boolean bRead = true;
        	
        	//recv
            int nReadSum   = 0;
            int nReadLen   = 0;
            int nPackLen   = SyhzHeader.LEN_HEADER;
            int nReadBytes = 0;
            
            bufRecv.clear();
            while (nReadSum < nPackLen) 
            {
                nReadBytes = channel.read(bufRecv);
                // End of stream stops reading; a packet cut short leaves msg unchanged while true
                // is still returned, so callers depend on checking the result field.
                if (-1 == nReadBytes)
                {
                    break;
                }
                nReadSum += nReadBytes;
                
                if (bRead && nReadSum >= SyhzHeader.LEN_HEADER)
                {
                	bRead = false;
                	
                	// Peeking at the header moves the position, so it is put back before further
                	// reads append after the received bytes.
                	int nPosit = bufRecv.position();
                    bufRecv.position(0);
                    int nTag = bufRecv.getInt();                
                    if(SyhzHeader.TAG_VALUE != nTag)
                    {
                        throw new Exception("Syhz, Illegal agreement package");
                    }
                    nPackLen = bufRecv.getInt();
                    if(nPackLen < SyhzHeader.LEN_HEADER || nPackLen > bufRecv.capacity())
                    {
                        throw new Exception("Syhz, Illegal package length");
                    }
                    if(nReadSum < nPackLen)
                    {
                    	bufRecv.position(nPosit);
                    }
                }
            }

            if (nReadSum > 0 && nReadSum >= nPackLen)
            {            	
                bufRecv.position(0);
                
                //install header
                SyhzHeader hed = new SyhzHeader();
                hed.setTag(bufRecv.getInt());
                hed.setLength(bufRecv.getInt());
                hed.setUserid(bufRecv.getInt());
                hed.setCommand(bufRecv.getInt());
                hed.setVersion(bufRecv.getInt());
                hed.setSequence(bufRecv.getInt());
                hed.setExtend1(bufRecv.getInt());
                hed.setExtend2(bufRecv.getInt());
                hed.setResult(bufRecv.getInt());
                msg.setHeader(hed);

                //install body
                nReadLen = nPackLen - SyhzHeader.LEN_HEADER;
                if (nReadLen > 0)
                {
                    byte[] arrBuff = new byte[nReadLen];
                    bufRecv.get(arrBuff, 0, nReadLen);
                    msg.setBody(arrBuff);
                }
                else
                {
                    msg.setBody(null);
                }
            }
            return true;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            Log.e(FLAG, "recvData exception");
        }
        return false;
    }
	
	public void run()
	{
		// Outcome codes: -1 failure before any attempt; -3 begin step failed; -4 chunk transfer
		// failed; -5 end step failed; -6 file missing or empty; 1 success. The final notice
		// carries the last value set.
		int nResult = -1;

		try 
		{
			Log.e(FLAG, "start upthread...");
			
			boolean bUpOk = false;

    		bufSend = ByteBuffer.allocateDirect(SyhzHeader.FILE_BUFLEN);    
    		bufRecv = ByteBuffer.allocateDirect(SyhzHeader.FILE_BUFLEN);

    		String strName  = jsnMessage.getString("filename"); 
    		String strPath  = jsnMessage.getString("filepath");
    		
    		nType   = jsnMessage.getInt("type");
    		nTaskId = jsnMessage.getInt("taskid");
    		
    		File fImage = new File(strPath);
    		// A missing, non-regular or empty file skips the network entirely and ends with -6.
    		if(fImage.isFile() && fImage.exists() && fImage.length() > 0)
    		{
				// Retries up to three times, stopping as soon as an attempt ends with result 1.
				for (int j = 0; (1 != nResult) && (j < 3); ++j)
				{
					SocketChannel sockChannel = SocketChannel.open();	
					InputStream inStream = null;
					
					bUpOk = false;
					
					nResult = -3;

					try 
					{
						SocketAddress sockAddr = new InetSocketAddress(strServerIp, nServerPort);
						sockChannel.connect(sockAddr);
			    		
						Log.e(FLAG, "connet server ok");

			    		// Size is read per attempt and cast to int, so it holds only for files up
			    		// to 2^31-1 bytes.
			    		int nSize = (int) fImage.length();
		   
			    		byte[] bName = strName.getBytes();
			    		// Begin body: type, task id and size as three 4-byte ints (hence 12), then
			    		// the name in the platform default charset.
			    		int nBodyLen = 12 + bName.length;
			    		
			    		ByteBuffer fileBuf = ByteBuffer.allocate(nBodyLen);
			    		
			    		fileBuf.putInt(nType);
			    		fileBuf.putInt(nTaskId);
			    		fileBuf.putInt(nSize);
			    		fileBuf.put(bName);
			    		
			    		SyhzHeader header = new SyhzHeader();                        
			    		header.setLength(SyhzHeader.LEN_HEADER + nBodyLen);
			    		header.setUserid(nUserId);
			    		header.setCommand(CMD_FILEUPBEG);
			    		header.setVersion(1);
			    		header.setSequence(SockSeq.getSeq());
			    		header.setResult(0);

			    		SyhzMessage msg = new SyhzMessage();
			    		msg.setHeader(header);
			    		msg.setBody(fileBuf.array());
			    		
			    		if(sendData(sockChannel, msg) && recvData(sockChannel, msg) && 1 == msg.getHeader().getResult())
						{
				    		bUpOk = true;
				    		nResult = 1;
				    		
				    		sendMessage(SyhzBroadcast.MSG_FILEUPBEG, nResult, 0);
				    		
				    		Log.e(FLAG, "recv up beg ok");
						}
			    		
			    		if(bUpOk)
			    		{
			    			int nProg = 0;
			    			int nValueSum = 0;
			    			
			    			int nLast = 0;
			    			int nReadNow = 0;
			    			
			    			bUpOk = false;	
			    			nResult = -4;

			    			// 8192 minus 36 gives 8156 bytes, so a full chunk plus its header
			    			// exactly fills bufSend.
			    			byte[] arrBuff = new byte[SyhzHeader.FILE_BUFLEN - SyhzHeader.LEN_HEADER];
			    			// Each attempt reopens the file and sends it from the start.
			    			inStream = new FileInputStream(fImage);
			    			
			    			Log.e(FLAG, "send up val...");
			    			
			    			while((nReadNow = inStream.read(arrBuff)) > 0)
			    			{
			    				nLast = nProg;
			    				
			    				nValueSum += nReadNow;
			    				
			    				// The same array is the body every time; the header length limits
			    				// sendData to the nReadNow bytes just read, so stale bytes beyond
			    				// them in a short last chunk are not sent.
			    				header.setLength(nReadNow + SyhzHeader.LEN_HEADER);
			    				header.setUserid(nUserId);                    					
			    				header.setCommand(CMD_FILEUPVAL);
			    				header.setVersion(1);
			    				header.setSequence(SockSeq.getSeq());
			    				header.setResult(0);
			    				
			    				msg.setHeader(header);
			    				msg.setBody(arrBuff);
			    				
			    				if (sendData(sockChannel, msg)) 
				    			{
				    				if (recvData(sockChannel, msg) && 1 == msg.getHeader().getResult()) 
				    				{
				    					// Long arithmetic keeps large sizes from overflowing; a
				    					// 20000-byte file goes in chunks of 8156, 8156 and 3688
				    					// bytes, giving 40, 81 and 100 percent.
				    					nProg = (int) ((long) nValueSum * 100 / nSize); 
				    					
				    					// Success is recorded only when the percent rises, so a
				    					// chunk that does not raise it leaves bUpOk and nResult as
				    					// the last rise set them.
				    					if(nProg > nLast)
				    					{
						    				bUpOk   = true;
						    				nResult = 1;
				    						
				    						sendMessage(SyhzBroadcast.MSG_FILEUPVAL, nResult, nProg);
				    					}
				    				} 
				    				else
				    				{
				    					bUpOk = false;
				    					nResult = -4;
				    					break;
				    				}
				    			} 
				    			else
				    			{
				    				bUpOk = false;
			    					nResult = -4;
				    				break;
				    			}
			    			}
			    			
			    			inStream.close();
			    		}	
			    		
			    		// Reached only when the chunk stage left bUpOk true; a failed send here
			    		// also ends all attempts with -5 without a retry.
			    		if(bUpOk)
			    		{
			    			bUpOk   = false;
			    			nResult = -5;
			    			
			    			header.setLength(SyhzHeader.LEN_HEADER);
			    			header.setUserid(nUserId);
			    			header.setCommand(CMD_FILEUPEND);
			    			header.setVersion(1);
			    			header.setSequence(SockSeq.getSeq());
			    			header.setResult(0);
			    			
			    			msg.setHeader(header);
			    			msg.setBody(null);
			    			
			    			if(sendData(sockChannel, msg))
			    			{
				    			if(recvData(sockChannel, msg) && 1 == msg.getHeader().getResult())
								{    					
		    						bUpOk = true;
					    			nResult = 1;
								}
				    			else
				    			{
				    				// end command rejected: stop without retrying
				    				nResult = -5;
				    				break;
				    			}
			    			}
			    			else
			    			{
			    				nResult = -5;
			    				break;
			    			}
			    		}
					}
					catch (Exception e) 
					{
						Log.e(FLAG, "throw error...");
						e.printStackTrace();
					}
					finally
					{
						// Runs after every attempt, so each closes its own socket and file stream.
						sockChannel.close();
						if (null != inStream)
						{
							inStream.close();
						}
					}

					// When the attempt did not succeed, pauses six times 500 ms (3 s), after the
					// third attempt as well.
					for(int i = 0; !bUpOk && 1 != nResult && j < 3 && i < 6; ++i)
					{
						sleep(500);
					}
				}
    		}
    		else
    		{
    			Log.e(FLAG, "no find file...");
    			nResult = -6;
    		}
		} 
		catch (Exception e) 
		{
			Log.e(FLAG, "throw error...");
			e.printStackTrace();
		}
		finally 
		{
			Log.e(FLAG, "close upthread...");
			
			// Posts the end notice with the final result and progress 100 on every path, including
			// a missing file or an exception.
			sendMessage(SyhzBroadcast.MSG_FILEUPEND, nResult, 100);
			
			bufSend = null;
			bufRecv = null;
		}
	}
}
