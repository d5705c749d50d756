/*
 * Pre-inspection screen that shows the last stored inspection score with a colored rating, or
 * hides the score area when no score is stored. Its button asks the hosting group to open the
 * detailed result view, and it does so only when a CarInspection singleton exists and holds data.
 */
package selnetra.uuaid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import selnetra.uuaid.component.CarInspection;

public class CarBeforeExamActivity extends Activity {
	private SharedPreferences m_SharedPreferences ;
	private TextView m_Score ;
	private View m_ScoreLine ;
	private TextView m_Evaluation ;
	private Button m_Button ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	    setContentView(R.layout.car_before_examination);
	    m_Score = (TextView)findViewById(R.id.car_exam_before_score);
	    m_ScoreLine = findViewById(R.id.car_exam_before_score_line);
	    m_Evaluation = (TextView)findViewById(R.id.car_exam_before_evaluation);
	    m_Button = (Button)findViewById(R.id.car_exam_before_button);
	    m_Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Inside CarExamActivity this startActivity reaches the parent's
				// startActivityFromChild. There the ACTION_EXAMINE_RESULT intent sets the
				// result-view flag before it is launched.
				if ( CarInspection.getInstance() == null || CarInspection.getInstance().isEmpty() ) return ;
				Intent _intent = new Intent( Constant.ACTION_EXAMINE_RESULT ) ;
				_intent.putExtra(Constant.EXTRA_LAST_ACTIVITY, CarExamActivity.BEFORE_EXAM_ID );
				startActivity( _intent );
			}
		});
	    m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this) ;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The score is read again on every resume, so a newly stored result shows when the screen
		// returns. -1 means nothing is stored, and 0 counts as a real score here.
		int _lastScore = m_SharedPreferences.getInt(Constant.INSPECT_SCORE_EXTRA, -1) ;
		if ( _lastScore >= 0 ){
			m_ScoreLine.setVisibility(View.VISIBLE) ;
			m_Evaluation.setVisibility(View.VISIBLE) ;
			m_Score.setText(String.valueOf(_lastScore)) ;
			m_Button.setVisibility(View.VISIBLE) ;
			// The bands are strict: a score equal to HIGH_SCORE falls into the middle band, and
			// one equal to LOW_SCORE falls into the low band.
			if ( _lastScore > Constant.HIGH_SCORE ){
				m_Evaluation.setText(R.string.car_exam_evaluation_hight) ;
				m_Score.setTextColor(Color.GREEN) ;
			}else if ( _lastScore > Constant.LOW_SCORE ){
				m_Evaluation.setText(R.string.car_exam_evaluation_middle) ;
				m_Score.setTextColor(0xFFEB8C1B) ;
			}else {
				m_Evaluation.setText(R.string.car_exam_evaluation_low) ;
				m_Score.setTextColor(Color.RED) ;
			}
		}else {
			// With no score, the line, rating and button are hidden but keep their space, and
			// m_Score keeps whatever text it had.
			m_ScoreLine.setVisibility(View.INVISIBLE) ;
			m_Evaluation.setVisibility(View.INVISIBLE) ;
			m_Button.setVisibility(View.INVISIBLE) ;
		}
	}
}
