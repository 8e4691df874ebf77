/*
 * Stores ViewResultItem objects on disk in a Chronicle Queue under the configured work directory,
 * each as one Kryo-serialized byte blob per document. All writes go through one appender, and all
 * reads share one forward tailer, so poll and take each consume the next unread document. peek and
 * size read a document and then move the tailer back to its index, which leaves it unread. close
 * shuts the queue and then deletes the directory named after the queue under the work path, so
 * stored items do not outlive it.
 */
package com.draledor.adf.curation;

import com.draledor.adf.connector.adf.function.SimpleKryoSerializer;
import com.draledor.adf.curation.logic.ViewResultItem;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.Util;

import java.io.Closeable;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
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
 * this class wrap Chronicle Queue functionality
 * support disk based block queue process
 * overall should meet the basic processing compatible to BlockingQueue API
 */
public class ViewResultDiskBlockQueue implements BlockingQueue<ViewResultItem>, Closeable {

    /**
     * Also names the directory that close deletes.
     */
    private String queueName ;

    private SingleChronicleQueue queue;

    private ExcerptAppender appender;

    /**
     * The one read cursor shared by poll, take, peek and size; reading a document moves it
     * forward.
     */
    private ExcerptTailer tailer;

    private long timeout;

    /**
     * @param queueName the queue name
     */
    public ViewResultDiskBlockQueue(String queueName) {
        // Uses 500 as the default timeout.
        this(queueName,500L);
    }

    /**
     * @param queueName the queue name
     * @param timeout the timeout
     */
    public ViewResultDiskBlockQueue(String queueName,long timeout) {

        this.timeout =  timeout;
        this.queueName = queueName;
        String work = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.GS_WORK);
        File persistFile = WorkPathHelper.verifyPath(work, queueName, true);

        // Binary queue whose files live in the directory resolved above.
        queue = SingleChronicleQueueBuilder.binary( persistFile ).build();

        appender = queue.acquireAppender();
        // toStart places the cursor at the first document in the queue, so reads begin with the
        // oldest stored item.
        tailer = queue.createTailer().direction(TailerDirection.FORWARD).toStart();
    }

    @Override
    public boolean add(ViewResultItem o) {
        // The excerpt is completed when the document context closes at the end of the try block.
        try (DocumentContext doc  = appender.writingDocument()) {
            byte[] bytes = SimpleKryoSerializer.toBytes(o);
            doc.wire().getValueOut().bytes(bytes);
        }
        // Always true: nothing in this method bounds how many items can be written.
        return true;
    }

    @Override
    public boolean offer(@NotNull ViewResultItem o) {
        return add(o);
    }

    @Override
    public ViewResultItem remove() {
        return null;
    }

    @Override
    public ViewResultItem poll() {
        ViewResultItem item = null;
        // A present document is consumed when this context closes, moving the tailer past it.
        try (DocumentContext doc = tailer.readingDocument()) {

            // With no unread document, item stays null, so poll returns null on an empty queue.
            if (doc.isPresent()) {
                long begin = System.currentTimeMillis();

                ValueIn in = doc.wire().getValueIn();
                byte[] bytes = in.bytes();

                // Reverses the toBytes call in add.
                item = SimpleKryoSerializer.toObject(bytes, ViewResultItem.class);
            }
        }
        return item;
    }

    @Override
    public ViewResultItem element() {
        ViewResultItem item = peek();
        // A null from peek means no unread document, which element reports as an exception.
        if (item == null) {
            throw new NoSuchElementException();
        }
        return item;
    }

    @Override
    public ViewResultItem peek() {
        ViewResultItem item = null;
        // -1 marks that no document was read, so the tailer is not moved.
        long index = -1L;
        try (DocumentContext doc = tailer.readingDocument()) {
            if (doc.isPresent()) {
                index = doc.index();
                byte[] bytes = doc.wire().getValueIn().bytes();
                item = SimpleKryoSerializer.toObject(bytes, ViewResultItem.class);
            }
        }
        if (index != -1L) {
            // Reading moved the tailer past this document; moving back to its index lets the next
            // poll or take return the same item.
            tailer.moveToIndex(index);
        }
        return item;
    }

    @Override
    public void put(ViewResultItem o) throws InterruptedException {
        // Writes never wait, so put appends at once.
        add(o);
    }

    @Override
    public boolean offer(ViewResultItem o, long timeout, @NotNull TimeUnit unit) throws InterruptedException {
        return add(o);
    }

    @Override
    public ViewResultItem take() throws InterruptedException {
        ViewResultItem item = null;
        boolean takedFlag = false;
        // Repeats until a document is read; while the queue is empty it sleeps 500 between checks
        // instead of spinning.
        do {
            try (DocumentContext doc = tailer.readingDocument()) {

                if (doc.isPresent()) {
                    long begin = System.currentTimeMillis();

                    ValueIn in = doc.wire().getValueIn();
                    byte[] bytes = in.bytes();

                    item = SimpleKryoSerializer.toObject(bytes, ViewResultItem.class);
                    takedFlag = true;
                } else {
                    Util.sleep(500L);
                }
            }
        } while(takedFlag == false);
        return item;
    }

    @Override
    public ViewResultItem poll(long timeout, @NotNull TimeUnit unit) throws InterruptedException {
        // Does not wait: returns at once, or null if the queue is empty.
        return poll();
    }

    @Override
    public int remainingCapacity() {
        return 0;
    }

    @Override
    public boolean remove(Object o) {
        return false;
    }

    @Override
    public boolean addAll(@NotNull Collection<? extends ViewResultItem> c) {
        return false;
    }

    @Override
    public void clear() {

    }

    @Override
    public boolean retainAll(@NotNull Collection<?> c) {
        return false;
    }

    @Override
    public boolean removeAll(@NotNull Collection<?> c) {
        return false;
    }

    @Override
    public boolean containsAll(@NotNull Collection<?> c) {
        return false;
    }

    @Override
    public int size() {
        // Reports 1 when at least one unread document exists, otherwise 0. For example, after
        // three adds and one poll it returns 1, not 2.
        long index = -1L;
        try (DocumentContext doc = tailer.readingDocument()) {
            if (doc.isPresent() ) {
                index = doc.index();
            }
        }
        if (index != -1L) {
            // Rewinds as peek does, so checking the size consumes nothing.
            tailer.moveToIndex(index);
            return 1;
        }
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean contains(Object o) {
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
    public int drainTo(@NotNull Collection<? super ViewResultItem> c) {
        return 0;
    }

    @Override
    public int drainTo(@NotNull Collection<? super ViewResultItem> c, int maxElements) {
        return 0;
    }

    @Override
    public void close() {
        // The queue is closed before its directory is deleted, so the queue has finished with its
        // files first.
        queue.close();
        String work = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.GS_WORK);
        //clear up queue file
        try{
            File dir = new File( work , this.queueName );
            if (dir.exists()) {
                // deleteQuietly does not throw when deletion fails; the catch logs any other
                // exception instead of passing it on.
                FileUtils.deleteQuietly( dir );
            }
        } catch (Exception e) {
            LogUtil.getCoreLog().warn("clear up DiskBlockQueue files has error, file dir:{}", work + "/" + this.queueName, e);
        }
    }

    public String getQueueName() {
        return queueName;
    }

}
