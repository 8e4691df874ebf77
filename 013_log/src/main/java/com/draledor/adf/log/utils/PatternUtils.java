/*
 * Holds precompiled regular expressions that sort worker log text into kinds: worker log file
 * names, the start and end of plan, compute and shuffle tasks, chunk and relation lines, and
 * metadata, remote-call, job-ready and shuffle messages. Some patterns also capture the 13-digit
 * job id, or the task type number after "-C-" or "-S-". Apart from the file-name pattern, each
 * pattern begins with [\s\S]*, some inside a group. Because that class includes line terminators,
 * matches() acts as a "contains" test even on text that spans several lines, with no DOTALL flag.
 * The static methods run the patterns on sample lines and print the results, and main runs only
 * the chunk check.
 */
package com.draledor.adf.log.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternUtils {

    /**
     * Both unescaped dots match any character, so "adf-worker01.example-worker.log" matches and so
     * would a name ending in "-worker_log".
     */
    public static final Pattern HOSTNAMEPATTERN = Pattern.compile("^adf.*-worker.log$");

    /**
     * The "]" outside a character class is a literal, so this needs "applyOrElse] Got task" with
     * "/plan" somewhere after it.
     */
    public static final Pattern LOG_START_PLAN_PATTERN = Pattern.compile("[\\s\\S]*applyOrElse] Got task[\\s\\S]*/plan[\\s\\S]*$");

    /**
     * End lines read "applyOrElse] Task", while start lines read "applyOrElse] Got task", so start
     * lines never match here. They also need "/plan planned" later in the text.
     */
    public static final Pattern LOG_END_PLAN_PATTERN = Pattern.compile("[\\s\\S]*applyOrElse] Task[\\s\\S]*/plan planned[\\s\\S]*$");

    /**
     * Group 1 is the 13 digits between a '-' and "/plan". For the sample plan line,
     * "-1529573822242/plan" gives 1529573822242.
     */
    public static final Pattern PLAN_START_JOBID_PATTERN = Pattern.compile("[\\s\\S]*-(\\d{13}?)/plan[\\s\\S]*");

    public static final Pattern PLAN_END_JOBID_PATTERN = Pattern.compile("[\\s\\S]*-(\\d{13}?)/plan[\\s\\S]*planned[\\s\\S]*");

    public static final Pattern LOG_START_COMPUTE_PATTERN = Pattern.compile("[\\s\\S]*applyOrElse] Got task[\\s\\S]*-C-[\\s\\S]*$");

    public static final Pattern LOG_END_COMPUTE_PATTERN = Pattern.compile("[\\s\\S]*applyOrElse] Task[\\s\\S]*-C-[\\s\\S]*computed[\\s\\S]*$");

    public static final Pattern COMPUTE_START_JOBID_PATTERN = Pattern.compile("[\\s\\S]*-(\\d{13}?)-C[\\s\\S]*");

    /**
     * Group 2 tries two digits before one. "-C-0 " gives "0" because the second character is a
     * space, and "-C-12" would give "12".
     */
    public static final Pattern COMPUTE_START_TYPE_PATTERN = Pattern.compile("[\\s\\S]*-(\\d{13})-C-(\\d{2}|\\d{1})[\\s\\S]*");

    /**
     * The leading greedy [\s\S]* backtracks to the last id that still has "computed" after it.
     */
    public static final Pattern COMPUTE_END_JOBID_PATTERN = Pattern.compile("[\\s\\S]*-(\\d{13}?)-C[\\s\\S]*computed[\\s\\S]*");

    public static final Pattern LOG_START_SHUFFLE_PATTERN = Pattern.compile("[\\s\\S]*applyOrElse] Got task[\\s\\S]*-S-[\\s\\S]*$");

    public static final Pattern LOG_END_SHUFFLE_PATTERN = Pattern.compile("[\\s\\S]*applyOrElse] Task[\\s\\S]*-S-[\\s\\S]*shuffled[\\s\\S]*$");

    public static final Pattern SHUFFLE_START_JOBID_PATTERN = Pattern.compile("[\\s\\S]*-(\\d{13}?)-S[\\s\\S]*");

    public static final Pattern SHUFFLE_START_TYPE_PATTERN = Pattern.compile("[\\s\\S]*-(\\d{13})-S-(\\d{2}|\\d{1})[\\s\\S]*");

    public static final Pattern SHUFFLE_END_JOBID_PATTERN = Pattern.compile("[\\s\\S]*-(\\d{13}?)-S[\\s\\S]*shuffled[\\s\\S]*");

    /**
     * These generic start and end tests tell the two kinds apart by "Got task" versus "Task" right
     * after "applyOrElse] ".
     */
    public static final Pattern LOG_START_PATTERN = Pattern.compile("[\\s\\S]*applyOrElse] Got task[\\s\\S]*$");

    public static final Pattern LOG_END_PATTERN = Pattern.compile("[\\s\\S]*applyOrElse] Task[\\s\\S]*$");

    /**
     * [\d+] is a class matching one digit or '+'. So "chunk-2357" matches on its first digit, but
     * "chunk-last-1981" does not, because 'l' follows "chunk-".
     */
    public static final Pattern CHUNK_FILTER_PATTERN = Pattern.compile("([\\s\\S]*chunk-[\\d+][\\s\\S]*)");

    /**
     * In each alternative, "(" opens a group and "." matches any character. The chunk id must come
     * after a ViewActor.postStop or a ChunkActor.onViewComputed marker.
     */
    public static final Pattern EDN_CHUNK_FILTER_PATTERN = Pattern.compile("([\\s\\S]*ViewActor.postStop([\\s\\S]*chunk-[\\d+][\\s\\S]*))|([\\s\\S]*ChunkActor.onViewComputed([\\s\\S]*chunk-[\\d+][\\s\\S]*))");

    public static final Pattern LAST_CHUNK_FILTER_PATTERN = Pattern.compile("[\\s\\S]*chunk-last-[\\d+][\\s\\S]*");

    public static final Pattern CREATE_CHUNK_FILTER_PATTERN = Pattern.compile("[\\s\\S]*CreateChunk chunkSize:[\\d+][\\s\\S]*([\\s\\S]*chunk-[\\d+][\\s\\S]*)");

    /**
     * Either alternative is enough, so this accepts both numbered chunks and "chunk-last-" chunks.
     */
    public static final Pattern ALL_CHUNK_FILTER_PATTERN = Pattern.compile("([\\s\\S]*chunk-[\\d+][\\s\\S]*)|([\\s\\S]*chunk-last-[\\d+][\\s\\S]*)");

    public static final Pattern RELATION_FILTER_PATTERN = Pattern.compile("[\\s\\S]*processRelation] Create relation:[\\s\\S]*");

    public static final Pattern METADATA_FILTER_PATTERN = Pattern.compile("[\\s\\S]*CurationUtils.getRegionMetaData][\\s\\S]*");

    public static final Pattern REMOTECALL_FILTER_PATTERN = Pattern.compile("[\\s\\S]*ADFFunctionTemplate.doRemoteCall][\\s\\S]*");

    /**
     * "$" follows the literal text directly, so a line that ends in a newline fails matches().
     * Nothing after "$" consumes the terminator.
     */
    public static final Pattern RECEIVEJOB_FILTER_PATTERN = Pattern.compile("[\\s\\S]*applyOrElse] Received job ready message from master$");

    public static final Pattern SHUFFLE_FILTER_PATTERN = Pattern.compile("[\\s\\S]*WanShuffleUtils.getSubRegionDataByFK] Relation data shuffle[\\s\\S]*");

    public static final Pattern GLOBAL_FILTER_PATTERN = Pattern.compile("[\\s\\S]*Non-global relation for /[\\s\\S]*");


    public static void main(String args[]) {
        // Only the chunk check runs. The other sample methods are called nowhere in the code
        // shown.
        checkChunk();
    }

    public static void checkChunk() {
        String log = "[2018-07-20 13:46:53,930 INFO PartitionActor.createChunk] CreateChunk chunkSize:500 sessionId:/user/curation-supervisor/-hcs-likp/partition-0/chunk-2357\n";
        // Prints true: "chunkSize:5" satisfies the first [\d+], "chunk-2" the second, and the
        // trailing newline falls into [\s\S]*.
        System.out.println(CREATE_CHUNK_FILTER_PATTERN.matcher(log).matches());
    }

    public static void getComputetype() {
        String log = "[2018-07-15 09:51:53,168 INFO WorkerActor$$anonfun$idle$1.applyOrElse] Got task:Cucumber-test-OMPGdmDemandSTO-1531662689166-C-0 2018-07-15 09:51:52//omp/gdm_demand [2018-07-15 09:51:53,168 INFO WorkExecutorActor.doComputeTask] \n";
        Matcher m = COMPUTE_START_TYPE_PATTERN.matcher(log);
        // find() locates the id and type, and this prints "0" for the sample "-C-0" task.
        if (m.find()) {
            System.out.println(m.group(2));
        } else {
            System.out.println("not found");
        }

    }


    public static void testRelationFilter() {
        String log = "[2018-06-25 23:37:44,868 INFO ChunkActor.processRelation] Create relation:/edm/mfg_order_itm for /edm/mfg_order\n";
        // Each of the four lines prints true. The trailing newline in the first three and its
        // absence in the fourth make no difference.
        System.out.println(RELATION_FILTER_PATTERN.matcher(log).matches());
        log = "[2018-06-25 23:37:44,868 INFO ChunkActor.processRelation] Create relation:/edm/mfg_rtng_itm_nde for /edm/mfg_order\n";
        System.out.println(RELATION_FILTER_PATTERN.matcher(log).matches());
        log = "[2018-06-25 23:37:44,868 INFO ChunkActor.processRelation] Create relation:/edm/mfg_order_rtng for /edm/mfg_order\n";
        System.out.println(RELATION_FILTER_PATTERN.matcher(log).matches());
        log = "[2018-06-25 23:37:44,868 INFO ChunkActor.processRelation] Create relation:/plan/cns_plan_parameter for /edm/mfg_order";
        System.out.println(RELATION_FILTER_PATTERN.matcher(log).matches());

    }

    public static void testChunkFilter() {
        String log = "[2018-06-25 23:37:44,565 INFO ViewActor.onIndexReady] onIndexReady:/edm/matl_prod_versn size;27139 arrived:[/edm/material_global_v1, /edm/matl_prod_versn, /edm/mfg_order, /edm/mfg_order_itm, /edm/mfg_order_rtng, /edm/mfg_rtng_itm_nde, /edm/wrk_ctr, /plan/cns_plan_parameter, /project_one/t430] sessionId:/user/curation-supervisor/-edm-mfg_order/partition-0/chunk-1991";
        System.out.println(CHUNK_FILTER_PATTERN.matcher(log).matches());

        log = "  [2018-06-25 23:37:44,594 INFO ChunkActor.onViewComputed] Chunk computed:/user/curation-supervisor/-edm-mfg_order/partition-0/chunk-last-1981";
        // Prints false, since "chunk-last-1981" has no digit right after "chunk-".
        // ALL_CHUNK_FILTER_PATTERN would accept it.
        System.out.println(CHUNK_FILTER_PATTERN.matcher(log).matches());
    }

    public static void testReceiveFilter() {
        String fileName = "adf-worker01.example-worker.log";
        System.out.println(HOSTNAMEPATTERN.matcher(fileName).matches());

        //test filter
        String start_compute_Log = "[2018-06-21 05:37:05,416 INFO WorkerActor$$anonfun$idle$1.applyOrElse] Got task:App-nextgen-mtlPharmEurope2UomDim-1529573822242-C-0 2018-06-21 05:37:02//nextgen/uom_dimension\n";
        String end_compute_Log = "[2018-06-21 05:40:11,009 INFO WorkerActor$$anonfun$working$1.applyOrElse] Task App-nextgen-mtlPharmEurope2UomDim-1529573822242-C-0 computed.\nTask App-nextgen-mtlPharmEurope2UomDim-1529573822242-C-0 computed.\n";

        String start_plan_Log = "[2018-06-21 05:37:02,363 INFO WorkerActor$$anonfun$idle$1.applyOrElse] Got task:App-nextgen-mtlPharmEurope2UomDim-1529573822242/plan 2018-06-21 05:37:02//nextgen/uom_dimension \n";
        String end_plan_Log = "[2018-06-21 05:37:05,410 INFO WorkerActor$$anonfun$working$1.applyOrElse] Task App-nextgen-mtlPharmEurope2UomDim-1529573822242/plan planned , needWanShuffle:false.\n";

        String otherLog = "[2018-06-21 05:33:46,194 INFO ViewActor.postStop] View actor stopped,sessionId:/user/curation-supervisor/-europe2-marm/partition-0/chunk-82\n";

        // Expected output from these four lines, in order: true, false, false, true. Only start
        // text contains "Got task", and only end text contains "Task ... /plan planned".
        System.out.println(LOG_START_PLAN_PATTERN.matcher(start_plan_Log + otherLog).matches());
        System.out.println(LOG_START_PLAN_PATTERN.matcher(end_plan_Log + otherLog + otherLog).matches());
        System.out.println(LOG_END_PLAN_PATTERN.matcher(start_plan_Log + otherLog + otherLog).matches());
        System.out.println(LOG_END_PLAN_PATTERN.matcher(end_plan_Log + otherLog + otherLog).matches());

        // Removing the newlines does not change the result, which is true, because [\s\S] already
        // spans lines. The next three lines print false, false, true.
        System.out.println(LOG_START_COMPUTE_PATTERN.matcher((start_compute_Log + otherLog + otherLog).replaceAll("\n", "")).matches());
        System.out.println(LOG_START_COMPUTE_PATTERN.matcher(end_compute_Log + otherLog + otherLog).matches());
        System.out.println(LOG_END_COMPUTE_PATTERN.matcher(start_compute_Log + otherLog + otherLog).matches());
        System.out.println(LOG_END_COMPUTE_PATTERN.matcher(end_compute_Log + otherLog + otherLog).matches());


        Matcher m = PLAN_START_JOBID_PATTERN.matcher(start_plan_Log);
        if (m.find()) {
            System.out.println(m.group(1));
        }
        m = PLAN_END_JOBID_PATTERN.matcher(end_plan_Log);
        if (m.find()) {
            System.out.println(m.group(1));
        }
        m = COMPUTE_START_JOBID_PATTERN.matcher(start_compute_Log);
        if (m.find()) {
            System.out.println(m.group(1));
        }
        // The end line repeats the task twice, but both copies carry the same id, so group 1 is
        // 1529573822242 either way.
        m = COMPUTE_END_JOBID_PATTERN.matcher(end_compute_Log);
        if (m.find()) {
            System.out.println(m.group(1));
        }
    }
}
