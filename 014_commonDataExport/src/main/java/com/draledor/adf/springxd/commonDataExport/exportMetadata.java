/*
 * Holds the option values of a data-export module for the Spring XD runtime. Each setter carries
 * @ModuleOption, which exposes its property under the bean name, and each field initializer
 * supplies the value used when the option is not given. The options cover grid connection and
 * login, thread pool and batch limits, the read queue and wait, the query and delta filter, the
 * output file with its header, footer and columns, and the FTP transfer. The class only stores
 * values: no method reads another field or checks a value, so any int, string or null a setter
 * receives is kept as given.
 */
package com.draledor.adf.springxd.commonDataExport;

import org.springframework.xd.module.options.spi.ModuleOption;

public class exportMetadata {

	/**
	 * Both pool sizes default to 3; nothing here stops maxPoolSize from being set below
	 * corePoolSize.
	 */
	private int corePoolSize = 3;
	private int maxPoolSize = 3;
	private int throttleLimit = 10;
	private int commitInterval = 1000;
	private int batchSize = 500;
	private int skipLimit = 1000;
	private int retryLimit = 2;
	private String grid = "control";
	/**
	 * Host and port share one string, with the port in square brackets; ADFStreamReader writes its
	 * own namingServer string unchanged into ADFConfigHelper before login, so the value must
	 * already be in the form that helper expects.
	 */
	private String namingServer = "192.168.120.182[2181]";
	private String regionName = "cdc";
	/**
	 * ADFStreamReader passes its queueSize to DataBlockQueueCollector as the first constructor
	 * argument when it opens.
	 */
	private int queueSize = 10000;
	/**
	 * Boxed Long, so setMaxReadWaitTime accepts null, unlike the primitive long setter on
	 * ADFStreamReader. 5*1000L is 5000, and the reader polls its queue with that value in
	 * milliseconds, which is five seconds per attempt.
	 */
	private Long maxReadWaitTime = 5*1000L;
	/**
	 * The escaped backslash leaves one backslash, so the default is the Windows-style path c:\out.
	 */
	private String filePath = "c:\\out";
	private String fileName = "DATAEXPORT";
	private String fileType = "txt";
	private String aliasColumns = "";
	private boolean writerHeaderFlag = true;
	/**
	 * Grid credentials default to empty strings; ADFStreamReader passes its gridPassword through
	 * Cryption.interpret before handing it to login, instead of using it as given.
	 */
	private String gridUserName = "";
	private String gridPassword = "";
	private String ftpLocation;
	
	public String getFtpLocation() {
		return ftpLocation;
	}

	@ModuleOption("The FTP location")
	public void setFtpLocation(String ftpLocation) {
		this.ftpLocation = ftpLocation;
	}

	private String ftpHost = "ftp-host.example";
	
	public String getFtpHost() {
		return ftpHost;
	}

	@ModuleOption("The FTP Host name")
	public void setFtpHost(String ftpHost) {
		this.ftpHost = ftpHost;
	}

	private String ftpUser = "123";
	
	public String getFtpUser() {
		return ftpUser;
	}

	@ModuleOption("The FTP Username")
	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}

	private String ftpPassword = "123";
	
	public String getFtpPassword() {
		return ftpPassword;
	}

	@ModuleOption("The FTP Password")
	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	
	/**
	 * When this is false, FileItemReader.read returns null on every call, so no file is picked up
	 * for sending.
	 */
	private boolean ftpSendSwitch = true;
	
	public boolean isFtpSendSwitch() {
		return ftpSendSwitch;
	}

	@ModuleOption("The FTP send switch")
	public void setFtpSendSwitch(boolean ftpSendSwitch) {
		this.ftpSendSwitch = ftpSendSwitch;
	}

	/**
	 * Match-all default. When delta is on, ADFStreamReader checks whether the trimmed query equals
	 * "*:*". If it does, the query is replaced by the time and deleted-flag filter alone;
	 * otherwise that filter is joined onto it with &&.
	 */
	private String queryString = "*:*";
	/**
	 * Pattern letters run from year down to milliseconds and give 17 digits: 4 for yyyy, 2 each
	 * for MM, dd, HH, mm and ss, and 3 for SSS.
	 */
	private String fileNameDateFormat = "yyyyMMddHHmmssSSS";
	private String delimiter = ",";
	/**
	 * Empty by default; like aliasColumns, it is described as one comma-separated string rather
	 * than a list.
	 */
	private String sequenceColumns = "";
	/**
	 * Delta is off by default; deltaTime below is a seven-field slash-separated template that only
	 * matters when this flag is true.
	 */
	private boolean delta = false;
	private String deltaTime ="????/??/-1/??/??/??/???";
	
	public int getCorePoolSize() {
		return corePoolSize;
	}
	@ModuleOption("The Core Pool Size")
	public void setCorePoolSize(int corePoolSize) {
		this.corePoolSize = corePoolSize;
	}




	public int getMaxPoolSize() {
		return maxPoolSize;
	}
	@ModuleOption("The Max Pool Size")
	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	
	public int getThrottleLimit() {
		return throttleLimit;
	}
	@ModuleOption("The Throttle Limit")
	public void setThrottleLimit(int throttleLimit) {
		this.throttleLimit = throttleLimit;
	}
	
	public int getCommitInterval() {
		return commitInterval;
	}
	@ModuleOption("The Commit Interval")
	public void setCommitInterval(int commitInterval) {
		this.commitInterval = commitInterval;
	}
	
	public int getBatchSize() {
		return batchSize;
	}
	@ModuleOption("The Batch Size")
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	
	public int getSkipLimit() {
		return skipLimit;
	}
	@ModuleOption("The Skip Limit")
	public void setSkipLimit(int skipLimit) {
		this.skipLimit = skipLimit;
	}
	
	public int getRetryLimit() {
		return retryLimit;
	}
	@ModuleOption("The Retry Limit")
	public void setRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}
	
	public String getGrid() {
		return grid;
	}
	@ModuleOption("The Grid Name")
	public void setGrid(String grid) {
		this.grid = grid;
	}
	
	public String getNamingServer() {
		return namingServer;
	}
	@ModuleOption("The Naming Server")
	public void setNamingServer(String namingServer) {
		this.namingServer = namingServer;
	}
	
	public String getRegionName() {
		return regionName;
	}
	@ModuleOption("The Region Name")
	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}
	
	public int getQueueSize() {
		return queueSize;
	}
	@ModuleOption("read data queue size")
	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}
	
	public Long getMaxReadWaitTime() {
		return maxReadWaitTime;
	}
	@ModuleOption("THe max read wait time")
	public void setMaxReadWaitTime(Long maxReadWaitTime) {
		this.maxReadWaitTime = maxReadWaitTime;
	}

	public String getFilePath() {
		return filePath;
	}
	@ModuleOption("The writter's filepath")
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getFileName() {
		return fileName;
	}
	@ModuleOption("The writter's fileName")
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	public String getFileType() {
		return fileType;
	}

	@ModuleOption("The writter's fileType")
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	
	public String getQueryString() {
		return queryString;
	}
	@ModuleOption("Query string")
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}
	

	public String getFileNameDateFormat() {
		return fileNameDateFormat;
	}
	@ModuleOption("date fromat in the file name")
	public void setFileNameDateFormat(String fileNameDateFormat) {
		this.fileNameDateFormat = fileNameDateFormat;
	}
	
	public String getDelimiter() {
		return delimiter;
	}
	@ModuleOption("column delimiter of the output file")
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	public String getSequenceColumns() {
		return sequenceColumns;
	}
	@ModuleOption("sequence of columns in the output file, comma as the delimiter")
	public void setSequenceColumns(String sequenceColumns) {
		this.sequenceColumns = sequenceColumns;
	}
	
	public String getDeltaTime() {
		return deltaTime;
	}
	@ModuleOption("The Delta time format string, e.g one day ago: ????/??/-1/??/??/??/???")
	public void setDeltaTime(String deltaTime) {
		this.deltaTime = deltaTime;
	}
	
	public boolean isDelta() {
		return delta;
	}
	@ModuleOption("The Delta flag")
	public void setDelta(boolean delta) {
		this.delta = delta;
	}
	/**
	 * Default "/" is the filesystem root.
	 */
	private String archiveDirectory = "/";
	public String getArchiveDirectory() {
		return archiveDirectory;
	}
	@ModuleOption("Archive Directory")
	public void setArchiveDirectory(String archiveDirectory) {
		this.archiveDirectory = archiveDirectory;
	}

	public String getGridUserName() {
		return gridUserName;
	}
	@ModuleOption("gridUserName")
	public void setGridUserName(String gridUserName) {
		this.gridUserName = gridUserName;
	}


	public String getGridPassword() {
		return gridPassword;
	}
	@ModuleOption("gridPassword")
	public void setGridPassword(String gridPassword) {
		this.gridPassword = gridPassword;
	}

	public String getAliasColumns() {
		return aliasColumns;
	}
	@ModuleOption("alias of columns in the output file, comma as the delimiter")
	public void setAliasColumns(String aliasColumns) {
		this.aliasColumns = aliasColumns;
	}
	
	public boolean isWriterHeaderFlag() {
		return writerHeaderFlag;
	}
	@ModuleOption("if write header for export file")
	public void setWriterHeaderFlag(boolean writerHeaderFlag) {
		this.writerHeaderFlag = writerHeaderFlag;
	}

	/**
	 * Header and footer default to empty strings, not null.
	 */
	private String customizeHeader = "";

	public String getCustomizeHeader() {
		return customizeHeader;
	}
	@ModuleOption("to customize the header")
	public void setCustomizeHeader(String customizeHeader) {
		this.customizeHeader = customizeHeader;
	}

	private String customizeFooter = "";
	public String getCustomizeFooter() {
		return customizeFooter;
	}
	@ModuleOption("to customize the footer")
	public void setCustomizeFooter(String customizeFooter) {
		this.customizeFooter = customizeFooter;
	}


}
