/*
 * Configures a Baidu LocationClient and saves a BDLocation as a UserLocationPojo through DbUtils.
 */
package com.priteno.qingqing.profile.util;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.priteno.qingqing.profile.po.UserLocationPojo;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.exception.DbException;

public class BaiduMapLocUtil {

	public static void initLocation(LocationClient locationClient) {
		LocationClientOption option = new LocationClientOption();
		// Requests bd09ll coordinates plus address details, which storeLocation copies into the
		// pojo.
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
	}

	public static void storeLocation(String userId, BDLocation location, DbUtils db) {
		// Returns with nothing stored on a null location or an empty userId; a non-numeric userId
		// makes Integer.parseInt below throw NumberFormatException.
		if (location == null || userId == null || userId.length() == 0) {
			return;
		}
		UserLocationPojo loc = new UserLocationPojo();
		// Every save for one user carries the same id.
		loc.setId(Integer.parseInt(userId));
		loc.setUserId(userId);
		loc.setAddr(location.getAddrStr());
		loc.setStreet(location.getStreet());
		loc.setCity(location.getCity());
		loc.setCityId(location.getCityCode());
		loc.setProvince(location.getProvince());
		loc.setDistrict(location.getDistrict());
		loc.setLatitude(location.getLatitude());
		loc.setLongtitude(location.getLongitude());
		try {
			db.saveOrUpdate(loc);
		} catch (DbException e) {
			// A failed save is only printed, and the caller is not told.
			e.printStackTrace();
		}
	}
}
