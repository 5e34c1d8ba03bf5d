/*
 * Runs device query, search and configuration jobs and manages stored device credentials. Each job
 * becomes a contract row in MCUDBHelper, marked "checkout", and the work goes to querier, explorer
 * or configure, mostly on a new thread. The caller gets back a tracecode and polls it with the
 * matching get_ method, which reads the contract status and result rows from the same database.
 * Group query, search and configure jobs refuse to start while the database reports any contract
 * checked out. Account and password are kept AES-encrypted per device through aesenc, and outcomes
 * are written as action logs through db_log_helper.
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

@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
@Import({MCUDBHelper.class,NetworkDeviceQuerier.class,NetworkDeviceConfigure.class,NetworkDeviceExplorer.class,NetworkDeviceReachableTester.class})
public class NetworkDeviceControl {
    private final Logger logger = LoggerFactory.getLogger(NetworkDeviceControl.class);


    @Autowired
    private MCUDBHelper db_helper;
    @Autowired
    private MCULogDBHelper db_log_helper;
    @Autowired
    private NetworkDeviceQuerier querier;
    @Autowired
    private NetworkDeviceConfigure configure;
    @Autowired
    private NetworkDeviceExplorer explorer;
    @Autowired
    private NetworkDeviceReachableTester tester;
    // Serves three purposes: it decrypts client-encrypted passwords in defer_config, encrypts new
    // device credentials with a fresh IV, and decrypts stored credentials for connection tests and
    // secret lookup.
    @Autowired
    private AESEnc aesenc;



    // Unlike the group and search submits, this skips the occupancy check and runs the query on
    // the calling thread, so it returns only after the querier finishes. The contract is stored as
    // type "q" and marked "checkout" first, so get_query can report "processing" while the query
    // runs.
    public SubmitQueryResp submit_query(String ip,String mac,boolean is_just_query){

        String contract_uuid = StringUtils.gen_uuid();
        String p_type_contract_create_timestamp = TimeTools.get_time_now_str_in_sec();

        try {
            this.db_helper.keep_pcontract_and_result(contract_uuid,"q",p_type_contract_create_timestamp);
            this.db_helper.change_pcontract_status(contract_uuid,"checkout");
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException
                | DataAccessException e) {
            e.printStackTrace();

            // Marking the contract failed makes get_query answer "failed" instead of "processing"
            // for this tracecode.
            db_helper.change_pcontract_status(contract_uuid,"failed");
            SubmitQueryResp resp=new SubmitQueryResp();
            resp.createtime=TimeTools.get_time_now_str_in_sec();
            resp.tracecode=contract_uuid;
            resp.status="failed";
            return resp;
        }

        //start to process query call
        this.querier.setUUID(contract_uuid);
        logger.debug("fdsfsd");

        try {
            // Routing works as follows. is_just_query always queries the single ip directly.
            // Otherwise a search-type setting of "local" sends a broadcast query for a one-element
            // ip list, and any other setting also queries directly.
            if(is_just_query){
                this.querier.query(ip);
            }else{
                if(this.db_helper.fetch_searchtype_setting().equals("local")){
                    //broadcast
                    String[] ips=new String[1];
                    ips[0]=ip;
                    // The false here is the same flag that submit_group_query passes as
                    // isTryToDeleteOfflineDevice.
                    this.querier.broadcast_query(ips,false);
                }else{
                    this.querier.query(ip);
                }
            }
            SubmitQueryResp resp=new SubmitQueryResp();
            resp.createtime=TimeTools.get_time_now_str_in_sec();
            resp.tracecode=contract_uuid;
            resp.status="success";
            return resp;
        } catch (Exception e) {
            db_helper.change_pcontract_status(contract_uuid,"failed");
            SubmitQueryResp resp=new SubmitQueryResp();
            resp.createtime=TimeTools.get_time_now_str_in_sec();
            resp.tracecode=contract_uuid;
            resp.status="failed";
            return resp;
        }


    }

    // The status comes from two lookups. With no result rows, the answer is "processing" if the
    // contract is still "checkout" and "failed" otherwise, which includes the case where the
    // status lookup threw and left "". With at least one row, the first row is returned as
    // "success" whatever the contract status says.
    public PdncQueryResp get_query(String uid){
        PdncQueryResp resp=new PdncQueryResp();
        resp.status="";

        String status="";
        try {
            status=this.db_helper.query_pcontract_status(uid);
        } catch (DataAccessException e) {
            logger.debug("query p contract status failed");
        }

        List<PdncQueryResult> results=new ArrayList<PdncQueryResult>();
        try {
            results=db_helper.query_pqd(uid);
        } catch (DataAccessException e) {
            logger.debug("query pqd failed");
        }

        if(results.size()==0)
            if(status.equals("checkout"))
                resp.status="processing";
            else
                resp.status="failed";
        else {
            resp.result=results.get(0);
            resp.status="success";
        }
        return resp;
    }

    public PdncQueryResp get_query(String uid,String mac,String ip){
        PdncQueryResp resp=new PdncQueryResp();
        resp.status="";

        String status="";
        try {
            status=this.db_helper.query_pcontract_status(uid);
        } catch (DataAccessException e) {
            logger.debug("query p contract status failed");
        }

        List<PdncQueryResult> results=new ArrayList<PdncQueryResult>();
        try {
            results=db_helper.query_pqd(uid);
        } catch (DataAccessException e) {
            logger.debug("query pqd failed");
        }

        if(results.size()==0)
            if(status.equals("checkout"))
                resp.status="processing";
            else
                resp.status="failed";
        else {


            // The result is reset to null so that "no match" is detectable afterwards. forEach
            // visits every row, so when several rows match, the last one wins.
            resp.result=null;
            results.forEach(new Consumer<PdncQueryResult>() {
                @Override
                public void accept(PdncQueryResult t) {
                    if(t.mac.equals(mac) && ip.equals("0.0.0.0"))
                        resp.result=t;
                    else if(t.ip.equals(ip) && mac.equals("ffffffffffff"))
                        resp.result=t;
                }
            });

            if(resp.result==null)
                resp.status="failed";
            else
                resp.status="success";
        }
        return resp;
    }



    // The job is refused when any contract is checked out. Otherwise a "q" contract is created and
    // the query runs on a background thread, so the response returns at once with the tracecode
    // that get_group_query polls.
    public SubmitQueryResp submit_group_query(QueryTarget[] targets,boolean isTryToDeleteOfflineDevice){

        try {
            if(db_helper.query_any_pcontract_checkouted()){
                logger.debug("any tasks is running ");
                SubmitQueryResp resp=new SubmitQueryResp();
                resp.createtime=TimeTools.get_time_now_str_in_sec();
                // An empty tracecode plus detail "occupied" separates a busy refusal from a
                // database error, which returns only status "failed".
                resp.tracecode="";
                resp.status="failed";
                resp.detail="occupied";
                return resp;
            }
        } catch (DataAccessException e) {
            SubmitQueryResp resp=new SubmitQueryResp();
            resp.status="failed";
            return resp;
        }

        String contract_uuid=StringUtils.gen_uuid();
        String timestamp_now=TimeTools.get_time_now_str_in_sec();
        try {
            this.db_helper.keep_pcontract_and_result(contract_uuid,"q",timestamp_now);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // This status change sits outside the try, so it runs even when storing the contract threw
        // one of the crypto exceptions above. From here on, the occupancy checks refuse new jobs
        // until this contract's status changes.
        this.db_helper.change_pcontract_status(contract_uuid,"checkout");

        // Under the "local" setting, only the ip of each target is passed to the broadcast query.
        // Otherwise groupquery receives the full QueryTarget array. In both cases the
        // delete-offline flag is forwarded unchanged.
        Thread t1=new Thread(()->{
            querier.setUUID(contract_uuid);
            if(db_helper.fetch_searchtype_setting().equals("local")){
                String[] target_ips=new String[targets.length];
                for(int i=0;i<targets.length;i++)target_ips[i]=targets[i].ip;
                querier.broadcast_query(target_ips,isTryToDeleteOfflineDevice);
            }else{
                querier.groupquery(targets,isTryToDeleteOfflineDevice);
            }
            
        });
        t1.start();

        SubmitQueryResp resp=new SubmitQueryResp();
        resp.createtime=TimeTools.get_time_now_str_in_sec();
        resp.tracecode=contract_uuid;
        resp.status="success";
        return resp;
    }

    // Returns every result row at once. A contract still at "checkout" reports "processing", and
    // any other status is passed through as stored.
    public PdncGroupQueryResp get_group_query(String uid) {
        PdncGroupQueryResp resp=new PdncGroupQueryResp();
        resp.status="";

        String status="";
        List<PdncQueryResult> results=new ArrayList<PdncQueryResult>();

        try {
            // The order matters. If query_pqd throws, the status lookup is skipped, and the
            // response carries an empty list with status "".
            results=this.db_helper.query_pqd(uid);
            status=this.db_helper.query_pcontract_status(uid);

        } catch (DataAccessException e) {
            this.logger.debug(String.format("ndc query pqd err : %s","db locked"));
        }
        resp.results=results;
        if(status.equals("checkout"))
            resp.status="processing";
        else
            resp.status=status;

        return resp;
    }

    // mode "local" runs a broadcast search and ignores start and end. mode "range" scans the
    // single span start..end with search. Any other mode, including null, uses search_hybrid_mode
    // with ranges from gen_ip_ranges. Those ranges are the given span for "hybrid", or one span
    // per local broadcast address for anything else.
    public SubmitSearchResp submit_search(String start, String end, String mode) {
        try {
            if(db_helper.query_any_pcontract_checkouted()){
                logger.debug("any tasks is running ");
                SubmitSearchResp resp=new SubmitSearchResp();
                resp.createtime=TimeTools.get_time_now_str_in_sec();
                resp.tracecode="";
                resp.status="failed";
                resp.detail="occupied";
                return resp;
            }
        } catch (DataAccessException e) {
            SubmitSearchResp resp=new SubmitSearchResp();
            resp.status="failed";
            return resp;
        }

        String contract_uuid=StringUtils.gen_uuid();
        String timestamp_now=TimeTools.get_time_now_str_in_sec();

        try {
            // The contract type is "s" for search. It must be "checkout" before the thread starts
            // so that concurrent submits see the job as running.
            this.db_helper.keep_pcontract_and_result(contract_uuid,"s",timestamp_now);
            this.db_helper.change_pcontract_status(contract_uuid,"checkout");
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException
                | DataAccessException e) {
            e.printStackTrace();
            SubmitSearchResp resp=new SubmitSearchResp();
            resp.status="failed";
            return resp;
        }
        if("local".equals(mode)){
            Thread t1=new Thread(()->{
                explorer.setUUID(contract_uuid);
                explorer.search_via_broadcast();
            });
            t1.start();

        }else if("range".equals(mode)){
            // Ranges are built on the calling thread before the worker starts, and the lambda
            // captures the finished list.
            List<NetworkDeviceExplorerRange> ranges=gen_ip_ranges(start, end,mode);

            Thread t1=new Thread(()->{
                explorer.setUUID(contract_uuid);
                explorer.search(false,false,ranges);
            });
            t1.start();
        
        }else{
            List<NetworkDeviceExplorerRange> ranges=gen_ip_ranges(start, end,mode);
            Thread t1=new Thread(()->{
                explorer.setUUID(contract_uuid);
                explorer.search_hybrid_mode(false, false,ranges);
            });
            t1.start();
        }


        // The success response carries only status and tracecode. Progress is read from the
        // explorer with get_search_lean or get_search_partial.
        SubmitSearchResp resp=new SubmitSearchResp();
        resp.status="success";
        resp.tracecode=contract_uuid;
        return resp;
    }

    // Works like submit_search but takes many spans. Each map must supply "start" and "end" keys.
    // For "range" and "hybrid", each map adds one span. For any other non-local mode, each map
    // adds the whole broadcast-derived list, so three maps repeat it three times. An empty
    // range_map gives the explorer an empty list.
    public SubmitSearchResp submit_multirange_search(List<Map<String,String>> range_map, String mode) {
        try {
            if(db_helper.query_any_pcontract_checkouted()){
                logger.debug("any tasks is running ");
                SubmitSearchResp resp=new SubmitSearchResp();
                resp.createtime=TimeTools.get_time_now_str_in_sec();
                resp.tracecode="";
                resp.status="failed";
                resp.detail="occupied";
                return resp;
            }
        } catch (DataAccessException e) {
            SubmitSearchResp resp=new SubmitSearchResp();
            resp.status="failed";
            return resp;
        }

        String contract_uuid=StringUtils.gen_uuid();
        String timestamp_now=TimeTools.get_time_now_str_in_sec();

        try {
            this.db_helper.keep_pcontract_and_result(contract_uuid,"s",timestamp_now);
            this.db_helper.change_pcontract_status(contract_uuid,"checkout");
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException
                | DataAccessException e) {
            e.printStackTrace();
            SubmitSearchResp resp=new SubmitSearchResp();
            resp.status="failed";
            return resp;
        }
        if("local".equals(mode)){
            Thread t1=new Thread(()->{
                explorer.setUUID(contract_uuid);
                explorer.search_via_broadcast();
            });
            t1.start();

        }else if("range".equals(mode)){
            List<NetworkDeviceExplorerRange> ranges=new ArrayList<NetworkDeviceExplorerRange>();
            Iterator<Map<String, String>> itor=range_map.iterator();
            while(itor.hasNext()){
                Map<String, String> m=itor.next();
                ranges.addAll(gen_ip_ranges(m.get("start"), m.get("end"),mode));
            }

            Thread t1=new Thread(()->{
                explorer.setUUID(contract_uuid);
                explorer.search(false,false,ranges);
            });
            t1.start();
        
        }else{
            List<NetworkDeviceExplorerRange> ranges=new ArrayList<NetworkDeviceExplorerRange>();
            Iterator<Map<String, String>> itor=range_map.iterator();
            while(itor.hasNext()){
                Map<String, String> m=itor.next();
                ranges.addAll(gen_ip_ranges(m.get("start"), m.get("end"),mode));
            }
            Thread t1=new Thread(()->{
                explorer.setUUID(contract_uuid);
                explorer.search_hybrid_mode(false, false, ranges);
            });
            t1.start();
        }


        SubmitSearchResp resp=new SubmitSearchResp();
        resp.status="success";
        resp.tracecode=contract_uuid;
        return resp;
    }

    public PdncSearchLeanResp get_search_lean() {
        // Progress is read straight from the explorer rather than the database, so no tracecode is
        // involved. The mapping is 100 to "finished", 0 to "pending", and anything else to
        // "processing"; for example, 37 gives "processing" with percentage 37.
        Progress p=explorer.getProgress();

        PdncSearchLeanResp resp=new PdncSearchLeanResp();
        if(p.percent==100){
            resp.status="finished";
        }else if(p.percent==0){
            resp.status="pending";
        }else{
            resp.status="processing";
        }
        resp.percentage=p.percent;

        return resp;
    }

    // Reads all searched devices from the database. An empty list is reported as "failed", whether
    // the search found nothing or the query threw.
    public PdncSearchVerboseResp get_search_detail() {
        List<PdncQueryResult> results=new ArrayList<PdncQueryResult>();
        try {
            results=db_helper.query_searched_rmcdevice();
        } catch (DataAccessException e) {
            this.logger.debug("Get Searched Results Failed!");
        }
        PdncSearchVerboseResp resp=new PdncSearchVerboseResp();

        if(results.size()==0)
            resp.status="failed";
        else
            resp.status="success";

        resp.results=results;
        return resp;
    }

    //Used while searching to fetch search progress and partial results
    public PdncSearchVerboseResp get_search_partial() throws Exception{
        // Uses the same percent-to-status mapping as get_search_lean. An exception from getPartial
        // is swallowed and yields an empty list, so callers still get the progress status.
        Progress p=explorer.getProgress();

        PdncSearchVerboseResp resp=new PdncSearchVerboseResp();

        if(p.percent==100){
            resp.status="finished";
        }else if(p.percent==0){
            resp.status="pending";
        }else{
            resp.status="processing";
        }
        try{
            List<PdncQueryResult> results=explorer.getPartial();
            resp.results=results;
        }catch (Exception e) {
            resp.results=new ArrayList<PdncQueryResult>();
        }

        return resp;
    }

    // Same empty-means-failed rule as get_search_detail, but the rows come from the secret-bearing
    // device query.
    public DeviceStatusWithSecretResp get_devices_with_secret() {
        List<PdncQueryResult> results=new ArrayList<PdncQueryResult>();
        try{
            results=db_helper.query_searched_rmcdevice_with_secret();
        }catch (DataAccessException e) {
            this.logger.debug("get devices with secret failed");
        }

        DeviceStatusWithSecretResp resp=new DeviceStatusWithSecretResp();

        if(results.size()==0)
            resp.status="failed";
        else
            resp.status="success";

        resp.results=results;
        return resp;
    }


    // Refuses an empty configs array or a busy database. Otherwise it stores a "c" contract and
    // hands the work to defer_config on a new thread. Task rows are written by that thread, so a
    // poll that arrives right after this returns may find none yet.
    public ConfigJobResp sumbit_configure(ConfigureContent content){

        try {
            if(content.configs.length==0 || this.db_helper.query_any_pcontract_checkouted()){
                logger.debug("no configs, or any tasks is running ");
                ConfigJobResp resp=new ConfigJobResp();
                resp.createtime=TimeTools.get_time_now_str_in_sec();
                resp.tracecode="";
                resp.status="failed";
                return resp;
            }
        } catch (DataAccessException e) {
            ConfigJobResp resp=new ConfigJobResp();
            resp.status="failed";
            return resp;
        }
        
        String contract_uuid=StringUtils.gen_uuid();
        String timestamp_now=TimeTools.get_time_now_str_in_sec();

        try {
            this.db_helper.keep_pcontract_and_result(contract_uuid,"c",timestamp_now);
            this.db_helper.change_pcontract_status(contract_uuid,"checkout");
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException
                | DataAccessException e) {
            logger.debug(e.getMessage());;
            ConfigJobResp resp=new ConfigJobResp();
            resp.status="failed";
            return resp;
        }

        new Thread(()->{this.defer_config(content, contract_uuid);}).start();

        ConfigJobResp resp=new ConfigJobResp();
        resp.createtime=TimeTools.get_time_now_str_in_sec();
        resp.tracecode=contract_uuid;
        resp.status="success";
        logger.debug(String.format("in networkdevice control sumbit_configure return %s",resp.status));
        return resp;
        
    }    

    //defer configure
    public void defer_config(ConfigureContent content,String contract_uuid){
        // Creates one PdncTask per config, each with its own task uuid, and stores them all under
        // the contract before configuring. This gives get_config_query per-device rows to report.
        logger.debug(String.format("in networkdevice control defer_config contract uuid is %s",contract_uuid));
        List<PdncTask> tasks=new ArrayList<PdncTask>();
        for(int i=0;i<content.configs.length;i++){
            Config config=content.configs[i];
            PdncTask task=new PdncTask();
            task.ip=config.ip;
            task.mac=config.mac;
            task.taskuuid=StringUtils.gen_uuid();
            tasks.add(task);
        }
        this.db_helper.keep_ptask_and_presult(contract_uuid, tasks);

        configure.setUUID(contract_uuid);

        String passwd="";
        // When iv is present, both iv and password are hex strings, and the password is
        // AES-decrypted. A decryption error leaves an empty password, and configuration still
        // proceeds. Without iv, the password is used as given.
        if(content.iv != null){
            try {
                passwd=new String(aesenc.dec(StringUtils.hex2byte(content.iv.getBytes()), StringUtils.hex2byte(content.password.getBytes())));

            } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                    | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
                passwd="";
            }
        }else{
            passwd=content.password;
        }

        // The credential handed to group_configure is the account, a newline and the password. For
        // example, account "admin" with password "pw" gives "admin\npw".
        String acc_pass=content.account+"\n"+passwd;

        logger.debug("\n");

        // getBytes() without a charset uses the platform default encoding.
        byte[] key=acc_pass.getBytes();
        boolean result=configure.group_configure(content.configs,key);

        // Only the failure path rewrites task rows here, marking every task "failed" with code
        // "001". The success path writes only logs.
        if(!result){
            this.db_helper.change_ptask_and_presult_batch(tasks,"failed","001");
            // Both log writes use the first config's mac and ip, so a multi-device batch produces
            // one log entry, not one per device.
            this.db_log_helper.keep_action_log(content.configs[0].mac,content.configs[0].ip,"","001","c");
            this.db_log_helper.keep_lastest_action_status(content.configs[0].mac,content.configs[0].ip,"","001","c");
        }else{
           
            //action is c
            this.db_log_helper.keep_action_log(content.configs[0].mac,content.configs[0].ip,"","101","c");
            this.db_log_helper.keep_lastest_action_status(content.configs[0].mac,content.configs[0].ip,"","101","c");
        }
    
    }


    // A direct pass-through. Unlike most methods here, exceptions from the helper reach the
    // caller.
    public PdncConfigVerboseResp get_config_query(String uid){
        return this.db_helper.query_ptask_verbose(uid);
    }

    public PdncConfigLeanResp get_config_query_lean(String uid){
        return this.db_helper.query_ptask_lean(uid);
    }


    //TEST CONNECTION DRY RUN
    public ManagementResp dry_run_test_pdu_connection(String ip,String acc,String passwd){

        // Tests the given ip and credentials without reading or writing the database. The response
        // status mirrors decision.brief.
        DeviceReachableDecision decision=tester.device_is_alive(ip, acc, passwd,"",-1);
        ManagementResp  resp=new ManagementResp();
        if(decision.brief)
            resp.status="success";
        else
            resp.status="failed";
        
        return resp;
    }
    

    //TEST CONNECTION APPLY RUN
    public ManagementResp apply_test_pdu_connection(String ip,String mac){


        // Loads the stored encrypted credentials for mac. If either encrypted value is missing, it
        // answers "failed" without testing. A decryption error leaves empty credentials, and the
        // test runs with those.
        try {
            Map<String,byte[]> secret_info_mapping=this.db_helper.query_rmcdevice_secret(mac);
            byte[] iv=secret_info_mapping.get("iv");
            byte[] acc_enced_bytearray=secret_info_mapping.get("acc_enced");
            byte[] passwd_enced_bytearray=secret_info_mapping.get("passwd_enced");
            byte[] acc=new byte[0];
            byte[] passwd=new byte[0];
            if(acc_enced_bytearray!=null && passwd_enced_bytearray!=null){
                try {
                    acc=aesenc.dec(iv, acc_enced_bytearray);
                    passwd=aesenc.dec(iv, passwd_enced_bytearray);
                } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                        | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
                        | UnsupportedEncodingException e) {
                    logger.debug("aesenc dec failed");
                }
            }else{
                ManagementResp resp=new ManagementResp();
                resp.status="failed";
                return resp;
            }

            DeviceReachableDecision decision=tester.device_is_alive(ip, new String(acc), new String(passwd),"",-1);

            logger.debug(String.format("d brief is %b", decision.brief));
            // The test outcome is saved as the device's connection status. The log gets code "101"
            // on success, or the tester's decision.code on failure, under action "acc_pass".
            this.db_helper.change_rmcdevice_connection_status(decision.brief,mac);
            ManagementResp  resp=new ManagementResp();
            if(decision.brief){
                resp.status="success";
                this.db_log_helper.keep_action_log(mac,ip, "", "101","acc_pass");
                this.db_log_helper.keep_lastest_action_status(mac, ip, "", "101","acc_pass");
            }
            else{
                resp.status="failed";
                this.db_log_helper.keep_action_log(mac,ip, "", decision.code,"acc_pass");
                this.db_log_helper.keep_lastest_action_status(mac, ip, "", decision.code,"acc_pass");
            }
            
            return resp;
        } catch (DataAccessException e) {
            ManagementResp  resp=new ManagementResp();
            resp.status="failed";
            return resp;
        }
        
    }

    //submit after DRYRUN
    public ManagementResp submit_after_dry_run(String ip,String mac,String acc,String passwd,Boolean connectionstatus){
        // A fresh IV is generated for every save and shared by the account and password
        // ciphertexts. If encryption throws, the empty arrays are saved anyway.
        byte[] iv=aesenc.genNewIV();
        byte[] acc_enc=new byte[0];
        byte[] passwd_enc=new byte[0];

        try {
             acc_enc=aesenc.enc(iv, acc);
             passwd_enc=aesenc.enc(iv, passwd);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
                | UnsupportedEncodingException e) {
            logger.debug("aesenc enc failed");;
        }
        try {
            this.db_helper.change_rmcdevice_acc_paccwd_connection_status(connectionstatus,mac, acc_enc, passwd_enc, iv);
            ManagementResp  resp=new ManagementResp();
            // connectionstatus is the caller's earlier dry-run result and is not re-tested here.
            // It decides both the response status and the log code, "101" or "002", under action
            // "added".
            if(connectionstatus){
                resp.status="success";
                this.db_log_helper.keep_action_log(mac,ip, "", "101","added");
                this.db_log_helper.keep_lastest_action_status(mac, ip, "", "101","added"); 
            }
            else{ 
                resp.status="failed";
                this.db_log_helper.keep_action_log(mac,ip, "", "002","added");
                this.db_log_helper.keep_lastest_action_status(mac, ip, "", "002","added"); 
            }
            return resp;
        } catch (DataAccessException e) {
            ManagementResp  resp=new ManagementResp();
            resp.status="failed";
            return resp;
        }
    
    }

    //submit without DRYRUN
    public ManagementResp submit_without_dry_run(String ip,String mac,String acc,String passwd){

        // Stores the encrypted credentials together with the ip. It does not change the connection
        // status or write logs, and it returns "success" whenever the database call does not
        // throw.
        byte[] iv=aesenc.genNewIV();
        byte[] acc_enc=new byte[0];
        byte[] passwd_enc=new byte[0];

        try {
             acc_enc=aesenc.enc(iv, acc);
             passwd_enc=aesenc.enc(iv, passwd);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
                | UnsupportedEncodingException e) {
            logger.debug("aesenc enc failed");;
        }

        try {
            this.db_helper.change_rmcdevice_acc_passwd(acc_enc, passwd_enc, iv,ip,mac);
            ManagementResp  resp=new ManagementResp();
            resp.status="success";
            return resp;
        } catch (DataAccessException e) {
            ManagementResp  resp=new ManagementResp();
            resp.status="failed";
            return resp;
        }

    
    }


    public ManagementResp dry_run_test_pdu_connection_with_ndq(String ip,String acc,String passwd){
        // The dry run finishes before the query is submitted, and the query is submitted whatever
        // the dry-run result. Passing false routes it by the search-type setting, and the query's
        // tracecode is attached so the caller can poll get_query.
        ManagementResp management_resp=this.dry_run_test_pdu_connection(ip, acc, passwd);

        SubmitQueryResp submit_query_resp=this.submit_query(ip, "",false);
        management_resp.tracecode=submit_query_resp.tracecode;
        return management_resp;
    }

    //Get device secret by mac
    public DeviceSecretResp get_devicesecret_with_mac(String mac){
        // The entry "acc_enced" is decrypted and returned as plain text under "acc". Every other
        // entry is hex-encoded under its own name. For stored keys iv, acc_enced and passwd_enced,
        // the result holds iv as hex, acc as text and passwd_enced as hex. A failed decryption
        // gives "acc" an empty string.
        Map<String,byte[]> secret_info_mapping=new HashMap<String,byte[]>();
        try {
            secret_info_mapping=this.db_helper.query_rmcdevice_secret(mac);
            byte[] iv=secret_info_mapping.get("iv");
            DeviceSecretResp resp=new DeviceSecretResp();
            Map<String,String> secret_pair=new HashMap<String,String>();
            Iterator<String> itor=secret_info_mapping.keySet().iterator();
            while(itor.hasNext()){
                String keyword=itor.next();
                if(keyword.equals("acc_enced"))
                    try {
                        secret_pair.put("acc",new String(aesenc.dec(iv, secret_info_mapping.get(keyword))));
                    } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                            | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException
                            | UnsupportedEncodingException e) {
                        secret_pair.put("acc","");
                    }
                else
                    secret_pair.put(keyword,StringUtils.byte2hex(secret_info_mapping.get(keyword)));
            }
            resp.secretpair=secret_pair;
            resp.status="success";

            return resp;
        } catch (DataAccessException e) {
            this.logger.debug(e.getMessage());

            DeviceSecretResp resp=new DeviceSecretResp();
            resp.status="failed";
            return resp;
            
        }
        
    }

    public DeleteDeviceResp delete_device(String mac){

        DeleteDeviceResp resp=new DeleteDeviceResp();
        try {
            // The device row is deleted before its secret. Any exception from either delete or
            // from logging yields "failed".
            this.db_helper.delete_device_with_mac(mac);
            this.db_helper.delete_devicesecret_with_mac(mac);
            this.db_log_helper.keep_action_log(mac, "", "","101","del_dev");
            this.db_log_helper.keep_lastest_action_status(mac, "", "","101","del_dev");
            resp.status="success";
            return resp;
        } catch (Exception e) {
            resp.status="failed"; 
            logger.debug(mac); 
            logger.debug(e.getMessage());   
        }
        return resp;
    }

    public DeviceLastestTaskResultResp get_device_taskresult_with_mac(String mac) {
        DeviceLastestTaskResultResp resp=new DeviceLastestTaskResultResp();
        try {
            // The status is "success" whenever the lookup does not throw, whatever result it
            // returns.
            TaskResult result=this.db_log_helper.query_lastest_status(mac);;
            resp.result=result;
            resp.status="success";
            return resp;
        } catch (DataAccessException e) {
            resp.status="failed";
            return resp;
        }
        
    }  
    
    private String replace_last_digit_of_ip_addr(String old_ip,boolean is_start){
        String[] ip_array=old_ip.split("\\.");
        if(is_start)
            ip_array[3]="1";
        else
            ip_array[3]="254";
        String ip_str="";
        for(int i=0;i<ip_array.length;i++){
            ip_str=ip_str+ip_array[i]+".";
        }

        // Drops the trailing dot that the loop appends after the last part.
        return ip_str.substring(0, ip_str.length()-1);
    }

    // For "range" and "hybrid", it wraps start and end, unchecked, into one range. Any other mode
    // yields one range per broadcast address from Network. Each such range spans .1 to .254 of
    // that address, varying only the last octet whatever the real netmask is.
    private List<NetworkDeviceExplorerRange> gen_ip_ranges(String start,String end,String mode){
        if("range".equals(mode) || "hybrid".equals(mode)){

            String[] start_end_pair=new String[2];
            start_end_pair[0]=start;
            start_end_pair[1]=end;

            ArrayList<String[]>  start_end_list=new ArrayList<String[]>();
            start_end_list.add(start_end_pair);

            NetworkDeviceExplorerRange iprange=new NetworkDeviceExplorerRange();
            iprange.setSearchIpRange(start_end_list);
            iprange.setScanSpecificRange(true);
            List<NetworkDeviceExplorerRange> ranges=new ArrayList<NetworkDeviceExplorerRange>();
            ranges.add(iprange);
            return ranges;
        }else{
            List<InetAddress> addresses=Network.get_broadcast_addresses();

            List<NetworkDeviceExplorerRange> ranges=new ArrayList<NetworkDeviceExplorerRange>();
            for(InetAddress address:addresses){

                NetworkDeviceExplorerRange iprange=new NetworkDeviceExplorerRange();
                iprange.setScanSpecificRange(true);
                ArrayList<String[]> range=new ArrayList<String[]>();
                String host_addr=address.getHostAddress();
                range.add(new String[]{replace_last_digit_of_ip_addr(host_addr, true),replace_last_digit_of_ip_addr(host_addr, false)});
                iprange.setSearchIpRange(range);
                ranges.add(iprange);
            }

            return ranges;
        }
    }   
    
    // Returns true only when the database reports no checked-out contract. A database error reads
    // as busy.
    public Boolean can_take_pcontract(){
        try {
            return !db_helper.query_any_pcontract_checkouted();
        } catch (DataAccessException e) {
            return false;
        }
    }


    public DeviceFWVersionResp get_device_fwversion_with_mac(String mac) {
        try {

            // Reports "success" only for a non-null, non-empty firmware version.
            DeviceFWVersionResp resp=this.db_helper.query_rmcdevice_fwversion_by_mac(mac);
            resp.status=resp.fwversion!=null && !resp.fwversion.isEmpty()?"success":"failed";
            return resp;
            
        } catch (DataAccessException e) {
            DeviceFWVersionResp resp=new DeviceFWVersionResp();
            resp.status="failed";
            return resp;
        }
    }

    public Boolean is_ndconfig_done(String uid){
        try {
           // Returns true only for the exact status "success". A database error gives false.
           return this.db_helper.query_pcontract_status(uid).equals("success");
        } catch (DataAccessException e) {
            return false;
        } 
    }
        
    

    // Parses the whole CSV before anything is stored, so one bad row rejects the file. Columns are
    // read by position (0, 1, 4, 5, 11, 12), whatever the header row says. withNullString("")
    // turns empty cells into null. An empty required cell, a non-numeric type, or a row with fewer
    // than thirteen columns therefore throws and returns false.
    public Boolean import_network_device_info(MultipartFile file) {
        List<NetworkDevice> import_data=new ArrayList<NetworkDevice>();
        String[] HEADS ={"Deivce Type","MAC Address","Version","Account","IP Address","DHCP","Time","Result","Up Time","Name","Location","Subnet Mask","Gateway"};
        try (InputStream is=file.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            Iterable<CSVRecord> recs = CSVFormat.DEFAULT.withHeader(HEADS).withFirstRecordAsHeader()  
                                            .withAllowMissingColumnNames().withNullString("").parse(br);
            for (CSVRecord rec : recs) {
                NetworkDevice newDevice=new NetworkDevice();
                String type=rec.get(0);
                String mac=rec.get(1);
                String ip=rec.get(4);
                String mask=rec.get(11);
                String gateway=rec.get(12);
                String usedhcp=rec.get(5);

                if(mac==null || ip==null || mask==null || gateway==null || usedhcp==null)
                    throw new Exception("some column is null");

                newDevice.type=Integer.parseInt(type);
                newDevice.mac=mac;
                newDevice.ip=ip;
                newDevice.netmask=mask;
                newDevice.gateway=gateway;
                // Any casing of "true" enables DHCP, and every other value disables it.
                newDevice.usedhcp=usedhcp.toLowerCase().equals("true");

                import_data.add(newDevice);
            }
            // All devices are imported in one call, and then one log pair is written per device. A
            // failure during logging still returns false, even though the devices were already
            // passed to import_network_device.
            this.db_helper.import_network_device(import_data);
            Iterator<NetworkDevice> i=import_data.iterator();
            while(i.hasNext()){
                NetworkDevice nd=i.next();
                this.db_log_helper.keep_action_log(nd.mac,nd.ip, nd.name, "101","imported");
                this.db_log_helper.keep_lastest_action_status(nd.mac, nd.ip, nd.name, "101","imported");
            }
        }catch(Exception e) {
            this.logger.debug(e.getMessage());
            return false;
        }
        return true;
    }


    public LatestVersionResp get_lastest_version() {
        // Always answers "success", passing through whatever version the helper returns.
        String ver=this.db_helper.fetch_latest_version();
        LatestVersionResp resp=new LatestVersionResp();
        resp.status="success";
        resp.version=ver;
        return resp;
    }   


}
