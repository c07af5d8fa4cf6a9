package com.evvivo.common.tracking;

/**
 * A target that the native core recognized; the core creates it and hands it to listeners and
 * plugins.
 */
public class RecognizedTarget {
}
