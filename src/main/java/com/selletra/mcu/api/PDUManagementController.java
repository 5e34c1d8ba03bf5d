/*
 * Manages network devices at /api/v1/devices through NetworkDeviceControl. It covers listing
 * devices with their secrets, reading one device's firmware version or secret by MAC, deleting by
 * MAC, and adding a device. PUT is a command dispatcher keyed on the cmd field. Its commands cover
 * dry-run connection tests with or without a device query, applying a tested connection, and
 * submitting with or without a prior dry run. Every handler answers HTTP 200, so success or
 * failure is carried in the body's status.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceControl;
import com.selletra.mcu.core.http.req.AddDeviceContent;
import com.selletra.mcu.core.http.req.DeviceTestConnectionContent;
import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.DeleteDeviceResp;
import com.selletra.mcu.core.http.resp.DeviceFWVersionResp;
import com.selletra.mcu.core.http.resp.DeviceSecretResp;
import com.selletra.mcu.core.http.resp.DeviceStatusWithSecretResp;
import com.selletra.mcu.core.http.resp.ManagementResp;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value="/api/v1")
@Import({NetworkDeviceControl.class}) 
public class PDUManagementController {

	@Autowired private NetworkDeviceControl ndc;
	
	@GetMapping(value="/devices",
			    produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"} )
	public ResponseEntity<? extends BaseResp> get(){
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		// The listing includes device secrets and is marked stale at once by the zero max-age, so
		// each request re-reads the device list.
		DeviceStatusWithSecretResp resp = ndc.get_devices_with_secret();
		return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
	}
	
	@GetMapping(value="/devices/fwversion/{mac}",
				produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public ResponseEntity<? extends BaseResp> fetch_device_fwversion(
			    @PathVariable String mac){
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		DeviceFWVersionResp resp = ndc.get_device_fwversion_with_mac(mac);
		return ResponseEntity.ok().cacheControl(cacheControl).body(resp);		
	}
	
	@GetMapping(value="/devices/secret/{mac}",
				produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public ResponseEntity<? extends BaseResp> fetch_one(
				@PathVariable String mac){
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		DeviceSecretResp resp = ndc.get_devicesecret_with_mac(mac);
		return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
	}
	
	@DeleteMapping(value= "/devices/{mac}", 
				   produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public ResponseEntity<? extends BaseResp> del_one(
				@PathVariable String mac){
		DeleteDeviceResp resp = ndc.delete_device(mac);
		return ResponseEntity.ok(resp);
	}
	
	@PostMapping(value="/devices",
				 consumes= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"},
				 produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public ResponseEntity<? extends BaseResp> post(@RequestBody AddDeviceContent content){ 
		// POST reuses submit_after_dry_run and passes the body's canconn as the connection status.
		// The PUT submit_after_dry_run command passes connectionstatus in the same position, so
		// both routes end in the same submit logic.
		ManagementResp resp = ndc.submit_after_dry_run(content.ip, content.mac, content.account, content.password, content.canconn);
		return ResponseEntity.ok(resp);
	}
	
    @PutMapping(value="/devices",
			    consumes= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"}, 
			    produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"} )
    public ResponseEntity<? extends BaseResp> put(@RequestBody DeviceTestConnectionContent content){
      	ManagementResp resp;
      	/* dispatch on the requested connection command */
    		if("dry_run_test_conn".equals(content.cmd)) {
    			resp = ndc.dry_run_test_pdu_connection(content.ip,content.acc,content.passwd);
    			return ResponseEntity.ok(resp);
    		} else if ("dry_run_test_conn_with_ndquery".equals(content.cmd)) {
    			resp = ndc.dry_run_test_pdu_connection_with_ndq(content.ip, content.acc, content.passwd);
    			return ResponseEntity.ok(resp);
    		} else if ("apply_test_conn".equals(content.cmd)) {
    			// Only ip and mac are passed for this command, so any credentials in the body are
    			// ignored.
    			resp = ndc.apply_test_pdu_connection(content.ip, content.mac);
    			return ResponseEntity.ok(resp);
    		} else if ("submit_after_dry_run".equals(content.cmd)) {
    			resp = ndc.submit_after_dry_run(content.ip, content.mac, content.acc, content.passwd, content.connectionstatus);
    			return ResponseEntity.ok(resp);
    		} else if ("submit_without_dry_run".equals(content.cmd)) {
    			// Unlike the dry-run submit, no connection status is forwarded here.
    			resp = ndc.submit_without_dry_run(content.ip, content.mac, content.acc, content.passwd);
    			return ResponseEntity.ok(resp);
    		}
    		// Reached for any unknown or absent cmd. No device call is made, and the reply is
    		// still HTTP 200 with status failed.
    		resp = new ManagementResp();
    		resp.status = "failed";
    		return ResponseEntity.ok(resp);
	}
}
