/*
 * Holds one inspection line: its label, unit, normal range text, computed value and normal flag.
 * The value is produced by a pluggable Icalculate that receives the item itself. clear() drops
 * only the value, while reset() also restores the normal flag to true.
 */
package selnetra.uuaid.component;

public class InspectItem {

	protected int m_ID;
	protected String m_NormalRange = "0~0";
	protected String m_ItemText = "Item";
	protected String m_ItemValue = null;
	protected String m_Unit = "";
	protected boolean m_Normal = true;

	private Icalculate m_Calculater;

	public void setID(int ID) {
		this.m_ID = ID;
	}

	public int getID() {
		return this.m_ID;
	}

	public void setNormalRange(String nr) {
		this.m_NormalRange = nr;
	}

	public String getNormalRange() {
		return this.m_NormalRange;
	}

	public void setResult(boolean normal) {
		this.m_Normal = normal;
	}

	public boolean isNormal() {
		return this.m_Normal;
	}

	public void setUnit(String unit) {
		this.m_Unit = unit;
	}

	public String getUnit() {
		return this.m_Unit;
	}

	public void setItemText(String itemText) {
		this.m_ItemText = itemText;
	}

	public String getItemText() {
		return this.m_ItemText;
	}

	public void setItemValue(String value) {
		this.m_ItemValue = value;
	}

	/**
	 * With no calculator set, the previous value is kept.
	 */
	public void calculate() {
		if (m_Calculater != null)
			m_ItemValue = m_Calculater.onCalculate(this);
	}

	public void clear() {
		m_ItemValue = null;
	}

	/**
	 * Returns the computed value, which is null before calculate() or after clear() or reset().
	 */
	public String getScore() {
		return m_ItemValue;
	}

	public void setCalculater(Icalculate cal) {
		m_Calculater = cal;
	}

	public void reset() {
		m_ItemValue = null;
		m_Normal = true;
	}

	public static interface Icalculate {
		public String onCalculate(InspectItem item);
	}
}
