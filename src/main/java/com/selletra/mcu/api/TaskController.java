/*
 * Serves the latest task result of one device, looked up by its MAC address, at GET
 * /api/v1/taskresult/{mac}, and delegates the lookup entirely to the injected
 * NetworkDeviceControl.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceControl;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.DeviceLastestTaskResultResp;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
@Import(value = {NetworkDeviceControl.class})
public class TaskController {
    @Autowired
    private NetworkDeviceControl control;

    @GetMapping(value = "/taskresult/{mac}", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> fetch_one(@PathVariable String mac) {
        // The mac path segment is passed exactly as received, with no format check or
        // normalization, so the control's matching rules decide what it finds.
        DeviceLastestTaskResultResp resp = control.get_device_taskresult_with_mac(mac);
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        // The status is 200 whatever the control returns, and max-age=0 keeps clients from reusing
        // a stale result when they poll again.
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

}
