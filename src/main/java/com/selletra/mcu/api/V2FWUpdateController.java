/*
 * Exposes REST endpoints under /api/v2/fwup to submit a firmware upgrade, poll its status and
 * change an upgrade that is running. POST parses the JSON form field, reads the transfer protocol
 * setting from the database, and hands the files and content to NetworkDeviceUpdater.submit. GET
 * asks the same updater for a lean or verbose status by uid. PUT checks with the updater that the
 * uid has a contract in progress and then passes the requested action to it on a new thread. Each
 * DeferredResult is filled before it is returned, so every request is answered at once rather than
 * asynchronously.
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

@RestController
@RequestMapping("/api/v2")
@Import(NetworkDeviceUpdater.class)
public class V2FWUpdateController {

    /**
     * Read from configuration and passed unchanged to every submit call.
     */
    @Value("${mcu.upgradetaskthread.mode}")
    private String upgradetaskthreadmode;
    @Autowired
    private NetworkDeviceUpdater upgrader;
    @Autowired
    private MCUDBHelper db_helper;

    @PostMapping(
            value = "/fwup",
            produces = "application/json;charset=UTF-8")
    public DeferredResult<ResponseEntity<UpdateResp>> post(@RequestParam("files") MultipartFile[] files, @RequestParam("conte") String uid) {
        ObjectMapper objectMapper = new ObjectMapper();
        V2UpdateRequestContent content = null;
        try {
            // The "conte" form field, bound to uid, must hold JSON for V2UpdateRequestContent; if
            // it cannot be parsed, the reply is 400 with status "failed" and nothing is submitted.
            content = objectMapper.readValue(uid, V2UpdateRequestContent.class);
        } catch (IOException e) {
            e.printStackTrace();
            UpdateResp failed = new UpdateResp();
            failed.status = "failed";
            DeferredResult<ResponseEntity<UpdateResp>> defer = new DeferredResult<>();
            defer.setResult(ResponseEntity.badRequest().body(failed));
            return defer;
        }
        // The action is overwritten with "firmware_upgrade" whatever the client sent.
        content.action = "firmware_upgrade";
        // "hybrid" stays in force when the database lookup throws, because any exception is caught
        // and ignored.
        String transferprotocol = "hybrid";
        try{
            transferprotocol = db_helper.fetch_transferprotocol_setting();
        }catch (Exception e){}
        SubmitRespDecision decision = upgrader.submit(files, content, upgradetaskthreadmode,transferprotocol);
        DeferredResult<ResponseEntity<UpdateResp>> defer = new DeferredResult<>();
        UpdateResp contract = new UpdateResp();
        // The reply echoes the decision's tracecode, createtime and status, and the HTTP code is
        // 200 whatever decision.status holds.
        contract.tracecode = decision.tracecode;
        contract.createtime = decision.createtime;
        contract.status = decision.status;
        defer.setResult(ResponseEntity.ok(contract));
        return defer;
    }

    @GetMapping(
            value = "/fwup",
            produces = "application/json;charset=UTF-8")
    public ResponseEntity<? extends BaseResp> get_fwup_task_info(@RequestParam("uid") String uid, @RequestParam("mode") String mode) {
        // A max-age of 0 tells clients not to reuse a cached reply, so each poll reaches the
        // updater.
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        //兩種回傳狀態 1.lean 2.verbose
        if (mode.equals("lean")) {
            UpdateLeanStatusResp resp = upgrader.lean_query(uid, "q_fw");
            return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
        }
        UpdateVerboseStatusResp resp = upgrader.verbose_query(uid, "q_fw");
        return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
    }

    @PutMapping(
            value = "/fwup",
            consumes = "application/json;charset=UTF-8",
            produces = "application/json;charset=UTF-8")
    public DeferredResult<ResponseEntity<? extends BaseResp>> put(@RequestBody UpdateCotractModificationContent content) {
        DeferredResult<ResponseEntity<? extends BaseResp>> defer = new DeferredResult<>();
        UpdateResp resp = new UpdateResp();
        // Only a uid with a contract in progress is accepted. "success" is returned before
        // modify_defer runs on its own thread, so it means the request was accepted, not that it
        // was applied.
        if (upgrader.is_any_contract_processing(content.uid)) {
            resp.createtime = TimeTools.get_time_now_str_in_sec();
            resp.status = "success";
            new Thread(() -> {
                upgrader.modify_defer(content.uid, content.action);
            }).start();
        } else {
            resp.createtime = TimeTools.get_time_now_str_in_sec();
            resp.status = "failed";
        }
        // The tracecode echoes the uid in both branches.
        resp.tracecode = content.uid;
        defer.setResult(ResponseEntity.ok(resp));
        return defer;
    }

}
