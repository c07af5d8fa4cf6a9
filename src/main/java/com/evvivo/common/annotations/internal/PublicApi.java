package com.evvivo.common.annotations.internal;

import java.lang.annotation.Documented;

/**
 * Marks a type or member that belongs to the SDK's public API.
 */
@Documented
public @interface PublicApi {
}
