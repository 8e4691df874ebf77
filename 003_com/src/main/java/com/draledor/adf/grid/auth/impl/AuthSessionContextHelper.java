package com.draledor.adf.grid.auth.impl;

import com.draledor.adf.grid.auth.session.AuthInternalSession;

/**
 * The login session bound to the current thread (AuthTokenManager.login binds it).
 */
public class AuthSessionContextHelper {

	private static final ThreadLocal<AuthInternalSession> tlSession = new ThreadLocal<AuthInternalSession>();

	/**
	 * Null when no session is bound to the thread.
	 */
	public static AuthInternalSession getTlSession() {
		return tlSession.get();
	}

	public static void setTlSession(AuthInternalSession session) {
		tlSession.set(session);
	}

	/**
	 * The user of the thread's session; null without a session.
	 */
	public static String getUserId() {
		AuthInternalSession session = tlSession.get();
		return session == null ? null : session.getUserId();
	}
}
