/*
 * A fragment that shows one picture, fitted to its view, and closes the host activity when tapped.
 * The picture comes from the picUrl argument set by the String newInstance. A value starting with
 * http or HTTP is loaded directly with Picasso; any other value is passed through
 * QiniuUtils.viewNormalPic and the result is loaded.
 */
package com.priteno.qingqing.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.squareup.picasso.Picasso;

public class ImageDetailFragment extends Fragment {
	private int mImageUrl;
	private ImageView mImageView;
	private ProgressBar progressBar;
	private String picUrl;

	public static ImageDetailFragment newInstance(int imgUrl) {
		final ImageDetailFragment f = new ImageDetailFragment();

		final Bundle bundel = new Bundle();
		bundel.putInt("url", imgUrl);
		f.setArguments(bundel);

		return f;
	}

	public static ImageDetailFragment newInstance(String picPath) {
		final ImageDetailFragment f = new ImageDetailFragment();

		final Bundle bundel = new Bundle();
		bundel.putString("picUrl", picPath);
		f.setArguments(bundel);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getInt("url")
				: 0;
		// Each argument has a fallback when the bundle is missing: url becomes 0 and picUrl
		// becomes null. onCreateView needs picUrl to be non-null, so the fragment must come from
		// the String factory.
		picUrl = getArguments() != null ? getArguments().getString("picUrl")
				: null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.image_detail_fragment,
				container, false);
		mImageView = (ImageView) v.findViewById(R.id.image_f);
		Log.e("detatilframe position", "" + picUrl);
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// 非 http 地址按七牛资源处理
		if (picUrl.startsWith("http") || picUrl.startsWith("HTTP")) {
			// The prefix test is case-sensitive, so https passes as http, but a mixed-case value
			// such as Http goes to the QiniuUtils branch.
			Picasso.with(getActivity())
					.load(picUrl)
					.config(Bitmap.Config.RGB_565)
					.into(mImageView);
		} else {
			Picasso.with(getActivity())
					.load(QiniuUtils.getInstance().viewNormalPic(picUrl))
					.config(Bitmap.Config.RGB_565)
					.into(mImageView);
		}
		// Any tap on the image finishes the whole host activity, not just this fragment.
		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}

		});

		return v;
	}
}
