/*
 * Shows search conditions as removable items inside a container, with the HeadItemDefault item
 * visible only when no items remain. searchConditions records one key per addCondition call, and
 * itemCount advances on every call. Because of this, each item's tag is the index of its key even
 * when some calls added no view. Deleting an item removes its view and blanks its key to ""
 * instead of removing it, which keeps the other indices valid. The delete handler then updates the
 * default item and calls the listener, which must be set before any delete click.
 */
package com.dramenex.koc.restaurant.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;

import java.util.ArrayList;
import java.util.List;

public class SearchConditionView extends LinearLayout{

    private final Context context;

    /**
     * The index the next addCondition call will use. It counts calls, not visible items.
     */
    private int itemCount = 0;

    /**
     * Created on the first addCondition, so getSearchConditions returns null until then.
     */
    private List<String> searchConditions;

    private LinearLayout conditionContainer;

    private OnDeleteHeadItemListener deleteListener;

    /**
     * The delete button's tag is its item's root view, and the root's tag is the key's index. For
     * example, calls ("a","A"), ("b",""), ("c","C") give the list [a, b, c] and items tagged 0 and
     * 2. Deleting the item tagged 2 turns the list into [a, b, ""].
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View parent = (View) view.getTag();
            conditionContainer.removeView(parent);
            View res = conditionContainer.findViewById(R.id.HeadItemDefault);
            // A single remaining child means only the default item is left, so it is shown again.
            if (conditionContainer.getChildCount() == 1) {
                res.setVisibility(VISIBLE);
            } else {
                res.setVisibility(GONE);
            }
            int index = (int) parent.getTag();
            searchConditions.set(index, "");
            // There is no null check, so setDeleteHeadItemClickListener must have been called
            // before a delete click.
            deleteListener.onDeleteHeadItem();
        }
    };

    public SearchConditionView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.headview_search_condition, this);
        bindViews();
    }

    private void bindViews() {
        conditionContainer = (LinearLayout) findViewById(R.id.HeadViewLayout);
    }

    public void addCondition(String key, String content) {
        if (searchConditions == null) {
            searchConditions = new ArrayList<>();
        }
        // An empty content adds no view but still takes an index and records its key below.
        if (!TextUtils.isEmpty(content)) {
            View root = LayoutInflater.from(this.context).inflate(R.layout.item_search_condition, null);
            TextView title = (TextView) root.findViewById(R.id.HeadItemText);
            ImageButton delBtn = (ImageButton) root.findViewById(R.id.HeadItemButton);
            delBtn.setOnClickListener(deleteClickListener);
            delBtn.setTag(root);
            root.setTag(itemCount);
            title.setText(content);
            conditionContainer.addView(root);
            // Child 0 is hidden once any item is added; the delete handler treats the
            // HeadItemDefault view as that default item.
            View res = conditionContainer.getChildAt(0);
            res.setVisibility(GONE);
        }
        itemCount++;
        // A null key is stored as "", the same value a deleted item leaves behind.
        searchConditions.add(key == null ? "" : key);
    }

    public List<String> getSearchConditions() {
        // Returns the field itself, so callers see later additions and blanked entries.
        return searchConditions;
    }

    public interface OnDeleteHeadItemListener {
        void onDeleteHeadItem();
    }

    public void setDeleteHeadItemClickListener(OnDeleteHeadItemListener listener){
        deleteListener = listener;
    }
}
