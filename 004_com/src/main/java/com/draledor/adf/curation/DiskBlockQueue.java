/*
 * Hands byte arrays between threads through files: each add appends one Chronicle document, and
 * one forward tailer reads them back in write order. poll and take consume entries, while peek
 * rewinds the tailer so the same entry is read again. Writes never wait or fail for capacity. take
 * and the timed poll wait by re-reading at intervals of up to 500 ms. close removes the backing
 * directory, so nothing written survives once the instance is closed.
 */
package com.draledor.adf.curation;

import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.Util;

import java.io.Closeable;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.TailerDirection;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.ValueIn;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

/**
 * BlockingQueue of byte arrays persisted in a Chronicle queue under the work directory. Only
 * add/offer/put, poll/take, peek/element and size touch the queue; the other methods return fixed
 * values.
 */
public class DiskBlockQueue implements BlockingQueue<byte[]>,Closeable {

    /**
     * Also names the directory under the work path that close deletes.
     */
    private String queueName;
    /**
     * One appender and one tailer are shared by every caller, so the whole queue has a single read
     * position.
     */
    private SingleChronicleQueue queue;
    private ExcerptAppender appender;
    private ExcerptTailer tailer;
    private long timeout;

    public DiskBlockQueue(String queueName) {
        this(queueName,500);
    }

    public DiskBlockQueue(String queueName,long timeout) {
        this.timeout = timeout;
        this.queueName = queueName;
        String work = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.GS_WORK);
        File persistFile = WorkPathHelper.verifyPath(work,queueName,true);
        this.queue = SingleChronicleQueueBuilder.binary(persistFile).build();
        this.appender = queue.acquireAppender();
        // Starting at the beginning means any entries already in the directory are handed out
        // before new ones.
        this.tailer = queue.createTailer().direction(TailerDirection.FORWARD).toStart();
    }

    @Override
    public boolean add(byte[] o) {
        byte[] bytes = o;
        // Each array becomes one document; closing the document in try-with-resources completes
        // the write so the tailer can see it.
        try (DocumentContext doc = this.appender.writingDocument();){
            doc.wire().getValueOut().bytes(bytes);
        }
        // There is no capacity bound, so success is always reported; offer and put rely on that.
        return true;
    }

    @Override
    public boolean offer(@NotNull byte[] o) {
        return this.add(o);
    }

    @Override
    public byte[] remove() {
        //Not support;
        return null;
    }

    @Override
    public byte[] poll() {
        byte[] bytes = null;
        // Reading advances the tailer past the document, consuming it; with nothing unread, null
        // comes back at once.
        try(DocumentContext doc = tailer.readingDocument();){
            if (doc.isPresent()) {
                ValueIn in = doc.wire().getValueIn();
                bytes = in.bytes();
            }
        }
        return bytes;
    }

    @Override
    public byte[] element() {
        return peek();
    }

    @Override
    public byte[] peek() {
        byte[] bytes = null;
        long index = -1;
        // The index of the entry just read is kept so the tailer can be rewound to it.
        try(DocumentContext doc = tailer.readingDocument();){
            if (doc.isPresent()) {
                index = doc.index();
                ValueIn in = doc.wire().getValueIn();
                bytes = in.bytes();
            }
        }
        // Move the tailer back so the head entry is read again by the next poll/take.
        if (bytes != null) {
            tailer.moveToIndex(index);
        }
        return bytes;
    }

    @Override
    public void put(byte[] o) throws InterruptedException {
        this.add(o);
    }

    @Override
    public boolean offer(byte[] o, long timeout, @NotNull TimeUnit unit) throws InterruptedException {
        return this.add(o);
    }

    @Override
    public byte[] take() throws InterruptedException {
        byte[] bytes = null;
        boolean takedFlag = false;

        // Loops until a document is present, sleeping 500 ms after each empty read, so take
        // returns only with an entry.
        do {
            try (DocumentContext doc = tailer.readingDocument();) {
                if (doc.isPresent()) {
                    System.currentTimeMillis();
                    ValueIn in = doc.wire().getValueIn();
                    bytes = in.bytes();
                    takedFlag = true;
                } else {
                    Util.sleep(500);
                }
            }
        } while (!takedFlag);
        return bytes;

    }

    @Override
    public byte[] poll(long timeout, @NotNull TimeUnit unit) throws InterruptedException {
        // With a timeout of 2 s the deadline is 2 s away; each empty poll sleeps at most 500 ms,
        // and the last sleep is cut to the time left, so null returns at about the deadline. An
        // interrupt during the sleep throws InterruptedException.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        byte[] bytes = this.poll();
        while (bytes == null) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                break;
            }
            TimeUnit.NANOSECONDS.sleep(Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(500)));
            bytes = this.poll();
        }
        return bytes;
    }

    @Override
    public int remainingCapacity() {
        //Not support;
        return 0;
    }

    @Override
    public boolean remove(Object o) {
        //Not support;
        return false;
    }

    @Override
    public boolean addAll(@NotNull Collection c) {
        //Not support;
        return false;
    }

    @Override
    public void clear() {
        //Not support;
    }

    @Override
    public boolean retainAll(@NotNull Collection c) {
        //Not support;
        return false;
    }

    @Override
    public boolean removeAll(@NotNull Collection c) {
        //Not support;
        return false;
    }

    @Override
    public boolean containsAll(@NotNull Collection c) {
        //Not support;
        return false;
    }

    @Override
    public int size() {
        try{
            // Reports the appender's last index narrowed to int, not a count of unread entries, so
            // it does not drop as entries are polled. When the appender has no index to report,
            // the IllegalStateException becomes 0.
            return (int)appender.lastIndexAppended();
        }catch (IllegalStateException ex){
            LogUtil.getCoreLog().debug("DiskQueue appender index is not available.");
            return 0;
        }
    }

    @Override
    public boolean isEmpty() {
        //Not support;
        return false;
    }

    @Override
    public boolean contains(Object o) {
        //Not support;
        return false;
    }

    @NotNull
    @Override
    public Iterator iterator() {
        return null;
    }

    @NotNull
    @Override
    public Object[] toArray() {
        return new Object[0];
    }

    @NotNull
    @Override
    public Object[] toArray(@NotNull Object[] a) {
        return new Object[0];
    }

    @Override
    public int drainTo(@NotNull Collection c) {
        //Not support;
        return 0;
    }

    @Override
    public int drainTo(@NotNull Collection c, int maxElements) {
        //Not support;
        return 0;
    }

    @Override
    public void close(){
        // The queue is closed before its files are removed, and the instance cannot be used
        // afterwards. deleteQuietly swallows deletion failures and anything else is logged, so
        // close does not throw for them.
        this.queue.close();
        String work = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.GS_WORK);
        try{
            File dir = new File(work,queueName);
            if(dir.exists()){
                FileUtils.deleteQuietly(dir);
            }
        }catch (Exception e){
            LogUtil.getCoreLog().warn("clear up DiskBlockQueue files has error, file dir:{}", work + "/" + queueName, e);
        }
    }

    public String getQueueName(){
        return this.queueName;
    }

}
