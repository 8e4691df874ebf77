/*
 * Declares the option set of the implajdbcadf job module as a Spring XD options class. The
 * container creates it, calls the setter of each @ModuleOption for every option given when the job
 * is defined, and reads the getters for the values that fill the module's placeholders. An option
 * that is not given keeps its field initializer. Option names come from the setter's property
 * name, so renaming a setter also renames the option users must type.
 */
package com.draledor.adf.springxd.implajdbcadf;

import org.springframework.xd.module.options.spi.Mixin;
import org.springframework.xd.module.options.spi.ModuleOption;

/**
 * Options of the job module "implajdbcadf" (config/implajdbcadf.xml): the connection and query
 * options of the two mixins for the reader, and the grid, load and report options of the writer
 * and the listeners. Each field initializer is the value used when the option is not given; the
 * options left null have no default and must be given.
 */
@Mixin({ DataSourceMixin.class, QueryClauseMixin.class })
public class ImpalaJdbcAdfOptionsMetadata {

	// Allows 1000 rows per chunk when the option is not given; the setter takes any int, and no
	// range is checked here.
	private int commitInterval = 1000;
	// The naming server and the locators are separate options, though both default to the same
	// single local address written as host[port], so a grid on another host needs both set.
	private String namingServer = "127.0.0.1[10334]";
	private String locators = "127.0.0.1[10334]";
	private String grid = "adf-grid";
	private String path;
	private String username;
	private String password;
	// Keys and columns default to empty text, not null, so an option left out reads as an empty
	// list rather than a missing value.
	private String keys = "";
	private String columns = "";
	// Four of these flags default to false; only trimKey starts true, so a run trims keys unless
	// it passes trimKey=false.
	private boolean trimKey = true;
	private boolean keyAddUUID = false;
	private boolean fullLoad = false;
	private boolean cdcMode = false;
	private boolean cleanData = false;
	private boolean reportFlg = false;
	private String reportLocation = "report";
	// Together these drive the report's data check: checkDataSize rows are kept per chunk and
	// randomSize of them are compared, with 0 meaning every kept row, as the option texts below
	// state.
	private int checkDataSize = 10;
	private int randomSize = 0;
	private String titlePageContent = "";

	public int getCommitInterval() {
		return commitInterval;
	}

	@ModuleOption("the number of rows written in one chunk")
	public void setCommitInterval(int commitInterval) {
		this.commitInterval = commitInterval;
	}

	public String getNamingServer() {
		return namingServer;
	}

	@ModuleOption("the naming server of the grids, host[port]")
	public void setNamingServer(String namingServer) {
		this.namingServer = namingServer;
	}

	public String getLocators() {
		return locators;
	}

	@ModuleOption("the locators of the grid loaded into, host[port],...")
	public void setLocators(String locators) {
		this.locators = locators;
	}

	public String getGrid() {
		return grid;
	}

	@ModuleOption("the name of the grid loaded into")
	public void setGrid(String grid) {
		this.grid = grid;
	}

	public String getPath() {
		return path;
	}

	@ModuleOption("the path the rows are loaded into")
	public void setPath(String path) {
		this.path = path;
	}

	public String getUsername() {
		return username;
	}

	@ModuleOption("the grid user")
	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	// hidden keeps the password out of the option list Spring XD shows for the module, but the
	// password is still set and read like any other option.
	@ModuleOption(value = "the grid user's password", hidden = true)
	public void setPassword(String password) {
		this.password = password;
	}

	public String getKeys() {
		return keys;
	}

	@ModuleOption("the key columns of a row, split by comma; none gives each row a random key")
	public void setKeys(String keys) {
		this.keys = keys;
	}

	public String getColumns() {
		return columns;
	}

	@ModuleOption("the columns loaded, split by comma")
	public void setColumns(String columns) {
		this.columns = columns;
	}

	public boolean isTrimKey() {
		return trimKey;
	}

	@ModuleOption("trim the key values")
	public void setTrimKey(boolean trimKey) {
		this.trimKey = trimKey;
	}

	public boolean isKeyAddUUID() {
		return keyAddUUID;
	}

	@ModuleOption("add a random UUID to each key, so rows of equal keys are all kept")
	public void setKeyAddUUID(boolean keyAddUUID) {
		this.keyAddUUID = keyAddUUID;
	}

	public boolean isFullLoad() {
		return fullLoad;
	}

	@ModuleOption("mark the load as a full load")
	public void setFullLoad(boolean fullLoad) {
		this.fullLoad = fullLoad;
	}

	public boolean isCdcMode() {
		return cdcMode;
	}

	@ModuleOption("write through the grid's CDC service instead of a bulk put")
	public void setCdcMode(boolean cdcMode) {
		this.cdcMode = cdcMode;
	}

	public boolean isCleanData() {
		return cleanData;
	}

	@ModuleOption("remove the rows of the path before loading")
	public void setCleanData(boolean cleanData) {
		this.cleanData = cleanData;
	}

	public boolean isReportFlg() {
		return reportFlg;
	}

	@ModuleOption("count and check the rows loaded and write a report")
	public void setReportFlg(boolean reportFlg) {
		this.reportFlg = reportFlg;
	}

	public String getReportLocation() {
		return reportLocation;
	}

	@ModuleOption("the directory the report is written to")
	public void setReportLocation(String reportLocation) {
		this.reportLocation = reportLocation;
	}

	public int getCheckDataSize() {
		return checkDataSize;
	}

	@ModuleOption("the rows of each chunk kept for the check against the grid")
	public void setCheckDataSize(int checkDataSize) {
		this.checkDataSize = checkDataSize;
	}

	public int getRandomSize() {
		return randomSize;
	}

	@ModuleOption("how many of the kept rows are checked against the grid; 0 checks them all")
	public void setRandomSize(int randomSize) {
		this.randomSize = randomSize;
	}

	public String getTitlePageContent() {
		return titlePageContent;
	}

	@ModuleOption("the text of the report's title page")
	public void setTitlePageContent(String titlePageContent) {
		this.titlePageContent = titlePageContent;
	}
}
