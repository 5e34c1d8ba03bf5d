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
@Import(value = { AESEnc.class, MultiThreadPoolSrv.class, SingleThreadPoolSvr.class, MCUDBHelper.class,
		HttpFileDownloader.class, UploadTask.class,
		UploadTaskDetail.class, UpdateContractReesult.class, FileService.class })
public class NetworkDeviceUpdater {
	final private static Logger logger = LoggerFactory.getLogger(NetworkDeviceUpdater.class);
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
	private ThreadPoolTaskExecutor multi_thread_task_executor;
	private ThreadPoolTaskExecutor single_thread_task_executor;

	public NetworkDeviceUpdater() {
	}

	public SubmitRespDecision submit(UpdateReqContent content) {
		// is processing tasks?
		if (db_helper.check_any_utasks_running()) {
			logger.debug("any tasks is running ");
			return gen_negative_submit_resp_decision("occupied");
		}
		String contract_uuid = StringUtils.gen_uuid();
		// try to download files
		String[] file_urls = content.fileurls;
		Map<String, OutputStream> url_os_mapping = http_downloader.download(file_urls);
		boolean both_can_be_download = false;
		if (url_os_mapping.size() == content.fileurls.length) {
			both_can_be_download = true;
		}
		String files_str = "";
		if (both_can_be_download) {
			OutputStream os;
			String sha1_sum;
			files_str = "";
			for (Iterator<String> it = url_os_mapping.keySet().iterator(); it.hasNext();) {
				String url = it.next();
				os = url_os_mapping.get(url);
				String file_content_uuid = StringUtils.gen_uuid();
				sha1_sum = StringUtils.SHA1checksum((OutputStream) os);
				db_helper.keep_file(contract_uuid, file_content_uuid, (OutputStream) os, url, sha1_sum);
				files_str += file_content_uuid + ",";
				try {
					if (os != null)
						((OutputStream) os).close();
				} catch (IOException e) {
					logger.debug(String.format("NetworkDeviceUploader keep file outstrem close ex occured : %s",
							e.getMessage()));
				}
			}
			String ucontract_create_timestamp = TimeTools.get_time_now_str_in_sec();
			try {
				db_helper.keep_ucontract(contract_uuid, content.action, files_str, content.account, content.password,
						ucontract_create_timestamp);
				db_helper.keep_ucontract_result(contract_uuid, content.tasks.length, 0, 0);
			} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
					| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
					| UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (DataAccessException e) {
				return gen_negative_submit_resp_decision("occupied");
			}
			if (do_defer(content, contract_uuid)) {
				return gen_positive_submit_resp_decision(ucontract_create_timestamp, contract_uuid, "available");
			} else {
				return gen_negative_submit_resp_decision("occupied");
			}
		} else {
			return gen_negative_submit_resp_decision("downloaderror");
		}
	}

	public boolean do_defer(UpdateReqContent content, String contract_uuid) {
		multi_thread_task_executor = multi_thread_pool_service.getThreadPoolTaskExecutor();
		single_thread_task_executor = single_thread_pool_service.getThreadPoolTaskExecutor();
		
		// 根据ip进行去重处理
		UpdateRequestTask[] filtered_tasks = filter_tasks_from_deuplicated(content.tasks);
		UpdateRequestTask[] tasks = filtered_tasks;

		try {
			db_helper.keep_utask_utaskresult(contract_uuid, tasks);
			List<UploadTaskDetail> tasks2 = db_helper.query_ucontract_join_utask(contract_uuid);
			UploadTask task;
			for (int i = 0; i < tasks2.size(); i++) {
				task = context.getBean(UploadTask.class);
				UploadTaskDetail t = tasks2.get(i);
				task.set_task(t);
				multi_thread_task_executor.execute(task);
			}

			UpdateContractReesult update_contract_result = context.getBean(UpdateContractReesult.class);
			update_contract_result.set_values(tasks2.size(), contract_uuid);
			single_thread_task_executor.execute(update_contract_result);

			return true;
		} catch (DataAccessException e) {
			return false;
		}
	}

	public SubmitRespDecision submit(MultipartFile[] files, V2UpdateRequestContent content, String mode) {
		if (db_helper.check_any_utasks_running()) {
			logger.debug("any tasks is running ");
			return gen_negative_submit_resp_decision("occupied");
		}
		String contract_uuid = StringUtils.gen_uuid();

		Map<String, String> filename_id_map = file_service.save(files, contract_uuid);
		List<String> file_ids = new ArrayList<String>(filename_id_map.values());

		String files_str = "";
		for (int i = 0; i < file_ids.size(); i++) {
			files_str += file_ids.get(i) + ",";
		}

		String ucts = TimeTools.get_time_now_str_in_sec();
		try {
			db_helper.keep_ucontract(contract_uuid, content.action, files_str, "", "", ucts);
			db_helper.keep_ucontract_result(contract_uuid, content.tasks.length, 0, 0);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
				| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
				| UnsupportedEncodingException e) {
			e.printStackTrace();

		} catch (DataAccessException e) {
			return gen_negative_submit_resp_decision("occupied");
		}
		if (v2_do_defer(content, contract_uuid, file_ids)) {
			return gen_positive_submit_resp_decision(ucts, contract_uuid, "available");
		} else {
			return gen_negative_submit_resp_decision("occupied");
		}
	}

	private UpdateRequestTask[] filter_tasks_from_deuplicated(UpdateRequestTask[] tasks) {
		List<UpdateRequestTask> filtered_tasks = new ArrayList<UpdateRequestTask>();
		List<String> ips = new ArrayList<String>();
		for (int i = 0; i < tasks.length; i++) {
			UpdateRequestTask task = tasks[i];
			if (ips.contains(task.ip))
				continue;
			ips.add(task.ip);
			filtered_tasks.add(task);
		}
		UpdateRequestTask[] ret_tasks = new UpdateRequestTask[filtered_tasks.size()];
		return filtered_tasks.toArray(ret_tasks);
	}

	public boolean v2_do_defer(V2UpdateRequestContent content, String contract_uuid, List<String> file_ids) {
		multi_thread_task_executor = multi_thread_pool_service.getThreadPoolTaskExecutor();
		single_thread_task_executor = single_thread_pool_service.getThreadPoolTaskExecutor();
		UpdateRequestTask[] tasks = filter_tasks_from_deuplicated(content.tasks);
		
		try {
			Map<String, String> m = db_helper.keep_utask_utaskresult(contract_uuid, tasks);

			for (int i = 0; i < tasks.length; i++) {
				UpdateRequestTask ut = tasks[i];
				UploadTask upload_task = context.getBean(UploadTask.class);
				UploadTaskDetail upload_task_detail = context.getBean(UploadTaskDetail.class);

				byte[] iv = StringUtils.hex2byte(ut.iv.getBytes());
				try {
					upload_task_detail.account = new String(ut.account.getBytes());
					upload_task_detail.password = new String(
							aesenc.dec(iv, StringUtils.hex2byte(ut.password.getBytes())));
				} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
						| InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException
						| UnsupportedEncodingException e) {
					upload_task_detail.account = "";
					upload_task_detail.password = "";
				}
				upload_task_detail.ip = ut.ip;
				upload_task_detail.mac = ut.mac;
				upload_task_detail.ucid = contract_uuid;
				upload_task_detail.utid = m.get(ut.ip + "_" + ut.mac);
				upload_task_detail.action = content.action;
				upload_task_detail.files = file_ids;

				upload_task.set_task(upload_task_detail);
				multi_thread_task_executor.execute(upload_task);
			}

			UpdateContractReesult update_contract_result = context.getBean(UpdateContractReesult.class);
			update_contract_result.set_values(tasks.length, contract_uuid);
			single_thread_task_executor.execute(update_contract_result);

			return true;
		} catch (DataAccessException e) {
			return false;
		}
	}
	
	public boolean is_any_contract_processing(String uid) {
		UpdateLeanStatusResp resp = new UpdateLeanStatusResp();
		resp.status = "preparing";

		Boolean should_retry = true;
		int count = 3;
		while (should_retry && count > 0) {
			try {
				resp = db_helper.query_contract_result(uid);
				should_retry = false;
				count = 0;
			} catch (DataAccessException e) {
				should_retry = true;
				--count;
				logger.debug("check config upload progress db lock or something: %s", e.getMessage());
			}
		}
		if (resp.status.equals("processing")) {
			return true;
		} else {
			return false;
		}
	}

	public void modify_defer(String uid, String action) {
		if ("stop".equals(action)) {
			db_helper.cancel_ucontract_result(uid, true);
			List<Map<String, String>> utask_identified_by_id = new ArrayList<Map<String, String>>();
			int count = 3;
			while (utask_identified_by_id.size() == 0 && count > 0) {
				try {
					utask_identified_by_id = db_helper.query_all_not_run_utask(uid);
				} catch (DataAccessException e) {
					logger.debug("get tasks in queue failed!");
				}
				--count;
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			db_helper.batch_cancel_utask(utask_identified_by_id, "canceled"); // update tasks to be canceled
			db_helper.batch_cancele_utaskresult(utask_identified_by_id, "010", TimeTools.get_time_now_str_in_sec());
			db_log_helper.batch_keep_action_log(utask_identified_by_id, "010", TimeTools.get_time_now_str_in_sec());
			db_log_helper.batch_keep_lastest_action_status(utask_identified_by_id, "010", TimeTools.get_time_now_str_in_sec());
		}
	}

	public UpdateLeanStatusResp lean_query(String uid, String q_type) {
		UpdateLeanStatusResp resp = new UpdateLeanStatusResp();
		resp.status = "preparing";

		Boolean should_retry = true;
		int count = 3;
		while (should_retry && count > 0) {
			try {
				resp = db_helper.query_contract_result(uid);
				should_retry = false;
				count = 0;
			} catch (DataAccessException e) {
				should_retry = true;
				--count;
				logger.debug("check config upload progress db lock or something: %s", e.getMessage());
			}
		}

		return resp;
	}

	public UpdateVerboseStatusResp verbose_query(String uid, String q_type) {
		UpdateVerboseStatusResp resp = new UpdateVerboseStatusResp();
		resp.status = "preparing";

		Boolean should_retry = true;
		int count = 3;
		while (should_retry && count > 0) {
			try {
				resp = db_helper.query_utask_verbose(uid);
				should_retry = false;
				count = 0;
			} catch (DataAccessException e) {
				should_retry = true;
				--count;
				logger.debug("check config upload progress db lock or something: %s", e.getMessage());
			}
		}

		return resp;
	}

	private SubmitRespDecision gen_positive_submit_resp_decision(String ts, String code, String status) {
		SubmitRespDecision decision = new SubmitRespDecision();
		decision.createtime = ts;
		decision.tracecode = code;
		decision.status = status;
		return decision;

	}

	private SubmitRespDecision gen_negative_submit_resp_decision(String status) {

		SubmitRespDecision decision = new SubmitRespDecision();
		decision.status = status;
		decision.createtime = "";
		decision.tracecode = "";
		return decision;

	}

}
