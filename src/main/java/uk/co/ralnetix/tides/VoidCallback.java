/*
 * A callback with no arguments or result, invoked through callbackCall.
 */
package uk.co.ralnetix.tides;

interface VoidCallback {
	public void callbackCall();
}
