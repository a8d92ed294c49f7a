/*
 * Receives the dialog each time its value changes.
 */
package uk.co.ralnetix.tides;

public interface OnNumericDialogChangedListener {
	void OnNumericDialogChanged(NumericValueDialog dlg);
}
