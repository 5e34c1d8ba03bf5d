/*
 * Builds a Spring JDBC prepared statement that binds three integer counts and two strings to
 * caller-supplied SQL. Call setValues before createPreparedStatement, which reads the fields at
 * that moment; unset counts bind as 0 and unset strings as null.
 */
package com.selletra.mcu.core.persist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.PreparedStatementCreator;

public class InsertPContractresultStatementCreator implements PreparedStatementCreator {

	private String sql = "";
	private int numofdevice;
	private int numsuccess;
	private int numfailed;
	private String modifiedtime;
	private String uuid_str;

	public InsertPContractresultStatementCreator(String sql) {
		this.sql = sql;
	};

	public void setValues(int numofdevice, int numsuccess, int numfailed, String modifiedtime, String uuid_str) {
		this.numofdevice = numofdevice;
		this.numsuccess = numsuccess;
		this.numfailed = numfailed;
		this.modifiedtime = modifiedtime;
		this.uuid_str = uuid_str;
	}

	@Override
	public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

		// No generated keys are requested, and the uuid binds last at position 5, so the SQL must
		// list its placeholders as three counts, modified time, then uuid.
		PreparedStatement ps = con.prepareStatement(sql, Statement.NO_GENERATED_KEYS);
		ps.setInt(1, this.numofdevice);
		ps.setInt(2, this.numsuccess);
		ps.setInt(3, this.numfailed);
		ps.setString(4, this.modifiedtime);
		ps.setString(5, this.uuid_str);

		return ps;
	}

}
