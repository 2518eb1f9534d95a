// Stands in for Baidu location's client: a location device that reports the place given in the app settings.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * The option is stored but never read. Unlike the Baidu client, its settings change nothing
	 * here.
	 */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		report();
	}

	public void stop() {
		started = false;
	}

	public int requestLocation() {
		if (!started) {
			return 1;
		}
		report();
		return 0;
	}

	private void report() {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = read();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	/**
	 * Builds the fix from string resources instead of a device. A missing resource gives null, or
	 * 0 for coordinates.
	 */
	private BDLocation read() {
		String city = setting("locationCity");
		String cityCode = setting("locationCityCode");
		return new BDLocation(setting("locationProvince"), city, cityCode != null ? cityCode : city,
				setting("locationDistrict"), setting("locationStreet"), setting("locationAddress"),
				number(setting("locationLatitude")), number(setting("locationLongitude")));
	}

	private String setting(String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}

	private static double number(String value) {
		return value == null ? 0 : Double.parseDouble(value);
	}
}
