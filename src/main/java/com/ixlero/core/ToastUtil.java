package com.ixlero.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("HandlerLeak")
public class ToastUtil
{
	Context context;
	Toast mToast;

	/**
	 * With no Looper argument, the handler binds to the constructing thread, which must therefore
	 * have a Looper. Toasts are shown on that thread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			try
			{
				if (message.what == 1)
				{
					String text = (String) message.obj;
					if (mToast != null)
					{
						// Cancels the previous toast so quick successive messages replace each
						// other instead of queuing.
						mToast.cancel();
					}
					mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);

					// Use custom position
					mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0, 250);
					// Expects the default toast layout, or none (a text toast has no view from
					// API 30 on). Any other view makes the cast throw, and no toast is shown.
					LinearLayout layout = (LinearLayout) mToast.getView();
					if (layout != null && layout.getChildCount() > 0)
					{
						TextView tv = (TextView) layout.getChildAt(0);
						tv.setGravity(Gravity.CENTER);
					}

					mToast.show();

				}
			} catch (Exception e)
			{
				System.err.println(e.getMessage());
			}
		}
	};

	public ToastUtil(Context context)
	{
		this.context = context;
	}

	public void showToast(String msg)
	{
		// Null or empty messages are dropped.
		if (TextUtils.isEmpty(msg))
		{
			return;
		}
		Message message = handler.obtainMessage(1, msg);
		handler.sendMessage(message);
	}
}
