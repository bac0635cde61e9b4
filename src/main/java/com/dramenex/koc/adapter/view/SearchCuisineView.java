/*
 * Shows one cuisine name as a row in the restaurant search dialog. setData stores the cuisine and
 * writes its name, and clear empties the text. A null cuisine is caught and logged, and the old
 * text stays.
 */
package com.dramenex.koc.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.model.Cuisine;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class SearchCuisineView extends RelativeLayout {

	private final Logger logger = LoggerProvider.getInstance().getLogger(SearchCuisineView.class);

	private final Context context;
	private final View root;
	/**
	 * getData returns the cuisine last passed to setData, even after clear.
	 */
	private Cuisine cuisine;
	private TextView cuisineText;

	public SearchCuisineView(Context context) {
		super(context);
		this.context = context;
		root = LayoutInflater.from(this.context).inflate(R.layout.item_dialog_restaurant_search_cuisine, this);
		initViews();
	}

	private void initViews() {

		cuisineText = (TextView) root.findViewById(R.id.TvFmDialogRestaurantSearchCuisine);

	}

	private void bindData() {
		logger.debug("Set SearchCondition Item View");
		try {

			cuisineText.setText(cuisine.getCuisineName());

		} catch (Exception e) {
			logger.error("Function setView() Error:" + e.toString());
		}
	}

	private void clearView() {
		try {

			cuisineText.setText("");

		} catch (Exception e) {
			logger.error("Function clear() Error:" + e.toString());
		}

	}

	public void clear() {
		clearView();
	}

	public Cuisine getData() {
		return cuisine;
	}

	public void setData(Cuisine data) {
		this.cuisine = data;
		bindData();
	}

}
