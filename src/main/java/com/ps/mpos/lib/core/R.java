package com.ps.mpos.lib.core;

public final class R {

    private R() {
    }

    public static final class anim {
        public static final int fade_in = 2130771984;
        public static final int fade_out = 2130771985;
        public static final int slide_in_left = 2130771993;
        public static final int slide_left_to_right_in = 2130771994;
        public static final int slide_left_to_right_out = 2130771995;
        public static final int slide_out_left = 2130771996;
        public static final int slide_right_to_left_in = 2130771997;
        public static final int slide_right_to_left_out = 2130771998;
        public static final int slide_top_to_bottom_in = 2130771999;
        public static final int slide_top_to_bottom_out = 2130772000;

        private anim() {
        }
    }


    public static final class color {

        //general color
        public static final int black = 2131034161;
        public static final int red = 2131034316;
        public static final int transparent = 2131034348;

        public static final int white = 2131034382;
        public static final int bg = 2131034147;
        public static final int whitebox_border_gray = 2131034385;
        public static final int bg_a = 2131034148;

        // menu text
        public static final int txt_menu = 2131034372;

        public static final int txt_menu_title = 2131034374;

        public static final int txt_menu_group_detail = 2131034373;

        // stream info color
        public static final int txt_a = 2131034371;

        public static final int txt_stream_title = 2131034377;

        public static final int txt_stream_time = 2131034376;

        public static final int txt_stream_content = 2131034375;


        // home screen
        public static final int btn_home_tab_title_focused = 2131034182;
        public static final int item_color_red_normal = 2131034253;
        public static final int item_color_red_focus = 2131034252;
        public static final int item_color_bg_gray = 2131034251;


        //notification box color
        public static final int reader_toast_text_lightgray = 2131034315;
        public static final int reader_toast_battery_lvl_default = 2131034314;

        //buttons color
        public static final int pressed_sm = 2131034300;
        public static final int common_row_title_blue = 2131034202;
        //Tab title color
        public static final int general_nav_title_color = 2131034239;
        //Custom divider color
        public static final int divider_grey = 2131034223;
        //editText color
        public static final int editText_text_hint_lightgray = 2131034225;
        public static final int editText_text_gray = 2131034224;


        //battery level color
        public static final int reader_battery_lvl_full = 2131034312;
        public static final int reader_battery_lvl_low = 2131034313;
        public static final int reader_battery_lvl_critical_low = 2131034310;
        public static final int reader_battery_lvl_default = 2131034311;

        public static final int signature_grey = 2131034332;
        public static final int signature_sign_within = 2131034333;

        //sales section color
        public static final int sales_cell_bg_default = 2131034322;
        public static final int sales_cell_bg_ontouch = 2131034323;
        public static final int sales_row_bar_green = 2131034325;
        public static final int sales_row_bar_amber = 2131034324;

        //custom color
        public static final int payment_numpad_text = 2131034299;
        public static final int payment_numpad_ontouch_text = 2131034298;

        //table cell color
        public static final int tablecell_bg_default = 2131034341;
        public static final int tablecell_bg_ontouch = 2131034342;

        //default progress bar color
        public static final int authentication_progress_bar_default = 2131034140;
        public static final int authentication_progress_bar_highlighted = 2131034141;

        //app grid selection button color
        public static final int appselection_bg_default = 2131034138;
        public static final int appselection_bg_ontouch = 2131034139;

        //grey color
        public static final int gray_dark = 2131034243;
        public static final int gray_light = 2131034244;
        public static final int bg_color_grey = 2131034150;

        public static final int bg_grey = 2131034155;
        public static final int bg_color_blue = 2131034149;

        //info button color
        public static final int info_button_bg_gray = 2131034250;

        //bg enter mpos
        public static final int bg_enter = 2131034154;

        //bg native app
        public static final int bg_native = 2131034157;

        //bg line
        public static final int bg_line = 2131034156;

        //general Font color
        public static final int general_grey_text = 2131034232;
        public static final int general_green_text = 2131034231;
        public static final int general_amber_text = 2131034230;
        public static final int general_red_text = 2131034240;
        public static final int general_light_grey_text = 2131034238;

        public static final int general_grey_text666 = 2131034234;
        public static final int general_grey_text333 = 2131034233;
        public static final int general_grey_textCCC = 2131034235;
        public static final int general_header_dark_grey_text = 2131034236;
        public static final int general_light_blue_text = 2131034237;

        //support
        public static final int support_bg_lightGray = 2131034334;

        //tnc color
        public static final int tnc_bottom_bg_light_grey = 2131034345;

        //bg home view selected item
        public static final int bg_title_select_on_act_device = 2131034160;

        private color() {
        }
    }


    public static final class menu {
        public static final int main = 2131492865;
        public static final int signature_actions = 2131492868;
        public static final int splash = 2131492869;

        private menu() {
        }
    }

    public static final class style {

        public static final int updownDialog = 2131624479;
        public static final int boldFont = 2131624476;
        public static final int normalFont = 2131624477;
        public static final int titleFont = 2131624478;
        public static final int AppThemeNoTitle = 2131623942;
        public static final int PauseDialog = 2131624155;
        public static final int PauseDialogAnimation = 2131624156;
        public static final int SpecialDialog = 2131624188;

        private style() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131558731;

        /**
         * Login
         */
        //Label
        public static final int LOGIN_LBL_PLEASE_INSERT_READER = 2131558602;
        public static final int LOGIN_LBL_STAFF_ID = 2131558604;
        public static final int LOGIN_LBL_STAFF_PASSWORD = 2131558605;
        public static final int LOGIN_LBL_STAFF_PIN = 2131558608;
        public static final int LOGIN_LBL_STAFF_PASSWORD_NEW = 2131558606;
        public static final int LOGIN_LBL_STAFF_PASSWORD_NEW_RETYPE = 2131558607;
        public static final int LOGIN_LBL_STAFF_PIN_NEW = 2131558609;
        public static final int LOGIN_LBL_STAFF_PIN_NEW_RETYPE = 2131558610;
        public static final int LOGIN_LBL_READER_SERIAL_NO = 2131558603;
        //Button Label
        public static final int LOGIN_BTN_LOGIN = 2131558601;
        public static final int LOGIN_BTN_CONTINUE = 2131558600;
        //Button information
        public static final int BTN_INFO = 2131558439;
        /**
         * Authentication
         */
        public static final int AUTHENTICATION_INFO_CONNECTING_BANK = 2131558424;
        public static final int AUTHENTICATION_TIP_DO_NOT_REMOVE_READER_CARD = 2131558425;
        public static final int APPLICATION_STAFF_ACCOUNT_LOCKED = 2131558423;

        /**
         * Alert: All Alert related should be kept here
         */
        public static final int BTN_CLOSE = 2131558438;
        public static final int ALERT_BTN_CANCEL = 2131558400;
        public static final int ALERT_BTN_RETRY = 2131558403;
        public static final int ALERT_PAYMENT_MISSING_AMOUNT_TITLE = 2131558417;
        public static final int ALERT_PAYMENT_MISSING_AMOUNT_MSG = 2131558416;
        //Alert for business flow
        public static final int ALERT_JAIL_BROKEN_DEVICE_MSG = 2131558406;
        public static final int ALERT_LOGIN_FAIL_DENIED_TITLE = 2131558408;
        public static final int ALERT_LOGIN_FAIL_SUSPENDED_MSG = 2131558410;
        public static final int ALERT_LOGIN_FAIL_MISSING_FIELD_MSG = 2131558409;
        public static final int ALERT_UPDATE_LATEST_VERSION_TITLE = 2131558422;
        public static final int ALERT_UPDATE_LATEST_VERSION_OPTIONAL_MSG = 2131558421;
        public static final int ALERT_LOGIN_MISSING_READER_TITLE = 2131558412;
        public static final int ALERT_LOGIN_MISSING_READER_MSG = 2131558411;
        public static final int ALERT_MISSING_FIELD_TITLE = 2131558414;
        public static final int ALERT_PAYMENT_CANCEL_TRANSACTION_MSG;
        public static final int ALERT_SEND_RECEIPT_CONFIRMATION_MSG = 2131558418;
        public static final int ALERT_SEND_RECEIPT_FAILED_TITLE = 2131558419;
        public static final int ALERT_SEND_RECEIPT_MISSING_EMAIL_OR_SMS = 2131558420;
        public static final int ALERT_LOGOUT_MSG = 2131558413;
        public static final int ALERT_BTN_NO;
        public static final int ALERT_BTN_YES;
        public static final int ALERT_BTN_OK;
        public static final int ALERT_BTN_UPDATE_NOW = 2131558404;

        //Splash Screen
        public static final int SPLASH_POWERED_BY = 2131558676;
        //Toast Message
        public static final int TOAST_READER_POWERING_UP = 2131558686;
        public static final int LIGHT_BOX_READER_DETECTED = 2131558597;
        //Home Screen
        public static final int HOME_BTN_START_NEW_PAYMENT = 2131558591;
        public static final int HOME_BTN_LOGOUT = 2131558590;

        /**
         * Device instruction
         */
        public static final int DEVICE_INSTRUCTION_INSERT_READER;
        public static final int DEVICE_INSTRUCTION_INSERT_OR_SWIPE_CARD_CHARGE = 2131558444;
        public static final int DEVICE_CONNECTING = 2131558443;
        /**
         * Payment
         */
        public static final int PAYMENT_BTN_PAY_NOW = 2131558620;
        public static final int PAYMENT_DEFAULT_ITEM_DESCRIPTION = 2131558624;
        public static final int PAYMENT_TRANS_STAT_CANCELED_TITLE = 2131558631;
        public static final int PAYMENT_TRANS_STAT_CANCELED_MSG = 2131558630;
        public static final int PAYMENT_BTN_CONTINUE = 2131558619;
        public static final int PAYMENT_BTN_START_NEW_PAYMENT = 2131558621;
        public static final int PAYMENT_TRANS_STAT_STATUS = 2131558632;
        public static final int PAYMENT_TRANS_STAT_SUCCESSFULLY_CANCELED_MSG = 2131558633;
        public static final int PAYMENT_CONFIRM_PAYMENT_TITLE = 2131558623;
        public static final int PAYMENT_CONFIRM_PAYMENT_MSG = 2131558622;
        public static final int PAYMENT_BTN_CONFIRM = 2131558618;
        public static final int PAYMENT_VERIFY_SIGNATURE_TITLE = 2131558635;
        public static final int PAYMENT_VERIFY_SIGNATURE_MSG;
        //Signature
        public static final int PAYMENT_SIGN_INSTRUCTION = 2131558629;
        public static final int PAYMENT_SIGN_BTN_CLEAR_SIGNATURE = 2131558626;
        public static final int PAYMENT_SIGN_CLEAR_LAST_WARNING = 2131558628;
        public static final int PAYMENT_SIGN_CLEAR_EXCEEDED = 2131558627;
        public static final int PAYMENT_SIGN_AGREEMENT = 2131558625;
        public static final int Successful_transaction = 2131558685;

        /**
         * Card Reader
         */
        public static final int BD_TRANSACTION_SELECT_APP = 2131558433;
        public static final int BD_TRANSACTION_PLEASE_WAIT = 2131558431;
        public static final int BD_TRANSACTION_ENTER_PIN = 2131558429;
        public static final int BD_TRANSACTION_SUCCESSFUL = 2131558434;
        public static final int BD_TRANSACTION_ABORTED = 2131558426;
        public static final int BD_TRANSACTION_DENIED = 2131558428;
        public static final int BD_TRANSACTION_CANCELLED = 2131558427;
        public static final int BD_TRANSACTION_REMOVE_CARD = 2131558432;
        public static final int BD_TRANSACTION_INSERT_CARD = 2131558430;
        /**
         * Enter PIN
         */
        public static final int ENTER_PIN = 2131558447;
        public static final int INVALID_FORMAT = 2131558595;
        public static final int MSG_ENABLE_BLUETOOTH = 2131558611;
        public static final int CHANGE_PIN_LBL_INSTRUCTION = 2131558441;
        public static final int CHANGE_PIN_LBL_PIN_NOT_MATCH = 2131558442;
        /**
         * Loading view
         */
        public static final int LOADING_VIEW_MSG_DEFAULT_LOADING;
        public static final int LOADING = 2131558598;

        /**
         * Sales History
         */
        public static final int SALES_BTN_CREDIT_SETTLEMENT = 2131558637;
        public static final int SALES_SEARCH_HINTS = 2131558656;
        public static final int SALES_TOTAL_UNSETTLED_AMT = 2131558657;
        public static final int SALES_NO_RECORDS = 2131558654;
        public static final int SALES_NO_RESULTS = 2131558655;
        //Sales Detail
        public static final int SALES_DETAIL_DESC = 2131558643;
        public static final int SALES_DETAIL_NO_DESC = 2131558645;
        public static final int SALES_DETAIL_TRANS_ID = 2131558649;
        public static final int SALES_DETAIL_RECEIPT_NO = 2131558646;
        public static final int SALES_DETAIL_TRANS_DATE = 2131558648;
        public static final int SALES_DETAIL_TRANS_TIME = 2131558650;
        public static final int SALES_DETAIL_CARD_APPLICATION = 2131558642;
        public static final int SALES_DETAIL_BATCH_NO = 2131558639;
        public static final int SALES_DETAIL_MID = 2131558644;
        public static final int SALES_DETAIL_TID = 2131558647;
        public static final int SALES_DETAIL_APPROVAL_CODE = 2131558638;
        //Sales Detail - void
        public static final int VOID_TRANS_ID = 2131558691;
        //Buttons
        public static final int SALES_DETAIL_BTN_VOID = 2131558641;
        public static final int SALES_DETAIL_BTN_RESEND = 2131558640;
        //Navigation bar title
        public static final int NAV_BAR_TITLE_SALES_HISTORY = 2131558615;
        public static final int NAV_BAR_TITLE_SALES_DETAIL = 2131558614;
        public static final int NAV_BAR_TITLE_CREDIT_SETTLEMENT = 2131558612;
        public static final int NAV_BAR_TITLE_VOID_PAYMENT = 2131558617;
        //Transaction Status
        public static final int SALES_HISTORY_TRANSACTION_STATUS_APPROVED_NAME = 2131558651;
        public static final int SALES_HISTORY_TRANSACTION_STATUS_VOIDED_NAME = 2131558653;
        public static final int SALES_HISTORY_TRANSACTION_STATUS_REVERSE_NAME = 2131558652;

        /**
         * Send receipt - resend
         */
        public static final int SEND_RECEIPT_BTN_SEND_RECEIPT = 2131558659;
        public static final int SEND_RECEIPT_THANK_YOU = 2131558665;
        public static final int SEND_RECEIPT_EMAIL = 2131558660;
        public static final int SEND_RECEIPT_PHONE_NUMBER = 2131558663;

        /**
         * Settlement
         */
        public static final int SETTLEMENT_CONFIRMATION = 2131558670;
        public static final int SETTLEMENT_CONFIRMATION_MSG = 2131558671;
        public static final int SETTLEMENT_STATUS = 2131558672;
        public static final int SETTLEMENT_TOTAL_AMOUNT = 2131558674;
        public static final int SETTLEMENT_TOTAL_TRANSACTION_COUNT = 2131558675;
        public static final int SETTLEMENT_SUCCESS_STATUS = 2131558673;

        /**
         * Void Payment
         */
        public static final int VOID_PAYMENT_SUCCESS = 2131558690;
        public static final int VOID_CONFIRMATION = 2131558688;
        public static final int VOID_CONFIRMATION_MSG = 2131558689;
        public static final int VOID_BTN_SEND_RECEIPT = 2131558687;

        //Invalid PIN Server response
        public static final int INVALID_INPUT_PIN = 2131558596;
        public static final int PINSERVER_TIMEOUT = 2131558636;

        //Send receipt - After card reader input
        public static final int SEND_RECEIPT_TITLE_RESEND = 2131558666;
        public static final int SEND_RECEIPT_RESENT = 2131558664;
        public static final int SEND_RECEIPT_PAYMENT_BEFORE = 2131558662;
        public static final int SEND_RECEIPT_PAYMENT_AFTER = 2131558661;
        public static final int SEND_RECEIPT_BTN_CANCEL_TRANSACTION = 2131558658;

        public static final int NAV_BAR_TITLE_SUPPORT = 2131558616;
        public static final int NAV_BAR_TITLE_RESEND_RECEIPT = 2131558613;

        //Send receipt - Payment
        public static final int BTN_SEND = 2131558440;


        /**
         * Support screen
         */
        public static final int SUPPORT_SUBHEADER_HOTLINE = 2131558684;
        public static final int SUPPORT_HOTLINE_BTN_CALL = 2131558677;
        public static final int SUPPORT_OPTION_USER_MANUAL = 2131558680;
        public static final int SUPPORT_OTHER = 2131558681;
        public static final int SUPPORT_PAY = 2131558682;
        public static final int SUPPORT_SERVICE = 2131558683;

        /**
         * Information screen
         **/
        public static final int BTN_CANCEL = 2131558437;

        /**
         * Info screen
         */
        public static final int INFO_OPTION_TNC = 2131558594;
        public static final int INFO_OPTION_PRIVACY_POLICY = 2131558593;
        public static final int INFO_OPTION_ABOUT = 2131558592;

        //Error codes
        public static final int ERROR_01;
        public static final int ERROR_02;
        public static final int ERROR_03;
        public static final int ERROR_04;
        public static final int ERROR_05;
        public static final int ERROR_06;
        public static final int ERROR_07;
        public static final int ERROR_08;
        public static final int ERROR_09;
        public static final int ERROR_10;
        public static final int ERROR_10001;
        public static final int ERROR_10004;
        public static final int ERROR_10006;
        public static final int ERROR_10007;
        public static final int ERROR_10008;
        public static final int ERROR_11;
        public static final int ERROR_12;
        public static final int ERROR_13;
        public static final int ERROR_14;
        public static final int ERROR_14001;
        public static final int ERROR_15;
        public static final int ERROR_16;
        public static final int ERROR_17;
        public static final int ERROR_17000;
        public static final int ERROR_18;
        public static final int ERROR_19;
        public static final int ERROR_19000;
        public static final int ERROR_20;
        public static final int ERROR_20000;
        public static final int ERROR_2001;
        public static final int ERROR_2002;
        public static final int ERROR_2004;
        public static final int ERROR_21;
        public static final int ERROR_22;
        public static final int ERROR_23;
        public static final int ERROR_24;
        public static final int ERROR_25;
        public static final int ERROR_26;
        public static final int ERROR_27;
        public static final int ERROR_28;
        public static final int ERROR_29;
        public static final int ERROR_30;
        public static final int ERROR_30001;
        public static final int ERROR_3011;
        public static final int ERROR_3012;
        public static final int ERROR_3020;
        public static final int ERROR_3021;
        public static final int ERROR_3030;
        public static final int ERROR_3031;
        public static final int ERROR_3032;
        public static final int ERROR_3040;
        public static final int ERROR_3041;
        public static final int ERROR_3042;
        public static final int ERROR_3043;
        public static final int ERROR_3044;
        public static final int ERROR_3045;
        public static final int ERROR_31;
        public static final int ERROR_32;
        public static final int ERROR_33;
        public static final int ERROR_34;
        public static final int ERROR_35;
        public static final int ERROR_36;
        public static final int ERROR_37;
        public static final int ERROR_38;
        public static final int ERROR_39;
        public static final int ERROR_40;
        public static final int ERROR_41;
        public static final int ERROR_42;
        public static final int ERROR_43;
        public static final int ERROR_44;
        public static final int ERROR_45;
        public static final int ERROR_46;
        public static final int ERROR_47;
        public static final int ERROR_48;
        public static final int ERROR_49;
        public static final int ERROR_50;
        public static final int ERROR_5555;
        public static final int ERROR_5110;
        public static final int ERROR_5111;
        public static final int ERROR_5112;
        public static final int ERROR_5114;
        public static final int ERROR_5115;
        public static final int ERROR_5120;
        public static final int ERROR_5131;
        public static final int ERROR_5132;
        public static final int ERROR_5020;
        public static final int ERROR_5013;
        public static final int ERROR_5014;
        public static final int ERROR_60000;
        public static final int ERROR_51;
        public static final int ERROR_52;
        public static final int ERROR_53;
        public static final int ERROR_54;
        public static final int ERROR_55;
        public static final int ERROR_56;
        public static final int ERROR_5010;
        public static final int ERROR_5011;
        public static final int ERROR_5012;
        public static final int ERROR_57;
        public static final int ERROR_58;
        public static final int ERROR_59;
        public static final int ERROR_60;
        public static final int ERROR_61;
        public static final int ERROR_62;
        public static final int ERROR_63;
        public static final int ERROR_64;
        public static final int ERROR_65;
        public static final int ERROR_66;
        public static final int ERROR_67;
        public static final int ERROR_68;
        public static final int ERROR_69;
        public static final int ERROR_70;
        public static final int ERROR_71;
        public static final int ERROR_72;
        public static final int ERROR_73;
        public static final int ERROR_74;
        public static final int ERROR_75;
        public static final int ERROR_76;
        public static final int ERROR_89;
        public static final int ERROR_90;
        public static final int ERROR_91;
        public static final int ERROR_92;
        public static final int ERROR_93;
        public static final int ERROR_94;
        public static final int ERROR_95;
        public static final int ERROR_96;
        public static final int ERROR_97;
        public static final int ERROR_99;
        public static final int ERROR_9001;
        public static final int ERROR_8090;
        public static final int ERROR_8091;
        public static final int ERROR_8092;
        public static final int ERROR_8093;
        public static final int ERROR_8101;
        public static final int ERROR_8102;
        public static final int ERROR_8103;
        public static final int ERROR_8104;
        public static final int ERROR_9010;
        public static final int ERROR_9011;
        public static final int ERROR_9012;
        public static final int ERROR_9013;

        /**
         * Toast
         */
        public static final int DEVICE_NOT_CONNECT = 2131558446;
        public static final int BTN_BACK_TO_SALES_DETAIL = 2131558436;
        public static final int BTN_BACK_TO_HOME = 2131558435;
        public static final int txt_invite_wow = 2131559046;

        public static final int txt_desc_service_pay = 2131559017;
        public static final int not_connected = 2131558916;
        public static final int activation_code = 2131558732;
        public static final int card_code = 2131558752;
        public static final int card_type = 2131558758;
        public static final int card_value = 2131558759;
        public static final int card_domestic = 2131558753;
        public static final int card_international = 2131558755;
        public static final int bluetooth_setting = 2131558748;
        public static final int register_retype_pin = 2131558952;
        public static final int register_merchant = 2131558951;
        public static final int ok = 2131558922;
        public static final int scan_bt_device = 2131558955;
        public static final int reload = 2131558953;
        public static final int connecting_bt_pos = 2131558785;
        public static final int scan_bt_pos_error = 2131558956;
        public static final int mobile_number = 2131558893;
        public static final int money_pay = 2131558897;
        public static final int description = 2131558788;
        public static final int mobile_recei_card_code = 2131558895;
        public static final int pin = 2131558937;
        public static final int telco = 2131558980;
        public static final int telco_select = 2131558981;
        public static final int bluetooth_connect = 2131558747;
        public static final int prepay = 2131558946;
        public static final int postpay = 2131558942;
        public static final int error_qpos_cmd_timeout;
        public static final int error_qpos_cashback_not_supported;
        public static final int error_qpos_mac_error;
        public static final int error_qpos_out_of_range;
        public static final int error_qpos_crc_error;
        public static final int error_qpos_comm_error;
        public static final int error_qpos_device_busy;
        public static final int error_qpos_device_no_response;
        public static final int error_qpos_command_not_available;
        public static final int error_qpos_input_invalid;
        public static final int error_qpos_zero_values;
        public static final int error_qpos_device_reset;
        public static final int error_qpos_unknown_error;
        public static final int error_qpos_invalid_format;
        public static final int error_timeout_content = 2131558856;
        public static final int error_service = 2131558852;
        public static final int error_network = 2131558820;
        public static final int txt_buy_protect = 2131559009;
        public static final int txt_swipe_card = 2131559077;
        public static final int error_time_out_read_audio = 2131558853;
        public static final int txt_buy_sim = 2131559010;
        public static final int txt_sim_number = 2131559076;
        public static final int txt_sim_data = 2131559075;
        public static final int total_number_of = 2131558993;
        public static final int service = 2131558969;
        public static final int total_amount = 2131558992;
        public static final int money_need_pay = 2131558896;
        public static final int buy = 2131558750;
        public static final int hint_amount_incorrect = 2131558882;
        public static final int error_pay_service = 2131558828;
        public static final int txt_electric_pay = 2131559018;
        public static final int scanning = 2131558957;
        public static final int msg_please_select_device = 2131558905;
        public static final int topup = 2131558991;
        public static final int txt_buy_virtual_visa = 2131559011;
        public static final int mobile_number_receiver = 2131558894;
        public static final int email_receive_invoice = 2131558795;
        public static final int select_application_and_guide = 2131558961;
        public static final int select_application;
        public static final int no_sign = 2131558913;
        public static final int please_confirm_that = 2131558938;
        public static final int no_reader_device_plugged = 2131558912;
        public static final int none_found = 2131558914;
        public static final int please_select_bt_name = 2131558941;
        public static final int title_paired_devices = 2131558989;
        public static final int title_other_devices = 2131558988;
        public static final int title_select_device = 2131558990;
        public static final int title_connected_devices = 2131558987;
        public static final int invalid_transaction = 2131558888;
        public static final int error_send_email_invoice_merchant = 2131558848;
        public static final int success_send_email_invoice_merchant = 2131558975;
        public static final int error_send_email_invoice_passenger = 2131558849;
        public static final int success_send_email_invoice_passenger = 2131558976;
        public static final int error_send_email_invoice_void_merchant = 2131558850;
        public static final int success_send_email_invoice_void_merchant = 2131558977;
        public static final int error_please_select_amount = 2131558829;
        public static final int error_please_select_telco = 2131558832;
        public static final int error_wrong_mobile = 2131558862;
        public static final int error_wrong_amount = 2131558859;
        public static final int error_no_input_mobile = 2131558823;
        public static final int error_no_input_amount = 2131558821;
        public static final int error_wrong_amount_format = 2131558860;
        public static final int email_receive_invoice_optional = 2131558796;
        public static final int error_wrong_email = 2131558861;
        public static final int error_no_input_email = 2131558822;
        public static final int txt_service_card_mobile = 2131559071;
        public static final int error_time_out_read_audio_please_reconnect = 2131558854;
        public static final int error_time_out_read_please_tap_for_reconnect = 2131558855;
        public static final int error_pass_min_6 = 2131558827;
        public static final int warning_ar_battery_low = 2131559083;
        public static final int txt_service_link = 2131559072;
        public static final int txt_service_pay = 2131559073;
        public static final int msg_please_swipe_card = 2131558906;
        public static final int msg_processing_card = 2131558908;
        public static final int card_not_support;
        public static final int error_info_login_bank;
        public static final int card_not_supported;
        public static final int invalid_icc_data;
        public static final int transaction_app_fail;
        public static final int transaction_denied;
        public static final int transaction_capk_fail;
        public static final int transaction_cancel;
        public static final int transaction_device_error;
        public static final int status_cancelled = 2131558973;
        public static final int transaction_terminated;
        public static final int transaction_not_icc;
        public static final int transaction_declined = 2131558998;
        public static final int missing_mandatory_data;
        public static final int check_internet;
        public static final int card_blocked_or_no_evm_apps;
        public static final int change_pin = 2131558761;
        public static final int card_value_select = 2131558760;
        public static final int status_successful = 2131558974;
        public static final int error;
        public static final int error_try_again;
        public static final int minute;
        public static final int seconds;
        public static final int please_select_app;
        public static final int msg_please_wait;
        public static final int msg_bluetooth_is_not_supported;
        public static final int msg_pinpad_connected;
        public static final int msg_pinpad_connection_is_closed;
        public static final int msg_failed_to_connect_to_reader;
        public static final int msg_failed_to_connect_to_pinpad;
        public static final int msg_connecting_device_please_wait;
        public static final int txt_loading;
        public static final int hours;
        public static final int SERVICE_CURRENTLY_NOT_AVAILABLE = 2131558667;
        public static final int FALLBACK_NOTI_SWIPE_CARD;
        public static final int SERVICE_ERROR_REQUEST_TIMEOUT;
        public static final int SERVICE_ERROR_SESSION_TIMEOUT_L2;
        public static final int error_4006_TRANSACTION_NOT_FOUND = 2131558805;
        public static final int error_4005_TRANSACTION_ALREADY_EXISTED = 2131558804;
        public static final int error_4002_GATEWAY_ISSUER_NOTFOUND = 2131558802;
        public static final int error_4001_GATEWAY_SERVICE_NOTFOUND = 2131558801;
        public static final int error_4016_CARD_READER_NOTFOUND = 2131558806;
        public static final int error_4004_GATEWAY_SERVICE_NOTFOUND = 2131558803;

        static {
            ALERT_BTN_NO = 2131558401;
            ALERT_BTN_OK = 2131558402;
            ALERT_BTN_YES = 2131558405;
            ALERT_PAYMENT_CANCEL_TRANSACTION_MSG = 2131558415;
            DEVICE_INSTRUCTION_INSERT_READER = 2131558445;
            ERROR_01 = 2131558448;
            ERROR_02 = 2131558449;
            ERROR_03 = 2131558450;
            ERROR_04 = 2131558451;
            ERROR_05 = 2131558452;
            ERROR_06 = 2131558453;
            ERROR_07 = 2131558454;
            ERROR_08 = 2131558455;
            ERROR_09 = 2131558456;
            ERROR_10 = 2131558457;
            ERROR_10001 = 2131558458;
            ERROR_10004 = 2131558459;
            ERROR_10006 = 2131558460;
            ERROR_10007 = 2131558461;
            ERROR_10008 = 2131558462;
            ERROR_11 = 2131558463;
            ERROR_12 = 2131558464;
            ERROR_13 = 2131558465;
            ERROR_14 = 2131558466;
            ERROR_14001 = 2131558467;
            ERROR_15 = 2131558468;
            ERROR_16 = 2131558469;
            ERROR_17 = 2131558470;
            ERROR_17000 = 2131558471;
            ERROR_18 = 2131558472;
            ERROR_19 = 2131558473;
            ERROR_19000 = 2131558474;
            ERROR_20 = 2131558475;
            ERROR_20000 = 2131558476;
            ERROR_2001 = 2131558477;
            ERROR_2002 = 2131558478;
            ERROR_2004 = 2131558479;
            ERROR_21 = 2131558480;
            ERROR_22 = 2131558481;
            ERROR_23 = 2131558482;
            ERROR_24 = 2131558483;
            ERROR_25 = 2131558484;
            ERROR_26 = 2131558485;
            ERROR_27 = 2131558486;
            ERROR_28 = 2131558487;
            ERROR_29 = 2131558488;
            ERROR_30 = 2131558489;
            ERROR_30001 = 2131558490;
            ERROR_3011 = 2131558491;
            ERROR_3012 = 2131558492;
            ERROR_3020 = 2131558493;
            ERROR_3021 = 2131558494;
            ERROR_3030 = 2131558495;
            ERROR_3031 = 2131558496;
            ERROR_3032 = 2131558497;
            ERROR_3040 = 2131558498;
            ERROR_3041 = 2131558499;
            ERROR_3042 = 2131558500;
            ERROR_3043 = 2131558501;
            ERROR_3044 = 2131558502;
            ERROR_3045 = 2131558503;
            ERROR_31 = 2131558504;
            ERROR_32 = 2131558505;
            ERROR_33 = 2131558506;
            ERROR_34 = 2131558507;
            ERROR_35 = 2131558508;
            ERROR_36 = 2131558509;
            ERROR_37 = 2131558510;
            ERROR_38 = 2131558511;
            ERROR_39 = 2131558512;
            ERROR_40 = 2131558513;
            ERROR_41 = 2131558514;
            ERROR_42 = 2131558515;
            ERROR_43 = 2131558516;
            ERROR_44 = 2131558517;
            ERROR_45 = 2131558518;
            ERROR_46 = 2131558519;
            ERROR_47 = 2131558520;
            ERROR_48 = 2131558521;
            ERROR_49 = 2131558522;
            ERROR_50 = 2131558523;
            ERROR_5010 = 2131558524;
            ERROR_5011 = 2131558525;
            ERROR_5012 = 2131558526;
            ERROR_5013 = 2131558527;
            ERROR_5014 = 2131558528;
            ERROR_5020 = 2131558529;
            ERROR_51 = 2131558530;
            ERROR_5110 = 2131558531;
            ERROR_5111 = 2131558532;
            ERROR_5112 = 2131558533;
            ERROR_5114 = 2131558534;
            ERROR_5115 = 2131558535;
            ERROR_5120 = 2131558536;
            ERROR_5131 = 2131558537;
            ERROR_5132 = 2131558538;
            ERROR_52 = 2131558539;
            ERROR_53 = 2131558540;
            ERROR_54 = 2131558541;
            ERROR_55 = 2131558542;
            ERROR_5555 = 2131558543;
            ERROR_56 = 2131558544;
            ERROR_57 = 2131558545;
            ERROR_58 = 2131558546;
            ERROR_59 = 2131558547;
            ERROR_60 = 2131558548;
            ERROR_60000 = 2131558549;
            ERROR_61 = 2131558550;
            ERROR_62 = 2131558551;
            ERROR_63 = 2131558552;
            ERROR_64 = 2131558553;
            ERROR_65 = 2131558554;
            ERROR_66 = 2131558555;
            ERROR_67 = 2131558556;
            ERROR_68 = 2131558557;
            ERROR_69 = 2131558558;
            ERROR_70 = 2131558559;
            ERROR_71 = 2131558560;
            ERROR_72 = 2131558561;
            ERROR_73 = 2131558562;
            ERROR_74 = 2131558563;
            ERROR_75 = 2131558564;
            ERROR_76 = 2131558565;
            ERROR_8090 = 2131558566;
            ERROR_8091 = 2131558567;
            ERROR_8092 = 2131558568;
            ERROR_8093 = 2131558569;
            ERROR_8101 = 2131558570;
            ERROR_8102 = 2131558571;
            ERROR_8103 = 2131558572;
            ERROR_8104 = 2131558573;
            ERROR_89 = 2131558574;
            ERROR_90 = 2131558575;
            ERROR_9001 = 2131558576;
            ERROR_9010 = 2131558577;
            ERROR_9011 = 2131558578;
            ERROR_9012 = 2131558579;
            ERROR_9013 = 2131558580;
            ERROR_91 = 2131558581;
            ERROR_92 = 2131558582;
            ERROR_93 = 2131558583;
            ERROR_94 = 2131558584;
            ERROR_95 = 2131558585;
            ERROR_96 = 2131558586;
            ERROR_97 = 2131558587;
            ERROR_99 = 2131558588;
            FALLBACK_NOTI_SWIPE_CARD = 2131558589;
            LOADING_VIEW_MSG_DEFAULT_LOADING = 2131558599;
            PAYMENT_VERIFY_SIGNATURE_MSG = 2131558634;
            SERVICE_ERROR_REQUEST_TIMEOUT = 2131558668;
            SERVICE_ERROR_SESSION_TIMEOUT_L2 = 2131558669;
            card_blocked_or_no_evm_apps = 2131558751;
            card_not_support = 2131558756;
            card_not_supported = 2131558757;
            check_internet = 2131558764;
            error = 2131558800;
            error_info_login_bank = 2131558818;
            error_qpos_cashback_not_supported = 2131558833;
            error_qpos_cmd_timeout = 2131558834;
            error_qpos_comm_error = 2131558835;
            error_qpos_command_not_available = 2131558836;
            error_qpos_crc_error = 2131558837;
            error_qpos_device_busy = 2131558838;
            error_qpos_device_no_response = 2131558839;
            error_qpos_device_reset = 2131558840;
            error_qpos_input_invalid = 2131558841;
            error_qpos_invalid_format = 2131558842;
            error_qpos_mac_error = 2131558843;
            error_qpos_out_of_range = 2131558844;
            error_qpos_unknown_error = 2131558845;
            error_qpos_zero_values = 2131558846;
            error_try_again = 2131558857;
            hours = 2131558884;
            invalid_icc_data = 2131558887;
            minute = 2131558891;
            missing_mandatory_data = 2131558892;
            msg_bluetooth_is_not_supported = 2131558899;
            msg_connecting_device_please_wait = 2131558900;
            msg_failed_to_connect_to_pinpad = 2131558901;
            msg_failed_to_connect_to_reader = 2131558902;
            msg_pinpad_connected = 2131558903;
            msg_pinpad_connection_is_closed = 2131558904;
            msg_please_wait = 2131558907;
            please_select_app = 2131558940;
            seconds = 2131558959;
            select_application = 2131558960;
            transaction_app_fail = 2131558995;
            transaction_cancel = 2131558996;
            transaction_capk_fail = 2131558997;
            transaction_denied = 2131558999;
            transaction_device_error = 2131559000;
            transaction_not_icc = 2131559001;
            transaction_terminated = 2131559002;
            txt_loading = 2131559048;
        }

        private string() {
        }
    }

    public static final class layout {
        public static final int activity_device;
        public static final int activity_inject_key;
        public static final int dsp_emv_app_dialog;
        public static final int item_autotext;
        public static final int item_bluetooth;
        public static final int item_list_device;
        public static final int view_enter_pin;
        public static final int view_signature;

        static {
            activity_device = 2131427359;
            activity_inject_key = 2131427362;
            dsp_emv_app_dialog = 2131427402;
            item_autotext = 2131427417;
            item_bluetooth = 2131427418;
            item_list_device = 2131427423;
            view_enter_pin = 2131427455;
            view_signature = 2131427457;
        }

        private layout() {
        }
    }

    public static final class id {
        public static final int listView;
        public static final int progressBar1;
        public static final int v_continue;
        public static final int v_info;
        public static final int cancelButton;
        public static final int appList;
        public static final int address;
        public static final int icon;
        public static final int signatureView1;
        public static final int webView1;
        public static final int v_line = 2131231182;
        public static final int name;
        public static final int imv_logo;
        public static final int clear;
        public static final int btn_bluetooth;
        public static final int tvAddrBluetooth;
        public static final int tvNameBluetooth;
        public static final int cancel;
        public static final int update = 2131231145;
        public static final int layoutListItemParent;
        public static final int TextView03 = 2131230740;
        public static final int action_settings = 2131230770;
        public static final int amount;
        public static final int bottom = 2131230792;
        public static final int container = 2131230825;
        public static final int textView = 2131231051;
        public static final int textView2 = 2131231053;
        public static final int tv_applicationlabel_pan;
        public static final int tv_holder_name;
        public static final int tv_tag;
        public static final int tv_title;
        public static final int v_bottom = 2131231162;

        static {
            address = 2131230776;
            amount = 2131230782;
            appList = 2131230783;
            btn_bluetooth = 2131230796;
            cancel = 2131230810;
            cancelButton = 2131230811;
            clear = 2131230821;
            icon = 2131230882;
            imv_logo = 2131230895;
            layoutListItemParent = 2131230911;
            listView = 2131230924;
            name = 2131230941;
            progressBar1 = 2131230964;
            signatureView1 = 2131231012;
            tvAddrBluetooth = 2131231080;
            tvNameBluetooth = 2131231082;
            tv_applicationlabel_pan = 2131231089;
            tv_holder_name = 2131231103;
            tv_tag = 2131231128;
            tv_title = 2131231130;
            v_continue = 2131231167;
            v_info = 2131231173;
            webView1 = 2131231210;
        }

        private id() {
        }
    }

    public static final class drawable {
        public static final int ic_mposvn = 2131165416;
        public static final int ic_next_rounded = 2131165421;
        public static final int listitem_even_selector;
        public static final int listitem_normal = 2131165479;
        public static final int listitem_odd_selector;
        public static final int listitem_pressed = 2131165481;
        public static final int listitem_selector = 2131165482;
        public static final int ic_bluetooth_paired;
        public static final int ic_bluetooth;
        public static final int bg_item_red = 2131165285;
        public static final int bg_item_white = 2131165286;
        public static final int bg_rectangle_corner = 2131165295;
        public static final int bg_rectang_corner_bottom = 2131165293;
        public static final int bg_for_text_left = 2131165280;
        public static final int bg_for_text_right = 2131165281;

        static {
            ic_bluetooth = 2131165363;
            ic_bluetooth_paired = 2131165364;
            listitem_even_selector = 2131165478;
            listitem_odd_selector = 2131165480;
        }

        private drawable() {
        }
    }

    public static final class dimen {

        /**
         * Text size
         */

        public static final int text_size_tiny = 2131099903;
        public static final int text_size_teeny = 2131099902;
        public static final int text_size_small = 2131099901;
        public static final int text_size_normal = 2131099900;
        public static final int text_size_large = 2131099898;
        public static final int text_size_larger = 2131099899;
        public static final int text_size_xlarge = 2131099904;
        public static final int text_size_xxlarge = 2131099905;
        public static final int text_size_huge = 2131099897;

        public static final int padding_large = 2131099883;
        public static final int padding_normal = 2131099885;

        public static final int item_news_padding = 2131099805;
        public static final int activity_horizontal_margin = 2131099723;
        public static final int mp_min_width_dialog_base = 2131099812;
        public static final int mp_padding_item = 2131099815;
        public static final int mp_padding_hafp_item = 2131099813;
        public static final int mp_padding_high = 2131099814;

        private dimen() {
        }
    }

}
