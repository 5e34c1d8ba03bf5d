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
public class V2FWUpdateController {
    // This thread mode is handed unchanged to every firmware submit.
    @Value("${mcu.upgradetaskthread.mode}")
    private String upgradetaskthreadmode;
    @Autowired
    private NetworkDeviceUpdater upgrader;

    /**
     * Receive firmware to upgrade response slaves.
     *
     * @param files Firmware
     * @param uid   JSON request content for job registration
     * @return the submission result.
     */
    @PostMapping(value = "/fwup", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public DeferredResult<ResponseEntity<UpdateResp>> post(@RequestParam("files") MultipartFile[] files,
                                                           @RequestParam("conte") String uid) {
        ObjectMapper objectMapper = new ObjectMapper();
        V2UpdateRequestContent content = null;
        try {
            // The "conte" field carries the job description as a JSON string, sent as a multipart
            // part next to the firmware files, so it is parsed here.
            content = objectMapper.readValue(uid, V2UpdateRequestContent.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The action is forced to "firmware_upgrade" whatever the JSON said. The shared updater
        // uses it to tell firmware jobs from configuration uploads.
        content.action = "firmware_upgrade";
        SubmitRespDecision decision = upgrader.submit(files, content, upgradetaskthreadmode);
        DeferredResult<ResponseEntity<UpdateResp>> defer = new DeferredResult<>();
        UpdateResp contract = new UpdateResp();
        contract.tracecode = decision.tracecode;
        contract.createtime = decision.createtime;
        contract.status = decision.status;
        // The DeferredResult is already complete on return, so the reply is sent at once with the
        // decision from submit.
        defer.setResult(ResponseEntity.ok(contract));
        return defer;
    }

    /**
     * Query fw up program contract status.
     *
     * @param uid marker for task registration
     * @return contract status
     */
    @GetMapping(value = "/fwup", produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public ResponseEntity<? extends BaseResp> get_fwup_task_info(@RequestParam("uid") String uid, @RequestParam("mode") String mode) {
        CacheControl cacheControl = CacheControl.maxAge(0, TimeUnit.SECONDS);
        if (mode.equals("lean")) {
            // "q_fw" selects firmware contracts. The configuration controller uses "q_conf". Every
            // mode except "lean" returns the verbose status.
            UpdateLeanStatusResp resp = upgrader.lean_query(uid, "q_fw");
            return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
        } else {
            UpdateVerboseStatusResp resp = upgrader.verbose_query(uid, "q_fw");
            return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
        }
    }

    @PutMapping(value = "/fwup",
            consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
            produces = MediaType.APPLICATION_JSON_UTF8_VALUE)
    public DeferredResult<ResponseEntity<? extends BaseResp>> put(@RequestBody UpdateCotractModificationContent content) {
        DeferredResult<ResponseEntity<? extends BaseResp>> defer = new DeferredResult<>();
        UpdateResp resp = new UpdateResp();
        // The change is accepted only while a contract with this uid is still processing. In any
        // other case the reply is "failed" and no thread starts.
        if (upgrader.is_any_contract_processing(content.uid)) {
            resp.createtime = TimeTools.get_time_now_str_in_sec();
            resp.status = "success";
            // The modification runs on a fresh thread and the reply does not wait for it.
            // "success" confirms acceptance, not completion.
            new Thread(() -> upgrader.modify_defer(content.uid, content.action)).start();
        } else {
            resp.createtime = TimeTools.get_time_now_str_in_sec();
            resp.status = "failed";
        }
        // The uid is echoed as tracecode whether the request was accepted or not.
        resp.tracecode = content.uid;
        defer.setResult(ResponseEntity.ok(resp));
        return defer;
    }
}
