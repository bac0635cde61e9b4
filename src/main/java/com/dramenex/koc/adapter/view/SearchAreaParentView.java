/*
 * Shows a parent area row in the search dialog, with the area name and an up or down arrow.
 * setIsExpanding only records the state, and bindData uses it for the arrow, so it must be called
 * before setData. setIsFirstItem clears the arrow at once, and a later setData puts an arrow back.
 */
package com.dramenex.koc.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.model.Area;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class SearchAreaParentView extends RelativeLayout {

	private final Logger logger = LoggerProvider.getInstance().getLogger(SearchAreaParentView.class);

	private final Context context;
	private final View root;

	private Area area;
	private ImageView arrowIcon;
	private TextView nameText;

	private boolean expanding;
	private boolean firstItem;

	public SearchAreaParentView(Context context) {
		super(context);
		this.context = context;
		root = LayoutInflater.from(this.context).inflate(R.layout.item_dialog_restaurant_search_area_parent, this);
		initViews();
	}

	private void initViews() {

		nameText = (TextView) root.findViewById(R.id.TvFmRestaurantSearchItemParentAreaName);
		arrowIcon = (ImageView) root.findViewById(R.id.ImgFmRestaurantSearchItemParentAreaArrow);
	}

	private void bindData() {
		logger.debug("Set RestaturantDialogSearchAreaParentItemView Item View");
		try {

			nameText.setText(area.getAreaName());
			// Shows the up arrow when expanded and the down arrow otherwise; one of them is set on
			// every bind.
			if (expanding) {
				arrowIcon.setImageResource(R.drawable.up_arrow2x);
			} else {
				arrowIcon.setImageResource(R.drawable.down_arrow2x);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Function setView() Error:" + e.toString());
		}
	}

	private void clearView() {
		try {

			// Only the name is reset, and the arrow keeps its image.
			nameText.setText("");

		} catch (Exception e) {
			logger.error("Function clear() Error:" + e.toString());
		}

	}

	public void clear() {
		clearView();
	}

	public Area getData() {
		return area;
	}

	public void setData(Area data) {
		this.area = data;
		bindData();
	}

	public void setIsExpanding(boolean isExpanding) {
		this.expanding = isExpanding;
	}

	public void setIsFirstItem(boolean isFirst) {
		this.firstItem = isFirst;
		if (isFirst) {
			// The arrow stays empty only until the next setData, which always sets an arrow image
			// again.
			arrowIcon.setImageBitmap(null);
		}
	}

}
