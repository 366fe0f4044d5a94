/*
 * Receives a call after SNSManager has stored the signed-in QQ or WeChat account.
 */
package cn.com.quararix.core;

public interface ISNSManagerCallBack {

	void loginQQCallBack();

	void loginWXCallBack();
}
