/*
 * Callback for when the user switches to a different port.
 */
package uk.co.ralnetix.tides;

public interface IPortChangedDelegate {
	public void OnUserChangedPort();
}
