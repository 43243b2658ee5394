/*
 * Downloads one URL on a background thread into Data.mvd, under the data directory of the package
 * named in MeAndroidPlayerActivity.g_packageName, and overwrites any earlier file. Progress is
 * kept in prog, which the activity polls. It is -99 until progress can be measured and a
 * percentage while data streams in. It becomes -1 once doInBackground returns, even after a caught
 * error, because onPostExecute sets it.
 */
package com.selvetra.meAndroidPlayer;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class webDLTask extends AsyncTask< String, Void, Void>
{
	OutputStream g_DL_out = null;
	InputStream g_DL_in = null;
	int g_DL_size = 0;
	int g_DL_downloadedSize = 0;
	byte[] g_DL_buffer = new byte[32767];
	float prog = -99;
	
	public float getProgress()
	{
		return prog;
	}
	
	@Override
	protected Void doInBackground(String... url)
	{
		prog = -99;
		File file = new File("/data/data/" + MeAndroidPlayerActivity.g_packageName + "/Data.mvd");
		
    	try
    	{
    		URL h = new URL(url[0]);
    		URLConnection uc = h.openConnection();
        
    		// getContentLength returns -1 when the length is unknown; prog then stays -99 until
    		// the download ends.
    		g_DL_size = uc.getContentLength();
    		g_DL_downloadedSize = 0;
        
    		g_DL_in = uc.getInputStream();
        
    		g_DL_out = new FileOutputStream(file);
    	
    		int len = 0;
    		while(len != -1)
    		{
    			// read returns -1 at the end of the stream, which ends the loop; zero-length reads
    			// write nothing.
    			len = g_DL_in.read(g_DL_buffer);
    			if (len > 0)
    			{
    				g_DL_out.write(g_DL_buffer, 0, len);
    				g_DL_downloadedSize += len;
    				if (g_DL_size > 0)
    					prog = 100.0f * ((float) g_DL_downloadedSize / g_DL_size);
    			}
    		}
    	                
    		g_DL_out.flush();
    		
    		g_DL_out.close();
    		
    		g_DL_in.close();
    		g_DL_in = null;
    		g_DL_out = null;
    		
    		prog = -1;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		try
    		{
    			if (g_DL_in != null)
    				g_DL_in.close();
    			if (g_DL_out != null)
    				g_DL_out.close();
    		}
    		catch (Exception e2) { e2.printStackTrace(); }
    		// a download cut short leaves no partial Data.mvd to be taken for a complete one
    		if (g_DL_out != null)
    			file.delete();
    	}
    	return null;
	}
	
	@Override
    protected void onPostExecute(Void result)
	{
		prog = -1;
	}
}
