package fi.selbenix.common.interfaces;

import java.util.Map;

/**
 * An object that can provide a generic key-value "analytics context" of metadata that may or may not be interesting
 * when analyzing events acquired from them. I.e. it doesn't contain any metadata necessary to _identify_ events but
 * any of the metadata that is present may provide more in-depth information if the opportunity presents itself.
 * <p>
 * The keys also share a namespace with other similar producers and consumers. This allows mixing and matching reuse of
 * well known standard keys, groups of concerns and other conveniences such as chaining of context providers thru
 * composition.
 */
public interface AnalyticsContextProvider {
    /**
     * @return Some generic metadata, that while not universally applicable or present, may be in some cases be useful
     * in adding context to any events from the object.
     */
    Map<String, Object> analyticsContext();
}
