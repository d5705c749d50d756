package selnetra.uuaid;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import selnetra.uuaid.component.ExpandableAdapter;
import selnetra.uuaid.component.FaultDetector;
import selnetra.uuaid.component.KeyValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class FaultListActivity extends ExpandableListActivity implements ExpandableAdapter.IExpandableAdapter , ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener{
	
	/**
	 * Indexed directly by FaultContent.SubSystemCode in initData, so codes must fall in 0..6; any
	 * other value throws ArrayIndexOutOfBoundsException while the list is being built.
	 */
	private static final int[] SUBSYSTEM_RESID = {R.string.air_fuel_system,  R.string.Ignition_system,
		R.string.gas_control_system, R.string.vss_system, R.string.computer_control_system,
		R.string.gear_box_fault_code, R.string.other};
	
	private static final String Tag = "ExamineResultActivity";
	private static final boolean Debug = true;
	
	/**
	 * Public so that code outside this class can post it to the handler; arg1 of 1 means new data
	 * is ready, and any other value only restores the refresh button.
	 */
	public static final int MSG_REFRESH_RESULT = 0;
	private static final int MSG_REQUEST_REFRESH = 1;
	
	/**
	 * Keys of the group and child TreeMaps. The cause, advice, freeze item and value keys get a
	 * numeric index appended, and TreeMap orders keys as strings, so "field_fault_item10" sorts
	 * before "field_fault_item2" when rows are laid out.
	 */
	private static final String FIELD_GROUP = "field_group";
	private static final String FIELD_LEVEL = "field_level";
	private static final String FIELD_IS_FREEZE = "field_is_freeze";
	private static final String FIELD_FAULT_SYSTEM = "field_fault_system";
	private static final String FIELD_FAULT_TIME = "field_fault_time";	
	private static final String FIELD_FAULT_CAUSE_PREFIX = "field_fault_item";
	private static final String FIELD_FAULT_RESOLVENT_PREFIX = "field_fault_advice";
	private static final String FIELD_GROUP_CODE = "field_group_code";
	
	private static final String FIELD_FREEZE_ITEM = "field_freeze_item";
	private static final String FIELD_ITEM_VALUE = "field_item_value";
	
	
	private ExpandableAdapter m_Adapter;
	
	private ProgressBar m_Progress;
	
	private ImageView m_Refresh;
	
	/**
	 * Parallel to m_Childs: entry i of m_Childs holds the children of group i. The adapter keeps
	 * these same instances, so they are cleared and refilled in place and then announced with
	 * notifyDataSetChanged, never replaced.
	 */
	private ArrayList<TreeMap<String, String>> m_Groups
		= new ArrayList<TreeMap<String,String>>();
	
	private ArrayList<ArrayList<TreeMap<String,String>>> m_Childs
		= new ArrayList<ArrayList<TreeMap<String,String>>>();
	
	private KeyValue[] m_PidNames = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fault_list);
		m_Progress = (ProgressBar)findViewById(R.id.fault_refresh_progress);
		m_Refresh = (ImageView)findViewById(R.id.fault_list_refresh);
		m_Refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_Handle.sendEmptyMessage(MSG_REQUEST_REFRESH);
			}
		});
		// The adapter gets the live lists and this activity as its binding callback, so it must be
		// built after both lists exist.
		m_Adapter = new ExpandableAdapter(this, m_Groups, m_Childs);
		setListAdapter(m_Adapter);
		getExpandableListView().setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		m_PidNames = new KeyValue[] {
				new KeyValue(0x05, getString(R.string.etc)),
				new KeyValue(0x0c, getString(R.string.rpm)),
				new KeyValue(0x0d, getString(R.string.vss)),
				new KeyValue(0x04, getString(R.string.load_pct)),
				new KeyValue(0x0b, getString(R.string.map)),
				new KeyValue(0x0e, getString(R.string.sparkadv)),
				new KeyValue(0x0f, getString(R.string.iat)),
				new KeyValue(0x10, getString(R.string.maf)),
				new KeyValue(0x11, getString(R.string.tp))
				};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the list each time the activity comes to the front. If the detector or its data
		// is missing, initData leaves the lists as they were, and an empty list hides the refresh
		// button.
		initData();
		if(m_Groups.size() <=0)
			m_Refresh.setVisibility(View.GONE);
	}
	
	private void showDialog(String msg) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_title_hint)
			.setMessage(msg)
			.setNegativeButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}
	
	/**
	 * Appends one group labelled as the current freeze frame, with a single child map holding
	 * numbered pairs, e.g. field_freeze_item0/field_item_value0,
	 * field_freeze_item1/field_item_value1. Null or empty freeze data adds nothing. It must run
	 * after the fault groups are added, so that the freeze group is last and its child list stays
	 * at the same index as its group.
	 */
	private void handleFreezeData() {
		TreeMap<String, String> _data = FaultDetector.getInstance().getFreezeData();
		if(_data != null && _data.keySet().size() >0) {
			TreeMap<String, String> _group = new TreeMap<String, String>();
			_group.put(FIELD_GROUP, getString(R.string.current_freeze_frame));
			// Level "4" matches none of the 1–3 cases in onBindGroupView, so the freeze group's
			// level sign is made invisible.
			_group.put(FIELD_LEVEL, String.valueOf(4).trim());
			_group.put(FIELD_IS_FREEZE, "yes");
			_group.put(FIELD_GROUP_CODE, null);
			m_Groups.add(_group);
			
			ArrayList<TreeMap<String, String>> _child = new ArrayList<TreeMap<String,String>>();
			TreeMap<String, String> _childItem = new TreeMap<String, String>();
			Iterator<String> _iterator = _data.keySet().iterator();
			int _index = 0;
			while(_iterator.hasNext()) {
				String _key = _iterator.next();
				// The index only advances when a pair is stored, so the numbering stays
				// contiguous.
				if(_key != null){
					_childItem.put(FIELD_FREEZE_ITEM + String.valueOf(_index),
							_key);
					_childItem.put(FIELD_ITEM_VALUE + String.valueOf(_index),
							_data.get(_key));
					_index++;
				}
			}
			_childItem.put(FIELD_IS_FREEZE, "yes");
			_child.add(_childItem);
			m_Childs.add(_child);
		}
	}
	
	/**
	 * With no detector, or with null fault data, the current lists are kept. Otherwise it clears
	 * both lists and adds one group and one child per fault, in the LinkedHashMap's iteration
	 * order, then appends the freeze group and notifies the adapter.
	 */
	private void initData() {
		if(FaultDetector.getInstance() == null) {
			return;
		}
		LinkedHashMap<String, FaultDetector.FaultContent> _data=
			FaultDetector.getInstance().getFaultData();
		if(_data!=null) {
			m_Groups.clear();
			m_Childs.clear();
			Iterator<String> _iterator = _data.keySet().iterator();
			while(_iterator.hasNext()) {
				Log.e(Tag, " step 111111111111.");
				String _key = _iterator.next();
				FaultDetector.FaultContent _item = _data.get(_key);
				TreeMap<String, String> _group = new TreeMap<String, String>();
				_group.put(FIELD_LEVEL, String.valueOf(_item.Level).trim());
				_group.put(FIELD_IS_FREEZE, "no");
				if(_item.content !=null && _item.content.length()>0) {
					_group.put(FIELD_GROUP, _item.content);
				}else {
					// Placeholder title when the fault has no content text.
					_group.put(FIELD_GROUP, "******");
				}
				_group.put(FIELD_GROUP_CODE,  _item.DisplayCode);
				m_Groups.add(_group);
				Log.e(Tag, " step 22222222222.");
				ArrayList< TreeMap<String, String> > _child = new ArrayList< TreeMap<String,String> >();
				TreeMap<String, String> _childItem = new TreeMap<String, String>();
				_childItem.put(FIELD_FAULT_SYSTEM, getString(SUBSYSTEM_RESID[_item.SubSystemCode]));
				
				_childItem.put(FIELD_LEVEL, String.valueOf(_item.Level).trim());
				
				// The time stored is the moment of this rebuild, formatted like "2020.01.31
				// 14:05", not a time taken from the fault.
				SimpleDateFormat _simpleFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
				_childItem.put(FIELD_FAULT_TIME, _simpleFormat.format(new Date(System.currentTimeMillis())));
				boolean _null = true;
				String _nullHint;
				// The hint text depends on the level and is used as the only cause or advice line
				// when no non-empty entry exists. For example, Level 2 with Cause {"", ""} stores
				// just field_fault_item0 = "." + default_cause_leve_b.
				switch (_item.Level) {
				case 1:
					_nullHint = "."+ getString(R.string.default_cause_leve_a);
					break;
				case 2:
					_nullHint = "."+ getString(R.string.default_cause_leve_b);
					break;
				case 3:
					_nullHint = "."+ getString(R.string.default_cause_leve_c);
					break;
				default:
					_nullHint = "."+ getString(R.string.default_cause_leve_null);
					break;
				}
				int i;
				if(_item.Cause !=null) {
					// Each non-empty cause keeps its array index, so gaps stay: Cause {"", "x\n"}
					// yields only field_fault_item1 = ".x". Newlines and tabs are removed and a
					// "." is put in front of each line.
					for (i = 0; i < _item.Cause.length; i++) 
					{
						if(_item.Cause[i].length() > 0) {
							_null = false;
							_childItem.put(FIELD_FAULT_CAUSE_PREFIX + String.valueOf(i),
									"."+ _item.Cause[i].replace("\n", "").replace("\t", ""));
						}
					}
				}
				if(_null) {
					_childItem.put(FIELD_FAULT_CAUSE_PREFIX + String.valueOf(0),
							_nullHint);
				}
				Log.e(Tag, " step 333333333333.");
				// The flag is reset so that the advice entries are judged on their own, separately
				// from the causes.
				_null = true;
				if(_item.Resolvent !=null) {
					for (i = 0; i < _item.Resolvent.length; i++) 
					{
						if(_item.Resolvent[i].length() > 0) {
							_null = false;
							_childItem.put(FIELD_FAULT_RESOLVENT_PREFIX + String.valueOf(i),
									"."+ _item.Resolvent[i].replace("\n", "").replace("\t", ""));
						}
					}
				}
				if(_null) {
					_childItem.put(FIELD_FAULT_RESOLVENT_PREFIX + String.valueOf(0),
							_nullHint);
				}
				_childItem.put(FIELD_IS_FREEZE, "no");
				_child.add(_childItem);
				m_Childs.add(_child);
			}
			handleFreezeData();
			m_Adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Styles the level sign red, orange or yellow for "1", "2" and "3", and hides it for any other
	 * level. The code text is set only for non-freeze groups that have a DisplayCode, and the code
	 * view is removed for the freeze group.
	 */
	@Override
	public void onBindGroupView(int groupPosition, View v,
			boolean isExpanded, Map<String, ?> data) {
		ImageView _imageView = (ImageView) v.findViewById(R.id.fault_list_indicator);
		_imageView.setImageResource(isExpanded ? R.drawable.indicator : R.drawable.indicator_collapse);
		TextView _textView = (TextView)v.findViewById(R.id.fault_list_item);
		_textView.setText((String)data.get(FIELD_GROUP));
		
		TextView _textView1 = (TextView)v.findViewById(R.id.fault_list_sign);
		_textView1.setVisibility(View.VISIBLE);
		if(data.get(FIELD_LEVEL) != null){
			if(data.get(FIELD_LEVEL).equals("1")) {
				_textView1.setTextAppearance(this, R.style.text_big_red_normal1);
			}else if(data.get(FIELD_LEVEL).equals("2")) {
				_textView1.setTextAppearance(this, R.style.text_big_orange_normal1);
			}else if(data.get(FIELD_LEVEL).equals("3")) {
				_textView1.setTextAppearance(this, R.style.text_big_yellow_normal1);
			}else {
				_textView1.setVisibility(View.INVISIBLE);
			}
		}
		
		// initData and handleFreezeData both always set FIELD_IS_FREEZE, so the cast and compareTo
		// get a value for every group built there.
		if(((String)data.get(FIELD_IS_FREEZE)).compareTo("no") == 0) {
			if(data.get(FIELD_GROUP_CODE) != null) {
				TextView _textView2 = (TextView)v.findViewById(R.id.fault_list_item_code);
				_textView2.setText((String)data.get(FIELD_GROUP_CODE));
			}
		}else {
			TextView _textView2 = (TextView)v.findViewById(R.id.fault_list_item_code);
			_textView2.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public View onCreateGroupView(int groupPosition, boolean isExpanded,
			ViewGroup parent) {
		// A new group row is inflated on every call, without being attached to a parent.
		return LayoutInflater.from(this).inflate(R.layout.fault_list_group, null);
	}
	
	/**
	 * Clears both columns, then walks the keys in sorted order: item names go to the left column
	 * prefixed by "." and values to the right prefixed by ": ". Both columns sort by the same
	 * index strings, so row n on the left lines up with row n on the right; FIELD_IS_FREEZE
	 * matches neither prefix and is skipped.
	 */
	private void bindFreezeItem(View v, Map<String, ?> data ) {
		LinearLayout _items = (LinearLayout)v.findViewById(R.id.fault_list_freeze_items);
		LinearLayout _values = (LinearLayout)v.findViewById(R.id.fault_list_freeze_values);
		_items.removeAllViews();
		_values.removeAllViews();
		
		
		Iterator<String> _i= data.keySet().iterator();
		while(_i.hasNext()) {
			String _key = _i.next();
			if(_key != null) {
				TextView _item = new TextView(this);
				_item.setTextAppearance(this, R.style.text_normal_white_normal1);
				if(_key.startsWith(FIELD_FREEZE_ITEM)) {
					_items.addView(_item, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					_item.setText(data.get(_key)==null?".null : " : "."+data.get(_key));
				}else if(_key.startsWith(FIELD_ITEM_VALUE)) {
					_values.addView(_item, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					_item.setText(data.get(_key)==null?":null": ": "+data.get(_key));
				}
			}
		}
	}
	
	
	@Override
	public void onBindChildView(int groupPosition, View v,
			Map<String, ?> data) {
		// The freeze child gets the two-column layout chosen in onCreateChildView; every other
		// child is a fault detail.
		if(((String)data.get(FIELD_IS_FREEZE)).compareTo("yes") ==0) {
			bindFreezeItem(v, data);
		}else {
			TextView _textView = (TextView)v.findViewById(R.id.fault_list_system);
			if(data.get(FIELD_FAULT_SYSTEM) !=null) {
				_textView.setText((String)data.get(FIELD_FAULT_SYSTEM));
			}
			
			TextView _textView1 = (TextView)v.findViewById(R.id.fault_list_item_level);
			// initData always stores FIELD_LEVEL for fault children, so equals is called on a
			// non-null value here.
			if(data.get(FIELD_LEVEL).equals("1")) {
				_textView1.setTextAppearance(this, R.style.text_big_red_normal2);
				_textView1 = (TextView)v.findViewById(R.id.fault_level_description);
				_textView1.setText(getString(R.string.fault_leve_a));
			}else if(data.get(FIELD_LEVEL).equals("2")){
				_textView1.setTextAppearance(this, R.style.text_big_orange_normal2);
				_textView1 = (TextView)v.findViewById(R.id.fault_level_description);
				_textView1.setText(getString(R.string.fault_leve_b));
			}else if(data.get(FIELD_LEVEL).equals("3")){
				_textView1.setTextAppearance(this, R.style.text_big_yellow_normal2);
				_textView1 = (TextView)v.findViewById(R.id.fault_level_description);
				_textView1.setText(getString(R.string.fault_leve_c) + "  "+data.get(FIELD_FAULT_TIME));
				// This second setText replaces the first, so for level 3 the description shows
				// only fault_leve_c.
				_textView1.setText(getString(R.string.fault_leve_c));
			}else {
				_textView1.setVisibility(View.GONE);
				TextView _textView2 = (TextView)v.findViewById(R.id.fault_level_description);
				_textView2.setText(getString(R.string.fault_leve_null));
			}
			
			Iterator<String> _iterator = data.keySet().iterator();
			
			ViewGroup _faultItemContainer = (ViewGroup)v.findViewById(R.id.fault_item_fault_item_container);
			// The containers are emptied before filling, so a view that is bound again does not
			// collect duplicate cause or advice lines.
			_faultItemContainer.removeAllViews();
			ViewGroup _fixContainer = (ViewGroup)v.findViewById(R.id.fault_list_advice_container);
			_fixContainer.removeAllViews();
			// Lines are added in TreeMap key order; an entry with index 10 therefore appears above
			// one with index 2.
			while(_iterator.hasNext()) {
				String _key = _iterator.next();
				if(_key.startsWith(FIELD_FAULT_CAUSE_PREFIX)) {
					TextView _faultItem = new TextView(this);
					_faultItem.setTextAppearance(this, R.style.text_normal_white_normal1);
					_faultItem.setText((String)data.get(_key));
					_faultItemContainer.addView(_faultItem, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}else if(_key.startsWith(FIELD_FAULT_RESOLVENT_PREFIX)){
					TextView _faultItem = new TextView(this);
					_faultItem.setTextAppearance(this, R.style.text_normal_white_normal1);
					_faultItem.setText((String)data.get(_key));
					_fixContainer.addView(_faultItem, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}
		}
	}

	@Override
	public View onCreateChildView(int groupPosition, int childPosition,
			boolean isLastChild, ViewGroup parent) {
		// The layout is chosen from the group's freeze flag, so that bindFreezeItem finds its two
		// LinearLayout columns and onBindChildView finds the fault containers.
		int _ResId = R.layout.fault_list_item;
		if(m_Groups.get(groupPosition).get(FIELD_IS_FREEZE) !=null 
				&& m_Groups.get(groupPosition).get(FIELD_IS_FREEZE).compareTo("yes") ==0) {
			_ResId = R.layout.fault_list_freeze_item;
		}
		return LayoutInflater.from(this).inflate(_ResId, null);
	}

	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity,
	 * and the refresh callbacks touch views on that thread.
	 */
	private Handler m_Handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
			case MSG_REFRESH_RESULT:
				// Every result, success or failure, hides the progress bar and shows the refresh
				// button again; only arg1 == 1 reloads the data.
				m_Progress.setVisibility(View.GONE);
				m_Refresh.setVisibility(View.VISIBLE);
				if(msg.arg1 == 1)
				{	
					initData();
				}
				break;
			case MSG_REQUEST_REFRESH:
				// The button stays hidden until a MSG_REFRESH_RESULT arrives, which blocks
				// repeated requests while one is pending.
				m_Progress.setVisibility(View.VISIBLE);
				m_Refresh.setVisibility(View.GONE);
				if(FaultDetector.getInstance() != null)
				{
					FaultDetector.getInstance().refresh(m_Handle);
				}else
				{
					// no detector: report a failed refresh right away
					Message _msg = this.obtainMessage();
					_msg.what = MSG_REFRESH_RESULT;
					_msg.arg1 = 0;
					sendMessage(_msg);
				}
				break;
			}
		}
	};
}
