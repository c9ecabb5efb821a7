package com.a9.cloudsearch.sdf.util;

import com.a9.cloudsearch.service.util.S3Helper;
import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An iterator over a series of InputStreams.
 * This is intended for use in reading files one at a time from a set of file pointers or S3 resources.
 */
public class CSDataSourceIterator 
implements Iterator<CSDataSource> {
    private final List<String> sourcesList;
    private final Iterator<String> sourceIterator;
    private final AmazonS3 s3Client;
    
    /**
     * Constructs a new iterator.
     * @param sources
     * 		The array of source URIs or file paths.
     * @param s3ClientIn
     * 		The S3 client to use when reading data that resides in S3.
     */
    public CSDataSourceIterator(final String[] sources, final AmazonS3 s3ClientIn) {
        // A null array is rejected here, but a null S3 client is accepted and only used when an S3
        // source is read.
        if (null == sources) {
            throw new IllegalArgumentException("Null source list passed to CSDataSourceIterator constructor");
        }
        // Arrays.asList returns a fixed-size view backed by the caller's array, so later writes to
        // that array show up in the iteration.
        sourcesList = Arrays.asList(sources);
        sourceIterator = sourcesList.iterator();
        s3Client = s3ClientIn;
    }
    
    /**
     * Determines if a next element exists in the iteration.
     * 
     * @return
     * 		True if a next element exists; false otherwise.
     */
    public final boolean hasNext() {
        return sourceIterator.hasNext();
    }
    
    /**
     * Gets the next element in the iteration.
     * 
     * @return
     * 		The next CSDataSource in the iteration.  Its stream is null and its size 0
     * 		if the source could not be opened.
     */
    public final CSDataSource next() {
        // Throws NoSuchElementException once the sources are exhausted, as the Iterator contract
        // requires.
        String source = sourceIterator.next();
        try {
            // Only strings accepted as S3 URIs are read from S3; every other string is treated as
            // a local file path.
            if (S3Helper.isValidS3Uri(source)) {
                InputStream dataStream = S3Helper.createS3DataStream(
                    s3Client,
                    S3Helper.getBucketName(source),
                    S3Helper.getKeyName(source)
                );
                // The object size is fetched only when the stream opened, so a failed open reports
                // size 0 without a second S3 call.
                return new CSDataSource(
                    source,
                    dataStream,
                    (dataStream == null) ?
                        0 :
                        S3Helper.getDataSize(
                            s3Client,
                            S3Helper.getBucketName(source),
                            S3Helper.getKeyName(source)
                        )
                );
            } else {
                File f = new File(source);
                // Missing paths and directories yield a null stream and size 0 instead of an
                // exception.
                if (!f.isFile()) {
                    return new CSDataSource(source, null, 0);
                }
                // The returned stream is open, and the caller must close it.
                return new CSDataSource(source, new FileInputStream(f), f.length());
            }
        } catch (IOException ioEx) {
            // Any IOException, including FileNotFoundException for an unreadable file, becomes a
            // null stream with size 0. Runtime exceptions still propagate.
            return(new CSDataSource(source, null, 0));
        }
    }
    
    /**
     * Removes the current element from the iteration.
     * This operation is not supported by this iterator.
     */
    public final void remove() {
        // This delegates to the iterator of the fixed-size list, which always throws
        // UnsupportedOperationException.
        sourceIterator.remove();
    }
}
