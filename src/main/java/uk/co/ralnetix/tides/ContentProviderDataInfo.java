/*
 * Reads tide data for one port from a content provider in another package, reached through URIs
 * built from that package name plus ".TideContentProvider". The static helpers use the provider's
 * getType call as a text query: the port list, secondary ports, port values and version all come
 * back as strings and are split or parsed here, with failures printed and turned into null or 0.
 * An instance settles on a port in its constructor, using the provider's first listed port when
 * none is given. Its stream methods then open asset files under the TideData, Moon and MoonRise
 * paths for that port.
 */
package uk.co.ralnetix.tides;

import android.content.ContentProviderClient;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ContentProviderDataInfo implements ITideData
{
	private ContentProviderClient _client;
	private String _portName = null;
	private String _fullPortName = null; 
	private String _authority = null;
	
	private static String getVersion = "/Version";
	private static String getPorts = "/Ports";
	private static String get2ndPorts = "%s/2ndPorts/%s";
	private static String getPortValues = "%s/Values/%s";
		
	public ContentProviderDataInfo(ContentProviderClient client, String fullPortName, String packageName)
	{	
		_client = client;				
		// When no port is given, the first entry of the provider's comma-separated list is used;
		// if the list is empty or the query fails, every field stays null and the instance has no
		// port.
		if (fullPortName==null)
		{
			// If someone hasnt specified a port name, just get one.. The first one will do...
			String[] ports = GetAvailablePorts(client, packageName); 
			if (ports!=null && ports.length>0)
				fullPortName = ports[0];
		}
		if (fullPortName==null)
			return;
		
		_fullPortName = fullPortName;
		// Drops the last 11 characters of the full name, so a 15-character name keeps its first 4;
		// a name shorter than 11 characters throws StringIndexOutOfBoundsException.
		_portName = fullPortName.substring(0, fullPortName.length() - 11);
		_authority = "content://" + packageName + ".TideContentProvider";
	}
	
	private static String GetAuthority(String packageName)
	{
		String authority = "content://" + packageName + ".TideContentProvider";
		return authority;
	}
	
	public static String[] GetAvailablePorts(ContentProviderClient client, String packageName)
	{
		String ports;
		try
		{
			// The provider answers getType with a comma-separated list of ports instead of a MIME
			// type.
			ports = client.getType(Uri.parse(GetAuthority(packageName) + ContentProviderDataInfo.getPorts));			
			if (ports!=null)
				return ports.split(",");
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static String[] Get2ndPortsForPort(ContentProviderClient client, String portName, String packageName)
	{
		String ports;
		try
		{
			ports = client.getType(Uri.parse(String.format(get2ndPorts, GetAuthority(packageName), portName)));
			// Secondary ports come back separated by newlines, unlike the comma-separated ports
			// and values.
			if (ports!=null)
				return ports.split("\n");
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static String[] GetPortValues(ContentProviderClient client, String portName, String packageName)
	{
		String values;
		try
		{
			values = client.getType(Uri.parse(String.format(getPortValues, GetAuthority(packageName), portName)));
			if (values!=null)
				return values.split(",");
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static int GetPortVersion(ContentProviderClient client, String packageName)
	{
		try
		{
			String version = client.getType(Uri.parse(GetAuthority(packageName) + ContentProviderDataInfo.getVersion));
			// A null or non-numeric reply throws NumberFormatException, which falls through to the
			// 0 below, so 0 means no usable version.
			return Integer.parseInt(version);
		}
		catch (NumberFormatException e)
		{
			// Whatever went wrong, it wont give us data...
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return 0;
	}
	
	@Override
	public String GetPortName() 
	{	
		if (_portName!=null)
			return _portName;
		else
		return null;
	}

	public String GetFullPortName() 
	{
		if (_fullPortName!=null)
			return _fullPortName;
		else
		return null;
	}
	
	@Override
	@SuppressWarnings("resource")
	public InputStream GetPortStream() 
	{		
		try
		{
			if (_client==null)
				throw new NullPointerException("client");
			if (_portName==null)
				throw new NullPointerException("portName");
			// The data asset is addressed by the shortened port name, not the full one.
			AssetFileDescriptor descriptor = _client.openAssetFile(Uri.parse(_authority + "/TideData/" + _portName), "");
			if (descriptor==null)
				throw new NullPointerException("descriptor");			
			// The whole asset is copied into memory, so the descriptor's stream is closed at the
			// end of this block and the caller only holds the in-memory copy.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (FileInputStream fileInputStream = descriptor.createInputStream();
				BufferedInputStream bis = new BufferedInputStream(fileInputStream,8192))
			{
				int bytesReadCount = 0;			
					
		 		do
				{
					byte[] buffer = new byte[8192];
					bytesReadCount = bis.read(buffer);
					if (bytesReadCount>0)
						baos.write(buffer, 0, bytesReadCount);	
				}
				while (bytesReadCount>0);
			}
					    
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		    // GZIPInputStream reads the gzip header in its constructor and throws IOException if
		    // it is absent, which ends in the null return.
		    InputStream gzippedStream = new GZIPInputStream(bais);
		    return gzippedStream;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public InputStream GetMoonStream() 
	{
		try
		{
			// Moon and moon-rise data are handed back raw, without gzip decoding, and the caller
			// must close the returned stream.
			AssetFileDescriptor descriptor = _client.openAssetFile(Uri.parse(_authority + "/Moon/" + _portName), "");
			return descriptor.createInputStream();
	    }
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
			Log.e("re", "err", e);
		}
		return null;
	}
	
	@Override
	public InputStream GetMoonRiseStream()
	{
		try
		{
			AssetFileDescriptor descriptor = _client.openAssetFile(Uri.parse(_authority + "/MoonRise/" + _portName), "");
			return descriptor.createInputStream();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
