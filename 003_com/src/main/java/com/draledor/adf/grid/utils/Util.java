package com.draledor.adf.grid.utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class Util {

	/**
	 * Sleeps the given milliseconds; an interrupt only ends the sleep early.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			LogUtil.getCoreLog().warn("Sleep of {} ms interrupted.", millis);
		}
	}

	/**
	 * Deletes the file, or the directory with everything under it.
	 */
	public static boolean deleteFile(Path path) {
		boolean deleted = FileUtils.deleteQuietly(path.toFile());
		LogUtil.getCoreLog().info("Delete {} : {}", path, deleted);
		return deleted;
	}

	/**
	 * True when the port cannot be bound on this host, that is when something already listens on
	 * it.
	 */
	public static boolean checkPortUsed(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}
}
