/*
 * Backs a two-level Android expandable list of areas. Each group is an Area from setGroups, drawn
 * with SearchAreaParentView. Its children are that area itself followed by its sub-areas, drawn
 * with SearchSubAreaView. Sub-areas are loaded from AreaDatabase the first time getChild or
 * getChildrenCount touches a group, and they are cached on the Area through setChildren, so later
 * calls reuse the stored list. setGroups must be called before the list asks for groups, because
 * the group methods read groups without a null check.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.dramenex.koc.adapter.view.SearchAreaParentView;
import com.dramenex.koc.adapter.view.SearchSubAreaView;
import com.dramenex.koc.model.Area;
import com.dramenex.koc.utils.dao.AreaDatabase;

import java.util.ArrayList;
import java.util.List;

public class ExpandableItemAdapter extends BaseExpandableListAdapter
{
	private final Context context;
	private List<Area> groups;
	/**
	 * Looks up sub-areas by their parent area id. It is created once, with the adapter's context.
	 */
	private final AreaDatabase childLoader;

	public ExpandableItemAdapter(final Context context)
	{
		super();
		this.context = context;
		this.childLoader = new AreaDatabase(context);
	}

	public void setGroups(final List<Area> groups)
	{
		this.groups = groups;
	}

	@Override
	public boolean hasStableIds()
	{
		// Ids are reported as unstable, which matches the constant 0 that getChildId and
		// getGroupId return.
		return false;
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition)
	{
		Area area = groups.get(groupPosition);
		List<Area> areas = area.getChildren();
		
		// On the first call, an area with 2 sub-areas gets the list [area, sub1, sub2], so child 0
		// is the group's own area and child 2 is the second sub-area. An area with no sub-areas
		// ends with a one-item list and is not queried again, because its size is then 1.
		if (areas == null || areas.size() < 1)
		{
			areas = new ArrayList<Area>();
			areas.add(area);
			final List<Area> subAreas = childLoader.findChildAreas(area.getAreaId());
			areas.addAll(subAreas);
			area.setChildren(areas);
		}
		
		return areas.get(childPosition);
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition)
	{
		return 0;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
			final View convertView, final ViewGroup parent)
	{
		SearchSubAreaView view = null;
				
		try
        {
	        Area area = (Area) getChild(groupPosition, childPosition);
	        
		    if (convertView != null)
		    {
		        view = (SearchSubAreaView) convertView;
		        
		        if (view.getData().getAreaId().equals(area.getAreaId()))
		        {
		        	// For the same area id, the recycled row is filled again in place. Otherwise
		        	// it is cleared and a fresh view is built for the new area.
		        	view.setData(area);
		        }
		        else
		        {
			        view.clear();
			        view = new SearchSubAreaView(this.context);		        
			        view.setData(area);
		        }
		    }
		    else
		    {
		        view = new SearchSubAreaView(this.context);
		        view.setData(area);
		    }		    
        }
        catch (Exception e)
        {
	        e.printStackTrace();
        }
		
		return view;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition)
	{
		return true;
	}

	@Override
	public int getChildrenCount(final int groupPosition)
	{
		int childrenCount = 0;
		Area area = groups.get(groupPosition);
		List<Area> areas = area.getChildren();
		
		// This is the same lazy load as in getChild, so whichever of the two runs first for a
		// group fills the cache. The count includes the group's own area, so 3 sub-areas give a
		// count of 4.
		if (areas == null || areas.size() < 1)
		{
			areas = new ArrayList<Area>();
			areas.add(area);
			final List<Area> subAreas = childLoader.findChildAreas(area.getAreaId());
			areas.addAll(subAreas);
			area.setChildren(areas);

			childrenCount = areas.size();
		}
		else
		{
			childrenCount = areas.size();
		}
		
		return childrenCount;
	}

	@Override
	public Object getGroup(final int groupPosition)
	{
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return groups.size();
	}

	@Override
	public long getGroupId(final int groupPosition)
	{
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent)
	{
		final Area area = groups.get(groupPosition);
		SearchAreaParentView view = null;

        if (convertView != null)
        {
        	view = (SearchAreaParentView) convertView;
        	Area currentArea = view.getData();
        	
        	// A recycled view whose area has the same parent id is replaced by a new view with the
        	// expansion state set. A view with a different parent id is rebound in place, and its
        	// expansion state and first-item flag are updated.
        	if (area.getParentAreaId().equals(currentArea.getParentAreaId()))
        	{
        		view.clear();
    		    view = new SearchAreaParentView(this.context);
    		    view.setIsExpanding(isExpanded);
    		    view.setData(area);
        	}
        	else
        	{
    		    view.setIsExpanding(isExpanded);
    		    view.setIsFirstItem(false);
    		    view.setData(area);    
        	}        	
        }
        else
        {
        	view = new SearchAreaParentView(this.context);
		    view.setIsExpanding(isExpanded);
		    view.setData(area);
        }

		// This runs after every branch above, so the first group is flagged as first even when the
		// rebinding branch has just reset the flag to false.
		if (groupPosition == 0)
		{
			view.setIsFirstItem(true);
		}
		
		return view;
	}
}
