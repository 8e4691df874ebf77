/*
 * Extends the simple query parameter with paging state for distributed Lucene searches and turns
 * page coordinates into fixed-size block indexes. Page numbers start at 1 and positions at 0, and
 * each block holds BLOCK_SIZE results, a size read from configuration. Serialization is delegated
 * to DataSerializerExt with the runtime class.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.CopyUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LuceneParam extends SimpleLuceneParam implements DataSerializable {

	private static final long serialVersionUID = 2467701114869681947L;
	
	private int step;
	private Object after;
	private boolean usePrevMax;
	private TopEntry first, last;

	public void fromSimpleLuceneParam(SimpleLuceneParam param) {
		CopyUtils.copy(param, this);
	}
	
	public LuceneParam(SimpleLuceneParam param) {
		fromSimpleLuceneParam(param);
	}
	
	public LuceneParam() {
		// The default query "*:*" is Lucene's match-all syntax, with an empty filter and no
		// order-by.
		super("*:*", "", "");
	}

	public LuceneParam(String query, String filter, String orderBys) {
		this();
		setQuery(query);
		setFilter(filter);
		setOrderBys(orderBys);
	}

	
	/**
	 * Shared by every instance; all block arithmetic below divides or multiplies by it, so it must
	 * be positive.
	 */
	public static int BLOCK_SIZE = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.LUCENE_BATCHSIZE);
	public static int FIRST_PAGE = 1;
	public static int FIRST_BLOCK = 0;

	@Override
	public int getLimit() {
		// A limit of zero or less falls back to one block of results.
		return super.getLimit() <= 0 ? BLOCK_SIZE : super.getLimit();
	}

	public int getStartBlockIndex() {
		// Example with BLOCK_SIZE 100, pageNo 3 and pageSize 40: start position 80 lies in block
		// 0.
		return getStartPos() / BLOCK_SIZE;
	}

	public int getEndBlockIndex() {
		// The end position is exclusive, hence the minus one: with the same numbers end position
		// 120 gives (119)/100 = block 1, so the page spans blocks 0 and 1.
		return (getEndPos() - 1) / BLOCK_SIZE;
	}

	public static int getBlockStartPos(int blockIndex) {
		return blockIndex * BLOCK_SIZE;
	}

	public static int getBlockEndPos(int blockIndex) {
		// The end is exclusive, e.g. block 1 covers positions 100 up to but not including 200.
		return (blockIndex + 1) * BLOCK_SIZE;
	}

	public int getStartPos() {
		// pageNo is 1-based, so page 1 starts at position 0.
		return (getPageNo() - 1) * getPageSize();
	}

	public int getEndPos() {
		return getPageNo() * getPageSize();
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		DataSerializerExt.fromData(this.getClass(), this,  in);
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializerExt.toData(this.getClass(), this,  out);
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public TopEntry getFirst() {
		return first;
	}

	public void setFirst(TopEntry first) {
		this.first = first;
	}

	public TopEntry getLast() {
		return last;
	}

	public void setLast(TopEntry last) {
		this.last = last;
	}

	public boolean isUsePrevMax() {
		return usePrevMax;
	}

	public void setUsePrevMax(boolean usePrevMax) {
		this.usePrevMax = usePrevMax;
	}

	/**
	 * 返回后面的条件
	 */
	public Object getAfter() {
		return after;
	}

	public void setAfter(Object after) {
		this.after = after;
	}

	@Override
	public String toString() {
		return "LuceneParam [step=" + step + ", after=" + after + ", usePrevMax=" + usePrevMax + ", first=" + first + ", last=" + last + ", simpleParam=" + super.toString() + "]";
	}
}
