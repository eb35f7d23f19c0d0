/*
 * Loads the M4CanMsg list from CanMsgManager on the first call and returns the same cached static
 * list afterwards.
 */
package com.zallevio.utils;

import com.zallevio.db.CanMsgManager;
import com.zallevio.model.M4CanMsg;

import java.util.List;

public class VCanMsg {
	private static List<M4CanMsg> lstCanMsg;
	
	public synchronized static List<M4CanMsg> listCanMessages(){
		if (lstCanMsg == null){
			lstCanMsg = new CanMsgManager().listCanMsg();
		}
		return lstCanMsg;
	}
}
