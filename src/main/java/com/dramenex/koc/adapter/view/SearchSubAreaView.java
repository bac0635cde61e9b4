/*
 * Shows one sub-area name as a row in the search dialog. setData stores the area and writes its
 * name, and clear empties the text. Unlike the other search rows, it keeps no context field.
 */
package com.dramenex.koc.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.model.Area;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class SearchSubAreaView extends RelativeLayout {

	private final Logger logger = LoggerProvider.getInstance().getLogger(SearchSubAreaView.class);

	private Area subArea;
	private final View root;
	private TextView subAreaText;

	public SearchSubAreaView(Context context) {
		super(context);
		root = LayoutInflater.from(context).inflate(R.layout.item_dialog_restaurant_search_sub_area, this);
		initViews();
	}

	private void initViews() {

		subAreaText = (TextView) root.findViewById(R.id.TvFmDialogRestaurantSearchSubArea);
	}

	private void bindData() {
		logger.debug("Set SearchCondition Item View");
		try {
			// A null area throws here and is only logged, so the row keeps its earlier name.
			subAreaText.setText(subArea.getAreaName());

		} catch (Exception e) {
			logger.error("Function setView() Error:" + e.toString());
		}
	}

	private void clearView() {
		try {

			subAreaText.setText("");

		} catch (Exception e) {
			logger.error("Function clear() Error:" + e.toString());
		}

	}

	public void clear() {
		clearView();
	}

	public Area getData() {
		return subArea;
	}

	public void setData(Area data) {
		this.subArea = data;
		bindData();
	}

}
