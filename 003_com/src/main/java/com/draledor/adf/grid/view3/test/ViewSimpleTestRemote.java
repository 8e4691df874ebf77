/*
 * A remotely callable test harness for the view execution engine. It builds a fixed sample
 * ViewMeta that describes how view columns are filled: direct copies from the main region, a
 * constant default, joined lookups, and scripted generate rules. It deploys and translates that
 * meta into rule code and prints the results. It then feeds batches of ViewExecutionData to
 * ViewExecutionEngine by filling the context from ViewExecutionContext.currentContext() and
 * calling excute in mode "C". testFullCreate streams the main region's locally held entries in
 * chunks, and test4 registers the translated full-create code as a rule and runs it over ten
 * synthetic rows.
 */
package com.draledor.adf.grid.view3.test;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.perf.OperationStatItem;
import com.draledor.adf.grid.perf.PerfStatManager;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.domain.ViewColumnMapping;
import com.draledor.adf.grid.view.domain.ViewExecutionData;
import com.draledor.adf.grid.view.domain.ViewMeta;
import com.draledor.adf.grid.view3.exec.ViewExecParams;
import com.draledor.adf.grid.view3.exec.ViewExecutionContext;
import com.draledor.adf.grid.view3.exec.ViewExecutionEngine;
import com.draledor.adf.grid.view3.exec.ViewRuleExecHelper;
import com.draledor.adf.grid.view3.parse.ParsedViewMeta;
import com.draledor.adf.grid.view3.parse.ViewMetaDeployHelper;
import com.draledor.adf.grid.view3.parse.ViewMetaTranslateHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@RemoteService
public class ViewSimpleTestRemote {
    /**
     * Runs only test3, which deploys and translates the sample meta and prints the output; nothing
     * is passed to ViewExecutionEngine on this path.
     */
    public static void main(String[] args) throws Exception {

        ViewSimpleTestRemote localtest = new ViewSimpleTestRemote();
        localtest.test3();

    }
    
    void prepareData()  throws Exception{
    }
    
    @RemoteMethod
    public List<OperationStatItem> getPerfStats(){
        // Asks PerfStatManager to dump its statistics first, then returns its item list to the
        // remote caller.
        PerfStatManager.dump();
        return PerfStatManager.getStatItems();
    }
    
    @RemoteMethod
    public void setTraceTimer(long delta){
        // Forwards the delta unchanged; how it affects rule tracing is decided inside
        // ViewRuleExecHelper.
        ViewRuleExecHelper.setTraceTimer(delta);
    }
    
    /**
     * bulkSize must be nonzero, because counter%bulkSizeLimit would throw ArithmeticException on
     * the first entry. A negative value acts like its absolute value, since a remainder of zero
     * does not depend on the sign.
     */
    @RemoteMethod
    public void testFullCreate(int bulkSize) throws Exception {
        System.out.println(System.getProperties());
        ViewMeta viewMeta = getSampleMeta();
        
        String viewPaht = viewMeta.getViewPath();
        String mainPath = viewMeta.getMainPath();
        String unionCode = viewMeta.getUnionCode();
        
        ViewExecutionEngine vee = ViewExecutionEngine.getInstance();
        
        // If the main region is missing, only a warning is logged and nothing is executed.
        Region r = RegionHelper.getRegion(mainPath);
        if(r==null){
            LogUtil.getCoreLog().warn("Main region not found: {}",new Object[]{mainPath});
            return;
        }
        // only walk the primary buckets held by this member
        if(PartitionRegionHelper.isPartitionedRegion(r)){
            // Narrows the iteration to entries whose primary copy lives on this member, so
            // redundant secondary copies are not processed here.
            r = PartitionRegionHelper.getLocalPrimaryData(r);
        }
        
        Iterator<Entry<Object, Object>> itr = r.entrySet().iterator();
        // counter counts entries in the current batch and is reset after each flush. With 2500
        // entries and bulkSize 1000, excute runs at the 1000th and 2000th entries, and the
        // remaining 500 are flushed after the loop.
        int counter = 0; int bulkSizeLimit = bulkSize;
        List<ViewExecutionData> data = new ArrayList<ViewExecutionData>();
        while(itr.hasNext()){
            counter++;
            Entry<Object, Object> ent = itr.next();
            // Each region entry is wrapped as execution input before being added to the pending
            // batch.
            ViewExecutionData ved = ViewRuleExecHelper.newViewExecutionData(ent);
            data.add(ved);
            
            if(counter%bulkSizeLimit==0){
                // The engine takes no arguments, so the path, meta, batch list and mode must be
                // set on the current context before each excute call.
                ViewExecutionContext vec = ViewExecutionContext.currentContext();
                vec.setRawPath(mainPath);
                vec.setViewMeta(viewMeta);
                vec.setDataList(data);
                vec.setMode("C");
                vee.excute();
                
                // The same list instance is handed to the context and reused for the next batch,
                // so it is cleared only after excute returns.
                data.clear();
                counter = 0;
            }
        }
        
        // Flushes the partial last batch. When the entry count is an exact multiple of bulkSize,
        // or the region is empty, counter is 0 and no empty batch is executed.
        if(counter!=0){
            ViewExecutionContext vec = ViewExecutionContext.currentContext();
            vec.setRawPath(mainPath);
            vec.setViewMeta(viewMeta);
            vec.setDataList(data);
            vec.setMode("C");
            vee.excute();
        }
    }
    
    
    /**
     * Builds full-create parameters (mode "fullcreate", step "0") holding ten synthetic
     * main-region rows; test4 uses only the row list from it.
     */
    private ViewExecParams getSampleVep4FC(ViewMeta viewMeta,String viewPath,String unionCode){
        ViewExecParams vep = new ViewExecParams();
        vep.setViewPath(viewPath);
        vep.setUnionCode(unionCode);
        vep.setMode("fullcreate");
        vep.setStep("0");
        vep.setViewMeta(viewMeta);
        
        List<ViewExecutionData> data = new ArrayList<ViewExecutionData>();
        for(int i=0; i<10; i++){
            // Each call generates fresh random UUID keys, so rows never repeat across runs.
            JsonObject jok = JsonObject.create().append("key", UUID.randomUUID());
            // globalProductHierarchyVal is null when i%3==0 (i = 0, 3, 6, 9). Otherwise it is the
            // digit i repeated i times, since 48 is the code of '0': i=4 gives "4444". Only i=7
            // and i=8 reach the length of 6 that the gfoCode rule requires.
            JsonObject jov = JsonObject.create()
                         .append("mmitno", "mmitno_"+i )
                         .append("mmitty", "mmitty_"+i )
                         .append("mmunms", "mmunms_"+i )
                         .append("mmitds", "mmitds_"+i)
                         .append("globalProductHierarchyVal", (i%3==0)?null: StringUtils.repeat(((char)(48+(i%10)))+"", i));
            ViewExecutionData ved = new ViewExecutionData(jok.toJson(), jov);
            data.add(ved);
        }
       
        vep.setData(data);
        return vep;
    }


    void test2(){
        ViewMeta viewMeta = getSampleMeta();
        // Prints the parsed form of the sample meta without executing anything.
        System.out.println(ViewMetaDeployHelper.deployViewMeta(viewMeta));
    }
    
    
    void test3(){
        ViewMeta viewMeta = getSampleMeta();
        ParsedViewMeta pvm = ViewMetaDeployHelper.deployViewMeta(viewMeta);
        
        // The full-create translation is given the step-grouped column list, while the full-update
        // and single-update translations receive the whole parsed meta.
        System.out.println(ViewMetaTranslateHelper.trans4FC1(viewMeta, pvm.getVcmListByStep()));
        System.out.println(ViewMetaTranslateHelper.trans4FU1(viewMeta, pvm));        
        System.out.println(ViewMetaTranslateHelper.trans4SU1(viewMeta, pvm));
        
         System.out.println("=================================================");
        // Prints the parsed sub-groups of column mappings after the three translations.
        Map<String,List<ViewColumnMapping>> subGroups = pvm.getSubGroups();
        System.out.println(subGroups);
        
        for(Entry<String, List<ViewColumnMapping>> entry : subGroups.entrySet()){
        }
        
    }
    
    @RemoteMethod
    public void test4() throws Exception{
        ViewMeta viewMeta = getSampleMeta();
        String viewPath = viewMeta.getViewPath();
        String mainPath = viewMeta.getMainPath();
        String unionCode = viewMeta.getUnionCode();
        // The rule name combines path and union code, for example "rule /view/leapfrog/material
        // ERP_SE_HBG fullcreate step0".
        String ruleName = "rule "+viewPath+" "+unionCode+" fullcreate step0";
        
        ParsedViewMeta pvm = ViewMetaDeployHelper.deployViewMeta(viewMeta);
        String code = ViewMetaTranslateHelper.trans4FC1(viewMeta, pvm.getVcmListByStep());
        System.out.println("======= drl begin ==========================================");
        System.out.println(code);
        System.out.println("======= drl end ==========================================");
        
        
        ViewExecutionEngine vee = ViewExecutionEngine.getInstance();
        // The generated code is registered before excute, so the rule exists when the batch runs;
        // getBytes uses the platform default charset.
        vee.addRule(ruleName, code.getBytes());
        
        ViewExecParams vep = getSampleVep4FC(viewMeta, viewPath, unionCode);
        
        ViewExecutionContext vec = ViewExecutionContext.currentContext();
        vec.setRawPath(mainPath);
        vec.setViewMeta(viewMeta);
        // Only the synthetic rows are taken from vep; the context mode is "C", as in
        // testFullCreate.
        vec.setDataList(vep.getData());
        vec.setMode("C");
        vee.excute();
    }
    
    /**
     * Returns a new sample meta on each call. The view key is the pair materialNumber plus
     * sourceSystem, and the columns are added in the order the numbered blocks show.
     */
    public static ViewMeta getSampleMeta(){
        ViewMeta viewMeta = new ViewMeta();
        viewMeta.setMainPath("/movex/hbg/mitmas");
        viewMeta.setUnionCode("ERP_SE_HBG");
        viewMeta.setViewPath("/view/leapfrog/material");
        viewMeta.setPkcols(new String[]{"materialNumber","sourceSystem"});
        
        List<ViewColumnMapping> lstVCM = new ArrayList<ViewColumnMapping>();
        //1
        ViewColumnMapping vcm = new ViewColumnMapping();
        vcm.setViewColumn("materialNumber");
        vcm.setRawPath("/movex/hbg/mitmas");
        // A direct mapping: rawPath is the same as the main path, and the view column copies the
        // raw column mmitno.
        vcm.setRawColumn("mmitno");
        lstVCM.add(vcm);
        
        //2
        ViewColumnMapping vcm1 = new ViewColumnMapping();
        vcm1.setViewColumn("sourceSystem");
        // This column has no raw path; it gets a constant default that equals the meta's union
        // code.
        vcm1.setDefaultValue("ERP_SE_HBG");
        lstVCM.add(vcm1);
        
        //3
        ViewColumnMapping vcm2 = new ViewColumnMapping();
        vcm2.setViewColumn("materialType");
        vcm2.setRawPath("/movex/hbg/mitmas");
        vcm2.setRawColumn("mmitty");
        lstVCM.add(vcm2);
        
        //4
        ViewColumnMapping vcm3 = new ViewColumnMapping();
        vcm3.setViewColumn("baseUnit");
        vcm3.setRawPath("/movex/hbg/mitmas");
        vcm3.setRawColumn("mmunms");
        lstVCM.add(vcm3);
        
        //5
        ViewColumnMapping vcm4 = new ViewColumnMapping();
        vcm4.setViewColumn("description");
        vcm4.setRawPath("/movex/hbg/mitmas");
        vcm4.setRawColumn("mmitds");
        lstVCM.add(vcm4);
        
        //6
        ViewColumnMapping vcm5 = new ViewColumnMapping();
        vcm5.setViewColumn("stfMaterialNumber");
        // A generated column with order 1 that depends on view.materialNumber. Its script looks up
        // mppopn in /movex/hbg/mitpop and classifies rows with no result into step3 and the rest
        // into step2. It checks step2 against /stf/ecc/mara and sends misses to step2a. It then
        // merges step3 and step2a for a lookup in mara by materialNumber, and stores
        // stfMaterialNumber back from step3 and step2.
        vcm5.setGenerateOrder(1);
        vcm5.setPrecdingColumns("view.materialNumber");
        vcm5.setGenerateRules(new String[]{
"vep.clearWorkArea(\"step2\", \"step2a\", \"step3\");\r\n    "+
"vep.newWorkArea(\"tmp\")\r\n      "+
".fetchData(\"/movex/hbg/mitpop\", \"mpalwt=1 AND mpitno=view.materialNumber\", \"stfMaterialNumber\", \"mppopn\")\r\n      "+
".classify(\"view.stfMaterialNumber==null?\\\"step3\\\":\\\"step2\\\"\");\r\n    "+

"vep.getWorkArea(\"step2\")\r\n      "+
".fetchData(\"/stf/ecc/mara\", \"lmatnr=view.stfMaterialNumber\", \"stfMaterialNumber\", \"matnr\")\r\n      "+
".classify(\"view.stfMaterialNumber==null?\\\"step2a\\\":null\");\r\n    "+

"vep.mergeWorkArea(\"step3\", \"step2a\")\r\n      "+
".fetchData(\"/stf/ecc/mara\", \"lmatnr=view.materialNumber\", \"stfMaterialNumber\", \"matnr\");\r\n    "+
"vep.storeBack(\"stfMaterialNumber\", \"step3\", \"step2\");      \r\n"
        });
        // An empty update-rule array, unlike gfoCode, which supplies two update lines.
        vcm5.setUpdateRules(new String[]{});
        lstVCM.add(vcm5);
        
        //7
        ViewColumnMapping vcm6 = new ViewColumnMapping();
        vcm6.setViewColumn("materialGroup");
        vcm6.setRawPath("/stf/ecc/mara");
        vcm6.setRawColumn("matkl");
        // Columns 7 to 12 join their raw region on view.stfMaterialNumber, so they rely on the
        // value generated by column 6.
        vcm6.setJoinCondition("matnr=view.stfMaterialNumber");         
        lstVCM.add(vcm6);
        
        //8
        ViewColumnMapping vcm7 = new ViewColumnMapping();
        vcm7.setViewColumn("shelflifeDays");
        vcm7.setRawPath("/stf/ecc/mara");
        vcm7.setRawColumn("mhdhb");
        vcm7.setJoinCondition("matnr=view.stfMaterialNumber");
        lstVCM.add(vcm7);
        
        //9
        ViewColumnMapping vcm8 = new ViewColumnMapping();
        vcm8.setViewColumn("globalProductHierarchy");
        vcm8.setRawPath("/stf/ecc/mara");
        vcm8.setRawColumn("prdha");
        vcm8.setJoinCondition("matnr=view.stfMaterialNumber"); 
        lstVCM.add(vcm8);
        
        //10
        ViewColumnMapping vcm9 = new ViewColumnMapping();
        vcm9.setViewColumn("storageCondition");
        vcm9.setRawPath("/stf/ecc/mara");
        vcm9.setRawColumn("raube");
        vcm9.setJoinCondition("matnr=view.stfMaterialNumber");
        lstVCM.add(vcm9);
        
        //11
        ViewColumnMapping vcm10 = new ViewColumnMapping();
        vcm10.setViewColumn("temperatureCondition");
        vcm10.setRawPath("/stf/ecc/mara");
        vcm10.setRawColumn("tempb");
        vcm10.setJoinCondition("matnr=view.stfMaterialNumber");
        lstVCM.add(vcm10);
        
        //12
        ViewColumnMapping vcm11 = new ViewColumnMapping();
        vcm11.setViewColumn("productionLocation");
        vcm11.setRawPath("/stf/ecc/z2bdat_tc_mara");
        vcm11.setRawColumn("srcloc");
        vcm11.setJoinCondition("matnr=view.stfMaterialNumber");
        lstVCM.add(vcm11);
        
        //13
        ViewColumnMapping vcm12 = new ViewColumnMapping();
        vcm12.setViewColumn("productionLocationName2");
        vcm12.setRawPath("/stf/ecc/zeal");
        vcm12.setRawColumn("zalanam");
        // Joins on view.productionLocation, itself a joined value from column 12, which chains two
        // lookups.
        vcm12.setJoinCondition("zalaloc=view.productionLocation");
        lstVCM.add(vcm12);
        
        //14
        ViewColumnMapping vcm13 = new ViewColumnMapping();
        vcm13.setViewColumn("productionLocationName");
        // Order 2 fetches the same zalanam as column 13, but it opens its work area only for rows
        // where view.productionLocation is not null.
        vcm13.setGenerateOrder(2);
        vcm13.setPrecdingColumns("view.productionLocation");
        vcm13.setGenerateRules(new String[]{
"vep.newWorkArea(\"tmp\", \"view.productionLocation!=null\")\r\n      "+
".fetchData(\"/stf/ecc/zeal\", \"zalaloc=view.productionLocation\", \"productionLocationName\", \"zalanam\");\r\n\r\n    "+
"vep.storeBack(\"productionLocationName\", \"tmp\");      \r\n"
        });
        vcm13.setUpdateRules(new String[]{});
        lstVCM.add(vcm13);
        
        //15
        ViewColumnMapping vcm14 = new ViewColumnMapping();
        vcm14.setViewColumn("emsMaterialNumber");
        vcm14.setRawPath("/mdm/m_mdm_materials_42");
        vcm14.setRawColumn("zEnterpriseMaterialNumber");
        // A two-part join that uses both key columns of the view: materialNumber and the constant
        // sourceSystem.
        vcm14.setJoinCondition("mdmMaterialNumber=view.materialNumber AND zSourceSystemCode=view.sourceSystem");
        lstVCM.add(vcm14);
        
        //16
        ViewColumnMapping vcm15 = new ViewColumnMapping();
        vcm15.setViewColumn("gfoCode");
        // Order 3 reads the main-region field directly. For rows of at least 6 characters it
        // builds _gphv_3_6 from characters 3 to 5, so "7777777" gives "777". It looks that value
        // up as a brand for frCode, then maps frCode to gfoCode for rows classified into step2.
        vcm15.setGenerateOrder(3);
        vcm15.setPrecdingColumns("main.globalProductHierarchyVal");
        vcm15.setGenerateRules(new String[]{
"vep.clearWorkArea(\"step2\");\r\n    "+
"\r\n    vep.newWorkArea(\"tmp\", \"main.globalProductHierarchyVal !=null && main.globalProductHierarchyVal.length()>=6\")\r\n      "+ 
".buildField(\"_gphv_3_6\", \"main.globalProductHierarchyVal.substring(3, 6)\")\r\n      "+
".fetchData(\"/stf/ecc/z2bdat_brand_fr\", \"brand=view._gphv_3_6\", \"gfoCode\", \"frCode\")\r\n      "+
".classify(\"view.gfoCode !=null ? \\\"step2\\\" : null\");\r\n    "+
"\r\n    vep.getWorkArea(\"step2\")\r\n      "+
".fetchData(\"/stf/ecc/z2bdat_fr_gfo\", \"frCode=view.gfoCode\", \"gfoCode\", \"gfoCode\");\r\n      \r\n    "+
"vep.storeBack(\"gfoCode\", \"step2\");      \r\n"
        });
        // Each string is one custom update statement, and each one prints a marker line.
        vcm15.setUpdateRules(new String[]{
                "System.out.println(\"gfoCode cust upd code 1\");", 
                "System.out.println(\"gfoCode cust upd code 2nd line.\");"
        });
        lstVCM.add(vcm15);
        
        // The column list is attached only after every mapping has been built.
        viewMeta.setColumns(lstVCM);
        
        return viewMeta;
    }

}
