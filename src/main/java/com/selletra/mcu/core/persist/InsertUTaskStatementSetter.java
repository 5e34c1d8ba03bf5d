/*
 * Supplies Spring JDBC batch parameters for the utask insert held in sql, one row per
 * UpdateRequestTask, all tied to one contract uuid. Call prepared_data before the batch runs,
 * because getBatchSize reads tasks.length and throws if the array is null.
 */
package com.selletra.mcu.core.persist;

import com.selletra.mcu.core.http.req.UpdateRequestTask;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class InsertUTaskStatementSetter implements BatchPreparedStatementSetter {
	public String sql = "insert into utask (ip, mac, contract, utid) values(?, ?, ?, ?);";

	private UpdateRequestTask[] tasks;
	private Map<String, String> task_uuid_map;
	private String contract_uuid;

	@Override
	public void setValues(PreparedStatement ps, int i) throws SQLException {
		UpdateRequestTask t = tasks[i];
		ps.setString(1, t.ip);
		ps.setString(2, t.mac);
		ps.setString(3, contract_uuid);
		// utid is looked up with the same ip + "_" + mac key that InsertUTaskResultStatementSetter
		// uses, so passing one map to both gives their rows matching task ids.
		ps.setString(4, task_uuid_map.get(t.ip + "_" + t.mac));
	}

	@Override
	public int getBatchSize() {
		return tasks.length;
	}

	public void prepared_data(UpdateRequestTask[] uts, Map<String, String> task_uuid_map, String contract_uuid) {
		this.tasks = uts;
		this.task_uuid_map = task_uuid_map;
		this.contract_uuid = contract_uuid;
	}

}
