package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceUpdater;
import com.selletra.mcu.core.decision.SubmitRespDecision;
import com.selletra.mcu.core.http.req.UpdateCotractModificationContent;
import com.selletra.mcu.core.http.req.V2UpdateRequestContent;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.UpdateLeanStatusResp;
import com.selletra.mcu.core.http.resp.UpdateResp;
import com.selletra.mcu.core.http.resp.UpdateVerboseStatusResp;
import com.selletra.mcu.utility.TimeTools;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Import;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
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
@Import(value = {NetworkDeviceUpdater.class})
public class V2ConfigurationUpdateController {
    // This thread mode is passed unchanged to every submit call.
    @Value("${mcu.upgradetaskthread.mode}")
    private String upgradetaskthreadmode;
    @Autowired
    private NetworkDeviceUpdater updater;

    /**
     * Receive configuration to configure slaves.
     *
     * @param files configuration files
     * @param uid   JSON request content for job registration
     * @return the submission result.
     */
    @PostMapping(value = "/confup", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public DeferredResult<ResponseEntity<UpdateResp>> post(@RequestParam("files") MultipartFile[] files,
                                                           @RequestParam("conte") String uid) {
        ObjectMapper objectMapper = new ObjectMapper();
        V2UpdateRequestContent content = null;
        try {
            // The "conte" part is a JSON string, parsed here by hand because it arrives as a
            // multipart field beside the files rather than as a request body.
            content = objectMapper.readValue(uid, V2UpdateRequestContent.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The endpoint fixes the action and overwrites any value sent in the JSON. This is how the
        // shared updater tells configuration jobs from firmware jobs.
        content.action = "configure_upload";
        SubmitRespDecision decision = updater.submit(files, content, upgradetaskthreadmode);
        DeferredResult<ResponseEntity<UpdateResp>> defer = new DeferredResult<>();
        UpdateResp contract = new UpdateResp();
        contract.tracecode = decision.tracecode;
        contract.createtime = decision.createtime;
        contract.status = decision.status;
        // The result is set before returning, so Spring sends it as soon as the handler exits.
        defer.setResult(ResponseEntity.ok(contract));
        return defer;
    }

    /**
     * Query configuration upload contract status.
     *
     * @param uid marker for task registration
     * @return contract status
     */
    @GetMapping(value = "/confup", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> get_fwup_task_info(@RequestParam("uid") String uid, @RequestParam("mode") String mode) {
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        if (mode.equals("lean")) {
            // "q_conf" marks a configuration-upload query. The firmware controller passes "q_fw"
            // to the same updater. Any mode other than "lean" gets the verbose status.
            UpdateLeanStatusResp resp = updater.lean_query(uid, "q_conf");
            return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
        } else {
            UpdateVerboseStatusResp resp = updater.verbose_query(uid, "q_conf");
            return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
        }
    }


    @PutMapping(value = "/confup",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public DeferredResult<ResponseEntity<? extends BaseResp>> put(@RequestBody UpdateCotractModificationContent content) {
        DeferredResult<ResponseEntity<? extends BaseResp>> defer = new DeferredResult<>();
        UpdateResp resp = new UpdateResp();
        // A modification is accepted only while a contract with this uid is processing. Otherwise
        // the reply is "failed" and nothing is started.
        if (updater.is_any_contract_processing(content.uid)) {
            resp.createtime = TimeTools.get_time_now_str_in_sec();
            resp.status = "success";
            // modify_defer runs on its own thread so the reply does not wait for it. "success"
            // means only that the request was accepted.
            new Thread(() -> updater.modify_defer(content.uid, content.action)).start();
        } else {
            resp.createtime = TimeTools.get_time_now_str_in_sec();
            resp.status = "failed";
        }
        // tracecode echoes the uid in both outcomes.
        resp.tracecode = content.uid;
        defer.setResult(ResponseEntity.ok(resp));
        return defer;
    }
}
