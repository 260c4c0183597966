package com.galvevik.utils;

import android.content.Context;

import vn.mpos.pvcombank.R;

public class LibErrorMpos {

    /**
     * Maps four server codes to localized text. "8004", any other code and null all fall through,
     * because "8001".equals(null) is false.
     */
    public static String getErrorMsg(String code, Context context) {

        if ("8001".equals(code)) {
            return context.getString(R.string.error_8001);  // 8001 Thẻ của bạn bị lỗi. Vui lòng sử dụng thẻ khác
        } else if ("8002".equals(code)) {
            return context.getString(R.string.error_8002);  // 8002 Số tiền thanh toán của bạn vượt quá giới hạn cho một lần thanh toán
        } else if ("8003".equals(code)) {
            return context.getString(R.string.error_8003);  // 8003 Số tiền thanh toán của bạn vượt quá giới hạn lớn nhất trong ngày
        } else if ("8005".equals(code)) {
            return context.getString(R.string.error_8005);  // 8005 Hệ thống đang bận, vui lòng thử lại sau vài phút
        }
        // Returns an empty String, not null, for unknown codes, so callers need their own fallback
        // message.
        return "";
    }

}
