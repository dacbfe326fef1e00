package com.zentetix.framework;

/**
 * Marks the screens styled from a page style map of the settings (StyleJSONParser.getStyleMap),
 * such as the form screen with "app_registration_page_styles".
 */
public interface IDynamicPageStyles {
}
