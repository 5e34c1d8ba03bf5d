/*
 * Records device actions in the SQLite-style tables actionlogs and lastestactionresult through the
 * secondary JdbcTemplate, and reads them back. The single-row writers stamp the current time
 * themselves, while the batch writers take one timestamp for the whole list. The reads return the
 * latest status for a MAC, every logged action, or the distinct MACs in actionlogs. Trimming is a
 * two-step sequence: get_log_id_with_count_larger_then_limit_belongs_to_mac collects row ids for
 * one MAC, then del_log_according_to_limit deletes exactly those ids.
 */
package com.selletra.mcu.core.persist;

import com.selletra.mcu.core.enc.AESEnc;
import com.selletra.mcu.core.http.resp.QueryActionLog;
import com.selletra.mcu.core.http.resp.TaskResult;
import com.selletra.mcu.core.scheduler.LogFittingScheduler;
import com.selletra.mcu.utility.TimeTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;
import org.springframework.context.annotation.Import;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("mculogDBHelper") @Import(AESEnc.class)
@ComponentScans({@ComponentScan("com.selletra.mcu.core.persist"), @ComponentScan("com.selletra.mcu.core.scheduler")})
@EnableTransactionManagement
public class MCULogDBHelper {
    private final Logger logger = LoggerFactory.getLogger(MCUDBHelper.class);

    // Every statement in this class runs on the bean qualified jdbcSecondaryTemplate, so both
    // tables live in that data source.
    @Autowired @Qualifier("jdbcSecondaryTemplate")
    public JdbcTemplate jdbcTemplate;

    @Autowired @Qualifier("logFittingScheduler")
    public LogFittingScheduler logFittingScheduler;

    @Autowired
    private AESEnc aesEnc = new AESEnc();

    // SUPPORTS joins a caller's transaction if one is active and otherwise runs without one, so
    // this insert commits on its own when called outside a transaction.
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void keep_action_log(String mac, String ip, String name, String resulttype, String action) {
        // With insert or replace, a row that clashes with a unique constraint is deleted and this
        // one is inserted in its place. The result column is always written empty, so the outcome
        // travels in resulttype.
        String sql = "insert or replace into actionlogs (mac, ip, name, donets, actionidentity, result, resulttype) values(?,?,?,?,?,?,?);";
        jdbcTemplate.update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

                statement.setString(1, mac);
                statement.setString(2, ip);
                statement.setString(3, name);
                // The timestamp is taken from TimeTools when the statement is built, not passed in
                // by the caller.
                statement.setString(4, TimeTools.get_time_now_str_in_sec());
                statement.setString(5, action);
                statement.setString(6, "");
                statement.setString(7, resulttype);

                return statement;
            }
        });
    }

    // Uses the same binding as keep_action_log, but writes to lastestactionresult, the table that
    // query_lastest_status reads.
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void keep_lastest_action_status(String mac, String ip, String name, String resulttype, String action) {
        String sql = "insert or replace into lastestactionresult (mac, ip, name, donets, actionidentity, result, resulttype) values(?,?,?,?,?,?,?);";
        jdbcTemplate.update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);

                statement.setString(1, mac);
                statement.setString(2, ip);
                statement.setString(3, name);
                statement.setString(4, TimeTools.get_time_now_str_in_sec());
                statement.setString(5, action);
                statement.setString(6, "");
                statement.setString(7, resulttype);

                return statement;
            }
        });
    }

    // Builds one TaskResult and overwrites its action, ts and reasoningcode for each matching row,
    // so when a MAC has several rows the last one returned wins. When a MAC has no rows, the
    // TaskResult keeps whatever its constructor set.
    public TaskResult query_lastest_status(String mac) {
        final String sql = "select actionidentity, donets, resulttype from lastestactionresult where mac = ?;";

        TaskResult result = jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql);

                statement.setString(1, mac);

                return statement;
            }
        }, new ResultSetExtractor<TaskResult>() {
            @Override
            public TaskResult extractData(ResultSet rs) throws SQLException, DataAccessException {
                TaskResult result = new TaskResult();
                while (rs.next()) {
                    // The stored resulttype is what callers see as reasoningcode.
                    String reasoningcode = rs.getString(3);
                    String ts = rs.getString(2);
                    String uaction = rs.getString(1);

                    result.action = uaction;
                    result.ts = ts;
                    result.reasoningcode = reasoningcode;
                }
                return result;
            }
        });

        return result;
    }

    // Reads every row of actionlogs with no filter or limit, giving one QueryActionLog per row in
    // result-set order; an empty table gives an empty list.
    public List<QueryActionLog> query_all_action_logs() {
        final String sql = "select mac, ip, name, actionidentity, donets, resulttype from actionlogs;";

        List<QueryActionLog> results = jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql);

                return statement;
            }
        }, new ResultSetExtractor<List<QueryActionLog>>() {
            @Override
            public List<QueryActionLog> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<QueryActionLog> results = new ArrayList<QueryActionLog>();
                while (rs.next()) {
                    QueryActionLog result = new QueryActionLog();

                    // Column positions follow the select list: 1 mac, 2 ip, 3 name, 4
                    // actionidentity, 5 donets, 6 resulttype.
                    String reasoningcode = rs.getString(6);
                    String ts = rs.getString(5);
                    String uaction = rs.getString(4);
                    String name = rs.getString(3);
                    String ip = rs.getString(2);
                    String mac = rs.getString(1);

                    result.action = uaction;
                    result.ts = ts;
                    result.reasoningcode = reasoningcode;
                    result.name = name;
                    result.ip = ip;
                    result.mac = mac;

                    results.add(result);
                }
                return results;
            }
        });

        return results;
    }

    // Writes one row per map in a single JDBC batch. Each map supplies mac, ip and uaction, while
    // resulttype and ts are shared by all rows. The name and result columns are not in the insert,
    // so they take the table's defaults, and a missing map key binds SQL NULL.
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void batch_keep_action_log(final List<Map<String, String>> utask_identified_by_id, final String resulttype, final String ts) {
        String sql = "insert or replace into actionlogs (mac, ip, donets, actionidentity, resulttype) values(?, ?, ?, ?, ?);";
        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                Map<String, String> utid = utask_identified_by_id.get(i);
                ps.setString(5, resulttype);
                ps.setString(4, utid.get("uaction"));
                ps.setString(3, ts);
                ps.setString(2, utid.get("ip"));
                ps.setString(1, utid.get("mac"));
            }

            @Override
            public int getBatchSize() {
                // The batch size is the list size, so setValues runs for i from 0 to size minus 1,
                // and an empty list sends no rows.
                return utask_identified_by_id.size();
            }
        });
    }

    // Uses the same batch as batch_keep_action_log, aimed at lastestactionresult.
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void batch_keep_lastest_action_status(final List<Map<String, String>> utask_identified_by_id, final String resulttype, final String ts) {
        String sql = "insert or replace into lastestactionresult (mac, ip, donets, actionidentity, resulttype) values(?, ?, ?, ?, ?);";
        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                Map<String, String> utid = utask_identified_by_id.get(i);
                ps.setString(5, resulttype);
                ps.setString(4, utid.get("uaction"));
                ps.setString(3, ts);
                ps.setString(2, utid.get("ip"));
                ps.setString(1, utid.get("mac"));
            }

            @Override
            public int getBatchSize() {
                return utask_identified_by_id.size();
            }
        });
    }

    // Returns each MAC found in actionlogs once, in the order the database yields; readOnly only
    // takes effect when a surrounding transaction exists.
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<String> get_all_distict_mac_address_in_actionlogs() {
        final String sql = "select distinct mac from actionlogs";

        return jdbcTemplate.query(new PreparedStatementCreator() {
                                      @Override
                                      public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                                          return con.prepareStatement(sql);
                                      }
                                  }, new ResultSetExtractor<List<String>>() {
            @Override
            public List<String> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<String> macs = new ArrayList<String>();
                while (rs.next()) {
                    String mac = rs.getString(1);

                    macs.add(mac);
                }

                return macs;
            }
        });
    }

    // Returns at most limit ids of rows for the given mac. There is no ORDER BY, so the database
    // decides which rows are picked. Example: a MAC with 120 rows and a limit of 100 yields 100
    // ids, and passing them to del_log_according_to_limit removes those 100 rows.
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<Integer> get_log_id_with_count_larger_then_limit_belongs_to_mac(final String mac, final int limit) {
        final String sql = "select id from actionlogs where mac = ? limit ?;";

        return jdbcTemplate.query(new PreparedStatementCreator() {
                                      @Override
                                      public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                                          PreparedStatement ps = con.prepareStatement(sql);
                                          ps.setString(1, mac);
                                          ps.setInt(2, limit);

                                          return ps;
                                      }
                                  }, new ResultSetExtractor<List<Integer>>() {
            @Override
            public List<Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<Integer> res = new ArrayList<Integer>();

                while (rs.next()) {
                    res.add(rs.getInt(1));
                }

                return res;
            }
        });
    }

    // Deletes each id as one batch entry; an id with no matching row deletes nothing, and a null
    // element throws when it is unboxed for setInt.
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void del_log_according_to_limit(final List<Integer> log_ids) {
        final String sql = "delete from actionlogs where id = ?;";
        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                Integer id = log_ids.get(i);

                ps.setInt(1, id);
            }

            @Override
            public int getBatchSize() {
                return log_ids.size();
            }
        });
    }
}
