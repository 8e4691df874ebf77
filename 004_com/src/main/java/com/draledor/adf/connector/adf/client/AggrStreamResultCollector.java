/*
 * Collects byte chunks that GemFire function executions stream back from the members, decodes each
 * into rows and merges rows with equal group-by keys into one aggregate per group. The path runs
 * addResult, then decodeAndAdd into the priority queue, then doAggregator, which uses
 * aggregateOneGroup to fill resultQueue; StreamIterator takes from resultQueue on the consumer
 * side. Per-member counters in memberStates2, together with minMemberId and currentLastItem,
 * decide how far aggregation may go before every member has finished. endResults must run last: it
 * lifts that limit, drains the priority queue and appends an end marker.
 */
package com.draledor.adf.connector.adf.client;

import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.internal.ByteArrayDataInput;
import com.gemstone.gemfire.internal.Version;
import com.draledor.adf.connector.adf.StreamConstant;
import com.draledor.adf.connector.adf.function.AggrPriorityQueue;
import com.draledor.adf.connector.adf.function.AggregateItem;
import com.draledor.adf.connector.adf.function.AggregatorParam;
import com.draledor.adf.connector.adf.function.SimpleKryoSerializer;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The collector works without pauses only when a consumer keeps taking from the iterator, because
 * resultQueue is bounded and a full queue blocks the thread inside addResult.
 */
public class AggrStreamResultCollector implements StreamConstant, ResultCollector<Object, Iterator<AggrStreamResultCollector.ClientAggregateItem>> {
    /**
     * Per-member progress. receiveCount counts decoded rows, readCount counts rows popped from the
     * priority queue, and lastItem is the final row of that member's most recent chunk.
     */
    public class MemberState {
        public AtomicInteger receiveChunk = new AtomicInteger(0);
        public int totalCount;
        public AtomicInteger receiveCount = new AtomicInteger(0);
        public AtomicInteger readCount = new AtomicInteger(0);
        public boolean receiveAll = false;
        public ClientAggregateItem lastItem;

        @Override
        public String toString() {
            return "MemberState{" +
                    "receiveCount=" + receiveCount +
                    ", readCount=" + readCount +
                    '}';
        }
    }

    /**
     * One decoded row held as a column-to-value map. Ordering and equality look only at the
     * group-by columns, so rows from different members with the same key compare as 0 and get
     * merged.
     */
    public class ClientAggregateItem extends AggregateItem {
        boolean end = false;
        String memberId;
        byte[] groupByBytes;
        byte[] dataBytes;
        String groupBy1;
        Object[] values;

        /**
         * The map is built by decoding dataBytes again; memberId is kept so popup can credit the
         * read to the right member.
         */
        public ClientAggregateItem(String memberId, byte[] dataBytes, Object[] values, int[] groupColumnIds) {
            this.memberId = memberId;
            map = toMap(dataBytes);
        }

        /**
         * Marker row with end set, which endResults appends last so the consumer knows the stream
         * is over.
         */
        public ClientAggregateItem() {
            this.end = true;
        }


        void using() {
        }

        /**
         * Joins the group-by values, each followed by a comma, e.g. columns [a,b] with values 1
         * and null give "1,null,"; used only in log messages.
         */
        String getGroupByKey() {
            Map m = map;
            String k = "";
            for (String col : groupByColumns) {
                k = k + m.get(col) + ",";
            }
            return k;
        }

        /**
         * Pairs the decoded array with allColumns by position, so both sides must have the same
         * column order (fieldMap key order); an array shorter than allColumns makes the indexing
         * throw.
         */
        Map<String, Object> toMap(byte[] dataBytes) {
            Object[] values = SimpleKryoSerializer.toObject(dataBytes, Object[].class);
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < allColumns.length; i++) {
                String col = allColumns[i];
                map.put(col, values[i]);
            }
            return map;
        }

        //compare this and o
        @Override
        public int compareTo(Object o) {
            // Anything that is not a ClientAggregateItem ranks as smaller; the comparison time is
            // added to decodeCost.
            int n=-1;
            long l1 = System.currentTimeMillis();
            if (o instanceof ClientAggregateItem) {
                n = compare(this, (ClientAggregateItem) o);
            }
            aggrStatus.decodeCost.addAndGet(System.currentTimeMillis() - l1);
            return n;
        }

        /**
         * Compares column by column in groupByColumns order. A null value sorts before a non-null
         * one; otherwise the values' toString forms are compared, so the number 10 sorts before 9
         * because "10" < "9" as strings.
         */
        public int compare(ClientAggregateItem o1, ClientAggregateItem o2) {
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            if (o1 == null && o2 == null) {
                return 0;
            }
            Map map1 = o1.map;
            Map map2 = o2.map;
            for (String col : groupByColumns) {
                Object s1 = map1.get(col);
                Object s2 = map2.get(col);
                if (s1==null && s2==null) continue;
                if (s1==null && s2 != null) return -1;
                if (s1!=null && s2==null) return 1;
                int n = s1.toString().compareTo(s2.toString());
                if (n != 0) {
                    return n;
                }
            }
            return 0;
        }
    }
    /**
     * One raw chunk together with the name of the member that sent it.
     */
    class AggrChunk{
        String memberId;
        byte[] chunk;
        boolean empty = false;

        public AggrChunk(boolean empty) {
            this.empty = empty;
        }

        public AggrChunk(String memberId, byte[] chunk) {
            this.memberId = memberId;
            this.chunk = chunk;
        }
    }

    /**
     * The error tally is shared by all members and never reset; once it passes 100, decodeBytes
     * throws instead of skipping.
     */
    private static int maxSkipErrorChunkCount = 100;
    private int errorChunkCount = 0;
    Set<String> memberIds;

    /**
     * A member gets an entry only after its first non-empty chunk, and the readiness checks
     * compare the entry count with totalMemberCount.
     */
    private Map<String, MemberState> memberStates2 = new ConcurrentHashMap<>();


    /**
     * aggregateOneGroup merges the polled row only with rows that peek returns right after it and
     * that compare equal, so grouping depends on this queue handing out equal keys next to each
     * other.
     */
    private AggrPriorityQueue<ClientAggregateItem> priorityQueue;
    /**
     * Bounded by queueSize; put blocks when the consumer falls behind.
     */
    private BlockingQueue<ClientAggregateItem> resultQueue;
    private static final int DEFAULT_QUEUE_SIZE = 10 * 1000 * 1000;
    private AggregatorParam param;
    private String[] allColumns;
    private String[] groupByColumns;
    /**
     * Position of each group-by column within allColumns; List.indexOf gives -1 for a name missing
     * from fieldMap.
     */
    private int[] groupByIds;

    private int totalMemberCount = 0;


    /**
     * Once true, doAggregator no longer stops at currentLastItem and drains the priority queue
     * completely.
     */
    boolean endResultInvoked = false;
    private int minReceivedCount;
    private String minMemberId;
    /**
     * The lowest lastItem among all members, with minMemberId its owner. Before the end, only rows
     * below it are aggregated.
     */
    private ClientAggregateItem currentLastItem;

    /**
     * Plain ints are updated inside the synchronized addResult, and then once more in endResults.
     */
    private int receivedBytes;
    private int receivedCount;
    private int aggregateCount;

    public int getReceivedBytes() {
        return receivedBytes;
    }

    public int getReceivedCount() {
        return receivedCount;
    }

    public int getAggregateCount() {
        return aggregateCount;
    }

    public int getQueuePopCount() {
        return queuePopCount;
    }

    private int queuePopCount;

    CurationContext.AggrStatus aggrStatus;

    public AggrStreamResultCollector(AggregatorParam param, int totalMemberCount, CurationContext.AggrStatus aggrStatus) {
        this(DEFAULT_QUEUE_SIZE, param, totalMemberCount, aggrStatus);
    }

    /**
     * The priority queue and the member map are handed to aggrStatus as live references, so status
     * readers see the current contents.
     */
    public AggrStreamResultCollector(int queueSize, AggregatorParam param, int totalMemberCount, CurationContext.AggrStatus aggrStatus) {
        this.resultQueue = new LinkedBlockingQueue<>(queueSize);
        this.priorityQueue = new AggrPriorityQueue<>(queueSize);
        this.param = param;
        this.totalMemberCount = totalMemberCount;
        this.allColumns = param.fieldMap.keySet().toArray(new String[0]);
        this.groupByColumns = param.groupByNames.toArray(new String[0]);
        this.aggrStatus = aggrStatus;
        aggrStatus.totalMember = totalMemberCount;
        List<String> list1 = Arrays.asList(allColumns);
        groupByIds = new int[groupByColumns.length];
        for (int i = 0; i < groupByColumns.length; i++) {
            String col = groupByColumns[i];
            groupByIds[i] = list1.indexOf(col);
        }
        this.memberIds = new ConcurrentSkipListSet<>();
        aggrStatus.priorityQueue = priorityQueue;
        aggrStatus.memberStates = memberStates2;
    }

    @Override
    public Iterator<ClientAggregateItem> getResult() throws FunctionException {
        return new StreamIterator();
    }

    @Override
    public Iterator<ClientAggregateItem> getResult(long l, TimeUnit timeUnit) throws FunctionException, InterruptedException {
        return null;
    }

    /**
     * The method is synchronized so that two threads cannot each install a different state object
     * for one member.
     */
    public synchronized MemberState getMemberState(String memberId) {
        memberStates2.putIfAbsent(memberId, new MemberState());
        return memberStates2.get(memberId);
    }

    /**
     * Chunk handling runs in three steps: decode the chunk, credit the member and queue its rows,
     * then update the lowest member boundary used by doAggregator.
     */
    void decodeAndAdd(AggrChunk chunk) {
        //decode
        long dl1 = System.currentTimeMillis();
        List<ClientAggregateItem> list = decodeBytes(chunk.memberId, chunk.chunk);
        aggrStatus.decodeCost.addAndGet(System.currentTimeMillis() - dl1);

        aggrStatus.receivedCount.addAndGet(list.size());
        receivedCount += list.size();

        // An empty chunk creates no member state, so that member does not yet count toward
        // checkAggregateReady.
        if (list.size() == 0) {
            LogUtil.getCoreLog().warn("Member:{} chunk decoded but no item", chunk.memberId);
        } else {
            //add to member state
            updateMemberState2(chunk.memberId, list.size(), 1);
            //set minMemberId and its value
            priorityQueue.addAll(list);
            ClientAggregateItem last = list.get(list.size() - 1);
            getMemberState(chunk.memberId).lastItem = last;
            // updateMemberState2 has already run and may have set minMemberId to this member.
            if (minMemberId == null) {
                minMemberId = chunk.memberId;
                currentLastItem = last;
            } else if (minMemberId.equals(chunk.memberId)) {
                currentLastItem = last;
                for (Map.Entry<String, MemberState> e : memberStates2.entrySet()) {
                    ClientAggregateItem l = e.getValue().lastItem;
                    if (l != null && l.compareTo(currentLastItem) < 0) {
                        minMemberId = e.getKey();
                        currentLastItem = l;
                    }
                }
            } else if (currentLastItem.compareTo(last) > 0) {
                minMemberId = chunk.memberId;
                currentLastItem = last;
            }
        }
        LogUtil.getCoreLog().debug("Received from member:{} chunkBytes:{} rows:{} queue:{}/{}", chunk.memberId
                , chunk.chunk.length, list.size(), priorityQueue.size());
    }

    /**
     * Before endResults, this emits groups while every member has unread rows and the queue head
     * lies below currentLastItem. Example: with the boundary key "m,", a head of "k," is
     * aggregated, but a head of "m," stops the loop. After endResults it keeps going until the
     * priority queue is empty.
     */
    void doAggregator() {
        boolean aggrReady = checkAggregateReady();
        while (aggrReady || (endResultInvoked && (priorityQueue.size()>0 ||hasOneMore))) {
            ClientAggregateItem current = priorityQueue.peek();
            if (!endResultInvoked &&
                    current.compareTo(currentLastItem) >= 0) { //需要等待后面的队列补充进来，避免Item有遗漏
                LogUtil.getCoreLog().debug(">>>Break aggr, count:{},endResultInvoked:{} currentLastItem:{} member:{}",
                        aggregateCount, endResultInvoked,currentLastItem.getGroupByKey(), minMemberId);
                break;
            }

            ClientAggregateItem result = null;

            result = aggregateOneGroup();
            long s0 = System.currentTimeMillis();

            try {
                // This can block while resultQueue is full; on interrupt the flag is restored and
                // the pass ends with an exception.
                resultQueue.put(result);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ADFException("Interrupted while queueing aggregate result", e);
            }

            LogUtil.getCoreLog().debug(">>>>>Aggr Result:{} currentLastItem:{}/{}", result.getGroupByKey()
                    , currentLastItem.getGroupByKey(), minMemberId);
            aggregateCount++;
            aggrStatus.aggrResultCount.incrementAndGet();

            long cost = System.currentTimeMillis() - s0;

            aggrStatus.aggrGroupCost.addAndGet(cost);
            // Popping changed readCount, so readiness must be checked again before the next group.
            aggrReady = checkAggregateReady();
        }
    }

    /**
     * Synchronized, so chunks from different members are decoded and aggregated one at a time. A
     * payload that is not a byte array is cast to Throwable and rethrown as the cause; any other
     * type fails that cast.
     */
    public synchronized void addResult(DistributedMember member, Object object) {
        memberIds.add(member.getName());
        if (!(object!=null && object instanceof byte[])) {
            throw new ADFException(member.toString(), (Throwable) object);
        }


        byte[] chunk = (byte[])object;
        // A chunk of at most one byte carries no rows and is skipped.
        if (chunk == null || chunk.length <= 1) {
            return;
        }
        int nRetryTimes = 3;
        int waitTimeout = 150;
        // The loop exits after one successful decode and aggregate pass; after failures it throws
        // once nRetryTimes drops below zero, which allows up to four attempts.
        boolean added = false;
        while (true) {
            try {
                AggrChunk aggrChunk = new AggrChunk(member.getName(), chunk);
                if (!added) {
                    aggrStatus.receivedChunk.incrementAndGet();

                    decodeAndAdd(aggrChunk);
                    added = true;
                }

                doAggregator();
                break;
            } catch (Exception e) {
                Thread.currentThread().interrupt();
                LogUtil.getCoreLog().error("{}/{} seconds past and no space availible ", nRetryTimes, waitTimeout, e);
                if (nRetryTimes-- <= 0) {
                    throw new ADFException(member.toString(), e);
                }
            }
        }
    }

    /**
     * Runs after all members are done. It first drains every remaining group, then adds the end
     * marker; add throws IllegalStateException if resultQueue is full at that moment.
     */
    public void endResults() {
        LogUtil.getCoreLog().info("End chunk sent to queue.popCount:{} totalCount:{}", queuePopCount, aggrStatus.receivedCount.get());
        endResultInvoked = true;
        doAggregator();

        resultQueue.add(new ClientAggregateItem());
    }

    public void clearResults() {
    }


    /**
     * Adds the counts to the member, then tracks the member with the lowest receive count.
     * Example: the first chunk, with 5 rows from A, makes A the minimum with minReceivedCount 5.
     * The decrement on every call then leaves it at 4.
     */
    void updateMemberState2(String memberId, int addSize, int addChunk) {
        MemberState state = getMemberState(memberId);
        if(addSize>0){
            state.receiveCount.addAndGet(addSize);
        }
        if(addChunk>0) {
            state.receiveChunk.addAndGet(addChunk);
        }

        if (minMemberId == null) {
            minMemberId = memberId;
            minReceivedCount = state.receiveCount.get();
        } else if (memberId.equalsIgnoreCase(minMemberId)) {//this chunk from minumember,reset minNumber
            minReceivedCount = state.receiveCount.get();
        } else if (state.readCount.get() < minReceivedCount) {
            minReceivedCount = state.receiveCount.get();
            minMemberId = memberId;
        }
        minReceivedCount = minReceivedCount - 1;
    }


    /**
     * queuePopCount counts every poll, even one that finds the queue empty. The member's readCount
     * rises, which checkAggregateReady compares with receiveCount.
     */
    private ClientAggregateItem popup() {
        ClientAggregateItem top = priorityQueue.poll();
        queuePopCount++;
        if (top == null) {
            LogUtil.getCoreLog().debug("top is null!!!");
            return null;
        }

        top.using();

        MemberState stat = getMemberState(top.memberId);
        stat.readCount.incrementAndGet();
        return top;
    }

    /**
     * Polls the head, then keeps merging and popping each following row whose group key compares
     * equal. Example: heads "a","a","b" yield one merged "a" row and leave "b" queued. The merged
     * values live in the first polled row, which is returned.
     */
    private ClientAggregateItem aggregateOneGroup() {
        long l1 = System.currentTimeMillis();

        ClientAggregateItem prev = popup();
        ClientAggregateItem current = null;
        while (true) {
            current = priorityQueue.peek();
            if (current == null) {
                hasOneMore = false;
                break;
            }

            if (current != null && current.compareTo(prev) == 0) {
                prev.aggerate(current, param);
                popup();
                aggrStatus.aggrCount++;
                hasOneMore = false;
            } else {
            //有不同值就退出
                hasOneMore = false;
                break;
            }
            if (priorityQueue.size() ==0) break;
        }

        long l2 = System.currentTimeMillis();
        aggrStatus.aggrGroupCost.addAndGet((l2 - l1));
        return prev;
    }



    //decode Bytes from DataChunk
    protected List<ClientAggregateItem> decodeBytes(String memberId, byte[] chunk) {
        List<ClientAggregateItem> list = new ArrayList<>();

        ByteArrayDataInput input = new ByteArrayDataInput();
        input.initialize(chunk, Version.CURRENT);
        byte chunkType;
        try {
            chunkType = input.readByte();
            // chunk types: 49 data chunk, 50 error chunk; item types: 68 data, 50 error
            if (chunkType == DATA_CHUNK) {
                do {
                    byte dType = input.readByte();

                    if (dType == BYTEARR_ARR_DATA) {
                        byte[] valueBytes = DataSerializer.readByteArray(input);
                        // Only the serialized row bytes count, not the framing bytes.
                        receivedBytes = receivedBytes + valueBytes.length;

                        Object[] data = SimpleKryoSerializer.toObject(valueBytes, Object[].class);
                        ClientAggregateItem item = new ClientAggregateItem(memberId, valueBytes, data, groupByIds);
                        list.add(item);
                        LogUtil.getCoreLog().debug("Decode {} chunk bytes {} to data set {}", memberId, chunk.length, list.size());
                    } else if (dType == ERROR_CHUNK) {
                        errorChunkCount++;
                        LogUtil.getCoreLog().debug("Decode {} chunk bytes {} ERROR_CHUNK,errors count:{} max error:{}",
                                memberId, chunk.length, errorChunkCount, maxSkipErrorChunkCount);
                        if (errorChunkCount > maxSkipErrorChunkCount) {
                            throw new ADFException("error");
                        }
                    }
                } while (input.available() > 0);
            } else if (chunkType == ERROR_CHUNK) {
                errorChunkCount++;
                LogUtil.getCoreLog().debug("Decode {} chunk bytes {} ERROR_CHUNK,errors count:{} max error:{}",
                        memberId, chunk.length, errorChunkCount, maxSkipErrorChunkCount);
                if (errorChunkCount > maxSkipErrorChunkCount) {
                    throw new ADFException("error");
                }
            } else {
                throw new ADFException("unknown chunk type:" + chunkType);
            }
        } catch (Exception e) {
            errorChunkCount++;
            LogUtil.getCoreLog().error("Exception when decode chunk,member:{}", memberId, e);
            if (errorChunkCount > maxSkipErrorChunkCount) {
                throw new ADFException("Exception when decode chunk", e);
            }
        }
        return list;
    }


    /**
     * Members count as arrived only after sending a non-empty chunk.
     */
    boolean checkAllMemberArrived() {
        LogUtil.getCoreLog().debug("{} / {}", memberStates2.size(), totalMemberCount);
        return memberStates2.size() == totalMemberCount;
    }

    /**
     * Aggregation may run only when every member has a state and each still has rows received but
     * not yet read. Example: if A has received 10 and read 10, this returns false until A sends
     * more or endResults drains.
     */
    boolean checkAggregateReady() {
        if (memberStates2.size() != totalMemberCount) {
            return false;
        }
        boolean existZeroMember = memberStates2.entrySet().stream().anyMatch(e -> {
            int recv = e.getValue().receiveCount.get();
            int read = e.getValue().readCount.get();
            return recv == 0 || recv == read;//有节点的记录数为0，或所有Member已经拉取完毕
        });
        return !existZeroMember;
    }

    public static boolean debug = false;
    public static Set<String> debugSet = new HashSet<>();

    private boolean hasOneMore = false;

    /**
     * hasNext stays true until endResults has run and both queues are empty, so next may block in
     * take while members are still sending. The consumer sees the end marker as a row with end
     * set.
     */
    class StreamIterator implements Iterator<ClientAggregateItem> {

        @Override
        public boolean hasNext() {
            boolean existNext = hasOneMore||!endResultInvoked || priorityQueue.size() > 0 ||resultQueue.size()>0;
            if(!existNext ) {
                LogUtil.getCoreLog().info(">>> aggrReady:{},endInvoke:{},pqSize:{},rqSize:{},hasOneMore:{},state:{}", checkAggregateReady(), endResultInvoked,priorityQueue.size(),resultQueue.size(),hasOneMore,memberStates2);
            }

            return existNext;
        }

        @Override
        public ClientAggregateItem next() {
            ClientAggregateItem item = null;
            try {
                // If interrupted, the error is logged and null is returned instead of a row.
                item = resultQueue.take();
            } catch (InterruptedException e) {
                LogUtil.getCoreLog().error("", e);
            }
            return item;
        }
    }
}
