/*
 * Binder that holds an AutoProfileService so a component that binds can reach it.
 */
package com.torrovo.profiles.manager;

import android.os.Binder;

public final class ServiceBinder extends Binder{
    final AutoProfileService service;
    
    public ServiceBinder(AutoProfileService service){
        this.service = service;
    }
}
