/*
 * Shows one search-condition string in a single text line of an inflated row. setData stores the
 * string and renders it, and reset blanks the text.
 */
package com.dramenex.koc.adapter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.lib.log.LoggerProvider;

import org.slf4j.Logger;

public class SearchConditionItemView extends LinearLayout {
    private final Logger logger = LoggerProvider.getInstance().getLogger(RestaurantItemView.class);
    private String data;
    private final View contentView;
    private TextView valueText;

    public SearchConditionItemView(Context context) {
        super(context);
        Context activity = context;
        // Inflated with this view as the parent, so the returned contentView is this view itself
        // and lookups go through it.
        contentView = LayoutInflater.from(activity).inflate(R.layout.item_choose_state_code, this);
        initViews();
    }

    private void initViews() {
        valueText = (TextView) contentView.findViewById(R.id.TvItemChoooseCode);
    }

    private void renderText() {
        logger.debug("Set SearchCondition Item View");
        try {
            // Errors are logged rather than thrown, so a failed render leaves the previous text on
            // screen.
            valueText.setText(data);
        } catch (Exception e) {
            logger.error("Function setView() Error:"+e.toString());
        }
    }

    private void clearText() {
        try{
            valueText.setText("");
        }catch (Exception e){
            logger.error("Function clear() Error:"+e.toString());
        }
    }

    /**
     * Only the displayed text is cleared; getData still returns the last value set.
     */
    public void reset(){
        clearText();
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
        renderText();
    }

}
