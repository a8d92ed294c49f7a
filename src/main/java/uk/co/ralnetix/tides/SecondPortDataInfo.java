/*
 * Serves the files SecondPortCreater writes to app-private storage as an ITideData source: the
 * port file under its own name, plus moon and moonrise copies with Moon and MoonRise appended. The
 * display name drops the same last five characters. Each getter prints the stack trace and returns
 * null when its file cannot be opened, and callers close what they receive.
 */
package uk.co.ralnetix.tides;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SecondPortDataInfo implements ITideData
{
    private String _filename;
    private String _friendlyname;

    private Context _context = null;

    public SecondPortDataInfo(final String filename, final Context context)
    {
        _filename = filename;
        _friendlyname = filename.substring(0, filename.length()-5);
        _context = context;
    }

    public String GetPortName ()
    {
        return _friendlyname;
    }

    public InputStream GetPortStream()
    {
        InputStream stream = null;

        try
        {
            stream = _context.openFileInput(_filename);
        }
        catch (final FileNotFoundException e)
        {
            e.printStackTrace();
        }
        return stream;
    }

    public InputStream GetMoonStream()
    {
        InputStream stream = null;

        try
        {
            stream = _context.openFileInput(_filename + "Moon");
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        return stream;
    }

    public InputStream GetMoonRiseStream()
    {
        InputStream stream = null;

        try
        {
            stream = _context.openFileInput(_filename + "MoonRise");
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        return stream;
    }
}
