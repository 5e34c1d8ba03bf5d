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
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Provide query service
 *
 */
@RestController
@RequestMapping("/api/v1")
@Import(value = {NetworkDeviceControl.class})
public class PDUQueryController {
    @Autowired
    private NetworkDeviceControl control;

    // Starts a query for the device with this IP and MAC, and answers 200 with whatever
    // submit_query returns.
    @PostMapping(value = "/ndquery",consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> post(@RequestBody QueryTarget content) {
        SubmitQueryResp resp = control.submit_query(content.ip,content.mac);
        return ResponseEntity.ok(resp);
    }


    // Fetches the state of the query identified by uid.
    @GetMapping(value = "/ndquery",produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> get(@RequestParam String uid){
        PdncQueryResp resp = control.get_query(uid);
        // max-age=0 makes each poll revalidate, so repeated GETs for the same uid do not reuse a
        // cached, older result.
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }



}
