/*
 * Builds a parameterised insert of one row into the ucontract table for Spring's JDBC support. A
 * caller stores the eight column values with setValues, then hands the creator to Spring, which
 * calls createPreparedStatement with a connection. The values live in instance fields, so
 * setValues must run before each use.
 */
package com.selletra.mcu.core.persist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.PreparedStatementCreator;

public class InsertUContractStatementCreator implements PreparedStatementCreator
{
    private String uuid_str;
    private String action;
    private String files_str;
    private byte[] account;
    private byte[] password;
    private byte[] iv;
    private String ucts;
    private String transferprotocol;

    private String sql = "insert into ucontract (ucid, uaction, files, acc, passwd, iv, ucts, transferprotocol) values(?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Arguments follow the column order in sql; account, password and iv are byte arrays and are
     * bound with setBytes.
     */
    public void setValues(String uuid_str, String action, String files_str, byte[] account, byte[] password, byte[] iv, String ucts, String transferprotocol) {
        this.uuid_str = uuid_str;
        this.action = action;
        this.files_str = files_str;
        this.account = account;
        this.password = password;
        this.iv = iv;
        this.ucts = ucts;
        this.transferprotocol = transferprotocol;
    }

    @Override

    public PreparedStatement createPreparedStatement(Connection con) throws SQLException
    {
        // RETURN_GENERATED_KEYS lets the caller read any key the database generates for the new
        // row.
        PreparedStatement ps = con.prepareStatement(sql.toString(),Statement.RETURN_GENERATED_KEYS);

        ps.setString(1, uuid_str);
        ps.setString(2, action);
        ps.setString(3, files_str);
        ps.setBytes(4, account);
        ps.setBytes(5, password);
        ps.setBytes(6, iv);
        ps.setString(7, ucts);
        ps.setString(8, transferprotocol);

        return ps;

    }

}
