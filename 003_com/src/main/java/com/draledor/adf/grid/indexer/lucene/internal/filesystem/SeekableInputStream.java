package com.draledor.adf.grid.indexer.lucene.internal.filesystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can jump to any position, so index files can be read out of order.
 */
public abstract class SeekableInputStream extends InputStream {

    /**
     * random seek to the pos in stream
     *
     * @param pos
     * @throws IOException io exception
     */
    public abstract void seek(long pos) throws IOException;

    /**
     * clone
     *
     * @return cloned seekable inputstream
     */
    @Override
    public abstract SeekableInputStream clone();

}
