/*
 * Shows a swipeable pager of images whose paths arrive in the launching intent, with a "position
 * of count" indicator, and can make a picture the user's head picture. onCreate reads the start
 * index and path array and builds an adapter that gives each path its own ImageDetailFragment.
 * setHeader posts the picture id to the server, and only on a successful reply does updateHeader
 * move the local isHead flag to that row. The database and HTTP helpers are created lazily on
 * first use and kept for the activity's lifetime.
 */
package com.priteno.qingqing.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Urls;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.po.UserPicPojo;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.sqllite.WhereBuilder;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;

import org.apache.commons.lang3.StringUtils;

public class ImagePagerActivity extends FragmentActivity {

	/**
	 * Builds one ImageDetailFragment per image path; as a state adapter it can destroy off-screen
	 * fragments and recreate them from position.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		public int[] fileList;
		public String[] picList;

		/**
		 * Only fileList is set here, so picList stays null and getCount reports an empty pager.
		 */
		public ImagePagerAdapter(FragmentManager fm, int[] fileList) {
			super(fm);
			this.fileList = fileList;
		}

		public ImagePagerAdapter(FragmentManager fm, String[] picPath) {
			super(fm);
			this.picList = picPath;
		}

		@Override
		public int getCount() {
			
			// A null path array gives zero pages instead of throwing.
			return picList == null ? 0 : picList.length;
		}

		@Override
		public Fragment getItem(int position) {
			// ViewPager only asks for positions below getCount(), so the index stays within
			// picList.
			String picPath = picList[position];
			Log.e("image position",""+position);
			return ImageDetailFragment.newInstance(picPath);
		}
		
	}

	public static final String EXTRA_IMAGE_IDS = "image_ids";
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	private static final String STATE_POSITION = "STATE_POSITION";
	private DbUtils dbUtils;

	private HttpUtils httpUtils;
	private String idNew;
	private TextView indicator;

	private ViewPager mPager;

	private int pagerPosition;
	private String[] picIds;
	private TextView setHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);

		// Falls back to the first image when no index extra was supplied.
		pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		String[] picPath = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
		getIntent().getStringArrayExtra(EXTRA_IMAGE_IDS);
		mPager = (ViewPager) findViewById(R.id.pager);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter(
				getSupportFragmentManager(), picPath);

		mPager.setAdapter(mAdapter);

		indicator = (TextView) findViewById(R.id.indicator);

		// The format resource takes the one-based page and the total, so five images start as 1
		// and 5.
		CharSequence text = getString(R.string.viewpager_indicator, 1, mPager
				.getAdapter().getCount());

		indicator.setText(text);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Positions are zero-based, so the third of five pages (position 2) shows 3 and 5.
				CharSequence text = getString(R.string.viewpager_indicator,
						position + 1, mPager.getAdapter().getCount());
				indicator.setText(text);
				if (picIds != null)
					idNew = picIds[position];
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});

		// After recreation, the saved position takes precedence over the intent's start index.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		mPager.setCurrentItem(pagerPosition);
	}

	/**
	 * Failures are ignored, so the local database changes only after the server confirms the new
	 * head picture.
	 */
	protected void setHeader(final String picId) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("id", picId);
		params.addBodyParameter("isHead", "1");
		getHttpUtils().send(HttpRequest.HttpMethod.POST,
				Urls.getInstance().getUserUpdateHead(), params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// The response body is Base64 text that is decoded before JSON parsing; a
						// blank result shows no message at all.
						String result = EncryptUtil
								.decryptBASE64(response.result);
						Log.e("response", result);
						if (StringUtils.isNotBlank(result)) {
							JSONObject jsonObj = JSON.parseObject(result);
							if (jsonObj.getBoolean("success")) {
								updateHeader(picId);
								Toast.makeText(ImagePagerActivity.this, "更改头像成功",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ImagePagerActivity.this,
										"更改头像失败："+jsonObj.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

	}

	/**
	 * Clears the flag on the user's current head row, then sets it on the chosen row. Rows with a
	 * null path are left unchanged, and only the isHead column is written.
	 */
	protected void updateHeader(String picId) {
		// Selects this user's head row with the highest id, taking a single row because the
		// results are sorted in descending order.
		Selector oldSelector = Selector
				.from(UserPicPojo.class)
				.where(WhereBuilder.b("userId", "=",
						CookieUtil.getCookieValue(ImagePagerActivity.this,
								"userId")))
				.and(WhereBuilder.b("isHead", "=", 1))
				.orderBy("id", true)
				.limit(1);
		Selector newSelector = Selector.from(UserPicPojo.class).where(WhereBuilder.b("id", "=", picId));
		try {
			UserPicPojo oldPicPojo = getDbUtils().findFirst(oldSelector);
			if (oldPicPojo != null && oldPicPojo.getPath() != null) {
				oldPicPojo.setIsHead(null);
				getDbUtils().update(oldPicPojo, "isHead");
			}
			
			UserPicPojo newPicPojo = getDbUtils().findFirst(newSelector);
			if (newPicPojo != null && newPicPojo.getPath() != null) {
				newPicPojo.setIsHead(1);
				getDbUtils().update(newPicPojo, "isHead");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}


	/**
	 * One DbUtils is created on first use and reused for every later query.
	 */
	public DbUtils getDbUtils() {
		if (dbUtils == null) {
			dbUtils = DbUtils.create(this);
		}
		return dbUtils;
	}

	/**
	 * Loads the stored cookies so requests carry the user's session. A cache expiry of zero keeps
	 * results from being served from the HTTP cache.
	 */
	private HttpUtils getHttpUtils() {
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil
					.getCookies(ImagePagerActivity.this));
			httpUtils.configCurrentHttpCacheExpiry(0);
		}
		return httpUtils;
	}

}
