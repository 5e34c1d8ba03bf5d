/*
 * Accepts device update requests, records each one as a contract with one task per distinct device
 * IP, and hands the work to thread pools. It also answers status and cancel requests for that
 * contract. Both submit paths refuse with "occupied" while any task is running. Otherwise they
 * store the files (downloaded from URLs or uploaded), write the contract and its result row, then
 * call a defer method that writes task rows and queues one UploadTask per task on the multi-thread
 * executor plus one UpdateContractReesult on the single-thread executor. The contract UUID is the
 * trace code returned to the caller and the key the query and modify methods take. The query
 * methods retry a failing database read up to three times.
 */
package com.selletra.mcu.core;

import com.selletra.mcu.core.decision.SubmitRespDecision;
import com.selletra.mcu.core.enc.AESEnc;
import com.selletra.mcu.core.file.FileService;
import com.selletra.mcu.core.http.req.UpdateReqContent;
import com.selletra.mcu.core.http.req.UpdateRequestTask;
import com.selletra.mcu.core.http.req.V2UpdateRequestContent;
import com.selletra.mcu.core.http.resp.UpdateLeanStatusResp;
import com.selletra.mcu.core.http.resp.UpdateVerboseStatusResp;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.core.persist.MCULogDBHelper;
import com.selletra.mcu.core.task.MultiThreadPoolSrv;
import com.selletra.mcu.core.task.SingleThreadPoolSvr;
import com.selletra.mcu.core.task.UpdateContractReesult;
import com.selletra.mcu.core.task.UploadTask;
import com.selletra.mcu.core.task.UploadTaskDetail;
import com.selletra.mcu.utility.HttpFileDownloader;
import com.selletra.mcu.utility.StringUtils;
import com.selletra.mcu.utility.TimeTools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.dao.DataAccessException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
@Import({ AESEnc.class, MultiThreadPoolSrv.class, SingleThreadPoolSvr.class, 
		MCUDBHelper.class, HttpFileDownloader.class, UploadTask.class, UploadTaskDetail.class,
		UpdateContractReesult.class, FileService.class })
public class NetworkDeviceUpdater {

	private static final Logger logger = LoggerFactory.getLogger(NetworkDeviceUpdater.class);

	@Autowired
	private AESEnc aesenc;
	
	@Autowired
	private FileService file_service;

	@Autowired
	private MCULogDBHelper db_log_helper;
	
	@Autowired
	private MCUDBHelper db_helper;

	@Autowired
	private HttpFileDownloader http_downloader;

	@Autowired
	private MultiThreadPoolSrv multi_thread_pool_service;

	@Autowired
	private SingleThreadPoolSvr single_thread_pool_service;

	@Autowired
	private ApplicationContext context;
	
	// Both executors are fetched from the pool services at the start of each defer call and kept
	// here, so they are unset until the first deferral.
	private ThreadPoolTaskExecutor multi_thread_task_executor;
	private ThreadPoolTaskExecutor single_thread_task_executor;

	// URL-based submit. Returns "downloaderror" if not every URL produced a stream, and "failed"
	// on a crypto error while storing the contract. Returns "occupied" if a task is already
	// running, a database write fails or deferral fails. Otherwise it returns "available" with the
	// creation time and the contract UUID.
	public SubmitRespDecision submit(UpdateReqContent content) {

		boolean any_utask_isnot_pending = db_helper.check_any_utasks_running();
		if (any_utask_isnot_pending) {
			logger.debug("any tasks is running ");
			return gen_negative_submit_resp_decision("occupied");
		}

		String contract_uuid = StringUtils.gen_uuid();
		
		String[] file_urls = content.fileurls;
		Map<String, OutputStream> url_os_mapping = http_downloader.download(file_urls);
		boolean both_can_be_download = false;
		
		// Every URL must yield a map entry. For example, three URLs with two streams returned give
		// 2 != 3, so the request ends with "downloaderror" before anything is stored.
		if(url_os_mapping.size() == content.fileurls.length) {
			both_can_be_download = true;
		}
		
		String files_str = "";
		
		if (both_can_be_download) {
			
			files_str = "";
			
			Iterator<String> it = url_os_mapping.keySet().iterator();
			while(it.hasNext()) {
				
				String url = it.next();
				OutputStream os = url_os_mapping.get(url);
				
				// Each file gets its own UUID, and the contract stores the list as a
				// comma-terminated string: two files give "u1,u2,".
				String file_content_uuid = StringUtils.gen_uuid();
				// The same stream feeds both the checksum and keep_file, so it is closed only
				// after both calls.
				String sha1_sum = StringUtils.SHA1checksum(os);
				
				db_helper.keep_file(contract_uuid, file_content_uuid, os, url, sha1_sum);
				files_str += (file_content_uuid + ",");
				
				try {
					if (os != null) {
						os.close();
					}
				}catch (IOException e) {
					logger.debug(String.format("NetworkDeviceUploader keep file outstrem close ex occured : %s", e.getMessage()));
				}
			}

			// transfer protocol comes from the settings table, "hybrid" when it cannot be read
			String transferprotocol = "hybrid";
			try {
				transferprotocol =  db_helper.fetch_transferprotocol_setting();
			} catch (Exception e) {
			}
			
			
			// This timestamp is stored with the contract and is also returned as the decision's
			// createtime.
			String ucontract_create_timestamp = TimeTools.get_time_now_str_in_sec();
			
			try {
				// The result row counts the tasks that do_defer runs, after it drops repeated IPs.
				db_helper.keep_ucontract(contract_uuid, content.action, files_str, 
						content.account, content.password, ucontract_create_timestamp, transferprotocol);
				db_helper.keep_ucontract_result(contract_uuid, filter_tasks_from_deuplicated(content.tasks).length, 0, 0);
			} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return gen_negative_submit_resp_decision("failed");
			} catch (DataAccessException e2) {
				return gen_negative_submit_resp_decision("occupied");
			}  
			
			// The contract and result rows are already written here; if deferral fails, the caller
			// gets "occupied" and those rows stay.
			boolean available = do_defer(content, contract_uuid);
			if(available) {
				return gen_positive_submit_resp_decision(ucontract_create_timestamp, contract_uuid, "available");
			}
			
		}else {
			return gen_negative_submit_resp_decision("downloaderror");
		}

		return gen_negative_submit_resp_decision("occupied");
	}
	
	// Writes task rows for the deduplicated tasks, reads them back joined with their contract, and
	// queues one UploadTask per row plus one result runnable given the total. Returns false only
	// when a database error hits those writes or reads, and in that case nothing has been queued.
	public boolean do_defer(UpdateReqContent content, String contract_uuid) {
		
		multi_thread_task_executor = multi_thread_pool_service.getThreadPoolTaskExecutor();
		single_thread_task_executor = single_thread_pool_service.getThreadPoolTaskExecutor();
		
		UpdateRequestTask[] filtered_tasks = filter_tasks_from_deuplicated(content.tasks);
		
		try {

			db_helper.keep_utask_utaskresult(contract_uuid, filtered_tasks);
			
			List<UploadTaskDetail> tasks = db_helper.query_ucontract_join_utask(contract_uuid);

			// As in the v2 submit, the first file's name carries the firmware version.
			String fwfileversion = null;
			if(content.action.equals("firmware_upgrade") && content.fileurls.length > 0) {
				fwfileversion = get_fw_file_version(FilenameUtils.getName(content.fileurls[0]));
			}
			
			// The connection timeout defaults to 5 when the setting cannot be read, and the same
			// value goes to every task.
			int connectTimeout = 5;

			try {
				connectTimeout = db_helper.fetch_protocoltimeout_setting();
			}catch (Exception e) {
			}

			
			for (int i = 0; i < tasks.size(); i++) {
				
				UploadTask upload_task = context.getBean(UploadTask.class);
				UploadTaskDetail t = tasks.get(i);
				t.fwfileversion = fwfileversion;
				// Besides its detail, each task receives the total task count and the timeout.
				upload_task.set_task(t, tasks.size(), connectTimeout);
				multi_thread_task_executor.execute(upload_task);// multi_thread_pool_service 
			}
			
			// The result runnable goes to the single-thread executor with the task count and the
			// contract UUID.
			UpdateContractReesult update_contract_result = context.getBean(UpdateContractReesult.class);
			update_contract_result.set_values(tasks.size(), contract_uuid);
			single_thread_task_executor.execute(update_contract_result);
			
			return true;
			
		} catch (DataAccessException de) {
			
		} 
		
		return false;
		
	}

	// Upload-based submit. Files arrive as multipart parts, and credentials travel encrypted
	// inside each task, so the contract row stores an empty account and password. The transfer
	// protocol comes from the caller instead of the settings table. Result statuses are as in the
	// URL-based submit, without "downloaderror".
	public SubmitRespDecision submit(MultipartFile[] files, V2UpdateRequestContent content, String mode,
			String transferprotocol) {
		
		boolean any_utask_isnot_pending = db_helper.check_any_utasks_running();
		
		if (any_utask_isnot_pending) {
			logger.debug("any tasks is running ");
			return gen_negative_submit_resp_decision("occupied");
		}
		
		// get firmware file name version 
		String finalFwFileVerStr = "";
		// The version is taken only for firmware upgrades and only from the first uploaded file's
		// original name; otherwise it stays empty.
		if(content.action.equals("firmware_upgrade") && files.length >0) {
			finalFwFileVerStr = get_fw_file_version(files[0].getOriginalFilename());
		}

		String contract_uuid = StringUtils.gen_uuid();

		Map<String, String> filename_id_map = file_service.save(files, contract_uuid);
		
		// File ids come from the map's values in its iteration order, and this one list is handed
		// to every task.
		List<String> file_ids = new ArrayList<String>(filename_id_map.values());
		
		String files_str = "";
		for(int i=0; i<file_ids.size(); i++) {
			files_str += (file_ids.get(i) + ",");
		}
				
		String ucts = TimeTools.get_time_now_str_in_sec();

		try {
			db_helper.keep_ucontract(contract_uuid, content.action, files_str, "", "", ucts, transferprotocol);
			// The result row is sized with the deduplicated task count, which matches what
			// v2_do_defer queues.
			db_helper.keep_ucontract_result(contract_uuid, filter_tasks_from_deuplicated(content.tasks).length, 0, 0);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return gen_negative_submit_resp_decision("failed");
		} catch (DataAccessException e2) {
			return gen_negative_submit_resp_decision("occupied");
		}  
		
		boolean available = v2_do_defer(content, contract_uuid, file_ids, transferprotocol, finalFwFileVerStr);
		if(available) {
			return gen_positive_submit_resp_decision(ucts, contract_uuid, "available");
		}
		
		return gen_negative_submit_resp_decision("occupied");
	}
	
	// The firmware version a file name carries: "RMC_123.bin" gives "1.2.3.0", a name without
	// one gives "".
	private String get_fw_file_version(String fineNameTemp) {
		String finalFwFileVerStr = "";
		try {
			String strs[] = fineNameTemp.split("_");
			if(strs.length >= 2) {
				String verStrTemp1 = strs[1];
				if(verStrTemp1.length() >= 3) {
					String verNum1 = verStrTemp1.substring(0, 1);
					String verNum2 = verStrTemp1.substring(1, 2);
					String verNum3 = verStrTemp1.substring(2, 3);
					if(isNumeric(verNum1) && isNumeric(verNum2) && isNumeric(verNum3)) {
						finalFwFileVerStr = verNum1 + "." + verNum2 + "." + verNum3 + ".0";
					}
				}
			}
		} catch (Exception e) { } 
		return finalFwFileVerStr;
	}

	// Keeps the first task seen for each IP and drops later ones with the same IP, preserving
	// order; IPs [a, b, a, c] give three tasks [a, b, c]. MACs are not compared, so two tasks with
	// one IP and different MACs collapse to the first.
	private UpdateRequestTask[] filter_tasks_from_deuplicated(UpdateRequestTask[] tasks) {
		
		List<UpdateRequestTask> filtered_tasks = new ArrayList<UpdateRequestTask>();
		
		List<String> ips = new ArrayList<String>();
		
		for(int i=0; i<tasks.length; i++) {
			UpdateRequestTask task = tasks[i];
			if (ips.contains(task.ip) == false) {
				ips.add(task.ip);
				filtered_tasks.add(task);
			}
		}
		
		UpdateRequestTask[] ret_tasks = new UpdateRequestTask[filtered_tasks.size()];
		return filtered_tasks.toArray(ret_tasks);
		
	}
	
	// Unlike do_defer, this builds each task's detail from the request instead of reading it back
	// from the database. Returns false only on a database error while writing the task rows.
	public boolean v2_do_defer(V2UpdateRequestContent content, String contract_uuid, List<String> file_ids, String transferprotocol, String fwfileversion) {
		
		multi_thread_task_executor = multi_thread_pool_service.getThreadPoolTaskExecutor();
		single_thread_task_executor = single_thread_pool_service.getThreadPoolTaskExecutor();

		UpdateRequestTask[] tasks = filter_tasks_from_deuplicated(content.tasks);
		
		try {

			// The returned map gives each task's UUID and is read below with the key ip + "_" +
			// mac.
			Map<String,String> task_uuid_map = db_helper.keep_utask_utaskresult(contract_uuid, tasks);
			
			int connectTimeout = 5;
			try {
				connectTimeout = db_helper.fetch_protocoltimeout_setting();
			}catch (Exception e) {
				
			}

			for (int i = 0; i < tasks.length; i++) {
				
				UpdateRequestTask ut = tasks[i];
				
				UploadTask upload_task = context.getBean(UploadTask.class);
				UploadTaskDetail upload_task_detail = context.getBean(UploadTaskDetail.class);
				
				// The IV and the password arrive as hex text. Both are decoded to bytes, and the
				// password is decrypted with the AES helper. On any crypto error the task still
				// runs, with an empty account and password.
				byte[] iv = StringUtils.hex2byte(ut.iv.getBytes());
				try {
					upload_task_detail.account = new String(ut.account.getBytes());
					upload_task_detail.password = new String(aesenc.dec(iv, StringUtils.hex2byte(ut.password.getBytes())));
				} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
					upload_task_detail.account = "";
					upload_task_detail.password = "";
				}
				
				upload_task_detail.ip = ut.ip;
				upload_task_detail.mac = ut.mac;
				upload_task_detail.ucid = contract_uuid;
				upload_task_detail.utid = task_uuid_map.get(ut.ip+"_"+ut.mac);
				upload_task_detail.action = content.action;
				upload_task_detail.files = file_ids;
				upload_task_detail.transferprotocol = transferprotocol;
				upload_task_detail.fwversion = ut.fwversion;
				upload_task_detail.fwfileversion = fwfileversion;
				
				upload_task.set_task(upload_task_detail, tasks.length, connectTimeout);
				multi_thread_task_executor.execute(upload_task);
			}
			
			UpdateContractReesult update_contract_result = context.getBean(UpdateContractReesult.class);
			update_contract_result.set_values(tasks.length, contract_uuid);
			
			single_thread_task_executor.execute(update_contract_result);
			
			
			return true;
			
		} catch (DataAccessException de) {
			
		} 
		return false;
	}
	
	// True only when the contract's result status reads "processing". If all three lookups fail,
	// the placeholder status "preparing" remains and the answer is false.
	public boolean is_any_contract_processing(String uid) {
		
		UpdateLeanStatusResp resp = new UpdateLeanStatusResp();
		resp.status = "preparing";
		
		Boolean should_retry = true;
		int count = 3;
		
		while(should_retry && count > 0) {
			try {
				
				resp = db_helper.query_contract_result(uid);
				
				should_retry = false;
				count = 0;
				
			} catch(DataAccessException e) {
				should_retry = true;
				count--;
				logger.debug("check config upload progress db lock or something: {}", e.getMessage());
			}
		}
		
		if(resp.status.equals("processing"))
			return true;
		else
			return false;
	}
	
	// Only the "stop" action does anything. The contract result is marked cancelled first, then
	// the tasks not yet run are polled, and whatever list was found is cancelled and logged with
	// code "010".
	public void modify_defer(String uid, String action) {
		
		if("stop".equals(action)) {
			
			db_helper.cancel_ucontract_result(uid, true);
			
			List<Map<String, String>> utask_identified_by_id = new ArrayList<Map<String, String>>();
			
			int count = 3;
			// The loop ends on a non-empty list or after three attempts. The sleep follows every
			// attempt, so even an immediate hit costs one second and three empty reads cost three.
			// If every read stays empty, the batch calls below get an empty list.
			while(utask_identified_by_id.size() == 0 && count > 0) {
				try {
					utask_identified_by_id = db_helper.query_all_not_run_utask(uid);
				} catch(DataAccessException e) {
					logger.debug("get tasks in queue failed!");
				}
				
				count--;
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			db_helper.batch_cancel_utask(utask_identified_by_id, "canceled");
			// Each of these calls takes its own timestamp, so the stored times may differ by a
			// second.
			db_helper.batch_cancele_utaskresult(utask_identified_by_id, "010", TimeTools.get_time_now_str_in_sec());
			
			db_log_helper.batch_keep_action_log(utask_identified_by_id, "010", TimeTools.get_time_now_str_in_sec());
			db_log_helper.batch_keep_lastest_action_status(utask_identified_by_id, "010", TimeTools.get_time_now_str_in_sec());

		}
	}
	
	// Reads the contract's summary status with up to three tries; if all fail, a new response with
	// status "preparing" is returned. q_type is not used.
	public UpdateLeanStatusResp lean_query(String uid, String q_type) {
		
		UpdateLeanStatusResp resp = new UpdateLeanStatusResp();
		resp.status = "preparing";
		
		Boolean should_retry = true;
		int count = 3;
		
		while (should_retry && count>0) {
			try {
				resp = db_helper.query_contract_result(uid);
				should_retry = false;
				count = 0;
			} catch (DataAccessException e) {
				should_retry = true;
				count--;
				logger.debug("check config upload progress db lock or something: {}", e.getMessage());
			}
		}
		
		return resp;
		
	}
	
	// Same retry pattern as lean_query, but it returns per-task detail; q_type is not used.
	public UpdateVerboseStatusResp verbose_query(String uid, String q_type) {
		
		UpdateVerboseStatusResp resp = new UpdateVerboseStatusResp();
		resp.status = "preparing";
		
		Boolean should_retry = true;
		int count = 3;
		
		while (should_retry && count>0) {
			try {
				resp = db_helper.query_utask_verbose(uid);
				should_retry = false;
				count = 0;
			} catch (DataAccessException e) {
				should_retry = true;
				count--;
				logger.debug("check config upload progress db lock or something: {}", e.getMessage());
			}
		}
		
		return resp;
	}
	
	// On acceptance the trace code is the contract UUID that the caller passes to later queries.
	private SubmitRespDecision gen_positive_submit_resp_decision(String ts, String code, String status) {
		SubmitRespDecision decision = new SubmitRespDecision();
		decision.createtime = ts;
		decision.tracecode = code;
		decision.status = status;
		return decision;
	}

	// A refusal carries only a status; createtime and the trace code are empty strings.
	private SubmitRespDecision gen_negative_submit_resp_decision(String status) {
		SubmitRespDecision decision = new SubmitRespDecision();
		decision.status = status;
		decision.createtime = "";
		decision.tracecode = "";
		return decision;
	}
	
	// Accepts anything Double.parseDouble parses. The version parser calls it on single
	// characters, where one ASCII digit passes and a letter or a dot does not.
	public boolean isNumeric(String strNum) {
		if (strNum == null) {
			return false;
		}
		try {
			Double.parseDouble(strNum);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
}
