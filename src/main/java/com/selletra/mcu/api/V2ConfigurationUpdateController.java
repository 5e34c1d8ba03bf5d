/*
 * Accepts configuration file uploads under /api/v2/confup and lets clients poll and alter the
 * resulting tasks through NetworkDeviceUpdater. POST parses a JSON form field into
 * V2UpdateRequestContent and forces its action to "configure_upload". It then reads the stored
 * transfer protocol from MCUDBHelper and submits the files. GET picks a lean or verbose status
 * view by mode. PUT hands a modification to the updater on a new thread when a contract for the
 * uid is in progress. Each DeferredResult is completed before it is returned, so no request here
 * is held open.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceUpdater;
import com.selletra.mcu.core.decision.SubmitRespDecision;
import com.selletra.mcu.core.http.req.UpdateCotractModificationContent;
import com.selletra.mcu.core.http.req.V2UpdateRequestContent;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.UpdateLeanStatusResp;
import com.selletra.mcu.core.http.resp.UpdateResp;
import com.selletra.mcu.core.http.resp.UpdateVerboseStatusResp;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.utility.TimeTools;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Import;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;
import org.springframework.web.multipart.MultipartFile;

// configuration upload controller
@RestController
@RequestMapping(path = "/api/v2")
@Import({NetworkDeviceUpdater.class})
public class V2ConfigurationUpdateController
{
    // Read from the mcu.upgradetaskthread.mode property and passed unchanged to every submit. With
    // no default in the placeholder, the bean cannot be created if the property is missing.
    @Value("${mcu.upgradetaskthread.mode}")
    private String upgradetaskthreadmode;
    @Autowired
    private NetworkDeviceUpdater updater;
    @Autowired
    private MCUDBHelper db_helper;
    // submit file-based configuration upload requests
    @PostMapping(value = "/confup", produces = "application/json;charset=UTF-8")
    public DeferredResult<ResponseEntity<UpdateResp>> post(@RequestParam("files") MultipartFile[] files, @RequestParam("conte") String uid)
    {
        // A new ObjectMapper per request parses the "conte" form field, which carries the request
        // options as a JSON string despite the parameter name uid.
        ObjectMapper objectMapper = new ObjectMapper();
        V2UpdateRequestContent content = null;
        try
        {
            content = objectMapper.readValue(uid, V2UpdateRequestContent.class);
        }
        catch (IOException e)
        {
            // Malformed JSON ends the request with HTTP 400 and status "failed" before any file
            // reaches the updater.
            e.printStackTrace();
            UpdateResp failed = new UpdateResp();
            failed.status = "failed";
            DeferredResult<ResponseEntity<UpdateResp>> defer = new DeferredResult<>();
            defer.setResult(ResponseEntity.badRequest().body(failed));
            return defer;
        }
        // This overwrites whatever action the client sent, so this endpoint can only start
        // configuration uploads.
        content.action = "configure_upload";
        String transferprotocol = "hybrid";
        try
        {
            // Any exception, not only DataAccessException, leaves "hybrid" in place, so a failed
            // settings read never blocks an upload.
            transferprotocol = db_helper.fetch_transferprotocol_setting();

        }
        catch(Exception e)
        {
            // nothing, just use default value "hybrid"
        }
        // submit receives the raw MultipartFile array. The decision's tracecode, createtime and
        // status are copied into the reply below.
        SubmitRespDecision decision = updater.submit(files, content, upgradetaskthreadmode, transferprotocol);
        DeferredResult<ResponseEntity<UpdateResp>> defer = new DeferredResult<>();
        UpdateResp contract = new UpdateResp();
        contract.tracecode = decision.tracecode;
        contract.createtime = decision.createtime;
        contract.status = decision.status;
        // The result is set at once, so Spring writes the response as soon as the method returns.
        defer.setResult(ResponseEntity.ok(contract));
        return defer;
    }

    @GetMapping(value = "/confup", produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> get_fwup_task_info(@RequestParam("uid") String uid, @RequestParam("mode") String mode)
    {
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        // Only the exact lowercase string "lean" selects the lean view. Any other mode, such as
        // "Lean" or "full", falls through to the verbose query, and both branches pass the same
        // "q_conf" argument.
        if (mode.equals("lean"))
        {
            UpdateLeanStatusResp resp = updater.lean_query(uid, "q_conf");
            return (ResponseEntity.ok().cacheControl(cacheControl).body(resp));
        }
        else
        {
            UpdateVerboseStatusResp resp = updater.verbose_query(uid, "q_conf");
            return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
        }
    }

    // tell MCU to deal with potential contract task (which is pended by DeferredResult)
    @PutMapping(value = "/confup", consumes="application/json;charset=UTF-8",  produces = "application/json;charset=UTF-8")
    public DeferredResult<ResponseEntity<? extends BaseResp>> put(@RequestBody UpdateCotractModificationContent content)
    {
        DeferredResult<ResponseEntity<? extends BaseResp>> defer = new DeferredResult<>();
        UpdateResp resp = new UpdateResp();
        // "success" here means only that modify_defer was started, not that it finished or
        // succeeded.
        if (updater.is_any_contract_processing(content.uid))
        {
            resp.createtime = TimeTools.get_time_now_str_in_sec();
            resp.status = "success";
            // run the modification in a separate thread so the response is returned right away
            new Thread(()->updater.modify_defer(content.uid, content.action)).start();
        }
        else
        {
            resp.createtime = TimeTools.get_time_now_str_in_sec();
            // With no contract in progress for this uid, nothing is dispatched and the reply is
            // still HTTP 200.
            resp.status = "failed";
        }

        // Both branches echo the caller's uid as the trace code.
        resp.tracecode = content.uid;
        defer.setResult(ResponseEntity.ok(resp));
        return defer;
    }

}
