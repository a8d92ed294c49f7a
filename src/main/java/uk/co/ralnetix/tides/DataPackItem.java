/*
 * Immutable holder for one data pack's SKU, title, download URL and integer version, used in the
 * manifest lists and the stored SKU lists.
 */
package uk.co.ralnetix.tides;

public class DataPackItem
{	
	private String Url;
	private String SKU;
	private String Title;
	private int Version;
	
	public DataPackItem(String SKU, String title, String url, int version)
	{
		this.Url = url;
		this.SKU = SKU;
		this.Title = title;
		this.Version = version;
	}
	
	public String GetUrl()
	{
		return this.Url;
	}
	
	public String GetSKU()
	{
		return this.SKU;
	}
	
	public String GetTitle()
	{
		return this.Title;
	}
	
	public int GetVersion()
	{
		return this.Version;
	}
}
