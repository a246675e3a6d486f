/*
 * Opens a file as a byte stream that skips any leading UTF-8, UTF-16 or UTF-32 byte order mark, so
 * readers downstream see only content. The class is a static helper with no instances.
 */
package nl.evnofen.exchanger.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Process Byte Order Mark (BOM) while reading documents using BOMInputStream.
 * <p>
 */
public class DocumentReaderInputStream {

    private static final ByteOrderMark[] BOMS = {
            ByteOrderMark.UTF_16BE,
            ByteOrderMark.UTF_16LE,
            ByteOrderMark.UTF_32BE,
            ByteOrderMark.UTF_32LE,
            ByteOrderMark.UTF_8
    };

    private DocumentReaderInputStream() {}

    public static InputStream open(String path) {
        try {
            return new BOMInputStream(new FileInputStream(path), BOMS);
        } catch (FileNotFoundException e) {
            // A missing file is rethrown as an unchecked exception, so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }
}
