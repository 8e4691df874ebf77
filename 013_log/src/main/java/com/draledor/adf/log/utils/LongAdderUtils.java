/*
 * Keeps a counter for each host in a static map: addValue increments and returns the count,
 * getValue reads it, and removeKey drops it. Writers take the write lock so the check-then-create
 * step is atomic, while readers share the read lock.
 */
package com.draledor.adf.log.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LongAdderUtils {

    private static final ConcurrentHashMap<String, LongAdder> longAdderMap = new ConcurrentHashMap<>();

    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private static final Lock readLock = lock.readLock();
    private static final Lock writeLock = lock.writeLock();

    /**
     * The first call for a host creates its adder and returns 1; later calls return 2, 3 and so on
     * until removeKey.
     */
    public static long addValue(String hostName){
        try{
            writeLock.lock();
            if(longAdderMap.containsKey(hostName)){
                LongAdder longAdder = longAdderMap.get(hostName);
                longAdder.add(1);
                return longAdder.longValue();
            } else {
                LongAdder longAdder = new LongAdder();
                longAdder.add(1);
                longAdderMap.put(hostName, longAdder);
                return longAdder.longValue();
            }
        }
        finally {
            writeLock.unlock();
        }

    }

    /**
     * After removal the next addValue for that host starts again at 1.
     */
    public static void removeKey(String hostName){
        try{
            writeLock.lock();
            if(longAdderMap.containsKey(hostName)){
                longAdderMap.remove(hostName);
            }
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * An unknown host yields 0 rather than null; a null hostName throws NullPointerException from
     * ConcurrentHashMap.
     */
    public static long getValue(String hostName){
        try{
            readLock.lock();
            if(!longAdderMap.containsKey(hostName)){
                return 0;
            } else {
                return longAdderMap.get(hostName).longValue();
            }
        }
        finally {
            readLock.unlock();
        }
    }


}
