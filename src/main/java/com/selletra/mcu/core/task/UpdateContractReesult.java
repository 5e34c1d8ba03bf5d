/*
 * Keeps one contract's stored result counts current while its tasks run. The database helper is
 * asked whether tasks are still running. While it says yes, run writes the failed and success
 * counts with the total from set_values, then sleeps and asks again. After the loop, run writes
 * the counts once more, so the final numbers are stored. set_values must run first.
 */
package com.selletra.mcu.core.task;

import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.utility.TimeTools;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

//定时检查需要实时更新的量
@Component
@Scope("prototype")
public class UpdateContractReesult implements Runnable{

	private int task_size =0;
	private String contract_uuid;
	
	@Autowired
	private MCUDBHelper mcuDBHelper;
	
	/**
	 * Prototype scope gives each contract its own instance, so set these before run.
	 */
	public void set_values(int task_size,String contract_uuid){
		this.task_size =task_size;
		this.contract_uuid = contract_uuid;
	}
	

	@Override
	public void run() {
		//只要还有子任务在进行，就定期刷新
		while(check_still_task_running())
		{
			update_contract_result();
			// The counts are refreshed every 6 seconds.
			take_a_rest(6000L);
		}
		//最后强制更新一次
		update_contract_result();
	}
	
	
	private void update_contract_result(){
		try {
			int failed_count = mcuDBHelper.query_failed_tasks(contract_uuid);
			int success_count = mcuDBHelper.query_success_tasks(contract_uuid);
			String ts_now = TimeTools.get_time_now_str_in_sec();
			mcuDBHelper.keep_ucontractresult_numbers(contract_uuid,task_size,failed_count,success_count,ts_now);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}
	private Boolean check_still_task_running(){
		Boolean still_run = mcuDBHelper.query_201_reasoningcode(contract_uuid);
		return still_run;
	}
	
	private void take_a_rest(long millis){
		 try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
}
