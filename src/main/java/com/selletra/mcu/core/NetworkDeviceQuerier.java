/*
 * Runs one device-discovery job per instance. It sends a probe packet to a single IP, to a group
 * of IPs or as a broadcast, and keeps only answering devices whose IP is in the requested set.
 * Kept devices are logged, stored against the contract UUID, and the contract is marked success or
 * failed. Group and broadcast queries then connection-test stored devices that have a non-empty
 * account, optionally first deleting devices that did not answer. Found devices collect in
 * instance fields, and state moves PROCESS then FINISH under stateLocker so other threads can poll
 * have_resp.
 */
package com.selletra.mcu.core;

import com.selletra.mcu.core.enc.AESEnc;
import com.selletra.mcu.core.http.req.QueryTarget;
import com.selletra.mcu.core.http.resp.PdncQueryResult;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.core.persist.MCULogDBHelper;
import com.selletra.mcu.core.task.TestConnectionTask;
import com.selletra.mcu.utility.NetworkDeviceReachableTester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataAccessException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Import({MCUDBHelper.class,PdncProber.class,NetworkDeviceReachableTester.class,TestConnectionTask.class})
public class NetworkDeviceQuerier {

	
	@Autowired
	public MCULogDBHelper db_log_helper;
	@Autowired
	public MCUDBHelper db_helper;
	@Autowired
	@Qualifier("pdncprober")
	private PdncActionRole pdnc_prober;
	@Autowired
	private NetworkDeviceReachableTester tester;
	@Autowired
	private AESEnc aesenc;
	@Value("${mcu.pdnc.single.query.timeout}")
	private Integer single_query_timeout;
	@Value("${mcu.pdnc.group.query.timeout}")
	private Integer group_query_timeout;
	@Value("${mcu.pdnc.broadcast.query.timeout}")
	private Integer broadcast_query_timeout;
	private final Logger logger = LoggerFactory.getLogger(NetworkDeviceQuerier.class);
	// Filled only by addDevice, in step with received_device_ip_set, which holds the IPs already
	// accepted so each IP is kept once.
	private List<NetworkDevice> networkDevices = new ArrayList<>();
	private Set<String> received_device_ip_set = new HashSet<>();
	private String contract_uuid;
	private Object stateLocker = new Object();
	// Null until a query starts, so have_resp is false before the first query as well as while one
	// runs.
	private PdncWorkerState state;
	@Autowired
	private ApplicationContext context;
	
	// Reads state under the same lock the query methods write it with, so a poller sees FINISH
	// only after the contract status and devices have been saved.
	public Boolean have_resp() {
		synchronized(stateLocker) {
			return state == PdncWorkerState.FINISH;
		}
	}
	
	// Must be called before any query, since every database write in the query methods is keyed by
	// this UUID.
	public void setUUID(String contract_uuid) {
		this.contract_uuid = contract_uuid;
	}
	
	public void addDevice(NetworkDevice newDevice, Set<String> ip_set) {
		if(newDevice == null) {
			return;
		}
		if(!received_device_ip_set.contains(newDevice.ip) && ip_set.contains(newDevice.ip)) {
			networkDevices.add(newDevice);
			received_device_ip_set.add(newDevice.ip);
			db_log_helper.keep_action_log(newDevice.mac, newDevice.ip, newDevice.name,"101", "q");
			db_log_helper.keep_lastest_action_status(newDevice.mac, newDevice.ip, newDevice.name, "101", "q");
		}
	}
	
	public void query(String ip){
		synchronized(stateLocker) {
			state = PdncWorkerState.PROCESS;
		}
		Set<String> ips = new HashSet<>();
		ips.add(ip);
		Map<String, NetworkDevice> query_devices = pdnc_prober.send_packet(
					ips,
					pdnc_prober.compose_packet(),
					single_query_timeout
				).getFoundDevices();
		// The map key is ignored and the filter holds only the queried IP, so a device whose
		// reported IP differs from it is dropped.
		query_devices.forEach(new BiConsumer<String, NetworkDevice>() {
            @Override
            public void accept(String t, NetworkDevice u) {
            	Set<String> ip_set = new HashSet<>();
            	ip_set.add(ip);
                addDevice(u, ip_set);
            }
        });
		// Here the status is written before the devices are saved, while the group and broadcast
		// paths save the devices first.
		if(received_device_ip_set.size() <= 0) {
			db_helper.change_pcontract_status(contract_uuid, "failed");
		}else {
			db_helper.change_pcontract_status(contract_uuid, "success");
		}
		db_helper.keep_query_device(contract_uuid, networkDevices);
		synchronized(stateLocker) {
			state = PdncWorkerState.FINISH;
		}
	}

	// The broadcast goes out with a null target set, and ips serves only as the filter for which
	// responders are accepted.
	public void broadcast_query(String[] ips, boolean isTryToDeleteOfflineDevice) {
		synchronized(stateLocker) {
			state = PdncWorkerState.PROCESS;
		}
		Map<String, NetworkDevice> query_devices = pdnc_prober.broadcast_packet(
				null,
				pdnc_prober.compose_packet(),
				broadcast_query_timeout
			).getFoundDevices();
		query_devices.forEach(new BiConsumer<String, NetworkDevice>() {
			@Override
			public void accept(String t, NetworkDevice u) {
				Set<String> ip_set = new HashSet<>();
				// The filter is rebuilt for each responder, but it has the same contents every
				// time.
				for(int i = 0; i < ips.length; i++) {
					ip_set.add(ips[i]);
				}
				addDevice(u, ip_set);
			}
		});
		db_helper.keep_query_device(contract_uuid, networkDevices);
		// The offline cleanup runs after this round's devices are saved, and it compares by MAC
		// against networkDevices.
		if(isTryToDeleteOfflineDevice){
			deleteOfflineDeviceAndUpdateTestConn(networkDevices);
		}else{
			OnlyUpdateTestConn();
		}
		if(received_device_ip_set.size() <= 0) {
			db_helper.change_pcontract_status(contract_uuid, "failed");
		}else {
			db_helper.change_pcontract_status(contract_uuid, "success");
		}
		synchronized(stateLocker) {
			state = PdncWorkerState.FINISH;
		}
	}
	
	// Probes exactly the IPs of the given targets; a target whose IP repeats adds nothing to the
	// set.
	public void groupquery(QueryTarget[] targets, boolean isTryToDeleteOfflineDevice) {
		synchronized(stateLocker) {
			state = PdncWorkerState.PROCESS;
		}
		Set<String> ips = new HashSet<>();
		for(int i = 0; i < targets.length; i++) {
			QueryTarget c = targets[i];
			ips.add(c.ip);
		}
		Map<String, NetworkDevice> query_devices = pdnc_prober.send_packet(
				ips,
				pdnc_prober.compose_packet(),
				group_query_timeout
			).getFoundDevices();
		query_devices.forEach(new BiConsumer<String, NetworkDevice>() {
			@Override
			public void accept(String t, NetworkDevice u) {
				Set<String> ip_set = new HashSet<>();
				for(int i = 0; i < targets.length; i++) {
					ip_set.add(targets[i].ip);
				}
				addDevice(u, ip_set);
			}
		});
		db_helper.keep_query_device(contract_uuid, networkDevices);
		if(isTryToDeleteOfflineDevice){
			deleteOfflineDeviceAndUpdateTestConn(networkDevices);
		}else{
			OnlyUpdateTestConn();
		}
		if(received_device_ip_set.size() <= 0) {
			db_helper.change_pcontract_status(contract_uuid, "failed");
		}else {
			db_helper.change_pcontract_status(contract_uuid, "success");
		}
		synchronized(stateLocker) {
			state = PdncWorkerState.FINISH;
		}
	}

	public void deleteOfflineDeviceAndUpdateTestConn(List<NetworkDevice> onlineDevices){
		Map<String,NetworkDevice>devicesMap = new HashMap<String,NetworkDevice>();
		// Maps MAC to device; with duplicate MACs the later device wins, and any exception on an
		// entry just skips it.
		for(int i=0; i<onlineDevices.size(); i++){
			try{
				devicesMap.put(onlineDevices.get(i).mac, onlineDevices.get(i));
			}catch(Exception ex1){}
		}
		List<PdncQueryResult> deviceListFromDB = new ArrayList<PdncQueryResult>();
		try{
			// If the read fails the list stays empty, so nothing is deleted or tested.
			deviceListFromDB = db_helper.query_searched_rmcdevice_with_secret();
		}catch(DataAccessException ex){
			logger.debug("get devices with secret failed");
		}
		List<PdncDeviceInfo> inputDeviceList = new ArrayList<PdncDeviceInfo>();
		for(int i=0; i<deviceListFromDB.size(); i++){
			try{
				NetworkDevice search_element = devicesMap.get(deviceListFromDB.get(i).mac);
				// A stored device is deleted only if it did not answer this round and has an empty
				// account. Devices with an account are kept and tested instead, whether they
				// answered or not.
				if(search_element == null && deviceListFromDB.get(i).account.isEmpty()){
					db_helper.delete_device_with_mac(deviceListFromDB.get(i).mac);
				}
			}catch(Exception ex1){}
			try{
				if(!deviceListFromDB.get(i).account.isEmpty()){
					inputDeviceList.add(new PdncDeviceInfo(deviceListFromDB.get(i).ip, deviceListFromDB.get(i).mac));
				}
			}catch(Exception ex2){}
		}
		// Devices with a null account throw above and are silently left out of both deletion and
		// testing.
		if(inputDeviceList.size() > 0){
			apply_test_multi_task(inputDeviceList, 1000);
		}
	}

	// Same selection as the cleanup path, with no deletions.
	public void OnlyUpdateTestConn(){
		List<PdncQueryResult> deviceListFromDB = new ArrayList<PdncQueryResult>();
		try{
			deviceListFromDB = db_helper.query_searched_rmcdevice_with_secret();
		}catch(DataAccessException ex){
			logger.debug("get devices with secret failed");
		}
		List<PdncDeviceInfo> inputDeviceList = new ArrayList<PdncDeviceInfo>();
		for(int i=0; i<deviceListFromDB.size(); i++){
			try{
				if(!deviceListFromDB.get(i).account.isEmpty()){
					inputDeviceList.add(new PdncDeviceInfo(deviceListFromDB.get(i).ip, deviceListFromDB.get(i).mac));
				}
			}catch(Exception ex1){}
		}
		if(inputDeviceList.size() > 0){
			apply_test_multi_task(inputDeviceList, 1000);
		}
	}

    // Sleeps for delay milliseconds first (1000 from both callers), then tests each device on a
    // temporary pool. It blocks the calling query until the wait loop below ends.
    public void apply_test_multi_task(List<PdncDeviceInfo> deviceList, long delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try{
			int cores = Runtime.getRuntime().availableProcessors();
			int corePoolSizeTemp = (cores == 0) ? 1 : cores;
			int maxPoolSizeTemp = corePoolSizeTemp*2;
			int transferProtocolTimeout = 5; //sec
			try{
				// The value from the database is in seconds; if the read fails, the 5-second
				// default stays.
				transferProtocolTimeout = db_helper.fetch_protocoltimeout_setting();
			}catch(Exception ex){}
            ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
            executor.setCorePoolSize(corePoolSizeTemp);
            executor.setMaxPoolSize(maxPoolSizeTemp);
			// With an effectively unbounded queue, Java's thread pool never adds threads beyond
			// the core size, so at most cores tests run at once.
			executor.setQueueCapacity(Integer.MAX_VALUE);
			executor.setThreadNamePrefix("mul_task_executor_thread~~");
			executor.initialize();
			for(int i=0; i<deviceList.size(); i++){
				try{
					// Each device gets a bean from the context, loaded with its ip and mac; a
					// failure here skips only that device.
					TestConnectionTask test_task = context.getBean(TestConnectionTask.class);
					test_task.set_task(deviceList.get(i).ip, deviceList.get(i).mac);
					executor.execute(test_task);
				}catch(Exception ex){
					logger.debug(ex.toString());
				}
			}
			// Wait budget in seconds. With 8 cores, max is 16; with 40 devices and a timeout of 5,
			// 40/16=2, times 5 is 10, plus 25 gives 35. With 3 devices it is 5+25=30.
			int count = (deviceList.size() > maxPoolSizeTemp) ? (deviceList.size()/maxPoolSizeTemp*transferProtocolTimeout):transferProtocolTimeout;
			count += transferProtocolTimeout*5;  
			// Polls once a second and stops early as soon as no task thread is active.
			while(count > 0 && executor.getActiveCount() > 0){
				count--;
		       	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// With Spring's default settings, shutdown interrupts tasks still running and drops
			// queued ones, so the loop above caps how long tests get.
			executor.shutdown();
		}catch(Exception ex){
			logger.debug("apply_test_multi_task ex = "+ex.toString());
		}
    }

}
