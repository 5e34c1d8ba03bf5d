/*
 * Builds a Spring JDBC prepared statement that binds three strings to SQL fixed by the
 * constructor. Call setValues before createPreparedStatement runs, because createPreparedStatement
 * reads the stored fields at that moment; any field still unset binds as null.
 */
package com.selletra.mcu.core.persist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.PreparedStatementCreator;

public class InsertPContractStatementCreator implements PreparedStatementCreator {

	private String uuid_str;
	private String action;
	private String pcts;

	private String sql = "";

	public InsertPContractStatementCreator(String sql) {
		this.sql = sql;
	};

	public void setValues(String uuid_str, String action, String ts) {
		this.uuid_str = uuid_str;
		this.action = action;
		this.pcts = ts;
	}

	@Override
	public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

		// RETURN_GENERATED_KEYS lets the caller read back any key the database generates for the
		// inserted row.
		PreparedStatement ps = con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

		ps.setString(1, uuid_str);
		ps.setString(2, action);
		ps.setString(3, pcts);

		return ps;
	}

}
