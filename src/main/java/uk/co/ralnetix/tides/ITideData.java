/*
 * Supplies a port name and streams for port, moon and moon-rise data.
 */
package uk.co.ralnetix.tides;

import java.io.InputStream;

public interface ITideData {
	String GetPortName();
	InputStream GetPortStream();
	InputStream GetMoonStream();
	InputStream GetMoonRiseStream();
}
