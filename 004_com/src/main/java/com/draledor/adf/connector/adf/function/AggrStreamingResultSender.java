/*
 * Builds the same chunked DATA_CHUNK stream as the row sender, but the caller pushes one
 * AggregateItem at a time. Each item is projected onto requiredColumns, Kryo-serialized as an
 * Object[], and buffered. The buffer is flushed when it passes chunkSize, and lastSend() delivers
 * the rest as the last result. Counters and the buffer live in fields that carry over between
 * calls. No type chunk is sent. On any error, an ERROR_CHUNK becomes the last result and the
 * sender is marked closed, so later send() calls throw and lastSend() does nothing.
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
import java.util.Map;

public class AggrStreamingResultSender implements StreamConstant {

	private static ObjectTypeImpl ObjField = new ObjectTypeImpl(Object.class);
	public static StructTypeImpl KeyValueType = new StructTypeImpl(new String[]{"key", "value"}, new ObjectType[]{ObjField, ObjField});

	private final static int CHUNK_SIZE = 32*1024;

	private ResultSender<Object> sender;
	
	private StructType structType;

	private String[] requiredColumns;

	private int chunkSize;
	private int topN;
	private boolean closed = false;
	/**
	 * Set only by sendException, so that lastSend() cannot send a second last result after an
	 * error.
	 */
	private boolean lastSent = false;
	
	String path;

	public AggrStreamingResultSender(ResultSender<Object> sender,int size,long start,  String path, 
			String[] requiredColumns, int chunkSize,int topN) {
		this.chunkSize = chunkSize > 0 ? chunkSize : CHUNK_SIZE;
		this.sender = sender;
		this.topN = topN;
		this.path = path;
		this.requiredColumns = requiredColumns;
		// The caller's start time replaces the field's default, so tps is measured from that
		// moment.
		this.t0 = start;
	}
	
	/**
	 * After this, any further send() throws.
	 */
	void setClosed(){
		this.closed = true;
	}
	
	HeapDataOutputStream buf = new HeapDataOutputStream(chunkSize+2048, null);
	/**
	 * rowCount, dataSize, sentChunks and start carry over between send() calls for progress
	 * logging.
	 */
	int rowCount = 0;
	int dataSize = 0;
	int sentChunks = 0;
	long start = -1;
	
	long t0 = System.currentTimeMillis();

	public void send(AggregateItem aggrItem) {
		if(this.closed){
			throw new RuntimeException("sender is closed.");
		}
		// Once topN chunks have been flushed, further items are dropped without an error.
		if (this.topN > 0 && sentChunks >= this.topN) {
			return;
		}

		try {
			// Only the first item writes the opening marker. Later buffers get theirs right after
			// each flush.
			if(rowCount == 0){
				buf.writeByte(DATA_CHUNK);
			}
			rowCount++;
			List<Object> values = new ArrayList<>();
			Map map = aggrItem.map;
			// Values keep the order of requiredColumns, and a missing key gives null. For example,
			// columns [a,b] with map {b:2} give [null, 2].
			for (String name : requiredColumns) {
				Object v = map.get(name);
				values.add(v);
			}
			Object[] onlyValues = values.toArray();

			byte[] bytes = SimpleKryoSerializer.toBytes(onlyValues);

			buf.writeByte(BYTEARR_ARR_DATA);
			DataSerializer.writeByteArray(bytes, buf);

			// As in the row sender, the check comes after writing, so a buffer can go past
			// chunkSize by one item.
			if (buf.size() > chunkSize) {
				dataSize += sendBufferredData(buf, false);
				sentChunks++;

				long past = System.currentTimeMillis() - start;
				if (start == -1 || past >= 10000) {
					start = System.currentTimeMillis();

					long totalCost = System.currentTimeMillis() - t0;
					int tps = totalCost > 0 ? (int) ((long) rowCount * 1000 / totalCost) : -1;

					LogUtil.getCoreLog().info("Chunk send:{} rows, dataSize:{},rawAvgSize:{},totalCount:{},tps:{},path:{}", 
							rowCount, dataSize,
							(rowCount == 0 ? "NaN" : String.format("%.1f",((float) dataSize / rowCount))), 
							totalCost, tps, path);
				}

				buf.writeByte(DATA_CHUNK);
			}

			if (this.topN > 0 && sentChunks >= this.topN) {
				return;
			}
		} catch (Exception e) {
			sendException(buf, e);
		}
	}
	
	public void lastSend() {
		if (this.lastSent) {
			return;
		}
		// If no item was ever sent, the buffer is empty and the last result is an empty byte
		// array.
		long totalCost = System.currentTimeMillis() - t0;
		int tps = totalCost > 0 ? (int) ((long) rowCount * 1000 / totalCost) : -1;
		
		try {
			dataSize += sendBufferredData(buf, true);
			sentChunks++;

			LogUtil.getCoreLog().info("Totally send:{} rows,chunks:{},totalCost:{},tps:{},dataSize:{},rawAvgSize:{},path:{}",
					rowCount,sentChunks, totalCost, tps, dataSize,
					(rowCount == 0 ? "NaN" : String.format("%.1f", ((float)dataSize / rowCount))),path);
		} catch (Exception e) {
			sendException(buf, e);
		}
	}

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
	
	private void sendException(HeapDataOutputStream buf, Exception e) {
        if (buf.size() > 0) {
            buf.reset();
        }

        try {
            buf.writeByte(ERROR_CHUNK);
            DataSerializer.writeObject(e, buf);
        } catch (IOException ioe) {
        	LogUtil.getCoreLog().error(
                    "AggrStreamingResultSender failed to send the result:", e);
        	LogUtil.getCoreLog().error(
                    "AggrStreamingResultSender failed to serialize the exception:", ioe);
            buf.reset();
        }

        this.sender.lastResult(buf.toByteArray());
        // The buffer is reset after the error is sent, so nothing left over reaches a later flush.
        buf.reset();
        this.closed = true;
        this.lastSent = true;
    }
	
	
}
