/*
 * Reads and clears locally stored notification rows through xUtils DbUtils, opening DbUtils for
 * the given Context on every call. One lazily created instance is shared; it holds no state, so
 * calls need no particular order. ApplyNotify rows count as unread when isRead is "0", and
 * BaseNotifyInfo rows when readFlag is "0"; the BaseNotifyInfo rows are further split by whether
 * msgContent is createNewComment. Each DbException is printed and swallowed, so a count returns
 * what it had added before the failure, and a delete fails without telling the caller.
 */
package com.priteno.qingqing.pomeloClient;

import android.content.Context;

import com.priteno.qingqing.app.po.BaseNotifyInfo;
import com.priteno.qingqing.record.po.ApplyNotify;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.table.TableUtils;
import com.valtano.xutils.exception.DbException;

import java.util.List;

public class PomeloMsgManager {
	private static PomeloMsgManager instance;

	public static PomeloMsgManager getInstance() {
		if (instance == null) {
			instance = new PomeloMsgManager();
		}
		return instance;
	}

	public Object getLatestMsg(Context mContext, Class dataClass, String column) {
		Object obj = null;
		try {
			// orderBy with true sorts descending, so findFirst gives the row with the largest
			// value in column; the result is null when the table is empty or the query fails.
			obj = DbUtils.create(mContext).findFirst(Selector.from(dataClass).orderBy(column, true));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public int getUnReadApplyMsgCount(Context mContext) {
		int size = 0;
		try {
			List<ApplyNotify> applyNotifies = DbUtils.create(mContext).findAll(
					Selector.from(ApplyNotify.class).where("isRead", "=",
							"0"));
			if (applyNotifies != null) {
				size += applyNotifies.size();
			}

		} catch (DbException e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Counts every ApplyNotify row, read or not.
	 */
	public int getApplyMsgCount(Context mContext) {
		int size = 0;
		try {
			List<ApplyNotify> applyNotifies = DbUtils.create(mContext)
					.findAll(Selector.from(ApplyNotify.class));
			if (applyNotifies != null) {
				size += applyNotifies.size();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Unread rows whose msgContent is createNewComment are counted by
	 * getTotalUnReadDongtaiMsgCount instead; under SQL != a row with NULL msgContent falls into
	 * neither count.
	 */
	public int getUnReadNotifyMsgCount(Context mContext) {
		int size = 0;
		try {
			List<BaseNotifyInfo> baseNotifyInfos = DbUtils
					.create(mContext)
					.findAll(
							Selector.from(BaseNotifyInfo.class)
							.where("readFlag", "=", "0")
							.and("msgContent", "!=", "createNewComment"));
			if (baseNotifyInfos != null) {
				size += baseNotifyInfos.size();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return size;
	}

	public int getNotifyMsgCount(Context mContext) {
		int size = 0;
		try {
			List<BaseNotifyInfo> baseNotifyInfos = DbUtils.create(mContext)
					.findAll(Selector.from(BaseNotifyInfo.class));
			if (baseNotifyInfos != null) {
				size += baseNotifyInfos.size();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return size;
	}

	public void deleteApplyMsgs(Context mContext) {
		try {
			DbUtils.create(mContext).deleteAll(ApplyNotify.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteAllNoitfyMsgs(Context mContext) {
		try {
			// Removes every BaseNotifyInfo row, including the createNewComment ones that
			// deleteDongtaiMsgs removes on their own.
			DbUtils.create(mContext).deleteAll(BaseNotifyInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the unread ApplyNotify count to the unread non-createNewComment BaseNotifyInfo count; 2
	 * unread applies and 3 such notices give 5.
	 */
	public int getTotalUnReadMsgCount(Context mContext) {
		int size = 0;
		try {
			List<ApplyNotify> applyNotifies = DbUtils.create(mContext).findAll(
					Selector.from(ApplyNotify.class).where("isRead", "=",
							"0"));
			if (applyNotifies != null) {
				size += applyNotifies.size();
			}

		} catch (DbException e) {
			e.printStackTrace();
		}
		// A separate try block, so a failure on the first table still lets this table's unread
		// rows be added.
		try {
			List<BaseNotifyInfo> baseNotifyInfos = DbUtils.create(mContext)
					.findAll(
							Selector.from(BaseNotifyInfo.class)
									.where("readFlag", "=", "0").and("msgContent", "!=", "createNewComment"));
			if (baseNotifyInfos != null) {
				size += baseNotifyInfos.size();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return size;
	}

	public int getTotalUnReadDongtaiMsgCount(Context mContext) {
		int size = 0;
		try {
			List<BaseNotifyInfo> baseNotifyInfos = DbUtils.create(mContext)
					.findAll(
							Selector.from(BaseNotifyInfo.class)
									.where("readFlag", "=", "0").and("msgContent", "=", "createNewComment"));
			if (baseNotifyInfos != null) {
				size += baseNotifyInfos.size();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return size;
	}

	public void deleteDongtaiMsgs(Context mContext) {
		try {
			// Raw SQL built from the mapped table name deletes only rows whose msgContent is
			// createNewComment, leaving other notices in place.
			String sql = "delete from " + TableUtils.getTableName(BaseNotifyInfo.class) + " where msgContent='createNewComment'";
			DbUtils.create(mContext).execNonQuery(sql);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
