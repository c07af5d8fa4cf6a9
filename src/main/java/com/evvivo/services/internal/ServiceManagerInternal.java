/*
 * Keeps services by name and fans lifecycle calls out to them. Resume and pause reach only
 * services reporting isRunning, while destroy reaches all of them. Iteration follows HashMap
 * order, which is unspecified.
 */
package com.evvivo.services.internal;

import com.evvivo.common.Lifecycle;
import com.evvivo.common.jni.internal.NativeBinding;

import java.util.HashMap;
import java.util.Map;

public class ServiceManagerInternal {
    private Map<String, Lifecycle> services;

    public ServiceManagerInternal() {
        this.services = new HashMap<String, Lifecycle>();
    }

    public void addService(String serviceName_, Lifecycle service_) {
        // A second service added under the same name replaces the first.
        services.put(serviceName_, service_);
    }

    public Lifecycle getService(String serviceName_) {
        return services.get(serviceName_);
    }

    public boolean initService(String serviceName, Object payload) {
        Lifecycle service = services.get(serviceName);

        if (service != null) {
            return service.init(payload);
        }

        return false;
    }

    public void onResume() {
        for (Lifecycle service : services.values()) {
            if (service.isRunning()) {
                service.onResume();
            }
        }
    }

    public void onPause() {
        for (Lifecycle service : services.values()) {
            if (service.isRunning()) {
                service.onPause();
            }
        }
    }

    public void onDestroy() {
        for (Lifecycle service : services.values()) {
            service.onDestroy();
        }
    }

    public boolean startService(String serviceName) {
        Lifecycle service = services.get(serviceName);

        // Returns false only when an existing, stopped service fails to start. An unknown name or
        // an already running service counts as success.
        if (service != null && !service.isRunning() && !service.start()) {
            return false;
        }

        return true;
    }

    public void stopService(String serviceName) {
        Lifecycle service = services.get(serviceName);

        if (service != null && service.isRunning()) {
            service.stop();
        }
    }

    public long getNativePtrForService(String serviceName) {
        Lifecycle service = services.get(serviceName);

        // Returns 0 for an unknown name or for a service that is not a NativeBinding.
        if (service != null && service instanceof NativeBinding) {
            return ((NativeBinding) service).getNativePtr();
        }

        return 0l;
    }
}
