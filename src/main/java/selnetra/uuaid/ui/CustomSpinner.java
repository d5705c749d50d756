/*
 * Spinner subclass whose only constructor hands the context and inflated attributes straight to
 * Spinner.
 */
package selnetra.uuaid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The spinner the setting and init car layouts use; it behaves as a plain Spinner.
 */
public class CustomSpinner extends Spinner {
	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
