/*
 * Supplies Spring JDBC batch parameters for the utaskresult insert held in sql, one row per
 * UpdateRequestTask. Call prepared_data before the batch runs; every row gets the same reasoning
 * code.
 */
package com.selletra.mcu.core.persist;

import com.selletra.mcu.core.http.req.UpdateRequestTask;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class InsertUTaskResultStatementSetter implements BatchPreparedStatementSetter {

	public String sql = "insert into utaskresult (task, reasoningcode) values(?, ?);";

	private String reasoning_code;

	private UpdateRequestTask[] tasks;
	private Map<String, String> task_uuid_map;

	@Override
	public void setValues(PreparedStatement ps, int i) throws SQLException {
		UpdateRequestTask t = tasks[i];

		ps.setString(1, task_uuid_map.get(t.ip + "_" + t.mac));
		ps.setString(2, reasoning_code);
	}

	@Override
	public int getBatchSize() {
		return tasks.length;
	}

	public void prepared_data(UpdateRequestTask[] uts, Map<String, String> task_uuid_map, String reasoning_code) {
		this.tasks = uts;
		this.task_uuid_map = task_uuid_map;
		this.reasoning_code = reasoning_code;
	}

}
