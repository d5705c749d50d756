/*
 * Shows a dialog built from the upgrade_dialog layout, with a message line and an abort button. A
 * tap on abort first passes the click to any listener set through setOnAbortClickListener and then
 * always dismisses the dialog.
 */
package selnetra.uuaid.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import selnetra.uuaid.R;

public class UpgradingDialog  extends Dialog {
	
	private Button m_Upgrade;
	private TextView m_Message;
	private View.OnClickListener m_ClickListener;
	
	public UpgradingDialog(Context context) {
		this(context, android.R.style.Theme_Panel);
	}
	
	public UpgradingDialog(Context context, int theme) {
		super(context, theme);
		this.setContentView(R.layout.upgrade_dialog);
		m_Message = (TextView) this.findViewById(R.id.upgrade_upgrading_message);
		this.findViewById(R.id.upgrade_abort_button).
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_ClickListener != null) {
						m_ClickListener.onClick(v);
					}
					dismiss();
				}
			});
	}
	
	public void setPrompt(String prompt) {
		// A null prompt is ignored, so the text shown before stays on screen.
		if (prompt != null) {
			m_Message.setText(prompt);
			m_Message.invalidate();
		}
	}
	
	public void setOnAbortClickListener(View.OnClickListener listener) {
		m_ClickListener = listener;
	}
}
