package com.draledor.adf.grid.auth.credential;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.distributed.internal.InternalDistributedSystem;
import com.gemstone.gemfire.security.AuthInitialize;
import com.gemstone.gemfire.security.AuthenticationFailedException;
import com.draledor.adf.grid.auth.impl.AuthSessionContextHelper;
import com.draledor.adf.grid.auth.session.AuthInternalSession;
import com.draledor.adf.grid.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * The client's credentials for the grid (security-client-auth-init), in the names the grid's
 * ADFGridAuthenticator reads: the security properties of the client's distributed system (the
 * service account security-service-account-username/-password that GridConnectionImpl sets),
 * then the properties GemFire passes in (for an authenticated view of a multi-user pool, the
 * view's own, e.g. userId), the userId and the roles (a JSON array) of the user logged in on this
 * thread, and the signature _credential_signature_ of them all.
 */
public class ADFClientCredentialInit implements AuthInitialize {

	private static final String USER_ID = "userId";
	private static final String ROLES = "roles";
	private static final String SIGNATURE = "_credential_signature_";
	private static final String SERVICE_ACCOUNT_PASSWORD = "security-service-account-password";

	public static AuthInitialize create() {
		return new ADFClientCredentialInit();
	}

	@Override
	public void init(LogWriter systemLogger, LogWriter securityLogger) throws AuthenticationFailedException {
	}

	@Override
	public Properties getCredentials(Properties securityProps, DistributedMember server, boolean isPeer)
			throws AuthenticationFailedException {
		Properties credentials = new Properties();
		// a multi-user pool passes only the view's properties, so the service account comes from
		// the distributed system
		credentials.putAll(InternalDistributedSystem.getAnyInstance().getSecurityProperties());
		credentials.putAll(securityProps);
		AuthInternalSession session = AuthSessionContextHelper.getTlSession();
		if (session != null) {
			if (StringUtils.isEmpty(credentials.getProperty(USER_ID))) {
				credentials.setProperty(USER_ID, session.getUserId());
			}
			if (session.getUserPrivilege() != null) {
				credentials.setProperty(ROLES, JsonUtils.objectToJson(session.getUserPrivilege().getRoles()));
			}
		}
		String key = InternalDistributedSystem.getAnyInstance().getSecurityProperties()
				.getProperty(SERVICE_ACCOUNT_PASSWORD, "");
		credentials.setProperty(SIGNATURE, signature(credentials, key));
		return credentials;
	}

	/**
	 * The signature ADFGridAuthenticator checks: HmacSHA256, keyed by the service account password
	 * that the clients and the grid are given, of the properties' name=value lines in name order.
	 */
	public static String signature(Properties p, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			for (String name : new TreeSet<>(p.stringPropertyNames())) {
				mac.update((name + "=" + p.getProperty(name) + "\n").getBytes(StandardCharsets.UTF_8));
			}
			return Base64.getEncoder().encodeToString(mac.doFinal());
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new AuthenticationFailedException("credential signature failed.", e);
		}
	}

	@Override
	public void close() {
	}
}
