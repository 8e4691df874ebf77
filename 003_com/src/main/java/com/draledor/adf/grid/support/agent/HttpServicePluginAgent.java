/*
 * Runs an embedded Jetty server that serves the .war files found in the tools/webapps directory
 * under the home path. The constructor reads the bind address, port and master-grid flag from
 * ADFConfigHelper. startAgent starts the server only on a locator node and only when it is not
 * already running; startHttpService further requires the master flag and a non-zero port. Each war
 * is deployed under a context path taken from its base file name, and the server starts only if at
 * least one war was added. Start and stop share the running flag and the httpServer field, and the
 * public methods are synchronized on the agent.
 */
package com.draledor.adf.grid.support.agent;

import com.gemstone.gemfire.distributed.Locator;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.internal.lang.StringUtils;
import com.gemstone.gemfire.internal.logging.LogService;
import com.gemstone.gemfire.management.ManagementException;
import com.gemstone.gemfire.management.internal.JettyHelper;
import com.draledor.adf.grid.support.system.ADFConfigHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.management.ManagementFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * agent for http service plugin.
 * web service plugin.
 * 
 *
 */
public class HttpServicePluginAgent {

	private static final Logger logger = LogService.getLogger();
	
	private GemFireCacheImpl cache = null;
	
	private boolean running = false;
  
	private String httpServiceBindAddress = null; 
	
	/**
	 * 0 means no port is configured, which keeps startHttpService from starting a server.
	 */
	private int httpServicePort = 0;
	
	private boolean asMasterCluster = false;
	
	private Server httpServer;
	
	
	
	public HttpServicePluginAgent(GemFireCacheImpl cache){
		// Configuration is read once here, at construction.
		this.httpServiceBindAddress = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.HTTP_PLUGIN_BIND_ADDRESS);
		this.httpServicePort = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.HTTP_PLUGIN_PORT);
		this.asMasterCluster = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.AS_MASTER_GRID);
		
		this.cache = cache;
	}
	
	/**
     * Determines whether the http service plugin is running or not.
     *
     * @return a boolean value indicating whether the http service plugin is running or not.
     */
    public synchronized boolean isRunning() {
        return this.running;
    }
    
	// 11 is the vm kind of a locator member; the program's Locator starts its locator inside a peer
	// cache, whose vm kind stays that of a normal member
	private boolean isLocatorNode(GemFireCacheImpl cache) {
		return cache.getDistributedSystem().getDistributedMember().getVmKind() == 11 || Locator.hasLocator();
	}
	
	/**
     * Starts the http service plugin when running on a locator node.
     */
    public synchronized void startAgent() {
    	// On a non-locator member this returns without touching the running flag.
    	if (!isLocatorNode(cache)) {
    		return;
    	}  
        if (!isRunning()) {
        	startHttpService();
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("http service plugin is already running, Not Starting!");
            }
        }        
    }
    
    
    public synchronized void stopAgent() {
    	// The server is stopped and released before the flag check, so a server that was built but
    	// never marked running is still released.
    	stopHttpService();
        if (!this.running) {
          return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Stopping http service plugin agent");
        }    
        this.running = false;
    }

	private void startHttpService() {
			
		if (asMasterCluster && httpServicePort != 0) { // only for the master cluster with a configured port
			
			if (logger.isDebugEnabled()) {
				logger.debug("Attempting to start HTTP Plugin on port ({}) at bind-address ({})...", this.httpServicePort, this.httpServiceBindAddress);
			}
			
			String pid = ManagementFactory.getRuntimeMXBean().getName();
			logger.info("Current JVM pid={}", pid);
			
			//you can register more than one war files to httpServer
			String[] warPlugins = this.getPlugsinWarLocations(ADFConfigHelper.getHomePath());			
		
			try {			
				// Checked before the server is built, so when no war paths are present no Jetty
				// instance is created.
				if(this.isWebApplicationAvailable(warPlugins)) {
					
				    String bindAddress = httpServiceBindAddress;
					int port = httpServicePort;
			
					//===========>> create Jetty server to start above war file.
					httpServer = JettyHelper.initJetty(bindAddress, port, false, false, null, null, null);
				
					boolean warApplicationAdded = false;
					for(String warPlugin:warPlugins){
						// Blank entries are skipped; each remaining path is mounted under its base
						// name, so /opt/gs/tools/webapps/admin.war is served at /admin.
						if(this.isWebApplicationAvailable(warPlugin)){
							String contextPath = "/" + FilenameUtils.getBaseName(new File(warPlugin).getName());
							httpServer = JettyHelper.addWebApplication(httpServer, contextPath, warPlugin);	
							warApplicationAdded = true;
						}
					}

					if(warApplicationAdded){
		
						if (logger.isDebugEnabled()) {
							logger.debug("Starting HTTP embedded server on port ({}) at bind-address ({})...", 
								((ServerConnector)httpServer.getConnectors()[0]).getPort(), bindAddress);
						}
		
						// The running flag is set only after startJetty returns, so an exception
						// here leaves it false.
						httpServer = JettyHelper.startJetty(httpServer);
			
						setHttpServiceRunning(true);
					}else{
						// The server built by initJetty stays assigned but unstarted here; a later
						// stopAgent releases it.
						if (logger.isDebugEnabled()) {
							logger.debug("war application not found, Will not start HTTP embedded server on port ({}) at bind-address ({})...", 
									((ServerConnector)httpServer.getConnectors()[0]).getPort(), bindAddress);
						}
					}
				}
			} catch (Exception e) {
				// Releases the partly built server before rethrowing, so a later start builds a
				// new one; the original exception is kept as the cause.
				stopHttpService();
				throw new ManagementException("HTTP service failed to start", e);
			} 
		}
	}
	
	
	private void settingClassLoaderPriority(Server httpServer, boolean parentLoaderPriority){		
		HandlerCollection handlerCollection = (HandlerCollection) httpServer.getHandler();

		//set webapp(jetty content) class loader parent priority
		for (Handler handler : handlerCollection.getHandlers()) {
			if (handler instanceof WebAppContext) {
				WebAppContext webapp = (WebAppContext) handler;
				webapp.setParentLoaderPriority(parentLoaderPriority);
			}
		}		
	}
	

	private synchronized void setHttpServiceRunning(final boolean running) {
		this.running = running;
	}	

	private String[] getPlugsinWarLocations(String gemfireHome) {
		// This check runs only when the JVM has assertions enabled.
		assert !StringUtils.isBlank(gemfireHome) : "The gs.home variable must be set!";
		
		String warToolsPath = "/tools/webapps"; 		
		
		// Avoids a double slash: home "/opt/gs/" gives "/opt/gs/tools/webapps", and home "/opt/gs"
		// gives the same path.
		if(gemfireHome.endsWith("/")){
			warToolsPath = warToolsPath.substring(1);
		}
		
		File warToolsDir = new File(gemfireHome + warToolsPath);		
		// A missing directory is created; it is then empty, so listFiles returns an empty array
		// and no server starts.
		if(!warToolsDir.exists()){
			warToolsDir.mkdirs();
		}				
		
		if(warToolsDir.isDirectory()) {		
			//use war suffix to filter war files
			File[] warfiles = warToolsDir.listFiles(new FilenameFilter() {
				
				// The extension must be exactly "war", so "app.WAR" is not picked up.
				public boolean accept(File dir, String name) {				
					if("war".equals(FilenameUtils.getExtension(name))){
						return true;
					}else{					
						return false;
					}	
				}
			});
		
			//if has war files
			if(warfiles != null) {
				String[] warFilePaths = new String[warfiles.length];
				for(int i= 0 ; i<warfiles.length ; i++){
					// Paths are rebuilt from gemfireHome and the same relative path, so they point
					// into the directory listed above.
					warFilePaths[i] = gemfireHome + warToolsPath + "/" + warfiles[i].getName();
				}
				return warFilePaths;
			}
		}		
				
		// Returns null when the path exists but is not a directory, or when it cannot be listed.
		return null;
	}	

	private boolean isWebApplicationAvailable(final String warFileLocation) {
		return !StringUtils.isBlank(warFileLocation);
	}
	
	/**
	 * True if any entry is non-blank; an empty array gives false.
	 */
	private boolean isWebApplicationAvailable(final String... warFileLocations) {
		for(String warFileLocation : warFileLocations){
			if(this.isWebApplicationAvailable(warFileLocation)) return true;
		}
		return false;
	}

	
	private void stopHttpService() {
		if (this.httpServer != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Stopping the HTTP service...");
			}	
			try {
				// A failed stop is only logged, and destroy still runs in the finally block.
				this.httpServer.stop();
			} catch (Exception e) {
				logger.warn("Failed to stop the HTTP service because: {}", e.getMessage(), e);
			} finally {
				try {
					httpServer.destroy();
				} catch (Exception ignore) {
					logger.error("Failed to properly release resources held by the HTTP service: {}", ignore.getMessage(), ignore);
				} finally {
					// Cleared in every case, so the next start builds a fresh server and a second
					// stop does nothing.
					this.httpServer = null;
				}
			}
		}
	}	

}
