/*
 * Serves GET /api/v2/ndquery, which asks the injected NetworkDeviceControl for a device query
 * using the uid, mac and ip parameters. Any exception from that lookup is replaced by a new
 * response whose status is "failed". Either way the client gets HTTP 200 with a JSON body, so the
 * status field carries the outcome.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceControl;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.PdncQueryResp;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2")
@Import({NetworkDeviceControl.class})
public class V2PDUQueryController {
    @Autowired
    private NetworkDeviceControl control;

    // All three parameters are required by default, so Spring rejects a request missing any of
    // them before this method runs.
    @GetMapping(value="/ndquery",produces="application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> get_with_uid_mac(
            @RequestParam String uid,
            @RequestParam String mac,
            @RequestParam String ip
            ) {
        PdncQueryResp resp = null;
        try {
            resp = control.get_query(uid,mac,ip);
        } catch (Exception e) {
            resp = new PdncQueryResp();
            resp.status = "failed";
        }
        // A max-age of zero marks the answer stale at once, so each poll reaches the server.
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);

		return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }
}
