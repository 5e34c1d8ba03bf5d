/*
 * Supplies Spring JDBC batch parameters for inserting one row per NetworkDevice. Call set_values
 * to load the list before the batch runs; getBatchSize reports its size and setValues(ps, i) binds
 * twelve columns from device i.
 */
package com.selletra.mcu.core.persist;

import com.selletra.mcu.core.NetworkDevice;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class InsertRMCDeviceStatementSetter implements BatchPreparedStatementSetter {

	/**
	 * Starts empty, so a batch run before set_values has size zero and binds nothing.
	 */
	private List<NetworkDevice> devices = new ArrayList<>();
	private String contract_uuid;

	@Override
	public void setValues(
			PreparedStatement ps, int i) throws SQLException {
		NetworkDevice device = devices
				.get(i);
		ps.setString(1,
				device.ip);
		ps.setString(2,
				device.mac);
		ps.setString(3,
				device.fw);
		ps.setString(4,
				device.netmask);
		ps.setString(5,
				device.gateway);
		// uptime binds as a long and usedhcp as a boolean, while type binds as an int at position
		// 12.
		ps.setLong(6,
				device.uptime);
		ps.setBoolean(7,
				device.usedhcp);
		ps.setString(8,
				device.name);
		ps.setString(9,
				device.location);
		ps.setString(10,
				device.contact);
		// Column 11 always receives the same string constant, whatever the device holds.
		ps.setString(11,
				"101");
		ps.setInt(12,
				device.type);
	}

	@Override
	public int getBatchSize() {
		return devices.size();
	}

	public void set_values(String contract_uuid, List<NetworkDevice> devices) {
		this.devices = devices;
		this.contract_uuid = contract_uuid;
	}

}
