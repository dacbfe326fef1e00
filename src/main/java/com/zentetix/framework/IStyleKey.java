package com.zentetix.framework;

/**
 * A widget styled from one entry of the app's style settings (StyleJSONParser.getStyleMap), whose
 * key the widget names itself. Marker.
 */
public interface IStyleKey {
}
