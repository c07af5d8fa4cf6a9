package com.evvivo.rendering;

import com.evvivo.common.rendering.RenderExtension;

/**
 * The host renders itself and calls the SDK's RenderExtension from its own GL surface.
 */
public interface ExternalRendering {
    void onRenderExtensionCreated(RenderExtension renderExtension);
}
