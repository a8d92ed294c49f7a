/*
 * Holds one area's forecast as public strings: two numbered sets of wind, weather, visibility and
 * sea state.
 */
package uk.co.ralnetix.tides;

public class Forecast {
	public String Area;
	public String Wind1;
	public String Weather1;
	public String Visibility1;
	public String SeaState1;
	public String Wind2;
	public String Weather2;
	public String Visibility2;
	public String SeaState2;
}
