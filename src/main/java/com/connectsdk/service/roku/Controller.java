/*
 * Callback that receives status reports forwarded by ReverseServer as parsed HTTP query
 * parameters.
 */
package com.connectsdk.service.roku;

import java.util.List;
import java.util.Map;

public interface Controller {

    void reverseStatus(Map<String, List<String>> parms);

    void reversePlaybackStatus(Map<String, List<String>> parms);
}
