package com.weltero.niska2019;

/**
 * Sends each status change of the service's cache out as STATUS_CHANGE and on to the listener a
 * bound caller set.
 */
public class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String from_uri, CacheStatus status) {
        // STATUS_CHANGE is broadcast first, then the bound listener is called. service.listener is
        // read on each change, so a listener set later still gets the changes that follow.
        service.broadcastStatusChange(from_uri, status);
        if (service.listener != null) service.listener.onStatusChange(from_uri, status);
    }

}
