// Stand-in for the plug-in server and the Met Office inshore-waters page: a small HTTP server on 127.0.0.1.
// It serves a folder: /tidetablemanifest.txt lists each pack <SKU>.zip there with its URL and the version in
// its tidemanifest.txt; any other path is the file of that name (the packs, the forecast document).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PluginServer
{
	private final File folder;
	private final HttpServer server;

	public PluginServer(File folder, int port) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring(1);
		File file = new File(folder, name);
		byte[] body = name.equals("tidetablemanifest.txt") ? manifest() : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		if (body == null)
			exchange.sendResponseHeaders(404, -1);
		else
		{
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".zip") ? "application/zip" : "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private byte[] manifest() throws IOException
	{
		StringBuilder xml = new StringBuilder("<plugins>\n");
		File[] packs = folder.listFiles((dir, name) -> name.endsWith(".zip"));
		Arrays.sort(packs);
		for (File pack : packs)
		{
			String sku = pack.getName().substring(0, pack.getName().length() - 4);
			xml.append(String.format("<item name=\"%s\" url=\"%s\" version=\"%s\"/>\n", sku, url(pack.getName()), version(pack)));
		}
		return xml.append("</plugins>\n").toString().getBytes("UTF-8");
	}

	/** The version attribute of the pack's tidemanifest.txt. */
	static String version(File pack) throws IOException
	{
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(pack.toPath())))
		{
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
				if (entry.getName().endsWith("tidemanifest.txt"))
				{
					Matcher m = Pattern.compile("version=\"(\\d+)\"").matcher(new String(zip.readAllBytes(), "UTF-8"));
					if (m.find())
						return m.group(1);
				}
		}
		return "0";
	}

	public static void main(String[] args) throws IOException
	{
		PluginServer server = new PluginServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " at " + server.url("tidetablemanifest.txt"));
	}
}
