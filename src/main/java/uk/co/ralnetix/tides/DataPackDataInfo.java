/*
 * Reads tide data from a downloaded data pack, a zip in the app's private files holding a manifest
 * entry named ending "tidemanifest.txt". The manifest is XML: its root element carries year,
 * version and moondates attributes, and each port element carries name, tides, moonrise, values
 * and secondports attributes. Manifest bytes are cached per pack name in a static map, and each
 * query parses the cached copy with a fresh pull parser. Create builds an instance only for a
 * supported SKU's file; the constructor resolves which zip entries hold the chosen port's data,
 * and the stream methods reopen the zip and scan to those entries.
 */
package uk.co.ralnetix.tides;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataPackDataInfo implements ITideData
{
	private String _friendlyname;
	private String _portname;
	private String _filename;
	private String _portDataEntry;
	private String _moonDatesEntry;
	private String _moonRiseEntry;
	private Context _context;
	
	/**
	 * Accepts the file only when its name equals a supported SKU followed by "DataPack", so SKU
	 * "X" matches "XDataPack"; otherwise null is returned and nothing is read.
	 */
	public static DataPackDataInfo Create(String filename, String selectedportname, Context context)
	{
		List<DataPackItem> datapacks = Preferences.GetSupportedSKUs();
		boolean supported = false;
		for (int i=0; i<datapacks.size(); i++)
		{
			if (filename.equals(datapacks.get(i).GetSKU() + "DataPack"))
			{
				supported = true;
				break;
			}
		}
		if (!supported)
			return null;
		return new DataPackDataInfo(filename, selectedportname, context);
	}
	
	private DataPackDataInfo(String filename, String selectedportname, Context context)
	{
		_filename = filename;
		_context = context;
		_portname = null;
		if (selectedportname!=null)
		{
			_friendlyname = selectedportname;
			// Drops the last 5 characters of the selected name to get the manifest port name, so a
			// 9-character name keeps its first 4.
			_portname = selectedportname.substring(0, selectedportname.length() - 5);
		}
		try
		{			
			byte[] data = GetManifestInStream(_context, _filename);
			if (data!=null)
			{
				try 
				{				
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(new ByteArrayInputStream(data), null);
					// nextTag moves to the root element, whose year and moondates attributes apply
					// to the whole pack.
					parser.nextTag();
					
					String yearText = parser.getAttributeValue("", "year");
					_moonDatesEntry = parser.getAttributeValue("", "moondates");
					
					while (parser.next()!= XmlPullParser.END_DOCUMENT)
					{
						if (parser.getEventType() != XmlPullParser.START_TAG)
							continue;
						
						String tagName = parser.getName();
						if (tagName.equals("port"))
						{
							String portname = parser.getAttributeValue("", "name");
							// With no port selected, each port element sets the name fields, so
							// the match below succeeds on the first port and the pack's first
							// listed port becomes the default.
							if (selectedportname==null)
							{
								_friendlyname = portname + " " + yearText;
								_portname = portname;
							}
							// Exact, case-sensitive match, unlike FindEntry; if no port matches,
							// the tides and moonrise entries stay null.
							if (portname.equals(_portname))
							{								
								_portDataEntry = parser.getAttributeValue("", "tides");
								_moonRiseEntry = parser.getAttributeValue("", "moonrise");
								break;
							}
						}
					}
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
				}
			}
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}		
	}
	
	public static String[] GetAvailablePorts(Context context, String datapackname)
	{		
		try
		{
			byte[] data = GetManifestInStream(context, datapackname);
			if (data!=null)
			{
				try 
				{				
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(new ByteArrayInputStream(data), null);
					parser.nextTag();
					String yearText = parser.getAttributeValue("", "year");
					List<String> ports = new ArrayList<String>();
					while (parser.next()!= XmlPullParser.END_DOCUMENT)
					{
						if (parser.getEventType() != XmlPullParser.START_TAG)
							continue;
						
						String tagName = parser.getName();
						if (tagName.equals("port"))
						{
							String name = parser.getAttributeValue("", "name");
							// Put the datapack year in with the port descriptions..
							ports.add(String.format("%s %s", name, yearText));							
						}
					}
					
					// An empty array means the manifest has no port elements; null only follows a
					// read or parse failure.
					return ports.toArray(new String[ports.size()]);
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
				}
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * For a ZipInputStream, end of stream is the end of the current entry, so only that entry's
	 * bytes are returned.
	 */
	private static byte[] readFully(InputStream input) throws IOException 
	{
	    byte[] buffer = new byte[8192];
	    int bytesRead;
	    ByteArrayOutputStream output = new ByteArrayOutputStream();

	    while ((bytesRead = input.read(buffer)) != -1) 
	        output.write(buffer, 0, bytesRead);
	    
	    return output.toByteArray();
	}
	
	/**
	 * Entries are added but not removed in this class, so later calls for the same pack name reuse
	 * the first manifest read.
	 */
	private static HashMap<String, byte[]> manifestCache = new HashMap<String, byte[]>();
	
	public static byte[] GetManifestInStream(Context context, String datapackname)
	{
		// Failed reads are not cached, so a missing pack is reopened on every call.
		if (manifestCache.containsKey(datapackname))
			return manifestCache.get(datapackname);
		
		try (FileInputStream zipdata = context.openFileInput(datapackname);
			ZipInputStream zipInputStream = new ZipInputStream(zipdata))
		{
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry!=null)
			{
				// Suffix matching lets the manifest sit in a folder inside the zip; the first
				// matching entry is used.
				if (zipEntry.getName().endsWith("tidemanifest.txt"))
				{
					byte[] manifest = readFully(zipInputStream);
					manifestCache.put(datapackname, manifest);
					return manifest;					
				}
				zipEntry = zipInputStream.getNextEntry();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}	
		return null;
	}
	
	private static String FindEntry(Context context, String datapackname, String portnametofind, String tagNameToReturn)
	{
		byte[] data = GetManifestInStream(context, datapackname);
		if (data!=null)
		{
			return FindEntry(data, portnametofind, tagNameToReturn);
		}
		return null;
	}
	
	/**
	 * Returns the named attribute of the first port whose name matches ignoring case, or null if
	 * none match, the attribute is absent or parsing fails.
	 */
	private static String FindEntry(byte[] data, String portnametofind, String tagNameToReturn)
	{
		try 
		{				
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new ByteArrayInputStream(data), null);
			parser.nextTag();
			while (parser.next()!= XmlPullParser.END_DOCUMENT)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				
				String tagName = parser.getName();
				if (tagName.equals("port"))
				{
					String portname = parser.getAttributeValue("", "name");
					if (portname.equalsIgnoreCase(portnametofind))
					{
						return parser.getAttributeValue("", tagNameToReturn);
					}
				}
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
			
	public static List<String> Get2ndPortsForPort(Context context, String datapackname, String portNameToFind)
	{
		byte[] data = GetManifestInStream(context, datapackname);		
		return Get2ndPortsForPort(data, context, datapackname, portNameToFind);
	}
	
	public static List<String> Get2ndPortsForPort(byte[] manifestData, Context context, String datapackname, String portNameToFind)
	{
		if (manifestData==null)
			return null;
		// The secondports attribute names a zip entry; ZipFile looks it up by exact name first.
		String secondPortsEntry = FindEntry(manifestData, portNameToFind, "secondports");
		if (secondPortsEntry==null)
			return null;
		try (ZipFile zipFile = new ZipFile(context.getFileStreamPath(datapackname)))
		{
			ZipEntry entry = zipFile.getEntry(secondPortsEntry);
			if (entry==null)
			{
				// If we didnt find the file then look for an entry whose name ends with the requested one
				try (FileInputStream zipdata = context.openFileInput(datapackname);
					ZipInputStream zipInputStream = new ZipInputStream(zipdata))
				{
					entry = zipInputStream.getNextEntry();
					
					while (entry!=null)
					{					
						if (entry.getName().toLowerCase().endsWith(secondPortsEntry.toLowerCase()))				
							break;
													
						entry = zipInputStream.getNextEntry();
					}
				}
			}
			if (entry!=null)
			{
				InputStream stream = zipFile.getInputStream(entry);
				List<String> res = new ArrayList<String>();
				try
				{
					DataInputStream input = new DataInputStream(stream);
					String line;
					do
					{
						// DataInputStream.readLine turns each byte into one char with no charset
						// decoding and drops the line terminator.
						line = input.readLine();
						if (line!=null)
							res.add(line);						
					}
					while (line!=null);
				}
				finally 
				{
					stream.close();
				}
				return res;
			}
			else
			{
				Log.w("DataPackDataInfo", "FAILED TO FIND " + portNameToFind);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}	
		return null;
	}
	
	public static String[] GetPortValues(Context context, String datapackname, String portNameToFind)
	{
		// An empty values attribute gives null, the same as a missing port.
		String values = FindEntry(context, datapackname, portNameToFind, "values");		
		if (values!=null && values.length()>0)
			return values.split(",");
		return null;
	}

	public static int GetPortVersion(Context context, String datapackname)
	{
		int version = 0;
		try
		{			
			byte[] data = GetManifestInStream(context, datapackname);
			if (data!=null)
			{
				try 
				{				
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(new ByteArrayInputStream(data), null);
					parser.nextTag();								
					String ver = parser.getAttributeValue("", "version");
					// The version comes from the root element; a missing or non-numeric attribute
					// leaves 0.
					version = Integer.parseInt(ver);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
				}
			}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return version;
	}

	@Override
	public String GetPortName() 
	{
		return _portname;
	}

	@Override
	public InputStream GetPortStream() 
	{
		try
		{			
			// Reopens the pack and scans for the tides entry, ignoring case; the GZIP stream wraps
			// the zip stream at that entry, so closing it is the caller's job and releases the
			// file.
			FileInputStream zipdata = _context.openFileInput(_filename);
			ZipInputStream zipInputStream = new ZipInputStream(zipdata);
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry!=null)
			{
				if (zipEntry.getName().equalsIgnoreCase(_portDataEntry))
					break;
				zipEntry = zipInputStream.getNextEntry();
			}
						
			// The GZIP header is read in the constructor; on failure the zip stream is closed here
			// before rethrowing, since no stream reaches the caller.
			GZIPInputStream gzippedStream;
			try
			{
				gzippedStream = new GZIPInputStream(zipInputStream);
			}
			catch (IOException e)
			{
				zipInputStream.close();
				throw e;
			}
			return gzippedStream;
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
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
			FileInputStream zipdata = _context.openFileInput(_filename);
			ZipInputStream zipInputStream = new ZipInputStream(zipdata);
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry!=null)
			{
				// Moon entries are matched by case-sensitive name suffix and returned as the raw,
				// uncompressed zip stream, which the caller owns.
				if (zipEntry.getName().endsWith(_moonDatesEntry))
					break;
				zipEntry = zipInputStream.getNextEntry();
			}
			return zipInputStream;
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}		
		return null;
	}

	@Override
	public InputStream GetMoonRiseStream() 
	{
		try
		{			
			FileInputStream zipdata = _context.openFileInput(_filename);
			ZipInputStream zipInputStream = new ZipInputStream(zipdata);
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry!=null)
			{
				if (zipEntry.getName().endsWith(_moonRiseEntry))
					break;
				zipEntry = zipInputStream.getNextEntry();
			}
			return zipInputStream;
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}		
		return null;
	}

	static int getYear(String datapackname, Context context)
	{
		// -1 marks a missing manifest, a parse failure, or a year attribute that is absent or not
		// an integer.
		int year = -1;
		try
		{			
			byte[] data = GetManifestInStream(context, datapackname);
			if (data!=null)
			{
				try 
				{				
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(new ByteArrayInputStream(data), null);
					parser.nextTag();        	
					String yearText = parser.getAttributeValue("", "year");
					try
					{
						year = Integer.parseInt(yearText);
					}
					catch (NumberFormatException e)
					{
						// Value isnt present or isnt a number
					}
				}	            
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
				}
			}
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return year;
	}
}
