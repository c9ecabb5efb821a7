package com.a9.cloudsearch.service.util;

/**
 * The CloudSearch API versions whose SDF rules and index field models this library supports.
 */
public enum ApiVersion {
    V2011, V2013
}
