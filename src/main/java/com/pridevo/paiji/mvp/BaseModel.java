/*
 * Base of every screen's model: holds the application context, never an Activity.
 */
package com.pridevo.paiji.mvp;

import android.content.Context;

public abstract class BaseModel {
    protected final Context appContext;

    protected BaseModel(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }
}
