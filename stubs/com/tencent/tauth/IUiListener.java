// Stand-in for the QQ SDK (not served): the listener type of Tencent.onActivityResultData.
package com.tencent.tauth;

/**
 * Empty here; the QQ SDK's listener declares onComplete, onError and onCancel.
 */
public interface IUiListener {
}
