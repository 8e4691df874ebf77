/*
 * Message classes that CurationDriver sends to the curation supervisor actor; each carries only
 * the values its operation needs, set in the constructor.
 */
package com.draledor.adf.curation;

import com.draledor.adf.connector.adf.function.PdxKValue;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class CurationOperations {
    public static class FullCreate {
    	/**
    	 * Defaults to empty, so a FullCreate built without a condition carries "" rather than
    	 * null.
    	 */
    	public String condition="";
    	public FullCreate() {
    		
		}
    	public FullCreate(String condition) {
			this.condition = condition;
		}
    }
	
    public static class ConditionFullCreate {
    	public String condition;
    	public ConditionFullCreate(String condition) {
			this.condition=condition;
		}
    }
    
    public static class TopN {
        public final int topN;

        public TopN(int topN) {
            this.topN = topN;
        }
    }
    public static class IntervalDelta {
        public final long timestamp;

        public IntervalDelta(long timestamp) {
            this.timestamp = timestamp;
        }
    }
    public static class StreamingDelta<K,V> {
        public final Iterator<PdxKValue<K,V>> iterator;
    	public StreamingDelta(String regionPath,Iterator<PdxKValue<K,V>> iterator) {
			this.iterator = iterator;
		}
    }


    public static class RelationInterval<K,V> {
    	public final long timestamp;
    	/**
    	 * Stores the caller's array reference, so later changes to that array show in the message.
    	 */
    	public final String[] paths;
    	
    	public RelationInterval(long timestamp,String[] paths){
        	this.timestamp=timestamp;
        	this.paths=paths;
        }
    }
    

    public static class Aggregate {
        /**
         * Both topN and interval stay -1 when the no-argument constructor is used.
         */
        public int topN = -1;
        public long interval = -1;
        public String filter = "";

        public Aggregate() {
        }

        public Aggregate(int topN, long interval, String filter) {
            this.topN = topN;
            this.interval = interval;
            // A null or blank filter leaves the default "", so receivers never see null here.
            if(StringUtils.isNotBlank(filter)){
            	this.filter=filter;
            }
        }
    }

}
