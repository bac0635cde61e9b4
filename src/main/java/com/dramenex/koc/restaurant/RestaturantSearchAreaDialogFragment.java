/*
 * Shows a two-level area picker in a dialog. Top-level areas from AreaDatabase become expandable
 * groups, and tapping a child, or the first group, reports the choice through the ActionListener
 * from setSelectionListener and closes the dialog. onCreateView gets the logger, inflates the
 * layout, then runs initData, findViews, setViewContent and setWidgetListeners in that order, so
 * the adapter exists before it is attached and the views exist before listeners are set. When a
 * group's Area has no children stored yet, the child click loads them from the database and stores
 * them on that Area. Only one group stays expanded at a time.
 */
package com.dramenex.koc.restaurant;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.ActionListener;
import com.dramenex.koc.adapter.ExpandableItemAdapter;
import com.dramenex.koc.model.Area;
import com.dramenex.koc.utils.dao.AreaDatabase;
import com.dramenex.lib.log.LoggerProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class RestaturantSearchAreaDialogFragment extends DialogFragment {
    
    private AreaDatabase areaRepository;
    private ExpandableItemAdapter areaAdapter;
    /**
     * This is the same list handed to the adapter as groups, so a group position from the list
     * view indexes it directly.
     */
    private List<Area> areas;
    private View rootView;
    private Logger logger;
    private TextView titleView;
    private ImageView closeButton;
    private ExpandableListView expandableListView;
    /**
     * Set through setSelectionListener. The click handlers call it without a null check, so it
     * must be set before the dialog is shown.
     */
    private ActionListener selectionListener;
    
    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(final View v) {
            logger.debug("mImgTitleDefaultClose click");
            dismiss();
        };
    };
    
    private final ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        
        @Override
        public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition,
                final int childPosition, final long id) {
            logger.debug("mOnChildClickListener click");
            // Reads the group from areas, not from the adapter; this relies on both holding the
            // same list.
            final Area area = areas.get(groupPosition);
            List<Area> children = area.getChildren();
            if (children == null) {
                children = new ArrayList<Area>();
                if (children.size() < 1) {
                    // Children are queried by the parent's area id and stored on the Area, so
                    // later clicks in that group reuse the stored list instead of querying again.
                    children.addAll(areaRepository.findChildAreas(area.getAreaId()));
                    area.setChildren(children);
                }
            }
            // Sends the chosen child together with its parent's name. childPosition must fall
            // within the children list.
            selectionListener.onAction(children.get(childPosition),area.getAreaName());
            dismiss();
            return false;
        }
    };
    
    private final ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        
        @Override
        public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
            logger.debug("mOnGroupClickListener click");
            // Group 0 is itself a selectable entry and is reported with an empty parent name. The
            // dialog is dismissed, but the expand or collapse below still runs.
            if(groupPosition == 0){
                final Area area0 = (Area)areaAdapter.getGroup(groupPosition);
                selectionListener.onAction(area0,"");
                dismiss();
            }
            if (parent.isGroupExpanded(groupPosition)) {
                parent.collapseGroup(groupPosition);
            } else {
                parent.expandGroup(groupPosition, false);
            }
            // Returning true consumes the click, so the list's own toggle does not run on top of
            // the manual toggle above, which expands without animation.
            return true;
        }
    };
    
    private final ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(final int groupPosition) {
            logger.debug("mOnGroupExpandListener click");
            //控制仅有一个可扩张组件
            for (int i = 0; i < areaAdapter.getGroupCount(); i++) {
                if (groupPosition != i) {
                    expandableListView.collapseGroup(i);
                }
            }
        }
    };
    
    private void initView() {
        initData();
        findViews();
        setViewContent();
        setWidgetListeners();
    }
    
    private void initData() {
        logger.debug("init Data");
        final FragmentActivity context = getActivity();
        areaRepository = new AreaDatabase(context);
        areaAdapter = new ExpandableItemAdapter(context);
        // The returned list becomes both areas and the adapter's groups.
        areas = areaRepository.findParentAreas("");
        areaAdapter.setGroups(areas);
    }
    
    private void findViews() {
        titleView = (TextView) rootView.findViewById(R.id.tvTitle_titleDefault);
        closeButton = (ImageView) rootView.findViewById(R.id.imgClose_titleDefault);      
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.ExLvFmDialogRestaurantSearchArea);
    }
    
    private void setViewContent() {
        // A failure while filling views is logged and printed, and the dialog stays open with
        // whatever was set before the failure.
        try {
            logger.debug("set view");
            titleView.setText(R.string.fragment_dialog_restaurant_search_area_title);
            closeButton.setVisibility(View.VISIBLE);
            expandableListView.setAdapter(areaAdapter);
            // A null indicator removes the default expand arrow from the groups.
            expandableListView.setGroupIndicator(null);
        } catch (final Exception e) {
            logger.error("Fuction setView() Error:" + e.toString());
            e.printStackTrace();
        }
    }
    
    private void setWidgetListeners() {
        logger.debug("set widget listener");
        closeButton.setOnClickListener(closeClickListener);
        expandableListView.setOnGroupExpandListener(groupExpandListener);
        expandableListView.setOnChildClickListener(childClickListener);
        expandableListView.setOnGroupClickListener(groupClickListener);
    }
    
    public void setSelectionListener(final ActionListener callBack) {
        selectionListener = callBack;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The logger is created first because initData and the later steps log through it.
        logger = LoggerProvider.getInstance().getLogger(RestaturantSearchAreaDialogFragment.class);
        rootView = inflater.inflate(R.layout.fragment_restaurant_search_area_dialog, container, false);
        initView();
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                final android.view.WindowManager m = dialogWindow.getWindowManager();
                final android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
                m.getDefaultDisplay().getMetrics(metrics);
                // Sizes the window from the display: a 1080 by 1920 screen gives a 972 by 1536
                // dialog.
                dialogWindow.setLayout((int) (metrics.widthPixels * 0.9), (int) (metrics.heightPixels * 0.8));
                dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Touches outside do not close the dialog; only the close image or a selection
                // dismisses it.
                dialog.setCanceledOnTouchOutside(false);
            }
        }
    }
}
