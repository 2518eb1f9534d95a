// Stands in for the material-design library's gift dialog: title, message, amount input and accept button, built in code.
package com.valtano.gc.materialdesign.widgets;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogSendGift extends Dialog {

	private final EditText input;
	private View.OnClickListener acceptListener;

	public DialogSendGift(Context context, String title, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextSize(18);
		root.addView(titleView);
		if (!TextUtils.isEmpty(message)) {
			TextView messageView = new TextView(context);
			messageView.setText(message);
			root.addView(messageView);
		}
		input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHint("请输入数量");
		root.addView(input);
		Button accept = new Button(context);
		accept.setText("确定");
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (acceptListener != null) {
					acceptListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
		root.addView(accept);
		setContentView(root);
	}

	public void setOnAcceptButtonClickListener(View.OnClickListener listener) {
		acceptListener = listener;
	}

	public String getDialogInputText() {
		return input.getText().toString();
	}
}
