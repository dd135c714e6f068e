package com.weltero.niska2019;

import android.os.Binder;

/**
 * Hands the service to a caller bound in the same process.
 */
public class LocalBinder extends Binder {

    private final AudioCacheService service;

    public LocalBinder(AudioCacheService service) {
        this.service = service;
    }

    /**
     * Callers cast onBind's result to this class, which holds only within the service's own
     * process.
     */
    public AudioCacheService getService() {
        return service;
    }

}
