/*
 * Binds one contract uuid into a caller-supplied SQL query that has a single placeholder. Call
 * setValues before handing the object to JdbcTemplate; otherwise the placeholder is bound to null.
 */
package com.selletra.mcu.core.persist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.PreparedStatementCreator;

public class QueryPQDWithContractStatementCreator implements PreparedStatementCreator {
	private String sql = "";
	private String contract_uuid;
	
	public QueryPQDWithContractStatementCreator(String sql) {
		this.sql = sql;
	}

	/**
	 * Mutable state, so one instance reused across threads can bind another caller's uuid.
	 */
	public void setValues(String contract_uuid) {
		this.contract_uuid = contract_uuid;
	}

	@Override
	public PreparedStatement createPreparedStatement(Connection con)
			throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql.toString(), Statement.NO_GENERATED_KEYS);

		ps.setString(1, contract_uuid);

		return ps;
	}
}
