/*
 * Single-method callback that receives the IntentionResult produced when a session ends.
 */
package com.valmeza.intention.bean;

public interface EsWillAuthCallback {
    void OnAuthResult(IntentionResult result);
}
