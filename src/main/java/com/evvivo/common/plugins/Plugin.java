/*
 * Base for plugins that receive each camera frame and the recognized targets, with empty lifecycle
 * and render hooks that subclasses may override; each plugin carries a fixed identifier and an
 * enabled flag.
 */
package com.evvivo.common.plugins;

import com.evvivo.common.tracking.Frame;
import com.evvivo.common.tracking.RecognizedTarget;

public abstract class Plugin {
    public Plugin(String identifier) {
        this.identifier = identifier;
    }

    private String identifier;
    /**
     * Defaults to false, so a new plugin starts disabled until setEnabled(true) is called.
     */
    private boolean enabled;

    protected void initialize(){
    }

    protected void pause(){
    }

    protected void resume(long pausedTime){
    }

    protected void destroy(){
    }

    protected void startRender(){
    }
    protected void endRender(){
    }

    public abstract void cameraFrameAvailable(Frame cameraFrame);

    public abstract void update(RecognizedTarget[] recognizedTargets);

    public String getIdentifier() {
        return identifier;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
