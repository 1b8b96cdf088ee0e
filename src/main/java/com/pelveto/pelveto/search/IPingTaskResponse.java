package com.pelveto.pelveto.search;

/**
 * Callback interface receiving the result of a PingTask. receivePingResults is called from
 * PingTask.onPostExecute.
 */
@Deprecated
public interface IPingTaskResponse {
    /**
     * result is true only when the ping answered with HTTP 200.
     */
    void receivePingResults(Boolean result);
}
