package com.draledor.adf.grid.utils;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.draledor.adf.grid.support.system.ADFConfigHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies files to another host with SCP (password login), on the SSH port of the setting scp.port
 * (22 when unset). The host key is checked as the setting scp.strict.host.key.checking says ("no"
 * when unset; "yes" refuses a host missing from the file of scp.known.hosts, ~/.ssh/known_hosts
 * when unset).
 */
public class ScpUtils {

	private static final int CONNECT_TIMEOUT = 30000;

	/**
	 * Copies the local file into the remote directory, under its own name. True when the remote
	 * side acknowledged the whole file; any failure is logged and gives false.
	 */
	public static boolean uploadFile(String localFile, String host, String remoteDir, String userName, String password) {
		Session session = null;
		ChannelExec channel = null;
		File file = new File(localFile);
		try {
			JSch jsch = new JSch();
			jsch.setKnownHosts(ADFConfigHelper.getProperty("scp.known.hosts", System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts"));
			session = jsch.getSession(userName, host, Integer.parseInt(ADFConfigHelper.getProperty("scp.port", "22")));
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", ADFConfigHelper.getProperty("scp.strict.host.key.checking", "no"));
			session.connect(CONNECT_TIMEOUT);

			channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand("scp -t " + remoteDir);
			OutputStream out = channel.getOutputStream();
			InputStream in = channel.getInputStream();
			channel.connect(CONNECT_TIMEOUT);
			checkAck(in);

			String command = "C0644 " + file.length() + " " + file.getName() + "\n";
			out.write(command.getBytes(StandardCharsets.UTF_8));
			out.flush();
			checkAck(in);

			byte[] buf = new byte[8192];
			try (FileInputStream fis = new FileInputStream(file)) {
				int len;
				while ((len = fis.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			out.write(0);
			out.flush();
			checkAck(in);
			out.close();
			LogUtil.getCoreLog().info("Uploaded {} to {}:{}", localFile, host, remoteDir);
			return true;
		} catch (Exception e) {
			LogUtil.getCoreLog().error("Upload {} to {}:{} failed.", localFile, host, remoteDir, e);
			return false;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
	}

	/**
	 * Reads the remote scp's answer: 0 is success; 1 (warning) or 2 (error) come with a message.
	 */
	private static void checkAck(InputStream in) throws IOException {
		int b = in.read();
		if (b == 0) {
			return;
		}
		if (b == -1) {
			throw new IOException("scp: no answer from the remote side");
		}
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			sb.append((char) c);
		}
		throw new IOException("scp: " + sb);
	}
}
