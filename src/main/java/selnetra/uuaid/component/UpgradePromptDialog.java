/*
 * Shows a prompt with an upgrade button and a cancel button; the constructor inflates the layout
 * and wires both buttons, and the setters only store the text or callbacks. Each button calls its
 * stored listener, if one is set, and then dismisses the dialog. Because the listener field is
 * read at click time, setOnUpgradeClickListener and setOnCancelClickListener can be called at any
 * point before the click.
 */
package selnetra.uuaid.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import selnetra.uuaid.R;

public class UpgradePromptDialog extends Dialog {

	private TextView message;
	private Button upgradeButton;
	private View.OnClickListener positiveClickListener;
	private View.OnClickListener negativeClickListener;
	
	/**
	 * Uses the platform's Theme_Panel style when no theme is given.
	 */
	public UpgradePromptDialog(Context context) {
		this(context, android.R.style.Theme_Panel);
	}

	public UpgradePromptDialog( Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.upgrade_prompt_dialog);
		message = ((TextView) findViewById(R.id.upgrade_prompt_message));
		upgradeButton = (Button) findViewById(R.id.upgrade_prompt_upgrade_button);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (UpgradePromptDialog.this.positiveClickListener != null)
					UpgradePromptDialog.this.positiveClickListener.onClick(view);
				UpgradePromptDialog.this.dismiss();
			}
		});

		findViewById(R.id.upgrade_prompt_cancel_button)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (UpgradePromptDialog.this.negativeClickListener != null)
							UpgradePromptDialog.this.negativeClickListener.onClick(view);
						UpgradePromptDialog.this.dismiss();
					}
				});

	}

	/**
	 * A null text is ignored, so the message from the layout stays.
	 */
	public void setPrompt(String text) {
		if (text != null)
			message.setText(text);
	}

	public void setOnUpgradeClickListener(View.OnClickListener listener) {
		this.positiveClickListener = listener;
	}

	public void setOnCancelClickListener(View.OnClickListener listener) {
		this.negativeClickListener = listener;
	}
}
