/*
 * Binds an IP and a contract uuid into caller-supplied SQL.
 */
package com.selletra.mcu.core.persist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.PreparedStatementCreator;

public class QueryPTaskUsingIPContractUUIDStatementCreator implements PreparedStatementCreator {
	private String sql = "";
	private String contract_uuid;
	private String ip;

	public QueryPTaskUsingIPContractUUIDStatementCreator(String sql) {
		this.sql = sql;
	}

	/**
	 * Call this before the creator is executed.
	 */
	public void setValues(String contract_uuid, String ip) {
		this.contract_uuid = contract_uuid;
		this.ip = ip;
	}

	@Override
	public PreparedStatement createPreparedStatement(Connection con)
			throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql, Statement.NO_GENERATED_KEYS);

		// The IP binds to the first placeholder and the contract uuid to the second, the reverse
		// of setValues' argument order, so the SQL must list them in that order.
		ps.setString(1, ip);
		ps.setString(2, contract_uuid);

		return ps;
	}

}
