/*
 * Base LinearLayout of feed cells and rows. It fills its injected VerticalUiController lazily in
 * initialize, keeps the feed line and analytics event it is bound to, and offers logViewTypes,
 * which describes a view tree as a string for the log.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.models.AnalyticsEvent;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Base of the feed's cells and of the row views holding them.
 */
public class VerticalItemView extends LinearLayout {

    @Inject
    protected VerticalUiController controller;

    protected VerticalUiLine data;
    protected AnalyticsEvent analyticsEvent;

    public VerticalItemView(Context context) {
        super(context);
    }

    public VerticalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize() {
        // The constructors do not inject, so initialize must run before controller is used. The
        // null check keeps a repeated call from injecting twice.
        if (controller == null) {
            RoboGuice.injectMembers(getContext(), this);
        }
    }

    public void clearBlockData() {
        // Unbinds the view from its line and analytics event.
        data = null;
        analyticsEvent = null;
    }

    public VerticalUiLine getData() {
        return data;
    }

    public void setData(VerticalUiLine data) {
        this.data = data;
    }

    public void setAnalyticsEvent(AnalyticsEvent analyticsEvent) {
        this.analyticsEvent = analyticsEvent;
    }

    /**
     * The class names of a row view and of the cells in it, for the log.
     */
    public static String logViewTypes(View view) {
        if (view == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(view.getClass().getSimpleName());
        // Recurses only into views whose class is exactly VerticalItemView or LinearLayout.
        // Subclasses, such as cells, print just their name. For example, a row holding an ad cell
        // prints "VerticalItemView[VerticalViewAdCell]".
        if (view.getClass() == VerticalItemView.class || view.getClass() == LinearLayout.class) {
            ViewGroup group = (ViewGroup) view;
            sb.append('[');
            for (int i = 0; i < group.getChildCount(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(logViewTypes(group.getChildAt(i)));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
