/*
 * Application subclass whose attachBaseContext only hands the base context to the superclass.
 */
package com.s0l.netmon.tools;

import android.app.Application;
import android.content.Context;

public class MyNetMonApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

    }

}
