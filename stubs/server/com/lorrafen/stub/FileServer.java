/*
 * Stand-in for the file server that com.lorrafen.sock's transfer threads talk to, which can't be
 * had. One port serves both of their protocols, told apart by a connection's first byte:
 * - FileUpThread: GBK JSON lines ending in \r\n; cmd 1 begins an upload (val: fltype, flname,
 *   flsize, taskid), cmd 2 carries a chunk (val: datalen, datapos, dataval = Base64 of which
 *   datalen bytes count), cmd 3 ends it. Each is answered with the request's fields, rst 1 when
 *   it is right (0 when not) and an empty val.
 * - SyhzUpThread and SyhzDownThread: frames of a 36-byte header (nine big-endian ints: tag
 *   87654321, length, userid, command, version, sequence, extend1, extend2, result) and a body.
 *   Command 1 begins (body: type, taskid, size, name); a size above 0 is an upload, 0 a download,
 *   answered with type, taskid and the stored file's size. Command 2 carries an upload's chunk,
 *   or asks for a download's next chunk (the answer's body). Command 3 ends. result 1 = accepted.
 * Files are kept by name in the folder given at start.
 * Run: FileServer <port> <folder>
 */
package com.lorrafen.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class FileServer
{
	private static final int TAG_VALUE   = 87654321;
	private static final int LEN_HEADER  = 36;
	private static final int FILE_BUFLEN = 8 * 1024;
	
	private final ServerSocket sockServer;
	private final File fFolder;
	private final Set<Socket> setClients = new HashSet<Socket>();
	private final Thread thrAccept;
	
	/** Listens on 127.0.0.1:nPort (0 picks a free port) and keeps files in fDir. */
	public FileServer(int nPort, File fDir) throws IOException
	{
		fFolder = fDir;
		fFolder.mkdirs();
		sockServer = new ServerSocket(nPort, 50, InetAddress.getLoopbackAddress());
		thrAccept = new Thread(this::acceptLoop, "FileServer");
		thrAccept.setDaemon(true);
		thrAccept.start();
	}
	
	public static void main(String[] args) throws Exception
	{
		FileServer server = new FileServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("file server on 127.0.0.1:" + server.getPort() + ", folder " + server.fFolder.getAbsolutePath());
		server.thrAccept.join();
	}
	
	public int getPort()
	{
		return sockServer.getLocalPort();
	}
	
	/** Closes the port and every open connection. */
	public void stop()
	{
		try
		{
			sockServer.close();
			synchronized (setClients)
			{
				for (Socket client : setClients)
				{
					client.close();
				}
			}
			thrAccept.join(2000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void acceptLoop()
	{
		while (!sockServer.isClosed())
		{
			try
			{
				Socket client = sockServer.accept();
				synchronized (setClients)
				{
					setClients.add(client);
				}
				Thread thrClient = new Thread(() -> serve(client), "FileServer-client");
				thrClient.setDaemon(true);
				thrClient.start();
			}
			catch (IOException e)
			{
				// closed by stop()
			}
		}
	}
	
	private void serve(Socket client)
	{
		try
		{
			BufferedInputStream inStream = new BufferedInputStream(client.getInputStream());
			inStream.mark(1);
			int nFirst = inStream.read();
			inStream.reset();
			if ('{' == nFirst)
			{
				serveLines(inStream, client.getOutputStream());
			}
			else if (nFirst >= 0)
			{
				serveFrames(inStream, client.getOutputStream());
			}
		}
		catch (Exception e)
		{
			// the client went away
		}
		finally
		{
			try
			{
				client.close();
			}
			catch (IOException e)
			{
			}
			synchronized (setClients)
			{
				setClients.remove(client);
			}
		}
	}
	
	/** The file a name stands for, kept inside the folder. */
	private File fileOf(String strName)
	{
		return new File(fFolder, new File(strName).getName());
	}
	
	/* FileUpThread: one JSON command a line, each answered with a line */
	private void serveLines(InputStream inStream, OutputStream outStream) throws Exception
	{
		BufferedReader inReader = new BufferedReader(new InputStreamReader(inStream, "GBK"));
		Writer outWriter = new OutputStreamWriter(outStream, "GBK");
		RandomAccessFile rafFile = null;
		long lSize = 0;
		long lRecv = 0;
		try
		{
			String strLine;
			while ((strLine = inReader.readLine()) != null)
			{
				if (strLine.isEmpty())
				{
					continue;
				}
				JSONObject jsnCmd = new JSONObject(strLine);
				JSONObject jsnVal = jsnCmd.optJSONObject("val");
				int nRst = 0;
				switch (jsnCmd.optInt("cmd"))
				{
				case 1:
					if (rafFile != null)
					{
						rafFile.close();
					}
					String strName = jsnVal.optString("flname");
					lSize = jsnVal.optLong("flsize");
					lRecv = 0;
					rafFile = null;
					if (!strName.isEmpty() && lSize > 0)
					{
						rafFile = new RandomAccessFile(fileOf(strName), "rw");
						rafFile.setLength(0);
						nRst = 1;
					}
					break;
				case 2:
					int nLen = jsnVal.optInt("datalen");
					long lPos = jsnVal.optLong("datapos");
					byte[] arrData = Base64.getMimeDecoder().decode(jsnVal.optString("dataval"));
					if (rafFile != null && nLen > 0 && nLen <= arrData.length && lPos == lRecv && lRecv + nLen <= lSize)
					{
						rafFile.seek(lPos);
						rafFile.write(arrData, 0, nLen);
						lRecv += nLen;
						nRst = 1;
					}
					break;
				case 3:
					if (rafFile != null)
					{
						rafFile.close();
						rafFile = null;
						nRst = lRecv == lSize ? 1 : 0;
					}
					break;
				}
				jsnCmd.put("rst", nRst);
				jsnCmd.put("val", new JSONObject());
				outWriter.write(jsnCmd.toString() + "\r\n");
				outWriter.flush();
			}
		}
		finally
		{
			if (rafFile != null)
			{
				rafFile.close();
			}
		}
	}
	
	/* SyhzUpThread and SyhzDownThread: one frame asked, one frame answered */
	private void serveFrames(InputStream inStream, OutputStream outStream) throws Exception
	{
		DataInputStream inData = new DataInputStream(inStream);
		DataOutputStream outData = new DataOutputStream(new BufferedOutputStream(outStream));
		RandomAccessFile rafUp = null;
		InputStream inDown = null;
		long lSize = 0;
		long lRecv = 0;
		try
		{
			while (true)
			{
				int[] arrHead = new int[9];
				for (int i = 0; i < 9; i++)
				{
					arrHead[i] = inData.readInt();
				}
				if (TAG_VALUE != arrHead[0] || arrHead[1] < LEN_HEADER || arrHead[1] > FILE_BUFLEN)
				{
					return;
				}
				byte[] arrBody = new byte[arrHead[1] - LEN_HEADER];
				inData.readFully(arrBody);
				
				int nResult = 0;
				byte[] arrAnswer = new byte[0];
				switch (arrHead[3])
				{
				case 1:
					if (rafUp != null)
					{
						rafUp.close();
						rafUp = null;
					}
					if (inDown != null)
					{
						inDown.close();
						inDown = null;
					}
					if (arrBody.length < 12)
					{
						break;
					}
					ByteBuffer bufBeg = ByteBuffer.wrap(arrBody);
					int nType = bufBeg.getInt();
					int nTaskId = bufBeg.getInt();
					lSize = bufBeg.getInt();
					lRecv = 0;
					String strName = new String(arrBody, 12, arrBody.length - 12, StandardCharsets.UTF_8);
					if (strName.isEmpty())
					{
						break;
					}
					File fFile = fileOf(strName);
					if (lSize > 0)
					{
						rafUp = new RandomAccessFile(fFile, "rw");
						rafUp.setLength(0);
						nResult = 1;
					}
					else if (0 == lSize && fFile.isFile())
					{
						lSize = fFile.length();
						inDown = new FileInputStream(fFile);
						arrAnswer = ByteBuffer.allocate(12).putInt(nType).putInt(nTaskId).putInt((int) lSize).array();
						nResult = 1;
					}
					break;
				case 2:
					if (rafUp != null && arrBody.length > 0 && lRecv + arrBody.length <= lSize)
					{
						rafUp.write(arrBody);
						lRecv += arrBody.length;
						nResult = 1;
					}
					else if (inDown != null && 0 == arrBody.length)
					{
						byte[] arrChunk = new byte[FILE_BUFLEN - LEN_HEADER];
						int nRead = inDown.readNBytes(arrChunk, 0, arrChunk.length);
						if (nRead > 0)
						{
							arrAnswer = Arrays.copyOf(arrChunk, nRead);
							nResult = 1;
						}
					}
					break;
				case 3:
					if (rafUp != null)
					{
						rafUp.close();
						rafUp = null;
						nResult = lRecv == lSize ? 1 : 0;
					}
					else if (inDown != null)
					{
						inDown.close();
						inDown = null;
						nResult = 1;
					}
					break;
				}
				
				outData.writeInt(TAG_VALUE);
				outData.writeInt(LEN_HEADER + arrAnswer.length);
				outData.writeInt(arrHead[2]);
				outData.writeInt(arrHead[3]);
				outData.writeInt(arrHead[4]);
				outData.writeInt(arrHead[5]);
				outData.writeInt(0);
				outData.writeInt(0);
				outData.writeInt(nResult);
				outData.write(arrAnswer);
				outData.flush();
			}
		}
		finally
		{
			if (rafUp != null)
			{
				rafUp.close();
			}
			if (inDown != null)
			{
				inDown.close();
			}
		}
	}
}
