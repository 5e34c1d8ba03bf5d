/*
 * Runs one upload job against a single device: it loads the job's files from the database, checks
 * that the device answers, and, unless the job is canceled, sends each file over FTP or SCP,
 * probing the device again after each one. For firmware upgrades it then polls the device's
 * reported firmware version. Each outcome except cancellation is written back as a task status, a
 * result code and two log rows, through helpers that retry a database write every second for as
 * long as it throws DataAccessException. The bean is prototype scoped and set_task must be called
 * before run, because run reads the job and the connect timeout from it. try_upload puts each
 * transfer on its own one-thread executor and polls it against a deadline, while upload and
 * uploadSCP read the file bytes from the map that run fills.
 */
package com.selletra.mcu.core.task;

import com.selletra.mcu.core.NetworkDeviceControlPrototypeVer;
import com.selletra.mcu.core.decision.DeviceReachableDecision;
import com.selletra.mcu.core.decision.FTPUploadResultDecision;
import com.selletra.mcu.core.except.RMCFTPIOException;
import com.selletra.mcu.core.http.resp.PdncQueryResp;
import com.selletra.mcu.core.http.resp.SubmitQueryResp;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.core.persist.MCULogDBHelper;
import com.selletra.mcu.utility.NetworkDeviceReachableTester;
import com.selletra.mcu.utility.TimeTools;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Import({MCUDBHelper.class , UploadTaskDetail.class , NetworkDeviceReachableTester.class , NetworkDeviceControlPrototypeVer.class })
public class UploadTask implements Runnable{
    
    // Job being processed: device ip, mac, credentials, protocol, action, expected firmware
    // version and the ucid/utid keys; null until set_task.
    private UploadTaskDetail task_detail;
    // Added to 20 to give the number of version polls in check_fw_upgrade_result, e.g. 5 gives 25
    // polls.
    private int totalTaskLenForCheckFwRetry = 0;
    // Seconds; multiplied by 1000 for the FTP connect timeout and the SSH connect timeout, and
    // also passed to the reachability tester.
    private int connectTimeout = 5;
    // Bare file name to file content, filled at the start of run; first_fw_then_data orders its
    // keys, and upload and uploadSCP look their bytes up here.
    private Map<String , byte[]> filename_filebytearray_map;
    
    @Autowired
    private MCUDBHelper db_helper;
    
    @Autowired
    private MCULogDBHelper log_db_helper;
    
    @Autowired
    private NetworkDeviceReachableTester reachable_tester;
    
    @Autowired
    private NetworkDeviceControlPrototypeVer control;
    
    private static final Logger logger = LoggerFactory.getLogger(UploadTask.class);
    
    // Seconds: FTP socket timeout, SSH session timeout once connected, and the base of
    // try_upload's wait, which adds 6 s.
    @Value("${mcu.upgradetaskthread.ftptask.timeout}")
    private Integer ftp_upload_timeout;
    
    // Seconds slept twice after each successful file, once before and once after the reachability
    // probes.
    @Value("${mcu.upgradetaskthread.ftptask.periodbetweentwofilesupload}")
    private Integer period_between_two_files_upload;
    
    // Extra reachability probes, 3 s apart, allowed after each file; e.g. 4 allows up to 5 probes
    // in all.
    @Value("${mcu.upgradetaskthread.ftptask.retrydevicealivecount}")
    private Integer retry_devicealive_count;
    
    public UploadTask(){
        
    }
    
    // Must be called before run; totalTaskLen only affects how long a firmware check keeps
    // polling.
    public void set_task(UploadTaskDetail task_detail , int totalTaskLen , int connectTimeout){
        
        this.task_detail = task_detail;
        this.totalTaskLenForCheckFwRetry = totalTaskLen;
        this.connectTimeout = connectTimeout;
    }
    
    // Blocks until the status write succeeds; an interrupted sleep is printed and the loop keeps
    // retrying, and any exception other than DataAccessException propagates to run.
    private void change_utask_status_with_try(String utid , String status){
        while (true) {
            try{
                db_helper.change_utask_status(utid, status);
                return;
            }catch(DataAccessException e){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    
    // Same retry loop as change_utask_status_with_try; run also calls this on success, with code
    // "101".
    private void change_an_failed_task_result_with_try(String utid , String code , String ts){
        while (true) {
            try{
                db_helper.change_an_failed_task_result(utid, code, ts);
                return;
            }catch(DataAccessException e){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    
    
    // Same retry loop, writing the per-action log row through the log database helper.
    private void keep_action_log_with_try(String mac , String ip , String name, String resulttype , String action){
        while (true) {
            try{
                log_db_helper.keep_action_log(mac, ip, name, resulttype , action);
                return;
            }catch(DataAccessException e){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    
    // Same retry loop, writing the device's latest-status row; run always calls it right after
    // keep_action_log_with_try with the same arguments.
    private void keep_lastest_action_status_with_try(String mac , String ip , String name, String resulttype , String action){
        while (true) {
            try{
                log_db_helper.keep_lastest_action_status(mac, ip, name, resulttype , action);
                return;
            }catch(DataAccessException e){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    
    // Waits 10 s, then polls up to totalTaskLen + 20 times; each poll sleeps 1 s, submits a query,
    // sleeps 1 s and fetches the result by trace code. It succeeds only when the status is
    // "success" and the reported version is non-empty and equal to compareFwVer. Any exception,
    // for example from a null response, is logged and counts as one failed poll, so with
    // totalTaskLen 5 a device that never matches costs at least 10 + 25 × 2 = 60 s.
    private boolean check_fw_upgrade_result(String ip , String mac , String compareFwVer) {
        boolean returnUpgradeFwResult = false;
        int retryTime = this.totalTaskLenForCheckFwRetry + 20;
        int retryCounter = 0;
        // 1st sleep 10s
        take_a_rest(10000);
        while(retryCounter < retryTime){
            retryCounter++;
            // cont sleep 1s
            take_a_rest(1000);
            try {      
                SubmitQueryResp sResp = control.submit_query(ip, mac, true);
                take_a_rest(1000);
                PdncQueryResp pResp = control.get_query(sResp.tracecode);
                if (pResp.status.equals("success")) {
                    String getCurrentFwVer = pResp.result.fwversion;
                    if(!getCurrentFwVer.equals("")){
                        if(compareFwVer.equals(getCurrentFwVer)){
                            returnUpgradeFwResult = true;
                            logger.debug("check_fw_upgrade_result success! " + ip + " retryCounter = " + retryCounter);
                            // Setting the counter to the limit ends the loop after this poll.
                            retryCounter = retryTime;
                        }
                    }
                }  
            } catch (Exception ex) {
                logger.debug(ex.toString());
            }
        }
        return returnUpgradeFwResult;
    }
    
    @Override
    public void run() {
        
        // Contents are keyed by file URL here; the parse step reduces each key to its last path
        // segment.
        Map<String, byte[]> filename_filecontent_map = db_helper.query_filecontent(task_detail.ucid);
        filename_filebytearray_map = parse_file_name_from_fileurl(filename_filecontent_map);
        
        DeviceReachableDecision device_reachable_decision = reachable_tester.device_is_alive(task_detail.ip, 
                                                                                             task_detail.account, 
                                                                                             task_detail.password, 
                                                                                             task_detail.transferprotocol, 
                                                                                             this.connectTimeout);
        // An unreachable device fails the job with the tester's own code before any file is sent.
        if (device_reachable_decision.brief == false) {
            change_utask_status_with_try(task_detail.utid, "failed");
            change_an_failed_task_result_with_try(task_detail.utid, device_reachable_decision.code, TimeTools.get_time_now_str_in_sec());
            keep_action_log_with_try(task_detail.mac, task_detail.ip , "", device_reachable_decision.code , task_detail.action);
            keep_lastest_action_status_with_try(task_detail.mac, task_detail.ip , "", device_reachable_decision.code , task_detail.action);
            return;
        } else {
            logger.debug(String.format("device %s is reachable!", task_detail.ip));
        }
        
        // Cancellation is checked only once, before the first file; a canceled job ends here
        // without any status or log write.
        boolean is_canceled = db_helper.check_utask_canceled(task_detail.utid);
        if (!is_canceled) {
            change_utask_status_with_try(task_detail.utid, "checkout");
            // With two files, a name containing "data" is placed first and is therefore uploaded
            // before the other file.
            String[] sorted_file_names = first_fw_then_data(filename_filebytearray_map.keySet());
            
            for (int i = 0; i < sorted_file_names.length; i++) {
                // 3 s pause before every file, including the first.
                take_a_rest(3000);
                FTPUploadResultDecision upload_result = try_upload(sorted_file_names[i] , task_detail.transferprotocol );
                if (upload_result.brief == false) {
                    change_utask_status_with_try(task_detail.utid, "failed");
                    change_an_failed_task_result_with_try(task_detail.utid, upload_result.code, TimeTools.get_time_now_str_in_sec());
                    keep_action_log_with_try(task_detail.mac, task_detail.ip , "", upload_result.code , task_detail.action);
                    keep_lastest_action_status_with_try(task_detail.mac, task_detail.ip , "", upload_result.code , task_detail.action);
                    return;
                } else {
                    // long arithmetic: 30 becomes 30000 ms, and large settings cannot overflow
                    // int.
                    take_a_rest(period_between_two_files_upload * 1000L);
                    
                    DeviceReachableDecision reachable_after_upgrade = reachable_tester.device_is_alive(task_detail.ip, 
                                                                                                       task_detail.account, 
                                                                                                       task_detail.password, 
                                                                                                       task_detail.transferprotocol, 
                                                                                                       this.connectTimeout);
                    // count only limits the retries; the first probe above is not counted.
                    int count = retry_devicealive_count;
                    while (!reachable_after_upgrade.brief && count > 0) {
                        count--;
                        take_a_rest(3000);
                        reachable_after_upgrade = reachable_tester.device_is_alive(task_detail.ip, 
                                                                                   task_detail.account, 
                                                                                   task_detail.password, 
                                                                                   task_detail.transferprotocol, 
                                                                                   this.connectTimeout);
                    }
                    
                    take_a_rest(period_between_two_files_upload * 1000L);
                    // A device still unreachable fails the job only when more than one file was
                    // sent; a single-file job goes on to the result step.
                    if (sorted_file_names.length > 1 && !reachable_after_upgrade.brief) {
                        change_utask_status_with_try(task_detail.utid, "failed");
                        change_an_failed_task_result_with_try(task_detail.utid, reachable_after_upgrade.code, TimeTools.get_time_now_str_in_sec());
                        keep_action_log_with_try(task_detail.mac, task_detail.ip , "", reachable_after_upgrade.code , task_detail.action);
                        keep_lastest_action_status_with_try(task_detail.mac, task_detail.ip , "", reachable_after_upgrade.code , task_detail.action);
                        return;                        
                    }
                }
            }
            
            // "101" is the success code; a firmware upgrade whose reported version never matches
            // becomes "023".
            String assignReasoningCode = "101";
            if (task_detail.action.equals("firmware_upgrade")){
                if( check_fw_upgrade_result(task_detail.ip , task_detail.mac , task_detail.fwfileversion) == false ){
                    assignReasoningCode = "023";
                }
            }
            
            // On success the log rows get a protocol-specific code (ftp 103, scp 104, anything
            // else such as hybrid 105), while the task result keeps "101".
            String specificReasoningCode = assignReasoningCode;
            if (!assignReasoningCode.equals("101")) {
                change_utask_status_with_try(task_detail.utid, "failed");
            } else {
                change_utask_status_with_try(task_detail.utid, "finished");
                if(task_detail.transferprotocol.toLowerCase().equals("ftp")){
                    specificReasoningCode = "103";
                } else if(task_detail.transferprotocol.toLowerCase().equals("scp")) {
                    specificReasoningCode = "104";
                } else {
                    specificReasoningCode = "105";
                }
            }
            
            change_an_failed_task_result_with_try(task_detail.utid, assignReasoningCode, TimeTools.get_time_now_str_in_sec());
            keep_action_log_with_try(task_detail.mac, task_detail.ip , "", specificReasoningCode , task_detail.action);
            keep_lastest_action_status_with_try(task_detail.mac, task_detail.ip , "", specificReasoningCode , task_detail.action);
        }
    }
    
    private  Map<String, byte[]> parse_file_name_from_fileurl(Map<String, byte[]> filename_filecontent_map){
        
        Map<String , byte[]> filename_is_map = new HashMap<String , byte[]>();
        Iterator<String> it = filename_filecontent_map.keySet().iterator();
        while(it.hasNext()){
            String k = it.next();
            String filename = "";
            try {
                logger.debug(String.format("Upload Task parse file name : %s", k));

                filename = FilenameUtils.getName(new URL(k).getPath());

                logger.debug(String.format("Upload Task parse file name parsed : %s", filename));
                filename_is_map.put(filename, filename_filecontent_map.get(k));
            
            } catch (MalformedURLException e) {
                logger.debug(String.format("Upload Task parse file name path format error : %s" , e.getMessage()));
            }
        }
        return filename_is_map;
    }
    // Runs the transfer on a fresh one-thread executor and checks the future every 3 s for up to
    // ftp_upload_timeout + 6 seconds. A timeout gives code 009, 028 or 032 for ftp, scp or any
    // other protocol; an interrupted wait gives 007, 026 or 030; an exception thrown out of the
    // callable gives 008, 027 or 031. Otherwise the callable's own decision is returned.
    private FTPUploadResultDecision try_upload(String filename , String transferprotocol ){
    
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        
        Callable<FTPUploadResultDecision> upload_process = new Callable<FTPUploadResultDecision>() {
            
            @Override
            public FTPUploadResultDecision call() throws Exception {
                
                FTPUploadResultDecision decision = new FTPUploadResultDecision();
                try {

                    // ftp uses upload and reports 005 when it fails; scp and every other value,
                    // including hybrid, go through uploadSCP, which reports every failure as
                    // JSchException and so as 022.
                    if(transferprotocol.toLowerCase().equals("ftp")){
                        
                        upload(filename);
                        decision.brief = true;
                        decision.code = "101";
                    }else if(transferprotocol.toLowerCase().equals("scp")){
                        
                        uploadSCP(filename);
                        decision.brief = true;
                        decision.code = "101";                                
                    } else {
                        // default send by scp
                        uploadSCP(filename);
                        decision.brief = true;
                        decision.code = "101";                                           
                    }      
                    
                } catch (RMCFTPIOException e) {
                    decision.brief = false;
                    decision.code = "005";
                } catch (JSchException e) {
                    decision.brief = false;
                    decision.code = "022";
                }
                
                // hybrid means SCP first, then one FTP attempt after an SCP failure. The reference
                // comparison with "022" matches because both sides are the same interned literal.
                if(decision.brief == false && decision.code == "022" && transferprotocol.toLowerCase().equals("hybrid")){
                    
                    try {
                        
                        upload(filename);
                        decision.brief = true;
                        decision.code = "101"; 

                    } catch (RMCFTPIOException e) {
                        decision.brief = false;
                        decision.code = "005";
                    }
                }
                
                return decision;
            }
            
        };
        
        
        Future<FTPUploadResultDecision> upload_future = executor.submit(upload_process);
        FTPUploadResultDecision upload_result = new FTPUploadResultDecision();
        upload_result.brief = false;
        try {

            logger.debug(String.format("ftp upload timeout : %d" , this.ftp_upload_timeout));
            
            boolean is_done = upload_future.isDone();
            // e.g. a timeout of 30 gives 36 s of budget: at most 12 sleeps of 3 s, with isDone
            // checked after each sleep.
            int time_wait = this.ftp_upload_timeout + 6;
            int sleep_time_duration = 3;
            while (!is_done && time_wait > 0) {
                Thread.sleep(sleep_time_duration * 1000);
                is_done = upload_future.isDone();
                logger.debug(String.format("future is done or not : %s"  , Boolean.toString(is_done)));
                time_wait -= sleep_time_duration;
                logger.debug(String.format("ftp upload time wait : %d", time_wait));
            }
            
            if (!is_done){

                logger.debug("timeout ooooo");
                // cancel(true) interrupts the worker thread; the job gets the timeout code
                // whatever the transfer does afterwards.
                upload_future.cancel(true);
                upload_result.brief = false;
                if(transferprotocol.toLowerCase().equals("ftp")){
                    upload_result.code = "009";
                }else if(transferprotocol.toLowerCase().equals("scp")){
                    upload_result.code = "028";
                }else{
                    upload_result.code = "032";
                }                
            } else {
                logger.debug("to get");
                // The future is done, so get returns at once with the callable's decision or
                // throws ExecutionException.
                upload_result = upload_future.get(); 
            }

        } catch (InterruptedException e1) {
            
            upload_result.brief = false;
            if(transferprotocol.toLowerCase().equals("ftp")){
                upload_result.code = "007";
            }else if(transferprotocol.toLowerCase().equals("scp")){
                upload_result.code = "026";
            }else{
                upload_result.code = "030";
            }
            
        } catch (ExecutionException e2) {
            
            upload_result.brief = false;
            if(transferprotocol.toLowerCase().equals("ftp")){
                upload_result.code = "008";
            }else if(transferprotocol.toLowerCase().equals("scp")){
                upload_result.code = "027";
            }else{
                upload_result.code = "031";
            }   
            
        } finally {
            // Each call builds its own pool, so shutting it down here lets its single thread end
            // once the task finishes or is cancelled.
            executor.shutdown();
        }
        return upload_result;
    }
    
    // With two or more names there are exactly two slots: a name containing "data" goes to slot 0,
    // any other name to slot 1, and a later name overwrites an earlier one in the same slot. For
    // example {"fw.bin","data.bin"} gives ["data.bin","fw.bin"], and if no name contains "data",
    // slot 0 stays "". One name gives a one-element array, and none gives an empty array, so run
    // sends nothing and goes straight to the result step.
    private String[] first_fw_then_data(Set<String> filenames){
        if(filenames.size() > 1){
            String[] ordered_filenames = {"" , ""}; 
            
            Iterator<String> it = filenames.iterator();
            while(it.hasNext()){
                String filename = it.next();
                if(filename.contains("data")){
                    ordered_filenames[0] = filename;
                }else{
                    ordered_filenames[1] = filename;
                }
            } 
            return ordered_filenames;
        }
        if(filenames.size() == 1){
            String[] ordered_filenames = {""}; 
            
            Iterator<String> it = filenames.iterator();
            while(it.hasNext()){
                String filename = it.next();
                ordered_filenames[0] = filename;
            } 
            return ordered_filenames;
        }else{
            String[] ordered_filenames = {}; 
            return ordered_filenames;
        }
    }
    
    // Connects to the device ip on the default FTP port, logs in with the job's account and stores
    // the bytes under the bare file name in the login directory. A failed login, a 550 reply or a
    // false store result raises IOException, and every IOException is rethrown as
    // RMCFTPIOException, which try_upload maps to 005. The finally block disconnects whatever
    // happened.
    private void upload( String filename) throws RMCFTPIOException{
        
        FTPClient ftpc = new FTPClient();
        try (
            
            InputStream input_stream = new ByteArrayInputStream(this.filename_filebytearray_map.get(filename));

                ) { 
            
            ftpc.setConnectTimeout(this.connectTimeout*1000);
            // 20 s limit on each read from the data connection.
            ftpc.setDataTimeout(20000);
            
            ftpc.enterLocalPassiveMode();
            FTPClientConfig conf = new FTPClientConfig(FTPClientConfig.SYST_UNIX);
            ftpc.configure(conf);
            
            ftpc.connect(task_detail.ip);
            
            // Set after connect, so it applies to the control socket that is now open.
            ftpc.setSoTimeout(this.ftp_upload_timeout * 1000);
            // During storeFile a NOOP goes out on the control channel every 3 s of transfer,
            // waiting up to 4 s for each reply, so a long upload does not leave the control
            // connection idle.
            ftpc.setControlKeepAliveReplyTimeout(4000);
            ftpc.setControlKeepAliveTimeout(3000L);
            
            if (!ftpc.login(task_detail.account, task_detail.password)) {
                throw new IOException("login " + ftpc.getReplyCode());
            }
            ftpc.setFileType(FTP.BINARY_FILE_TYPE);

            take_a_rest(500);
            // connect resets the data connection mode to active, so this second call after login
            // is the one the transfer uses.
            ftpc.enterLocalPassiveMode();
            take_a_rest(3000);
            boolean stored = ftpc.storeFile(filename, input_stream);
            
            int reply_code = ftpc.getReplyCode();
            logger.debug(String.format("r is %d" , reply_code));
            if (550 == reply_code || !stored){
                throw new IOException("r" + reply_code);
            }
            
            take_a_rest(400);
            
            ftpc.quit();

        } catch (IOException e) {
            
            logger.debug(String.format("store file error : %s" , e.getMessage()));
            throw new RMCFTPIOException();
        }finally {
            
            logger.debug("upload file finally");
            try {
                if (ftpc != null && ftpc.isConnected()) {
                    ftpc.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            ftpc = null;
        }      
    }
    
    // Sleeps and, on interruption, sets the interrupt flag again; once the flag is set, each later
    // rest on the same thread returns at once, and the next plain Thread.sleep in try_upload
    // throws.
    private void take_a_rest(long millis){
        
        try {
            
            Thread.sleep(millis);
            
        } catch (InterruptedException e) {
            
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } 
    }
    
    
    // Copies over SSH on port 22 into the remote login directory ".", with the size taken from the
    // stored byte array. Every failure, including IOException and runtime exceptions, is rethrown
    // as a new JSchException without its cause, so try_upload cannot tell them apart and reports
    // 022.
    private void uploadSCP(String filename) throws IOException, JSchException{
        try{
            InputStream input_stream = new ByteArrayInputStream(this.filename_filebytearray_map.get(filename));
            try{ 
                String remote = ".";
                String user = task_detail.account;
                String host = task_detail.ip;
                int port = 22;
                String password = task_detail.password;
                int upload_timeout=this.ftp_upload_timeout;
                // copyLocalToRemoteTest also disconnects this session on success; the finally
                // block covers the paths where it throws.
                final Session session = createSession(user, host, port, password, upload_timeout, this.connectTimeout);
                long could_be_file_size = this.filename_filebytearray_map.get(filename).length;
                try {
                    copyLocalToRemoteTest(session, remote, filename, input_stream , could_be_file_size);
                } finally {
                    session.disconnect();
                }

            }finally {
                if (input_stream != null) input_stream.close();
            }
        }catch (JSchException e) {
            throw new JSchException();
        }catch (IOException e) {
            throw new JSchException();
        }catch (Exception e){
            throw new JSchException();
        }
    }
    
        // Uses the listed key-exchange, host-key and cipher algorithms and accepts the device's
        // host key without known-hosts checking. The timeout is connectTimeout seconds during
        // connect and upload_timeout seconds once connected. The password is set only when it is
        // non-null.
        private static Session createSession(final String user, final String host, final int port, final String password, final int upload_timeout, final int connectTimeout) throws JSchException {
            try {
                final JSch jsch = new JSch();

                Properties config = new Properties();
                config.put("kex", "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha256,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1,diffie-hellman-group14-sha256");
                config.put("server_host_key", "ssh-rsa,ssh-dss,ecdsa-sha2-nistp256,ecdsa-sha2-nistp384,ecdsa-sha2-nistp521");
                config.put("cipher.s2c", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-gcm@openssh.com,aes256-gcm@openssh.com,aes128-cbc,aes192-cbc,aes256-cbc,3des-cbc");
                config.put("cipher.c2s", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-gcm@openssh.com,aes256-gcm@openssh.com,aes128-cbc,aes192-cbc,aes256-cbc,3des-cbc");
                config.put("PreferredAuthentications", "publickey,keyboard-interactive,password");
                config.put("StrictHostKeyChecking", "no");

                Session session = jsch.getSession(user, host, port);
                if (password != null) {
                    session.setPassword(password);
                }
                session.setConfig(config);
                
                
                session.setTimeout(connectTimeout*1000);
                session.connect();
    
                session.setTimeout(upload_timeout*1000);
                return session;
        } catch (JSchException e) {
            logger.debug(e.toString());
            throw e;
        }
        }
        
        // Speaks the scp sink protocol: "scp -t ." makes the remote side receive, and each step
        // waits for an ack byte. The header is "C0644 <size> <name>\n", e.g. 2048 bytes of fw.bin
        // gives "C0644 2048 fw.bin\n", and then come the content bytes and a single zero byte. Any
        // non-zero ack raises IOException.
        private static void copyLocalToRemoteTest(final Session session, final String to, final String fileName, final InputStream input_stream, final long could_be_file_size) throws com.jcraft.jsch.JSchException, IOException {

            String command = "scp -t " + to;

            Channel channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            // Waits up to 4 s for the exec channel to open before reading the first ack.
            channel.connect(4000);
            if (checkAck(in) != 0) {
                throw new IOException("scp refused the transfer");
            }
            long filesize = could_be_file_size;
            command = "C0644 " + filesize + " " ;
            // Only the part after the last '/' is sent, and only when that slash is past the first
            // character.
            if (fileName.lastIndexOf('/') > 0) {
                command += fileName.substring(fileName.lastIndexOf('/') + 1);
            } else {
                command += fileName;
            }
            command += "\n";

            out.write(command.getBytes());
            out.flush();
            if (checkAck(in) != 0) {
                throw new IOException("scp refused the transfer");
            }
            
            byte[] buf = new byte[1024];
            while (true) {
                // Copies 1 KB at a time until read returns -1 at the end of the byte array.
                int len = input_stream.read(buf, 0, buf.length);
                if (len <= 0) {
                    break;
                }
                out.write(buf, 0, len);
            }

            // The single zero byte tells the remote scp that the file data is complete; the last
            // ack confirms the write.
            buf[0] = 0;
            out.write(buf, 0, 1);
            out.flush();
            if (checkAck(in) != 0) {
                throw new IOException("scp refused the transfer");
            }
            out.close();
            
            try {
                if (input_stream != null) {
                    input_stream.close();
                }
            } catch (Exception e) {
                logger.debug(e.toString());
            }
            
            
            // Holds the channel open for 5 s after the final ack, then closes both channel and
            // session; an interrupted pause is only printed.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            channel.disconnect();
            session.disconnect();
        }

        // Returns 0 for success and -1 for end of stream. For 1 (warning) or 2 (error) it first
        // reads the message up to a newline or end of stream and prints it to standard output.
        // Callers treat any non-zero value, -1 included, as a refusal.
        public static int checkAck(final InputStream in) throws IOException {
            int ack = in.read();
            if (ack == 0) {
                return ack;
            }
            if (ack == -1) {
                return ack;
            }
            if (ack == 1 || ack == 2) {
                StringBuffer sb = new StringBuffer();
                int ch;
                do {
                    ch = in.read();
                    sb.append((char) ch);
                } while (ch != '\n' && ch != -1);
                
                if (ack == 1) {
                    System.out.print(sb.toString());
                }
                if (ack == 2) {
                    System.out.print(sb.toString());
                }
            }
            return ack;
        }    
        
        // A JSch logger that is enabled for every level and writes the level prefix and message to
        // standard error; a level missing from the table prints "null" as its prefix.
        public static class MyLogger implements com.jcraft.jsch.Logger {
                static Hashtable name = new Hashtable();
                static {
                  name.put(new Integer(DEBUG), "DEBUG: ");
                  name.put(new Integer(INFO), "INFO: ");
                  name.put(new Integer(WARN), "WARN: ");
                  name.put(new Integer(ERROR), "ERROR: ");
                  name.put(new Integer(FATAL), "FATAL: ");
                }
                public boolean isEnabled(int level) {
                  return true;
                }
                public void log(int level, String message) {
                  System.err.print(name.get(new Integer(level)));
                  System.err.println(message);
                }
              }

}
