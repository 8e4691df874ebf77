package com.draledor.adf.grid.support.system;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Directories under the work path of this machine (ITEMS.GS_WORK) and of this node
 * (ITEMS.NODE_WORK_DIR).
 */
public class WorkPathHelper {

	private static final String NODE_PREFIX = "node";

	private static final String LOCK_FILE = ".lock";

	/**
	 * Locks on the node directories this JVM runs in, held until the JVM ends.
	 */
	private static final List<FileLock> nodeLocks = new CopyOnWriteArrayList<FileLock>();

	/**
	 * Resolves the name of a node of the given type (e.g. "locator") whose directory is
	 * work/type/name, work being the path configured for workItem. Without a name the first
	 * directory node0, node1, ... that no other running node holds is taken. The directory is
	 * locked for this JVM, and emptied first when ITEMS.ADF_NODE_RESET is set.
	 */
	public static String verifyServerName(ADFConfigHelper.ITEMS workItem, String type, String name) {
		File home = verifyPath(ADFConfigHelper.getConfig(workItem), type, false);
		boolean locked = true;
		if (StringUtils.isEmpty(name)) {
			int i = 0;
			while (!lockNode(new File(home, NODE_PREFIX + i))) {
				i++;
			}
			name = NODE_PREFIX + i;
		} else if (!lockNode(new File(home, name))) {
			LogUtil.getCoreLog().warn("Node directory {} is in use by another node.", new File(home, name));
			locked = false;
		}
		if (locked && ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.ADF_NODE_RESET)) {
			File[] files = new File(home, name).listFiles();
			for (File f : files) {
				if (!LOCK_FILE.equals(f.getName())) {
					FileUtils.deleteQuietly(f);
				}
			}
			LogUtil.getCoreLog().info("Node directory {} reset.", new File(home, name));
		}
		return name;
	}

	/**
	 * The directory path (relative to the current directory unless absolute), created if missing.
	 */
	public static File verifyPath(String path) {
		File f = new File(path);
		f.mkdirs();
		return f;
	}

	/**
	 * The directory name under home, created if missing; with clean, whatever it held is deleted
	 * first.
	 */
	public static File verifyPath(String home, String name, boolean clean) {
		File f = new File(home, name);
		if (clean) {
			FileUtils.deleteQuietly(f);
		}
		f.mkdirs();
		return f;
	}

	/**
	 * The directory dir under the work path (ITEMS.GS_WORK), created if missing.
	 */
	public static File verifyWorkPath(String dir) {
		return verifyPath(ADFConfigHelper.getWorkPath(), dir, false);
	}

	/**
	 * Absolute path of a disk store directory under this node's work directory
	 * (ITEMS.NODE_WORK_DIR), e.g. diskStore("/_adf_/metaData") or diskStore("UDF", name); created
	 * if missing.
	 */
	public static String diskStore(String... paths) {
		File f = new File(ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.NODE_WORK_DIR));
		for (String p : paths) {
			f = new File(f, p);
		}
		f.mkdirs();
		return f.getAbsolutePath();
	}

	private static boolean lockNode(File dir) {
		dir.mkdirs();
		try {
			FileChannel ch = FileChannel.open(new File(dir, LOCK_FILE).toPath(), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE);
			FileLock lock;
			try {
				lock = ch.tryLock();
			} catch (OverlappingFileLockException e) {
				lock = null;
			}
			if (lock == null) {
				ch.close();
				return false;
			}
			nodeLocks.add(lock);
			return true;
		} catch (IOException e) {
			throw new ADFException("Cannot lock node directory:" + dir, e);
		}
	}
}
