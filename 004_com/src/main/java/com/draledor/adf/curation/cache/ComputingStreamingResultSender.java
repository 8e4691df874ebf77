/*
 * Streams rows to a function ResultSender in binary chunks. Each chunk starts with a DATA_CHUNK
 * byte, and each row adds a BYTEARR_FK byte, the int id, a BYTEARR_OTHER byte and the
 * length-prefixed value bytes. send appends to one reusable buffer and flushes it with sendResult
 * once the buffer passes chunkSize. lastSend flushes the rest with lastResult and must be called
 * once at the end. A failure ends the stream with an ERROR_CHUNK holding the serialized exception
 * and closes the sender.
 */
package com.draledor.adf.curation.cache;

import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.internal.HeapDataOutputStream;
import com.draledor.adf.connector.adf.StreamConstant;
import com.draledor.adf.connector.adf.function.WanShuffleParam;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;

public class ComputingStreamingResultSender implements StreamConstant {
  private static final int CHUNK_SIZE = 32 * 1024;

  private ResultSender<Object> sender;
  private int chunkSize;
  private int topN;
  private int size;

  private boolean closed = false;

  String path;
  WanShuffleParam param;

  public ComputingStreamingResultSender(ResultSender<Object> sender,int size, long start,String path, WanShuffleParam param) {
    // A non-positive param.chunkSize falls back to 32 KiB (32768 bytes).
    this.chunkSize = param.chunkSize >0 ? param.chunkSize:CHUNK_SIZE;
    this.sender = sender;
    this.path = path;
    this.size = size;
    this.t0 = start;
    this.topN = param.topN;
    this.param = param;
  }

  void setClosed() {
    closed = true;
  }

  /**
   * Field initializers run before the constructor body, so chunkSize is still 0 here and the
   * initial capacity is 2048.
   */
  HeapDataOutputStream buf = new HeapDataOutputStream(chunkSize + 2048, null);
  int rowCount = 0;
  int dataSize = 0;
  int sentChunks = 0;
  long start = -1L;
  long t0 = System.currentTimeMillis();


  public void send(int id, byte[] valueBytes) {
    if (closed)
      throw new RuntimeException("sender is closed.");

    try {
      // chunk header marker
      if (rowCount == 0)
        buf.writeByte(DATA_CHUNK);
      rowCount++;
      // row id marker
      buf.writeByte(BYTEARR_FK);

      DataSerializer.writePrimitiveInt(id,buf);

      // row bytes marker
      buf.writeByte(BYTEARR_OTHER);
      DataSerializer.writeByteArray(valueBytes,buf);

      // The size check comes after the row is written, so a chunk can exceed chunkSize by up to
      // one row.
      if (buf.size() > chunkSize) {
        dataSize += sendBufferredData(buf, false);
        sentChunks++;

        long past = System.currentTimeMillis() - start;
        // Logs on the first flush, while start is -1, and after that at most once every 10
        // seconds.
        if(start==-1L || past>=10000) {
          start = System.currentTimeMillis();
          long totalCost = System.currentTimeMillis() - t0;
          // The long cast keeps rowCount*1000 from overflowing int. For example, 50000 rows in
          // 2000 ms gives 25000.
          int tps = totalCost > 0 ? (int) ((long) rowCount * 1000 / totalCost) : -1;

          LogUtil.getCoreLog().info("Chunk send:{} rows, totalCost:{},dataSize:{},rawAvgSize:{},tps:{},path:{}",
                  new Object[]{rowCount, totalCost, dataSize, rowCount == 0 ? "NaN" : String.format("%.1f", (float) dataSize / rowCount), tps, path});
        }

        // The next chunk's header is written right after a flush, so the header written at
        // rowCount 0 is needed only for the first chunk. A flush on the final row leaves lastSend
        // a chunk holding just this byte.
        buf.writeByte(DATA_CHUNK);
      }

      if(topN>0 && sentChunks>=topN){
      }
    } catch (Exception e) {
      sendException(buf, e);
    }

  }

  public void lastSend(){
    // After an exception the error chunk was already sent as the last result, so nothing more is
    // sent.
    if (closed)
      return;
    long totalCost = System.currentTimeMillis() - t0;
    int tps = totalCost > 0 ? (int) ((long) rowCount*1000/totalCost):-1;
    try {
      dataSize += sendBufferredData(buf, true);
      sentChunks++;
      LogUtil.getCoreLog().info("Totally send:{} rows,totalCost:{},chunks:{},memory:{},disk:{},tps:{},dataSize:{},rawAvgSize:{},path:{}",
              new Object[]{rowCount, totalCost, sentChunks, size, rowCount - size, tps,dataSize,rowCount == 0?"NaN":String.format("%.1f",(float)dataSize/rowCount),path});
    } catch (Exception e) {
      sendException(buf,e);
    }

  }


  /**
   * Returns the number of bytes sent and resets the buffer for the next chunk.
   */
  private int sendBufferredData(HeapDataOutputStream buf, boolean isLast) throws IOException {
    if(isLast) {
      sender.lastResult(buf.toByteArray());
    }else{
      sender.sendResult(buf.toByteArray());
    }
    int sent = buf.size();
    buf.reset();
    return sent;
  }

  private void sendException(HeapDataOutputStream buf, Exception e) {
    closed = true;
    // Discards any partial chunk so that the final result holds only the error marker and the
    // exception.
    if (buf.size() > 0)
      buf.reset();

    try {
      // error marker
      buf.writeByte(ERROR_CHUNK);
      DataSerializer.writeObject(e, buf);
    } catch (IOException ioe) {
      LogUtil.getCoreLog().error("ComputingStreamingResultSender failed to send the result:", e);
      LogUtil.getCoreLog().error("ComputingStreamingResultSender failed to serialize the exception:", ioe);
      // If the exception cannot be serialized, an empty array is still sent as the last result so
      // the stream ends.
      buf.reset();
    }
    sender.lastResult(buf.toByteArray());
  }
}
