/*
 * Checks that ServiceManagerInternal forwards lifecycle calls to services registered by name,
 * using a fake Service that logs every call into the test's shared calls list. Start and stop only
 * reach a service in the matching running state, and unknown names are handled without an
 * exception. Registering a second service under a name already in use replaces the first one.
 * Pause and resume reach only running services, while destroy reaches every service.
 */
package com.evvivo.services.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvivo.common.Lifecycle;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ServiceManagerInternalTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * An inner class, so it logs into the enclosing test's calls list; running becomes
     * startSucceeds after start and false after stop.
     */
    private class Service implements Lifecycle {
        final String name;
        boolean running;
        boolean startSucceeds = true;

        Service(String name) {
            this.name = name;
        }

        public boolean init(Object payload) { calls.add(name + " init " + payload); return true; }
        public boolean start() { calls.add(name + " start"); running = startSucceeds; return startSucceeds; }
        public void stop() { calls.add(name + " stop"); running = false; }
        public boolean isRunning() { return running; }
        public void onResume() { calls.add(name + " resume"); }
        public void onPause() { calls.add(name + " pause"); }
        public void onDestroy() { calls.add(name + " destroy"); }
        public String getName() { return name; }
    }

    @Test
    public void startAndStopReachOnlyServicesThatNeedThem() {
        ServiceManagerInternal manager = new ServiceManagerInternal();
        Service camera = new Service("camera");
        Service failing = new Service("failing");
        failing.startSucceeds = false;
        manager.addService("camera", camera);
        manager.addService("failing", failing);

        // An unknown name gives different results: start reports true and init reports false.
        assertTrue(manager.startService("unknown"));
        assertFalse(manager.initService("unknown", "x"));
        assertTrue(manager.initService("camera", "x"));
        assertTrue(manager.startService("camera"));
        // The camera is already running, so the second start is not forwarded; only one "camera
        // start" is logged.
        assertTrue(manager.startService("camera"));
        assertFalse(manager.startService("failing"));
        // The failing service never ran, so its stop is not forwarded, and the second camera stop
        // is dropped because the first one cleared running.
        manager.stopService("failing");
        manager.stopService("camera");
        manager.stopService("camera");
        assertEquals(List.of("camera init x", "camera start", "failing start", "camera stop"), calls);
    }

    @Test
    public void resumeAndPauseReachRunningServicesAndDestroyReachesAll() {
        ServiceManagerInternal manager = new ServiceManagerInternal();
        // "stale" is replaced by the second registration under "sensors" and never appears in
        // calls.
        manager.addService("sensors", new Service("stale"));
        Service sensors = new Service("sensors");
        manager.addService("sensors", sensors);
        manager.addService("camera", new Service("camera"));
        manager.startService("sensors");
        calls.clear();

        manager.onPause();
        manager.onResume();
        manager.onDestroy();
        // Sorted, because the test does not rely on the order in which the manager visits its
        // services.
        calls.sort(null);
        assertEquals(List.of("camera destroy", "sensors destroy", "sensors pause", "sensors resume"), calls);
    }
}
