package com.selletra.mcu.api;

import com.selletra.mcu.core.http.req.UpdateMultiRangeSettingContent;
import com.selletra.mcu.core.http.req.UpdateRangeSettingContent;
import com.selletra.mcu.core.http.req.UpdateSearchTypeSettingContent;
import com.selletra.mcu.core.http.req.UpdateTimeoutSettingContent;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.RangeSettingResp;
import com.selletra.mcu.core.http.resp.SearchTypeSettingResp;
import com.selletra.mcu.core.http.resp.TimeoutSettingResp;
import com.selletra.mcu.core.http.resp.TzOffsetResp;
import com.selletra.mcu.core.http.resp.UpdateRangeSettingRasp;
import com.selletra.mcu.core.http.resp.UpdateSearchTypeSettingRasp;
import com.selletra.mcu.core.http.resp.UpdateTimeoutSettingResp;
import com.selletra.mcu.core.persist.MCUDBHelper;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.dao.DataAccessException;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Reads and writes search settings through MCUDBHelper. Every endpoint answers HTTP 200. A
 * database error shows only as status "failed" in the body.
 */
@RestController
@RequestMapping("/api/v1")
@Import(value = {MCUDBHelper.class})
public class SettingsController {
    @Autowired
    private MCUDBHelper db_helper;


    @GetMapping(value = "/settings/tzoffset", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> get_tz_offset_setting() {
        TzOffsetResp resp = new TzOffsetResp();
        // This is the offset of the server's default zone at this instant, so it follows daylight
        // saving. getId() yields "Z" for UTC and forms like "+08:00" otherwise.
        String offset = ZoneOffset.systemDefault().getRules().getOffset(Instant.now()).getId();
        resp.tzoffset = offset;
        resp.status = "success";
        // max-age=0 keeps clients from holding an offset that has since changed.
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    @GetMapping(value = "/settings/timeout", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> get_timeout_setting() {
        TimeoutSettingResp resp = new TimeoutSettingResp();
        try {
            resp.searchtimeoutenmval = db_helper.fetch_timeout_setting();
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
            // On a read failure the client still gets a value to display, sent together with
            // "failed".
            resp.searchtimeoutenmval = 6;
        }
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    @GetMapping(value = "/settings/searchtype", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> get_searchtype_setting() {
        SearchTypeSettingResp resp = new SearchTypeSettingResp();
        try {
            resp.searchtype = db_helper.fetch_searchtype_setting();
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
            // This is the fallback search type, sent together with "failed".
            resp.searchtype = "local";
        }
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    @GetMapping(value = "/settings/range", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> get_range_setting() {
        RangeSettingResp resp = new RangeSettingResp();
        try {
            Map<String, String> result = db_helper.fetch_range_setting();
            resp.status = "success";
            // The single stored range is wrapped in a one-element list, so this endpoint and
            // /settings/multiplerange share the RangeSettingResp shape.
            resp.ranges = new ArrayList<>();
            resp.ranges.add(result);
        } catch (DataAccessException e) {
            // There is no fallback range. On failure, ranges keeps whatever the new response
            // holds.
            resp.status = "failed";
        }
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    @GetMapping(value = "/settings/multiplerange", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> get_multi_range_setting() {
        RangeSettingResp resp = new RangeSettingResp();
        try {
            List<Map<String, String>> results = db_helper.fetch_multiple_range_setting();
            resp.status = "success";
            // The list from the helper is returned as is, whether empty or not.
            resp.ranges = results;
        } catch (DataAccessException e) {
            resp.status = "failed";
        }
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    @PutMapping(value = "/settings/timeout", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> update_timeoutsetting(@RequestBody UpdateTimeoutSettingContent content) {
        UpdateTimeoutSettingResp resp = new UpdateTimeoutSettingResp();
        try {
            db_helper.update_timeout_setting(content.timeoutenum);
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
        }
        return ResponseEntity.ok(resp);
    }

    // This shares its name with the range updater below. Java tells them apart by body type, and
    // Spring maps each by its own path.
    @PutMapping(value = "/settings/searchtype", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> update_rangesetting(@RequestBody UpdateSearchTypeSettingContent content) {
        UpdateSearchTypeSettingRasp resp = new UpdateSearchTypeSettingRasp();
        try {
            db_helper.update_searchtype_setting(content.type);
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
        }
        return ResponseEntity.ok(resp);
    }

    @PutMapping(value = "/settings/range", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> update_rangesetting(@RequestBody UpdateRangeSettingContent content) {
        UpdateRangeSettingRasp resp = new UpdateRangeSettingRasp();
        try {
            db_helper.update_range_setting(content.start, content.end);
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
        }
        return ResponseEntity.ok(resp);
    }

    @PutMapping(value = "/settings/multipleranges", consumes = MediaType.APPLICATION_JSON_UTF8_VALUE, produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> update_multi_rangesetting(@RequestBody UpdateMultiRangeSettingContent content) {
        UpdateRangeSettingRasp resp = new UpdateRangeSettingRasp();
        try {
            // The update replaces rather than merges. Deleting first means the stored set ends up
            // as exactly content.ranges, not the old ranges plus the new ones.
            db_helper.delete_multi_range_setting();
            db_helper.update_multi_range_setting(content.ranges);
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
        }
        return ResponseEntity.ok(resp);
    }


}
