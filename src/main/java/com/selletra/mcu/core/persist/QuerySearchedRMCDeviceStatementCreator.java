/*
 * Wraps caller-supplied SQL that has no parameters; the SQL must contain no placeholders, since
 * nothing is bound.
 */
package com.selletra.mcu.core.persist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.PreparedStatementCreator;

public class QuerySearchedRMCDeviceStatementCreator implements PreparedStatementCreator {
	private String sql = "";
	
	public QuerySearchedRMCDeviceStatementCreator(String sql) {
		this.sql = sql;
	}

	@Override
	public PreparedStatement createPreparedStatement(Connection con)
			throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql.toString(), Statement.NO_GENERATED_KEYS);

		return ps;
	}

}
