/*
 * Application subclass that, in onCreate, stores itself as a process-wide singleton and creates
 * one RestResourceManager and one ResourcesManager for the static getters to hand out. The getters
 * go through the stored instance, so they work only after onCreate has run. Before that,
 * getInstance returns null.
 */
package com.fenvovex.fhomeradio.common;

import com.fenvovex.fhomeradio.common.managers.ResourcesManager;

import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.resource.RestResourceManager;

public class CommonApplication extends RestApplication {
    private static CommonApplication mInstance;
    private RestResourceManager restResourceManager;
    private ResourcesManager mResourcesManager;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
        restResourceManager = new RestResourceManager();
        mResourcesManager = new ResourcesManager();
    }

    public static CommonApplication getInstance() {
        return mInstance;
    }

    public static RestResourceManager getRestResourceManager() {
        return getInstance().restResourceManager;
    }

    public static ResourcesManager getResourcesManager() {
        return getInstance().mResourcesManager;
    }
}
