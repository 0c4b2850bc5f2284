/*
 * Application subclass that installs multidex support when the base context attaches.
 */
package com.selvitro.motiondetectionultimate;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class MotionApplication extends MultiDexApplication {


	public static Context context;

	@Override
	public final void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}


	@Override
	public final void onCreate() {
		super.onCreate();

		// Publishes the application context statically for code that has no Context of its own.
		context = getApplicationContext();


	}
}
