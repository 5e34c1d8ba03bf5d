/*
 * Reads and writes the search and transfer settings stored through MCUDBHelper, and reports the
 * host time-zone offset, all under /api/v1/settings. Each GET calls one fetch method and marks the
 * reply "success". On DataAccessException it marks the reply "failed" and, for single-value
 * settings, fills in a fixed fallback so the field is still set. Each PUT calls one update method
 * and reports "success" or "failed" the same way. Every reply is HTTP 200, so callers must read
 * the status field, and GET replies carry max-age=0 so a value changed by a PUT is not served
 * stale.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.http.req.UpdateMultiRangeSettingContent;
import com.selletra.mcu.core.http.req.UpdateProtocolTimeoutSettingContent;
import com.selletra.mcu.core.http.req.UpdateRangeSettingContent;
import com.selletra.mcu.core.http.req.UpdateSearchTypeSettingContent;
import com.selletra.mcu.core.http.req.UpdateTimeoutSettingContent;
import com.selletra.mcu.core.http.req.UpdateTransferProtocolSettingContent;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.ProtocolTimeoutResp;
import com.selletra.mcu.core.http.resp.RangeSettingResp;
import com.selletra.mcu.core.http.resp.SearchTypeSettingResp;
import com.selletra.mcu.core.http.resp.TimeoutSettingResp;
import com.selletra.mcu.core.http.resp.TransferProtocolResp;
import com.selletra.mcu.core.http.resp.TzOffsetResp;
import com.selletra.mcu.core.http.resp.UpdateProtocolTimeoutSettingResp;
import com.selletra.mcu.core.http.resp.UpdateRangeSettingRasp;
import com.selletra.mcu.core.http.resp.UpdateSearchTypeSettingRasp;
import com.selletra.mcu.core.http.resp.UpdateTimeoutSettingResp;
import com.selletra.mcu.core.http.resp.UpdateTransferProtocolSettingResp;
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
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/v1")
@Import({MCUDBHelper.class})
public class SettingsController
{
    // Every endpoint persists through this helper; the class-level @Import registers MCUDBHelper
    // as a bean so it can be wired here.
    @Autowired
    private MCUDBHelper db_helper;

    @GetMapping(value="/settings/tzoffset", produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends  BaseResp> get_tz_offset_setting()
    {
        TzOffsetResp resp = new TzOffsetResp();
        // The offset comes from the JVM default zone's rules at the current instant, so
        // daylight-saving shifts are reflected. ZoneOffset.getId yields "Z" for UTC and a form
        // like "+08:00" otherwise.
        String offset = ZoneOffset.systemDefault().getRules().getOffset(Instant.now()).getId();
        resp.tzoffset = offset;
        // No database access happens here, so this endpoint always reports success.
        resp.status = "success";
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    @GetMapping(value="/settings/timeout", produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends  BaseResp> get_timeout_setting()
    {
        TimeoutSettingResp resp = new TimeoutSettingResp();
        try
        {
            // The value from fetch_timeout_setting is passed through as-is; this method does not
            // check its range.
            resp.searchtimeoutenmval = db_helper.fetch_timeout_setting();
            resp.status = "success";

        }
        catch(DataAccessException e)
        {
            // Only DataAccessException is caught; any other runtime exception from the helper
            // propagates out of the handler.
            resp.status = "failed";
            // The fallback goes out alongside the failed status, so the field is never left unset;
            // the number is returned as given and not interpreted here.
            resp.searchtimeoutenmval = 6;
        }
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    @GetMapping(value="/settings/searchtype", produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends  BaseResp> get_searchtype_setting()
    {
        SearchTypeSettingResp resp = new SearchTypeSettingResp();
        try
        {
            resp.searchtype = db_helper.fetch_searchtype_setting();
            resp.status = "success";

        }
        catch(DataAccessException e)
        {
            resp.status = "failed";
            // Same pattern as the timeout fallback, using the string "local".
            resp.searchtype = "local";
        }
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    // fetch single range-setting
    @GetMapping(value="/settings/range", produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends  BaseResp> get_range_setting()
    {
        RangeSettingResp resp = new RangeSettingResp();
        try
        {
            // The single-range fetch returns one map. It is wrapped in a new one-element list so
            // this endpoint and /settings/multiplerange share the RangeSettingResp shape with a
            // ranges list.
            Map<String,String> result = db_helper.fetch_range_setting();
            resp.status = "success";
            resp.ranges = new ArrayList<>();
            resp.ranges.add(result);
        }
        catch(DataAccessException e)
        {
            // Unlike the single-value settings, no fallback range is supplied; ranges keeps
            // whatever RangeSettingResp initialises it to.
            resp.status = "failed";
        }
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    // fetch multiple range-setting
    @GetMapping(value="/settings/multiplerange", produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends  BaseResp> get_multi_range_setting()
    {
        RangeSettingResp resp = new RangeSettingResp();
        try
        {
            List<Map<String,String>> results = db_helper.fetch_multiple_range_setting();
            resp.status = "success";
            // The helper's list is assigned directly, so an empty list from the helper yields an
            // empty ranges array with status success.
            resp.ranges = results;
        }
        catch(DataAccessException e)
        {
            resp.status = "failed";
        }
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    @GetMapping(value="/settings/transferprotocol", produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends  BaseResp> get_transferprotocol_setting()
    {
        TransferProtocolResp resp = new TransferProtocolResp();
        try
        {
            resp.transferprotocol = db_helper.fetch_transferprotocol_setting();
            resp.status = "success";

        }
        catch(DataAccessException e)
        {
            resp.status = "failed";
            // On failure the client sees "hybrid", the same value V2ConfigurationUpdateController
            // uses when it cannot read this setting.
            resp.transferprotocol = "hybrid";
        }
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    @GetMapping(value="/settings/protocoltimeout", produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends  BaseResp> get_protocoltimeout_setting()
    {
        ProtocolTimeoutResp resp = new ProtocolTimeoutResp();
        try
        {
            resp.protocoltimeoutval = db_helper.fetch_protocoltimeout_setting();
            resp.status = "success";

        }
        catch(DataAccessException e)
        {
            resp.status = "failed";
            // The fallback goes out alongside the failed status, as in the timeout endpoint.
            resp.protocoltimeoutval = 5;
        }
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }


    @PutMapping(value="/settings/timeout", consumes="application/json;charset=UTF-8",  produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> update_timeoutsetting(@RequestBody UpdateTimeoutSettingContent content )
    {
        UpdateTimeoutSettingResp resp = new UpdateTimeoutSettingResp();
        try {
            // The enum value from the body is written without any check in this method.
            db_helper.update_timeout_setting(content.timeoutenum);
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
        }
        // PUT replies set no cache header, unlike the GET endpoints.
        return ResponseEntity.ok(resp);
    }

    // This handler shares the name update_rangesetting with the /settings/range handler. Java
    // allows this because the parameter types differ, and Spring routes by the mapping annotation,
    // not the method name.
    @PutMapping(value="/settings/searchtype", consumes="application/json;charset=UTF-8",  produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> update_rangesetting(@RequestBody UpdateSearchTypeSettingContent content )
    {
        UpdateSearchTypeSettingRasp resp = new UpdateSearchTypeSettingRasp();
        try {
            db_helper.update_searchtype_setting(content.type);
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
        }
        return ResponseEntity.ok(resp);
    }

    @PutMapping(value="/settings/range", consumes="application/json;charset=UTF-8",  produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> update_rangesetting(@RequestBody UpdateRangeSettingContent content )
    {
        UpdateRangeSettingRasp resp = new UpdateRangeSettingRasp();
        try {
            // start and end are passed as separate arguments to update_range_setting; GET
            // /settings/range reads the stored range back through fetch_range_setting.
            db_helper.update_range_setting(content.start, content.end);
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
        }
        return ResponseEntity.ok(resp);
    }

    // update multiple range
    @PutMapping(value="/settings/multipleranges", consumes="application/json;charset=UTF-8",  produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> update_multi_rangesetting(@RequestBody UpdateMultiRangeSettingContent content )
    {
        UpdateRangeSettingRasp resp = new UpdateRangeSettingRasp();
        try {
            // delete all then update
            db_helper.delete_multi_range_setting();
            // Both calls share one try block. If the delete succeeds but this insert throws, the
            // method reports failed and nothing here restores the deleted rows.
            db_helper.update_multi_range_setting(content.ranges);
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
        }
        return ResponseEntity.ok(resp);
    }

    @PutMapping(value="/settings/transferprotocol", consumes="application/json;charset=UTF-8",  produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> update_transferprotocolsetting(@RequestBody UpdateTransferProtocolSettingContent content )
    {
        UpdateTransferProtocolSettingResp resp = new UpdateTransferProtocolSettingResp();
        try {
            // The V2 upload controller reads this setting back through
            // fetch_transferprotocol_setting before each submit, so a change applies to uploads
            // submitted after it.
            db_helper.update_transferprotocol_setting(content.transferprotocol);
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
        }
        return ResponseEntity.ok(resp);
    }

    @PutMapping(value="/settings/protocoltimeout", consumes="application/json;charset=UTF-8",  produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> update_protocoltimeoutsetting(@RequestBody UpdateProtocolTimeoutSettingContent content )
    {
        UpdateProtocolTimeoutSettingResp resp = new UpdateProtocolTimeoutSettingResp();
        try {
            // The body field is protocoltimeoutenum while the GET reply field is
            // protocoltimeoutval; the value is passed through here without conversion.
            db_helper.update_protocoltimeout_setting(content.protocoltimeoutenum);
            resp.status = "success";
        } catch (DataAccessException e) {
            resp.status = "failed";
        }
        return ResponseEntity.ok(resp);
    }

}
