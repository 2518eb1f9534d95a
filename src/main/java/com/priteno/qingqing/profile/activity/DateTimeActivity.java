/*
 * Extends BaseActivity with two EditText fields for start and end times.
 */
package com.priteno.qingqing.profile.activity;

import android.widget.EditText;

import com.priteno.core.ui.activity.BaseActivity;

public class DateTimeActivity extends BaseActivity {

    private EditText etStartTime;
    private EditText etEndTime;
}
