/*
 * Exposes network-device search over HTTP under /api/v1. Two POST endpoints start a search, one
 * over a single IP range and one over several ranges, and a GET endpoint polls for results at a
 * chosen level of detail. Every handler delegates to the injected NetworkDeviceControl, so any
 * search state between submitting and polling is kept there, not in this controller. Polling
 * responses carry Cache-Control max-age=0 so that repeated polls are not answered from a cache.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceControl;
import com.selletra.mcu.core.PdncRespParser;
import com.selletra.mcu.core.http.req.IPRange;
import com.selletra.mcu.core.http.req.MultipleIPRange;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.PdncSearchLeanResp;
import com.selletra.mcu.core.http.resp.PdncSearchVerboseResp;
import com.selletra.mcu.core.http.resp.SubmitSearchResp;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Import;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Provide search service
 *
 */
@RestController
@RequestMapping("/api/v1")
@Import(value = {NetworkDeviceControl.class})
public class PDUSearchController {
    private final Logger logger = LoggerFactory.getLogger(PDUSearchController.class);
    @Autowired
    private NetworkDeviceControl control;
    @Autowired
    @Qualifier("pndcpayloadparser")
    private PdncRespParser payload_parser;
    @Value("${spring.datasource.primary.url}")
    private String dataSourceurl;
    @Value("${mcu.sseemitter.timeout.short}")
    private Long sseemitter_timeout_short;
    @Value("${mcu.sseemitter.timeout.long}")
    private Long sseemitter_timeout_long;

    @PostMapping(value = "/ndsearch",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> post(@RequestBody IPRange iprange) {
        // The body's start, end and mode are forwarded unchanged, and no range check happens here,
        // so any rejection must come from JSON binding or from the control.
        SubmitSearchResp resp = control.submit_search(iprange.start, iprange.end,iprange.mode);
        return ResponseEntity.ok(resp);
    }

    @PostMapping(value = "/multiplendsearch",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> multiple_range_search(@RequestBody MultipleIPRange iprange) {
        // Works like the single-range endpoint, but hands all ranges and one shared mode to the
        // control in a single call.
        SubmitSearchResp resp = control.submit_multirange_search(iprange.ranges, iprange.mode);
        return ResponseEntity.ok(resp);
    }


    @GetMapping(value = "/ndsearch",
             produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> get(@RequestParam("mode") String mode) throws Exception {
        // A max-age of zero makes each response stale at once, so clients and proxies revalidate
        // on every poll instead of reusing an earlier, possibly incomplete result.
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        // Matching is exact and case-sensitive, so "Lean" or "full" falls through to the detailed
        // result, as does any other unmatched string. mode is never null here because the request
        // parameter is required by default.
        if (mode.equals("lean")) {
            PdncSearchLeanResp resp = control.get_search_lean();
            if(resp.status == null){
                // A lean result without a status is answered with 400 and an empty body, still
                // carrying the no-cache header.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).cacheControl(cacheControl).body(null);
            }
            return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
        } else if (mode.equals("partial")) {
            PdncSearchVerboseResp resp = control.get_search_partial();
            return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
        } else {
            PdncSearchVerboseResp resp = control.get_search_detail();
            return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
        }
    }
}
