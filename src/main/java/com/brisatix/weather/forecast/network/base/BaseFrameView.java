/*
 * Records the hosting BaseActivity when the constructor's Context is one and calls its
 * onViewAttached hook during construction, before any subclass fields are set.
 */
package com.brisatix.weather.forecast.network.base;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps a reference to the BaseActivity hosting it.
 */
public abstract class BaseFrameView extends FrameLayout implements FrameView {
    private BaseActivity baseActivity;

    protected abstract void setupViews();

    public BaseFrameView(Context context) {
        super(context);
        attachActivity(context);
    }

    private void attachActivity(Context context){
        // A Context that only wraps an activity fails this test, and getBaseActivity then returns
        // null.
        if (context instanceof BaseActivity){
            baseActivity = (BaseActivity) context;
            baseActivity.onViewAttached();
        }
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }
}
