package org.freshmarker.core.features;

/**
 * Stand-in for FreshMarker: a feature of the template engine; the plugin enables none.
 */
public interface TemplateFeature {
}
