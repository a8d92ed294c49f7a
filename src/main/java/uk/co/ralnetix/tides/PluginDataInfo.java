package uk.co.ralnetix.tides;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

public class PluginDataInfo implements ITideData {

	/**
	 * Stays null if listing the assets threw IOException, and GetPortName then returns null.
	 */
	private AssetManager _assets = null;
	private String       _filename;
	
	public PluginDataInfo(Resources res, String packageName)
	{
		AssetManager mgr = res.getAssets();
		try
		{
			String[] list = mgr.list("TideData");
			if(list.length < 1)
			{
				list = mgr.list("");
				String output;
				if(list.length > 0)
				{
					output  = "Cant find TideData in " + packageName + ". Found: ";
					for(int i = 0; i < list.length; ++i)
					{
						output += list[i] + ", ";
					}
					throw new RuntimeException(output);					
				}
				else
				{
					throw new RuntimeException("Unable to access Tide assets");
				}
			}
			// Only the first listed entry is checked and used.
			if(!list[0].endsWith(".txt"))
			{
				throw new RuntimeException("Unexpected file in Tide data assets: " + list[0]);								
			}
			else
			{			
				_filename = list[0];
				_assets = mgr;				
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}	
	}
	
	@Override
	public String GetPortName() 
	{
		if(_assets != null)
		{
			// cut off .txt
			return _filename.substring(0, _filename.length() - 4);
		}
		return null;
	}

	@Override
	public InputStream GetPortStream() {
		try
		{
			return _assets.open("TideData/" + _filename);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return null;
		}		
	}

	@Override
	public InputStream GetMoonStream() 
	{
		try 
		{
			return _assets.open("Moon.txt");
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			return null;
		}				
	}
	
	@Override
	public InputStream GetMoonRiseStream()
	{
		try 
		{
			return _assets.open("MoonRise.txt");
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			return null;
		}		
	}
}
