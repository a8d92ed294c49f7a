// Stand-in for a legacy plug-in app's content provider (<package>.TideContentProvider): it answers the calls
// ContentProviderDataInfo makes, serving the ports of a data pack made like the downloaded ones.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TideContentProvider extends ContentProvider
{
	/** The plug-in app's data: a pack zip. */
	public static File pack;

	@Override
	public boolean onCreate()
	{
		return true;
	}

	private static Map<String, String> attributes(String tag)
	{
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(tag);
		while (m.find())
			map.put(m.group(1), m.group(2));
		return map;
	}

	private static String entry(ZipFile zip, String name) throws IOException
	{
		ZipEntry entry = zip.getEntry(name);
		return entry == null ? null : new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
	}

	/** The manifest's root attributes first, then one map a port. */
	private static List<Map<String, String>> manifest(ZipFile zip) throws IOException
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Matcher m = Pattern.compile("<\\w+[^>]*>").matcher(entry(zip, "tidemanifest.txt"));
		while (m.find())
			list.add(attributes(m.group()));
		return list;
	}

	private static Map<String, String> port(List<Map<String, String>> manifest, String name)
	{
		for (Map<String, String> port : manifest.subList(1, manifest.size()))
			if (port.get("name").equalsIgnoreCase(name))
				return port;
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		List<String> path = uri.getPathSegments();
		try (ZipFile zip = new ZipFile(pack))
		{
			List<Map<String, String>> manifest = manifest(zip);
			switch (path.get(0))
			{
				case "Version":
					return manifest.get(0).get("version");
				case "Ports":
					StringBuilder ports = new StringBuilder();
					for (Map<String, String> port : manifest.subList(1, manifest.size()))
						ports.append(ports.length() > 0 ? "," : "").append(port.get("name")).append(" Tides ").append(manifest.get(0).get("year"));
					return ports.toString();
				case "2ndPorts":
					return entry(zip, port(manifest, path.get(1)).get("secondports")).trim();
				case "Values":
					return port(manifest, path.get(1)).get("values");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{
		List<String> path = uri.getPathSegments();
		try (ZipFile zip = new ZipFile(pack))
		{
			List<Map<String, String>> manifest = manifest(zip);
			Map<String, String> port = port(manifest, path.get(1));
			String name = path.get(0).equals("TideData") ? port.get("tides")
					: path.get(0).equals("MoonRise") ? port.get("moonrise") : manifest.get(0).get("moondates");
			File file = File.createTempFile(path.get(0), null, getContext().getCacheDir());
			Files.write(file.toPath(), zip.getInputStream(zip.getEntry(name)).readAllBytes());
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(e.toString());
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
