package com.a9.cloudsearch.sdf.util;

import java.io.InputStream;

/**
 * One source of SDF data: its name, the stream of its content and the size of that content.
 */
public class CSDataSource {
    private final String source;
    private final InputStream dataStream;
    private final long dataSize;

    /**
     * @param sourceIn The file path or S3 URI the data comes from.
     * @param dataStreamIn The content, or null if the source could not be opened.
     * @param dataSizeIn The size of the content in bytes, 0 if it could not be opened.
     */
    public CSDataSource(final String sourceIn, final InputStream dataStreamIn, final long dataSizeIn) {
        this.source = sourceIn;
        this.dataStream = dataStreamIn;
        this.dataSize = dataSizeIn;
    }

    /**
     * @return The file path or S3 URI the data comes from.
     */
    public final String getSource() {
        return source;
    }

    /**
     * @return The content, or null if the source could not be opened.
     */
    public final InputStream getDataStream() {
        return dataStream;
    }

    /**
     * @return The size of the content in bytes.
     */
    public final long getDataSize() {
        return dataSize;
    }
}
