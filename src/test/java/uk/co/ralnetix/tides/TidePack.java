/*
 * Builds a zip data pack from a simple cosine tide model. Each of two ports gets a gzip-compressed
 * tide file, a moonrise table and a text of secondary ports, alongside a shared moon-phase list
 * and a tidemanifest.txt that names these entries. Every time is counted in minutes since
 * 2000-01-01 00:00 GMT through minuteOfYear, so tests can recompute any stored height with
 * height(). write saves make's bytes to a file, and rewrite then replaces or drops one entry to
 * produce altered packs.
 */
package uk.co.ralnetix.tides;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Writes a data pack for a year in the format DataReader reads, from a simple tide model. */
public class TidePack
{
	/**
	 * 745.2 minutes is 12 h 25.2 min.
	 */
	static final double PERIOD = 745.2;           // minutes, the semi-diurnal tide
	static final double SPRINGS = 14.77 * 1440;   // minutes, springs to springs
	static final double LUNATION = 29.530588;     // days
	static final long NEW_MOON = 947182440000L;   // 2000-01-06 18:14 UTC

	// name, latitude, longitude, mean level, amplitude, phase (minutes), values, secondary ports
	static final Object[][] PORTS = {
		{"Dover", "51.11", "1.32", 3.8, 2.4, 0.0, "6.8,5.3,2.1,0.8",
			"Deal,0,6,1,7,0010,0015,0005,0005,-0.6,-0.3,0.0,0.0\nFolkestone,0,6,1,7,-0010,-0005,-0010,-0010,0.4,0.4,0.0,-0.1\n"},
		{"Portsmouth", "50.80", "-1.11", 2.8, 1.6, 140.0, "4.7,3.8,1.9,0.8",
			"Cowes,0,6,0,6,-0015,0015,0000,-0020,-0.5,-0.3,-0.1,0.0\n"},
	};

	static double height(int port, double minute)
	{
		// The amplitude swings 25% either side of its mean over the springs cycle. For example,
		// Dover at minute 0 has amplitude 2.4 * 1.25 = 3.0, giving a height of 3.8 + 3.0 = 6.8 m;
		// Portsmouth's phase of 140 puts its highs 140 minutes later.
		double amplitude = (Double)PORTS[port][4] * (1 + 0.25 * Math.cos(2 * Math.PI * minute / SPRINGS));
		return (Double)PORTS[port][3] + amplitude * Math.cos(2 * Math.PI * (minute - (Double)PORTS[port][5]) / PERIOD);
	}

	/** The pack's zip bytes. */
	public static byte[] make(int year, int version) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Each tide file is gzipped into its own buffer, and those bytes become the zip entry, so
		// a .gz file sits inside the zip.
		ZipOutputStream zip = new ZipOutputStream(bytes);
		StringBuilder manifest = new StringBuilder(String.format(
				"<tidemanifest year=\"%d\" version=\"%d\" moondates=\"moon.txt\">\n", year, version));
		for (int p = 0; p < PORTS.length; p++)
		{
			String name = ((String)PORTS[p][0]).toLowerCase();
			manifest.append(String.format("<port name=\"%s\" tides=\"%s.gz\" moonrise=\"%srise.txt\" secondports=\"%s2nd.txt\" values=\"%s\"/>\n",
					PORTS[p][0], name, name, name, PORTS[p][6]));
			zip.putNextEntry(new ZipEntry(name + ".gz"));
			ByteArrayOutputStream tides = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(tides);
			writeTides(gzip, p, year);
			// Closing writes the gzip trailer, which must happen before the buffer is copied.
			gzip.close();
			zip.write(tides.toByteArray());
			entry(zip, name + "rise.txt", moonRise(year));
			entry(zip, name + "2nd.txt", (String)PORTS[p][7]);
		}
		entry(zip, "moon.txt", moonPhases(year));
		// The manifest is written last because it is appended to while the port entries are added.
		entry(zip, "tidemanifest.txt", manifest.append("</tidemanifest>\n").toString());
		zip.close();
		return bytes.toByteArray();
	}

	public static File write(File file, int year, int version) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(make(year, version));
		}
		return file;
	}

	/** Rewrites a pack with one entry's text replaced, or with the entry left out where the text is null. */
	public static void rewrite(File file, String name, String text) throws IOException
	{
		// The old bytes are read first because opening the FileOutputStream truncates the same
		// file.
		byte[] old = Files.readAllBytes(file.toPath());
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(old)); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			// Other entries are copied unchanged and in their order; the named entry is replaced,
			// or dropped when text is null.
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				if (!e.getName().equals(name))
				{
					out.putNextEntry(new ZipEntry(e.getName()));
					out.write(in.readAllBytes());
				}
				else if (text != null)
					entry(out, name, text);
		}
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws IOException
	{
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
	}

	static double minuteOfYear(int year, int dayOfYear)
	{
		Calendar start = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Clearing zeroes the time fields, so start is exactly midnight GMT.
		start.clear();
		start.set(2000, 0, 1);
		Calendar day = (Calendar)start.clone();
		// A lenient Calendar rolls January day numbers past 31 into later months; for example, day
		// 60 of 2024 becomes 29 February.
		day.set(year, 0, dayOfYear);
		return (day.getTimeInMillis() - start.getTimeInMillis()) / 60000.0;
	}

	/** The day's highs and lows as "HHMM,H|L,h.h" items. */
	static String extremes(int port, double dayStart)
	{
		StringBuilder line = new StringBuilder();
		for (int m = 0; m < 1440; m++)
		{
			// A high is strictly above the previous minute and at least the next, so a flat top
			// counts once, at its first minute; lows mirror this. Items look like "0412,H,6.7",
			// with Locale.UK giving a decimal point.
			double before = height(port, dayStart + m - 1), now = height(port, dayStart + m), after = height(port, dayStart + m + 1);
			boolean high = now > before && now >= after;
			if (high || (now < before && now <= after))
				line.append(String.format(Locale.UK, "%s%02d%02d,%s,%.1f", line.length() > 0 ? "," : "", m / 60, m % 60, high ? "H" : "L", now));
		}
		return line.toString();
	}

	static void writeTides(OutputStream out, int port, int year) throws IOException
	{
		out.write("compressed\n".getBytes());
		// This is 1 February of the year; the maximum day of the year is 365 or 366.
		int days = new GregorianCalendar(year, 1, 1).getActualMaximum(Calendar.DAY_OF_YEAR);
		for (int d = 1; d <= days; d++)
		{
			Calendar date = new GregorianCalendar(year, 0, d);
			double dayStart = minuteOfYear(year, d);
			out.write(String.format("\"%d\",\"%s\",%s,%s,%d%02d%02d,5,+0000\n%s\n", port + 1, PORTS[port][0], PORTS[port][1], PORTS[port][2],
					year, date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), extremes(port, dayStart)).getBytes());
			// After the '!', 288 samples follow at five-minute steps. Every ninth sample is two
			// big-endian bytes of whole centimetres; the others are one byte holding the change
			// from the previous sample. write(int) keeps only the low 8 bits. The largest
			// five-minute change is about 3.0 m * 2π / 745.2 * 5 ≈ 12.6 cm, which fits in a signed
			// byte.
			out.write('!');
			int last = 0;
			for (int i = 0; i < 288; i++)
			{
				int cm = (int)Math.round(height(port, dayStart + i * 5) * 100);
				if (i % 9 == 0)
				{
					out.write(cm >> 8);
					out.write(cm & 0xFF);
				}
				else
					out.write(cm - last);
				last = cm;
			}
			out.write('\n');
		}
	}

	/** "F|N month day time" lines of the year's full and new moons. */
	static String moonPhases(int year)
	{
		StringBuilder text = new StringBuilder();
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// 2000 lunations cover about 161 years from the reference new moon; half = 1 adds half a
		// lunation, giving the full moon.
		for (int n = 0; n < 2000; n++)
		{
			for (int half = 0; half < 2; half++)
			{
				cal.setTimeInMillis(NEW_MOON + (long)((n + half / 2.0) * LUNATION * 86400000L));
				if (cal.get(Calendar.YEAR) == year)
					text.append(String.format("%s %d %d %02d%02d\n", half == 0 ? "N" : "F", cal.get(Calendar.MONTH) + 1,
							cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
			}
		}
		return text.toString();
	}

	/** Moonrise and moonset of each day: a line a day of the month, a rise and set field a month. */
	static int moonRiseMinutes(int year, int dayOfYear)
	{
		// Moonrise starts at 06:00 on 2000-01-01 and moves 50.5 minutes later each day, wrapped
		// within a day; one day on, 360 + 50.5 = 410, which is 06:50.
		return (int)((minuteOfYear(year, dayOfYear) / 1440 * 50.5 + 360) % 1440);
	}

	static String moonRise(int year)
	{
		StringBuilder text = new StringBuilder();
		for (int day = 1; day <= 31; day++)
		{
			StringBuilder line = new StringBuilder(String.format("%02d  ", day));
			for (int month = 0; month < 12; month++)
			{
				Calendar date = new GregorianCalendar(year, month, 1);
				// A day a month lacks, such as 30 February, keeps the columns aligned with three
				// spaces.
				if (day > date.getActualMaximum(Calendar.DAY_OF_MONTH))
				{
					line.append("   ");
					continue;
				}
				date.set(Calendar.DAY_OF_MONTH, day);
				int rise = moonRiseMinutes(year, date.get(Calendar.DAY_OF_YEAR));
				// Moonset is 745 minutes after rise, wrapped past midnight.
				int set = (rise + 745) % 1440;
				line.append(String.format("%02d%02d %02d%02d  ", rise / 60, rise % 60, set / 60, set % 60));
			}
			// Each line is padded to 140 characters.
			while (line.length() < 140)
				line.append(' ');
			text.append(line).append('\n');
		}
		return text.toString();
	}
}
