/*
 * Shows the final inspection score with a matching evaluation and suggestion, and lets the user
 * open the detailed result. The score is read from default shared preferences each time the screen
 * resumes, so a newly stored score appears without recreating the activity.
 */
package selnetra.uuaid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import selnetra.uuaid.component.CarInspection;

public class CarFinishExamActivity extends Activity{

	private static final String Tag = "CarFinishExamActivity";
	private static final boolean Debug = true;
	
	private SharedPreferences m_SharedPreferences;
	
	private TextView m_Evaluation;
	private TextView m_Suggestion;
	private TextView m_Score;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                         WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen); 
		
		setContentView(R.layout.car_finish_examine);
		m_Score = (TextView)findViewById(R.id.car_finish_score);
		m_Evaluation = (TextView)findViewById(R.id.car_exam_evaluation);
		m_Suggestion = (TextView)findViewById(R.id.car_exam_evaluation_suggestion);
		
		findViewById(R.id.car_exam_display_result).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing unless an inspection instance exists and holds results, so the
				// result screen is never opened empty.
				if ((CarInspection.getInstance() == null) || CarInspection.getInstance().isEmpty()) {
					return;
				}
				Intent _intent = new Intent(Constant.ACTION_EXAMINE_RESULT);
				// Marks this screen as the launcher by passing FINISH_EXAM_ID under
				// EXTRA_LAST_ACTIVITY.
				_intent.putExtra(Constant.EXTRA_LAST_ACTIVITY, CarExamActivity.FINISH_EXAM_ID);
				startActivity(_intent);
			}
		});
		
		m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// With no stored score the screen shows 100.
		int _score = m_SharedPreferences.getInt(Constant.INSPECT_SCORE_EXTRA, 100);
		m_Score.setText(String.valueOf(_score));
		// Both bands use strict comparisons: a score exactly equal to HIGH_SCORE falls into the
		// middle band, and one equal to LOW_SCORE falls into the low, red band.
		if (_score > Constant.HIGH_SCORE) {
			m_Evaluation.setText(R.string.car_exam_evaluation_hight);
			m_Suggestion.setText(R.string.car_exam_evaluation_hight_suggestion);
			m_Score.setTextColor(Color.GREEN);
		} else if (_score > Constant.LOW_SCORE){
			m_Score.setTextColor(Color.rgb(235, 140, 27));
			m_Evaluation.setText(R.string.car_exam_evaluation_middle);
			m_Suggestion.setText(R.string.car_exam_evaluation_middle_suggestion);
		} else {
			m_Score.setTextColor(Color.RED);
			m_Evaluation.setText(R.string.car_exam_evaluation_low);
			m_Suggestion.setText(R.string.car_exam_evaluation_low_suggestion);
		}
	}
}
