/*
 * Holds shared constants: regular expressions that classify worker log lines and pull job ids out
 * of them, query and property-key templates, time spans and batch sizes. Each pattern is wrapped
 * in [\s\S]* so a whole-string match such as String.matches succeeds wherever the marker text
 * falls, even across newlines. Start and end patterns come in pairs for each task kind (plan,
 * compute, shuffle). The nested classes group key names by the config file or record they belong
 * to.
 */
package com.draledor.adf.log.domain;

public class IConstant {

    // get key
    public static final String GET_KEY_SQL = "select e.key from %s.entrySet e limit 1";

    /**
     * Start lines need "] Got task" right after applyOrElse, while end lines need "] Task" there,
     * so a start line never matches an end pattern.
     */
    public static final String LOG_START_FLAG = "[\\s\\S]*applyOrElse] Got task[\\s\\S]*$";
    public static final String LOG_END_FLAG = "[\\s\\S]*applyOrElse] Task[\\s\\S]*$";

    // plan flag
    public static final String LOG_START_PLAN_FLAG = "[\\s\\S]*applyOrElse] Got task[\\s\\S]*/plan[\\s\\S]*$";
    public static final String LOG_END_PLAN_FLAG = "[\\s\\S]*applyOrElse] Task[\\s\\S]*/plan planned[\\s\\S]*$";
    /**
     * Group 1 captures the thirteen digits between a dash and /plan, e.g. "x-1234567890123/plan"
     * gives 1234567890123.
     */
    public static final String PLAN_START_JOB_ID = "[\\s\\S]*-(\\d{13}?)/plan[\\s\\S]*";
    public static final String PLAN_END_JOB_ID = "[\\s\\S]*-(\\d{13}?)/plan[\\s\\S]*planned[\\s\\S]*";

    // compute flag
    public static final String LOG_START_COMPUTE_FLAG = "[\\s\\S]*applyOrElse] Got task[\\s\\S]*-C-[\\s\\S]*$";
    public static final String LOG_END_COMPUTE_FLAG = "[\\s\\S]*applyOrElse] Task[\\s\\S]*-C-[\\s\\S]*computed[\\s\\S]*$";
    public static final String COMPUTE_START_JOB_ID = "[\\s\\S]*-(\\d{13}?)-C[\\s\\S]*";
    /**
     * Group 1 is the thirteen-digit id and group 2 the number after -C-. The two-digit branch is
     * tried first, so "-C-07" gives 07 and "-C-123" gives 12.
     */
    public static final String COMPUTE_TYPE_ID = "[\\s\\S]*-(\\d{13})-C-(\\d{2}|\\d{1})[\\s\\S]*";
    public static final String COMPUTE_END_JOB_ID = "[\\s\\S]*-(\\d{13}?)-C[\\s\\S]*computed[\\s\\S]*";

    //shuffle flag
    public static final String LOG_START_SHUFFLE_FLAG = "[\\s\\S]*applyOrElse] Got task[\\s\\S]*-S-[\\s\\S]*$";
    public static final String LOG_END_SHUFFLE_FLAG = "[\\s\\S]*applyOrElse] Task[\\s\\S]*-S-[\\s\\S]*shuffled[\\s\\S]*$";
    public static final String SHUFFLE_START_JOB_ID = "[\\s\\S]*-(\\d{13}?)-S[\\s\\S]*";
    /**
     * Same two groups as COMPUTE_TYPE_ID, taken around -S- instead of -C-.
     */
    public static final String SHUFFLE_TYPE_ID = "[\\s\\S]*-(\\d{13})-S-(\\d{2}|\\d{1})[\\s\\S]*";
    public static final String SHUFFLE_END_JOB_ID = "[\\s\\S]*-(\\d{13}?)-S[\\s\\S]*shuffled[\\s\\S]*";

    // chunk / detail / field level filter flag
    public static final String LAST_CHUNK_FILTER = "[\\s\\S]*chunk-last-[\\d+][\\s\\S]*";
    public static final String CHUNK_FILTER = "([\\s\\S]*chunk-[\\d+][\\s\\S]*)";
    /**
     * Either alternative matches: a postStop line from ViewActor or an onViewComputed line from
     * ChunkActor, each also naming a chunk.
     */
    public static final String END_CHUNK_FILTER = "([\\s\\S]*ViewActor.postStop([\\s\\S]*chunk-[\\d+][\\s\\S]*))|([\\s\\S]*ChunkActor.onViewComputed([\\s\\S]*chunk-[\\d+][\\s\\S]*))";
    public static final String CREATE_CHUNK_FILTER = "[\\s\\S]*CreateChunk chunkSize:[\\d+][\\s\\S]*([\\s\\S]*chunk-[\\d+][\\s\\S]*)";


    public static final String ALL_CHUNK_FILTER = "([\\s\\S]*chunk-[\\d+][\\s\\S]*)|([\\s\\S]*chunk-last-[\\d+][\\s\\S]*)";
    public static final String RELATION_FILTER = "[\\s\\S]*processRelation] Create relation:[\\s\\S]*";
    public static final String METADATA_FILTER = "[\\s\\S]*CurationUtils.getRegionMetaData][\\s\\S]*";
    public static final String REMOTECALL_FILTER = "[\\s\\S]*ADFFunctionTemplate.doRemoteCall][\\s\\S]*";


    // split
    public static final String LINE_SPLIT = "\n";

    // file save path
    public static final String logPath = "logger-path";
    public static final int SENDMAXLINE = 50;

    public static final String LOG_VIEW_FORON = "log_view_";
    public static final String COMPUTE_TYPE = "compute";
    public static final String PLAN_TYPE = "plan";
    public static final String SHUFFLE_TYPE = "shuffle";

    public static final String MAO = ":";
    public static final String DOU = ",";

    // receive job flag
    public static final String RECEIVEJOB_FILTER = "[\\s\\S]*applyOrElse] Received job ready message from master$";

    // 清空锁表时间 30mins = 1000(ms) * 60(s) * 30(min)
    public static final long CLEAR_MAP_DATE = 1000 * 60 * 30;

    // clear time 24 hours
    public static final long REAL_CLEAR_MAP_DATE = 1000 * 60 * 60 * 24;

    // application_config
    public static final String APPLICATION_PROPERTIES = "application.properties";

    // last hostName
    public static final String LAST_HOSTNAME = ".corp.example";

    public static final String BLANK = "";

    public static final String _NOT = "-";
    public static final String _YEAS = "_";

    // ADDNUM
    public static final int ADDNUM = 1;

    // batch read
    public static final int MAX_SEARCH_SIZE = 10000;
    /**
     * 1000 * 60 = 60,000 milliseconds, one minute; the product fits easily in an int.
     */
    public static final int MAX_SEARCH_SCROLL_TIME = 1000 * 60;

    // 分区筛选
    public static final String SHUFFLE_FILTER = "[\\s\\S]*WanShuffleUtils.getSubRegionDataByFK] Relation data shuffle[\\s\\S]*";
    /**
     * Matches any text containing "Non-global relation for /", with or without text or newlines
     * around it.
     */
    public static final String GLOBAL_FILTER = "[\\s\\S]*Non-global relation for /[\\s\\S]*";


    /***************************************  映射常量配置  ******************************************/
    /**
     * 映射
     */
    public class LogViewEntity {
        /**
         * Inside IConstant the simple name LogViewEntity means this nested class, so outside code
         * must write IConstant.LogViewEntity. Most strings equal field names of the entity class
         * of the same name; logTypeSearch and logUUID have no such field there.
         */
        public static final String JOB_ID = "logJobId";
        public static final String HOSTNAME = "logHostName";
        public static final String ADDNUM = "logAddNum";
        public static final String POINTER = "logPointer";
        public static final String SENDTIME = "logSendTime";
        public static final String TYPE = "logType";
        public static final String TYPE_SEARCH = "logTypeSearch";
        public static final String UPDATEDATE = "logUpdateDate";
        public static final String LOG = "logContent";
        public static final String END = "logEnd";
        public static final String UUID = "logUUID";
    }

    /**
     * ADF_CLIENT 配置
     */
    public class ADF_CLIENT {
        /**
         * Keys under which a login name, password and view region are looked up.
         */
        public static final String LOGIN_NAME = "login.name";
        public static final String LOGIN_PASSWORD = "login.password";
        public static final String VIEW_REGION = "view.region";
    }

    /**
     * LOG_FILE
     */
    public class LogFile {
        /**
         * Names of the XML file, its properties and property elements, the name attribute and the
         * LOG_HOME value that together identify one property.
         */
        public static final String LOG_FILE_NAME = "log4j2-worker.xml";
        public static final String PROPERTIES_NODE = "properties";
        public static final String PROPERTIE_NODE = "property";
        public static final String CHILD_NAME = "name";
        public static final String CHILD_NAME_VALUE = "LOG_HOME";
        public static final String REPLACE_FIX_LOG_FILE = "env:";
    }

    /**
     * KakfaPRO
     */
    public class KakfaPRO {
        /**
         * Keys read from kafka_log.properties: the topic to send to and the switch for Kafka log
         * writing.
         */
        public static final String SEND_TOPIC_NAME = "send.topic";
        public static final String PROPERTIES_FILE_NAME = "kafka_log.properties";
        public static final String ENABLE_FLAG_LOG = "log.writer.kafka.enable";
    }
}
