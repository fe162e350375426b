/*
 * Downloads a URL into a file: downloadFile hands a DownloadRequest to KGHttpClient.download, and
 * FileDownloadListener writes each received chunk to the target path. It returns true only when
 * the client threw no AppException and no write or close failed; otherwise the partial file is
 * deleted.
 */
package com.zaltatro.sdk.internal.api;

import com.kuyou.framework.common.base.AppException;
import com.kuyou.framework.http.KGHttpClient;
import com.kuyou.framework.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;

/** 文件下载器 */
public class FileDownloader
{
	/** 根据`url`地址下载文件, 并保存至`savePath`路径 */
	public boolean downloadFile( String savePath, String url )
	{
		DownloadRequest requestPackage = new DownloadRequest( url );
		FileDownloadListener listener = new FileDownloadListener( savePath );
		try
		{
			KGHttpClient.download( requestPackage, listener );
		}
		catch ( AppException e )
		{
			// The stream is closed before the delete so the open handle is released first.
			listener.close();
			FileUtil.deleteFile( savePath );
			return false;
		}
		listener.close();
		// A write error does not stop the transfer; it only sets the flag, which is read here
		// after the stream is closed.
		if ( listener.hasFailed() )
		{
			FileUtil.deleteFile( savePath );
			return false;
		}
		return true;
	}
	
	private class DownloadRequest extends BaseRequest
	{
		private String url;
		
		public DownloadRequest( String url )
		{
			super();
			this.url = url;
		}
		
		@Override
		public HttpEntity getPostRequestEntity()
		{
			// The request has no body: only the URL is sent.
			return null;
		}
		
		@Override
		public String getUrl()
		{
			return url;
		}
		
		@Override
		public int getRequestType()
		{
			return 1;
		}
	}
	
	class FileDownloadListener implements KGHttpClient.IDownloadListener
	{
		private FileOutputStream outputStream;
		private String           savePath;
		private boolean          failed;
		
		FileDownloadListener( String savePath )
		{
			this.savePath = savePath;
		}
		
		public void onProgressChanged( byte[] data, int offset, int length,
		        int progress )
		{
			try
			{
				// The file is opened lazily on the first chunk. Missing parent directories are
				// created, and FileOutputStream truncates any earlier file at that path.
				if ( null == outputStream )
				{
					File saveFile = new File( savePath );
					if ( !saveFile.exists() )
					{
						File parent = saveFile.getParentFile();
						if ( !parent.exists() )
						{
							parent.mkdirs();
						}
						saveFile.createNewFile();
					}
					outputStream = new FileOutputStream( saveFile );
				}
				outputStream.write( data, offset, length );
			}
			catch ( Exception e )
			{
				// The flag only records the error; later chunks are still attempted and the
				// outcome is decided in downloadFile.
				failed = true;
				e.printStackTrace();
			}
		}
		
		/** 关闭已写入的文件 */
		void close()
		{
			try
			{
				if ( null != outputStream )
				{
					outputStream.close();
				}
			}
			catch ( Exception e )
			{
				failed = true;
				e.printStackTrace();
			}
		}
		
		boolean hasFailed()
		{
			return failed;
		}
	}
}
