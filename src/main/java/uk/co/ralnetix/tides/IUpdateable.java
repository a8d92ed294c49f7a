/*
 * Something refreshed on a timer; MainListActivity calls it once a minute.
 */
package uk.co.ralnetix.tides;

public interface IUpdateable {
	void TimedUpdate();
}
