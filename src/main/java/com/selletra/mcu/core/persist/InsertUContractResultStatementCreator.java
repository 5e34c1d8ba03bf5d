/*
 * Builds a Spring JDBC prepared insert that binds a contract uuid and three integer counts to
 * caller-supplied SQL and requests generated keys. Call setValues before createPreparedStatement,
 * which reads the stored fields at that moment; if setValues never runs, the counts bind as 0 and
 * the uuid as null.
 */
package com.selletra.mcu.core.persist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.PreparedStatementCreator;

public class InsertUContractResultStatementCreator implements PreparedStatementCreator {
	private String sql = "";

	private String contract_uuid;
	private int numofupgradedevice;
	private int numsuccess;
	private int numfailed;

	public InsertUContractResultStatementCreator(String sql) {
		this.sql = sql;
	};

	public void setValues(String contract_uuid, int numofupgradedevice, int numsuccess, int numfailed) {
		this.contract_uuid = contract_uuid;
		this.numofupgradedevice = numofupgradedevice;
		this.numsuccess = numsuccess;
		this.numfailed = numfailed;
	}

	@Override
	public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

		PreparedStatement ps = con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

		// Placeholder order is uuid first, then device count, success count and failed count.
		ps.setString(1, contract_uuid);
		ps.setInt(2, this.numofupgradedevice);
		ps.setInt(3, this.numsuccess);
		ps.setInt(4, this.numfailed);

		return ps;
	}

}
