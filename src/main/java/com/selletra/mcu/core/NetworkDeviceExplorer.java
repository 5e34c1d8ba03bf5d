/*
 * Discovers network devices for one contract and records what it finds. A caller sets the contract
 * uuid and then runs one of three searches: broadcast only, unicast to the IPs taken from the
 * ranges, or unicast followed by broadcast. Each search sets state to PROCESS, empties devices,
 * collects found devices from pdnc_explorer, merges them through addDeviceWithCheck, saves them,
 * deletes offline database rows, writes contract status "success" three times, and ends in FINISH.
 * Progress steps through 1, 80, 90 and 100 under progressLocker, while state has its own lock, so
 * other threads can poll getProgress and getState during a search. getPartial reads the explorer's
 * interim results directly and does not touch devices.
 */
package com.selletra.mcu.core;

import com.selletra.mcu.core.http.resp.PdncQueryResult;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.core.persist.MCULogDBHelper;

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
import org.springframework.context.annotation.Import;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Import(PdncExplorer.class)
@Service("NetworkExplorer")
public class NetworkDeviceExplorer {
    private final Logger logger = LoggerFactory.getLogger(NetworkDeviceExplorer.class);
    @Autowired
    private MCUDBHelper db_helper;
    @Autowired
    private MCULogDBHelper db_log_helper;
    @Autowired
    @Qualifier("pdncexplorer")
    private PdncActionRole pdnc_explorer = null;
    /**
     * The large timeout is used for unicast searches when any range reports a large scan block.
     * Broadcast always uses the small one.
     */
    @Value("${mcu.pdnc.largerange.search.timeout}")
    private Integer largerange_search_timeout;
    @Value("${mcu.pdnc.smallrange.search.timeout}")
    private Integer smallrange_search_timeout;

    /**
     * Field initialisers such as logger and logPrefix run before this body, so they are already
     * set here. A new explorer starts in NONE with an empty device list.
     */
    public NetworkDeviceExplorer() {
        logger.debug(logPrefix+"constructor");
        state = PdncWorkerState.NONE;
        devices = new ArrayList<NetworkDevice>();
    }

    /**
     * Guarded by progressLocker. Searches only set it to 1, 80, 90 and 100.
     */
    int percentage = 0;

    Object progressLocker = new Object();

    /**
     * Call this before a search. The uuid tags the explorer config, the saved records and the
     * contract status update.
     */
    public void setUUID(String contract_uuid) {
        this.contract_uuid = contract_uuid;
    }

    PdncWorkerState state;
    Object stateLocker = new Object();

    public PdncWorkerState getState() {
        synchronized (stateLocker) {
            return state;
        }
    }

    /**
     * Builds results from the explorer's partial map, using the search type stored in the
     * database. Null entries are skipped, and uptime is rendered as a decimal string.
     */
    public List<PdncQueryResult> getPartial() {
        String search_setting_type = db_helper.fetch_searchtype_setting();
        Map<String, NetworkDevice> res = pdnc_explorer.get_partial_result(search_setting_type);
        List<PdncQueryResult> result = new ArrayList<PdncQueryResult>();
        res.forEach(new BiConsumer<String, NetworkDevice>() {
            @Override
            public void accept(String key, NetworkDevice device) {
                PdncQueryResult each_result = new PdncQueryResult();
                if(device==null) return;
                each_result.ip = device.ip;
                each_result.mac = device.mac;
                each_result.netmask = device.netmask;
                each_result.gateway = device.gateway;
                each_result.location = device.location;
                each_result.name = device.name;
                each_result.contact = device.contact;
                each_result.usedhcp = device.usedhcp;
                // The password is always blanked in query results.
                each_result.passwd = "";
                each_result.uptime = Long.toString(device.uptime);
                each_result.fwversion = device.fw;
                each_result.ndtype = device.type;
                result.add(each_result);
            }
        });
        return result;
    }

    /**
     * Returns a new Progress copied under the lock, so later changes do not alter what the caller
     * holds.
     */
    public Progress getProgress() {
        Progress progress;
        synchronized (progressLocker) {
            progress = new Progress();
            progress.percent = percentage;
        }
        return progress;
    }

    /**
     * True if at least one range is large. An empty list gives false, which selects the small
     * timeout.
     */
    private boolean is_any_block_large(List<NetworkDeviceExplorerRange> ranges){
        boolean any_block_large = false;
        for (NetworkDeviceExplorerRange range : ranges) {
            if (range.isScanBlockLarge()) {
                any_block_large = true;
            }
        }
        return any_block_large;
    }

    private String logPrefix="NetworkDeviceExplorer::";
    private ArrayList<NetworkDevice> devices;
    private String contract_uuid;
    public void search_via_broadcast() {
        synchronized (stateLocker) {
            state = PdncWorkerState.PROCESS;
        }
        synchronized (progressLocker) {
            percentage = 1;
        }
        // Cleared first so that devices holds only this run's findings, which deleteOfflineDevice
        // relies on.
        devices.clear();
        pdnc_explorer.setSpecialsForPdncConfig(contract_uuid, null, null);
        Map<String, NetworkDevice> searched_devices = pdnc_explorer.broadcast_packet(null,pdnc_explorer.compose_packet(),smallrange_search_timeout).getFoundDevices();
        synchronized (progressLocker) {
            percentage  = 80;
        }
        searched_devices.forEach(new BiConsumer<String, NetworkDevice>() {
            @Override
            public void accept(String key, NetworkDevice device) {
                if(device==null) return;
                addDeviceWithCheck(device);
            }
        });
        // Records are saved before deleteOfflineDevice compares the database with devices by MAC.
        db_helper.keep_rmc_records(contract_uuid, devices);
        deleteOfflineDevice();
        int count;
        synchronized (progressLocker) {
            percentage = 90;
            count = 3;
        }
        // The status write is tried three times whether or not it succeeds, with a one-second
        // sleep after each try, so about three seconds pass before 100. Failures are only logged
        // at debug level.
        while (count > 0) {
            try
            {
                db_helper.change_pcontract_status(contract_uuid, "success");
            }catch (DataAccessException e){
                logger.debug("change pcontract status failed!");
            }
            count--;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restoring the interrupt flag here makes each remaining sleep throw at once, so
                // the later tries no longer wait.
                Thread.currentThread().interrupt();
            }
        }
        synchronized (progressLocker) {
            percentage = 100;
        }
        synchronized (stateLocker) {
            state = PdncWorkerState.FINISH;
        }
    }

    //search操作
    public void search(final boolean findBestMatch, boolean init, final List<NetworkDeviceExplorerRange> ranges) {
        synchronized (stateLocker) {
            state = PdncWorkerState.PROCESS;
        }
        synchronized (progressLocker) {
            percentage = 1;
        }
        devices.clear();
        // IPs from all ranges go into a set, so an IP covered by overlapping ranges appears only
        // once.
        List<NetworkDeviceExplorerRange.UnicastIpBlock> tmpBlocks = new ArrayList<>();
        for (NetworkDeviceExplorerRange range : ranges) {
            tmpBlocks.addAll(range.getUnicastBlockIpList());
        }
        Set<String> ips = new HashSet<>();
        for (NetworkDeviceExplorerRange.UnicastIpBlock block : tmpBlocks) {
            for (String ip : block.ipList) {
                ips.add(ip);
            }
        }
        pdnc_explorer.setSpecialsForPdncConfig(contract_uuid, null, null);
        // Example: two ranges where only the second reports a large block still use
        // largerange_search_timeout.
        Map<String, NetworkDevice> searched_devices = pdnc_explorer.send_packet(ips,pdnc_explorer.compose_packet(),is_any_block_large(ranges)? largerange_search_timeout : smallrange_search_timeout).getFoundDevices();
        synchronized (progressLocker) {
            percentage  = 80;
        }
        searched_devices.forEach(new BiConsumer<String, NetworkDevice>() {
            @Override
            public void accept(String key, NetworkDevice device) {
                if(device==null) return;
                addDeviceWithCheck(device);
            }
        });
        db_helper.keep_rmc_records(contract_uuid, devices);
        deleteOfflineDevice();
        int count;
        synchronized (progressLocker) {
            percentage = 90;
            count = 3;
        }
        while (count > 0) {
            try
            {
                db_helper.change_pcontract_status(contract_uuid, "success");
            }catch (DataAccessException e){
                logger.debug("change pcontract status failed!");
            }
            count--;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Unlike the broadcast search, this one does not restore the interrupt flag, so
                // later sleeps still wait their full second.
                e.printStackTrace();
            }
        }
        synchronized (progressLocker) {
            percentage = 100;
        }
        synchronized (stateLocker) {
            state = PdncWorkerState.FINISH;
        }
    }

    //search操作
    public void search_hybrid_mode(final boolean findBestMatch, boolean init, final List<NetworkDeviceExplorerRange> ranges) {
        synchronized (stateLocker) {
            state = PdncWorkerState.PROCESS;
        }
        synchronized (progressLocker) {
            percentage = 1;
        }
        devices.clear();
        List<NetworkDeviceExplorerRange.UnicastIpBlock> tmpBlocks = new ArrayList<>();
        for (NetworkDeviceExplorerRange range : ranges) {
            tmpBlocks.addAll(range.getUnicastBlockIpList());
        }
        Set<String> ips = new HashSet<>();
        for (NetworkDeviceExplorerRange.UnicastIpBlock block : tmpBlocks) {
            for (String ip : block.ipList) {
                ips.add(ip);
            }
        }
        pdnc_explorer.setSpecialsForPdncConfig(contract_uuid, null, null);
        Map<String, NetworkDevice> searched_devices = pdnc_explorer.send_packet(ips,pdnc_explorer.compose_packet(),is_any_block_large(ranges)? largerange_search_timeout : smallrange_search_timeout).getFoundDevices();
        // Hybrid adds a broadcast pass after the unicast pass. putAll lets a broadcast entry
        // replace a unicast one with the same key.
        Map<String, NetworkDevice> searched_devices2 = pdnc_explorer.broadcast_packet(null,pdnc_explorer.compose_packet(),smallrange_search_timeout).getFoundDevices();
        searched_devices.putAll(searched_devices2);
        synchronized (progressLocker) {
            percentage  = 80;
        }
        searched_devices.forEach(new BiConsumer<String, NetworkDevice>() {
            @Override
            public void accept(String key, NetworkDevice device) {
                if(device==null) return;
                addDeviceWithCheck(device);
            }
        });
        db_helper.keep_rmc_records(contract_uuid, devices);
        deleteOfflineDevice();
        int count;
        synchronized (progressLocker) {
            percentage = 90;
            count = 3;
        }
        while (count > 0) {
            try
            {
                db_helper.change_pcontract_status(contract_uuid, "success");
            }catch (DataAccessException e){
                logger.debug("change pcontract status failed!");
            }
            count--;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        synchronized (progressLocker) {
            percentage = 100;
        }
        synchronized (stateLocker) {
            state = PdncWorkerState.FINISH;
        }
    }

    //將device放入devices中，如果devices已經有相同的device則不放入，並補上空的聯絡人、地點、MAC、名稱，UPTIME取最新值
    public void addDeviceWithCheck(NetworkDevice newDevice) {
        synchronized (devices) {
            boolean hit = false;
            for (NetworkDevice device : devices) {
                //如果ip或mac或uid相同者視為同一台device
                if (device.ip.equals(newDevice.ip) || (device.mac != null && device.mac.equals(newDevice.mac)) || (device.uid != null && device.uid.equals(newDevice.uid))) {
                    hit = true;
                    if(device.contact==null || device.contact.isEmpty())
                        device.contact = newDevice.contact;
                    if(device.location==null || device.location.isEmpty())
                        device.location = newDevice.location;
                    if(device.mac==null || device.mac.isEmpty())
                        device.mac = newDevice.mac;
                    if(device.name==null || device.name.isEmpty())
                        device.name = newDevice.name;
                    device.uptime = newDevice.uptime;
                    break;
                }
            }
            if (!hit) {
                devices.add(newDevice);
                // Both log calls, with code "101" and "s", happen only for the first sighting of a
                // device in a run.
                db_log_helper.keep_action_log(newDevice.mac, newDevice.ip, newDevice.name, "101","s");
                db_log_helper.keep_lastest_action_status(newDevice.mac, newDevice.ip, newDevice.name, "101","s");
            }
        }
    }

    /**
     * Deletes database rows whose MAC was not found in this run and whose account is empty.
     * Example: the database holds A with account "" and B with account "u", and neither is found,
     * so A is deleted and B is kept. If the database query fails, the list stays empty and nothing
     * is deleted.
     */
    public void deleteOfflineDevice(){
        synchronized (devices){
            Map<String, NetworkDevice> devicesMap = new HashMap<>();
            for(int i = 0; i < devices.size(); i++){
                try{
                    // When two found devices share a MAC, the later one replaces the earlier one
                    // in the map. Either way, the MAC counts as seen.
                    devicesMap.put(devices.get(i).mac, devices.get(i));
                }catch(Exception e){
                }
            }
            List<PdncQueryResult> deviceListFromDB = new ArrayList<>();
            try {
                deviceListFromDB = db_helper.query_searched_rmcdevice_with_secret();
            }catch (DataAccessException e){
                logger.debug("get devices with secret failed");
            }
            for(int i = 0; i < deviceListFromDB.size(); i++){
                try{
                    // Any exception on a row, for example a null account, is ignored and that row
                    // is left in place.
                    if(devicesMap.get(deviceListFromDB.get(i).mac) == null && deviceListFromDB.get(i).account.isEmpty()){
                        db_helper.delete_device_with_mac(deviceListFromDB.get(i).mac);
                    }
                }catch(Exception e){
                }
            }
        }
    }

}
