/*
 * Shows a dialog listing either state codes or sex options, picked by the "flag_current_pager"
 * argument (0 or 1), and reports the tapped entry through a PairListener before closing.
 * onCreateView sets the logger and context, then initialize fills the adapter, finds the views,
 * binds them and attaches listeners. The same currentPager value steers the list contents, the
 * title and what the item click sends back, while onResume widens the dialog on screen.
 */
package com.dramenex.koc.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dramenex.koc.R;
import com.dramenex.koc.adapter.ChooseStateCodeAdapter;
import com.dramenex.koc.callback.PairListener;
import com.dramenex.koc.utils.FormatUtils;
import com.dramenex.lib.log.LoggerProvider;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class ChooseStateCodeDialogFragment extends DialogFragment {
    private Context context;
    private Logger logger;

    private ListView listView;
    private ChooseStateCodeAdapter adapter;
    private TextView titleView;
    private ImageView closeButton;

    /**
     * Entries shown in the list; item clicks index into it by position, so it must match the
     * adapter's data.
     */
    private List<String> items;

    /**
     * Receiver of the selection; it must be set with setCallback before the user taps an entry,
     * since the click handler calls it unconditionally.
     */
    private PairListener callback;

    //flag
    private int currentPager = 0;

    /**
     * Reads the pager flag and fills items and the adapter from the matching string array; with no
     * arguments the flag stays 0, so state codes are shown.
     */
    private void loadArguments() {
        logger.debug("get Data from argments");
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            currentPager = bundle.getInt("flag_current_pager");
        }

        if (currentPager == 0) {
            items = Arrays.asList(getResources().getStringArray(R.array.state_codes));
        } else if (currentPager == 1) {
            items = Arrays.asList(getResources().getStringArray(R.array.sex));
        }
        adapter = new ChooseStateCodeAdapter(context);
        adapter.setStateCodes(items);
    }

    /**
     * Order matters: the adapter is built before it is bound, and the views are found before
     * listeners are attached to them.
     */
    private void initialize(View view) {
        loadArguments();
        findViews(view);
        bindTitleAndAdapter();
        setListeners();
    }

    private void bindTitleAndAdapter() {
        try {
            logger.debug("set view");
            if (currentPager == 0) {
                titleView.setText(getResources().getString(R.string.choose_state_code));
            } else if (currentPager == 1) {
                titleView.setText(getResources().getString(R.string.choose_sex));
            }
            listView.setAdapter(adapter);
        } catch (Exception ex) {
            logger.error("Fuction setView() Error:" + ex.toString());
            ex.printStackTrace();
        }
    }

    private void findViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tvTitle_titleDefault);
        closeButton = (ImageView) view.findViewById(R.id.imgClose_titleDefault);
        // The close icon in the shared title layout is made visible here because this dialog uses
        // it to close.
        closeButton.setVisibility(View.VISIBLE);
        listView = (ListView) view.findViewById(R.id.LvFmDialogChooseCode);
    }

    private void setListeners() {
        logger.debug("set widget listener");
        try {
            listView.setOnItemClickListener(itemClickListener);
            closeButton.setOnClickListener(cancelClickListener);
        } catch (Exception ex) {
            logger.error("Function setWidgetListener() Error:" + ex.toString());
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (currentPager == 0) {// chon quoc gia
                // For state codes only the phone code extracted by FormatUtils is sent, tagged 0;
                // sex entries go back unchanged, tagged 1.
                String selectCode = FormatUtils.getPhoneCode(items.get(position));
                callback.onPair(selectCode, 0);
            } else if (currentPager == 1) {//chon gioi tinh
                callback.onPair(items.get(position), 1);
            }
            dismiss();
        }
    };

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logger.debug("click cancel btn");
            getDialog().dismiss();
        }
    };

    public void setCallback(PairListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the platform dialog title, because the layout supplies its own title view.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logger and context are assigned before initialize because loadArguments and
        // bindTitleAndAdapter use them.
        logger = LoggerProvider.getInstance().getLogger(ChooseStateCodeDialogFragment.class);
        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_dialog_choose_state_code, container, false);
        initialize(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setCanceledOnTouchOutside(true);
        // change width of dialog
        ViewGroup.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Leaves 10% of the screen width as margin: for 1080 pixels the dialog is 1080 - 108 = 972
        // wide; the cast truncates, so 1085 gives 1085 - 108 = 977.
        layoutParams.width = width - (int) (width * 0.10f);
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
        super.onResume();
    }
}
