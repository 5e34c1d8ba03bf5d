/*
 * Drives firmware-upgrade jobs at /api/v1/fwup through the shared NetworkDeviceUpdater bean. POST
 * stamps the body with the firmware_upgrade action and submits it, returning the trace code,
 * creation time and status from the submit decision. GET reports a job by uid, in lean or verbose
 * form, using the q_fw query kind, with caching disabled. PUT hands a modification action for a
 * uid to a background thread only when a contract is in progress for it. Otherwise it answers
 * failed.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceUpdater;
import com.selletra.mcu.core.decision.SubmitRespDecision;
import com.selletra.mcu.core.http.req.UpdateCotractModificationContent;
import com.selletra.mcu.core.http.req.UpdateReqContent;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.UpdateLeanStatusResp;
import com.selletra.mcu.core.http.resp.UpdateResp;
import com.selletra.mcu.core.http.resp.UpdateVerboseStatusResp;
import com.selletra.mcu.utility.TimeTools;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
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

@RestController
@RequestMapping(value="/api/v1")
@Import({NetworkDeviceUpdater.class})
public class FWUpdateController {
	@Autowired
	private NetworkDeviceUpdater updater;
	
	@PostMapping(value="/fwup",
			     consumes= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"},
			     produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"} )
	public DeferredResult<ResponseEntity<UpdateResp>> post(@RequestBody UpdateReqContent update_req){
		// Any action the client put in the body is replaced, so this endpoint can only submit
		// firmware upgrades.
		update_req.action = "firmware_upgrade";
		SubmitRespDecision decision = updater.submit(update_req);
		DeferredResult<ResponseEntity<UpdateResp>> defer = new DeferredResult<ResponseEntity<UpdateResp>>();
		UpdateResp resp = new UpdateResp();
		resp.tracecode = decision.tracecode;
		resp.createtime = decision.createtime;
		resp.status = decision.status;
		// The DeferredResult is completed before it is returned, so no asynchronous wait occurs.
		// The 200 reply carries whatever status submit decided.
		defer.setResult(ResponseEntity.ok(resp));
		return defer;
	}

	@GetMapping(value="/fwup",
				produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public ResponseEntity<? extends BaseResp> get_fwup_task_info(@RequestParam("uid") String uid,
																 @RequestParam("mode") String mode){
		UpdateVerboseStatusResp vs = null;
		UpdateLeanStatusResp ls = null;
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		// mode is compared case-sensitively. lean picks the short form, and every other value,
		// even a blank one, picks the verbose form.
		if( mode.equals("lean")) {
			ls = updater.lean_query(uid, "q_fw");
			return ResponseEntity.ok().cacheControl(cacheControl).body(ls);
		} else {
			vs = updater.verbose_query(uid, "q_fw");
			return ResponseEntity.ok().cacheControl(cacheControl).body(vs);
		}
	}
	
	@PutMapping(value="/fwup", 
			    consumes= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"},
				produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public DeferredResult<ResponseEntity<UpdateResp>> put(@RequestBody UpdateCotractModificationContent content){
		DeferredResult<ResponseEntity<UpdateResp>> defer = new DeferredResult<ResponseEntity<UpdateResp>>();
		UpdateResp contract = new UpdateResp();
		// A failed reply means no contract was processing for this uid when it was checked, and no
		// modification is attempted.
		if(updater.is_any_contract_processing(content.uid)) {
			contract.createtime = TimeTools.get_time_now_str_in_sec();
			contract.status = "success";
			// The reply is sent without waiting for modify_defer, so success here only confirms
			// that the request was accepted for a running contract.
			new Thread(()->{
				updater.modify_defer(content.uid, content.action);
			}).start();
		} else {
			contract.createtime = TimeTools.get_time_now_str_in_sec();
			contract.status = "failed";
		}
		contract.tracecode = content.uid;
		defer.setResult(ResponseEntity.ok(contract));
		return defer;
	}
}
