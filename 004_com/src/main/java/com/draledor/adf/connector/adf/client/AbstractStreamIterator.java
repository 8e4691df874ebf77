package com.draledor.adf.connector.adf.client;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public abstract class AbstractStreamIterator<E> implements Iterator<E> {
    BlockingQueue<byte[]> queue;

    Iterator<E> currentIterator = null;

    /**
     * A chunk that decodes to an empty list is skipped, and further chunks are fetched until one
     * has elements or the stream ends.
     */
    @Override
    public boolean hasNext() {
        try {
            if (currentIterator == null) {
                currentIterator = nextIterator();
            }
            if (currentIterator == null) {
                return false;
            }
            while (!currentIterator.hasNext()) {
                currentIterator = nextIterator();
                if (currentIterator == null) {
                    return false;
                }
            }
            return currentIterator.hasNext();
        } catch (Exception e) {
            // Any failure, including an interrupt during take, is reported to the caller.
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException(e);
        }
    }

    @Override
    public E next() {
        // Call hasNext first, because currentIterator is still null before that.
        return currentIterator.next();
    }

    abstract List<E> decodeBytes(byte[] bytes);


    /**
     * Blocks until a chunk arrives; with no producer and no end marker, it waits forever.
     */
    Iterator<E> nextIterator() throws Exception {
        // an empty chunk marks the end of the stream
        byte[] bytes = queue.take();
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        List<E> lst = decodeBytes(bytes);
        Iterator<E> it = lst.iterator();
        return it;
    }
}
