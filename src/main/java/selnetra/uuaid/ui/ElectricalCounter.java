/*
 * Shows an int as a right-aligned row of digit images cut from one bitmap strip. The constructor
 * reads digit count, strip, padding and an optional start value from XML attributes. setValue
 * splits the number into digits, least significant first. onMeasure sizes each digit slot from the
 * view width, and onDraw copies one strip cell per digit into its slot, right to left, adding a
 * minus cell for negative values.
 */
package selnetra.uuaid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import selnetra.uuaid.R;

/**
 * This class is an electrical counter used to display int value like an 
 * electrical counter. To make this work you should have a correct 
 * resource in the res path and set it by 
 * {@link #setValue(int value)}
 */
public class ElectricalCounter extends View {
	private static final boolean Debug = false;

	private Bitmap m_Bitmap;
	/**
	 * Number of digit slots; it also caps how many digits setValue keeps.
	 */
	private int m_Digit;
	private int[] m_Value = new int[0];
	private Rect m_SrcRect = new Rect();
	private Rect m_DstRect = new Rect();
	private int m_DigitWidth;
	private int m_DigitPadding;
	
	private boolean m_EnableDefault = true;
	private boolean m_Negative = false;
	public ElectricalCounter(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray _types = context
				.obtainStyledAttributes(attrs,
						R.styleable.electrical_counter);
		final int _AttrCount = _types.getIndexCount();
		int _Default = 0;
		
		for (int i = 0; i < _AttrCount; i++) {
			int _attr = _types.getIndex(i);
			switch (_attr) 
			{
			case R.styleable.electrical_counter_digit_count:
				m_Digit = _types.getInt(
						_attr, 1);
				break;
			case R.styleable.electrical_counter_bitmap:
				m_Bitmap = BitmapFactory.decodeResource(
						context.getResources(),
						_types.getResourceId(
								_attr, 0));
				if (m_Bitmap != null) {
					m_SrcRect.top = 0;
					m_SrcRect.bottom = m_Bitmap.getHeight();
				}
				
				break;
			case R.styleable.electrical_counter_digit_padding:
				m_DigitPadding = _types.getDimensionPixelSize(
						_attr, 0);
				break;
			case R.styleable.electrical_counter_numblic_value:
				_Default = _types.getInt(
						_attr, 0);
				break;
			case R.styleable.electrical_counter_enable_default:
				m_EnableDefault = _types.getBoolean(
						_attr, true);
				break;
			}
		}
		
		// The numblic_value start value is applied unless enable_default is false; otherwise
		// m_Value stays empty and onDraw draws nothing.
		if (m_EnableDefault) {
			setValue(_Default);
		}
		
		_types.recycle();
	}
	
	//This function is used to set display value
	public void setValue(int val) {
		m_Negative = (val < 0) ? true : false;
		char[] digitValue = String.valueOf(Math.abs(val)).toCharArray();
		// Only the lowest m_Digit digits are kept, so 12345 in three slots shows 345; a digit
		// count of zero keeps none.
		m_Value = new int[Math.min(digitValue.length, m_Digit)];
		for (int i = 0; i < m_Value.length; i++) {
			// Digits are stored least significant first. Subtracting 48 turns an ASCII digit into
			// its value, so 42 with three digits gives {2, 4}, and 12345 gives {5, 4, 3}.
			m_Value[i] = digitValue[digitValue.length - i - 1] - 48;
		}
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int _digit = (m_Digit == 0) ? 1 : m_Digit;
		// Each slot gets an equal share of the width after one padding per digit: width 200,
		// padding 4 and five digits give (200 - 20) / 5 = 36 pixels.
		m_DigitWidth = (getMeasuredWidth() - m_DigitPadding * _digit)
				/ _digit;
		m_DstRect.top = 0;
		m_DstRect.bottom = getMeasuredHeight();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (m_Bitmap == null || m_Bitmap.isRecycled()
				|| m_Value.length <= 0) return;
		// The strip is read as 11 equal cells: cells 0 to 9 hold the digits, indexed by the
		// m_Value entries, and cell 10 holds the minus sign.
		int _originDigitWidth = m_Bitmap.getWidth() / 11;
		for (int i = 0; i < m_Value.length; i++) {
			m_SrcRect.left = m_Value[i] * _originDigitWidth;
			m_SrcRect.right = m_SrcRect.left + _originDigitWidth;
			// With the numbers above, digit 0 fills 164 to 200 and digit 1 fills 124 to 160.
			m_DstRect.right = getWidth() - m_DigitWidth * i - m_DigitPadding * i;
			m_DstRect.left = m_DstRect.right - m_DigitWidth;
			canvas.drawBitmap(m_Bitmap, m_SrcRect, m_DstRect, null);
		}
		
		//draw negative
		if (m_Value.length > 0 && m_Negative) {
			// The sign takes the next slot left of the last digit, using the m_DstRect left edge
			// the loop left behind.
			m_DstRect.right = m_DstRect.left - m_DigitPadding;
			m_DstRect.left = m_DstRect.right - m_DigitWidth;
			m_SrcRect.left = _originDigitWidth * 10;
			m_SrcRect.right = m_SrcRect.left + _originDigitWidth;
			canvas.drawBitmap(m_Bitmap, m_SrcRect, m_DstRect, null);
		}
	}
}
