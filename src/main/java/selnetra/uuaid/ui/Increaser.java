/*
 * Combines a text field with increase and decrease views into one control that steps a float value
 * by 0.1. The constructor passes its own attribute set to all three children, then reads start
 * value, backgrounds and limits. onLayout stretches the text over the whole inner area and stacks
 * the two views in its right quarter, increase on top. Clicks on either view go to onClick, which
 * steps and clamps the value, rounds it to one decimal and writes it back to the text.
 */
package selnetra.uuaid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import selnetra.uuaid.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class is an increaser that be used for increase or decrease a value yet.
 */
public class Increaser extends ViewGroup implements View.OnClickListener {
	private static final boolean Debug = true;

	private View m_Increase;
	private View m_Decrease;
	private TextView m_Editor;	
	private float m_Value;
	private float m_Maximum;
	private float m_Minimum;
	
	public Increaser(Context context) {
		this(context, null);
	}
	
	public Increaser(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_Editor = new TextView(context, attrs);
		m_Editor.setPadding(8, 2, 8, 2);
		m_Editor.setGravity(Gravity.CENTER_VERTICAL);
		m_Editor.setTextColor(Color.BLACK);
		m_Editor.setOnClickListener(this);
		
		m_Increase = new View(context, attrs);
		m_Increase.setOnClickListener(this);
		
		m_Decrease = new View(context, attrs);
		m_Decrease.setOnClickListener(this);
	
		// These apply when the matching attributes are absent: start 1.5, no practical upper bound
		// and a floor of zero.
		m_Value = 1.5f;
		m_Maximum = Float.MAX_VALUE;
		m_Minimum = 0;
		
		int _count;
		final TypedArray _types = context
				.obtainStyledAttributes(attrs,
						R.styleable.increaser);
		_count = _types.getIndexCount();
		for (int i = 0; i < _count; i++) {
			final int _attr = _types.getIndex(i);
			switch (_attr) 
			{
			case R.styleable.increaser_default_value:
				m_Value = _types.getFloat(_attr,
						1.5f);
				break;
			case R.styleable.increaser_editor_background:
				m_Editor.setBackgroundDrawable(
						_types.getDrawable(_attr));
				break;
			case R.styleable.increaser_increase_button_background:
				m_Increase.setBackgroundDrawable(
						_types.getDrawable(_attr));
				break;
			case R.styleable.increaser_decrease_button_background:
				m_Decrease.setBackgroundDrawable(
						_types.getDrawable(_attr));
				break;
			case R.styleable.increaser_maximum_value:
				m_Maximum = _types.getFloat(_attr,
						Float.MAX_VALUE);
				break;
			case R.styleable.increaser_minimum_value:
				m_Minimum = _types.getFloat(_attr, 0);
				break;
			}
		}
		_types.recycle();
		
		// Set after the attribute loop so the text shows the parsed start value.
		m_Editor.setText(String.valueOf(m_Value));
		addView(m_Editor);
		addView(m_Increase);
		addView(m_Decrease);
	}
	
	//This function sets the value of increaser, not going below the minimum.
	public void setValue(float value) {
		// Only the minimum is applied here; a value above m_Maximum stays until a click clamps it.
		m_Value = Math.max(m_Minimum, value);
		m_Editor.setText(String.valueOf(m_Value));
	}
	
	//This function is get current value of increaser.
	public float getValue() {
		return m_Value;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int _width = getMeasuredWidth();
		int _height = getMeasuredHeight();
		m_Editor.layout(getPaddingLeft(), getPaddingTop(),
				_width - getPaddingRight(), _height - getPaddingBottom());
		// Text size is 70 percent of the inner height, so a 60 pixel high view without padding
		// gets 42 pixel text.
		m_Editor.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(int) 
				((_height - getPaddingBottom() - getPaddingTop()) * 0.7));
		int _buttonWidth = (int) (_width * 0.25f);
		m_Increase.layout(
				_width - getPaddingRight() - _buttonWidth,
				getPaddingTop(), _width - getPaddingRight(),
				getPaddingTop()
				+ _height / 2);
		m_Decrease.layout(
				_width - getPaddingRight() - _buttonWidth,
				getPaddingTop() + _height / 2,
				_width - getPaddingRight(), _height
				- getPaddingBottom());
	}
	
	@Override
	public void onClick(View v) {
		// The pattern drops a leading zero, so 0.1 formats as ".1", which Float.valueOf still
		// reads; US symbols keep a dot as separator, so parsing works where the locale uses a
		// comma.
		DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
		if (v.equals(m_Increase)) {
			// Rounding after each step keeps float error from building up: 1.5 plus 0.10f formats
			// to "1.6" and is stored as 1.6.
			m_Value = Float.valueOf(df.format(
					Math.min(m_Value + 0.10f, m_Maximum)));
			if (Debug)
				Log.e(this.getClass().getName(), " increase value:"
						+ String.valueOf(m_Value));
		}
		else if (v.equals(m_Decrease)) {
			m_Value = Float.valueOf(df.format(
					Math.max(m_Value - 0.10f, m_Minimum)));
			if (Debug)
				Log.e(this.getClass().getName(), " increase value:"
						+ String.valueOf(m_Value));
		}
		// A click on the text itself matches neither branch and only rewrites the current value.
		m_Editor.setText(String.valueOf(m_Value));
	}
}
