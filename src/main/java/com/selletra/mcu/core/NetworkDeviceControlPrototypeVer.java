/*
 * Runs network-device jobs and reports their state back as status strings. Each submit method
 * writes a contract row through db_helper with a type letter ("q", "s" or "c") and marks it
 * "checkout". It then hands the contract uuid to the querier, explorer or configure bean through
 * setUUID and starts that bean's work, often on a new thread, and returns the uuid as the
 * tracecode. The get methods later read the contract status and stored results from the database,
 * or the explorer's in-memory progress, and map them to "processing", "success", "failed" and
 * similar values. Group query, search and configure submissions refuse to start while any contract
 * is still checked out, so those jobs run one at a time. Credential methods encrypt or decrypt
 * account and password bytes with AESEnc and a per-device IV, and device changes are recorded
 * through db_log_helper.
 */
package com.selletra.mcu.core;

import com.selletra.mcu.core.decision.DeviceReachableDecision;
import com.selletra.mcu.core.enc.AESEnc;
import com.selletra.mcu.core.http.req.Config;
import com.selletra.mcu.core.http.req.ConfigureContent;
import com.selletra.mcu.core.http.req.QueryTarget;
import com.selletra.mcu.core.http.resp.ConfigJobResp;
import com.selletra.mcu.core.http.resp.DeleteDeviceResp;
import com.selletra.mcu.core.http.resp.DeviceFWVersionResp;
import com.selletra.mcu.core.http.resp.DeviceLastestTaskResultResp;
import com.selletra.mcu.core.http.resp.DeviceSecretResp;
import com.selletra.mcu.core.http.resp.DeviceStatusWithSecretResp;
import com.selletra.mcu.core.http.resp.LatestVersionResp;
import com.selletra.mcu.core.http.resp.ManagementResp;
import com.selletra.mcu.core.http.resp.PdncConfigLeanResp;
import com.selletra.mcu.core.http.resp.PdncConfigVerboseResp;
import com.selletra.mcu.core.http.resp.PdncGroupQueryResp;
import com.selletra.mcu.core.http.resp.PdncQueryResp;
import com.selletra.mcu.core.http.resp.PdncQueryResult;
import com.selletra.mcu.core.http.resp.PdncSearchLeanResp;
import com.selletra.mcu.core.http.resp.PdncSearchVerboseResp;
import com.selletra.mcu.core.http.resp.SubmitQueryResp;
import com.selletra.mcu.core.http.resp.SubmitSearchResp;
import com.selletra.mcu.core.http.resp.TaskResult;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.core.persist.MCULogDBHelper;
import com.selletra.mcu.core.persist.PdncTask;
import com.selletra.mcu.utility.Network;
import com.selletra.mcu.utility.NetworkDeviceReachableTester;
import com.selletra.mcu.utility.StringUtils;
import com.selletra.mcu.utility.TimeTools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Prototype scope behind a class-based proxy: the injected proxy gets its target from the
 * container when it is used, instead of binding one instance at injection time.
 */
@Component
@Scope(value = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
@Import({MCUDBHelper.class, NetworkDeviceQuerier.class, NetworkDeviceConfigure.class, NetworkDeviceExplorer.class, NetworkDeviceReachableTester.class})
public class NetworkDeviceControlPrototypeVer {

	private final Logger logger = LoggerFactory.getLogger(NetworkDeviceControlPrototypeVer.class);

	// Holds contract, task, device and secret rows; every status the get methods report, apart
	// from search progress, is read back from here.
	@Autowired
	private MCUDBHelper db_helper;

	// Records the action log and the latest action status per device, keyed by mac.
	@Autowired
	private MCULogDBHelper db_log_helper;

	// Must be given the contract uuid through setUUID before each query, so that its results are
	// filed under that contract.
	@Autowired
	private NetworkDeviceQuerier querier;

	@Autowired
	private NetworkDeviceConfigure configure;

	// Runs searches and keeps the progress percentage and partial results that get_search_lean and
	// get_search_partial read.
	@Autowired
	private NetworkDeviceExplorer explorer;

	@Autowired
	private NetworkDeviceReachableTester tester;

	// Encrypts and decrypts with an IV supplied by the caller; genNewIV gives a fresh one for each
	// stored secret.
	@Autowired
	private AESEnc aesenc;

	// Unlike the group, search and configure submissions, this skips the occupied check and runs
	// the query on the caller's thread, so it returns only after the querier is done. "success"
	// means only that the query call did not throw.
	public SubmitQueryResp submit_query(String ip, String mac, boolean is_just_query) {
		String contract_uuid = StringUtils.gen_uuid();
		String p_type_contract_create_timestamp = TimeTools.get_time_now_str_in_sec();
		try {
			// The contract is written and marked "checkout" before the querier gets its uuid; if
			// either write fails the contract is set to "failed" and the failed response still
			// carries the uuid as tracecode.
			db_helper.keep_pcontract_and_result(contract_uuid, "q", p_type_contract_create_timestamp);
			db_helper.change_pcontract_status(contract_uuid, "checkout");
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
				| UnsupportedEncodingException | DataAccessException e) {
			e.printStackTrace();
			db_helper.change_pcontract_status(contract_uuid, "failed");
			SubmitQueryResp resp = new SubmitQueryResp();
			resp.createtime = TimeTools.get_time_now_str_in_sec();
			resp.tracecode = contract_uuid;
			resp.status = "failed";
			return resp;
		}		
		querier.setUUID(contract_uuid);
		logger.debug("fdsfsd");
		try{
			// is_just_query forces a direct query. Otherwise the stored search type decides:
			// "local" wraps the single ip in a one-element array for a broadcast query with
			// offline deletion off, and any other setting queries directly.
			if(is_just_query){
				querier.query(ip);
			} else{
				String s_mode = db_helper.fetch_searchtype_setting();
				if(s_mode.equals("local")) {
					String[] ips = new String[1];
					ips[0] = ip;
					querier.broadcast_query(ips, false);
				}else{
					querier.query(ip);					
				}
			}
			SubmitQueryResp resp = new SubmitQueryResp();
			resp.createtime = TimeTools.get_time_now_str_in_sec();
			resp.tracecode = contract_uuid;
			resp.status = "success";
			return resp;
		} catch (Exception e) {
			db_helper.change_pcontract_status(contract_uuid, "failed");
			SubmitQueryResp resp = new SubmitQueryResp();
			resp.createtime = TimeTools.get_time_now_str_in_sec();
			resp.tracecode = contract_uuid;
			resp.status = "failed";
			return resp;
		}
	}

	// Both reads fall back on DataAccessException, leaving status "" and the result list empty, so
	// a database error is reported as "failed" instead of being thrown. With no rows, status
	// "checkout" gives "processing" and anything else gives "failed", for example a stored
	// "success". With rows, only the first is returned.
	public PdncQueryResp get_query(String uid) {
		PdncQueryResp resp = new PdncQueryResp();
		resp.status = "";
		String status = "";
		try {
			status = db_helper.query_pcontract_status(uid);
		} catch (DataAccessException e) {
			logger.debug("query p contract status failed");
		}
		List<PdncQueryResult> results = new ArrayList<PdncQueryResult>();
		try{
			results = db_helper.query_pqd(uid);	
		} catch (DataAccessException e) {
			logger.debug("query pqd failed");
		} 

		if (results.size() == 0){
			if (status.equals("checkout")){
				resp.status = "processing";
			} else {
				resp.status = "failed";
			}
		} else {
			resp.result = results.get(0);
			resp.status = "success";
		}
		return resp;
	}

	public PdncQueryResp get_query(String uid, String mac, String ip) {
		PdncQueryResp resp = new PdncQueryResp();
		resp.status = "";
		String status = "";
		try {
			status = db_helper.query_pcontract_status(uid);
		} catch (DataAccessException e) {
			logger.debug("query p contract status failed");
		}
		List<PdncQueryResult> results = new ArrayList<PdncQueryResult>();
		try{
			results = db_helper.query_pqd(uid);	
		} catch (DataAccessException e) {
			logger.debug("query pqd failed");
		} 

		if (results.size() == 0){
			if (status.equals("checkout")){
				resp.status = "processing";
			} else {
				resp.status = "failed";
			}
		} else {
			// Cleared first so that "failed" can be reported when rows exist but none of them
			// matches.
			resp.result = null;
			results.forEach(new Consumer<PdncQueryResult>(){
				public void accept(PdncQueryResult t) {
					if(t.mac.equals(mac)&&ip.equals("0.0.0.0")){
						resp.result = t;
					}else if(t.ip.equals(ip)&&mac.equals("ffffffffffff")){
						resp.result = t;
					}
				}
			});
			if(resp.result == null){
				resp.status = "failed";
			}else{
				resp.status = "success";					
			}
		}
		return resp;
	}


	// While any contract is checked out, returns "failed" with detail "occupied" and an empty
	// tracecode. If that check itself fails, it returns a bare "failed". Otherwise it returns
	// "success" as soon as the worker thread starts, and progress is then polled through
	// get_group_query with the tracecode.
	public SubmitQueryResp submit_group_query(QueryTarget[] targets, boolean isTryToDeleteOfflineDevice) {
		try {
			if (db_helper.query_any_pcontract_checkouted()) {
				logger.debug("any tasks is running ");
				SubmitQueryResp resp = new SubmitQueryResp();
				resp.createtime = TimeTools.get_time_now_str_in_sec();
				resp.tracecode = "";
				resp.status = "failed";
				resp.detail = "occupied";
				return resp;
			}
		} catch (DataAccessException e) {
			SubmitQueryResp resp = new SubmitQueryResp();
			resp.status = "failed";
			return resp;
		}

		String contract_uuid = StringUtils.gen_uuid();
		String timestamp_now = TimeTools.get_time_now_str_in_sec();
		try {
			// Exceptions from this write are only printed: the method goes on to mark the contract
			// "checkout" and start the worker anyway.
			db_helper.keep_pcontract_and_result(contract_uuid, "q", timestamp_now);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
				| UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		db_helper.change_pcontract_status(contract_uuid, "checkout");

		// The worker sets the uuid, then reads the search type. "local" keeps only the target ips
		// for a broadcast query; any other setting passes the full targets to groupquery. The
		// offline-deletion flag is forwarded on both paths.
		new Thread(() -> {
			querier.setUUID(contract_uuid);
			String s_mode = db_helper.fetch_searchtype_setting();
			if(s_mode.equals("local")) {
				String[] target_ips = new String[targets.length];
				for (int i = 0; i < targets.length; i++) {
					target_ips[i] = targets[i].ip;
				}
				querier.broadcast_query(target_ips , isTryToDeleteOfflineDevice);
			}else{
				querier.groupquery(targets, isTryToDeleteOfflineDevice);
			}
		}).start();
		SubmitQueryResp resp = new SubmitQueryResp();
		resp.createtime = TimeTools.get_time_now_str_in_sec();
		resp.tracecode = contract_uuid;
		resp.status = "success";
		return resp;
	}

	// Both reads share one try, so when query_pqd fails the status is never read and the empty
	// string is returned as the status. "checkout" is reported as "processing", any other stored
	// status is passed through unchanged, and results are returned whatever the status.
	public PdncGroupQueryResp get_group_query(String uid) {

		PdncGroupQueryResp resp = new PdncGroupQueryResp();
		resp.status = "";
		String status = "";
		List<PdncQueryResult> results = new ArrayList<PdncQueryResult>();
		try {
			results = db_helper.query_pqd(uid);
			status = db_helper.query_pcontract_status(uid);
		} catch (DataAccessException e) {
			logger.debug(String.format("ndc query pqd err : %s", "db locked"));
		}

		resp.results = results;

		if (status.equals("checkout")) {
			resp.status = "processing";
		} else {
			resp.status = status;
		}
		return resp;
	}

	// Has the same occupied guard as the group query. mode chooses the explorer call: "local" runs
	// a broadcast search that ignores start and end, "range" scans start to end, and any other
	// value runs the hybrid search. Ranges are built on the calling thread before the worker
	// starts.
	public SubmitSearchResp submit_search(String start, String end, String mode) {

		try {
			if (db_helper.query_any_pcontract_checkouted()) {
				logger.debug("any tasks is running ");
				SubmitSearchResp resp = new SubmitSearchResp();
				resp.createtime = TimeTools.get_time_now_str_in_sec();
				resp.tracecode = "";
				resp.status = "failed";
				resp.detail = "occupied";
				return resp;
			}
		} catch (DataAccessException e) {
			SubmitSearchResp resp = new SubmitSearchResp();
			resp.status = "failed";
			return resp;
		}

		String contract_uuid = StringUtils.gen_uuid();
		String timestamp_now = TimeTools.get_time_now_str_in_sec();
		try {
			db_helper.keep_pcontract_and_result(contract_uuid, "s", timestamp_now);
			db_helper.change_pcontract_status(contract_uuid, "checkout");
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
				| UnsupportedEncodingException | DataAccessException e) {
			e.printStackTrace();
			SubmitSearchResp resp = new SubmitSearchResp();
			resp.status = "failed";
			return resp;
		}

		if ("local".equals(mode)) {
			new Thread(() -> {
				explorer.setUUID(contract_uuid);
				explorer.search_via_broadcast();
			}).start();
		} else if ("range".equals(mode)) {
			// In "range" mode gen_ip_ranges returns a single range holding exactly the given start
			// and end.
			List<NetworkDeviceExplorerRange> ranges = gen_ip_ranges(start, end, mode);
			new Thread(() -> {
				explorer.setUUID(contract_uuid);
				explorer.search(false, false, ranges);				
			}).start();
		} else {
			// Any mode other than "local" and "range" lands here. gen_ip_ranges uses start and end
			// only for "hybrid"; for other strings it builds ranges from the local broadcast
			// addresses.
			List<NetworkDeviceExplorerRange> ranges = gen_ip_ranges(start, end, mode);
			new Thread(() -> {
				explorer.setUUID(contract_uuid);
				explorer.search_hybrid_mode(false, false, ranges);				
			}).start();
		}

		SubmitSearchResp resp = new SubmitSearchResp();
		resp.status = "success";
		resp.tracecode = contract_uuid;
		return resp;
	}

	// Each map supplies "start" and "end" keys, and the ranges from all maps are concatenated in
	// list order. For example, two maps in "range" mode give two ranges for a single search.
	public SubmitSearchResp submit_multirange_search(List<Map<String,String>> range_map, String mode) {

		try {
			if (db_helper.query_any_pcontract_checkouted()) {
				logger.debug("any tasks is running ");
				SubmitSearchResp resp = new SubmitSearchResp();
				resp.createtime = TimeTools.get_time_now_str_in_sec();
				resp.tracecode = "";
				resp.status = "failed";
				resp.detail = "occupied";
				return resp;
			}
		} catch (DataAccessException e) {
			SubmitSearchResp resp = new SubmitSearchResp();
			resp.status = "failed";
			return resp;
		}

		String contract_uuid = StringUtils.gen_uuid();
		String timestamp_now = TimeTools.get_time_now_str_in_sec();
		try {
			db_helper.keep_pcontract_and_result(contract_uuid, "s", timestamp_now);
			db_helper.change_pcontract_status(contract_uuid, "checkout");
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
				| UnsupportedEncodingException | DataAccessException e) {
			e.printStackTrace();
			SubmitSearchResp resp = new SubmitSearchResp();
			resp.status = "failed";
			return resp;
		}

		if ("local".equals(mode)) {
			new Thread(() -> {
				explorer.setUUID(contract_uuid);
				explorer.search_via_broadcast();
			}).start();
		}else if ("range".equals(mode)) {
			List<NetworkDeviceExplorerRange> ranges = new ArrayList<NetworkDeviceExplorerRange>();
			Iterator<Map<String,String>> itor = range_map.iterator();
			while(itor.hasNext()){
				Map<String,String> m = itor.next();
				ranges.addAll(gen_ip_ranges(m.get("start"), m.get("end"), mode)); 
			}
			new Thread(() -> {
				explorer.setUUID(contract_uuid);
				explorer.search(false, false, ranges);				
			}).start();
		}else {
			// For modes other than "hybrid", gen_ip_ranges ignores start and end, so each map adds
			// one range per local broadcast address.
			List<NetworkDeviceExplorerRange> ranges = new ArrayList<NetworkDeviceExplorerRange>();
			Iterator<Map<String,String>> itor = range_map.iterator();
			while(itor.hasNext()){
				Map<String,String> m = itor.next();
				ranges.addAll(gen_ip_ranges(m.get("start"), m.get("end"), mode)); 
			}
			new Thread(() -> {
				explorer.setUUID(contract_uuid);
				explorer.search_hybrid_mode(false, false, ranges);				
			}).start();
		}

		SubmitSearchResp resp = new SubmitSearchResp();
		resp.status = "success";
		resp.tracecode = contract_uuid;
		return resp;
	}

	// Reads the explorer's in-memory progress, not the database. 100 gives "finished", 0 gives
	// "pending" and anything else gives "processing"; the percentage is passed through unchanged.
	public PdncSearchLeanResp get_search_lean() {
		Progress progress = explorer.getProgress();
		PdncSearchLeanResp resp = new PdncSearchLeanResp();
		if (progress.percent == 100) {
			resp.status = "finished";
		} else if (progress.percent == 0) {
			resp.status = "pending";
		} else {
			resp.status = "processing";
		}
		resp.percentage = progress.percent;
		return resp;
	}

	// Reads every searched device row from the database. An empty list, including the one left
	// after a database error, is reported as "failed".
	public PdncSearchVerboseResp get_search_detail() {
		List<PdncQueryResult> results = new ArrayList<PdncQueryResult>();
		try {
			results = db_helper.query_searched_rmcdevice();
		} catch (DataAccessException e) {
			logger.debug("Get Searched Results Failed!");
		}
		PdncSearchVerboseResp resp = new PdncSearchVerboseResp();
		if (results.size() == 0)
			resp.status = "failed";
		else
			resp.status = "success";
		resp.results = results;
		return resp;
	}

	// Uses the same progress mapping as get_search_lean. Any exception from getPartial is replaced
	// by an empty list, so the status still reflects progress.
	public PdncSearchVerboseResp get_search_partial() throws Exception {
		Progress progress = explorer.getProgress();
		PdncSearchVerboseResp resp = new PdncSearchVerboseResp();
		if (progress.percent == 100) {
			resp.status = "finished";
		} else if (progress.percent == 0) {
			resp.status = "pending";
		} else {
			resp.status = "processing";
		}

		try {
			List<PdncQueryResult> results = explorer.getPartial();
			resp.results = results;
			return resp;
		} catch (Exception e) {
			resp.results = new ArrayList<PdncQueryResult>();
			return resp;
		}
	}

	// An empty list, including after a database error, gives "failed"; otherwise the rows are
	// returned with "success".
	public DeviceStatusWithSecretResp get_devices_with_secret() {
		List<PdncQueryResult> results = new ArrayList<PdncQueryResult>();
		try {
			results = db_helper.query_searched_rmcdevice_with_secret();
		} catch (DataAccessException e) {
			logger.debug("get devices with secret failed");
		}
		DeviceStatusWithSecretResp resp = new DeviceStatusWithSecretResp();
		if (results.size() == 0) {
			resp.status = "failed";
		} else {
			resp.status = "success";
		}

		resp.results = results;
		return resp;
	}

	// Uses the same guard, but an occupied refusal carries no detail. The configuration runs in
	// defer_config on a new thread, so "success" here only means the contract and thread were
	// created.
	public ConfigJobResp sumbit_configure(ConfigureContent content) {

		try {
			if (db_helper.query_any_pcontract_checkouted()) {
				logger.debug("any tasks is running ");
				ConfigJobResp resp = new ConfigJobResp();
				resp.createtime = TimeTools.get_time_now_str_in_sec();
				resp.tracecode = "";
				resp.status = "failed";
				return resp;
			}
		} catch (DataAccessException e) {
			ConfigJobResp resp = new ConfigJobResp();
			resp.status = "failed";
			return resp;
		}
		String contract_uuid = StringUtils.gen_uuid();
		String timestamp_now = TimeTools.get_time_now_str_in_sec();

		try {
			db_helper.keep_pcontract_and_result(contract_uuid, "c", timestamp_now);
			db_helper.change_pcontract_status(contract_uuid, "checkout");
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
				| UnsupportedEncodingException | DataAccessException e) {
			logger.debug(e.getMessage());
			ConfigJobResp resp = new ConfigJobResp();
			resp.status = "failed";
			return resp;
		}

		new Thread(() -> {
			defer_config(content, contract_uuid);
		}).start();

		ConfigJobResp resp = new ConfigJobResp();
		resp.createtime = TimeTools.get_time_now_str_in_sec();
		resp.tracecode = contract_uuid;
		resp.status = "success";
		logger.debug(String.format("in networkdevice control sumbit_configure return %s", resp.status));
		return resp;
	}

	// Builds one PdncTask with a fresh task uuid for each config entry and stores them under the
	// contract before configuring, so that a failure can be written to every task. It then derives
	// the password and passes account and password to group_configure as key bytes.
	public void defer_config(ConfigureContent content, String contract_uuid) {
		logger.debug(String.format("in networkdevice control defer_config contract uuid is %s", contract_uuid));
		List<PdncTask> tasks = new ArrayList<PdncTask>();
		for (int i = 0; i < content.configs.length; i++) {
			Config config = content.configs[i];
			PdncTask task = new PdncTask();
			task.ip = config.ip;
			task.mac = config.mac;
			task.taskuuid = StringUtils.gen_uuid();
			tasks.add(task);
		}

		db_helper.keep_ptask_and_presult(contract_uuid, tasks);
		configure.setUUID(contract_uuid);
		String passwd = "";
		// When iv is present, both iv and password arrive as hex strings, and the password is
		// AES-decrypted with that iv; a decryption failure leaves an empty password. Without iv
		// the password is used as given.
		if(content.iv != null){
			try {
				passwd = new String(aesenc.dec(StringUtils.hex2byte(content.iv.getBytes()), StringUtils.hex2byte(content.password.getBytes())));
			} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
					| InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException
					| UnsupportedEncodingException e) {
				passwd = "";
			}
		}else{
			passwd = content.password;
		}
		// Account and password are joined by a newline, e.g. account "admin" and password "pw"
		// become the bytes of "admin\npw".
		String acc_pass = content.account + "\n" + passwd;
		logger.debug("\n");
		byte[] key = acc_pass.getBytes();
		
		// On failure every task is marked "failed" with code "001" in one batch. Log entries use
		// only the first config's mac and ip, so configs must hold at least one entry.
		boolean result = configure.group_configure(content.configs, key);
		if (result == false) {
			db_helper.change_ptask_and_presult_batch(tasks, "failed", "001");
			db_log_helper.keep_action_log(content.configs[0].mac, content.configs[0].ip, "", "001", "c");
			db_log_helper.keep_lastest_action_status(content.configs[0].mac, content.configs[0].ip, "", "001", "c");
		} else {
			db_log_helper.keep_action_log(content.configs[0].mac, content.configs[0].ip, "", "101", "c");
			db_log_helper.keep_lastest_action_status(content.configs[0].mac, content.configs[0].ip, "", "101", "c");
		}
	}

	// Both config getters delegate straight to db_helper, and no DataAccessException is caught
	// here.
	public PdncConfigVerboseResp get_config_query(String uid) {
		return db_helper.query_ptask_verbose(uid);
	}

	public PdncConfigLeanResp get_config_query_lean(String uid) {
		return db_helper.query_ptask_lean(uid);
	}
	
	// Tests reachability with the given credentials without storing anything. Status comes only
	// from decision.brief.
	public ManagementResp dry_run_test_pdu_connection(String ip, String acc, String passwd){
		DeviceReachableDecision decision = tester.device_is_alive(ip, acc, passwd,"",-1);
		ManagementResp resp = new ManagementResp();
		if(decision.brief){
			resp.status = "success";
		}else{
			resp.status = "failed";
		}
		return resp;
	}

	// Loads the stored secret for the mac and decrypts account and password with the stored iv. If
	// either encrypted value is missing, it returns "failed" without testing. A decryption failure
	// is only logged, and the test then runs with empty strings.
	public ManagementResp apply_test_pdu_connection(String ip, String mac){
		try{
			Map<String, byte[]> secret_info_mapping = db_helper.query_rmcdevice_secret(mac);
			byte[] iv = secret_info_mapping.get("iv");
			byte[] acc_enced_bytearray = secret_info_mapping.get("acc_enced");
			byte[] passwd_enced_bytearray = secret_info_mapping.get("passwd_enced");
			byte[] acc = new byte[0];
			byte[] passwd = new byte[0];

			if(acc_enced_bytearray!=null&&passwd_enced_bytearray!=null){
				try {
					acc = aesenc.dec(iv, acc_enced_bytearray);
					passwd = aesenc.dec(iv, passwd_enced_bytearray);
				} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
						| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
						| UnsupportedEncodingException e) {
					logger.debug("aesenc dec failed");
				}
			}else{
				ManagementResp resp = new ManagementResp();
				resp.status = "failed";
				return resp;
			}

			DeviceReachableDecision decision = tester.device_is_alive(ip, new String(acc), new String(passwd), "", -1);
			logger.debug(String.format("d brief is %b", decision.brief));
			// The test outcome is stored as the device's connection status before the response is
			// built. Success logs "101"; failure logs the tester's own code.
			db_helper.change_rmcdevice_connection_status(decision.brief, mac);
			ManagementResp resp = new ManagementResp();
			if (decision.brief==true){
				resp.status = "success";
				db_log_helper.keep_action_log(mac, ip, "", "101", "acc_pass");
				db_log_helper.keep_lastest_action_status(mac, ip, "", "101", "acc_pass");
			}else {
				resp.status = "failed";
				db_log_helper.keep_action_log(mac, ip, "", decision.code, "acc_pass");
				db_log_helper.keep_lastest_action_status(mac, ip, "", decision.code, "acc_pass");
			}		
			return resp;
		}catch(DataAccessException e){
			ManagementResp resp = new ManagementResp();
			resp.status = "failed";
			return resp;
		}
	}

	// A fresh IV is generated per call and used for both the account and the password. If
	// encryption fails, the empty arrays are stored anyway. connectionstatus must be non-null,
	// since comparing it to true unboxes it. It is stored as given and logged as "101" or "002".
	public ManagementResp submit_after_dry_run(String ip, String mac, String acc, String passwd, Boolean connectionstatus){
		byte[] iv = aesenc.genNewIV();
		byte[] acc_enc = new byte[0];
		byte[] passwd_enc = new byte[0];
		try {
			acc_enc = aesenc.enc(iv, acc);
			passwd_enc = aesenc.enc(iv, passwd);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
				| UnsupportedEncodingException e1) {
			logger.debug("aesenc enc failed");
		}
		
		try{
			db_helper.change_rmcdevice_acc_paccwd_connection_status(connectionstatus, mac, acc_enc, passwd_enc, iv);
			ManagementResp resp = new ManagementResp();
			if (connectionstatus==true){
				resp.status = "success";
				db_log_helper.keep_action_log(mac, ip, "", "101", "added");
				db_log_helper.keep_lastest_action_status(mac, ip, "", "101", "added");
			}else{
				resp.status = "failed";
				db_log_helper.keep_action_log(mac, ip, "", "002", "added");
				db_log_helper.keep_lastest_action_status(mac, ip, "", "002", "added");
			}
			return resp;
		}catch(DataAccessException e){
			ManagementResp resp = new ManagementResp();
			resp.status = "failed";
			return resp;
		}
	}

	// Encrypts the same way but stores only the credentials with ip and mac. It writes no
	// connection status and no log entry, and reports "success" unless the database throws.
	public ManagementResp submit_without_dry_run(String ip, String mac, String acc, String passwd){	
		byte[] iv = aesenc.genNewIV();
		byte[] acc_enc = new byte[0];
		byte[] passwd_enc = new byte[0];
		try {
			acc_enc = aesenc.enc(iv, acc);
			passwd_enc = aesenc.enc(iv, passwd);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
				| UnsupportedEncodingException e1) {
			logger.debug("aesenc enc failed");
		}

		try{
			db_helper.change_rmcdevice_acc_passwd(acc_enc, passwd_enc, iv, ip, mac);
			ManagementResp resp = new ManagementResp();
			resp.status = "success";
			return resp;
		}catch(DataAccessException e){
			ManagementResp resp = new ManagementResp();
			resp.status = "failed";
			return resp;
		}
	}

	// Runs the dry run, then submit_query with an empty mac and is_just_query false, so the search
	// type setting decides the path and this call blocks until the query ends. The dry run status
	// is kept even if the query failed; only its tracecode is attached.
	public ManagementResp dry_run_test_pdu_connection_with_ndq(String ip, String acc, String passwd){
		ManagementResp management_resp = dry_run_test_pdu_connection(ip, acc, passwd);
		SubmitQueryResp submit_query_resp = submit_query(ip,"",false);
		management_resp.tracecode = submit_query_resp.tracecode;
		return management_resp;
	}

	// For each stored entry, "acc_enced" is decrypted with the stored iv and returned under "acc",
	// or as "" if decryption fails. Every other entry, including "iv" and the encrypted password,
	// is hex-encoded under its own key.
	public DeviceSecretResp get_devicesecret_with_mac(String mac){
		Map<String, byte[]> secret_info_mapping = new HashMap<String, byte[]>();
		try{
			secret_info_mapping = db_helper.query_rmcdevice_secret(mac);
			byte[] iv = secret_info_mapping.get("iv");		
			DeviceSecretResp resp = new DeviceSecretResp();
			Map<String, String> secret_pair = new HashMap<String, String>();

			Iterator<String> itor = secret_info_mapping.keySet().iterator();
			while(itor.hasNext()){
				String keyword = itor.next();
				if(keyword.equals("acc_enced")){
					try {
						secret_pair.put("acc",new String(aesenc.dec(iv, secret_info_mapping.get(keyword))));
					} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
							| InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException
							| UnsupportedEncodingException e) {
						secret_pair.put("acc", "");
					}
				}else{
					secret_pair.put(keyword, StringUtils.byte2hex(secret_info_mapping.get(keyword)));
				}
			}
			resp.secretpair = secret_pair;
			resp.status = "success";
			return resp;
		}catch(DataAccessException e){
			logger.debug(e.getMessage());
			DeviceSecretResp resp = new DeviceSecretResp();
			resp.status = "failed";
			return resp;
		}
	}

	// Deletes the device row, then its secret row, then logs. Any exception from any step yields
	// "failed", and steps already done are not reversed by this method.
	public DeleteDeviceResp delete_device(String mac){
		DeleteDeviceResp resp = new DeleteDeviceResp();
		try{
			db_helper.delete_device_with_mac(mac);
			db_helper.delete_devicesecret_with_mac(mac);
			db_log_helper.keep_action_log(mac, "", "", "101", "del_dev");
			db_log_helper.keep_lastest_action_status(mac, "", "", "101", "del_dev");
			resp.status = "success";
			return resp;
		}catch(Exception e){
			resp.status = "failed";
			logger.debug(mac);
			logger.debug(e.getMessage());
			return resp;
		}
	}

	// Returns the latest logged status for the mac, or "failed" on a database error.
	public DeviceLastestTaskResultResp get_device_taskresult_with_mac(String mac){
		DeviceLastestTaskResultResp resp = new DeviceLastestTaskResultResp();
		try{
			TaskResult result = db_log_helper.query_lastest_status(mac);
			resp.result = result;
			resp.status = "success";
			return resp;
		}catch(DataAccessException e){
			resp.status = "failed";
			return resp;
		}
	}

	private String replace_last_digit_of_ip_addr(String old_ip, boolean is_start) {
		String[] ip_array = old_ip.split("\\.");
		if (is_start == true) {
			ip_array[3] = "1";
		} else {
			ip_array[3] = "254";
		}
		String ip_str = "";
		// A dot is appended after every part and the trailing one is trimmed off on return.
		for (int i = 0; i < ip_array.length; i++) {
			ip_str += ip_array[i] + ".";
		}
		return ip_str.substring(0, ip_str.length() - 1);
	}

	private List<NetworkDeviceExplorerRange> gen_ip_ranges(String start, String end, String mode) {
		if("range".equals(mode) || "hybrid".equals(mode)) {
			String[] start_end_pair = new String[2];
			start_end_pair[0] = start;
			start_end_pair[1] = end;
			ArrayList<String[]> start_end_list = new ArrayList<String[]>();
			start_end_list.add(start_end_pair);
			NetworkDeviceExplorerRange iprange = new NetworkDeviceExplorerRange();
			iprange.setSearchIpRange(start_end_list);
			iprange.setScanSpecificRange(true);
			List<NetworkDeviceExplorerRange> ranges = new ArrayList<NetworkDeviceExplorerRange>();
			ranges.add(iprange);
			return ranges;
		} else {
			List<InetAddress> addresses = Network.get_broadcast_addresses();
			List<NetworkDeviceExplorerRange> ranges = new ArrayList<NetworkDeviceExplorerRange>();
			for(InetAddress address : addresses) {
				NetworkDeviceExplorerRange iprange = new NetworkDeviceExplorerRange();
				iprange.setScanSpecificRange(true);
				ArrayList<String[]> range = new ArrayList<String[]>();
				String host_addr = address.getHostAddress();
				range.add(new String[]{
					replace_last_digit_of_ip_addr(host_addr,true),
					replace_last_digit_of_ip_addr(host_addr,false)
				});		
				iprange.setSearchIpRange(range);
				ranges.add(iprange);
			}
			return ranges;
		}
	}

	// Returns true only when the check succeeds and no contract is checked out; a database error
	// returns false.
	public Boolean can_take_pcontract() {
		try {
			return !db_helper.query_any_pcontract_checkouted();
		}
		catch(DataAccessException e) {
			return false;
		}
	}

	// Reports "success" only when fwversion is non-null and non-empty.
	public DeviceFWVersionResp get_device_fwversion_with_mac(String mac) {
		try {
			DeviceFWVersionResp resp = db_helper.query_rmcdevice_fwversion_by_mac(mac);
			resp.status = (resp.fwversion!=null && !resp.fwversion.isEmpty()) ? "success" : "failed";
			return resp;
		}
		catch (DataAccessException e) {
			DeviceFWVersionResp resp = new DeviceFWVersionResp();
			resp.status = "failed";
			return resp;
		}
	}

	// Returns true only when the stored status is exactly "success"; a database error returns
	// false.
	public Boolean is_ndconfig_done(String uid) {
		try {
			return db_helper.query_pcontract_status(uid).equals("success");
		}
		catch (DataAccessException e) {
			return false;
		}
	}

	// Parses a CSV upload into NetworkDevice rows and stores them in one call. Cells are read by
	// position: 0 type, 1 mac, 4 ip, 5 DHCP, 11 mask and 12 gateway. Any exception, whether I/O, a
	// bad number, a short row or a database error, returns false.
	public Boolean import_network_device_info(MultipartFile file) {
		List<NetworkDevice> import_data = new ArrayList<NetworkDevice>();
		final String[] HEADS = {"Deivce Type", "MAC Address", "Version", "Account", "IP Address", "DHCP", "Time", "Result", "Up Time", "Name", "Location", "Subnet Mask", "Gateway"};
		try (
			InputStream is = file.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
		) {
			// The file's first row is consumed as the header and skipped as data.
			// withNullString("") turns empty cells into null, which the check below rejects.
			Iterable<CSVRecord> recs = CSVFormat.DEFAULT
				.withHeader(HEADS)
				.withFirstRecordAsHeader()
				.withAllowMissingColumnNames()
				.withNullString("")
				.parse(br);

			for (CSVRecord rec : recs) {
				NetworkDevice newDevice = new NetworkDevice();
				String type = rec.get(0);
				String mac = rec.get(1);
				String ip = rec.get(4);
				String mask = rec.get(11);
				String gateway = rec.get(12);
				String usedhcp = rec.get(5);

				// An empty cell in any required column aborts the whole import before anything is
				// stored.
				if (mac == null || ip == null || mask == null || gateway == null || usedhcp == null) {
					throw new Exception("some column is null");
				}

				// Type must parse as an int. DHCP is true only for a case-insensitive "true".
				newDevice.type = Integer.parseInt(type);
				newDevice.mac = mac;
				newDevice.ip = ip;
				newDevice.netmask = mask;
				newDevice.gateway = gateway;
				newDevice.usedhcp = usedhcp.toLowerCase().equals("true");
				import_data.add(newDevice);
			}

			// Rows are stored only after every row has parsed, so one bad row imports nothing. Log
			// entries follow per device, using nd.name, which is not set in this method.
			db_helper.import_network_device(import_data);

			Iterator<NetworkDevice> i = import_data.iterator();
			while (i.hasNext()) {
				NetworkDevice nd = i.next();
				db_log_helper.keep_action_log(nd.mac, nd.ip, nd.name, "101", "imported");
				db_log_helper.keep_lastest_action_status(nd.mac, nd.ip, nd.name, "101", "imported");
			}

			return true;
		}
		catch (Exception e) {
			logger.debug(e.getMessage());
			return false;
		}
	}

	// Always reports "success", whatever version is returned, null included.
	public LatestVersionResp get_lastest_version() {
		String ver = db_helper.fetch_latest_version();
		LatestVersionResp resp = new LatestVersionResp();
		resp.status = "success";
		resp.version = ver;
		return resp;
	}
}
