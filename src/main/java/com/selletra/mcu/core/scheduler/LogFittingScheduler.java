/*
 * Periodically trims the action log so each MAC address keeps at most mcu.log.limit.size entries.
 * On each cron firing it lists the distinct MACs in the action logs and fetches every log id for
 * each one. It then deletes the surplus ids from the front of that list.
 */
package com.selletra.mcu.core.scheduler;

import com.selletra.mcu.core.persist.MCULogDBHelper;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("logFittingScheduler")
public class LogFittingScheduler {
    private final Logger logger = LoggerFactory.getLogger(LogFittingScheduler.class);
    private String logPrefix = "LogFittingScheduler::";
    /**
     * Maximum number of log entries kept per MAC address.
     */
    @Value("${mcu.log.limit.size}")Integer limit_size;

    @Autowired
    private MCULogDBHelper db_log_helper;

    public LogFittingScheduler() {
	logger.debug(logPrefix + "constructor");
    }

    /**
     * The schedule comes from the mcu.log.cron.clean property. The method fires only because
     * SchedulingConfiguration enables scheduling.
     */
    @Scheduled(cron = "${mcu.log.cron.clean}")
    public void fittingLogAmount() {
	logger.debug("111");
	List<String> mac = db_log_helper.get_all_distict_mac_address_in_actionlogs();
	mac.forEach(new Consumer<String>() {
	    @Override
	    public void accept(String mac) {
		logger.debug(mac);
		// A negative limit gives every id of the address, oldest first.
		List<Integer> logs_with_id_belongs_to_mac_larger_then_limit =
			db_log_helper.
			get_log_id_with_count_larger_then_limit_belongs_to_mac(mac, -1);
		logger.debug(Integer.toString(logs_with_id_belongs_to_mac_larger_then_limit.size()));
		// Trimming is done per MAC address: the oldest entries past mcu.log.limit.size go.
		if(logs_with_id_belongs_to_mac_larger_then_limit.size() > limit_size) {
		    // For example, 1050 ids with a limit of 1000 deletes subList(0, 50), the 50 oldest. A
		    // count exactly at the limit deletes nothing.
		    db_log_helper.del_log_according_to_limit(logs_with_id_belongs_to_mac_larger_then_limit
			    .subList(0, logs_with_id_belongs_to_mac_larger_then_limit.size() - limit_size));
		}
	    }
	});
    }
}
