package com.galvevik.utils;

/**
 * Constants for the partner API at URL_TRUSTWORLD. Each KEY_ value is sent as the "key" form field
 * and must match the server's spelling exactly. The KEY_VERITY_ constants send "verify_account"
 * and "verify_pin".
 */
@SuppressWarnings("text")
public class ConfigTW {
    /**
     * A sandbox host. Every request in ControlApiTW is posted here, and the "key" field picks the
     * action.
     */
    public static final String URL_TRUSTWORLD = "https://sandbox.partner-one.example/api/app/index.php";

    /**
     * Card codes are one-character Strings, not ints. Compare them with equals().
     */
    public static final String CARD_TRUST_WORLD = "9";
    public static final String CARD_JCB = "3";
    public static final String CARD_VISA = "4";
    public static final String CARD_MASTER = "5";


    // key
    public static final String KEY_LOGIN = "login";                                             // Đăng nhập tài khoản
    public static final String KEY_SIGNUP = "signup";                                           // Đăng ký thành viên
    public static final String KEY_VERITY_ACCOUNT = "verify_account";                           // Xác thực thành viên
    public static final String KEY_VERITY_PIN = "verify_pin";                                   // Xác thực thanh toán
    public static final String KEY_RESEND_VERITY = "resend_verify";                             // Gửi yêu cầu xác thực
    public static final String KEY_UPDATE_PASS = "update_password";                             // update Password
    public static final String KEY_GET_CARD = "get_card";                                       // Lấy loại thẻ trust world
    public static final String KEY_GET_PROVINCE = "get_province";                               // Lây tỉnh thành phố
    public static final String KEY_TOPUP_TRUSTCARD = "topup_trustcard";                         // TOP UP thẻ trust card
    public static final String KEY_TOPUP_TRUSTWORLD = "topup_trustworld";                       // TOP UP thẻ trust world
    public static final String KEY_GET_SIM_NUMBER = "get_sim_number";                           // Số sim
    public static final String KEY_GET_SIM_DATA = "get_sim_data";                               // Sim Tra Trước
    public static final String KEY_SEND_ORDER_CARD = "send_order_card";                         // Đặt  thẻ trust card
    public static final String KEY_SEND_ORDER_SIM_NUMBER = "send_order_sim_number";             // Đặt  sim số
    public static final String KEY_SEND_ORDER_SIM_DATA = "send_order_sim_data";                 // Đặt sim tra trước
    public static final String KEY_PAID_ORDER = "paid_order";                                   // Đã thanh toán
    public static final String KEY_GET_NEWS = "get_news";                                       //Lấy tin tức
    public static final String KEY_STATEMENT_UPDATE = "statement_update";                       //Cập nhật đó ký
    public static final String KEY_SEND_ORDER = "send_order";                                   //Đặt vé cước xe
    public static final String KEY_CANCEL_ORDER = "cancel_order";                               //Hủy vé
    public static final String KEY_CHECK_CANCEL_ORDER = "check_cancel_order";                   //Yêu cầu hủy vé
    public static final String KEY_CASH_ORDER = "cash_order";                                   // Thanh toán vé bằng tiền mặt
    public static final String KEY_CHECK_VOUCHER = "check_voucher";                             // Kiểm tra Voucher
    /**
     * Success is the String "1". It differs from Config.CODE_REQUEST_SUCCESS ("1000").
     */
    public static final String STATUS_SUCCESS_TW = "1";


    /**
     * Plain ints 1 to 3. Each value must stay distinct so the three order kinds can be told apart.
     */
    public static final int PAY_CARD_CODE = 1;
    public static final int PAY_SIM_NUMBER = 2;
    public static final int PAY_SIM_DATA = 3;
}
