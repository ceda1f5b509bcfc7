/*
 * Two outcomes of an SDK call: a status with a response, or an SDKError.
 */
package cn.uc.paysdk.face.commons;

/** 调用方实现的回调接口 */
public interface SDKCallbackListener {
	void onSuccessful(int status, Object response);

	void onErrorResponse(SDKError error);
}
