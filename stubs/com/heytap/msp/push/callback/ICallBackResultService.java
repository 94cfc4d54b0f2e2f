// Stand-in for OPPO's push SDK callback.
package com.heytap.msp.push.callback;

/**
 * The SDK's interface also declares further callbacks besides onRegister.
 */
public interface ICallBackResultService {
    void onRegister(int responseCode, String registerId);
}
