/*
 * Handles a query for a single device, the counterpart of the group query. POST /api/v1/ndquery
 * submits one target, identified by ip and mac, through NetworkDeviceControl.submit_query. GET
 * with a uid fetches the outcome through get_query. The controller holds no state itself: it turns
 * HTTP requests into calls on the injected control and wraps the replies.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceControl;
import com.selletra.mcu.core.http.req.QueryTarget;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.PdncQueryResp;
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

// pdu query controller
@RestController
@RequestMapping(path = "/api/v1")
@Import({NetworkDeviceControl.class})
public class PDUQueryController
{
    @Autowired
    private NetworkDeviceControl control;
    // submit pdu query request
    @PostMapping(value="/ndquery", consumes="application/json;charset=UTF-8",         produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> post(@RequestBody QueryTarget content)
    {

        // The third argument is fixed to false. Unlike the group endpoint, this request body has
        // no field that could set it.
        SubmitQueryResp resp = control.submit_query(content.ip, content.mac, false);
        // The reply is HTTP 200 whatever the submit outcome, so callers must read the status
        // inside SubmitQueryResp.
        return ResponseEntity.ok(resp);
    }
    // get pdu query results
    @GetMapping(value="/ndquery", produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends  BaseResp> get(@RequestParam String uid)
    {

        // Each poll goes straight to get_query, and the max-age=0 header below stops a client or
        // proxy from answering a later poll with this reply.
        PdncQueryResp resp = control.get_query(uid);
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);

    }
}
