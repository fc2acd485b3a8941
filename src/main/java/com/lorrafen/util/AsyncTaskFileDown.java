/*
 * Downloads a file over HTTP on a background thread while a horizontal progress dialog is shown,
 * then reports the outcome as a toast. onPreExecute builds and shows the dialog, doInBackground
 * streams the response body into the File passed to execute and publishes percentages,
 * onProgressUpdate moves the bar, and onPostExecute dismisses the dialog. The URL and path given
 * to the constructor are the state the worker reads. When the whole body has arrived, a broadcast
 * carrying the stored path and the install-apk message code is sent before the success text is
 * returned.
 */
package com.lorrafen.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.lorrafen.aiyuntui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncTaskFileDown extends AsyncTask<File, Integer, String> 
{
	//上下文
	private Context context = null;
	//ProgressDialog
	private ProgressDialog pd = null;
	
	//下载文件路径
	private String strDown = "";
	//保存文件路径
	private String strPath = "";
	
	//构造函数
	public AsyncTaskFileDown(Context cnt, final String strUrl, final String strFile)
	{
		context = cnt;
		
		strDown = strUrl;
		// This path is only sent in the completion broadcast; the bytes themselves are written to
		// the File given to execute, not to this path.
		strPath = strFile;
	}
	
	//执行前
	@Override  
	protected void onPreExecute() 
	{
		//初始化ProgressDialog
		pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(context.getResources().getString(R.string.file_down_beg));
        // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
        pd.setCancelable(false);
        pd.show();  
    } 
	
	/**
	 * result starts as the error text and only becomes the success text after the completion check
	 * passes, so a non-200 status or a short body also ends as the error text.
	 */
	@Override  
	protected String doInBackground(File... files) 
	{
		//生成result
		String result = context.getResources().getString(R.string.file_down_erro);
		
		//声明http
		HttpClient client = new DefaultHttpClient(); 
		//输入流
		InputStream ins = null;
		//输出流
		FileOutputStream fos = null;
		
		// execute must be given at least one File; an empty array makes files[0] throw, which the
		// generic catch turns into the error text.
		try 
		{	
			//取File
			File fileDown = files[0];
			
			//声明返回response
			HttpResponse response = client.execute(new HttpGet(strDown));
			
			//判断是否成功
			if (200 == response.getStatusLine().getStatusCode()) 
			{
				//取entity
				HttpEntity entity = response.getEntity();
				//当前下载值
				long lDown = 0;
				//文件总长，未知时为-1
				long lSize = entity.getContentLength();
				
				//打开输入流
				ins = entity.getContent();
				
				//打开输出流
				fos = new FileOutputStream(fileDown);
				
				//生成1024的byte[]
				byte[] buffer = new byte[1024];
				
				//生成读取结果
				int nRead = 0;
				
				//循环读取，并写文件
				while (0 < (nRead = ins.read(buffer)))
				{
					//写文件
					fos.write(buffer, 0, nRead);
					//累加
					lDown += nRead;
					//publishProgress，总长未知时不显示进度
					if (0 < lSize)
					{
						// Multiplying as a long before dividing keeps the percentage from
						// truncating to 0; for example 51200 of 102400 bytes gives 100 * 51200 /
						// 102400 = 50.
						publishProgress((int)((100L * lDown) / lSize)); 
					}
				}
				
				//关闭
				ins.close();
				fos.close();
				
				//判断是否结束，总长未知时读到流尾即结束
				if (lDown == lSize || 0 > lSize)
				{
					// Reached when the received count equals Content-Length, or when the length
					// was unknown (-1) and the stream simply ended; 90000 of 102400 bytes skips
					// this block.
					Intent myIntent = new Intent();
					myIntent.setAction(SyhzBroadcast.JW_ACTION_SOFT);
					myIntent.putExtra(SyhzBroadcast.JW_MSG_NAME, SyhzBroadcast.MSG_INSTALLAPK);
					myIntent.putExtra(SyhzBroadcast.JW_MSG_RESL, 1);
					myIntent.putExtra("PATH", strPath);
					// The receiver gets action JW_ACTION_SOFT, message code MSG_INSTALLAPK, result
					// 1 and the stored path under the "PATH" key.
					context.sendBroadcast(myIntent);
					
					//生成result
					result = context.getResources().getString(R.string.file_down_succ);
				}
			}
		}
		catch (ClientProtocolException e) 
		{
			//生成result
			result = context.getResources().getString(R.string.file_down_erro);
			//输出
			e.printStackTrace();
		}
		catch (ConnectTimeoutException e)
		{
			//生成result
			result = context.getResources().getString(R.string.file_down_erro);
			//输出
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			//生成result
			result = context.getResources().getString(R.string.file_down_erro);
			//输出
			e.printStackTrace();
		}
		finally
		{
			try
			{
				//关闭
				if (null != ins)
				{
					ins.close();
				}
				if (null != fos)
				{
					fos.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Shutting the connection manager down in finally releases the connection on success
			// and on every exception path alike.
			if (null != client && null != client.getConnectionManager())
			{
				//关闭http
				client.getConnectionManager().shutdown();
			}
		}

		// The success or error text is handed to onPostExecute on the UI thread.
		return result;
	}
	
	//更新
	protected void onProgressUpdate(Integer... progress) 
	{
		// Runs on the UI thread with each published value, which lies in 0 to 100 whenever the
		// content length was known.
		pd.setProgress(progress[0]);        
	}
	  
	protected void onPostExecute(String result) 
	{
		pd.dismiss();
		
		// Shows whichever result text doInBackground returned, with 1500 passed as the duration.
		TTToast.makeText(context, result, 1500).show();
	}
}
