package com.selletra.mcu.core.task;

import com.selletra.mcu.core.decision.DeviceReachableDecision;
import com.selletra.mcu.core.decision.FTPUploadResultDecision;
import com.selletra.mcu.core.except.RMCFTPIOException;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.core.persist.MCULogDBHelper;
import com.selletra.mcu.utility.NetworkDeviceReachableTester;
import com.selletra.mcu.utility.TimeTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each task its own instance, since fields hold per-task state. Call
 * set_task before run.
 */
@Component
@Scope("prototype")
@Import({ MCUDBHelper.class, UploadTaskDetail.class, NetworkDeviceReachableTester.class })
public class UploadTask implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(UploadTask.class);

	private UploadTaskDetail task_detail;

	private Map<String, byte[]> filename_filebytearray_map;

	@Autowired
	private MCUDBHelper db_helper;

	@Autowired
	private MCULogDBHelper log_db_helper;

	@Autowired
	private NetworkDeviceReachableTester reachable_tester;

	// In seconds: used as the FTP socket timeout and, plus 6, as the wait budget in try_upload.
	@Value("${mcu.upgradetaskthread.ftptask.timeout}")
	private Integer ftp_upload_timeout;

	// In seconds; slept twice after each file, once before and once after the reachability
	// retries.
	@Value("${mcu.upgradetaskthread.ftptask.periodbetweentwofilesupload}")
	private Integer period_between_two_files_upload;

	// Extra reachability checks after each file, 3 s apart; 0 means only the first check.
	@Value("${mcu.upgradetaskthread.ftptask.retrydevicealivecount}")
	private Integer retry_devicealive_count;

	public void set_task(UploadTaskDetail task_detail) {
		this.task_detail = task_detail;
	}

	// Retries once a second until the status write succeeds; there is no retry limit.
	// run_with_try_2 to _4 follow the same pattern.
	private void run_with_try(String utid, String status) {
		try {
			db_helper.change_utask_status(utid, status);
		} catch (org.springframework.dao.DataAccessException e) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			run_with_try(utid, status);
		}
	}

	private void run_with_try_2(String utid, String code, String ts) {
		try {
			db_helper.change_an_failed_task_result(utid, code, ts);
		} catch (org.springframework.dao.DataAccessException e2) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			run_with_try_2(utid, code, ts);
		}
	}

	private void run_with_try_3(String mac, String ip, String name, String resulttype, String action) {
		try {
			log_db_helper.keep_action_log(mac, ip, name, resulttype, action);
		} catch (org.springframework.dao.DataAccessException e3) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			run_with_try_3(mac, ip, name, resulttype, action);
		}
	}

	private void run_with_try_4(String mac, String ip, String name, String resulttype, String action) {
		try {
			log_db_helper.keep_lastest_action_status(mac, ip, name, resulttype, action);
		} catch (org.springframework.dao.DataAccessException e3) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			run_with_try_4(mac, ip, name, resulttype, action);
		}
	}

	@Override
	public void run() {
		// Keyed by file URL; reduced to bare file names below, so the FTP target name is the URL's
		// last path segment.
		Map<String, byte[]> fileurl_bytearray_map = db_helper.query_filecontent(task_detail.ucid);

		filename_filebytearray_map = this.parse_file_name_from_fileurl(fileurl_bytearray_map);

		DeviceReachableDecision device_reachable_decision = reachable_tester.device_is_alive(task_detail.ip,
				task_detail.account, task_detail.password);
		// An unreachable device marks the task failed before the cancel check is reached.
		if (!device_reachable_decision.brief) {
			run_with_try(task_detail.utid, "failed");
			run_with_try_2(task_detail.utid, device_reachable_decision.code, TimeTools.get_time_now_str_in_sec());
			// The action label follows the task's file list, not the parsed map: exactly one file
			// is logged as configure_upload.
			run_with_try_3(task_detail.mac, task_detail.ip, "", device_reachable_decision.code,
					task_detail.files.size() == 1 ? "configure_upload" : "firmware_upgrade");
			run_with_try_4(task_detail.mac, task_detail.ip, "", device_reachable_decision.code,
					task_detail.files.size() == 1 ? "configure_upload" : "firmware_upgrade");
			return;
		} else {
			logger.debug(String.format("device %s is reachable!", task_detail.ip));
		}

		boolean is_canceled = db_helper.check_utask_canceled(task_detail.utid);

		// A canceled task returns without any status write.
		if (!is_canceled) {
			run_with_try(task_detail.utid, "checkout");

			String[] sorted_file_names = this.first_fw_then_data(filename_filebytearray_map.keySet());

			for (int i = 0; i < sorted_file_names.length; i++) {
				// Per file the wait is 3 s + 2 × period + up to retries × 3 s, e.g. period 10 and
				// 5 retries gives 3 + 20 + 15 = 38 s at most.
				this.take_a_rest(3000);

				FTPUploadResultDecision upload_result = this.try_upload(sorted_file_names[i]);
				if (!upload_result.brief) {
					run_with_try(task_detail.utid, "failed");
					run_with_try_2(task_detail.utid, upload_result.code, TimeTools.get_time_now_str_in_sec());
					run_with_try_3(task_detail.mac, task_detail.ip, "", upload_result.code,
							task_detail.files.size() == 1 ? "configure_upload" : "firmware_upgrade");
					run_with_try_4(task_detail.mac, task_detail.ip, "", upload_result.code,
							task_detail.files.size() == 1 ? "configure_upload" : "firmware_upgrade");
					return;
				}

				this.take_a_rest(period_between_two_files_upload * 1000L);

				DeviceReachableDecision reachable_after_upgrade = reachable_tester.device_is_alive(task_detail.ip,
						task_detail.account, task_detail.password);
				int count = retry_devicealive_count;
				while (!reachable_after_upgrade.brief && (count > 0)) {
					count -= 1;

					this.take_a_rest(3000);

					reachable_after_upgrade = reachable_tester.device_is_alive(task_detail.ip, task_detail.account,
							task_detail.password);
				}

				this.take_a_rest(period_between_two_files_upload * 1000L);

				// With a single file, the device staying unreachable after upload does not fail
				// the task.
				if (sorted_file_names.length > 1 && !reachable_after_upgrade.brief) {
					run_with_try(task_detail.utid, "failed");
					run_with_try_2(task_detail.utid, reachable_after_upgrade.code, TimeTools.get_time_now_str_in_sec());
					run_with_try_3(task_detail.mac, task_detail.ip, "", reachable_after_upgrade.code,
							task_detail.files.size() == 1 ? "configure_upload" : "firmware_upgrade");
					run_with_try_4(task_detail.mac, task_detail.ip, "", reachable_after_upgrade.code,
							task_detail.files.size() == 1 ? "configure_upload" : "firmware_upgrade");
					return;
				}
			}

			// Reached only when every file uploaded and, for multi-file tasks, the device answered
			// again after each one.
			run_with_try(task_detail.utid, "finished");
			run_with_try_2(task_detail.utid, "101", TimeTools.get_time_now_str_in_sec());
			run_with_try_3(task_detail.mac, task_detail.ip, "", "101",
					task_detail.files.size() == 1 ? "configure_upload" : "firmware_upgrade");
			run_with_try_4(task_detail.mac, task_detail.ip, "", "101",
					task_detail.files.size() == 1 ? "configure_upload" : "firmware_upgrade");
			return;
		}
	}

	// URLs that fail to parse are logged and skipped. URLs sharing a last path segment collapse to
	// one entry.
	private Map<String, byte[]> parse_file_name_from_fileurl(Map<String, byte[]> fileurl_bytearray_map) {
		Map<String, byte[]> filename_is_map = new HashMap<String, byte[]>();
		Iterator<String> it = fileurl_bytearray_map.keySet().iterator();
		while (it.hasNext()) {
			String k = it.next();

			String filename = "";
			try {
				logger.debug(String.format("Upload Task parse file name : %s", k));
				filename = FilenameUtils.getName(new URL(k).getPath());
				logger.debug(String.format("Upload Task parse file name parsed : %s", filename));
				filename_is_map.put(filename, fileurl_bytearray_map.get(k));
			} catch (MalformedURLException e) {
				logger.debug(String.format("Upload Task parse file name path format error : %s", e.getMessage()));
			}
		}
		return filename_is_map;
	}

	private FTPUploadResultDecision try_upload(final String filename) {
		// A fresh single-thread executor per file; shutdown() in finally does not interrupt it, so
		// a timed-out upload keeps running until its own socket timeouts end it.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());

		Callable<FTPUploadResultDecision> upload_process = new Callable<FTPUploadResultDecision>() {
			@Override
			public FTPUploadResultDecision call() throws Exception {
				FTPUploadResultDecision decision = new FTPUploadResultDecision();
				try {
					upload(filename);
					decision.brief = true;
					decision.code = "101";
				} catch (RMCFTPIOException e) {
					decision.brief = false;
					decision.code = "005";
				}
				return decision;
			}
		};

		Future<FTPUploadResultDecision> upload_future = executor.submit(upload_process);
		FTPUploadResultDecision upload_result = new FTPUploadResultDecision();
		upload_result.brief = false;
		try {
			logger.debug(String.format("ftp upload timeout : %d", ftp_upload_timeout));
			boolean is_done = upload_future.isDone();
			// Polls every 3 s while the budget stays positive, e.g. timeout 60 gives 66, so 22
			// polls and up to 66 s.
			int time_wait = ftp_upload_timeout + 6;
			int sleep_time_duration = 3;
			while (!is_done && time_wait > 0) {
				Thread.sleep(sleep_time_duration * 1000);
				is_done = upload_future.isDone();
				logger.debug(String.format("future is done or not : %s", Boolean.toString(is_done)));
				time_wait -= sleep_time_duration;
				logger.debug(String.format("ftp upload time wait : %d", time_wait));
			}
			// Codes: 009 timeout, 007 interrupted wait, 008 exception thrown by the callable, 005
			// FTP I/O failure, 101 success.
			if (!is_done) {
				logger.debug("timeout ooooo");
				upload_result.brief = false;
				upload_result.code = "009";
			} else {
				logger.debug("to get");
				upload_result = upload_future.get();
			}
		} catch (InterruptedException ie) {
			upload_result.brief = false;
			upload_result.code = "007";
			return upload_result;
		} catch (ExecutionException ee) {
			upload_result.brief = false;
			upload_result.code = "008";
			return upload_result;
		} finally {
			executor.shutdown();
		}
		return upload_result;
	}

	// Puts a name containing "fw" before the other name, so firmware is sent before data.
	private String[] first_fw_then_data(Set<String> filenames) {
		if (filenames.size() > 1) {
			String[] ordered_filenames = { "", "" };
			Iterator<String> it = filenames.iterator();
			while (it.hasNext()) {
				String filename = it.next();
				if (filename.contains("fw")) {
					ordered_filenames[0] = filename;
				} else {
					ordered_filenames[1] = filename;
				}
			}
			return ordered_filenames;
		} else if (filenames.size() == 1) {
			String[] ordered_filenames = { "" };
			Iterator<String> it = filenames.iterator();
			while (it.hasNext()) {
				String filename = it.next();
				ordered_filenames[0] = filename;
			}
			return ordered_filenames;
		} else {
			return new String[] {};
		}
	}

	private void upload(String filename) throws RMCFTPIOException {
		FTPClient ftpc = new FTPClient();
		// The name must be a key of filename_filebytearray_map, filled in run before uploads
		// start.
		try (InputStream input_stream = new ByteArrayInputStream(filename_filebytearray_map.get(filename))) {
			ftpc.setConnectTimeout(6000);
			ftpc.setDataTimeout(20000);
			ftpc.enterLocalPassiveMode();
			FTPClientConfig conf = new FTPClientConfig("UNIX");
			ftpc.configure(conf);
			ftpc.connect(task_detail.ip);
			// Sets the timeout on the open control socket, so it has to follow connect.
			ftpc.setSoTimeout(ftp_upload_timeout * 1000);
			ftpc.setControlKeepAliveReplyTimeout(4000);
			ftpc.setControlKeepAliveTimeout(3000);
			ftpc.login(task_detail.account, task_detail.password);
			ftpc.setFileType(FTP.BINARY_FILE_TYPE);
			take_a_rest(500);
			ftpc.enterLocalPassiveMode();

			take_a_rest(3000);
			ftpc.storeFile(filename, input_stream);

			int r = ftpc.getReplyCode();
			logger.debug(String.format("r is %d", r));
			// A 550 reply is turned into an IOException so it reaches the caller as
			// RMCFTPIOException, code 005.
			if (FTPReply.FILE_UNAVAILABLE == r) {
				throw new IOException("r550");
			}

			take_a_rest(400);
			ftpc.quit();
		} catch (IOException e) {
			logger.debug(String.format("store file error : %s", e.getMessage()));
			throw new RMCFTPIOException();
		} finally {
			logger.debug("upload file finally");
			try {
				if (ftpc != null && ftpc.isConnected()) {
					ftpc.disconnect();
				}
			} catch (IOException f) {
				f.printStackTrace();
			}

			ftpc = null;
		}
	}

	private void take_a_rest(long l) {
		try {
			Thread.sleep(l);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
