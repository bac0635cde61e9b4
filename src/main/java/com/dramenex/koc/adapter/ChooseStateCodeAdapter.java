/*
 * Feeds a list of state code strings into an Android list widget, one SearchConditionItemView per
 * row. The list is supplied after construction through setStateCodes, and until then the adapter
 * reports zero rows, so getView is only reached for positions the list holds. getView reuses a
 * recycled row only when it already shows the same code, otherwise it builds a fresh view, and it
 * falls back to a blank row when anything throws.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import org.slf4j.Logger;

import com.dramenex.koc.adapter.view.SearchConditionItemView;
import com.dramenex.lib.log.LoggerProvider;

public class ChooseStateCodeAdapter extends BaseAdapter {
    private final Logger logger = LoggerProvider
            .getInstance().getLogger(RestaurantAdapter.class);

    /**
     * Null until setStateCodes is called; getCount and getItem treat null as an empty list.
     */
    private List<String> stateCodes;
    private final Context context;

    public ChooseStateCodeAdapter(final Context context) {
        this.context = context;
    }

    public void setStateCodes(final List<String> stateCodes) {
        this.stateCodes = stateCodes;
    }

    @Override
    public int getCount() {
        return stateCodes != null ? stateCodes.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return stateCodes != null ? stateCodes.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        logger.debug("ChooseStateCodeItemView Get View");
        // Stays null until a view is chosen, so the catch block can tell whether a fallback view
        // is still needed.
        SearchConditionItemView result = null;

        try {
            // Initialize the element
            final String stateCodeItem = stateCodes.get(position);
            if (convertView != null) {
                logger.debug("convertView != null");
                // The cast assumes the widget hands back only views this adapter created; any
                // other type throws ClassCastException, which the catch turns into a blank row.
                final SearchConditionItemView itemView = (SearchConditionItemView) convertView;
                // Example: the recycled row shows "CA" and this position holds "NY", so the old
                // view is reset and a new view bound to "NY" is returned instead.
                if (!stateCodeItem.equals(itemView.getData())) {
                    // The different Title, reset
                    itemView.reset();
                    result = new SearchConditionItemView(context);
                    result.setData(stateCodeItem);
                } else {
                    // The same Title, bind
                    itemView.setData(stateCodeItem);
                    result = itemView;
                }
            } else {
                logger.debug("convertView == null");
                result = new SearchConditionItemView(context);
                result.setData(stateCodeItem);
            }
        } catch (final Exception e) {
            logger.error("Function getView() Error:" + e.toString());
            // A non-null result means a view was built before the failure and is returned as is;
            // otherwise an empty SearchConditionItemView is returned so the list never receives
            // null.
            if (result == null) {
                result = new SearchConditionItemView(context);
            }
        }

        return result;
    }

}
