/*
 * Runs the car inspection flow as an activity group, swapping the pre-exam, in-progress and
 * finished screens inside car_examine_root. The toggle starts or stops a CarInspection built on
 * the OBDProxy singleton. startActivityFromChild intercepts intents that carry the inspection
 * actions and handles them instead of launching them. A receiver, registered only between onResume
 * and onPause, handles an incomplete inspection or a Bluetooth disconnect. m_LastID lets an
 * interrupted run return to the finished screen rather than the pre-exam one.
 */
package selnetra.uuaid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import selnetra.uuaid.component.CarInspection;
import selnetra.uuaid.component.OBDProxy;

public class CarExamActivity  extends BaseActivityGroup{
	public static final String BEFORE_EXAM_ID = "CarBeforeExamActivity"; 
	public static final String FINISH_EXAM_ID = "CarFinishActivity"; 
	private static final boolean Debug = true;
	private static final String Tag = "CarExamActivity";
	private static final String BEING_EXAM_ID = "CarExaminingActivity";
	private static final int MSG_CHECK_ENV = 1;
	
	private CarInspection m_Inspection = null; 
	private ToggleButton m_ToggleButton;
	private ProgressBar m_ScanProgress ;
	private String m_LastID = null ;
	/**
	 * Set when the result view is opened, so the following onResume does not reset the group to
	 * the pre-exam screen.
	 */
	private boolean m_InspectResultView = false ;
	
	private BroadcastReceiver m_receiver = new BroadcastReceiver (){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Returns to the finished screen only if it was shown before the run and a positive
			// score is stored; otherwise the pre-exam screen is shown. Example: finished screen
			// showing, score 80, toggle on, run interrupted, so CarFinishExamActivity returns with
			// 80. A stored 0 leads to the pre-exam screen.
			if ( Constant.ACTION_INSPECTION_INCOMPLETE.equals( intent.getAction() )){
				m_ScanProgress.setVisibility(View.GONE) ;
				m_ToggleButton.setChecked(false) ;
				Intent _intent = null ;
				int _score = PreferenceManager.getDefaultSharedPreferences(CarExamActivity.this).getInt(Constant.INSPECT_SCORE_EXTRA, -1) ;
				String _id = BEFORE_EXAM_ID ;
				if ( m_LastID != null && m_LastID.equals(FINISH_EXAM_ID) && _score > 0 ){
					_intent = new Intent ( CarExamActivity.this, CarFinishExamActivity.class ) ;
					_intent.putExtra(Constant.INSPECT_SCORE_EXTRA, _score);
					_id = FINISH_EXAM_ID ;
				}
				if ( _intent == null )
					_intent = new Intent( CarExamActivity.this, CarBeforeExamActivity.class );
				runActivity(_id, _intent);
			}else if ( Constant.ACTION_BLUETOOTH_DISCONNECTED.equals( intent.getAction() )){
				m_ScanProgress.setVisibility(View.GONE) ;
				m_Inspection.stopInspect();
			}
		}
	} ;
	
	@Override
	protected void runActivity(String id, Class<?> activityClazz) {
		// Records the id shown before the switch. A run started from the finished screen therefore
		// leaves m_LastID as FINISH_EXAM_ID.
		m_LastID = getLocalActivityManager().getCurrentId() ;
		super.runActivity(id, activityClazz);
		Log.e(Tag, id);		
	}
	@Override
	protected void runActivity(String id, Intent intent) {
		m_LastID = getLocalActivityManager().getCurrentId() ;
		super.runActivity(id, intent);
		// Unlike the Class overload, m_LastID ends as the id just shown, except for BEING_EXAM_ID,
		// which keeps the earlier id.
		if ( !BEING_EXAM_ID.equals( id ) )
			m_LastID = id ;
		Log.e(Tag, id);		
	}
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
	    setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	    setContentView(R.layout.car_examination);
	    m_Container = (ViewGroup) findViewById( R.id.car_examine_root ) ;
	    m_ScanProgress = (ProgressBar)findViewById(R.id.car_exam_scan);
	    m_Inspection = new CarInspection( OBDProxy.getInstance(), this );
	    m_ToggleButton = (ToggleButton)findViewById(R.id.car_exam_start_button);
	    m_ToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isChecked already reflects this click. Checked means start: the in-progress
				// screen is shown before checkEnv runs.
				if ( m_ToggleButton.isChecked() ){
					m_ScanProgress.setVisibility(View.VISIBLE) ;
					runActivity(BEING_EXAM_ID, CarExaminingActivity.class);
					m_Inspection.checkEnv() ;
				}else {
					m_ScanProgress.setVisibility(View.GONE) ;
					m_Inspection.stopInspect();
					Log.e(Tag, " on checked change.");
				}
			}
		});
	}
	
	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode) {
		// Inspection actions are consumed here and never launched; only other intents go on to the
		// default handling. The result view is launched after the flag is set, because leaving for
		// it pauses this group.
		if ( Constant.ACTION_EXAMINE_RESULT.equals( intent.getAction() )){
			Log.e(Tag, " action examineResult");
			m_InspectResultView = true;
			startActivity( intent );
		}else if ( Constant.ACTION_INSPECTION_COMPLETE.equals( intent.getAction() )){
			// Uses the Class overload, so m_LastID becomes the screen shown before the finished
			// one.
			runActivity(FINISH_EXAM_ID, CarFinishExamActivity.class) ;
			m_ScanProgress.setVisibility(View.GONE) ;
			m_ToggleButton.setChecked(false) ;
			Log.e(Tag, " action complete" );
			
		}else if (Constant.ACTION_START_INSPECTION.equals( intent.getAction() )){
			m_Inspection.startInspect() ;
		}else if (Constant.ACTION_INSPECTION_INCOMPLETE.equals( intent.getAction() )){
			m_Inspection.stopInspect() ;
			Log.e(Tag, " action in complete" );
		}else 
			super.startActivityFromChild(child, intent,
				requestCode);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is active only while resumed, so broadcasts sent while paused are missed.
		// The toggle is reset because onPause stopped any inspection.
		IntentFilter _filter = new IntentFilter ( Constant.ACTION_INSPECTION_INCOMPLETE ) ;
		_filter.addAction( Constant.ACTION_BLUETOOTH_DISCONNECTED ) ;
		registerReceiver( m_receiver, _filter ) ;
		m_ToggleButton.setChecked(false) ;
		if ( m_Inspection != null )
			m_Inspection.resume();
		// The pre-exam screen reloads on every resume except right after the result view was
		// opened; the flag is then cleared.
		if ( !m_InspectResultView )
			runActivity(BEFORE_EXAM_ID, CarBeforeExamActivity.class);
		m_InspectResultView = false ;
	}
	@Override
	protected void onPause() {
		super.onPause();
		if ( m_Inspection != null ){
			// Stopping before pause ends any running inspection when the group leaves the
			// foreground.
			m_Inspection.stopInspect();
			m_Inspection.pause();
		}
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; that case is ignored.
			unregisterReceiver( m_receiver );
		} catch (IllegalArgumentException  e) {}
	}
	
	@Override
	protected void onDestroy() {
		if ( m_Inspection != null )
			m_Inspection.destroy();
		super.onDestroy();
	}
}
