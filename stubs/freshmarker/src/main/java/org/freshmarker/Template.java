package org.freshmarker;

/**
 * Stand-in for FreshMarker: a parsed template.
 */
public class Template {

    private final Fragment rootFragment;

    Template(Fragment rootFragment) {
        this.rootFragment = rootFragment;
    }

    public Fragment getRootFragment() {
        return rootFragment;
    }
}
