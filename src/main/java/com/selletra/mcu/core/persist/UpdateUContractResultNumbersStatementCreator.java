/*
 * Binds the total, success and failure counts, a timestamp and a contract uuid into a
 * caller-supplied update statement. setValues must run before execution.
 */
package com.selletra.mcu.core.persist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.PreparedStatementCreator;

public class UpdateUContractResultNumbersStatementCreator implements PreparedStatementCreator {
	private String sql = "";
	private int total;
	private int s_count;
	private int f_count;
	private String contract_uuid;
	private String ts_now;
		
	public UpdateUContractResultNumbersStatementCreator(String sql) {
		this.sql = sql;
	}

	/**
	 * The argument order differs from the placeholder order used below.
	 */
	public void setValues(String contract_uuid, int total, int s_count, int f_count, String ts_now) {
		this.total = total;
		this.s_count = s_count;
		this.f_count = f_count;
		this.ts_now = ts_now;
		this.contract_uuid = contract_uuid;
	}

	@Override
	public PreparedStatement createPreparedStatement(Connection con)
			throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

		// Placeholders 1 to 5 are total, s_count, f_count, ts_now and then contract_uuid, so the
		// SQL must list them in that order.
		ps.setInt(1, total);
		ps.setInt(2, s_count);
		ps.setInt(3, f_count);
		ps.setString(4, ts_now);
		ps.setString(5, contract_uuid);

		return ps;
	}
}
