/*
 * Plain ViewPager subclass whose two constructors pass straight to the superclass; the second
 * serves layout inflation.
 */
package com.dramenex.koc.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The banner pager of the detail screens.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
