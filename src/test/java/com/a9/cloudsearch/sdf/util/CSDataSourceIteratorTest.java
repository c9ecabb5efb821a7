/*
 * Walks a CSDataSourceIterator over four sources in order: an existing file, a missing file, an S3
 * object and a missing S3 key. The S3 sources are served by an in-memory fake client. Each
 * existing source should give its name, byte size and content. Each missing one should give a null
 * stream and a size of 0, and the iterator should then be exhausted.
 */
package com.a9.cloudsearch.sdf.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.amazonaws.services.s3.AbstractAmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSDataSourceIteratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Serves objects from memory and refuses unknown keys as S3 does. */
    private static class InMemoryS3 extends AbstractAmazonS3 {
        /**
         * Content is keyed by "bucket/key", the same form the test uses when storing it.
         */
        private final Map<String, byte[]> objects = new HashMap<String, byte[]>();

        private byte[] find(String bucket, String key) {
            byte[] content = objects.get(bucket + "/" + key);
            // Unknown keys throw an AmazonS3Exception with status 404. This is a subclass of
            // AmazonServiceException, which S3Helper.createS3DataStream catches and turns into a
            // null stream.
            if (content == null) {
                AmazonS3Exception e = new AmazonS3Exception("The specified key does not exist.");
                e.setStatusCode(404);
                throw e;
            }
            return content;
        }

        @Override
        public S3Object getObject(String bucket, String key) {
            S3Object object = new S3Object();
            object.setObjectContent(new ByteArrayInputStream(find(bucket, key)));
            return object;
        }

        @Override
        public ObjectMetadata getObjectMetadata(String bucket, String key) {
            ObjectMetadata metadata = new ObjectMetadata();
            // The content length is the byte count of the stored object, 2 for "[]".
            metadata.setContentLength(find(bucket, key).length);
            return metadata;
        }
    }

    @Test
    public void readsFilesAndS3Objects() throws Exception {
        byte[] fileContent = "<batch></batch>".getBytes(StandardCharsets.UTF_8);
        File file = tmp.newFile("batch.xml");
        Files.write(file.toPath(), fileContent);
        byte[] s3Content = "[]".getBytes(StandardCharsets.UTF_8);
        InMemoryS3 s3 = new InMemoryS3();
        s3.objects.put("bucket/dir/batch.json", s3Content);

        // The order matters, because each next() call below expects the source at the matching
        // position.
        String[] sources = {file.getPath(), file.getPath() + ".missing", "s3://bucket/dir/batch.json",
            "s3://bucket/missing.json"};
        CSDataSourceIterator it = new CSDataSourceIterator(sources, s3);
        CSDataSource fromFile = it.next();
        // A file's size is its byte length, 15 for "<batch></batch>".
        assertEquals(fileContent.length, fromFile.getDataSize());
        assertArrayEquals(fileContent, fromFile.getDataStream().readAllBytes());
        CSDataSource missingFile = it.next();
        assertNull(missingFile.getDataStream());
        assertEquals(0, missingFile.getDataSize());
        CSDataSource fromS3 = it.next();
        assertEquals(sources[2], fromS3.getSource());
        assertEquals(s3Content.length, fromS3.getDataSize());
        assertArrayEquals(s3Content, fromS3.getDataStream().readAllBytes());
        // A missing key behaves like a missing file: null stream and size 0.
        CSDataSource missingKey = it.next();
        assertNull(missingKey.getDataStream());
        assertEquals(0, missingKey.getDataSize());
        // Four sources give exactly four results.
        assertFalse(it.hasNext());
    }
}
