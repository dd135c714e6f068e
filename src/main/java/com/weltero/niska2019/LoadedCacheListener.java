package com.weltero.niska2019;

/**
 * The listener of a loaded cache: the same as ServiceCacheListener, for the receiver's service.
 */
public class LoadedCacheListener extends ServiceCacheListener {

    public LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
        // It behaves exactly like ServiceCacheListener, for the receiver's service.
        super(receiver.service);
    }

}
