/*
 * Outcome of Connector.login, from a new session to offline or already connected.
 */
package cn.com.quararix.core;

public enum LoginResult {
	SUCCEED, FAIL, NEEDLOGINWINDOW, OFFLINE, ALREADY
}
