/*
 * Streams query rows to a function caller through a ResultSender, in byte chunks. When there is at
 * least one row and a struct type is set, send() first flushes a TYPE_CHUNK with the struct type
 * and column names as its own result. It then writes a DATA_CHUNK marker and one BYTEARR_ARR_DATA
 * record per row, each row Kryo-serialized. Whenever the buffer passes chunkSize it is flushed and
 * a new marker is written. The rest goes out as the last result, or an ERROR_CHUNK replaces it on
 * failure. While sending, the object is registered in SenderController under path and columns, so
 * close() from elsewhere can stop the loop.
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
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Streams rows in chunks to the client through a {@link ResultSender}
 * upon function execution.
 *
 */
public class AdfDataStreamingResultSender implements StreamConstant {

	private static ObjectTypeImpl ObjField = new ObjectTypeImpl(Object.class);
	/**
	 * Shared struct type for a two-field key/value row, with both fields typed as Object.
	 */
	public static StructTypeImpl KeyValueType = new StructTypeImpl(new String[]{"key", "value"}, new ObjectType[]{ObjField, ObjField});

	/**
	 * Default chunk size of 32 KiB, used when the caller passes zero or a negative size.
	 */
	private final static int CHUNK_SIZE = 32*1024;

	private ResultSender<Object> sender;
	
	private StructType structType;

	private String[] requiredColumns;

	private Iterator<PdxKValue> rows;

	private int chunkSize;
	private int topN;
	private int size;
	/**
	 * Volatile so that a close() on another thread is seen by the send loop, which checks it after
	 * each row.
	 */
	private volatile boolean closed = false;
	
	String path;
	
	public AdfDataStreamingResultSender() {}
	
	/**
     * The constructor which allows the user to set chunk size.
     *
     * @param sender
     *            the regular {@link ResultSender}
     * @param rows
     *            the iterator over all the rows to be sent to client
     * @param chunkSize
     *            the suggested chunk size in bytes.
     */
	public AdfDataStreamingResultSender(
			int size,
			ResultSender<Object> sender, 
			StructType type, 
			String[] requiredColumns, 
			Iterator<PdxKValue> rows,
			int chunkSize, String path) {
		// A topN of -1 fails the topN > 0 test, so it sets no chunk limit.
		this(size,sender,type,requiredColumns,rows,chunkSize,-1, path);
	}
	
	/**
     * The constructor which allows the user to set chunk size and topN.
     */
	public AdfDataStreamingResultSender(int size, ResultSender<Object> sender, StructType type, 
			String[] requiredColumns, Iterator<PdxKValue> rows, int chunkSize, int topN, String path){
		 if (sender == null || rows == null) {
			 throw new NullPointerException("sender=" + sender
			            + ", rows=" + rows);
		 }
		 this.sender = sender;
		 this.path = path;
		 this.structType = type;
        this.rows = rows;
        // For example, a chunkSize of 0 becomes 32768 and a chunkSize of 8192 stays 8192.
        this.chunkSize = chunkSize > 0 ? chunkSize : CHUNK_SIZE;
        this.size = size;
        this.requiredColumns = requiredColumns;
        this.topN = topN;
	}
	
    /**
     * Sends all the rows to the ResultCollector in chunks, which allows more
     * results to be sent than the upper limit allowed by {@link ResultSender}.<br>
     *
     * The type and the required columns are sent first. The rows are then
     * serialized into the buffer one by one, and the buffer is sent to the
     * client whenever it exceeds the chunk size.
     *
     */
	public void send() {
		if(this.closed){
			throw new RuntimeException("sender is closed.");
		}
		// The registration lasts only for this call, because the finally block removes it again by
		// the same path and columns.
		SenderController.addSender(path, requiredColumns, this);
		// A start of -1 makes the first flushed chunk always log progress.
		long start = -1;
		
		long t0 = System.currentTimeMillis();
		// The 2048 bytes of headroom are there because a whole row is written before the size
		// check, so the buffer can go past chunkSize by one row.
		HeapDataOutputStream buf = new HeapDataOutputStream(chunkSize+2048, null);

		String dataType = null;
		int typeSize = 0;
		int rowCount = 0;
		int dataSize = 0;
		
		LogUtil.getCoreLog().info("Start send data on server:{},totalcount:{},topN:{},path:{}",ADFConfigHelper.getMemberName(),size,topN,path);

		int sentChunks = 0;
		try {
			// With no rows, neither a type nor a DATA_CHUNK is written, and only an empty last
			// result is sent.
			if (rows.hasNext()) {
				typeSize = sendType(buf);
				
				buf.writeByte(DATA_CHUNK);
				while (rows.hasNext()) {
					PdxKValue row = rows.next();
					// Null rows are skipped and not counted in rowCount.
					if (row == null) {
						continue;
					}
					rowCount++;
					
					buf.writeByte(BYTEARR_ARR_DATA);
					
					byte [] bytes = SimpleKryoSerializer.toBytes(row);
					
					DataSerializer.writeByteArray(bytes, buf);
					
					// For example, with chunkSize 32768, a buffer at 32760 bytes that gets a
					// 100-byte row reaches 32860 and is flushed.
					if (buf.size() > chunkSize) {
						dataSize += sendBufferredData(buf, false);
						sentChunks++;

						long past = System.currentTimeMillis()-start;
						// Progress is logged at most once every 10 seconds. For example, 5000 rows
						// in 2000 ms log a tps of 5000*1000/2000 = 2500.
						if(start == -1 || past >= 10000){
							start = System.currentTimeMillis();
							
							long totalCost = System.currentTimeMillis()-t0;
							int tps = totalCost > 0 ? (int)(rowCount * 1000L / totalCost) : -1;
							
							LogUtil.getCoreLog().info(
									"Chunk send:{} rows, typeSize:{},dataSize:{},rawAvgSize:{},totalCount:{},tps:{},path:{}",
									rowCount,typeSize,dataSize,
									(rowCount == 0 ? "NaN" : String.format("%.1f", ((float)dataSize / rowCount))), totalCost,tps,path);
						}
						
						// Each new buffer begins with its own DATA_CHUNK marker, because the flush
						// reset the stream.
						buf.writeByte(DATA_CHUNK);
					}
					
					// topN counts flushed chunks, not rows. With topN 3, the loop stops after the
					// third chunk, and the rows already buffered still go out as the last result.
					if(this.topN > 0 && sentChunks >= this.topN){
						break;
					}
					
					if(closed){
						LogUtil.getCoreLog().info("get closed flag , and stop send data");
						break;
					}
				}
			}
			
			long totalCost = System.currentTimeMillis()-t0;
			int tps = totalCost > 0 ? (int)(rowCount * 1000L / totalCost) : -1;
			
			// The last result is always sent, even when it holds only the DATA_CHUNK marker, and
			// it is counted as a chunk.
			dataSize += sendBufferredData(buf, true);
			sentChunks++;

			LogUtil.getCoreLog().info("Totally send:{} rows,chunks:{},totalCost:{},tps:{}, typeSize:{},dataSize:{},rawAvgSize:{},path:{}",
					rowCount,sentChunks, totalCost, tps, typeSize, dataSize,
					(rowCount == 0 ? "NaN" : String.format("%.1f", ((float)dataSize / rowCount))),path);
			
		} catch (IOException | RuntimeException e) {
			// A failure discards the buffered rows and ends the stream with an error chunk instead
			// of data.
			sendException(buf, e);
		}finally{
			// The closed flag is set in finally, so a second send() on this object throws.
			this.closed = true;
			SenderController.removeSender(path, requiredColumns);
		}
	}
	
	/**
	 * The type chunk is flushed as its own result, and its byte count is returned for logging. It
	 * needs a non-null requiredColumns, since the array's length is logged.
	 */
	private int sendType(HeapDataOutputStream buf) throws IOException{
		if(structType != null){
			buf.writeByte(TYPE_CHUNK);
			DataSerializer.writeObject(structType, buf);
			DataSerializer.writeStringArray(requiredColumns, buf);
			LogUtil.getCoreLog().info("send column:{}/{}, path:{}", Arrays.asList(requiredColumns),requiredColumns.length,path);
			return sendBufferredData(buf, false);
		}else{
			return 0;
		}
	}
	
	/**
	 * The size is read before reset(), so the return value is the number of bytes just sent.
	 */
	private int sendBufferredData(HeapDataOutputStream buf, boolean isLast)
			throws IOException {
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
	 * Any partial data is dropped, so the error chunk goes out alone as the last result.
	 */
	private void sendException(HeapDataOutputStream buf, Exception e) {
        if (buf.size() > 0) {
            buf.reset();
        }

        try {
            buf.writeByte(ERROR_CHUNK);
            DataSerializer.writeObject(e, buf);
            // The member name and id go with the exception, so the receiver can tell which server
            // failed.
            DataSerializer.writeObject(ADFConfigHelper.getMemberName()+"/"+ADFConfigHelper.getMemberId(), buf);
        } catch (IOException ioe) {
        	LogUtil.getCoreLog().error(
                    "AdfDataStreamingResultSender failed to send the result:", e);
        	LogUtil.getCoreLog().error(
                    "AdfDataStreamingResultSender failed to serialize the exception:", ioe);
            // If serializing fails, an empty byte array is sent as the last result.
            buf.reset();
        }

        this.sender.lastResult(buf.toByteArray());
    }
	
	/**
	 * Only sets the flag. A running send() stops after its current row and still sends its last
	 * result.
	 */
	public void close(){
		LogUtil.getCoreLog().info("set closed flag , befor set vaule is:{}",this.closed);
		this.closed = true;
	}
	
	public boolean isClosed(){
		return this.closed;
	}
}
