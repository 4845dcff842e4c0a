package org.freshmarker;

import org.freshmarker.core.features.TemplateFeature;

/**
 * Stand-in for FreshMarker: the engine's configuration, which hands out template builders.
 */
public class Configuration {

    public Configuration(TemplateFeature[] features) {
    }

    public TemplateBuilder builder() {
        return new TemplateBuilder();
    }
}
