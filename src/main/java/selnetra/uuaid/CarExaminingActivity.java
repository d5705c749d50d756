/*
 * Drives the in-progress inspection screen through two stages: an environment check, then the
 * system inspection. onResume resets the views to the environment stage and registers a receiver,
 * and onPause unregisters it, so updates are handled only while the screen is in front. The
 * receiver reacts to refresh broadcasts in one of two ways: it shows the system and item being
 * inspected, or it acts on the environment check result. On a completion broadcast it launches the
 * completion screen. requestInspect is the shared step that closes the environment stage and
 * starts the inspection activity.
 */
package selnetra.uuaid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CarExaminingActivity extends Activity{
	private static final String Tag = "CarExaminingActivity";
	private static final boolean Debug = true;
	
	private TextView m_Doing;
	private TextView m_End;
	
	private TextView m_InspectSystem;
		
	private ProgressBar m_EnvProgress;
	private ImageView m_EnvCheck;
	private ProgressBar m_SystemProgress;
	private ImageView m_SystemCheck;
	
	private Context m_Context;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The no-title feature has to be requested before setContentView below, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		setContentView(R.layout.car_be_examining);
		m_EnvCheck = (ImageView)findViewById(R.id.being_inspecting_env_check);
		m_SystemCheck = (ImageView)findViewById(R.id.being_inspection_system_check);
		m_EnvProgress = (ProgressBar)findViewById(R.id.being_inspectiong_env_progress);
		m_SystemProgress = (ProgressBar)findViewById(R.id.being_inspection_system_progress);		

		m_Doing = (TextView)findViewById(R.id.car_exam_doing);
		m_End = (TextView)findViewById(R.id.car_exam_end);
			
		m_InspectSystem = (TextView)findViewById(R.id.car_exam_system);
		// The environment dialog in the receiver is built on this parent activity, not on this
		// one.
		m_Context = getParent();
	}
	
	private BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String _action = intent.getAction();
			if (Constant.ACTION_REFRESH_DATA.equals(_action)) {
				String _inspect = intent.getStringExtra(Constant.INSPECT_SYSTEM_EXTRA);
				// A refresh that names a system is a progress report; one without that extra
				// carries the environment check result instead.
				if (_inspect != null) {
					m_Doing.setTextColor(Color.BLACK);
					// The fault item label is joined directly to its item text, while every other
					// system gets a "/" between them, e.g. system "A" with item "B" shows "A/B".
					if (_inspect.compareTo(getString(R.string.fault_item)) == 0) {
						m_InspectSystem.setText(_inspect + intent.getStringExtra(Constant.INSPECT_ITEM_EXTRA));
					} else {
						m_InspectSystem.setText(_inspect + "/" + intent.getStringExtra(Constant.INSPECT_ITEM_EXTRA));
					}
				} else {//check env
					// 1 means the environment passed and the inspection starts at once; 2 asks the
					// user whether to go on anyway; any other value, including the default -1 when
					// the extra is missing, is ignored.
					int _checkEnv = intent.getIntExtra(Constant.CHECK_ENV, -1);
					if (_checkEnv == 1) {
						requestInspect();
					} else if (_checkEnv == 2) {
						new AlertDialog.Builder(m_Context)
						.setTitle(getString(R.string.dialog_title_hint))
						.setMessage(getString(R.string.car_exam_invalide_env))
						.setPositiveButton(getString(R.string.dialog_button_positive_yes), new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestInspect();
							}
						})
						.setNegativeButton(getString(R.string.dialog_button_positive_no), new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(Constant.ACTION_INSPECTION_INCOMPLETE));
							}
						})
						.show();					
					}
				}
			} else if (Constant.ACTION_INSPECTION_COMPLETE.equals(_action)) {
				if (Debug) {
					Log.e(Tag, " inspection Complete &&&&&&&&&&&&&&.");
				}
				m_Doing.setTextColor(Color.BLACK);
				startActivity(new Intent(Constant.ACTION_INSPECTION_COMPLETE));
			}
		}
	};
	
	/**
	 * Swaps the environment spinner for its check mark, shows the system spinner, then hands off
	 * to the inspection activity.
	 */
	private void requestInspect() {
		m_EnvProgress.setVisibility(View.GONE);
		m_EnvCheck.setVisibility(View.VISIBLE);
		
		m_SystemProgress.setVisibility(View.VISIBLE);
		startActivity(new Intent(Constant.ACTION_START_INSPECTION));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen comes back it restarts from the environment stage, with grey labels
		// and an empty system line.
		m_EnvCheck.setVisibility(View.GONE);
		m_EnvProgress.setVisibility(View.VISIBLE);
		m_SystemCheck.setVisibility(View.GONE);
		m_SystemProgress.setVisibility(View.GONE);
		m_Doing.setTextColor(Color.GRAY);
		m_End.setTextColor(Color.GRAY);
		
		IntentFilter _filter = new IntentFilter(Constant.ACTION_REFRESH_DATA);
		_filter.addAction(Constant.ACTION_INSPECTION_COMPLETE);
		registerReceiver(m_receiver, _filter);

		m_InspectSystem.setText("");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is swallowed here.
		try {
			unregisterReceiver(m_receiver);
		} catch (IllegalArgumentException e) {
		}
	}
}
