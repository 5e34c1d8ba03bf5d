/*
 * Stores and reads the state of device jobs in a SQL database through one Spring JdbcTemplate. The
 * tables come in groups: ucontract, utask and their result tables; pcontract, ptask and their
 * result tables; device inventory (rmcdevice, pqd, devicesecret); uploaded file content; and
 * settings tables. Write methods first create a contract row and its result row, then one task row
 * and one result row per device, keyed by generated uuids. Later calls overwrite statuses,
 * reasoning codes and counters, and the query methods turn those values into response objects.
 * Account and password values are encrypted with AESEnc under an IV stored beside the ciphertext,
 * and decrypted again on read.
 */
package com.selletra.mcu.core.persist;

import com.selletra.mcu.core.NetworkDevice;
import com.selletra.mcu.core.enc.AESEnc;
import com.selletra.mcu.core.http.req.UpdateRequestTask;
import com.selletra.mcu.core.http.resp.DeviceFWVersionResp;
import com.selletra.mcu.core.http.resp.PdncConfigLeanResp;
import com.selletra.mcu.core.http.resp.PdncConfigLeanResult;
import com.selletra.mcu.core.http.resp.PdncConfigVerboseResp;
import com.selletra.mcu.core.http.resp.PdncConfigVerboseResult;
import com.selletra.mcu.core.http.resp.PdncQueryResult;
import com.selletra.mcu.core.http.resp.QueryContract;
import com.selletra.mcu.core.http.resp.QueryContractData;
import com.selletra.mcu.core.http.resp.TaskBelongingToContract;
import com.selletra.mcu.core.http.resp.TaskResult;
import com.selletra.mcu.core.http.resp.UpdateLeanResult;
import com.selletra.mcu.core.http.resp.UpdateLeanStatusResp;
import com.selletra.mcu.core.http.resp.UpdateVerboseStatusResp;
import com.selletra.mcu.core.http.resp.VerboseResult;
import com.selletra.mcu.core.task.UploadTaskDetail;
import com.selletra.mcu.utility.StringUtils;
import com.selletra.mcu.utility.TimeTools;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.ComponentScan;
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

@Service("mcuDBHelper")
@Import(value = AESEnc.class)
@ComponentScan(value = {"com.selletra.mcu.core.persist"})
@EnableTransactionManagement
public class MCUDBHelper {

    private final Logger logger = LoggerFactory.getLogger(MCUDBHelper.class);

    // Shared by every method below. The qualifier selects the template bean named
    // jdbcPrimaryTemplate, so every statement in this class goes to that one data source.
    @Autowired
    @Qualifier("jdbcPrimaryTemplate")
    public JdbcTemplate jdbcTemplate;

    // Spring's field injection runs after construction and overwrites the instance made by the
    // initializer. So the injected AESEnc, brought in through @Import, is the one that encrypts in
    // keep_ucontract and decrypts in the query methods. Ciphertext stored here can be read back
    // only by an AESEnc holding the same key.
    @Autowired
    private AESEnc aesEnc = new AESEnc();

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void keep_ucontract(String uuid_str, String action, String files_str, String account, String password,
                               String ucontract_timestamp, String transfer_protocol)
            throws InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException, DataAccessException {

        // One fresh IV per call is shared by account and password and stored in the row's iv
        // column. query_ucontract_join_utask reads that column (position 9) to decrypt both
        // values, so the IV and the two ciphertexts must stay in the same row.
        byte[] iv = aesEnc.genNewIV();
        byte[] enc_account = aesEnc.enc(iv, account);
        byte[] enc_password = aesEnc.enc(iv, password);
        // The creator gets the ciphertexts and the IV, never the plain strings. Any encryption
        // exception is thrown before the update runs, so a failed encryption writes no row.
        InsertUContractStatementCreator statement_creator = new InsertUContractStatementCreator();
        statement_creator.setValues(uuid_str, action,
                files_str,
                enc_account,
                enc_password,
                iv,
                ucontract_timestamp,
                transfer_protocol);
        jdbcTemplate.update(statement_creator);

    }

    // The pcontractresult row starts with zero counts and an empty modifiedtime. While numofdevice
    // is 0, query_ptask_lean reports "processing", until change_pcontractresult writes real
    // numbers. query_all_contract turns the empty modifiedtime into "0" before formatting it.
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void keep_pcontract_and_result(String uuid_str, String action,
                                          String pcts) throws
            InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException, DataAccessException {

        String sql2 = "insert into pcontract (pcid, paction, pcts) values(?, ?, ?);";
        InsertPContractStatementCreator insert_pcontract_statement_creator = new InsertPContractStatementCreator(sql2);
        insert_pcontract_statement_creator.setValues(uuid_str, action, pcts);

        String sql = "insert into pcontractresult (numofdevice, numsuccess, numfailed, modifiedtime, contract) values(?, ?, ?, ?, ?);";
        InsertPContractresultStatementCreator insert_pcontractresult_statement_creator = new InsertPContractresultStatementCreator(sql);
        insert_pcontractresult_statement_creator.setValues(0, 0, 0, "", uuid_str);

        // Both creators are built before either runs. The pcontract row is inserted first, then
        // the result row that points back to it through its contract column.
        jdbcTemplate.update(insert_pcontract_statement_creator);
        jdbcTemplate.update(insert_pcontractresult_statement_creator);

    }

    // Creates the ucontractresult row for a contract. keep_ucontractresult_numbers and
    // cancel_ucontract_result later update that row by its contract column, so this insert must
    // come first or their updates match nothing.
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void keep_ucontract_result(String contract_uuid,
                                      int numofupgradedevice,
                                      int numsuccess,
                                      int numfailed

    ) throws DataAccessException {
        String sql = "insert into ucontractresult (contract, numofupgradedevice, numsuccess, numfailed) values(?, ?, ?, ?);";
        InsertUContractResultStatementCreator statement_creator = new InsertUContractResultStatementCreator(sql);
        statement_creator.setValues(
                contract_uuid,
                numofupgradedevice,
                numsuccess,
                numfailed);
        jdbcTemplate.update(statement_creator);
    }

    // Rewrites the counters and modifiedtime of an existing ucontractresult row; no matching
    // contract means no change and no error. query_contract_result derives the processing count
    // from these three numbers. For example, total 10 with 6 successes and 3 failures leaves 1
    // processing and the status "processing".
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void keep_ucontractresult_numbers(String contract_uuid,
                                             int total,
                                             int f_count,
                                             int s_count,
                                             String ts_now
    ) throws DataAccessException {

        String sql = "update ucontractresult set numofupgradedevice = ?, numsuccess = ?, numfailed = ?, modifiedtime = ? where contract = ?;";

        UpdateUContractResultNumbersStatementCreator creator =
                new UpdateUContractResultNumbersStatementCreator(sql);
        // The creator receives the counts in the order total, success, failed. That is not the
        // parameter order of this method (total, f_count, s_count), so pass arguments by meaning,
        // not by position.
        creator.setValues(contract_uuid, total, s_count, f_count, ts_now);
        jdbcTemplate.update(creator);
    }

    /**
     * When keep the utask, generate a new uuid for this utask. Then record the mapping
     * between ip_mac -> utid
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public Map<String, String> keep_utask_utaskresult(String contract_uuid, UpdateRequestTask[] tasks) throws DataAccessException {
        // Keys are the task's ip, an underscore, then its mac; each value is a newly generated
        // uuid that serves as the task id. A second task with the same ip and mac replaces the
        // earlier uuid, so the map can hold fewer entries than there are tasks. An empty array
        // gives an empty map.
        Map<String, String> utask_identity_mapping = new HashMap<>();
        for (int i = 0; i < tasks.length; i++) {
            utask_identity_mapping.put(new StringBuilder().append(tasks[i].ip).append("_").append(tasks[i].mac).toString(),
                    StringUtils.gen_uuid());
        }

        // Both setters receive the same map, so each utask row and its utaskresult row carry the
        // same id. The utask batch runs before the result batch.
        InsertUTaskStatementSetter insert_utask_statement_setter = new InsertUTaskStatementSetter();
        insert_utask_statement_setter.prepared_data(tasks, utask_identity_mapping, contract_uuid);
        jdbcTemplate.batchUpdate(insert_utask_statement_setter.sql, insert_utask_statement_setter);

        InsertUTaskResultStatementSetter insert_utask_result_statement_setter = new InsertUTaskResultStatementSetter();
        // Every new result row starts with reasoning code "201". query_201_reasoningcode and
        // query_utask_verbose count that code as still processing, until
        // change_an_failed_task_result or batch_cancele_utaskresult overwrite it.
        insert_utask_result_statement_setter.prepared_data(tasks, utask_identity_mapping, "201");
        jdbcTemplate.batchUpdate(insert_utask_result_statement_setter.sql, insert_utask_result_statement_setter);

        // Returned so callers can look up a task id from a device's ip and mac, using the same
        // underscore-joined key built above.
        return utask_identity_mapping;
    }

    /**
     * Insert one request of configuration task and its result into the database.
     * One is in "ptask" table and the other one is in "ptaskresult" table.
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void keep_ptask_and_presult(String contract_uuid, List<PdncTask> ptasks) throws DataAccessException {
        // The ptask batch and the ptaskresult batch index the same list. Row i of each table
        // therefore shares pt.taskuuid as its id. An empty list yields empty batches and writes
        // nothing.
        String insert_str
                = "insert into ptask (ip, mac, contract, ptid) values(?, ?, ?, ?);";
        jdbcTemplate.batchUpdate(insert_str, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                PdncTask pt = ptasks.get(i);
                ps.setString(1, pt.ip);
                ps.setString(2, pt.mac);
                ps.setString(3, contract_uuid);
                ps.setString(4, pt.taskuuid);
            }

            @Override
            public int getBatchSize() {
                return ptasks.size();
            }
        });

        // Only the task id is set here, so reasoningcode and ts stay null until change_ptaskresult
        // or change_ptask_and_presult_batch fills them. query_ptask_verbose reads that null as ""
        // and counts the task as processing.
        String insert_taskresult_str = "insert into ptaskresult (task) values(?);";
        jdbcTemplate.batchUpdate(insert_taskresult_str, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                PdncTask pt = ptasks.get(i);
                ps.setString(1, pt.taskuuid);
            }

            @Override
            public int getBatchSize() {
                return ptasks.size();
            }
        });
    }


    /* setting for ptask and pcontract */

    /**
     * Set the status of each ptask, and the reasoning code and the current time of its result.
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void change_ptask_and_presult_batch(List<PdncTask> ptasks, String status, String c) throws DataAccessException {
        // Every task in the list gets the same status in the first batch, and the same reasoning
        // code c in the second. Tasks are matched by taskuuid, and an id with no row is skipped
        // silently.
        String update_ptask_str
                = "update ptask set status = ? where ptid = ?;";

        jdbcTemplate.batchUpdate(update_ptask_str, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                PdncTask task = ptasks.get(i);
                ps.setString(1, status);
                ps.setString(2, task.taskuuid);
            }

            @Override
            public int getBatchSize() {
                return ptasks.size();
            }
        });

        String update_ptaskresult_str
                = "update ptaskresult set reasoningcode = ?, ts = ? where task = ?;";

        jdbcTemplate.batchUpdate(update_ptaskresult_str, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                PdncTask task = ptasks.get(i);
                ps.setString(1, c);
                // The timestamp is taken as each row's values are bound, not once per batch. Rows
                // in one call can therefore differ by a second if the clock ticks during binding.
                ps.setString(2, TimeTools.get_time_now_str_in_sec());
                ps.setString(3, task.taskuuid);
            }

            @Override
            public int getBatchSize() {
                return ptasks.size();
            }
        });
    }

    /**
     * Save the content of one file of a contract
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void keep_file(String contract_uuid, String file_content_uuid, final OutputStream os, String url, String sha1_sum) throws DataAccessException {

        // "insert or replace" turns a clash on a unique key into a replacement of the old row
        // instead of an error. Saving the same file id again overwrites its content, url and
        // checksum.
        final String insert_template = "insert or replace into filecontent (fcid, contract, content, url, sha1sum) values(?, ?, ?, ?, ?);";

        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

                PreparedStatement statement = con.prepareStatement(insert_template.toString(), Statement.RETURN_GENERATED_KEYS);
                statement.setString(1, file_content_uuid);
                statement.setString(2, contract_uuid);
                // The caller must pass a ByteArrayOutputStream. Any other OutputStream throws
                // ClassCastException while the statement is built, before anything is written. The
                // stream's whole buffer is stored as the content blob.
                statement.setBytes(3, ((ByteArrayOutputStream) os).toByteArray());
                statement.setString(4, url);
                statement.setString(5, sha1_sum);
                return statement;
            }
        });
    }

    /**
     * Save the devices of one contract into "rmcdevice"
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void keep_rmc_records(String contract_uuid, List<NetworkDevice> devices) throws DataAccessException {

        // Same statement and setter as the second half of keep_query_device. The setter receives
        // the contract id and the device list and binds the twelve columns for each device.
        String sql = "insert or replace into rmcdevice (ip, mac, fwversion, netmask, gateway, uptime, usedhcp, name, location, contact, code, ndtype) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        InsertRMCDeviceStatementSetter s = new InsertRMCDeviceStatementSetter();
        s.set_values(contract_uuid, devices);
        jdbcTemplate.batchUpdate(sql, s);

    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void update_ptask_status(String task_uuid, String remoteAddress, String status,
                                    String s) throws DataAccessException {
        // Changes only ptask.status for the row whose ptid equals task_uuid. A task id with no row
        // updates nothing and raises no error.
        String update_template = "update ptask set status = ? where ptid = ?;";

        try {
            jdbcTemplate.update(new PreparedStatementCreator() {
                @Override
                public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

                    PreparedStatement ps = con.prepareStatement(update_template.toString(), Statement.RETURN_GENERATED_KEYS);
                    ps.setString(1, status);
                    ps.setString(2, task_uuid);
                    return ps;
                }
            });
        } catch (DataAccessException e) {
            // Rethrown unchanged, so callers see the same DataAccessException they would get
            // without the try block.
            throw e;
        }

    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void change_utask_status(String utid, String status) throws DataAccessException {

        // Sets utask.status for one task. Values written here are read back by name elsewhere:
        // "checkout" by check_any_utasks_running, "finished" by query_success_tasks, "failed" and
        // "canceled" by query_failed_tasks, and "canceled" by check_utask_canceled.
        String insert_str = "update utask set status = ? where utid = ?;";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

                PreparedStatement ps = con.prepareStatement(insert_str.toString(), Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, status);
                ps.setString(2, utid);
                return ps;
            }
        });

    }

    /**
     * Set the canceled flag of a ucontract's result
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void cancel_ucontract_result(String uid, Boolean iscanceled) throws DataAccessException {
        // Stored with setBoolean on the contract's result row. query_all_contract reads the column
        // back as an int and treats any non-zero value as canceled.
        String sql = "update ucontractresult set iscanceled = ? where contract = ?;";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

                PreparedStatement ps = con.prepareStatement(sql);
                ps.setBoolean(1, iscanceled);
                ps.setString(2, uid);
                return ps;
            }
        });
    }

    /**
     * Set the status of a batch of utasks in one go
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void batch_cancel_utask(final List<Map<String, String>> utids, String status) throws DataAccessException {
        // Expects maps shaped like those from query_all_not_run_utask and reads only their "utid"
        // key. A map without that key binds null, and "utid = null" matches no row in SQL, so that
        // entry changes nothing.
        String sql = "update utask set status = ? where utid = ?;";

        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                Map<String, String> utid = utids.get(i);
                ps.setString(1, status);
                ps.setString(2, utid.get("utid"));
            }

            @Override
            public int getBatchSize() {
                return utids.size();
            }
        });
    }

    /**
     * Set the reasoning code and timestamp of one utask result
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void change_an_failed_task_result(String utid, String reasoning, String ts) throws DataAccessException {

        // Overwrites the "201" code written by keep_utask_utaskresult. This ends the task's
        // processing state as seen by query_201_reasoningcode and query_utask_verbose.
        String insert_str = "update utaskresult set reasoningcode = ?, ts = ? where task = ?;";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

                PreparedStatement ps = con.prepareStatement(insert_str.toString(), Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, reasoning);
                ps.setString(2, ts);
                ps.setString(3, utid);
                return ps;
            }
        });

    }

    /**
     * Set the reasoning code and timestamp of a batch of utask results in one go
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void batch_cancele_utaskresult(final List<Map<String, String>> utids, String reasoning, String ts) throws DataAccessException {
        // Works on the same list of maps as batch_cancel_utask. Every listed result gets the same
        // reasoning code and timestamp, matched through the map's "utid" entry.
        String sql = "update utaskresult set reasoningcode = ?, ts = ? where task = ?;";

        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                Map<String, String> utid = utids.get(i);
                ps.setString(1, reasoning);
                ps.setString(2, ts);
                ps.setString(3, utid.get("utid"));
            }

            @Override
            public int getBatchSize() {
                return utids.size();
            }
        });
    }

    /**
     * Set the status of a pcontract
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void change_pcontract_status(String contract_uuid, String status) throws DataAccessException {

        // The status stored here is what query_pcontract_status returns and what
        // query_any_pcontract_checkouted counts when it equals "checkout".
        String insert_template = "update pcontract set status = ? where pcid = ?;";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

                PreparedStatement ps = con.prepareStatement(insert_template.toString(), Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, status);
                ps.setString(2, contract_uuid);
                return ps;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void change_ptask(String task_uuid, String status) throws DataAccessException {
        // NO_GENERATED_KEYS because an update produces no key to return. An unknown ptid leaves
        // the table unchanged.
        final String sql = "update ptask set status = ? where ptid = ?;";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

                PreparedStatement ps = con.prepareStatement(sql, Statement.NO_GENERATED_KEYS);
                ps.setString(1, status);
                ps.setString(2, task_uuid);

                return ps;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void change_ptaskresult(String task_uuid, String reasoningcode, String ts) throws DataAccessException {
        // Fills the reasoning code and timestamp left null by keep_ptask_and_presult. Once the
        // code is non-empty, query_ptask_verbose stops counting that task as processing.
        final String sql = "update ptaskresult set reasoningcode = ?, ts = ? where task = ?;";

        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

                PreparedStatement ps = con.prepareStatement(sql, Statement.NO_GENERATED_KEYS);
                ps.setString(1, reasoningcode);
                ps.setString(2, ts);
                ps.setString(3, task_uuid);

                return ps;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void change_pcontractresult(String contract_uuid, Integer total, Integer failed,
                                       String ts) throws DataAccessException {

        // numsuccess is not passed in but derived as total minus failed; for example, total 10 and
        // failed 3 store 10, 7 and 3. Both Integer arguments are unboxed, so a null throws
        // NullPointerException when the statement is built.
        final String sql = "update pcontractresult set numofdevice = ?, numsuccess = ?, numfailed = ?, modifiedtime = ? where contract = ?;";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement ps = con.prepareStatement(sql, Statement.NO_GENERATED_KEYS);
                ps.setInt(1, total);
                ps.setInt(2, total - failed);
                ps.setInt(3, failed);
                ps.setString(4, ts);
                ps.setString(5, contract_uuid);
                return ps;
            }
        });
    }

    /* ************************ QUERY *************************** */

    /**
     * List all of tasks related to this contract
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<UploadTaskDetail> query_ucontract_join_utask(String contract_uuid) throws DataAccessException {

        // group by ip leaves one row per ip within the contract, with the other columns taken from
        // one of that ip's rows. Columns are read below by position, not by name, so reordering
        // this select list means changing every getter index.
        String q_str =
                "select distinct ucid, utid, ip, mac, uaction, files, acc, passwd, iv, transferprotocol from ucontract join utask on ucontract.ucid = utask.contract where ucid = ? group by ip;";
        List<UploadTaskDetail> tasks
                = jdbcTemplate.query(q_str, new ResultSetExtractor<List<UploadTaskDetail>>() {
            @Override
            public List<UploadTaskDetail> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<UploadTaskDetail> tasks = new ArrayList<>();
                while (rs.next()) {
                    UploadTaskDetail detail = new UploadTaskDetail();
                    // The IV stored by keep_ucontract in the same row. Both the account and the
                    // password are decrypted with it.
                    byte[] iv = rs.getBytes(9);
                    try {
                        detail.account = new String(aesEnc.dec(iv, rs.getBytes(7)));
                        detail.password = new String(aesEnc.dec(iv, rs.getBytes(8)));
                    } catch (InvalidKeyException | NoSuchAlgorithmException
                            | NoSuchPaddingException | InvalidAlgorithmParameterException
                            | IllegalBlockSizeException | BadPaddingException
                            | UnsupportedEncodingException e) {
                        // A row that fails to decrypt is still returned, with empty account and
                        // password, rather than failing the whole query.
                        detail.account = "";
                        detail.password = "";
                    }
                    // The files column holds comma-separated file content ids. They are split into
                    // a list here, so the column must not be null.
                    detail.files = split_filecontent_uuid(rs.getString(6));
                    detail.ip = rs.getString(3);
                    detail.mac = rs.getString(4);
                    detail.action = rs.getString(5);
                    detail.ucid = rs.getString(1);
                    detail.utid = rs.getString(2);
                    detail.transferprotocol = rs.getString(10);
                    tasks.add(detail);
                }
                return tasks;
            }
        }, contract_uuid);
        return tasks;
    }

    /**
     * Fetch all of the tasks that belong to a specific contract and have no status yet,
     * the ones that can be canceled
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<Map<String, String>> query_all_not_run_utask(final String uid) throws DataAccessException {

        // A null status marks tasks that neither change_utask_status nor batch_cancel_utask has
        // touched yet. Only those rows are returned.
        String sql = "select utid, ip, mac, uaction from utask join ucontract on utask.contract = ucontract.ucid where ucontract.ucid = ? and status is null";
        List<Map<String, String>> utids = jdbcTemplate.query(sql.toString(), new ResultSetExtractor<List<Map<String, String>>>() {
            @Override
            public List<Map<String, String>> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<Map<String, String>> utids = new ArrayList<>();

                while (rs.next()) {
                    // Keys are the column names. batch_cancel_utask and batch_cancele_utaskresult
                    // read the "utid" entry of these same maps, so the key names must stay in
                    // step.
                    Map<String, String> map = new HashMap<>();
                    map.put("uaction", rs.getString(4));
                    map.put("mac", rs.getString(3));
                    map.put("ip", rs.getString(2));
                    map.put("utid", rs.getString(1));
                    utids.add(map);
                }
                return utids;
            }
        }, uid);
        return utids;
    }

    /**
     * Return true if any task of this contract still has the reasoning code "201",
     * false otherwise
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public Boolean query_201_reasoningcode(String contract_uuid) throws DataAccessException {
        // Scans every utaskresult row of the contract and counts those whose code is "201". A
        // count above zero gives true, and a contract with no task rows gives false.
        String q_str =
                "select reasoningcode from ucontract join utask on ucontract.ucid = utask.contract join utaskresult on utask.utid = utaskresult.task where ucid = ?;";
        return jdbcTemplate.query(q_str, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                int c = 0;
                while (rs.next()) {
                    String rc = rs.getString(1);
                    if (rc.equals("201")) {
                        c += 1;
                    }
                }
                if (c > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }, contract_uuid);
    }

    /**
     * This returns a mapping from the url of each file of the contract to its content
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public synchronized Map<String, byte[]> query_filecontent(String ucid)
            throws DataAccessException {
        // Each url maps to its stored bytes, and a second row with the same url replaces the first
        // in the map. The method is synchronized on the bean, so concurrent callers run it one at
        // a time.
        String q_str = "select url, content from filecontent where contract = ?;";
        return jdbcTemplate.query(q_str, new ResultSetExtractor<Map<String, byte[]>>() {
            @Override
            public Map<String, byte[]> extractData(ResultSet rs) throws SQLException, DataAccessException {
                Map<String, byte[]> filename_bytearray_mapping = new HashMap<>();
                while (rs.next()) {
                    String url = rs.getString(1);
                    byte[] file_bytearray = rs.getBytes(2);
                    filename_bytearray_mapping.put(url, file_bytearray);
                }
                return filename_bytearray_mapping;
            }
        }, ucid);
    }

    /**
     * @param contract_uuid : query utask result after sent this contract
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public Integer query_failed_tasks(String contract_uuid) throws DataAccessException {

        // Reads only tasks that already have a status. Both "failed" and "canceled" count as
        // failures; for example, statuses finished, failed, canceled and checkout give 2.
        String q_str =
                "select status from ucontract join utask on ucontract.ucid = utask.contract where ucid = ? and status is not null;";
        Integer count = jdbcTemplate.query(q_str, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                int count = 0;
                while (rs.next()) {
                    if (rs.getString(1).equals("failed")
                            || rs.getString(1).equals("canceled")) {
                        count += 1;
                    }
                }
                return count;
            }
        }, contract_uuid);
        return count;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public int query_success_tasks(String contract_uuid) throws DataAccessException {

        // Reads the same rows as query_failed_tasks but counts only "finished", so that example
        // gives 1. Tasks still at "checkout" appear in neither count.
        String q_str =
                "select status from ucontract join utask on ucontract.ucid = utask.contract where ucid = ? and status is not null;";
        int count = jdbcTemplate.query(q_str, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                int count = 0;
                while (rs.next()) {
                    if (rs.getString(1).equals("finished")) {
                        count += 1;
                    }
                }
                return count;
            }
        }, contract_uuid);

        return count;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public synchronized UpdateLeanStatusResp query_contract_result(String contract_uuid) throws DataAccessException {

        // One result row per contract is expected. The method is synchronized like
        // query_filecontent, so concurrent status reads are serialised on this bean.
        String q_str =
                "select numofupgradedevice, numsuccess, numfailed, modifiedtime from ucontractresult where ucontractresult.contract = ?;";
        UpdateLeanStatusResp resp = jdbcTemplate.query(q_str, new ResultSetExtractor<UpdateLeanStatusResp>() {
            @Override
            public UpdateLeanStatusResp extractData(ResultSet rs) throws SQLException,
                    DataAccessException {

                UpdateLeanStatusResp resp = new UpdateLeanStatusResp();
                while (rs.next()) {
                    UpdateLeanResult result = new UpdateLeanResult();
                    result.success = rs.getInt(2);
                    result.failed = rs.getInt(3);
                    // processing is the total minus successes minus failures. For example, 10, 6
                    // and 3 give 1 and the status "processing", while 10, 7 and 3 give 0 and
                    // "finished". If no row matches, resp comes back with its status and result
                    // never set.
                    result.processing = (rs.getInt(1) - result.success - result.failed);
                    result.modifiedtime = rs.getString(4);
                    resp.result = result;
                    if (result.processing > 0) {
                        resp.status = "processing";
                    } else {
                        resp.status = "finished";
                    }
                }
                return resp;
            }
        }, contract_uuid);

        return resp;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public UpdateVerboseStatusResp query_utask_verbose(String contract_uuid) throws DataAccessException {

        // Inner joins, so only tasks that have a utaskresult row appear, one result per task row
        // of the contract.
        String q_str = "select uaction, ip, mac, ts, reasoningcode from ucontract join utask on ucontract.ucid = utask.contract join utaskresult on utask.utid = utaskresult.task where ucontract.ucid = ?;";

        UpdateVerboseStatusResp resp = jdbcTemplate.query(q_str, new ResultSetExtractor<UpdateVerboseStatusResp>() {
            @Override
            public UpdateVerboseStatusResp extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                UpdateVerboseStatusResp resp = new UpdateVerboseStatusResp();
                List<VerboseResult> results = new ArrayList<>();
                int processing = 0;
                while (rs.next()) {
                    VerboseResult result = new VerboseResult();
                    result.action = rs.getString(1);
                    String readoning_code = rs.getString(5);
                    if (readoning_code == null) {
                        readoning_code = "";
                    }
                    result.code = readoning_code;
                    // Only the "201" code seeded by keep_utask_utaskresult counts as processing. A
                    // null code is turned into "" and counts as done, as does any other code.
                    if (result.code.equals("201")) {
                        processing += 1;
                    }
                    result.ip = rs.getString(2);
                    result.mac = rs.getString(3);
                    String timestamp = rs.getString(4);
                    if (timestamp == null) {
                        timestamp = "";
                    }
                    result.ts = timestamp;
                    results.add(result);
                }
                resp.results = results;

                // Three outcomes: any "201" gives "processing"; otherwise at least one row gives
                // "finished"; and a contract with no task rows gives a null status.
                if (processing > 0)
                    resp.status = "processing";
                else {
                    if (results.size() > 0) {
                        resp.status = "finished";
                    } else {
                        resp.status = null;
                    }
                }
                return resp;
            }
        }, contract_uuid);
        return resp;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<UploadTaskDetail> query_ptask_belongs_to_pcontract(String contract_uuid) throws DataAccessException {

        // Collects the ptask ids of a pcontract and puts each one in the utid field of
        // UploadTaskDetail. No other field of the detail is filled.
        String q_str = "select ptid from pcontract join ptask on pcontract.pcid = ptask.contract where pcontract.pcid = ?;";

        List<UploadTaskDetail> task_details = jdbcTemplate.query(q_str, new ResultSetExtractor<List<UploadTaskDetail>>() {
            @Override
            public List<UploadTaskDetail> extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                List<UploadTaskDetail> task_details = new ArrayList<>();
                while (rs.next()) {
                    UploadTaskDetail detail = new UploadTaskDetail();
                    detail.utid = rs.getString(1);
                    task_details.add(detail);
                }
                return task_details;
            }
        }, contract_uuid);
        return task_details;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public PdncConfigVerboseResp query_ptask_verbose(String contract_uuid) throws DataAccessException {

        String q_str = "select paction, ip, ts, reasoningcode from pcontract join ptask on pcontract.pcid = ptask.contract join ptaskresult on ptask.ptid = ptaskresult.task where pcontract.pcid = ?;";

        PdncConfigVerboseResp resp = jdbcTemplate.query(q_str, new ResultSetExtractor<PdncConfigVerboseResp>() {
            @Override
            public PdncConfigVerboseResp extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                PdncConfigVerboseResp resp = new PdncConfigVerboseResp();
                List<PdncConfigVerboseResult> results = new ArrayList<>();
                int processing = 0;
                while (rs.next()) {
                    PdncConfigVerboseResult result = new PdncConfigVerboseResult();
                    result.action = rs.getString(1);
                    String reasoning_code = rs.getString(4);
                    if (reasoning_code == null) {
                        reasoning_code = "";
                    }
                    result.code = reasoning_code;
                    // For ptasks, the pending marker is an empty code, that is, the null
                    // reasoningcode left by keep_ptask_and_presult, whereas utasks use "201". With
                    // no rows the status is "finished", whereas query_utask_verbose gives null.
                    if (result.code.equals("")) {
                        processing += 1;
                    }
                    result.ip = rs.getString(2);
                    String timestamp = rs.getString(3);
                    if (timestamp == null) {
                        timestamp = "";
                    }
                    result.ts = timestamp;
                    results.add(result);
                }
                resp.results = results;

                if (processing > 0)
                    resp.status = "processing";
                else {
                    resp.status = "finished";
                }
                return resp;
            }
        }, contract_uuid);
        return resp;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public PdncConfigLeanResp query_ptask_lean(String contract_uuid) throws DataAccessException {

        String q_str = "select numofdevice, numsuccess, numfailed, modifiedtime from pcontractresult where contract = ?;";

        PdncConfigLeanResp resp = jdbcTemplate.query(q_str, new ResultSetExtractor<PdncConfigLeanResp>() {
            @Override
            public PdncConfigLeanResp extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                PdncConfigLeanResp resp = new PdncConfigLeanResp();
                List<PdncConfigLeanResult> results = new ArrayList<>();
                boolean is_processing = false;

                while (rs.next()) {
                    PdncConfigLeanResult result = new PdncConfigLeanResult();
                    result.success = rs.getInt(2);
                    result.failed = rs.getInt(3);
                    // For example, numofdevice 4, numsuccess 1 and numfailed 1 leave 2 processing,
                    // which sets is_processing.
                    result.processing
                            = rs.getInt(1) - rs.getInt(2) - rs.getInt(3);
                    if (result.processing > 0) {
                        is_processing = true;
                    }

                    // The row seeded by keep_pcontract_and_result holds 0, 0 and 0, so processing
                    // is 0 and only this check keeps such a contract reported as "processing".
                    if (rs.getInt(1) == 0) {
                        // a pcontract whose total number is still 0 is treated as processing
                        is_processing = true;
                    }

                    result.modifiedtime = rs.getString(4);
                    results.add(result);
                }
                // If no row matches, is_processing stays false, so an unknown contract reports
                // "finished" with an empty result list.
                if (is_processing)
                    resp.status = "processing";
                else
                    resp.status = "finished";
                resp.results = results;
                return resp;
            }
        }, contract_uuid);
        return resp;
    }

    /**
     * Return true if any utask of any ucontract has the status "checkout".
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public Boolean check_any_utasks_running() throws DataAccessException {

        // Covers every utask joined to a contract, across all contracts, not just one contract.
        String q_str =
                "select status, ucts from ucontract join utask on ucontract.ucid = utask.contract;";

        // Starts as true, but a successful query replaces it with the extractor's answer and a
        // failure rethrows. So the starting value is never returned.
        Boolean is_any_task_running = true;
        try {
            is_any_task_running = jdbcTemplate.query(q_str, new ResultSetExtractor<Boolean>() {
                @Override
                public Boolean extractData(ResultSet rs) throws SQLException,
                        DataAccessException {
                    int checkout_num = 0;
                    while (rs.next()) {
                        String status = rs.getString(1);
                        // Null statuses, from tasks not yet started, are skipped. A single
                        // "checkout" anywhere makes the result true.
                        if (status != null && status.equals("checkout")) {
                            checkout_num += 1;
                        }
                    }
                    if (checkout_num > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } catch (DataAccessException e) {
            throw e;
        }

        return is_any_task_running;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public boolean check_utask_canceled(final String utid) throws DataAccessException {
        // A row exists only when the task's status is exactly "canceled". The first rs.next()
        // decides the answer, so one matching row is enough.
        final String q_str
                = "select id from utask where utid = ? and status = 'canceled';";
        boolean is_canceled = jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(q_str.toString(), Statement.RETURN_GENERATED_KEYS);
                statement.setString(1, utid);
                return statement;
            }
        }, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                int count = 0;
                if (rs.next()) {
                    count += 1;
                }
                if (count > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        return is_canceled;
    }

    /**
     * Split the comma separated file content uuids to a list.
     */
    private List<String> split_filecontent_uuid(String filecontentuuidstring) {
        // "a,b,c" becomes [a, b, c], and a string without commas becomes a one-element list.
        // String.split drops trailing empty pieces, so "a,b," gives [a, b]. The input must not be
        // null. A new ArrayList is returned, so callers may change it.
        String[] filecontentuuids = filecontentuuidstring.split("\\,");
        return new ArrayList<String>(Arrays.asList(filecontentuuids));
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void keep_query_device(String contract_uuid, List<NetworkDevice> devices) throws DataAccessException {
        // Writes each device twice. First comes a pqd row tagged with the contract and the code
        // "101". Then comes the rmcdevice inventory row, through the same setter and column list
        // as keep_rmc_records.
        logger.debug(String.format("nds size is %d", devices.size()));
        String insert_str = "insert or replace into pqd (ip, mac, fwversion, netmask, gateway, uptime, usedhcp, name, location, contact, code, contract, v3uptime, v3boots, modifiedtime) "
                + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        jdbcTemplate.batchUpdate(insert_str, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                NetworkDevice device = devices.get(i);
                ps.setString(1, device.ip);
                ps.setString(2, device.mac);
                ps.setString(3, device.fw);
                ps.setString(4, device.netmask);
                ps.setString(5, device.gateway);
                ps.setLong(6, device.uptime);
                ps.setBoolean(7, device.usedhcp);
                ps.setString(8, device.name);
                ps.setString(9, device.location);
                ps.setString(10, device.contact);
                ps.setString(11, "101");
                ps.setString(12, contract_uuid);
                ps.setString(13, device.v3uptime);
                ps.setString(14, device.v3boots);
                // modifiedtime comes from the device object.
                // query_pqd_with_ip_mac_for_the_lastest_time_rec sorts on it and subtracts it from
                // the current time, so it must be a numeric string in the units TimeTools uses.
                ps.setString(15, device.modifiedtime);
            }

            @Override
            public int getBatchSize() {
                return devices.size();
            }
        });

        String sql = "insert or replace into rmcdevice (ip, mac, fwversion, netmask, gateway, uptime, usedhcp, name, location, contact, code, ndtype) " +
                "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        InsertRMCDeviceStatementSetter setter = new InsertRMCDeviceStatementSetter();
        setter.set_values(contract_uuid, devices);
        jdbcTemplate.batchUpdate(sql, setter);

    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<PdncQueryResult> query_pqd(final String uid) throws DataAccessException {

        // Binding of the contract id and the mapping of the fourteen columns are handled by
        // QueryPQDWithContractStatementCreator and QueryPQDResultSetExtractor.
        String sql = "select ip, mac, netmask, gateway, location, name, contact, usedhcp, code, uptime, fwversion, v3uptime, v3boots, modifiedtime from pqd where contract = ?;";
        QueryPQDWithContractStatementCreator statement_creator = new QueryPQDWithContractStatementCreator(sql);
        statement_creator.setValues(uid);
        QueryPQDResultSetExtractor result_extractor = new QueryPQDResultSetExtractor();
        // The empty list is replaced by the query result. On failure the message is logged at
        // debug level and the exception is rethrown, so callers never receive a partial list.
        List<PdncQueryResult> results = new ArrayList<>();

        // A data access failure is logged and passed on to the caller.
        try {
            results = jdbcTemplate.query(statement_creator, result_extractor);
        } catch (DataAccessException e) {
            logger.debug(String.format("mcu db helper error : %s", e.getMessage()));
            throw e;
        }

        return results;
    }

    /**
     * Estimate the device's uptime now from its latest query record and the time passed since then.
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public String[] query_pqd_with_ip_mac_for_the_lastest_time_rec(String ip, String mac) throws DataAccessException {

        // A row qualifies if either its ip or its mac matches. Of those, the one with the newest
        // modifiedtime is used, and limit 1 keeps at most one.
        final String q_str = "select uptime, v3uptime, v3boots, modifiedtime from pqd where ip = ? or mac = ? order by modifiedtime desc limit 1;";
        String[] results = jdbcTemplate.query(q_str, new ResultSetExtractor<String[]>() {
            @Override
            public String[] extractData(ResultSet rs) throws SQLException, DataAccessException {

                // Positions are [estimated uptime, v3boots, modifiedtime, elapsed]. With no
                // matching row, the four empty strings are returned.
                String[] results = new String[]{"", "", "", ""};
                if (rs.next()) {
                    String v3uptime = rs.getString(2);
                    String v3boot = rs.getString(3);
                    String modifiedtime = rs.getString(4);
                    logger.debug(String.format("lastest modified time is %s", modifiedtime));
                    String mt = TimeTools.get_time_now_str_in_sec();
                    logger.debug(String.format("now is %s", mt));
                    // Both timestamps are parsed as longs and their difference is cast to int. A
                    // null or non-numeric modifiedtime throws NumberFormatException out of the
                    // query.
                    int dif = (int) (Long.parseLong(mt) - Long.parseLong(modifiedtime));
                    logger.debug(String.format("diff is %d", dif));
                    // v3uptime is divided by 100 with integer division, the elapsed value is
                    // added, and the sum is scaled back by 100. For example, "360050" with dif 30
                    // gives (3600 + 30) * 100 = 363000, and the remainder 50 is dropped.
                    Integer new_uptime = (Integer.parseInt(v3uptime) / 100 + dif) * 100;
                    results[0] = new_uptime.toString();
                    results[1] = v3boot;
                    results[2] = modifiedtime;
                    results[3] = new Integer(dif).toString();
                }
                return results;
            }
        }, ip, mac);
        return results;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<PdncQueryResult> query_searched_rmcdevice() throws DataAccessException {

        // The left outer join keeps devices that have no devicesecret row; their secret columns
        // come back null. Decrypting the account is left to
        // QuerySearchedRMCDeviceResultSetExtractor, which receives aesEnc through set_Values
        // before the query runs.
        String sql = "select r.ip, r.mac as rmac, netmask, gateway, location, name, contact, usedhcp, code, uptime, fwversion,  ds.iv, ds.acc, ds.passwd, canconn, ndtype from rmcdevice r left outer join devicesecret ds on r.mac = ds.mac";
        QuerySearchedRMCDeviceStatementCreator statement_creator = new QuerySearchedRMCDeviceStatementCreator(sql);
        QuerySearchedRMCDeviceResultSetExtractor extractor = new QuerySearchedRMCDeviceResultSetExtractor();
        extractor.set_Values(aesEnc);
        return jdbcTemplate.query(statement_creator, extractor);
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public String query_task_uuid_using_ip_and_contract_uuid(final String contract_uuid, final String ip) throws DataAccessException {

        // The highest id is the most recently inserted ptask for that ip within the contract.
        // limit 1 makes the result a single id or none.
        final String sql = "select ptid from ptask where ip = ? and contract = ? order by id desc limit 1;";
        QueryPTaskUsingIPContractUUIDStatementCreator creator = new QueryPTaskUsingIPContractUUIDStatementCreator(sql);
        creator.setValues(contract_uuid, ip);
        QueryPTaskUsingIPContractUUIDResultSetExtractor extractor = new QueryPTaskUsingIPContractUUIDResultSetExtractor();
        return jdbcTemplate.query(creator, extractor);
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public String query_pcontract_status(String uid) throws DataAccessException {

        final String q_str = "select status from pcontract where pcid = ?;";

        String r = jdbcTemplate.query(q_str, new ResultSetExtractor<String>() {
            @Override
            public String extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                // Returns "" when no pcontract matches. A matching row whose status is still null
                // yields null instead.
                String r = "";
                if (rs.next()) {
                    r = rs.getString(1);
                }
                return r;
            }
        }, uid);

        return r;
    }

    /**
     * Check whether any pcontract has the status "checkout"
     */
    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public Boolean query_any_pcontract_checkouted() throws DataAccessException {

        // count(*) always yields exactly one row, so the loop body runs once and returns. The
        // final return false is reached only if the driver yields no row at all.
        String sql = "select count(*) from pcontract where status = 'checkout';";

        Boolean is_any = jdbcTemplate.query(sql, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                while (rs.next()) {
                    int count = rs.getInt(1);
                    if (count > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        return is_any;
    }

    /* ****************************** update *************************************/

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void change_rmcdevice_connection_status(final Boolean brief, final String mac) throws DataAccessException {
        // An update changes only an existing devicesecret row. For a mac without one nothing is
        // stored, so change_rmcdevice_acc_paccwd_connection_status is the call that creates the
        // row.
        final String str = "update devicesecret set canconn = ? where mac = ?;";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(str.toString(),
                        Statement.RETURN_GENERATED_KEYS);
                statement.setBoolean(1, brief);
                statement.setString(2, mac);
                return statement;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void change_rmcdevice_acc_paccwd_connection_status(final Boolean brief, final String mac, final byte[] acc,
                                                              final byte[] passwd, final byte[] iv) throws DataAccessException {

        // Writes the whole secret row, including canconn, in one statement. acc and passwd must
        // already be encrypted under iv, because query_searched_rmcdevice_with_secret decrypts acc
        // with the stored iv.
        final String sql = "insert or replace into devicesecret (canconn, acc, passwd, iv, mac) values(?,?,?,?,?);";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
                statement.setBoolean(1, brief);
                statement.setBytes(2, acc);
                statement.setBytes(3, passwd);
                statement.setBytes(4, iv);
                statement.setString(5, mac);
                return statement;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void change_rmcdevice_acc_passwd(byte[] acc, byte[] passwd, byte[] iv, String ip, String mac) throws DataAccessException {
        // canconn is not in the column list. When this replaces an existing row, SQLite's "insert
        // or replace" deletes the old row first, so canconn takes its column default rather than
        // its earlier value.
        final String sql = "insert or replace into devicesecret (acc, passwd, iv, mac) values(?,?,?,?);";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql.toString(),
                        Statement.RETURN_GENERATED_KEYS);
                statement.setBytes(1, acc);
                statement.setBytes(2, passwd);
                statement.setBytes(3, iv);
                statement.setString(4, mac);
                return statement;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public Map<String, byte[]> query_rmcdevice_secret(final String mac) throws DataAccessException {

        // Returns the raw bytes under the keys "iv", "acc_enced" and "passwd_enced", and decrypts
        // nothing. An unknown mac gives an empty map.
        final String sql = "select iv, acc, passwd, canconn from devicesecret where mac = ?;";
        Map<String, byte[]> results_mapping = jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql.toString(),
                        Statement.NO_GENERATED_KEYS);
                statement.setString(1, mac);
                return statement;
            }
        }, new ResultSetExtractor<Map<String, byte[]>>() {
            @Override
            public Map<String, byte[]> extractData(ResultSet rs)
                    throws SQLException, DataAccessException {
                Map<String, byte[]> results_mapping = new HashMap<>();
                if (rs.next()) {
                    results_mapping.put("iv", rs.getBytes(1));
                    results_mapping.put("acc_enced", rs.getBytes(2));
                    results_mapping.put("passwd_enced", rs.getBytes(3));
                }
                return results_mapping;
            }
        });
        return results_mapping;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<PdncQueryResult> query_searched_rmcdevice_with_secret() throws DataAccessException {

        // Same select as query_searched_rmcdevice, but here the row mapping is written inline.
        final String sql = "select r.ip, r.mac as rmac, netmask, gateway, location, name, contact, usedhcp, code, uptime, fwversion, "
                + " ds.iv, ds.acc, ds.passwd, canconn, ndtype from rmcdevice r left outer join devicesecret ds on r.mac = ds.mac";

        List<PdncQueryResult> results = jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql.toString(),
                        Statement.NO_GENERATED_KEYS);
                return statement;
            }
        }, new ResultSetExtractor<List<PdncQueryResult>>() {
            @Override
            public List<PdncQueryResult> extractData(ResultSet rs)
                    throws SQLException, DataAccessException {
                List<PdncQueryResult> results = new ArrayList<>();
                while (rs.next()) {
                    PdncQueryResult result = new PdncQueryResult();
                    result.ip = rs.getString(1);
                    result.mac = rs.getString(2);
                    result.netmask = rs.getString(3);
                    result.gateway = rs.getString(4);
                    result.location = rs.getString(5);
                    result.name = rs.getString(6);
                    result.contact = rs.getString(7);
                    result.usedhcp = rs.getBoolean(8);
                    result.uptime = rs.getString(10);
                    result.fwversion = rs.getString(11);
                    // The IV is returned hex-encoded for the caller. It is still used in raw form
                    // below to decrypt the account.
                    byte[] iv = rs.getBytes(12);
                    if (iv == null) {
                        result.iv = "";
                    } else {
                        result.iv = StringUtils.byte2hex(iv);
                    }
                    byte[] acc = rs.getBytes(13);
                    if (acc == null) {
                        result.account = "";
                    } else {
                        try {
                            // Only the account is decrypted. A decryption failure is logged and
                            // gives "", leaving the row's other fields as read.
                            result.account = new String(aesEnc.dec(iv, acc));
                        } catch (InvalidKeyException
                                | NoSuchAlgorithmException
                                | NoSuchPaddingException
                                | InvalidAlgorithmParameterException
                                | IllegalBlockSizeException
                                | BadPaddingException
                                | UnsupportedEncodingException e) {
                            logger.debug(String.format("query acc failed in decode process : %s", e.getMessage()));
                            result.account = "";
                        }
                    }

                    byte[] passwd = rs.getBytes(14);
                    if (passwd == null) {
                        result.passwd = "";
                    } else {
                        // The password goes back as hex of the stored ciphertext; it is not
                        // decrypted here.
                        result.passwd = StringUtils.byte2hex(passwd);
                    }

                    result.canconn = rs.getBoolean(15);
                    // For SQL NULL, which the left join produces for devices without secrets, JDBC
                    // getBoolean and getInt return false and 0.
                    result.ndtype = rs.getInt(16);

                    results.add(result);
                }
                return results;
            }
        });
        return results;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void delete_device_with_mac(final String mac) throws DataAccessException {
        // Removes only the rmcdevice row. The device's devicesecret row stays until
        // delete_devicesecret_with_mac is called as well.
        final String sql_del_rmcdevice = "delete from rmcdevice where mac = ?";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql_del_rmcdevice);
                statement.setString(1, mac);
                return statement;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void delete_devicesecret_with_mac(final String mac) throws DataAccessException {
        // The counterpart of delete_device_with_mac for the secrets table. The two deletes are
        // separate statements, so they commit together only inside an outer transaction.
        final String sql_del_devicesecret = "delete from devicesecret where mac = ?";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql_del_devicesecret);
                statement.setString(1, mac);
                return statement;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public Integer fetch_timeout_setting() throws DataAccessException {
        // Reads no id filter, and the extractor takes column 1 once with no loop. So a single
        // value comes back even if the table holds more rows. update_timeout_setting writes the
        // row with id 1.
        String sql = "select searchdurenum from timeoutsettings";
        return jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql);
                return statement;
            }
        }, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                return rs.getInt(1);
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public String fetch_searchtype_setting() {
        // Reads only the row with id 1, the same row that update_searchtype_setting writes.
        String sql = "select type from searchtypesettings where id = 1;";
        return jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                return con.prepareStatement(sql);
            }
        }, new ResultSetExtractor<String>() {
            @Override
            public String extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                return rs.getString(1);
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public Map<String, String> fetch_range_setting() throws DataAccessException {
        // Returns a map keyed "searchtype", "start" and "end". Only one row's values are read,
        // with no id filter.
        String sql = "select type, start, end from searchrangesettings;";
        return jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                return con.prepareStatement(sql);
            }
        }, new ResultSetExtractor<Map<String, String>>() {
            @Override
            public Map<String, String> extractData(ResultSet rs)
                    throws SQLException, DataAccessException {
                Map<String, String> result_map = new HashMap<>();
                result_map.put("searchtype", rs.getString(1));
                result_map.put("start", rs.getString(2));
                result_map.put("end", rs.getString(3));
                return result_map;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<Map<String, String>> fetch_multiple_range_setting() throws DataAccessException {
        // One map per stored range, keyed "start", "end" and "uuid". These are the same keys that
        // update_multi_range_setting reads when writing ranges back.
        String sql = "select start, end, uuid from searchrangesettings;";
        return jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                return con.prepareStatement(sql);
            }
        }, new ResultSetExtractor<List<Map<String, String>>>() {
            @Override
            public List<Map<String, String>> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<Map<String, String>> results = new ArrayList<>();
                while (rs.next()) {
                    Map<String, String> a_range = new HashMap<String, String>();
                    a_range.put("start", rs.getString(1));
                    a_range.put("end", rs.getString(2));
                    a_range.put("uuid", rs.getString(3));
                    results.add(a_range);
                }
                return results;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void update_timeout_setting(final Integer n) throws DataAccessException {
        // Writes row id 1, which fetch_timeout_setting reads. If that row is missing, nothing is
        // updated and no error is raised.
        String sql = "update timeoutsettings set searchdurenum = ? where id = 1;";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

                PreparedStatement statement = con.prepareStatement(sql, Statement.NO_GENERATED_KEYS);
                statement.setInt(1, n);
                return statement;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void update_range_setting(final String start, final String end) throws DataAccessException {
        // Changes only the row with id 1, whereas delete_multi_range_setting and
        // update_multi_range_setting work on the whole table.
        String sql = "update searchrangesettings set start = ?, end = ? where id = 1;";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {

                PreparedStatement statement = con.prepareStatement(sql, Statement.NO_GENERATED_KEYS);
                statement.setString(1, start);
                statement.setString(2, end);
                return statement;
            }
        });
    }

    // Carries no @Transactional annotation, so none of the declarative settings used by the other
    // methods apply to this update.
    public void update_searchtype_setting(final String type) {
        String sql = "update searchtypesettings set type = ? where id = 1;";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql, Statement.NO_GENERATED_KEYS);
                statement.setString(1, type);
                return statement;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void delete_multi_range_setting() throws DataAccessException {
        // Removes every stored range. Calling it before update_multi_range_setting replaces the
        // whole set instead of merging the new ranges with old ones.
        final String sql = "delete from searchrangesettings";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement ps = con.prepareStatement(sql);
                return ps;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void update_multi_range_setting(final List<Map<String, String>> ranges) throws DataAccessException {
        // One statement per map in the batch. Each map must hold "start", "end" and "uuid", and a
        // missing key binds null for that column.
        final String sql = "insert or replace into searchrangesettings (start, end, uuid) values(?,?,?);";
        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                ps.setString(1, ranges.get(i).get("start"));
                ps.setString(2, ranges.get(i).get("end"));
                ps.setString(3, ranges.get(i).get("uuid"));
            }

            @Override
            public int getBatchSize() {
                return ranges.size();
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<QueryContract> query_all_contract() throws DataAccessException {

        // Runs two queries: every ucontract with its result row, then only pcontracts whose
        // paction is 'c'. Each contract becomes a QueryContract with a "label" entry followed by a
        // "kanban" entry. All ucontract entries come before all pcontract entries in the returned
        // list.
        final String sql = "select ucid, uaction, numofupgradedevice, numsuccess, numfailed, modifiedtime, iscanceled  from ucontract join ucontractresult on ucontract.ucid = ucontractresult.contract;";
        final String sql2 = "select pcid,  paction, numofdevice, numsuccess, numfailed, modifiedtime  from pcontract join pcontractresult on pcontract.pcid = pcontractresult.contract where paction = 'c';";

        List<QueryContract> ucontract_results = jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql);

                return statement;
            }
        }, new ResultSetExtractor<List<QueryContract>>() {
            @Override
            public List<QueryContract> extractData(ResultSet rs)
                    throws SQLException, DataAccessException {
                List<QueryContract> queryed_contract_list = new ArrayList<>();
                while (rs.next()) {

                    QueryContract queryed_contract = new QueryContract();
                    List<QueryContractData> queryed_contract_datas = new ArrayList<>();
                    QueryContractData data_for_contract_action = new QueryContractData();
                    String ucontract_id = rs.getString(1);

                    String timestamp = rs.getString(6);
                    // An empty modifiedtime, such as the one keep_pcontract_and_result seeds, is
                    // turned into "0" so it can be parsed as a number below.
                    if (timestamp.equals("")) {
                        timestamp = "0";
                    }
                    String action_code = rs.getString(2);
                    String action_detail = "";
                    // Maps the action code to display text, falling back to "actions" for any code
                    // not listed. The same chain is repeated in the pcontract extractor and in
                    // query_all_contract_detail, so a new code has to be added to all four.
                    if (action_code.equals("c")) {
                        action_detail = "power device network setting change";
                    } else if (action_code.equals("q")) {
                        action_detail = "power device query";
                    } else if (action_code.equals("s")) {
                        action_detail = "power device search";
                    } else if (action_code.equals("firmware_upgrade")) {
                        action_detail = "power device firmware upgrade";
                    } else if (action_code.equals("configure_upload")) {
                        action_detail = "power device configure file upload";
                    } else {
                        action_detail = "actions";
                    }
                    data_for_contract_action.ind = "label";
                    // modifiedtime is read as epoch seconds, multiplied by 1000 for milliseconds
                    // and shown in GMT. For example, "90" prints as 00:01:30 on the epoch day. The
                    // pattern appends the literal text "+0".
                    LocalDateTime localDT = LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(
                                    Long.parseLong(timestamp) * 1000),
                            TimeZone.getTimeZone("GMT").toZoneId());
                    DateTimeFormatter dtFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss +0");
                    data_for_contract_action.done = false;
                    data_for_contract_action.iscanceled = rs.getInt(7) == 0 ? false : true;
                    data_for_contract_action.msg = String.format("At %s : %s", localDT.format(dtFormatter), action_detail);

                    QueryContractData data_for_kanban_view = new QueryContractData();
                    Integer total_int = new Integer(rs.getInt(3));
                    String total = total_int.toString();
                    // numsuccess and numfailed are read as strings and parsed, so a non-numeric
                    // value throws NumberFormatException and aborts the whole query.
                    Integer succ_int = new Integer(rs.getString(4));
                    String succ = succ_int.toString();
                    Integer failed_int = new Integer(rs.getString(5));
                    String failed = failed_int.toString();
                    data_for_kanban_view.ind = "kanban";
                    // done is true when nothing is left processing. For example, total 5 with 3
                    // successes and 2 failures gives true, while 5, 3 and 1 gives false.
                    data_for_kanban_view.done = total_int - succ_int - failed_int == 0;
                    data_for_kanban_view.msg = String.format("total: %s, success: %s, failed: %s", total, succ, failed);
                    data_for_kanban_view.iscanceled = rs.getInt(7) == 0 ? false : true;

                    queryed_contract_datas.add(data_for_contract_action);
                    queryed_contract_datas.add(data_for_kanban_view);

                    queryed_contract.contract = ucontract_id;
                    queryed_contract.data = queryed_contract_datas;

                    queryed_contract_list.add(queryed_contract);

                }
                return queryed_contract_list;
            }
        });

        List<QueryContract> pcontract_results = jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql2);
                return statement;
            }
        }, new ResultSetExtractor<List<QueryContract>>() {
            @Override
            public List<QueryContract> extractData(ResultSet rs)
                    throws SQLException, DataAccessException {
                List<QueryContract> results = new ArrayList<QueryContract>();
                while (rs.next()) {
                    QueryContract query_pcontract = new QueryContract();
                    List<QueryContractData> datas = new ArrayList<>();

                    QueryContractData data_for_pcontract_actions = new QueryContractData();
                    String pcontract_id = rs.getString(1);
                    String ts = rs.getString(6);
                    if (ts.equals("")) {
                        ts = "0";
                    }
                    LocalDateTime localDT = LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(
                                    Long.parseLong(ts) * 1000),
                            TimeZone.getTimeZone("GMT").toZoneId());
                    DateTimeFormatter dtFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss +0");

                    String action_code = rs.getString(2);
                    String action_detail = "";
                    if (action_code.equals("c")) {
                        action_detail = "power device network setting change";
                    } else if (action_code.equals("q")) {
                        action_detail = "power device query";
                    } else if (action_code.equals("s")) {
                        action_detail = "power device search";
                    } else if (action_code.equals("firmware_upgrade")) {
                        action_detail = "power device firmware upgrade";
                    } else if (action_code.equals("configure_upload")) {
                        action_detail = "power device configure file upload";
                    } else {
                        action_detail = "actions";
                    }
                    data_for_pcontract_actions.ind = "label";
                    data_for_pcontract_actions.done = false;
                    // The pcontract select has no iscanceled column, so both entries of a
                    // pcontract are marked not canceled.
                    data_for_pcontract_actions.iscanceled = false;
                    data_for_pcontract_actions.msg = String.format("At %s : %s", localDT.format(dtFormatter), action_detail);

                    QueryContractData data_for_kanban_view = new QueryContractData();
                    Integer total_int = new Integer(rs.getInt(3));
                    String total = total_int.toString();
                    Integer succ_int = new Integer(rs.getString(4));
                    String succ = succ_int.toString();
                    Integer failed_int = new Integer(rs.getString(5));
                    String failed = failed_int.toString();
                    data_for_kanban_view.ind = "kanban";
                    data_for_kanban_view.done = total_int - succ_int - failed_int == 0;
                    data_for_kanban_view.iscanceled = false;
                    data_for_kanban_view.msg = String.format("total: %s, success: %s, failed: %s", total, succ, failed);

                    datas.add(data_for_pcontract_actions);
                    datas.add(data_for_kanban_view);

                    query_pcontract.contract = pcontract_id;
                    query_pcontract.data = datas;
                    results.add(query_pcontract);
                }
                return results;
            }
        });

        List<QueryContract> summary_results = new ArrayList<QueryContract>();
        summary_results.addAll(ucontract_results);
        summary_results.addAll(pcontract_results);

        return summary_results;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public List<TaskBelongingToContract> query_all_contract_detail(String contract_id) throws DataAccessException {

        // Inner joins for utasks, so a ucontract with no task or no result rows contributes
        // nothing.
        String sql = "select ucid, utid, ip, mac, uaction, ucts, reasoningcode, ts from ucontract join utask on ucontract.ucid = utask.contract join utaskresult on utask.utid = utaskresult.task where ucid = ?;";
        // Left outer joins for ptasks, so a 'c' pcontract with no tasks still yields one row, with
        // null ip, ts and reasoningcode.
        String sql2 = "select pcid, ptid, ip, paction, pcts, reasoningcode, ts from pcontract left outer join ptask on pcontract.pcid = ptask.contract left outer join ptaskresult on ptask.ptid = ptaskresult.task where paction = 'c' and pcid = ?;";

        List<TaskBelongingToContract> utasks_results = jdbcTemplate.query(sql, new ResultSetExtractor<List<TaskBelongingToContract>>() {
            @Override
            public List<TaskBelongingToContract> extractData(ResultSet rs)
                    throws SQLException, DataAccessException {

                List<TaskBelongingToContract> tasks = new ArrayList<>();
                while (rs.next()) {

                    TaskBelongingToContract task = new TaskBelongingToContract();
                    task.ip = rs.getString(3);
                    task.ts = rs.getString(8);
                    task.reasoningcode = rs.getString(7);
                    String action_code = rs.getString(5);
                    String action_detail = "";
                    if (action_code.equals("c")) {
                        action_detail = "power device network setting change";
                    } else if (action_code.equals("q")) {
                        action_detail = "power device query";
                    } else if (action_code.equals("s")) {
                        action_detail = "power device search";
                    } else if (action_code.equals("firmware_upgrade")) {
                        action_detail = "power device firmware upgrade";
                    } else if (action_code.equals("configure_upload")) {
                        action_detail = "power device configure file upload";
                    } else {
                        action_detail = "actions";
                    }
                    task.action = action_detail;

                    tasks.add(task);
                }
                return tasks;
            }
        }, contract_id);

        List<TaskBelongingToContract> ptasks_results = jdbcTemplate.query(sql2, new ResultSetExtractor<List<TaskBelongingToContract>>() {
            @Override
            public List<TaskBelongingToContract> extractData(ResultSet rs)
                    throws SQLException, DataAccessException {
                List<TaskBelongingToContract> tasks = new ArrayList<>();
                while (rs.next()) {
                    TaskBelongingToContract task = new TaskBelongingToContract();
                    task.ip = rs.getString(3);
                    task.ts = rs.getString(7);
                    task.reasoningcode = rs.getString(6);
                    String action_code = rs.getString(4);
                    String action_detail = "";
                    if (action_code.equals("c")) {
                        action_detail = "power device network setting change";
                    } else if (action_code.equals("q")) {
                        action_detail = "power device query";
                    } else if (action_code.equals("s")) {
                        action_detail = "power device search";
                    } else if (action_code.equals("firmware_upgrade")) {
                        action_detail = "power device firmware upgrade";
                    } else if (action_code.equals("configure_upload")) {
                        action_detail = "power device configure file upload";
                    } else {
                        action_detail = "actions";
                    }
                    task.action = action_detail;
                    tasks.add(task);
                }
                return tasks;
            }
        }, contract_id);

        List<TaskBelongingToContract> summary_results = new ArrayList<>();
        summary_results.addAll(utasks_results);
        summary_results.addAll(ptasks_results);
        return summary_results;
    }


    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public TaskResult query_lastest_task_result_by_mac(final String mac) throws DataAccessException {

        // The aggregate always returns a single row. Under SQLite's bare-column rule, uaction and
        // reasoningcode come from the row holding the largest ts. With no tasks for the mac, every
        // column of that row is null.
        final String sql = "select uaction, max(ts), reasoningcode from (select reasoningcode, ts, contract from " +
                "  (select * from utask where mac = ? ) utasksbelongstomac " +
                "left outer join utaskresult on utasksbelongstomac.utid = utaskresult.task ) ttt " +
                "left outer join ucontract on ttt.contract = ucontract.ucid;";
        TaskResult utask_result = jdbcTemplate.query(
                new PreparedStatementCreator() {
                    @Override
                    public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

                        PreparedStatement statement = con.prepareStatement(sql);
                        statement.setString(1, mac);
                        return statement;
                    }
                },
                new ResultSetExtractor<TaskResult>() {
                    @Override
                    public TaskResult extractData(ResultSet rs) throws SQLException, DataAccessException {
                        TaskResult result = new TaskResult();
                        while (rs.next()) {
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

        // Same shape as the utask query, over ptask, ptaskresult and pcontract. Its row is mapped
        // into a second TaskResult so the two can be compared.
        String sql2 = "select paction, max(ts), reasoningcode from (select reasoningcode, ts, contract from " +
                "  (select * from ptask where mac = ? ) ptasksbelongstomac " +
                "left outer join ptaskresult on ptasksbelongstomac.ptid = ptaskresult.task ) ttt " +
                "left outer join pcontract on ttt.contract = pcontract.pcid;";
        TaskResult ptask_result = jdbcTemplate.query(
                new PreparedStatementCreator() {
                    @Override
                    public PreparedStatement createPreparedStatement(Connection con) throws SQLException {

                        PreparedStatement statement = con.prepareStatement(sql2);
                        statement.setString(1, mac);
                        return statement;
                    }
                },
                new ResultSetExtractor<TaskResult>() {
                    @Override
                    public TaskResult extractData(ResultSet rs) throws SQLException, DataAccessException {
                        TaskResult result = new TaskResult();
                        while (rs.next()) {
                            String reasoningcode = rs.getString(3);
                            String ts = rs.getString(2);
                            String paction = rs.getString(1);
                            result.action = paction;
                            result.ts = ts;
                            result.reasoningcode = reasoningcode;
                        }
                        return result;
                    }
                });

        // A null ts is replaced by "0" so that both results can be parsed and compared below.
        if (utask_result == null || utask_result.ts == null) {
            utask_result.ts = "0";
        }
        if (ptask_result == null || ptask_result.ts == null) {
            ptask_result.ts = "0";
        }

        // If neither kind has a timestamp, an empty TaskResult is returned. Otherwise the newer
        // one wins: utask ts 120 against ptask ts 90 returns the utask result, and a tie goes to
        // the ptask result. Timestamps must fit in an int to parse.
        if (utask_result.ts.equals("0") && ptask_result.ts.equals("0")) {
            return new TaskResult();
        } else {
            if (Integer.parseInt(utask_result.ts) > Integer.parseInt(ptask_result.ts)) {
                return utask_result;
            } else {
                return ptask_result;
            }
        }
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public DeviceFWVersionResp query_rmcdevice_fwversion_by_mac(final String mac) throws DataAccessException {

        // If several rows share the mac, the last one read wins. With none, fwversion and uptime
        // stay unset on the response.
        final String sql = "select fwversion, uptime from rmcdevice where mac = ?;";
        DeviceFWVersionResp resp = jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql);
                statement.setString(1, mac);
                return statement;
            }
        }, new ResultSetExtractor<DeviceFWVersionResp>() {
            @Override
            public DeviceFWVersionResp extractData(ResultSet rs) throws SQLException, DataAccessException {
                DeviceFWVersionResp resp = new DeviceFWVersionResp();

                while (rs.next()) {
                    resp.fwversion = rs.getString(1);
                    resp.uptime = rs.getString(2);
                }
                return resp;
            }
        });
        return resp;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void import_network_device(final List<NetworkDevice> import_data)
            throws DataAccessException {

        // Only six columns are given. On a fresh insert the rest take their defaults, and when a
        // conflicting row is replaced its other columns, such as fwversion, uptime and name, are
        // lost.
        String sql =
                "insert or replace into rmcdevice (mac, ip, netmask, gateway, usedhcp, ndtype) " +
                        "values (?, ?, ?, ?, ?, ?)";
        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                ps.setString(1, import_data.get(i).mac);
                ps.setString(2, import_data.get(i).ip);
                ps.setString(3, import_data.get(i).netmask);
                ps.setString(4, import_data.get(i).gateway);
                ps.setBoolean(5, import_data.get(i).usedhcp);
                ps.setInt(6, import_data.get(i).type);
            }

            @Override
            public int getBatchSize() {
                return import_data.size();
            }
        });
    }

    public String fetch_latest_version() {
        // By SQLite's bare-column rule, version comes from the row with the largest id. On an
        // empty table the single aggregate row carries null, and that null is returned.
        String sql = "select max(id), version from versions;";
        return jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                return con.prepareStatement(sql);
            }
        }, new ResultSetExtractor<String>() {
            @Override
            public String extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                String resp = "";
                while (rs.next()) {
                    resp = rs.getString(2);
                }
                return resp;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public String fetch_transferprotocol_setting() {
        // Settings are rows of systemsettings keyed by settingsname. This reads the text value
        // that update_transferprotocol_setting writes.
        String sql = "select strvalue from systemsettings where settingsname = 'transferprotocol';";
        return jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                return con.prepareStatement(sql);
            }
        }, new ResultSetExtractor<String>() {
            @Override
            public String extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                return rs.getString(1);
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public Integer fetch_protocoltimeout_setting() throws DataAccessException {
        // Same table as the transfer protocol setting, but reads the numeric column of the
        // protocoltimeout row.
        String sql = "select numvalue from systemsettings where settingsname = 'protocoltimeout';";
        return jdbcTemplate.query(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con)
                    throws SQLException {
                PreparedStatement statement = con
                        .prepareStatement(sql);
                return statement;
            }
        }, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException,
                    DataAccessException {
                return rs.getInt(1);
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void update_transferprotocol_setting(final String protocol) {

        // Updates only the existing transferprotocol row. If that row is absent nothing is
        // written, because this is an update, not an insert.
        String sql = "update systemsettings set strvalue = ? where settingsname = 'transferprotocol';";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql, Statement.NO_GENERATED_KEYS);
                statement.setString(1, protocol);
                return statement;
            }
        });
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = false)
    public void update_protocoltimeout_setting(final Integer n) throws DataAccessException {
        // Writes numvalue of the protocoltimeout row read by fetch_protocoltimeout_setting. The
        // Integer is unboxed, so null throws NullPointerException when the statement is built.
        String sql = "update systemsettings set numvalue = ?  where settingsname = 'protocoltimeout';";
        jdbcTemplate.update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement statement = con.prepareStatement(sql, Statement.NO_GENERATED_KEYS);
                statement.setInt(1, n);
                return statement;
            }
        });
    }
}
