/*
 * Feeds an ExpandableListView from a list of group maps and a parallel list of child-map lists,
 * where group i's children are m_Childs.get(i). Creating and binding each view is delegated to an
 * IExpandableAdapter listener: create first, then bind with the matching map. convertView is
 * ignored, so a new view is requested on every call, and with no listener the adapter returns null
 * views.
 */
package selnetra.uuaid.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;
import java.util.Map;

public class ExpandableAdapter extends BaseExpandableListAdapter 
{
	private IExpandableAdapter m_Listener = null;
	private List<? extends Map<String, ?>> m_Groups = null;
	/**
	 * Must have one entry per group, in the same order as m_Groups; the lookups below index it by
	 * group position.
	 */
	private List<? extends List<? extends Map<String, ?>>> m_Childs = null;
	
	public ExpandableAdapter(IExpandableAdapter listener, List<? extends Map<String, ?>> groups, List<? extends List<? extends Map<String, ?>>> childs) 
	{
		super();
		this.m_Listener = listener;
		this.m_Groups = groups;
		this.m_Childs = childs;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) 
	{
		// A position out of range throws from List.get; null is returned only when there are no
		// child lists at all.
		if (m_Childs != null)
			return m_Childs.get(groupPosition).get(childPosition);
		return null;
	}

	@Override
	public int getGroupCount()
	{
		return m_Groups == null ? 0 : m_Groups.size();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		View _result = null;
		if (this.m_Listener != null)
		{
			_result = this.m_Listener.onCreateGroupView(groupPosition, isExpanded, parent);
			// Binding reads m_Groups directly, so a non-null listener requires non-null groups.
			this.m_Listener.onBindGroupView(groupPosition, _result, isExpanded, this.m_Groups.get(groupPosition));
		}
		
		return _result;
	}
	
	@Override
	public Object getGroup(int groupPosition) 
	{
		if (this.m_Groups != null)
			return this.m_Groups.get(groupPosition);
		return null;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) 
	{
		return m_Childs == null ? 0 : m_Childs.get(groupPosition).size();
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		return false;
	}
	
	/**
	 * The id is the position itself, which is why hasStableIds can report true.
	 */
	@Override
	public long getGroupId(int groupPosition) 
	{
		return groupPosition;
	}
	
	@Override
	public boolean hasStableIds() 
	{
		return true;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	{
		View _result = null;
		if (this.m_Listener != null)
		{
			_result = this.m_Listener.onCreateChildView(groupPosition, childPosition, isLastChild, parent);
			this.m_Listener.onBindChildView(groupPosition, _result, this.m_Childs.get(groupPosition).get(childPosition));
		}
		
		return _result;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		// The id is only the child position, so ids repeat across groups, e.g. the first child of
		// every group gets 0.
		return childPosition;
	}
	
	/**
	 * The adapter calls onCreate… and then onBind… on each request and returns the created view,
	 * which must not be null if the list is to show anything.
	 */
	public static interface IExpandableAdapter
	{
		public View onCreateGroupView(int position, boolean isExpanded, ViewGroup parent);
		public void onBindGroupView(int position, View v, boolean isExpanded, Map<String, ?> data);
		public View onCreateChildView(int groupPosition, int childPosition, boolean isLastChild, ViewGroup parent);
		public void onBindChildView(int groupPosition, View v, Map<String, ?> data);
	}
}
