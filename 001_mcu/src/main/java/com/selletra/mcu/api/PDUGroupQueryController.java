package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceControl;
import com.selletra.mcu.core.http.req.GroupQueryContent;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.PdncGroupQueryResp;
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

@RestController
@RequestMapping(value="/api/v1")
@Import({NetworkDeviceControl.class}) 
public class PDUGroupQueryController {
	@Autowired private NetworkDeviceControl control;
	
	@PostMapping(value="/ndgroupquery",
			     consumes= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"},
			     produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public ResponseEntity<? extends BaseResp> post(@RequestBody GroupQueryContent content){
		SubmitQueryResp resp = control.submit_group_query(content.targets);
		return ResponseEntity.ok(resp);
	}
	
	@GetMapping(value="/ndgroupquery",
			    produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"} )
	public ResponseEntity<? extends BaseResp> get(@RequestParam String uid){
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		PdncGroupQueryResp resp = control.get_group_query(uid);
		return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
	}
	
	@GetMapping(value="/ndgroupquery/availability",
		    	produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public ResponseEntity<Boolean> get_api_avaiability(){
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		return ResponseEntity.ok().cacheControl(cacheControl).body(control.can_take_pcontract());
	}
}
