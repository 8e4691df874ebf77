/*
 * Exports the entries of a region held in this member's primary buckets to a tab-separated data
 * file and a separate header file under GS_HOME/export, then copies both files into exportPath.
 * The steps run in a fixed order: build the file names, check that they stay inside the export
 * folder, write the rows, close the writers, and create empty files if no rows were written. The
 * copy always has files to work from. The result map gives the host, the local folder, the data
 * file name and the number of rows written. It is null if any I/O step fails.
 */
package com.draledor.adf.grid.plugin.core;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.CSVWriter;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

@RemoteService
public class ExportCsvToNasService {
	
	/**
	 * Used with matches(), so a whole field name is excluded only when it starts and ends with an
	 * underscore and has no other underscore inside. For example, "_ver_" is dropped, while
	 * "_a_b_" and "id" are kept.
	 */
	private static final Pattern EXCLUDE_HEADER = Pattern.compile("_[^_]+_");
	
	/**
	 * With no header fields given, the columns are taken from the first exported record.
	 */
	@RemoteMethod
	public Map<String,Object> export(String path, String exportPath){
		return export(path, exportPath, null);
	}

	@RemoteMethod
	public Map<String,Object> export(String path,String exportPath, String[] headerFields){
		Cache cache = CacheFactory.getAnyInstance();
		Region<?,?> region = cache.getRegion(path);
		
		long size = 0;
		
		//file: {GS_HOME}/export/{path with "/" replaced by "_"}-{nodeName}@{host with "." replaced by "_"}.tsv
		String host = getHostAddress();
		String nodeName = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.NODE_NAME);
		String gsHome = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.GS_HOME);
		String fileName = this.buildFileName(host,nodeName,path);
		// The header file name depends only on the path, not on the node. For example, "/orders"
		// gives "_orders_head.tsv".
		String headerName = path.replace("/", "_")+"_head.tsv";
		String localExportDir = gsHome+File.separatorChar+"export"+File.separatorChar;
		File f = new File(localExportDir);
		if(!f.exists()){
			f.mkdirs();
		}
		try {
			// Canonical paths reject any name that resolves outside the export folder, and the
			// method then returns null before anything is written.
			if(!isInsideDirectory(f, fileName) || !isInsideDirectory(f, headerName)){
				LogUtil.getCoreLog().error("Export file name is outside the export folder: " + path);
				return null;
			}
		} catch (IOException e) {
			LogUtil.getCoreLog().error(e);
			return null;
		}
		
		//default row header from first PdxInstance fields names.
		String[] cols=new String[0];
		CSVWriter writer = null;
		CSVWriter headerWriter = null;
		
		String fieldName = null;
		Matcher match = null;
		// Only a partitioned region is scanned. Any other region falls through to the empty-file
		// branch. Reading only primary buckets means each entry is exported by exactly one member.
		if(region instanceof PartitionedRegion){
			PartitionedRegion pr = (PartitionedRegion)region;
			PdxInstance pi = null;
			for(BucketRegion br : pr.getDataStore().getAllLocalPrimaryBucketRegions()){
				for(Iterator<?> it = br.values().iterator();it.hasNext();){
					size++;
					pi = (PdxInstance) it.next();
					// The first record creates both writers, and its field list fixes the columns
					// for every later row.
					if(writer == null){
						String[] fieldNamesArray;
						if(headerFields != null && headerFields.length > 0){
							fieldNamesArray = headerFields;
						}else{
							List<String> fieldNames = new ArrayList<String>(pi.getFieldNames());
							// The list is walked backwards, so removing an entry by index does not
							// shift the entries still to be visited.
							for(int i=fieldNames.size()-1;i>=0;i--){
								fieldName = fieldNames.get(i);
								if(StringUtils.isNotBlank(fieldName)){
									match = EXCLUDE_HEADER.matcher(fieldName);
									if(match.matches()){
										fieldNames.remove(i);
									}
								}
							}
							// Passing the zero-length cols array makes toArray allocate a new
							// array of the right size.
							fieldNamesArray = fieldNames.toArray(cols);
						}
						
						try {
							writer = new CSVWriter(localExportDir+fileName,fieldNamesArray);							
							//header writer is created only once, for the first data item.
							headerWriter = new CSVWriter(localExportDir+headerName,fieldNamesArray,true);
						} catch (IOException e) {
							LogUtil.getCoreLog().error(e);
							closeQuietly(writer);
							return null;
						}
						
					}
					try {
						writer.write(PdxUtils.pdxToMap(pi));
					} catch (IOException e) 
					{
						LogUtil.getCoreLog().error(e);
						// A row that fails to write is logged and not counted, so size reflects
						// only the rows written.
						size--;
					}
				}
				
			}

			if(writer!=null){
				try {
					writer.close();
				} catch (IOException e) {
					LogUtil.getCoreLog().error(e);
					closeQuietly(headerWriter);
					return null;
				}
			}

			if(headerWriter!=null){
				try {
					headerWriter.close();
				} catch (IOException e) {
					LogUtil.getCoreLog().error(e);
				}
			}
		}
		//no rows here: empty files, so no missing or earlier file is copied
		if(writer == null){
			try {
				new CSVWriter(localExportDir+fileName,cols).close();
				new CSVWriter(localExportDir+headerName,cols,true).close();
			} catch (IOException e) {
				LogUtil.getCoreLog().error(e);
				return null;
			}
		}
		try
		{
			File exportDirectory = new File(exportPath);
			// exportPath is treated as a directory, and each copy keeps the original file name.
			FileUtils.copyFileToDirectory(new File(localExportDir+headerName),exportDirectory);		
			FileUtils.copyFileToDirectory(new File(localExportDir+fileName),exportDirectory);		
		} catch (IOException e) 
		{
			LogUtil.getCoreLog().error(e);
			return null;
		}
		
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("host", host);
		// filePath is the local export folder, not exportPath.
		map.put("filePath", localExportDir);
		map.put("fileName", fileName);
		map.put("size", size);
		return map;
	}
	
	private void closeQuietly(CSVWriter w){
		if(w!=null){
			try {
				w.close();
			} catch (IOException e) {
				LogUtil.getCoreLog().error(e);
			}
		}
	}
	
	/**
	 * The separator appended to base keeps a sibling folder such as "export2" from passing the
	 * prefix check.
	 */
	private boolean isInsideDirectory(File dir, String name) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return new File(dir, name).getCanonicalPath().startsWith(base);
	}
	
	private String buildFileName(String host,String nodeName,String path){
		StringBuilder sb = new StringBuilder(128);
		sb.append(path.replace("/", "_")).append("-").append(nodeName).append("@").append(host.replace(".", "_")).append(".tsv");
		return sb.toString();
	}
	
	private String getHostAddress(){
		String ip ="";
		try {
			InetAddress addr = InetAddress.getLocalHost();
			ip = addr.getHostAddress().toString();
		} catch (Exception e) {
			// If the address cannot be resolved, the exception message is used as the host. It
			// then appears in the file name and in the returned map.
			ip = e.getMessage();
			LogUtil.getAppLog().error("get Ip error:",e);
		}
		return ip;
	}

}
