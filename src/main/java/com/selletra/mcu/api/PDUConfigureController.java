/*
 * Serves the /api/v1/ndconfig endpoints through the NetworkDeviceControl bean. They cover
 * submitting a configuration job, polling whether a job is done, checking whether a new job can be
 * accepted, and reading job state in lean or verbose form. The availability endpoint exposes
 * can_take_pcontract, and every GET reply except the successful lean one is sent with a zero
 * max-age.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceControl;
import com.selletra.mcu.core.http.req.ConfigureContent;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.ConfigJobResp;
import com.selletra.mcu.core.http.resp.PdncConfigLeanResp;
import com.selletra.mcu.core.http.resp.PdncConfigVerboseResp;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.context.request.async.DeferredResult;

@RestController
@RequestMapping(value="/api/v1")
@Import({NetworkDeviceControl.class})
public class PDUConfigureController {
	@Autowired private NetworkDeviceControl control;
	
	@PostMapping(value="/ndconfig",
			consumes= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"},
			produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public DeferredResult<ResponseEntity<ConfigJobResp>> post(@RequestBody ConfigureContent config_req){
		// The response object comes straight from sumbit_configure, so its status and identifiers
		// are decided by NetworkDeviceControl. The controller only wraps it in an
		// already-completed DeferredResult.
		ConfigJobResp resp = control.sumbit_configure(config_req);
		DeferredResult<ResponseEntity<ConfigJobResp>> defer = new DeferredResult<ResponseEntity<ConfigJobResp>>();
		defer.setResult(ResponseEntity.ok(resp));
		return defer;
	}

	@GetMapping(value="/ndconfig/done",
				produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public ResponseEntity<Boolean> is_ndconfig_done(@RequestParam String uid){
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		return ResponseEntity.ok().cacheControl(cacheControl).body(control.is_ndconfig_done(uid));
	}
	
	@GetMapping(value="/ndconfig/availability",
			    produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public ResponseEntity<Boolean> get_api_avaiability(){
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		return ResponseEntity.ok().cacheControl(cacheControl).body(control.can_take_pcontract());
	}
	
	@GetMapping(value="/ndconfig",
			    produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"} )
	public ResponseEntity<? extends BaseResp> get(@RequestParam String uid,
												  @RequestParam String mode){
		PdncConfigLeanResp lean = null;
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		if(mode.equals("lean")) {
			lean = control.get_config_query_lean(uid);
			// A lean result with a null status is answered with 400 and an empty body. Any
			// non-null status returns 200 with the lean object.
			if(lean.status == null)
				return ResponseEntity.status(HttpStatus.BAD_REQUEST).cacheControl(cacheControl).body(null);
			else
				return ResponseEntity.ok(lean);
		} else {
			// Any mode other than exactly lean, including an empty value, takes this path, which
			// always answers 200.
			PdncConfigVerboseResp pcs = control.get_config_query(uid);
			return ResponseEntity.ok().cacheControl(cacheControl).body(pcs);
		}
	}
}
