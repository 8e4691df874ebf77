/*
 * Creates and destroys GemFire regions (called paths here) and disk stores on the local cache
 * member, and rebuilds the user-defined ones from stored requests. createPath and createDiskStore
 * first record the request in a syselement store, then return the live object if the cache already
 * has it, or build it. Path building runs doCreatePath → createParentRegions → attributeTemplate,
 * which adds listeners, partition settings, eviction, async queues, disk store and compressor, and
 * then a Spring Data GemFire factory bean. destroyPath runs dependency checks and, for partitioned
 * regions, an async-queue drain check before removing dependents and then the region. A persistent
 * path needs its disk store already present, so stored disk stores must be loaded before stored
 * paths.
 */
package com.draledor.adf.grid.manager.gemfire;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.DataPolicy;
import com.gemstone.gemfire.cache.DiskStore;
import com.gemstone.gemfire.cache.EvictionAction;
import com.gemstone.gemfire.cache.EvictionAttributes;
import com.gemstone.gemfire.cache.PartitionAttributes;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionAttributes;
import com.gemstone.gemfire.cache.RegionFactory;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventQueue;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventQueueFactory;
import com.gemstone.gemfire.cache.partition.PartitionListener;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.compression.Compressor;
import com.gemstone.gemfire.internal.ClassPathLoader;
import com.gemstone.gemfire.management.internal.cli.util.RegionPath;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.manager.gemfire.syselements.PathDestroyManager;
import com.draledor.adf.grid.manager.gemfire.syselements.SyselementService;
import com.draledor.adf.grid.manager.gemfire.syselements.SyselementServiceFactory;
import com.draledor.adf.grid.support.IGridService;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.support.gemfire.ADFPartitionResolver;
import com.draledor.adf.grid.support.listener.ADFCacheListener;
import com.draledor.adf.grid.support.listener.ADFCacheWriter;
import com.draledor.adf.grid.support.listener.AdfPartitionListener;
import com.draledor.adf.grid.support.listener.EntryAsyncListener;
import com.draledor.adf.grid.support.management.DiskRequest;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.gemfire.DiskStoreFactoryBean;
import org.springframework.data.gemfire.EvictionActionType;
import org.springframework.data.gemfire.EvictionPolicyType;
import org.springframework.data.gemfire.PartitionAttributesFactoryBean;
import org.springframework.data.gemfire.RegionAttributesFactoryBean;
import org.springframework.data.gemfire.RegionFactoryBean;
import org.springframework.data.gemfire.config.PartitionRegionFactoryBeanExt;
import org.springframework.data.gemfire.config.ReplicatedRegionFactoryBeanExt;

/**
 * Stateless apart from constants: every operation fetches the cache through
 * CacheFactory.getAnyInstance(), so the cache must already exist when any method runs.
 */
public class PathManager {

    /**
     * Eagerly built singleton; the private constructor leaves getInstance as the only way to reach
     * it.
     */
    private static final PathManager INST = new PathManager();

    /**
     * Prefix of per-path async queue ids built by getQueueId.
     */
    private final static String QUEUE_NAME_PRERIX="AQ_";

    /**
     * Queue id that replicated regions attach to; this class only refers to it by id and never
     * creates a queue with it.
     */
    private final static String repl_aq_name = "_adf_solr_queue_repl";
    /**
     * Disk store named in every per-path queue that createQueue builds; this class does not create
     * it.
     */
    private final static String aq_diskstore = "_adf_solr_queue_ds";
    /**
     * First argument to WorkPathHelper.diskStore, which picks the directory for user-defined disk
     * stores.
     */
    private final static String DISK_UDF ="UDF";
    private PathManager() {

    }
    
    public final static PathManager getInstance() {
        return INST;
    }

    /**
     * Diagnostic entry point: prints the segments of the escaped path "test", then initializes
     * config and log4j, in that order.
     */
    public static void main(String[] args) {
        String escapedPath = GridPathNameUtil.escapePath("test");
        String[] segments = escapedPath.split("/");
        System.out.println(Arrays.asList(segments));

        ADFConfigHelper.initConfig();
        ADFConfigHelper.initLog4j();

    }

    /**
     * The request is saved only when nothing is stored under its full path, so a repeated call
     * keeps the first stored request. Saving comes before the region check, so a request is
     * recorded even when the region already exists. Success then tracks whether doCreatePath
     * returned a region. Any exception gives success false with the exception text as the
     * description.
     */
    public CreatorResult<Region> createPath(PathRequest req) {
        CreatorResult<Region> lr = new CreatorResult<Region>();
        try {

            //if persist to syselements
            SyselementService<String, PathRequest> srv = SyselementServiceFactory.getUDFPathService();
            PathRequest existReq = srv.get(req.getFullPath());
            if (existReq == null) {
                srv.save(req.getFullPath(), req);
            }
            Cache cache = CacheFactory.getAnyInstance();
            // An existing region is returned as success without comparing its attributes to the
            // request.
            Region existRegion = cache.getRegion(req.getFullPath());
            if (existRegion != null) {
                lr.setObject(existRegion);
                lr.setDesc("Region " + req.getFullPath() + " exists.");
                lr.setSuccess(true);
                return lr;
            }

            //gemfire create region
            Region r = doCreatePath(cache, req);
            lr.setObject(r);
            lr.setSuccess(r != null);
            lr.setDesc(req.getFullPath() + " created");
            LogUtil.getAuditLog().info("DataStore create region : {} ",req.getFullPath());
            return lr;
        } catch (Exception e) {
            lr.setSuccess(false);
            lr.setDesc(e.toString());
            LogUtil.getCoreLog().error(req.getFullPath() ,e);
            return lr;
        }
    }

    /**
     * RegionPath splits the full path: its last segment becomes the region name, and the parent
     * part is built or found by createParentRegions before this region is attached under it.
     */
    private Region doCreatePath(Cache cache, PathRequest req) throws Exception {
        RegionPath regionPath = new RegionPath(req.getFullPath());
        String regionName = regionPath.getName();
        LogUtil.getCoreLog().debug("Prepare create path:{} regionName:{} parent:{}",req.getFullPath(),regionName,regionPath.getParent());

        //create parent region  if not exists
        Region parent = createParentRegions(cache, regionPath.getParent());

        // A replicated path takes the replicated-region bean: the partitioned one forces PARTITION.
        RegionFactoryBean bean;
        // Resolver columns apply only to the partitioned bean. The temporal, Lucene and logic-key
        // flags go to either bean.
        if (req.isPartition()) {
            PartitionRegionFactoryBeanExt pbean = new PartitionRegionFactoryBeanExt();
            pbean.setEnableTemporal(req.isEnabledTemporal());
            pbean.setEnableLucene(req.isEnabledLucene());
            pbean.setEnableLogicKey(req.isEnableLogicKey());
            pbean.setResolverColumns(req.getResolverColumns());
            bean = pbean;
        } else {
            ReplicatedRegionFactoryBeanExt rbean = new ReplicatedRegionFactoryBeanExt();
            rbean.setEnableTemporal(req.isEnabledTemporal());
            rbean.setEnableLucene(req.isEnabledLucene());
            rbean.setEnableLogicKey(req.isEnableLogicKey());
            bean = rbean;
        }
        // parent is null for a top-level path, because createParentRegions returns null when the
        // parent has no segments.
        bean.setParent(parent);

        RegionAttributes attr = attributeTemplate(cache, req);

        // Persistence is set on the bean as well as through the data policy chosen in
        // attributeTemplate.
        bean.setPersistent(req.isPersistence());
        bean.setAttributes(attr);
        bean.setName(regionName);
        bean.setCache(cache);

        // Failures while the bean builds the region are printed and turned into null. createPath
        // reports null as success false, and loadAllUDFPaths logs it as a failed path.
        try {
            bean.afterPropertiesSet();
            Region pr = bean.getObject();
            return pr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Walks the escaped parent path one segment at a time, reusing regions that exist and creating
     * the missing ones. If the escaped path is /a/b, split gives ["", "a", "b"], so the loop
     * starts at index 1. "a" is looked up as a root region, or created, and "b" is then looked up
     * or created as a subregion of it.
     */
    protected Region createParentRegions(Cache cache, String fullPath) {
        String path = GridPathNameUtil.escapePath(fullPath);
        String[] names = path.split("/");
        Region pr = null;
        Region r = null;
        // One REPLICATE factory serves every missing level, so parents created here are plain
        // replicated regions without the listeners, writer or other settings from
        // attributeTemplate.
        RegionFactory rf = cache.createRegionFactory(RegionShortcut.REPLICATE);
        for (int i = 1 ; i < names.length ; i++ ) {
            String name = names[i];
            // Empty segments, such as those from doubled slashes, are skipped without changing the
            // current parent.
            if (StringUtils.isEmpty(name)) continue;//for "" under root	
            try {
                // With no parent chosen yet, the segment is treated as a root region of the cache.
                if (pr == null) {
                    r = cache.getRegion(name);
                    if (r != null) {
                        pr = r;
                        continue;
                    }
                    r = rf.create(name);
                } else {
                    r = pr.getSubregion(name);
                    if (r != null) {
                        pr = r;
                        continue;
                    }
                    r = rf.createSubregion(pr, name);
                }
            } catch (Exception e) {
                // A failed level is logged and thrown, so no later level is built in the wrong place.
                LogUtil.getCoreLog().warn("Create region failed. path {}, name is {}",
                        path , name, e);
                throw new IllegalStateException("Create region failed. path " + path + ", name is " + name, e);
            }
            // The newly created region becomes the parent for the next segment.
            pr = r;
        }
        // Returns the deepest region reached, or null when the path had no non-empty segment.
        return r;
    }

    /**
     * Read from config on every call, so a change to the flag affects regions created later.
     */
    private boolean isAQEnable() {
        boolean enableAQ = ADFConfigHelper.getBoolean("adf.async.queue.enable");
        return enableAQ;
    }

    /**
     * Mutates raFactory in place, and callers ignore the return value. It does nothing when
     * eviction is disabled. The defaults are heap-percentage eviction with action
     * OVERFLOW_TO_DISK.
     */
    private RegionAttributesFactoryBean setRegionEviction(RegionAttributesFactoryBean raFactory, String regionName) {
        boolean enableEviction = ADFConfigHelper.getBoolean("adf.eviction.enable");
        if ( raFactory == null || !enableEviction ) {
            return raFactory;
        }

        String type = ADFConfigHelper.getProperty("adf.eviction.type","HEAP_PERCENTAGE");
        String threshold = ADFConfigHelper.getProperty("adf.eviction.threshold","1");
        String action = ADFConfigHelper.getProperty("adf.eviction.action","OVERFLOW_TO_DISK");

        LogUtil.getCoreLog().info("Region {} add eviction attribute, type={}, threshold={}, action={}",regionName,type,threshold,action);
        try {

            // valueOf needs the exact enum constant name. An unknown action throws
            // IllegalArgumentException, which the catch below does not handle, so it propagates
            // through attributeTemplate to the caller of doCreatePath.
            EvictionAction evictionAction = EvictionActionType.valueOf(action).getEvictionAction();

            EvictionAttributes evictAttrs = null;
            // Type names match case-insensitively. Heap eviction ignores the threshold. For entry
            // count, a threshold of "1000" evicts least-recently-used entries beyond 1000. For
            // memory size, the threshold is the size limit with the default sizer.
            if( EvictionPolicyType.HEAP_PERCENTAGE.name().equalsIgnoreCase(type) ) {
                evictAttrs = EvictionAttributes.createLRUHeapAttributes(null,evictionAction);
            }
            else if ( EvictionPolicyType.ENTRY_COUNT.name().equalsIgnoreCase(type) ) {
                // A non-numeric threshold throws NumberFormatException here; it is caught below
                // and logged, and the region gets no eviction.
                evictAttrs = EvictionAttributes.createLRUEntryAttributes(Integer.valueOf(threshold),evictionAction);
            }
            else if ( EvictionPolicyType.MEMORY_SIZE.name().equalsIgnoreCase(type) ) {
                evictAttrs = EvictionAttributes.createLRUMemoryAttributes(Integer.valueOf(threshold),null,evictionAction);
            }
            else {
                // An unrecognized type leaves the region without eviction.
                return raFactory; // No policy set.
            }

            if( evictAttrs != null ) {
                raFactory.setEvictionAttributes(evictAttrs);
                LogUtil.getCoreLog().info("EvictionAttributes :" + evictAttrs.toString());
            }
            return raFactory;
        }catch(NumberFormatException e){
            LogUtil.getCoreLog().error("Set region eviction attribute failed. Type={}, Threshold={}, Action={}",type,threshold,action);
        }
        return raFactory;
    }


    /**
     * Every region gets the ADF cache listener and writer. Partitioned regions also get eviction,
     * partition attributes and a per-path async queue. Replicated regions get the shared queue id.
     * Persistence and compression apply to both kinds.
     */
    protected RegionAttributes attributeTemplate(Cache cache, PathRequest req) throws Exception {
        RegionAttributesFactoryBean raFactory = new RegionAttributesFactoryBean();
        raFactory.addCacheListener(new ADFCacheListener());
        raFactory.setCacheWriter(new ADFCacheWriter());

        if (req.isPartition()) {

            setRegionEviction(raFactory, req.getFullPath());

            PartitionAttributesFactoryBean paFactory = new PartitionAttributesFactoryBean();
            // Recovery delays, redundancy and bucket count come from global config, so every
            // partitioned path shares them. Only colocation comes from the request.
            paFactory.setRecoveryDelay(ADFConfigHelper.getLong("partition.recoveryDelay"));
            paFactory.setStartupRecoveryDelay(ADFConfigHelper.getLong("partition.startupRecoveryDelay"));
            paFactory.setRedundantCopies(ADFConfigHelper.getInteger("partition.redundantCopies"));
            paFactory.setTotalNumBuckets(ADFConfigHelper.getInteger("partition.totalNumBuckets"));
            paFactory.setPartitionResolver(new ADFPartitionResolver());
            paFactory.setPartitionListeners(Arrays.asList(new PartitionListener[] {new AdfPartitionListener()}));
            paFactory.setColocatedWith(req.getColocatedWith());
            paFactory.afterPropertiesSet();
            PartitionAttributes pa = paFactory.getObject();
            raFactory.setPartitionAttributes(pa);
            
            if (req.isPersistence()) {
                raFactory.setDataPolicy(DataPolicy.PERSISTENT_PARTITION);
            } else {
                raFactory.setDataPolicy(DataPolicy.PARTITION);
            }
            // When queues are enabled, a null queue means createQueue failed, and region creation
            // is aborted rather than leaving a region without its queue.
            if (isAQEnable()) {
                AsyncEventQueue queue = createQueue(req);
                if (queue == null) {
                    throw new ADFException("Create async event queue failed when create path:"+req.getFullPath());
                }
                raFactory.addAsyncEventQueueId(queue.getId());
             }
         } else {
            if (req.isPersistence()) {
                raFactory.setDataPolicy(DataPolicy.PERSISTENT_REPLICATE);
            } else {
                raFactory.setDataPolicy(DataPolicy.REPLICATE);
            }
            // Replicated regions are only linked to the shared queue id; no queue is created or
            // checked here.
            if (isAQEnable()) {
                raFactory.addAsyncEventQueueId(repl_aq_name);
             }
        }

        //handle persistence
        if (req.isPersistence()) {
             // Persistence requires a disk store name that is already known to this cache. The
             // check throws ADFException otherwise, which is why stored disk stores must be loaded
             // before stored persistent paths.
             if (StringUtils.isEmpty(req.getDiskStoreName())) {
                 throw new ADFException("No diskstore specified with persistence=true when create path:"+req.getFullPath());
             }
             DiskStore ds = cache.findDiskStore(req.getDiskStoreName());
             if (ds ==null) {
                 throw new ADFException("No diskstore:"+req.getDiskStoreName()+" found with persistence=true when create path:"+req.getFullPath());
             }
             raFactory.setDiskStoreName(req.getDiskStoreName());
             // Disk writes for persistent regions are asynchronous.
             raFactory.setDiskSynchronous(false);
        }
       //handle compressor
        if (!StringUtils.isEmpty(req.getCompressorClassName())) {
              // The compressor class is loaded through GemFire's class path loader and built with
              // its no-argument constructor. Any failure is only logged, and the region is created
              // uncompressed.
              try {
                  raFactory.setCompressor((Compressor) ClassPathLoader.getLatest().forName(req.getCompressorClassName()).newInstance());
              } catch (Exception e) {
                  LogUtil.getCoreLog().warn("Create path:{} , no compressor defined. {} ",req.getFullPath(),req.getCompressorClassName(),e);
              }
         }
        // Statistics are enabled on every region built here.
        raFactory.setStatisticsEnabled(true);
        RegionAttributes ra = raFactory.create();
        return ra;
    }
    
    /**
     * Each slash becomes an underscore after the prefix, so "/a/b" gives "AQ__a_b".
     */
    public String getQueueId(String fullPath) { 
        String id = QUEUE_NAME_PRERIX +fullPath.replace('/','_');
        return id;
    }
    /**
     * An existing queue with the same id is reused, so rebuilding a path does not fail on a
     * duplicate queue id. New queues are persistent, parallel and unconflated, with batch,
     * interval, thread and memory limits taken from config. Any exception is logged and null is
     * returned.
     */
    private AsyncEventQueue createQueue(PathRequest req) {
        AsyncEventQueue queue  = null;
        try {
            Cache cache = CacheFactory.getAnyInstance();
            String id = getQueueId(req.getFullPath());
            queue = cache.getAsyncEventQueue(id);
            if ( queue == null ) {
                String dname = aq_diskstore;
                AsyncEventQueueFactory factory = cache.createAsyncEventQueueFactory();
                factory.setPersistent(true);
                factory.setDiskStoreName(dname);
                factory.setParallel(true);
                factory.setDiskSynchronous(false);
                factory.setBatchSize(ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.ASYNC_QUEUE_BATCH_SIZE));
                factory.setBatchTimeInterval(ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.ASYNC_QUEUE_INTERVAL));
                factory.setDispatcherThreads(ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.ASYNC_QUEUE_DISP_THREADS));
                factory.setBatchConflationEnabled(false);

                factory.setMaximumQueueMemory(ADFConfigHelper.getInteger("gs.queue.max-mem"));

                queue = factory.create(id, new EntryAsyncListener());
            }
        } catch (Exception e) {
            LogUtil.getCoreLog().error("Create async event queue for id {} failed",req.getFullPath(),e);
        }
        return queue;
    }
    /**
     * Turns any exception from the destroy steps into a failed result carrying the exception
     * message.
     */
    public RemoteResult destroyPath(String fullPath,boolean force) {
        RemoteResult rr = new RemoteResult();
        try {
            return doDestroyPath(fullPath,force);
        }catch(Exception e) {
            rr.setSuccess(false);
            rr.setMessage("Destroy exception:"+e.getMessage());
        }
        return rr;
    }
    /**
     * Order matters: existence, then cluster dependency checks, then the async drain check, then
     * syselement dependents, and the region last. Each failing step returns before anything later
     * runs.
     */
    private RemoteResult doDestroyPath(String fullPath,boolean force) throws Exception {
        fullPath = GridPathNameUtil.escapePath(fullPath);
        long l0 = System.currentTimeMillis();
        RemoteResult rr = new RemoteResult();
        rr.setSuccess(true);
        Cache cache = CacheFactory.getAnyInstance();
        Region r = cache.getRegion(fullPath);
        if (r== null) {
            // Thrown here and converted by destroyPath into a failed result.
            throw new ADFException("No region "+fullPath+" exist on member:"+ADFConfigHelper.getMemberName());
        }
        //get dependancy check result
        RemoteResult checkResult = this.checkPathRelatedResources(fullPath, true);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        //make sure all async event is distributed.
        if (PartitionRegionHelper.isPartitionedRegion(r) && !force) {
            IGridService igs =  IBiz.lookup(IGridService.class);
            int queueSize =  igs.getQueueSize(fullPath);
            if (queueSize >0) {
                rr.setMessage("There are async events still processing,count="+queueSize);
                rr.setSuccess(false);
                return rr;
            }
        }
        
        // l1 is taken before the dependents and the region are destroyed, so the reported cost
        // covers only the lookups and checks.
        long l1 = System.currentTimeMillis();
        //destroy syselements
        RemoteResult beforeResult = PathDestroyManager.getInstance().destroyDependancy(fullPath,r);
        if (!beforeResult.isSuccess() ) {
            return beforeResult;
        }
        
        //destroy region
        r.destroyRegion();
        LogUtil.getCoreLog().debug("Region {} destroyed.",fullPath);
        LogUtil.getAuditLog().info("DataStore destroy Region : {} ",fullPath);
        rr.setSuccess(true);
        rr.setMessage("Destroy "+fullPath+"cost:"+(l1-l0));
        return rr;
    }
    
    /**
     * Runs the local check first, then the member-wide check through PathInternalService. If
     * either fails, the local result is merged into the member result and returned. When both
     * pass, a new RemoteResult is returned instead of either check result.
     */
    public RemoteResult checkPathRelatedResources(String fullPath,boolean forDestroy) {
        RemoteResult checkResultOnLocal = PathDestroyManager.getInstance().checkLocalDependancy(fullPath, forDestroy);
        LogUtil.getCoreLog().debug("Dependancy check on local node,result:{} msg:{}",checkResultOnLocal.isSuccess(),checkResultOnLocal.getMessage());

        PathInternalService urs =  IBiz.lookup(PathInternalService.class);
        //get dependancy check result
        RemoteResult checkResultOnMembers = urs.checkRemoteDependancy(fullPath, forDestroy);
        LogUtil.getCoreLog().debug("Dependancy check on each node,result:{} msg:{}",checkResultOnMembers.isSuccess(),checkResultOnMembers.getMessage());

        if (!checkResultOnLocal.isSuccess() || !checkResultOnMembers.isSuccess() ) {
            checkResultOnMembers.addResult(checkResultOnLocal);
            return checkResultOnMembers;
         }
        return new RemoteResult();
    }
    
    /**
     * Replays stored requests through doCreatePath directly, skipping createPath's save and
     * existing-region check. A failing path is logged and the loop continues with the next one.
     */
    public void loadAllUDFPaths() {
        Cache cache = CacheFactory.getAnyInstance();
        //if persist to syselements
        SyselementService<String, PathRequest> srv = SyselementServiceFactory.getUDFPathService();
        List<PathRequest> list = srv.getAll();
        if (list == null) return;
        // Sorting by path puts a parent ahead of its children, since "/a" sorts before "/a/b".
        // The disk store name only breaks ties between equal paths.
        list = sortRegionList(list);
        for ( PathRequest req : list ) {
            try {
                Region r = doCreatePath(cache, req);
                if (r == null ) {
                    LogUtil.getCoreLog().error("Intialize path:{} failed.",req.getFullPath());
                }
                else  {
                    LogUtil.getCoreLog().info("UDF path:{} loaded.",req.getFullPath());
                }
            }catch(Exception e) {
                LogUtil.getCoreLog().error("Intialize path:{} encounter exception.",req.getFullPath(),e);
            }
        }
    }
    
    /**
     * Sorts the list in place by full path, then by disk store name. A missing disk store name
     * sorts as an empty one.
     */
    private List<PathRequest> sortRegionList(List<PathRequest> list) {
        // Collections.sort is stable, so requests equal on both keys keep their stored order.
        Collections.sort(list, new Comparator<PathRequest>() {
            @Override
            public int compare(PathRequest o1, PathRequest o2 ) {
                //compare is by alphabet ,then by diskstore
                if (o1.getFullPath().equals(o2.getFullPath())){
                    return StringUtils.defaultString(o1.getDiskStoreName()).compareTo(StringUtils.defaultString(o2.getDiskStoreName()));
                }
                return o1.getFullPath().compareTo(o2.getFullPath());
            }
        });        
        return list;
    }
    
    /**
     * Follows the same save-then-check-then-create order as createPath. Any exception is printed
     * and null is returned, so callers must handle a null result as well as a failed one.
     */
    public CreatorResult<DiskStore> createDiskStore (DiskRequest req) {
        try {
            //if persist to syselements
            SyselementService<String, DiskRequest> srv = SyselementServiceFactory.getUDFDiskStoreService();
            DiskRequest existReq = srv.get(req.getName());
            if (existReq == null) {
                srv.save(req.getName(), req);
            }
            Cache cache = CacheFactory.getAnyInstance();
            DiskStore existRes = cache.findDiskStore(req.getName());
            if (existRes != null) {
                CreatorResult<DiskStore> lr = new CreatorResult<DiskStore>();
                lr.setObject(existRes);
                lr.setDesc("DiskStore " + req.getName() + " exists.");
                lr.setSuccess(true);
                return lr;
            }
            //gemfire create disk store
            DiskStore ds = doCreateDiskStore(cache, req);
            CreatorResult<DiskStore> lr = new CreatorResult<DiskStore>();
            lr.setObject(ds);
            lr.setSuccess(ds !=null);
            lr.setDesc("DiskStore created ");
            LogUtil.getAuditLog().info("DataStore create DiskStore : {}",ds.getName());
            return lr;         
        }catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public RemoteResult destroyDiskStore(String diskStoreName) {
        try {
            return doDestroyDiskStore(diskStoreName);
        }catch(Exception e) {
            e.printStackTrace();
            return null;
        }

    }
    /**
     * No path dependency is checked here before destroying. A missing store throws, and
     * destroyDiskStore turns that into a printed stack trace and a null result.
     */
    private RemoteResult doDestroyDiskStore(String diskStoreName) throws Exception {
        long l0 = System.currentTimeMillis();
        RemoteResult rr = new RemoteResult();
        //dependancy between path and disk should be managed by AdminDataPathService level(clustter-wide)
        Cache cache = CacheFactory.getAnyInstance();
        DiskStore ds = cache.findDiskStore(diskStoreName);
        if (ds ==null) {
            throw new ADFException("No diskStore "+diskStoreName+" exist on member:"+ADFConfigHelper.getMemberName());
        }
        ds.destroy();
        rr.setSuccess(true);
        rr.setMessage("cost:"+(System.currentTimeMillis() - l0));
        LogUtil.getAuditLog().info("DataStore destroy DiskStore : {} ",ds.getName());
        return rr;
    }
    /**
     * Each store gets one directory from WorkPathHelper under the UDF area, with size
     * Integer.MAX_VALUE. Compaction, oplog size, queue size, time interval and write buffer come
     * straight from the request.
     */
    private DiskStore doCreateDiskStore(Cache cache, DiskRequest req) throws Exception {
        DiskStoreFactoryBean bean =  new DiskStoreFactoryBean();
        bean.setAllowForceCompaction(req.isAllowForceCompaction());
        bean.setAutoCompact(req.isAutoCompact());
        bean.setBeanName(req.getName());
        bean.setCache(cache);
        bean.setCompactionThreshold(req.getCompactionThreshold());
        String fname = WorkPathHelper.diskStore(DISK_UDF,req.getName());
        DiskStoreFactoryBean.DiskDir dd = new DiskStoreFactoryBean.DiskDir(fname,Integer.MAX_VALUE);
        bean.setDiskDirs(Arrays.asList(dd));
        bean.setMaxOplogSize(req.getMaxOplogSize());
        bean.setQueueSize(req.getQueueSize());
        bean.setTimeInterval(req.getTimeInterval());
        bean.setWriteBufferSize(req.getWriteBufferSize());
        
        bean.afterPropertiesSet();
        DiskStore ds = bean.getObject();
        return ds;
    }
    /**
     * Replays every stored disk request through doCreateDiskStore. A failure is logged and the
     * loop continues. This must run before loadAllUDFPaths so that persistent paths find their
     * disk stores.
     */
    public void loadAllUDFDisks() {

        Cache cache = CacheFactory.getAnyInstance();
        //if persist to syselements
        SyselementService<String, DiskRequest> srv = SyselementServiceFactory.getUDFDiskStoreService();
        List<DiskRequest> list = srv.getAll();
        if (list == null) return;

        for ( DiskRequest req : list ) {
            try {
                DiskStore ds = doCreateDiskStore(cache, req);
                if (ds == null ) {
                    LogUtil.getCoreLog().error("Intialize diskstore:{} failed.",req.getName());
                }
                else  {
                    LogUtil.getCoreLog().info("UDF path:{} loaded.",req.getName());
                }
            }catch(Exception e) {
                LogUtil.getCoreLog().error("Intialize diskstore:{} encounter exception.",req.getName(),e);
            }
        }
    
    
    }
}
