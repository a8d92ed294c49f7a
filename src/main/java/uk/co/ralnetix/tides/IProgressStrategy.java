/*
 * A pluggable way to show and hide a progress indicator for a Context.
 */
package uk.co.ralnetix.tides;

import android.content.Context;

public interface IProgressStrategy {
	void ShowProgress(Context context);
	void HideProgress(Context context);
}
