/*
 * Downloads one file from a TCP server on its own thread and reports progress to an Android
 * Handler. run reads the file name, target path, type and task id from the JSON passed in, deletes
 * any existing file at the path, then makes up to three connection attempts. Each attempt sends a
 * begin request, learns the file size from the reply, requests chunks one at a time and appends
 * them to the file, then sends an end request. sendData and recvData frame every exchange as a
 * 36-byte header plus body through two 8 KiB direct buffers. sendMessage posts each outcome and a
 * final end notice, also writing them into the shared JSON object.
 */
package com.lorrafen.sock;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;

public class SyhzDownThread extends Thread 
{
	/**
	 * Command codes placed in the header's command field for the begin, chunk and end requests, in
	 * the order run sends them.
	 */
	public  final static int   CMD_FILEDOWNBEG = 1;
	public  final static int   CMD_FILEDOWNVAL = 2;
	public  final static int   CMD_FILEDOWNEND = 3;
	private final static String FLAG           = "SyhzDownThread";

	private String strServerIp = "";	
	private int    nServerPort = 0;

	/**
	 * Direct buffers allocated at the start of run and nulled in its finally block; sendData and
	 * recvData reuse them for every packet, so their 8 KiB capacity caps any one packet.
	 */
	private ByteBuffer bufSend  = null;
	private ByteBuffer bufRecv  = null;
	
	private Handler	 hndServer = null;
	/**
	 * Caller's JSON object: run reads its request fields, and sendMessage adds the rlst and prog
	 * keys to it before each notice.
	 */
	private JSONObject jsnMessage = null;
	
	private int nUserId  = 0;
	private int nType    = 0;
	private int nTaskId  = 0;

    public SyhzDownThread(String strIp, int nPort, int nUId, Handler hnd, JSONObject jsnMsg) 
    {
        strServerIp  = strIp;
    	nServerPort  = nPort;
        nUserId      = nUId;
        hndServer    = hnd;
        jsnMessage   = jsnMsg;
    }

	/**
	 * Stores result and progress into the shared JSON, then posts a Message whose what is the
	 * notice code, arg1 the result, arg2 the type and obj a string snapshot of the JSON; errors
	 * are logged and swallowed so a failed notice does not abort the transfer.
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
	 * Writes the header's nine ints in wire order, big-endian as ByteBuffer defaults, then the
	 * first length minus 36 bytes of the byte[] body. A body larger than the 8156 bytes left after
	 * the header overflows the buffer; that and any channel error are caught and reported as
	 * false.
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
     * Reads one packet into bufRecv: at least 36 bytes first, then, after checking the tag and
     * length in that header, until the declared length has arrived. On success it fills msg with a
     * new header and a fresh copy of the body, or a null body for a header-only packet. A wrong
     * tag, a length below 36 or above the 8192-byte capacity, or an I/O error gives false.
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
            // nPackLen starts as the header size and becomes the declared length once 36 bytes are
            // in; a declared 136 keeps the loop reading until 136 bytes, 100 of them body.
            while (nReadSum < nPackLen) 
            {
                nReadBytes = channel.read(bufRecv);
                // End of stream stops reading; if a whole packet has not arrived, msg is left as
                // it was and true is still returned, so callers depend on the result-field check
                // that follows.
                if (-1 == nReadBytes)
                {
                    break;
                }
                nReadSum += nReadBytes;
                
                if (bRead && nReadSum >= SyhzHeader.LEN_HEADER)
                {
                	bRead = false;

                	// Peeking at the header moves the position, so it is put back before further
                	// reads, which then append after the bytes already received.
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
		// Outcome codes: -1 failure before any attempt, such as a missing JSON key; -2 begin step
		// failed; -4 chunk transfer failed; -5 end step failed; 1 success. The last value set is
		// what the final notice carries.
		int nResult = -1;

		try 
		{
			Log.e(FLAG, "start downthread...");
			
			boolean bStep = false;
			
			bufSend = ByteBuffer.allocateDirect(SyhzHeader.FILE_BUFLEN);    
    		bufRecv = ByteBuffer.allocateDirect(SyhzHeader.FILE_BUFLEN);
    		
    		String strName  = jsnMessage.getString("filename"); 
    		String strPath  = jsnMessage.getString("filepath");
    		
    		nType  = jsnMessage.getInt("type");
    		nTaskId = jsnMessage.getInt("taskid");
    		
    		// The old file is removed once, before any attempt; each attempt that reaches the
    		// chunk stage reopens the path for writing, starting the file afresh.
    		File fImage = new File(strPath);
    		if(fImage.isFile() && fImage.exists())
    		{
    			fImage.delete();
    		}
			
			// Retries up to three times, stopping as soon as an attempt ends with result 1.
			for (int j = 0; (1 != nResult) && (j < 3); ++j)
			{
				SocketChannel sockChannel = SocketChannel.open();	
				OutputStream outStream = null;
				
				bStep = false;
				nResult = -2;

				try 
				{
					SocketAddress sockAddr = new InetSocketAddress(strServerIp, nServerPort);
					sockChannel.connect(sockAddr);
					
					Log.e(FLAG, "connet server ok");
					
					int nSize = 0;    		
		    		byte[] bName = strName.getBytes();
		    		// Begin body: type, task id and a size of zero as three 4-byte ints (hence
		    		// 12), then the name in the platform default charset.
		    		int nBodyLen = 12 + bName.length;
		    		
		    		ByteBuffer fileBuf = ByteBuffer.allocate(nBodyLen);
		    		
		    		fileBuf.putInt(nType);
		    		fileBuf.putInt(nTaskId);
		    		fileBuf.putInt(nSize);
		    		fileBuf.put(bName);
		    		
		    		SyhzHeader header = new SyhzHeader();                        
		    		header.setLength(SyhzHeader.LEN_HEADER + nBodyLen);
		    		header.setUserid(nUserId);
		    		header.setCommand(CMD_FILEDOWNBEG);
		    		header.setVersion(1);
		    		header.setSequence(SockSeq.getSeq());
		    		header.setResult(0);

		    		SyhzMessage msg = new SyhzMessage();
		    		msg.setHeader(header);
		    		msg.setBody(fileBuf.array());
		    		
		    		if(sendData(sockChannel, msg) && recvData(sockChannel, msg) && 1 == msg.getHeader().getResult())
					{
		    			// The reply body mirrors the request layout, so the file size is the int
		    			// at byte offset 8.
		    			fileBuf = ByteBuffer.allocate(msg.getHeader().getLength() - SyhzHeader.LEN_HEADER);
		    			fileBuf.put((byte[]) msg.getBody());
		    			fileBuf.position(8);
		    			nSize = fileBuf.getInt();
		    			
		    			Log.e(FLAG, "size=" + nSize);
		    			
		    			bStep = true;
		    			nResult = 1;
			    		
			    		sendMessage(SyhzBroadcast.MSG_FILEDOWNBEG, nResult, 0);
			    		
			    		Log.e(FLAG, "recv down beg ok");
					}
		    		
		    		if(bStep)
		    		{
		    			int nValueSum = 0;
		    			int nProg = 0;
		    			
		    			bStep = false;
		    			nResult = -4;
		    			
		    			outStream = new FileOutputStream(fImage);
		    			
		    			Log.e(FLAG, "send down val...");
		    			
		    			// With a size of 0 the loop never runs, bStep stays false and the attempt
		    			// ends with -4.
		    			while(nValueSum < nSize && nSize > 0)
		    			{
		    				// Each chunk request is a bare header reusing the begin header object
		    				// with a fresh sequence number; the reply body carries the next piece
		    				// of the file.
		    				header.setLength(SyhzHeader.LEN_HEADER);
		    				header.setUserid(nUserId);                    					
		    				header.setCommand(CMD_FILEDOWNVAL);
		    				header.setVersion(1);
		    				header.setSequence(SockSeq.getSeq());
		    				header.setResult(0);
		    				
		    				msg.setHeader(header);
		    				msg.setBody(null);

		    				if (!sendData(sockChannel, msg))
			    			{
			    				bStep = false;
			    				nResult = -4;
			    				break;
			    			}

		    				//一次接收
		    				if(!recvData(sockChannel, msg) || 1 != msg.getHeader().getResult())
		    				{
		    					bStep = false;
			    				nResult = -4;
			    				break;
		    				}

		    				outStream.write((byte[])msg.getBody());
		    				
		    				// The body length is the header length minus 36, so this sum counts
		    				// only file bytes.
		    				nValueSum += (msg.getHeader().getLength() - SyhzHeader.LEN_HEADER);
		    				
		    				// Percent done is computed in long so that files over about 21 MB do
		    				// not overflow int; 8156 of 20000 bytes gives 40. A notice goes out
		    				// only when the whole percent rises, so at most 100 chunk notices, and
		    				// bStep and nResult return to success only on such a rise.
		    				int nNow = (int) ((long) nValueSum * 100 / nSize);
		    				
		    				if(nNow > nProg)
		    				{
		    					bStep   = true;
				    			nResult = 1;
				    			nProg   = nNow;
		    					sendMessage(SyhzBroadcast.MSG_FILEDOWNVAL, nResult, nProg);
		    				}
		    			}
		    			
		    			outStream.close();
		    		}
		    		
		    		// Reached only when the chunk stage left bStep true; a failed send here also
		    		// ends all attempts with -5 instead of waiting for a retry.
		    		if(bStep)
		    		{
		    			bStep = false;
		    			nResult = -5;
		    			
		    			header.setLength(SyhzHeader.LEN_HEADER);
		    			header.setUserid(nUserId);
		    			header.setCommand(CMD_FILEDOWNEND);
		    			header.setVersion(1);
		    			header.setSequence(SockSeq.getSeq());
		    			header.setResult(0);

		    			msg.setHeader(header);
		    			msg.setBody(null);

		    			if(sendData(sockChannel, msg))
		    			{
			    			if(recvData(sockChannel, msg) && 1 == msg.getHeader().getResult())
							{    					
	    						bStep = true;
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
					// Runs after every attempt, success or not, so each attempt closes its own
					// socket and file stream.
					sockChannel.close();
					if (null != outStream)
					{
						outStream.close();
					}
				}
			
				// When the attempt did not succeed, pauses six times 500 ms (3 s) before the loop
				// checks again, after the third attempt as well.
				for(int i = 0; !bStep && 1 != nResult && j < 3 && i < 6; ++i)
				{
					sleep(500);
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
			Log.e(FLAG, "close downthread...");
			
			// Posts the end notice with the final result and progress 100 whether the transfer
			// succeeded, failed or threw.
			sendMessage(SyhzBroadcast.MSG_FILEDOWNEND, nResult, 100);
			
			bufSend = null;
			bufRecv = null;
		}
	}
}
