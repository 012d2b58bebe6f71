package com.raltevik.monetization;

public final class R {
    public static final class string {
        public static final int downloader_fail_head = 0x7f06000a;
        public static final int downloader_fail_msg = 0x7f06000b;
        public static final int downloader_progress = 0x7f06000c;
        public static final int downloader_progress_small = 0x7f06000d;
        public static final int downloader_request_head = 0x7f060007;
        public static final int downloader_request_msg = 0x7f060008;
        public static final int downloader_request_remove = 0x7f060009;
        public static final int payment_authorization_failed = 0x7f060051;
        public static final int payment_authorization_retry = 0x7f060052;
        public static final int payment_authorizing = 0x7f06005c;
        public static final int payment_confirm = 0x7f06004d;
        public static final int payment_confirm_message = 0x7f06004c;
        public static final int payment_confirmation = 0x7f06004b;
        public static final int payment_instructions = 0x7f06004e;
        public static final int payment_instructions_message = 0x7f06004f;
        public static final int purchase_enter_reference_number = 0x7f060049;
        public static final int purchase_error = 0x7f060050;
        public static final int purchase_error_data_unavailable = 0x7f06005d;
        public static final int purchase_error_failed_to_send_sms = 0x7f06005e;
        public static final int purchase_error_internal_error = 0x7f060064;
        public static final int purchase_error_locale_unavailable = 0x7f060063;
        public static final int purchase_error_network_error = 0x7f06005f;
        public static final int purchase_error_network_unavailable = 0x7f060060;
        public static final int purchase_error_purchase_data_not_found = 0x7f060061;
        public static final int purchase_error_server_error = 0x7f060062;
        public static final int purchase_failed_message = 0x7f060057;
        public static final int purchase_failed_restore_instructions = 0x7f060058;
        public static final int purchase_initializing = 0x7f060054;
        public static final int purchase_progress = 0x7f06004a;
        public static final int purchase_reference_number_invalid = 0x7f060053;
        public static final int purchase_restoration = 0x7f060048;
        public static final int purchase_succsessful = 0x7f060055;
        public static final int purchase_succsessful_message = 0x7f060056;
        public static final int purchase_waiting_for_country_selection = 0x7f060059;
        public static final int purchase_waiting_for_payment_confirmation = 0x7f06005b;
        public static final int purchase_waiting_for_payment_information = 0x7f06005a;
        public static final int runner_ask_inet_head = 0x7f060000;
        public static final int runner_ask_inet_msg = 0x7f060001;
        public static final int runner_cancel_head = 0x7f060005;
        public static final int runner_cancel_msg = 0x7f060006;
        public static final int runner_connecting = 0x7f060002;
        public static final int runner_fail_head = 0x7f060003;
        public static final int runner_fail_msg = 0x7f060004;
    }
}
