/*
 * Read-only log endpoints that return all action logs, all contracts, or the task details of one
 * contract, each wrapped in its own response type. Action logs come from MCULogDBHelper, while
 * contracts and contract details come from MCUDBHelper. Every handler has the same shape: run the
 * query, fall back on a database error, and return with a zero max-age so polls are not served
 * from cache.
 */
package com.selletra.mcu.api;

import com.selletra.mcu.core.http.resp.BaseResp;
import com.selletra.mcu.core.http.resp.QueryAllActionLogsResp;
import com.selletra.mcu.core.http.resp.QueryContractDetailResp;
import com.selletra.mcu.core.http.resp.QueryContractResp;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.core.persist.MCULogDBHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.dao.DataAccessException;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value="/api/v1")
@Import( {MCUDBHelper.class, MCULogDBHelper.class})
public class LogController {
	@Autowired private MCUDBHelper db_helper;
	@Autowired private MCULogDBHelper db_log_helper;

	@GetMapping(value="/logs/actions",
				produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"} 
			    )
	public ResponseEntity<? extends BaseResp> get_all_action_logs(){
		QueryAllActionLogsResp resp = new QueryAllActionLogsResp();
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		try {
			resp.results = db_log_helper.query_all_action_logs();
		} catch (DataAccessException e) {
			resp.results = new ArrayList<>();
			resp.status = "failed";
		}
		// The reply is 200 even after a database failure, so the status field is what tells a
		// genuinely empty result apart from an error. On success, status is not set here.
		return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
	}
	
	@GetMapping(value="/logs/contracts",
				produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"} 
			    )
	public ResponseEntity<? extends BaseResp> get_all_contract(){
		QueryContractResp resp = new QueryContractResp();
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		try {
			resp.results = db_helper.query_all_contract();
		} catch (DataAccessException e) {
			resp.results = new ArrayList<>();
			resp.status = "failed";
		}
		return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
	}
	
	@GetMapping(value="/logs/tasks/{contractid}",
			    produces= {MediaType.APPLICATION_JSON_VALUE+";charset=UTF-8"} )
	public ResponseEntity<? extends BaseResp> get_details_by_contractid(@PathVariable String contractid){
		QueryContractDetailResp resp = new QueryContractDetailResp();
		CacheControl cacheControl = CacheControl.maxAge(0L, TimeUnit.SECONDS);
		try {
			resp.results = db_helper.query_all_contract_detail(contractid);
		} catch (DataAccessException e) {
			resp.results = new ArrayList<>();
			resp.status = "failed";
		}
		return ResponseEntity.ok().cacheControl(cacheControl).body(resp);
	}
}
