package com.a9.cloudsearch.service.util;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Reads SDF data stored in S3, named by URIs of the form s3://bucket/key.
 */
public final class S3Helper {
    private static final Logger LOG = Logger.getLogger(S3Helper.class);
    private static final Pattern S3_URI = Pattern.compile("s3://([^/]+)/(.+)");

    private S3Helper() {

    }

    private static Matcher matchS3Uri(final String uri) {
        Matcher m = S3_URI.matcher(uri);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not an S3 URI: " + uri);
        }
        return m;
    }

    /**
     * @param uri A file path or an S3 URI.
     * @return True if the text is an S3 URI with both a bucket and a key.
     */
    public static boolean isValidS3Uri(final String uri) {
        return S3_URI.matcher(uri).matches();
    }

    /**
     * @param uri An S3 URI, such as s3://bucket/dir/key.json.
     * @return The bucket, such as "bucket".
     */
    public static String getBucketName(final String uri) {
        return matchS3Uri(uri).group(1);
    }

    /**
     * @param uri An S3 URI, such as s3://bucket/dir/key.json.
     * @return The key, such as "dir/key.json".
     */
    public static String getKeyName(final String uri) {
        return matchS3Uri(uri).group(2);
    }

    /**
     * @return The content of the object, or null if the object cannot be opened.
     */
    public static InputStream createS3DataStream(final AmazonS3 s3Client, final String bucket, final String key) {
        try {
            return s3Client.getObject(bucket, key).getObjectContent();
        } catch (AmazonServiceException e) {
            LOG.warn("Cannot open s3://" + bucket + "/" + key, e);
            return null;
        }
    }

    /**
     * @return The content length of the object in bytes.
     */
    public static long getDataSize(final AmazonS3 s3Client, final String bucket, final String key) {
        return s3Client.getObjectMetadata(bucket, key).getContentLength();
    }
}
