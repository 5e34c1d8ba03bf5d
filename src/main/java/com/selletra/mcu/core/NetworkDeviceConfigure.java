/*
 * Runs one configuration contract. It marks its state as processing and has the injected
 * pdncconfigure role build a packet from the first Config and the secret key. It sends the packet
 * by broadcast or directly, depending on the stored search-type setting. The send result decides
 * whether the contract and each of its tasks are stored as success with code "101" or failure with
 * "001", with matching action logs. setUUID must come before group_configure because the contract
 * id keys every database update. Prototype scope gives each injection its own instance, so the
 * uuid and state are not shared between contracts.
 */
package com.selletra.mcu.core;

import com.selletra.mcu.core.http.req.Config;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.core.persist.MCULogDBHelper;
import com.selletra.mcu.core.task.UploadTaskDetail;
import com.selletra.mcu.utility.TimeTools;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Import({MCUDBHelper.class,PdncConfigureModifier.class})
public class NetworkDeviceConfigure {
	private final Logger logger = LoggerFactory.getLogger(NetworkDeviceConfigure.class);
	@Autowired
	public MCUDBHelper db_helper;
	@Autowired
	public MCULogDBHelper db_log_helper;
	@Autowired
	@Qualifier("pdncconfigure")
	private PdncActionRole pdnc_configure;

	// Read from the mcu.pdnc.config.timeout property and passed unchanged to whichever send method
	// is chosen.
	@Value("${mcu.pdnc.config.timeout}")
	private Integer config_timeout;

	private String contract_uuid;

	private PdncWorkerState state;
    // Monitor for the writes to state: PROCESS at the start of do_group_config and FINISH at its
    // end.
    private Object stateLocker = new Object();

	public void setUUID(String contract_uuid) {
		this.contract_uuid = contract_uuid;
	}

	public boolean group_configure(Config[] configs,byte[] secretkey){
		logger.debug("ndc gcc");
		boolean result = do_group_config(configs,secretkey);
		return result;
	}

	// Only confs[0] is used: its ip is the sole target of the send. confs.length is still recorded
	// as the contract's total, so three configs with one failure are stored as total 3, failed 1.
	private boolean do_group_config(Config[] confs,byte[] secretkey){
		synchronized ( stateLocker) {
			state = PdncWorkerState.PROCESS;
		}
		pdnc_configure.setSpecialsForPdncConfig(contract_uuid,confs[0],secretkey);
		byte[] packet = pdnc_configure.compose_packet();
		Set<String> ips = new HashSet<>();
		ips.add(confs[0].ip);
		SendPdncPacketResult res = null;
		// The "local" search type broadcasts the packet. Any other setting sends it to the listed
		// ip.
		if(db_helper.fetch_searchtype_setting().equals("local")) {
			 res = pdnc_configure.broadcast_packet(ips,packet,config_timeout);
		}
		else {
			 res = pdnc_configure.send_packet(ips,packet,config_timeout);
		
		}
		// On failure, every task of the contract is marked failed with result code "001" and
		// logged with action type "c". Both the action log and the latest-status record are
		// updated.
		if(!res.getSuccessOrNot()) {
			logger.debug("failed exist!!!");
			db_helper.change_pcontract_status(contract_uuid,"failed");
			List<UploadTaskDetail> tasks_belongs_to_contract = db_helper.query_ptask_belongs_to_pcontract(contract_uuid);
			for(int i = 0 ; i < tasks_belongs_to_contract.size() ; i++) {
				db_helper.change_ptask(tasks_belongs_to_contract.get(i).utid,"failed");
				db_helper.change_ptaskresult(tasks_belongs_to_contract.get(i).utid,"001",TimeTools.get_time_now_str_in_sec());
				db_log_helper.keep_action_log(tasks_belongs_to_contract.get(i).mac,tasks_belongs_to_contract.get(i).ip,"","001","c");
				db_log_helper.keep_lastest_action_status(tasks_belongs_to_contract.get(i).mac,tasks_belongs_to_contract.get(i).ip,"","001","c");
			}
			// Both branches record the same totals, stamped with the current time to the second.
			db_helper.change_pcontractresult(contract_uuid,confs.length,res.getFailed(),TimeTools.get_time_now_str_in_sec());
		}
		else {
			db_helper.change_pcontract_status(contract_uuid,"success");
			List<UploadTaskDetail> tasks_belongs_to_contract = db_helper.query_ptask_belongs_to_pcontract(contract_uuid);
			for(int i = 0 ; i < tasks_belongs_to_contract.size() ; i++) {
				db_helper.change_ptask(tasks_belongs_to_contract.get(i).utid,"success");
				db_helper.change_ptaskresult(tasks_belongs_to_contract.get(i).utid,"101",TimeTools.get_time_now_str_in_sec());
				db_log_helper.keep_action_log(tasks_belongs_to_contract.get(i).mac,tasks_belongs_to_contract.get(i).ip,"","101","c");
				db_log_helper.keep_lastest_action_status(tasks_belongs_to_contract.get(i).mac,tasks_belongs_to_contract.get(i).ip,"","101","c");
			}
			db_helper.change_pcontractresult(contract_uuid,confs.length,res.getFailed(),TimeTools.get_time_now_str_in_sec());
		}

		// FINISH is set only after all database updates, so the stored results are complete once
		// state changes.
		synchronized ( stateLocker) {
			state = PdncWorkerState.FINISH;
		}
		return res.getSuccessOrNot();
	}
}
