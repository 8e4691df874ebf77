/*
 * Mutable node of a join tree: it holds a query parameter, optional left and right child
 * components, a join-parts string and a path. Results are stored as TopEntry arrays in list and
 * topList. nextBlockIndex is a counter that starts at 0 and changes only through
 * increaseBlockIndex and its setter, and listEnd is a plain flag. The class only stores these
 * values; no method here reads or combines them.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.draledor.adf.grid.indexer.SimpleLuceneParam;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class JoinComponent {

	/**
	 * Both lists start empty rather than null, so callers can add to them without calling a setter
	 * first.
	 */
	private LinkedList<TopEntry[]> list = new LinkedList<TopEntry[]>();
	private SimpleLuceneParam param;

	private List<TopEntry[]> topList = new ArrayList<TopEntry[]>();

	private int nextBlockIndex;
	private int order;
	private boolean listEnd;

	private String joinParts;
	private JoinComponent leftComponent;
	private JoinComponent rightComponent;
	private List<String> path;

	public LinkedList<TopEntry[]> getList() {
		return list;
	}

	public void setList(LinkedList<TopEntry[]> list) {
		this.list = list;
	}

	public List<TopEntry[]> getTopList() {
		return topList;
	}

	public void setTopList(List<TopEntry[]> topList) {
		this.topList = topList;
	}

	public int getNextBlockIndex() {
		return nextBlockIndex;
	}

	public void setNextBlockIndex(int nextBlockIndex) {
		this.nextBlockIndex = nextBlockIndex;
	}

	public void increaseBlockIndex() {
		this.nextBlockIndex++;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public JoinComponent getLeftComponent() {
		return leftComponent;
	}

	public void setLeftComponent(JoinComponent leftComponent) {
		this.leftComponent = leftComponent;
	}

	public JoinComponent getRightComponent() {
		return rightComponent;
	}

	public void setRightComponent(JoinComponent rightComponent) {
		this.rightComponent = rightComponent;
	}

	public boolean isListEnd() {
		return listEnd;
	}

	public void setListEnd(boolean listEnd) {
		this.listEnd = listEnd;
	}

	public SimpleLuceneParam getParam() {
		return param;
	}

	public void setParam(SimpleLuceneParam param) {
		this.param = param;
	}

	public String getJoinParts() {
		return joinParts;
	}

	public void setJoinParts(String joinParts) {
		this.joinParts = joinParts;
	}

	public List<String> getPath() {
		return path;
	}

	public void setPath(List<String> path) {
		this.path = path;
	}

}
