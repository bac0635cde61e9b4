/*
 * Shows one price range name as a row in the search dialog, using the same layout and text view id
 * as the cuisine row. setData stores the range and writes its name. clear empties the text, but
 * getData still returns the stored range. A null range is caught and logged.
 */
package com.dramenex.koc.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.model.PriceRange;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class SearchPriceView extends RelativeLayout {

	private final Logger logger = LoggerProvider.getInstance().getLogger(SearchPriceView.class);

	private final Context context;
	private final View root;
	private PriceRange price;
	private TextView priceText;

	public SearchPriceView(Context context) {
		super(context);
		this.context = context;
		// Reuses the cuisine row layout, so price rows and cuisine rows look alike.
		root = LayoutInflater.from(this.context).inflate(R.layout.item_dialog_restaurant_search_cuisine, this);
		initViews();
	}

	private void initViews() {

		priceText = (TextView) root.findViewById(R.id.TvFmDialogRestaurantSearchCuisine);

	}

	private void bindData() {
		logger.debug("Set SearchPriceItem View");
		try {

			priceText.setText(price.getPriceRangeName());

		} catch (Exception e) {
			logger.error("Function setView() Error:" + e.toString());
		}
	}

	private void clearView() {
		try {

			priceText.setText("");

		} catch (Exception e) {
			logger.error("Function clear() Error:" + e.toString());
		}

	}

	public void clear() {
		clearView();
	}

	public PriceRange getData() {
		return price;
	}

	public void setData(PriceRange data) {
		this.price = data;
		bindData();
	}

}
