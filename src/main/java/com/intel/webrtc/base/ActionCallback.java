package com.intel.webrtc.base;

/**
 * Callback invoked when a method of an individual class instance succeeds or fails.
 * @param <T> Object that contains the information regarding the action result.
 */
public interface ActionCallback<T> {

    /**
     * The method has succeeded.
     * @param result Result for the action.
     */
    void onSuccess(final T result);

    /**
     * The method has failed.
     * @param e Exception describing the action failure.
     */
    void onFailure(final WoogeenException e);

}
