/*
 * Accepts a multipart upload of network-device information at /api/v1/ndimport and reports whether
 * NetworkDeviceControl imported it.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.NetworkDeviceControl;
import com.selletra.mcu.core.http.resp.ImportResp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value="/api/v1")
@Import({NetworkDeviceControl.class}) 
public class ImportController {
	
	@Autowired private NetworkDeviceControl control;
	
	@PostMapping(value="/ndimport",
			     produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"})
	public ResponseEntity<ImportResp> post(@RequestParam("file") MultipartFile file){
		ImportResp resp = new ImportResp();
		// The boolean from import_network_device_info becomes success or failed. The HTTP status
		// is 200 either way, so callers must read the status field, not the response code.
		resp.status = control.import_network_device_info(file) ? "success" : "failed";
		return ResponseEntity.ok(resp);
	}	
}
