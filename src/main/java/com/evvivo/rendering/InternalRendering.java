package com.evvivo.rendering;

import com.evvivo.common.rendering.RenderExtension;

/**
 * The SDK renders into its own view; the host may add its drawing through a RenderExtension.
 */
public interface InternalRendering {
    /**
     * @return the extension that is called after the SDK's own rendering, or null for none.
     */
    RenderExtension provideRenderExtension();
}
