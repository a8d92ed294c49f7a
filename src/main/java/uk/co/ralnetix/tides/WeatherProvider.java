/*
 * Downloads a coastal-waters forecast page with jsoup and parses it into an overview sentence and
 * one Forecast per section. The results are kept in static fields read through GetData and
 * GetOverview. Update returns false on any exception or missing element. The list is replaced only
 * after every section parses, although overview may already hold new text.
 */
package uk.co.ralnetix.tides;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WeatherProvider
{
	/**
	 * Null until the first successful Update.
	 */
	private static LinkedList<Forecast> list;
	private static String overview;
	public static LinkedList<Forecast> GetData() { return list;}
	public static String GetOverview() { return overview;}


	public static boolean Update()
	{
		try
		{
			// The system property tides.forecast.url overrides the default address.
			Document doc = Jsoup.connect(System.getProperty("tides.forecast.url", "http://www.metoffice.gov.uk/public/data/CoreProductCache/InshoreWatersForecast/Latest?concise")).get();
			Elements elements = doc.getElementsByTag("bk");
			if(elements == null)
			{
				Log.e("WeatherProvider", "Root Element is null");
				return false;
			}

			LinkedList<Forecast> list = new LinkedList<Forecast>();

			Elements children = doc.getElementsByTag("v");
			Element e = children.first();
			// Without a "v" element the method returns before overview is set.
			if(e == null)
			{
				return false;
			}
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat df2 = new SimpleDateFormat("EEEE dd MMMM yyyy");
			SimpleDateFormat df3 = new SimpleDateFormat("HHmm");
			// The 'T' in each timestamp is replaced by a space to fit the df pattern; df2 and df3
			// then give the weekday, date and hhmm time.
			Date date1 = df.parse(e.attr("fm").replace('T', ' '));
			Date date2 = df.parse(e.attr("To").replace('T', ' '));
			overview = String.format("For coastal areas up to 12 miles offshore from %s UTC until %s UTC",
					String.format("%s at %s", df2.format(date1), df3.format(date1)),
					String.format("%s at %s", df2.format(date2), df3.format(date2)));

			for(int i = 0; i < elements.size(); i++)
			{
				Element element = elements.get(i);
				storeSection(list, element);
			}
			// Assigned last, so a failure part way keeps the previous list.
			WeatherProvider.list = list;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * The first "h" heading gives Area, and the first "f" and "o" elements give the two sets of
	 * wind, sea state, weather and visibility; if any is missing, Update catches the exception.
	 */
	private static void storeSection(LinkedList<Forecast> list, Element branch) {
		Forecast d = new Forecast();

		Elements heading = branch.getElementsByTag("h");
		d.Area = heading.first().text();

		Element forecast = branch.getElementsByTag("f").first();
		Element outlook = branch.getElementsByTag("o").first();
		d.Wind1 = forecast.getElementsByTag("w").text();
		d.SeaState1 = forecast.getElementsByTag("ss").text();
		d.Weather1 = forecast.getElementsByTag("wt").text();
		d.Visibility1 = forecast.getElementsByTag("v").text();

		d.Wind2 = outlook.getElementsByTag("w").text();
		d.SeaState2 = outlook.getElementsByTag("ss").text();
		d.Weather2 = outlook.getElementsByTag("wt").text();
		d.Visibility2 = outlook.getElementsByTag("v").text();

		list.add(d);
	}
}
