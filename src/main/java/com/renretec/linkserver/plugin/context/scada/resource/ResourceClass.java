package com.renretec.linkserver.plugin.context.scada.resource;

/**
 * Anchor for the SCADA widget templates: they are loaded relative to this class's package.
 */
public class ResourceClass {
}
