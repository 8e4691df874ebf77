/*
 * Spring Batch writer that sends each chunk of JSON records to a grid path, either as a bulk
 * import or through a change-data-capture service. afterPropertiesSet validates the settings,
 * connects, logs in and prepares the shared ADFImport with the service, trimming and UUID options.
 * write then puts the login session on the current thread if that thread has none, and picks a
 * route by cdcMode. Both routes build record keys the same way, from the columns parsed by
 * setKeys. Setters must run before afterPropertiesSet, which copies fullLoad, trimKey and
 * keyAddUUID into the importer only once.
 */
package com.draledor.adf.springxd.job.writer;

import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.config.annotations.EnableADF;
import com.draledor.adf.grid.auth.AuthService;
import com.draledor.adf.grid.auth.impl.AuthSessionContextHelper;
import com.draledor.adf.grid.auth.session.AuthInternalSession;
import com.draledor.adf.grid.client.api.support.BasicGridService;
import com.draledor.adf.grid.connect.ADFClient;
import com.draledor.adf.grid.etl.cdc.CdcService;
import com.draledor.adf.grid.etl.cdc.FilterObject;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.ImportUtils;
import com.draledor.adf.springxd.job.util.ADFImport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemWriter;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

@EnableADF
public class JsonItemDataWriter implements ItemWriter<JsonObject>,
		InitializingBean {

	private static final Logger logger = LoggerFactory
			.getLogger(JsonItemDataWriter.class);

	private String path;
	private String grid;
	private String namingServer;
	private String locators;
	private String username;
	private String password;

	/**
	 * Created in the constructor so that setTemporal, setColumns and setKeys can pass their values
	 * to it straight away.
	 */
	private ADFImport importData;
	private AuthService authService;
	/**
	 * Session from login, reused on every write thread that has no session of its own.
	 */
	private AuthInternalSession tlSession;
	private boolean cdcMode;
	private String[] keyArray;
	private boolean fullLoad;
	private IRemoteService<CdcService> cdcSrv;
	/**
	 * Trimming is on unless configured off, so keys ignore surrounding whitespace by default.
	 */
	private boolean trimKey = true;
	private boolean keyAddUUID;
	private boolean temporal;


	public JsonItemDataWriter() {
		importData = new ADFImport();
	}

	/**
	 * Synchronized, so chunks from several threads go one at a time through the single importer
	 * and service. A session already on the thread is kept, and only a missing one is filled with
	 * this writer's. Exceptions are logged with the chunk size and rethrown unchanged, so the step
	 * still sees the failure.
	 */
	@Override
	public synchronized void write(List<? extends JsonObject> items)
			throws Exception {
		try {
			if (AuthSessionContextHelper.getTlSession() == null) {
				AuthSessionContextHelper.setTlSession(tlSession);
			}

			if(cdcMode) {
				invokeCdcService(items);
			}else {
				invokeAdfImport(items);
			}
		} catch (Exception exception) {
			logger.error("Spring XD loading data failed. Items size : {}",
					items.size(), exception);
			throw exception;
		}
	}


	/**
	 * Builds one filter object per record, using the derived key as both key and resolver and the
	 * record JSON as value, then runs the service once for the path with the whole set. The
	 * service is looked up here if afterPropertiesSet did not set it.
	 */
	private void invokeCdcService(List<? extends JsonObject> items) {
		Set<FilterObject> filterSet = new HashSet<FilterObject>();
		for(int i = 0;i<items.size();i++){
			JsonObject jo = items.get(i);
			String key = findKey(jo);
			FilterObject fo = new FilterObject();
			fo.setKey(key);
			fo.setResolver(key);

			fo.setValue(jo.toJson());
			filterSet.add(fo);
		}
		if(cdcSrv == null)
			cdcSrv = IBiz.remote(CdcService.class);
		cdcSrv.onRegion(path, filterSet).execute();

	}


	/**
	 * Copies into a plain list because batchImport takes List<JsonObject>, not a list of a
	 * subtype.
	 */
	private void invokeAdfImport(List<? extends JsonObject> items) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		list.addAll(items);
		importData.batchImport(grid, path, list);
	}


	/**
	 * As ADFImport.findKey: with keyAddUUID, a random UUID is added to the key columns' values.
	 */
	private String findKey(JsonObject item) {
		if (keyArray == null)
			return UUID.randomUUID().toString();

		JsonObject pk = JsonObject.create();
		for (String key : keyArray) {
			if(this.isTrimKey()) {
				pk.append(key, item.getValue(key).trim());
			}else {
				pk.append(key, item.getValue(key));
			}

		}
		if (this.isKeyAddUUID()) {
			pk.append("UUID", UUID.randomUUID().toString());
		}
		return pk.toJson();
	}

	/**
	 * The locators and naming server are set as config properties before connecting, and login
	 * then looks up the auth bean. In CDC mode no grid service is handed to the importer.
	 * Otherwise the bean is chosen by temporal, which matches the importer's own lookup by audit.
	 * fullLoad can only switch the importer's flag on here, never off.
	 */
	@Override
	public void afterPropertiesSet() {
		Assert.notNull(locators, "ADF locators are required.");
		Assert.notNull(namingServer, "ADF naming servers are required.");
		Assert.notNull(username, "A username is required.");
		Assert.notNull(password, "A password is required.");
		Assert.notNull(grid, "A grid name is required.");
		Assert.notNull(path, "A path name is required.");

		ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.LOCATORS, locators);
		ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, namingServer);

		// connect always reports true, so this assertion passes whenever connectCm returns
		// normally.
		boolean isConnected = connect();
		Assert.isTrue(isConnected, "Connect to grid failed, locators are: "
				+ locators + ".");

		tlSession = login();
		Assert.notNull(tlSession,
				"Login to grid failed, username is: " + username + ".");

		if(fullLoad) {
			importData.setFullLoad(true);
		}
		BasicGridService bgsSrv = null;
		if(this.cdcMode) {
			cdcSrv = IBiz.remote(CdcService.class);
			Assert.notNull(cdcSrv, "Cannot get bean CDCService from IBiz.");
		}else {
		// Bean names match those in ADFImport.batchCommon, because setTemporal keeps the
		// importer's audit flag equal to temporal.
		if (temporal)
			bgsSrv = ADFContext.getBean("_adf_temporal_basic",
					BasicGridService.class);
		else
			bgsSrv = ADFContext.getBean("_adf_basic",
					BasicGridService.class);

		Assert.notNull(bgsSrv,
				"Cannot get bean BasicGridService from ADFContext.");
		importData.setBgsSrv(bgsSrv);
		}
		importData.setTrimKey(this.trimKey);
		importData.setKeyAddUUID(this.keyAddUUID);
	}

	private boolean connect() {
		ADFClient.connectCm(namingServer, grid);
		return true;
	}

	private AuthInternalSession login() {
		authService = ADFContext.getBean(AuthService.class);
		return authService.login(username, password);

	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getGrid() {
		return grid;
	}

	public void setGrid(String grid) {
		this.grid = grid;
	}

	public boolean isTemporal() {
		return temporal;
	}

	/**
	 * Passes the flag to the importer at once, so its audit wrapping and service choice follow it
	 * even before afterPropertiesSet.
	 */
	public void setTemporal(boolean temporal) {
		this.temporal = temporal;
		importData.setAudit(temporal);
	}

	/**
	 * Blank input stores null; otherwise the comma-separated pieces go through
	 * ImportUtils.parseColumns, and its result is stored in the importer.
	 */
	public void setColumns(String columns) {

		if (StringUtils.isBlank(columns)) {
			importData.setColumns(null);
		} else {
			String[] originalColumns = null;
			try {
				originalColumns = columns.split(",");
			} catch (Exception e) {
				logger.error("columns split error, columns string is: {}",
						columns);
				originalColumns = null;
			}
			importData.setColumns(ImportUtils.parseColumns(originalColumns));
		}
	}

	/**
	 * A blank string clears the keys to null, but keyArray keeps its old value.
	 */
	public void setKeys(String keys) {

		if (StringUtils.isBlank(keys)) {
			importData.setKeys(null);
		} else {
			String[] originalKeys = null;
			try {
				originalKeys = keys.split(",");
			} catch (Exception e) {
				logger.error("keys split error, keys string is: {}", keys);
				originalKeys = null;
			}
			// The same parsed array feeds this class's findKey for CDC mode and the importer's
			// findKey for bulk mode.
			keyArray=ImportUtils.parseColumns(originalKeys);
			importData.setKeys(keyArray);
		}
	}

	public String getLocators() {
		return locators;
	}

	public void setLocators(String locators) {
		this.locators = locators;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNamingServer() {
		return namingServer;
	}

	public void setNamingServer(String namingServer) {
		this.namingServer = namingServer;
	}

	public boolean isCdcMode() {
		return cdcMode;
	}

	public void setCdcMode(boolean cdcMode) {
		this.cdcMode = cdcMode;
	}

	public boolean isFullLoad() {
		return fullLoad;
	}

	public void setFullLoad(boolean fullLoad) {
		this.fullLoad = fullLoad;
	}

	public boolean isTrimKey() {
		return trimKey;
	}

	public void setTrimKey(boolean trimKey) {
		this.trimKey = trimKey;
	}

	public boolean isKeyAddUUID() {
		return keyAddUUID;
	}

	public void setKeyAddUUID(boolean keyAddUUID) {
		this.keyAddUUID = keyAddUUID;
	}

}
