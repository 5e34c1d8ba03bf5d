package com.selletra.mcu.core;

import com.selletra.mcu.core.http.req.QueryTarget;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Import(value = { MCUDBHelper.class, PdncProber.class })
public class NetworkDeviceQuerier {
	@Autowired
	public MCULogDBHelper db_log_helper;
	@Autowired
	public MCUDBHelper db_helper;
	@Autowired
	@Qualifier("pdncprober")
	private PdncActionRole pdnc_prober;
	@Value("${mcu.pdnc.single.query.timeout}")
	private Integer single_query_timeout;
	@Value("${mcu.pdnc.group.query.timeout}")
	private Integer group_query_timeout;
	@Value("${mcu.pdnc.broadcast.query.timeout}")
	private Integer broadcast_query_timeout;
	private final Logger logger = LoggerFactory.getLogger(NetworkDeviceQuerier.class);
	private List<NetworkDevice> networkDevices = new ArrayList<NetworkDevice>();
	private Set<String> received_device_ip_set = new HashSet<String>();
	private String contract_uuid;
	private Object stateLocker = new Object();
	private PdncWorkerState state;

	public Boolean have_resp() {
		Boolean b;
		synchronized (stateLocker) {
			b = state == PdncWorkerState.FINISH;
		}
		return b;
	}

	public void setUUID(String contract_uuid) {
		this.contract_uuid = contract_uuid;
	}

	public void addDevice(NetworkDevice newDevice, Set<String> ip_set) {
		if (newDevice == null)
			return;
		if (!received_device_ip_set.contains(newDevice.ip) && ip_set.contains(newDevice.ip)) {
			networkDevices.add(newDevice);
			received_device_ip_set.add(newDevice.ip);
			db_log_helper.keep_action_log(newDevice.mac, newDevice.ip, newDevice.name, "101", "q");
			db_log_helper.keep_lastest_action_status(newDevice.mac, newDevice.ip, newDevice.name, "101", "q");
		}
	}

	public void query(final String ip) {
		synchronized (stateLocker) {
			state = PdncWorkerState.PROCESS;
		}

		Set<String> ips = new HashSet<String>();
		ips.add(ip);
		Map<String, NetworkDevice> query_devices = pdnc_prober
				.send_packet(ips, pdnc_prober.compose_packet(), single_query_timeout).getFoundDevices();
		query_devices.forEach(new BiConsumer<String, NetworkDevice>() {
			@Override
			public void accept(String t, NetworkDevice u) {
				Set<String> ip_set = new HashSet<String>();
				ip_set.add(ip);
				addDevice(u, ip_set);
			}
		});
		if (received_device_ip_set.size() <= 0) {
			db_helper.change_pcontract_status(contract_uuid, "failed");
		} else {
			db_helper.change_pcontract_status(contract_uuid, "success");
		}
		db_helper.keep_query_device(contract_uuid, networkDevices);
		synchronized (stateLocker) {
			state = PdncWorkerState.FINISH;
		}
	}

	public void broadcast_query(final String[] ips) {
		synchronized (stateLocker) {
			state = PdncWorkerState.PROCESS;
		}
		Map<String, NetworkDevice> query_devices = pdnc_prober
				.broadcast_packet(null, pdnc_prober.compose_packet(), broadcast_query_timeout).getFoundDevices();
		query_devices.forEach(new BiConsumer<String, NetworkDevice>() {
			@Override
			public void accept(String t, NetworkDevice u) {
				Set<String> ip_set = new HashSet<String>();
				for (int i = 0; i < ips.length; i++) {
					ip_set.add(ips[i]);
				}
				addDevice(u, ip_set);
			}
		});
		if (received_device_ip_set.size() <= 0) {
			db_helper.change_pcontract_status(contract_uuid, "failed");
		} else {
			db_helper.change_pcontract_status(contract_uuid, "success");
		}
		db_helper.keep_query_device(contract_uuid, networkDevices);
		synchronized (stateLocker) {
			state = PdncWorkerState.FINISH;
		}
	}

	public void groupquery(final QueryTarget[] targets) {
		synchronized (stateLocker) {
			state = PdncWorkerState.PROCESS;
		}
		Set<String> ips = new HashSet<String>();
		for (int i = 0; i < targets.length; i++) {
			QueryTarget c = targets[i];
			ips.add(c.ip);
		}
		Map<String, NetworkDevice> query_devices = pdnc_prober
				.send_packet(ips, pdnc_prober.compose_packet(), group_query_timeout).getFoundDevices();
		query_devices.forEach(new BiConsumer<String, NetworkDevice>() {
			@Override
			public void accept(String t, NetworkDevice u) {
				Set<String> ip_set = new HashSet<String>();
				for (int i = 0; i < targets.length; i++) {
					ip_set.add(targets[i].ip);
				}
				addDevice(u, ip_set);
			}
		});
		if (received_device_ip_set.size() <= 0) {
			db_helper.change_pcontract_status(contract_uuid, "failed");
		} else {
			db_helper.change_pcontract_status(contract_uuid, "success");
		}
		db_helper.keep_query_device(contract_uuid, networkDevices);
		synchronized (stateLocker) {
			state = PdncWorkerState.FINISH;
		}
	}
}
