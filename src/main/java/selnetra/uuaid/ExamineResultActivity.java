/*
 * Shows the latest car inspection result as an expandable list with one group per inspected
 * system, listing as children only the items that are not normal. The list data is rebuilt from
 * CarInspection each time the screen resumes, and a new ExpandableAdapter wraps it. The adapter
 * then calls back into the create and bind methods here to inflate and fill the group and child
 * rows. Tapping the fault group opens the fault check screen, but only when FaultDetector reports
 * at least one fault.
 */
package selnetra.uuaid;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import selnetra.uuaid.component.CarInspection;
import selnetra.uuaid.component.ExpandableAdapter;
import selnetra.uuaid.component.FaultDetector;
import selnetra.uuaid.component.InspectItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExamineResultActivity extends ExpandableListActivity implements
		ExpandableAdapter.IExpandableAdapter, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupCollapseListener {

	public static final String Tag = "ExamineResultActivity";
	public static final boolean Debug = true;
	
	/**
	 * Keys into each group row's map: the system name, the item count and the state text.
	 */
	public static final String FIELD_GROUP = "field_GROUP";
	public static final String FIELD_SUBCOUNT = "field_subcount";
	public static final String FIELD_STATE = "field_state";

	/**
	 * Keys into each child row's map: item text, score, normal label and normal range with its
	 * unit.
	 */
	public static final String FIELD_ITEM = "field_item";
	public static final String FIELD_ITEM_VALUE = "field_item_value";
	public static final String FIELD_ITEM_NORMAL = "field_item_normal";
	public static final String FIELD_ITEM_NORMAL_VALUE = "field_item_normal_value";
	
	/**
	 * The two lists run in parallel: m_Childs at index i holds the child rows of m_Groups at index
	 * i, and init fills both together.
	 */
	ArrayList<HashMap<String, String>> m_Groups = new ArrayList<HashMap<String, String>>();
	ArrayList<ArrayList<HashMap<String, String>>> m_Childs = new ArrayList<ArrayList<HashMap<String, String>>>();

	private ExpandableAdapter m_Adapter;
	
	/**
	 * The fault group is recognised by comparing its displayed text with the fault_item string,
	 * not by its position in the list.
	 */
	private ExpandableListView.OnGroupClickListener m_ClickListener = new ExpandableListView.OnGroupClickListener() {
		
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			TextView _system = (TextView) v.findViewById(R.id.examine_result_system);
			// Clicking the fault group opens the fault check screen when faults exist
			if(_system.getText().toString().compareTo(ExamineResultActivity.this.getString(R.string.fault_item))==0){
				if(FaultDetector.getInstance()!=null&&FaultDetector.getInstance().getFaultCount()>0){
					ExamineResultActivity.this.startActivity(new Intent(Constant.ACTION_CHECK_FAULT));
				}
			}
			// Returning false leaves the click unconsumed, so the list still expands or collapses
			// the group as usual.
			return false;
		}
	}; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.examine_result);
		this.getExpandableListView()
				.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		this.getExpandableListView().setOnGroupClickListener(m_ClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// init must run before the adapter is built; if CarInspection has no instance, it returns
		// early and the previous lists are shown again, which are empty on the first visit.
		init();

		m_Adapter = new ExpandableAdapter(this, m_Groups,
				m_Childs);
		this.setListAdapter(m_Adapter);
	}

	private void init() {
		if (CarInspection.getInstance() == null)
			return;
		
		// Clearing stops groups from being added twice when the screen resumes more than once.
		m_Groups.clear();
		m_Childs.clear();

		LinkedHashMap<String, ArrayList<InspectItem>> _data = CarInspection
				.getInstance().getExamResult();
		// The map is a LinkedHashMap, so groups keep the order in which the inspection stored its
		// systems.
		Iterator<String> _iterator = _data.keySet().iterator();

		while (_iterator.hasNext()) {
			String _system = _iterator.next();
			ArrayList<InspectItem> _inspectList = _data.get(_system);
			// A system with a null list gets neither a group nor a child list, which keeps the two
			// lists aligned.
			if (_inspectList != null) {
				HashMap<String, String> _group = new HashMap<String, String>();
				_group.put(FIELD_GROUP, _system);
				// The count covers every item, normal ones included: for five items with two
				// abnormal, it is "5" while only two children are added.
				_group.put(FIELD_SUBCOUNT, String.valueOf(_inspectList.size()));
				// A group stays normal unless some item is abnormal; null items are skipped and so
				// do not change this.
				boolean _normal = true;
				ArrayList<HashMap<String, String>> _child = new ArrayList<HashMap<String, String>>();
				// Only abnormal items are listed as children
				for (int i = 0; i < _inspectList.size(); i++) {
					InspectItem _inspectItem = _inspectList.get(i);
					if (_inspectItem != null && !_inspectItem.isNormal()) {
						_normal = false;
						
						HashMap<String, String> _childItem = new HashMap<String, String>();
						_childItem.put(FIELD_ITEM, _inspectItem.getItemText());
						_childItem.put(FIELD_ITEM_VALUE,
								_inspectItem.getScore());
						_childItem.put(FIELD_ITEM_NORMAL, this
								.getString(R.string.exam_result_normal_text));
						// The normal range is followed directly by the unit with no space; for
						// example, a range of "0-100" and a unit of "%" give "0-100%".
						_childItem.put(FIELD_ITEM_NORMAL_VALUE, new StringBuilder(String.valueOf(_inspectItem.getNormalRange())).append(_inspectItem.getUnit()).toString());
						_child.add(_childItem);
					}
				}
				m_Childs.add(_child);
				_group.put(FIELD_STATE, _normal ? this
						.getString(R.string.examin_result_normal) : this
						.getString(R.string.examin_result_exception));
				// Exam results alone do not mark the fault group; its state is replaced by the
				// fault text when FaultDetector counts any faults.
				if(this.getString(R.string.fault_item).compareTo(_system)==0){
					if(FaultDetector.getInstance()!=null&&FaultDetector.getInstance().getFaultCount()>0){
						_group.put(FIELD_STATE, this.getString(R.string.examin_fault_exception));
					}
				}
				m_Groups.add(_group);
			}
		}
	}

	@Override
	public void onBindGroupView(int groupPostion, View v, boolean isExpanded,
			Map<String, ?> data) {
		TextView _view = (TextView) v.findViewById(R.id.examine_result_system);
		_view.setText((String) data.get(FIELD_GROUP));
		TextView _view1 = (TextView) v.findViewById(R.id.examine_result_state);
		_view1.setText((String) data.get(FIELD_STATE));
		// Normal state text is shown in green and any other state in brown, except that the fault
		// group's non-normal state is shown in the big red style.
		if (this.getString(R.string.examin_result_normal).compareTo(
				(String) data.get(FIELD_STATE)) == 0){
			_view1.setTextAppearance(this, R.style.text_normal_green_normal);
		}else{
			_view1.setTextAppearance(this, R.style.text_normal_brown_normal);
			if(((String)data.get(FIELD_GROUP)).compareTo(getString(R.string.fault_item))==0)
				_view1.setTextAppearance(this, R.style.text_big_red_normal1);
		}

		// The background shows whether the group is expanded.
		v.setBackgroundResource(isExpanded ? R.drawable.examine_result_group_selected_bg
				: R.drawable.examine_result_group_bg);
	}

	@Override
	public View onCreateGroupView(int groupPosition, boolean isExpanded,
			ViewGroup parent) {
		// Passing a null parent means no layout params come from the list when the row is
		// inflated.
		View _result = LayoutInflater.from(this).inflate(
				R.layout.examine_result_group, null);
		return _result;
	}

	@Override
	public void onBindChildView(int groupPosition, View v,
			Map<String, ?> data) {
		// With Debug set to true, every bound child logs its item text at error level.
		if (Debug) {
			Log.e(Tag, (String) data.get(FIELD_ITEM));
		}

		TextView _view = (TextView) v.findViewById(R.id.examine_result_item);
		_view.setText((String) data.get(FIELD_ITEM));
		TextView _view1 = (TextView) v
				.findViewById(R.id.examine_result_item_value);
		_view1.setText((String) data.get(FIELD_ITEM_VALUE));
		TextView _view2 = (TextView) v
				.findViewById(R.id.examine_result_item_normal);
		_view2.setText((String) data.get(FIELD_ITEM_NORMAL));
		TextView _view3 = (TextView) v
				.findViewById(R.id.examine_result_item_normal_value);
		_view3.setText((String) data.get(FIELD_ITEM_NORMAL_VALUE));
	}

	@Override
	public View onCreateChildView(int groupPosition, int childPosition,
			boolean isLastChild, ViewGroup parent) {
		return LayoutInflater.from(this).inflate(R.layout.examine_result_item,
				null);
	}

}
