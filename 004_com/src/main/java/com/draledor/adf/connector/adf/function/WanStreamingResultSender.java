/*
 * Packs rows into byte chunks and streams them through a function ResultSender. A chunk starts
 * with a DATA_CHUNK byte. Each row then adds a BYTEARR_FK marker with the foreign-key string and a
 * BYTEARR_OTHER marker with the Kryo bytes of its values. When the buffer grows past chunkSize it
 * is sent and a new header is written, and lastSend flushes the rest as the final result. A
 * failure replaces the buffer with an ERROR_CHUNK holding the serialized exception, sends that as
 * the last result, and stops all further output.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.cache.query.internal.types.ObjectTypeImpl;
import com.gemstone.gemfire.cache.query.internal.types.StructTypeImpl;
import com.gemstone.gemfire.cache.query.types.ObjectType;
import com.gemstone.gemfire.cache.query.types.StructType;
import com.gemstone.gemfire.internal.HeapDataOutputStream;
import com.draledor.adf.connector.adf.StreamConstant;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WanStreamingResultSender implements StreamConstant {

    private static ObjectTypeImpl ObjField = new ObjectTypeImpl(Object.class);
    public static StructTypeImpl KeyValueType = new StructTypeImpl(new String[]{"key", "value"}, new ObjectType[]{ObjField, ObjField});

    private static final int CHUNK_SIZE = 32*1024;
    private ResultSender<Object> sender;
    private StructType structType;

    private int chunkSize;
    private int topN;

    private int size;

    private boolean closed = false;

    private boolean errorSent = false;

    String path;

    WanShuffleParam param;

    public WanStreamingResultSender(ResultSender<Object> sender, int size, long start, String path, WanShuffleParam param) {
        // A zero or negative chunkSize falls back to 32 KiB.
        this.chunkSize = param.chunkSize > 0 ? param.chunkSize : CHUNK_SIZE;
        this.sender = sender;
        this.path = path;
        this.size = size;
        this.t0 = start;
        this.topN = param.topN;
        this.param = param;
    }

    void setClosed() {
        this.closed = true;
    }

    /**
     * Field initializers run before the constructor body, so chunkSize is still 0 here and the
     * buffer starts at 2 KiB and grows as needed. In the same way, t0 is overwritten by the
     * constructor.
     */
    HeapDataOutputStream buf = new HeapDataOutputStream(this.chunkSize + 2*1024, null);
    int rowCount = 0;
    int dataSize = 0;
    int sentChunks=0;

    long start = -1;
    long t0 = System.currentTimeMillis();

    public void send(String fkValue, Object[] otherValue) {
        if (this.closed) {
            throw new RuntimeException("sender is closed.");
        }
        // topN here counts chunks sent, not rows; once it is reached, later rows are dropped
        // without notice.
        if (errorSent || (topN > 0 && sentChunks >= topN)) {
            return;
        }
        try {
            // rowCount is never reset, so this writes the header only for the very first row;
            // later headers come from the write after each flush.
            if (rowCount == 0) {
                buf.writeByte(DATA_CHUNK);
            }
            rowCount++;

            List<Object> list = new ArrayList<>();

            buf.writeByte(BYTEARR_FK);
            DataSerializer.writeString(fkValue, buf);

            byte[] otherBytes = SimpleKryoSerializer.toBytes(otherValue);

            buf.writeByte(BYTEARR_OTHER);
            DataSerializer.writeByteArray(otherBytes, buf);

            // Example: with chunkSize 32768, a row that takes the buffer to 32800 bytes triggers a
            // send, so a chunk can exceed chunkSize by up to one row.
            if (buf.size() > chunkSize) {
                int s =sendBufferredData(buf, false);
                dataSize += s;
                sentChunks++;
                long past = System.currentTimeMillis() - start;
                // Logs at most once every ten seconds, and start is -1 until the first log. tps is
                // cumulative: for example, 50000 rows in 5000 ms gives 10000.
                if (start == -1 || past >= 1000 * 10) {
                    start = System.currentTimeMillis();
                    long totalCost = System.currentTimeMillis() - t0;
                    int tps = (int) (totalCost > 0 ? rowCount * 1000L / totalCost : -1);

                    LogUtil.getCoreLog().info("Chunk send:{} rows, dataSize:{},rawAvgSize:{},totalCount:{},tps:{},path:{}",
                            rowCount, dataSize, rowCount==0?"NaN":String.format("%.1f",(float) dataSize / rowCount), totalCost, tps,
                            path);
                }

                buf.writeByte(DATA_CHUNK);
            }
            if(topN > 0 && sentChunks >= topN){
                return;
            }
        } catch (Exception e) {
            this.sendException(buf, e);
        }
    }

    /**
     * Sends the remaining buffer even when it is empty, so the consumer gets a last result unless
     * an error chunk already ended the stream.
     */
    public void lastSend() {
        if (errorSent) {
            return;
        }
        long totalCost = System.currentTimeMillis() - t0;
        int tps = (int) (totalCost > 0 ? rowCount * 1000L / totalCost : -1);
        try {
            int s = this.sendBufferredData(buf, true);
            dataSize += s;
            sentChunks++;
            LogUtil.getCoreLog().info("Totally send:{} rows,chunks:{},totalCost:{},tps:{},dataSize:{},rawAvgSize:{},path:{}",
                    rowCount, sentChunks, totalCost, tps,dataSize,rowCount ==0?"NaN":String.format("%.1f",(float)dataSize/rowCount),path);
        } catch (Exception e) {
            this.sendException(buf, e);
        }
    }

    /**
     * The size is read before the reset, so the returned count is the number of bytes just sent.
     */
    private int sendBufferredData(HeapDataOutputStream buf, boolean isLast) throws IOException {
        if (isLast) {
            this.sender.lastResult(buf.toByteArray());
        } else {
            this.sender.sendResult(buf.toByteArray());
        }
        int s = buf.size();
        buf.reset();
        return s;
    }

    /**
     * The partial chunk is discarded so the final message holds only the error. If the exception
     * cannot be serialized, an empty array is sent as the last result instead.
     */
    private void sendException(HeapDataOutputStream buf, Exception e) {
        errorSent = true;
        if (buf.size() > 0) {
            buf.reset();
        }
        try {
            buf.writeByte(ERROR_CHUNK);
            DataSerializer.writeObject(e, buf);
        } catch (IOException ioe) {
            LogUtil.getCoreLog().error("WanStreamingResultSender failed to send the result:", e);
            LogUtil.getCoreLog().error("WanStreamingResultSender failed to serialize the exception:", ioe);
            buf.reset();
        }

        this.sender.lastResult(buf.toByteArray());
    }
}
