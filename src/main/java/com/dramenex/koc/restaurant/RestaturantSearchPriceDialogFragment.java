/*
 * Lists every PriceRange returned by PriceRangeDao in a dialog, reports the tapped entry through
 * the ActionListener's onOption, and then closes. onCreateView gets the logger, inflates the
 * shared cuisine-dialog layout and runs initData, findViews, setViewContent and setWidgetListeners
 * in that order, so the adapter is filled before it is attached and the listeners are set last.
 * onResume sizes the window to 90% of the screen width and 80% of its height, makes its background
 * transparent and disables dismissal by an outside touch.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.callback.ActionListener;
import com.dramenex.koc.adapter.SearchItemAdapter;
import com.dramenex.koc.model.PriceRange;
import com.dramenex.koc.utils.dao.PriceRangeDao;
import com.dramenex.lib.log.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

public class RestaturantSearchPriceDialogFragment extends DialogFragment {
    
    /**
     * Also given to the adapter, so a row position from the list indexes this list.
     */
    private List<PriceRange> prices;
    private SearchItemAdapter priceAdapter;
    private View rootView;
    private Logger logger;
    private TextView titleView;
    private ImageView closeButton;
    private ListView listView;
    /**
     * Used without a null check, so setSelectionListener must be called before the user can tap a
     * row.
     */
    private ActionListener selectionListener;
    
    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(final View v) {
            logger.debug("mImgTitleDefaultClose click");
            dismiss();
        };
    };
    
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            logger.debug("mLvFmDialogRestaurantSearchCuisine click");
            // Reports the PriceRange at the tapped position through onOption, then closes the
            // dialog.
            selectionListener.onOption(prices.get(position));
            dismiss();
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
        PriceRangeDao priceRepository = new PriceRangeDao(context);
        // Every price range is loaded at once; the adapter shows them in the order returned.
        prices = priceRepository.findAll();
        priceAdapter = new SearchItemAdapter(context);
        priceAdapter.setItems(prices);
    }
    
    private void findViews() {
        titleView = (TextView) rootView.findViewById(R.id.tvTitle_titleDefault);
        closeButton = (ImageView) rootView.findViewById(R.id.imgClose_titleDefault);
        // Uses the list id from the cuisine layout, which is the layout inflated in onCreateView.
        listView = (ListView) rootView.findViewById(R.id.LvFmDialogRestaurantSearchCuisine);
    }
    
    private void setViewContent() {
        try {
            logger.debug("set view");
            titleView.setText(R.string.fragment_dialog_restaurant_search_price_title);
            closeButton.setVisibility(View.VISIBLE);
            // An exception here is logged and swallowed, leaving the dialog open without some of
            // its content.
            listView.setAdapter(priceAdapter);
        } catch (final Exception e) {
            logger.error("Fuction setView() Error:" + e.toString());
            e.printStackTrace();
        }
    }
    
    private void setWidgetListeners() {
        logger.debug("set widget listener");
        closeButton.setOnClickListener(closeClickListener);
        listView.setOnItemClickListener(itemClickListener);
    }
    
    public void setSelectionListener(final ActionListener callBack) {
        selectionListener = callBack;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The logger is keyed to RestaturantSearchCuisineDialogFragment, so this dialog's messages
        // appear under that class name.
        logger = LoggerProvider.getInstance().getLogger(RestaturantSearchCuisineDialogFragment.class);
        rootView = inflater.inflate(R.layout.fragment_restaurant_search_cuisine_dialog, container, false);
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
                // For example, a 1080 by 2160 display yields a 972 by 1728 window.
                dialogWindow.setLayout((int) (metrics.widthPixels * 0.9), (int) (metrics.heightPixels * 0.8));
                dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Outside touches are ignored, so the close image or a selection is the only way
                // out.
                dialog.setCanceledOnTouchOutside(false);
            }
        }
    }
}
