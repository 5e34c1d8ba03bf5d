package com.selletra.mcu.core;

import com.selletra.mcu.core.http.resp.PdncQueryResult;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.core.persist.MCULogDBHelper;

import java.util.ArrayList;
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
import org.springframework.context.annotation.Import;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

/**
 * Spring's default singleton scope means every caller shares devices, state, progress and
 * contract_uuid. Each search clears the results of the previous one.
 */
@Service("NetworkExplorer")
@Import({PdncExplorer.class})
public class NetworkDeviceExplorer {
	private final Logger logger = LoggerFactory.getLogger(NetworkDeviceExplorer.class);

	@Autowired
	private MCUDBHelper db_helper;

	@Autowired
	private MCULogDBHelper db_log_helper;

	@Autowired
	@Qualifier("pdncexplorer")
	private PdncActionRole pdnc_explorer = null;

	@Value("${mcu.pdnc.largerange.search.timeout}")
	private Integer largerange_search_timeout;

	@Value("${mcu.pdnc.smallrange.search.timeout}")
	private Integer smallrange_search_timeout;

	// Read and written only under progressLocker. Values step 1, 80, 90, 100 during a search.
	int percentage = 0;
	Object progressLocker = new Object(); // Locker for percentage read/
	 										 // and write

	// current task state
	PdncWorkerState state;
	Object stateLocker = new Object();

	private String logPrefix = "NetworkDeviceExplorer::";

	// found devices information
	private ArrayList<NetworkDevice> devices;
	

	private String contract_uuid;

	// MARK: Methods
	public NetworkDeviceExplorer() {
		logger.debug(logPrefix + "constructor");
		state = PdncWorkerState.NONE;
		devices = new ArrayList<>();
		 
	}

	public void setUUID(String contract_uuid) {
		this.contract_uuid = contract_uuid;
	}

	// Get status description
	public PdncWorkerState getState() {
		// use the same locker
		synchronized ( stateLocker) {
			return state;
		}
	}

	// Reads the explorer's in-progress results rather than the devices list, so it works while a
	// search runs. Null entries are skipped, and passwd is always sent blank.
	public List<PdncQueryResult> getPartial(){
		String search_setting_type = db_helper.fetch_searchtype_setting();
		Map<String, NetworkDevice> res = pdnc_explorer.get_partial_result(search_setting_type);
		List<PdncQueryResult> result = new ArrayList<>();
		res.forEach(new BiConsumer<String,NetworkDevice>(){
			@Override
		        public void accept(String key, NetworkDevice device) 
		        { 
		            PdncQueryResult each_result = new PdncQueryResult();    
		            if(device!=null) {
		            	each_result.ip = device.ip;
		            	each_result.mac = device.mac;
		            	each_result.netmask = device.netmask;
		            	each_result.gateway = device.gateway;
		            	each_result.location = device.location;
		            	each_result.name = device.name;
		            	each_result.contact = device.contact;
		            	each_result.usedhcp = device.usedhcp;
		            	each_result.passwd = "";
		            	each_result.uptime = Long.toString(device.uptime);
		            	each_result.fwversion = device.fw;
		            	each_result.ndtype = device.type;
		            	result.add(each_result);
		            }
		        } 		
		});
		return result;
	}

	// Get percentage
	public Progress getProgress() {
		synchronized ( progressLocker) {
			Progress progress = new Progress();
			progress.percent = this.percentage;
			return progress;
		}
	}

	// If any single range reports a large block, the whole search uses the large-range timeout.
	private boolean is_any_block_large(List<NetworkDeviceExplorerRange> ranges) {
		boolean any_block_large = false;
		for (NetworkDeviceExplorerRange range : ranges) {
			if (range.isScanBlockLarge()) {
				any_block_large = true;
			}
		}
		return any_block_large;
	}

	// Same flow as search(), but it broadcasts with no IP set and always uses the small-range
	// timeout.
	public void search_via_broadcast() {

		synchronized ( stateLocker) {
			state = PdncWorkerState.PROCESS;
		}
		synchronized ( progressLocker) {
			percentage = 1;
		}

		// reset devices, start to (re)search
		devices.clear();
		pdnc_explorer.setSpecialsForPdncConfig(contract_uuid,null,null);
		 Map<String, NetworkDevice>   searched_devices = pdnc_explorer.broadcast_packet(null,pdnc_explorer.compose_packet(),smallrange_search_timeout).getFoundDevices();

		synchronized ( progressLocker) {
			percentage = 80;
		}

		searched_devices.forEach(new BiConsumer<String,NetworkDevice>(){
				@Override
		        public void accept(String key, NetworkDevice device) 
		        { 
		            if(device!=null) {
		            	addDeviceWithCheck(device);
		            }
				} 
		});

		// store found devices in database
		db_helper.keep_rmc_records(contract_uuid, devices);

		// update percentage
		int count ;
		// The "success" status is written three times, one second apart. Each DataAccessException
		// is only logged, so this step adds about 3 seconds and never records a failure.
		synchronized ( progressLocker) {
			percentage = 90;
			count = 3;
		}
		while (count > 0) {
			try {
				db_helper.change_pcontract_status(contract_uuid,"success");
			} catch (DataAccessException e) {
				logger.debug("change pcontract status failed!");
			}
			count = count - 1;
			// An interrupt is printed and dropped, and the loop keeps going.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		synchronized ( progressLocker) {
			percentage = 100;
		}
		synchronized ( stateLocker) {
			state = PdncWorkerState.FINISH;
		}

	}

	// Method to start task
	public void search(final boolean findBestMatch, boolean init, final List<NetworkDeviceExplorerRange> ranges) {

		// go to process state and wait until task is done
		 
		synchronized ( stateLocker) {
			state = PdncWorkerState.PROCESS;
		}
		synchronized ( progressLocker) {
			percentage = 1;
		}

		// reset devices, start to (re)search
		devices.clear();

		// collect the IP blocks of all ranges
		ArrayList<NetworkDeviceExplorerRange.UnicastIpBlock> tmpBlocks = new ArrayList<>();

		for (NetworkDeviceExplorerRange range : ranges) {
			tmpBlocks.addAll(range.getUnicastBlockIpList());
		}
		// The set removes addresses that appear in more than one block or range, so each IP is
		// probed once.
		Set<String> ips = new HashSet<>();
		for(NetworkDeviceExplorerRange.UnicastIpBlock block : tmpBlocks){
			for(String ip : block.ipList) {
				ips.add(ip);
			}
		}
		pdnc_explorer.setSpecialsForPdncConfig(contract_uuid,null,null);
		// Progress stays at 1 for the whole network wait and jumps to 80 only after send_packet
		// returns.
		Map<String, NetworkDevice>  searched_devices = pdnc_explorer.send_packet(ips,pdnc_explorer.compose_packet(),is_any_block_large(ranges)?largerange_search_timeout:smallrange_search_timeout).getFoundDevices();

		synchronized ( progressLocker) {
			percentage = 80;
		}


		searched_devices.forEach(new BiConsumer<String,NetworkDevice>(){
			@Override
	        public void accept(String key, NetworkDevice device) 
	        { 
				if(device!=null) {
		        	addDeviceWithCheck(device);
		         	
		        }
			} 
        });




		// store found devices in database
		db_helper.keep_rmc_records(contract_uuid, devices);

		// update percentage
		int count ;
		synchronized ( progressLocker) {
			percentage = 90;
			count = 3;
		}
		while (count > 0) {
			try {
				db_helper.change_pcontract_status(contract_uuid,"success");
			} catch (DataAccessException e) {
				logger.debug("change pcontract status failed!");
			}
			count = count - 1;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		synchronized ( progressLocker) {
			percentage = 100;
		}
		synchronized ( stateLocker) {
			state = PdncWorkerState.FINISH;
		}
	}

	// Matches an existing entry with the same ip, or the same non-null mac, or the same non-null
	// uid, and merges into the first match. Blank contact, location, mac and name are filled from
	// the new device, and uptime is always overwritten. Example: an entry with name "" merged with
	// name "A" becomes "A".
	public void addDeviceWithCheck(NetworkDevice newDevice){
		synchronized (devices) {
			boolean hit = false;
			for(NetworkDevice device : devices) {
				if(device.ip.equals(newDevice.ip)||(device.mac!=null&&device.mac.equals(newDevice.mac))||(device.uid!=null&&device.uid.equals(newDevice.uid))) {
					hit = true;
					// do update info
					if(device.contact == null || device.contact.isEmpty()) {
						device.contact = newDevice.contact;
					}
					if(device.location == null || device.location.isEmpty()) {
						device.location = newDevice.location;
					}
					if(device.mac == null || device.mac.isEmpty()) {
						device.mac = newDevice.mac;
					}
					if(device.name == null || device.name.isEmpty()) {
						device.name = newDevice.name;
					}
					device.uptime = newDevice.uptime;

					break;
				}
			}
			 
			// Only devices not yet in the list are logged, with code "101" and action "s", so
			// repeated replies from one device log once.
			if(!hit) {

				devices.add(newDevice);
				db_log_helper.keep_action_log(newDevice.mac,newDevice.ip,newDevice.name,"101","s");
				db_log_helper.keep_lastest_action_status(newDevice.mac,newDevice.ip,newDevice.name,"101","s");
			}
		}
	}



	

}
