/*
 * Serves GET /api/v1/versions, where the required "which" parameter selects the answer. Only the
 * exact value "latest" fetches the latest version from NetworkDeviceControl. Every other value
 * gets an otherwise empty LatestVersionResp marked "failed". Both branches return HTTP 200 with
 * the same zero max-age cache header, so clients must read the status field rather than the HTTP
 * code.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceControl;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.LatestVersionResp;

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
@RequestMapping("/api/v1")
@Import({NetworkDeviceControl.class})
public class VersionsController {
    @Autowired
    private NetworkDeviceControl control;

    @GetMapping(value="/versions",produces="application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> fetch_one(
            @RequestParam("which") String which) {
        // Built once and shared by both branches so neither answer is cached.
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        // The comparison is case-sensitive: "Latest" or "LATEST" falls to the failed branch.
        if(which.equals("latest")) {
        	LatestVersionResp resp  = control.get_lastest_version();

            return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
        }else {
        	LatestVersionResp resp = new LatestVersionResp();
        	resp.status = "failed";

            return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
        }
    }
}
