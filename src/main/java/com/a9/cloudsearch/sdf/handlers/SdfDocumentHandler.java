package com.a9.cloudsearch.sdf.handlers;

import com.a9.cloudsearch.sdf.SdfDocument;

/**
 * Receives each document that a parser reads from an SDF batch.
 */
public interface SdfDocumentHandler {
    /**
     * @param doc The next complete document of the batch.
     */
    void add(SdfDocument doc);
}
