/*
 * Exposes a two-step group query over HTTP. POST /api/v1/ndgroupquery hands the target list and
 * the offline-device flag to NetworkDeviceControl.submit_group_query. GET with a uid asks the same
 * NetworkDeviceControl for results through get_group_query. A third GET reports whether the
 * control can accept new work, using can_take_pcontract. The controller keeps no state of its own
 * beyond the injected control.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceControl;
import com.selletra.mcu.core.http.req.GroupQueryContent;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.PdncGroupQueryResp;
import com.selletra.mcu.core.http.resp.SubmitQueryResp;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

// pdu group query controller
@RestController
@RequestMapping(path = "/api/v1")
@Import({NetworkDeviceControl.class})
public class PDUGroupQueryController
{
    // The class-level @Import registers NetworkDeviceControl as a bean, so it can be wired into
    // this field.
    @Autowired
    private NetworkDeviceControl control;
    // submit pdu group query request
    @PostMapping(value="/ndgroupquery", consumes="application/json;charset=UTF-8",         produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> post(@RequestBody GroupQueryContent content)
    {
        // The flag is copied from the request body as-is and forwarded unchanged to the submit
        // call.
        boolean isTryToDeleteOfflineDevice = content.isTryToDeleteOfflineDevice;
        SubmitQueryResp resp = control.submit_group_query(content.targets, isTryToDeleteOfflineDevice);
        // The reply is always HTTP 200, and any success or failure is carried inside the
        // SubmitQueryResp body.
        return ResponseEntity.ok(resp);
    }
    // get pdu query results
    @GetMapping(value="/ndgroupquery", produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends  BaseResp> get(@RequestParam String uid)
    {
        // max-age=0 makes clients and proxies treat each reply as stale at once, so repeated polls
        // with the same uid reach the server instead of reusing an earlier result.
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        PdncGroupQueryResp resp = control.get_group_query(uid);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }
    @GetMapping(value="/ndgroupquery/availability", produces = "application/json;charset=UTF-8")
    public ResponseEntity<Boolean> get_api_avaiability()
    {
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        // The boolean from can_take_pcontract is the whole body, kept uncached for the same reason
        // as the results poll.
        return ResponseEntity.ok().cacheControl(cacheControl).body(control.can_take_pcontract());
    }
}
