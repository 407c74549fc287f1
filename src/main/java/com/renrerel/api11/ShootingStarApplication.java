/*
 * Keeps the running Application in a static field when the platform constructs it; getInstance
 * returns null before that happens.
 */
package com.renrerel.api11;

import android.app.Application;
import android.content.Context;

public class ShootingStarApplication extends Application{

	private static ShootingStarApplication instance;

    public ShootingStarApplication() {
        instance = this;
    }

    public static Context getInstance() {
        return instance;
    }

}
