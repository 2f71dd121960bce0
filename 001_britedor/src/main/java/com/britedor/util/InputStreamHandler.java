/*
 * Thread that starts itself once constructed, appends each stream line plus "\n" to the given
 * buffer, then sets done and wakes threads waiting on that buffer.
 */
package com.britedor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InputStreamHandler extends Thread {

	private BufferedReader br;
	private StringBuffer captureBuffer;
	public boolean done = false;

	public InputStreamHandler(StringBuffer captureBuffer, InputStream stream)  {
		br = new BufferedReader(new InputStreamReader(stream));
		this.captureBuffer = captureBuffer;
		start();
	}

	public void run() 
	{
		// StringBuffer methods lock this same object, so other buffer access waits until the
		// stream ends.
		synchronized (captureBuffer) 
		{
			String line = null;
			try 
			{
				while ((line = br.readLine()) != null) 
				{
					captureBuffer.append(line+"\n");
				}
				br.close();
			} 
			catch (IOException ioe) {}
			done = true;
			captureBuffer.notifyAll();
		}
	}
}
