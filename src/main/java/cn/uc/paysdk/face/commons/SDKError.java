/*
 * Checked exception that carries only a message, which the tests compare as text.
 */
package cn.uc.paysdk.face.commons;

public class SDKError extends Exception {
	public SDKError(String message) {
		super(message);
	}
}
