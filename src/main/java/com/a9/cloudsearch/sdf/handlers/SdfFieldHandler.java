package com.a9.cloudsearch.sdf.handlers;

/**
 * Receives each field value that a parser reads from an SDF batch.
 */
public interface SdfFieldHandler {
    /**
     * @param fieldName The name of the field.
     * @param fieldValue One value of the field.
     */
    void add(String fieldName, String fieldValue);
}
