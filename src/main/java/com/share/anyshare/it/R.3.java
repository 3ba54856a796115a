package com.share.anyshare.it;

public final class R {

    public static final class id {

        // aapt resource value: 0x7f090083
        public static int canceled = 0x7f090083;

        // aapt resource value: 0x7f09008d
        public static int change_mode_des = 0x7f09008d;

        // aapt resource value: 0x7f09008e
        public static int check = 0x7f09008e;

        // aapt resource value: 0x7f090091
        public static int child_content = 0x7f090091;

        // aapt resource value: 0x7f090094
        public static int clear = 0x7f090094;

        // aapt resource value: 0x7f090095
        public static int clear_history = 0x7f090095;

        // aapt resource value: 0x7f090097
        public static int click_view = 0x7f090097;

        // aapt resource value: 0x7f09009b
        public static int close_hint = 0x7f09009b;

        // aapt resource value: 0x7f09009e
        public static int common_pane = 0x7f09009e;

        // aapt resource value: 0x7f09009f
        public static int comp_size = 0x7f09009f;

        // aapt resource value: 0x7f0900a0
        public static int complete_bg = 0x7f0900a0;

        // aapt resource value: 0x7f0900a4
        public static int connect_to_jio = 0x7f0900a4;

        // aapt resource value: 0x7f0900a5
        public static int connect_to_pc = 0x7f0900a5;

        // aapt resource value: 0x7f0900a6
        public static int connection_check_icon = 0x7f0900a6;

        // aapt resource value: 0x7f0900a7
        public static int connection_check_item_action = 0x7f0900a7;

        // aapt resource value: 0x7f0900a8
        public static int connection_check_item_icon = 0x7f0900a8;

        // aapt resource value: 0x7f0900a9
        public static int connection_check_item_progress = 0x7f0900a9;

        // aapt resource value: 0x7f0900aa
        public static int connection_check_item_selected = 0x7f0900aa;

        // aapt resource value: 0x7f0900ab
        public static int connection_check_item_subtitle = 0x7f0900ab;

        // aapt resource value: 0x7f0900ac
        public static int connection_check_item_title = 0x7f0900ac;

        // aapt resource value: 0x7f0900ad
        public static int connection_check_item_top = 0x7f0900ad;

        // aapt resource value: 0x7f0900ae
        public static int connection_check_next = 0x7f0900ae;

        // aapt resource value: 0x7f0900af
        public static int connection_check_next_pane = 0x7f0900af;

        // aapt resource value: 0x7f0900b0
        public static int connection_check_rows = 0x7f0900b0;

        // aapt resource value: 0x7f0900b1
        public static int connection_check_shadow = 0x7f0900b1;

        // aapt resource value: 0x7f0900b2
        public static int connection_check_subtitle = 0x7f0900b2;

        // aapt resource value: 0x7f0900b3
        public static int connection_failure_code = 0x7f0900b3;

        // aapt resource value: 0x7f0900b4
        public static int connection_failure_details = 0x7f0900b4;

        // aapt resource value: 0x7f0900b5
        public static int connection_failure_reason = 0x7f0900b5;

        // aapt resource value: 0x7f0900b6
        public static int connection_message = 0x7f0900b6;

        // aapt resource value: 0x7f0900b7
        public static int connection_password_repair = 0x7f0900b7;

        // aapt resource value: 0x7f0900b8
        public static int connection_retry_group = 0x7f0900b8;

        // aapt resource value: 0x7f0900bb
        public static int container = 0x7f0900bb;

        // aapt resource value: 0x7f0900bc
        public static int content = 0x7f0900bc;

        // aapt resource value: 0x7f0900bf
        public static int content_pane = 0x7f0900bf;

        // aapt resource value: 0x7f0900c4
        public static int count = 0x7f0900c4;

        // aapt resource value: 0x7f0900c6
        public static int cover = 0x7f0900c6;

        // aapt resource value: 0x7f0900c8
        public static int creating_pane = 0x7f0900c8;

        // aapt resource value: 0x7f0900ca
        public static int current_storage = 0x7f0900ca;

        // aapt resource value: 0x7f0900d7
        public static int delete = 0x7f0900d7;

        // aapt resource value: 0x7f0900df
        public static int dev_ops = 0x7f0900df;

        // aapt resource value: 0x7f0900e3
        public static int direct_des = 0x7f0900e3;

        // aapt resource value: 0x7f0900e4
        public static int direct_item = 0x7f0900e4;

        // aapt resource value: 0x7f0900e5
        public static int direct_switch = 0x7f0900e5;

        // aapt resource value: 0x7f0900e6
        public static int direct_title = 0x7f0900e6;

        // aapt resource value: 0x7f0900ed
        public static int distance_hint = 0x7f0900ed;

        // aapt resource value: 0x7f0900ee
        public static int divider = 0x7f0900ee;

        // aapt resource value: 0x7f0900ef
        public static int done = 0x7f0900ef;

        // aapt resource value: 0x7f0900f9
        public static int drawer = 0x7f0900f9;

        // aapt resource value: 0x7f090100
        public static int edit = 0x7f090100;

        // aapt resource value: 0x7f090103
        public static int edittext = 0x7f090103;

        // aapt resource value: 0x7f090106
        public static int empty_layout = 0x7f090106;

        // aapt resource value: 0x7f090111
        public static int failed = 0x7f090111;

        // aapt resource value: 0x7f090112
        public static int feedback = 0x7f090112;

        // aapt resource value: 0x7f090113
        public static int feedback_pane = 0x7f090113;

        // aapt resource value: 0x7f090114
        public static int file_count = 0x7f090114;

        // aapt resource value: 0x7f090119
        public static int finish = 0x7f090119;

        // aapt resource value: 0x7f090123
        public static int fragment_container = 0x7f090123;

        // aapt resource value: 0x7f090125
        public static int free_up_bottom_sheet = 0x7f090125;

        // aapt resource value: 0x7f09012d
        public static int got_it = 0x7f09012d;

        // aapt resource value: 0x7f090130
        public static int greatApp = 0x7f090130;

        // aapt resource value: 0x7f090133
        public static int group_loss_hotspot = 0x7f090133;

        // aapt resource value: 0x7f090137
        public static int header = 0x7f090137;

        // aapt resource value: 0x7f090138
        public static int header_pane = 0x7f090138;

        // aapt resource value: 0x7f090139
        public static int header_parent = 0x7f090139;

        // aapt resource value: 0x7f09013f
        public static int hint = 0x7f09013f;

        // aapt resource value: 0x7f090140
        public static int history_bottom_pane = 0x7f090140;

        // aapt resource value: 0x7f090141
        public static int history_clear = 0x7f090141;

        // aapt resource value: 0x7f090142
        public static int history_content = 0x7f090142;

        // aapt resource value: 0x7f090143
        public static int history_date = 0x7f090143;

        // aapt resource value: 0x7f090144
        public static int history_date_check = 0x7f090144;

        // aapt resource value: 0x7f090145
        public static int history_delete_file = 0x7f090145;

        // aapt resource value: 0x7f090146
        public static int history_direction_panel = 0x7f090146;

        // aapt resource value: 0x7f090147
        public static int history_empty = 0x7f090147;

        // aapt resource value: 0x7f090148
        public static int history_icon = 0x7f090148;

        // aapt resource value: 0x7f090149
        public static int history_list = 0x7f090149;

        // aapt resource value: 0x7f09014a
        public static int history_more_action = 0x7f09014a;

        // aapt resource value: 0x7f09014b
        public static int history_page = 0x7f09014b;

        // aapt resource value: 0x7f09014c
        public static int history_progress = 0x7f09014c;

        // aapt resource value: 0x7f09014d
        public static int history_receive_size = 0x7f09014d;

        // aapt resource value: 0x7f09014e
        public static int history_receive_tab = 0x7f09014e;

        // aapt resource value: 0x7f09014f
        public static int history_receive_title = 0x7f09014f;

        // aapt resource value: 0x7f090150
        public static int history_row_check = 0x7f090150;

        // aapt resource value: 0x7f090151
        public static int history_row_done = 0x7f090151;

        // aapt resource value: 0x7f090152
        public static int history_row_icon = 0x7f090152;

        // aapt resource value: 0x7f090153
        public static int history_row_more = 0x7f090153;

        // aapt resource value: 0x7f090154
        public static int history_row_size = 0x7f090154;

        // aapt resource value: 0x7f090155
        public static int history_row_title = 0x7f090155;

        // aapt resource value: 0x7f090156
        public static int history_select_action = 0x7f090156;

        // aapt resource value: 0x7f090157
        public static int history_send_size = 0x7f090157;

        // aapt resource value: 0x7f090158
        public static int history_send_tab = 0x7f090158;

        // aapt resource value: 0x7f090159
        public static int history_send_title = 0x7f090159;

        // aapt resource value: 0x7f09015a
        public static int history_storage_error = 0x7f09015a;

        // aapt resource value: 0x7f09015f
        public static int hotspot = 0x7f09015f;

        // aapt resource value: 0x7f090160
        public static int hotspot_item = 0x7f090160;

        // aapt resource value: 0x7f090161
        public static int hotspot_mode = 0x7f090161;

        // aapt resource value: 0x7f090162
        public static int hotspot_mode_container = 0x7f090162;

        // aapt resource value: 0x7f090163
        public static int hotspot_pane = 0x7f090163;

        // aapt resource value: 0x7f090164
        public static int hotspot_qr = 0x7f090164;

        // aapt resource value: 0x7f090165
        public static int hotspot_switch = 0x7f090165;

        // aapt resource value: 0x7f090166
        public static int hotspot_title = 0x7f090166;

        // aapt resource value: 0x7f090168
        public static int icon = 0x7f090168;

        // aapt resource value: 0x7f090170
        public static int import_state = 0x7f090170;

        // aapt resource value: 0x7f090173
        public static int info = 0x7f090173;

        // aapt resource value: 0x7f090174
        public static int info_pane = 0x7f090174;

        // aapt resource value: 0x7f090177
        public static int invite_qr_image = 0x7f090177;

        // aapt resource value: 0x7f09017d
        public static int join_face = 0x7f09017d;

        // aapt resource value: 0x7f09017e
        public static int join_face_des = 0x7f09017e;

        // aapt resource value: 0x7f09017f
        public static int join_face_pane = 0x7f09017f;

        // aapt resource value: 0x7f090183
        public static int language = 0x7f090183;

        // aapt resource value: 0x7f090184
        public static int language_pane = 0x7f090184;

        // aapt resource value: 0x7f09018a
        public static int legal_back = 0x7f09018a;

        // aapt resource value: 0x7f09018b
        public static int legal_content = 0x7f09018b;

        // aapt resource value: 0x7f09018c
        public static int legal_error_message = 0x7f09018c;

        // aapt resource value: 0x7f09018d
        public static int legal_error_panel = 0x7f09018d;

        // aapt resource value: 0x7f09018e
        public static int legal_error_title = 0x7f09018e;

        // aapt resource value: 0x7f09018f
        public static int legal_progress = 0x7f09018f;

        // aapt resource value: 0x7f090190
        public static int legal_retry = 0x7f090190;

        // aapt resource value: 0x7f090191
        public static int legal_toolbar = 0x7f090191;

        // aapt resource value: 0x7f090192
        public static int legal_webview = 0x7f090192;

        // aapt resource value: 0x7f0901b8
        public static int mode = 0x7f0901b8;

        // aapt resource value: 0x7f0901b9
        public static int mode_faq = 0x7f0901b9;

        // aapt resource value: 0x7f0901ba
        public static int mode_text = 0x7f0901ba;

        // aapt resource value: 0x7f0901c1
        public static int more = 0x7f0901c1;

        // aapt resource value: 0x7f0901c3
        public static int msg = 0x7f0901c3;

        // aapt resource value: 0x7f0901dc
        public static int name = 0x7f0901dc;

        // aapt resource value: 0x7f0901dd
        public static int nav_holder = 0x7f0901dd;

        // aapt resource value: 0x7f0901e8
        public static int next = 0x7f0901e8;

        // aapt resource value: 0x7f0901e9
        public static int next_pane = 0x7f0901e9;

        // aapt resource value: 0x7f0901ec
        public static int no_rec_page = 0x7f0901ec;

        // aapt resource value: 0x7f0901f3
        public static int num = 0x7f0901f3;

        // aapt resource value: 0x7f0901f4
        public static int num_1 = 0x7f0901f4;

        // aapt resource value: 0x7f0901f5
        public static int number = 0x7f0901f5;

        // aapt resource value: 0x7f0901fa
        public static int ok = 0x7f0901fa;

        // aapt resource value: 0x7f0901fd
        public static int open = 0x7f0901fd;

        // aapt resource value: 0x7f090215
        public static int parent_view = 0x7f090215;

        // aapt resource value: 0x7f090217
        public static int path = 0x7f090217;

        // aapt resource value: 0x7f090219
        public static int pc_icon = 0x7f090219;

        // aapt resource value: 0x7f09021d
        public static int placeholder = 0x7f09021d;

        // aapt resource value: 0x7f090220
        public static int policy = 0x7f090220;

        // aapt resource value: 0x7f090225
        public static int progress = 0x7f090225;

        // aapt resource value: 0x7f090228
        public static int progress_pane = 0x7f090228;

        // aapt resource value: 0x7f090229
        public static int progress_parent_pane = 0x7f090229;

        // aapt resource value: 0x7f09022a
        public static int pwd = 0x7f09022a;

        // aapt resource value: 0x7f09022b
        public static int pwd_pane = 0x7f09022b;

        // aapt resource value: 0x7f09022c
        public static int qr_code = 0x7f09022c;

        // aapt resource value: 0x7f09022d
        public static int qr_code_pane = 0x7f09022d;

        // aapt resource value: 0x7f090231
        public static int real = 0x7f090231;

        // aapt resource value: 0x7f090232
        public static int rec_pc = 0x7f090232;

        // aapt resource value: 0x7f090233
        public static int rec_unit = 0x7f090233;

        // aapt resource value: 0x7f090234
        public static int receive = 0x7f090234;

        // aapt resource value: 0x7f090235
        public static int receive_failure_message = 0x7f090235;

        // aapt resource value: 0x7f090236
        public static int receive_size = 0x7f090236;

        // aapt resource value: 0x7f090237
        public static int received = 0x7f090237;

        // aapt resource value: 0x7f090239
        public static int recyclerView = 0x7f090239;

        // aapt resource value: 0x7f09023a
        public static int recyclerview = 0x7f09023a;

        // aapt resource value: 0x7f09023b
        public static int remove_ads = 0x7f09023b;

        // aapt resource value: 0x7f09023f
        public static int retry = 0x7f09023f;

        // aapt resource value: 0x7f090240
        public static int retry_pane = 0x7f090240;

        // aapt resource value: 0x7f090244
        public static int right = 0x7f090244;

        // aapt resource value: 0x7f090246
        public static int right_icon = 0x7f090246;

        // aapt resource value: 0x7f090248
        public static int ripple_expand = 0x7f090248;

        // aapt resource value: 0x7f090249
        public static int ripple_parent = 0x7f090249;

        // aapt resource value: 0x7f09024a
        public static int rocket = 0x7f09024a;

        // aapt resource value: 0x7f09024b
        public static int root = 0x7f09024b;

        // aapt resource value: 0x7f09024e
        public static int save = 0x7f09024e;

        // aapt resource value: 0x7f090251
        public static int save_path = 0x7f090251;

        // aapt resource value: 0x7f090254
        public static int scan_qr = 0x7f090254;

        // aapt resource value: 0x7f090255
        public static int scan_view = 0x7f090255;

        // aapt resource value: 0x7f090256
        public static int scan_view_big = 0x7f090256;

        // aapt resource value: 0x7f090257
        public static int scanner_permission_action = 0x7f090257;

        // aapt resource value: 0x7f090258
        public static int scanner_permission_panel = 0x7f090258;

        // aapt resource value: 0x7f090259
        public static int scanner_status = 0x7f090259;

        // aapt resource value: 0x7f090261
        public static int search = 0x7f090261;

        // aapt resource value: 0x7f090265
        public static int search_clear = 0x7f090265;

        // aapt resource value: 0x7f090267
        public static int search_cover = 0x7f090267;

        // aapt resource value: 0x7f090269
        public static int search_empty = 0x7f090269;

        // aapt resource value: 0x7f09026a
        public static int search_empty_cover = 0x7f09026a;

        // aapt resource value: 0x7f09026b
        public static int search_empty_hint = 0x7f09026b;

        // aapt resource value: 0x7f09026d
        public static int search_group_select = 0x7f09026d;

        // aapt resource value: 0x7f09026e
        public static int search_group_title = 0x7f09026e;

        // aapt resource value: 0x7f09026f
        public static int search_hint = 0x7f09026f;

        // aapt resource value: 0x7f090270
        public static int search_hint_1 = 0x7f090270;

        // aapt resource value: 0x7f090271
        public static int search_input_text = 0x7f090271;

        // aapt resource value: 0x7f090272
        public static int search_item_title = 0x7f090272;

        // aapt resource value: 0x7f090274
        public static int search_page = 0x7f090274;

        // aapt resource value: 0x7f090276
        public static int search_progress = 0x7f090276;

        // aapt resource value: 0x7f090277
        public static int search_recycler = 0x7f090277;

        // aapt resource value: 0x7f090278
        public static int search_result_title = 0x7f090278;

        // aapt resource value: 0x7f090279
        public static int search_select = 0x7f090279;

        // aapt resource value: 0x7f09027a
        public static int search_select_all = 0x7f09027a;

        // aapt resource value: 0x7f09027b
        public static int search_selected = 0x7f09027b;

        // aapt resource value: 0x7f09027c
        public static int search_send = 0x7f09027c;

        // aapt resource value: 0x7f09027d
        public static int search_size = 0x7f09027d;

        // aapt resource value: 0x7f09027f
        public static int search_thumb_hint = 0x7f09027f;

        // aapt resource value: 0x7f090280
        public static int search_toolbar = 0x7f090280;

        // aapt resource value: 0x7f090282
        public static int select = 0x7f090282;

        // aapt resource value: 0x7f090284
        public static int selected = 0x7f090284;

        // aapt resource value: 0x7f090285
        public static int selection_list_clear = 0x7f090285;

        // aapt resource value: 0x7f090286
        public static int selection_list_count = 0x7f090286;

        // aapt resource value: 0x7f090287
        public static int selection_list_icon = 0x7f090287;

        // aapt resource value: 0x7f090288
        public static int selection_list_item_root = 0x7f090288;

        // aapt resource value: 0x7f090289
        public static int selection_list_name = 0x7f090289;

        // aapt resource value: 0x7f09028a
        public static int selection_list_panel_root = 0x7f09028a;

        // aapt resource value: 0x7f09028b
        public static int selection_list_recycler = 0x7f09028b;

        // aapt resource value: 0x7f09028c
        public static int selection_list_remove = 0x7f09028c;

        // aapt resource value: 0x7f09028d
        public static int selection_list_size = 0x7f09028d;

        // aapt resource value: 0x7f09028e
        public static int selection_list_summary = 0x7f09028e;

        // aapt resource value: 0x7f09028f
        public static int selection_list_title = 0x7f09028f;

        // aapt resource value: 0x7f090291
        public static int send = 0x7f090291;

        // aapt resource value: 0x7f090292
        public static int send_pc = 0x7f090292;

        // aapt resource value: 0x7f090293
        public static int send_unit = 0x7f090293;

        // aapt resource value: 0x7f090294
        public static int sendmore = 0x7f090294;

        // aapt resource value: 0x7f090295
        public static int sent_size = 0x7f090295;

        // aapt resource value: 0x7f090296
        public static int set = 0x7f090296;

        // aapt resource value: 0x7f090297
        public static int set_battery = 0x7f090297;

        // aapt resource value: 0x7f090298
        public static int setting = 0x7f090298;

        // aapt resource value: 0x7f090299
        public static int shadow = 0x7f090299;

        // aapt resource value: 0x7f09029a
        public static int share = 0x7f09029a;

        // aapt resource value: 0x7f09029b
        public static int share_des = 0x7f09029b;

        // aapt resource value: 0x7f09029c
        public static int share_link = 0x7f09029c;

        // aapt resource value: 0x7f09029d
        public static int share_pane = 0x7f09029d;

        // aapt resource value: 0x7f0902a5
        public static int size = 0x7f0902a5;

        // aapt resource value: 0x7f0902a8
        public static int sl_admob_debug_status = 0x7f0902a8;

        // aapt resource value: 0x7f0902a9
        public static int sl_admob_debug_switch = 0x7f0902a9;

        // aapt resource value: 0x7f0902aa
        public static int sl_admob_debug_toolbar = 0x7f0902aa;

        // aapt resource value: 0x7f0902ab
        public static int sl_business_banner = 0x7f0902ab;

        // aapt resource value: 0x7f0902ac
        public static int sl_conn_connecting_animation = 0x7f0902ac;

        // aapt resource value: 0x7f0902ad
        public static int sl_conn_connecting_hint = 0x7f0902ad;

        // aapt resource value: 0x7f0902ae
        public static int sl_conn_connecting_root = 0x7f0902ae;

        // aapt resource value: 0x7f0902af
        public static int sl_conn_failure_code = 0x7f0902af;

        // aapt resource value: 0x7f0902b0
        public static int sl_conn_failure_hint = 0x7f0902b0;

        // aapt resource value: 0x7f0902b1
        public static int sl_conn_failure_or = 0x7f0902b1;

        // aapt resource value: 0x7f0902b2
        public static int sl_conn_failure_reason = 0x7f0902b2;

        // aapt resource value: 0x7f0902b3
        public static int sl_conn_failure_repair_action = 0x7f0902b3;

        // aapt resource value: 0x7f0902b4
        public static int sl_conn_failure_repair_message = 0x7f0902b4;

        // aapt resource value: 0x7f0902b5
        public static int sl_conn_failure_repair_panel = 0x7f0902b5;

        // aapt resource value: 0x7f0902b6
        public static int sl_conn_failure_retry = 0x7f0902b6;

        // aapt resource value: 0x7f0902b7
        public static int sl_conn_failure_retry_icon = 0x7f0902b7;

        // aapt resource value: 0x7f0902b8
        public static int sl_conn_failure_retry_label = 0x7f0902b8;

        // aapt resource value: 0x7f0902b9
        public static int sl_conn_failure_root = 0x7f0902b9;

        // aapt resource value: 0x7f0902ba
        public static int sl_conn_receive_back = 0x7f0902ba;

        // aapt resource value: 0x7f0902bb
        public static int sl_conn_receive_channel_android = 0x7f0902bb;

        // aapt resource value: 0x7f0902bc
        public static int sl_conn_receive_channel_panel = 0x7f0902bc;

        // aapt resource value: 0x7f0902bd
        public static int sl_conn_receive_channel_pc = 0x7f0902bd;

        // aapt resource value: 0x7f0902be
        public static int sl_conn_receive_channel_title = 0x7f0902be;

        // aapt resource value: 0x7f0902bf
        public static int sl_conn_receive_error_icon = 0x7f0902bf;

        // aapt resource value: 0x7f0902c0
        public static int sl_conn_receive_error_message = 0x7f0902c0;

        // aapt resource value: 0x7f0902c1
        public static int sl_conn_receive_error_pane = 0x7f0902c1;

        // aapt resource value: 0x7f0902c2
        public static int sl_conn_receive_group_loss_hotspot = 0x7f0902c2;

        // aapt resource value: 0x7f0902c3
        public static int sl_conn_receive_hotspot = 0x7f0902c3;

        // aapt resource value: 0x7f0902c4
        public static int sl_conn_receive_mode_chip = 0x7f0902c4;

        // aapt resource value: 0x7f0902c5
        public static int sl_conn_receive_mode_icon = 0x7f0902c5;

        // aapt resource value: 0x7f0902c6
        public static int sl_conn_receive_mode_text = 0x7f0902c6;

        // aapt resource value: 0x7f0902c7
        public static int sl_conn_receive_password = 0x7f0902c7;

        // aapt resource value: 0x7f0902c8
        public static int sl_conn_receive_permission_intro = 0x7f0902c8;

        // aapt resource value: 0x7f0902c9
        public static int sl_conn_receive_permission_item_action = 0x7f0902c9;

        // aapt resource value: 0x7f0902ca
        public static int sl_conn_receive_permission_item_description = 0x7f0902ca;

        // aapt resource value: 0x7f0902cb
        public static int sl_conn_receive_permission_item_number = 0x7f0902cb;

        // aapt resource value: 0x7f0902cc
        public static int sl_conn_receive_permission_item_progress = 0x7f0902cc;

        // aapt resource value: 0x7f0902cd
        public static int sl_conn_receive_permission_item_selected = 0x7f0902cd;

        // aapt resource value: 0x7f0902ce
        public static int sl_conn_receive_permission_item_title = 0x7f0902ce;

        // aapt resource value: 0x7f0902cf
        public static int sl_conn_receive_permission_list = 0x7f0902cf;

        // aapt resource value: 0x7f0902d0
        public static int sl_conn_receive_permission_next = 0x7f0902d0;

        // aapt resource value: 0x7f0902d1
        public static int sl_conn_receive_permission_next_pane = 0x7f0902d1;

        // aapt resource value: 0x7f0902d2
        public static int sl_conn_receive_permission_shadow = 0x7f0902d2;

        // aapt resource value: 0x7f0902d3
        public static int sl_conn_receive_permission_toolbar = 0x7f0902d3;

        // aapt resource value: 0x7f0902d4
        public static int sl_conn_receive_progress = 0x7f0902d4;

        // aapt resource value: 0x7f0902d5
        public static int sl_conn_receive_qr = 0x7f0902d5;

        // aapt resource value: 0x7f0902d6
        public static int sl_conn_receive_qr_area = 0x7f0902d6;

        // aapt resource value: 0x7f0902d7
        public static int sl_conn_receive_qr_pane = 0x7f0902d7;

        // aapt resource value: 0x7f0902d8
        public static int sl_conn_receive_retry = 0x7f0902d8;

        // aapt resource value: 0x7f0902d9
        public static int sl_conn_receive_root = 0x7f0902d9;

        // aapt resource value: 0x7f0902da
        public static int sl_conn_receive_scroll = 0x7f0902da;

        // aapt resource value: 0x7f0902db
        public static int sl_conn_receive_snack = 0x7f0902db;

        // aapt resource value: 0x7f0902dc
        public static int sl_conn_receive_snack_action = 0x7f0902dc;

        // aapt resource value: 0x7f0902dd
        public static int sl_conn_receive_snack_message = 0x7f0902dd;

        // aapt resource value: 0x7f0902de
        public static int sl_conn_receive_step_one = 0x7f0902de;

        // aapt resource value: 0x7f0902df
        public static int sl_conn_receive_step_one_number = 0x7f0902df;

        // aapt resource value: 0x7f0902e0
        public static int sl_conn_receive_step_two = 0x7f0902e0;

        // aapt resource value: 0x7f0902e1
        public static int sl_conn_receive_step_two_number = 0x7f0902e1;

        // aapt resource value: 0x7f0902e2
        public static int sl_conn_receive_steps = 0x7f0902e2;

        // aapt resource value: 0x7f0902e3
        public static int sl_conn_receive_storage_available = 0x7f0902e3;

        // aapt resource value: 0x7f0902e4
        public static int sl_conn_receive_storage_layout = 0x7f0902e4;

        // aapt resource value: 0x7f0902e5
        public static int sl_conn_receive_storage_progress = 0x7f0902e5;

        // aapt resource value: 0x7f0902e6
        public static int sl_conn_receive_storage_title = 0x7f0902e6;

        // aapt resource value: 0x7f0902e7
        public static int sl_conn_receive_title = 0x7f0902e7;

        // aapt resource value: 0x7f0902e8
        public static int sl_conn_receive_toolbar = 0x7f0902e8;

        // aapt resource value: 0x7f0902e9
        public static int sl_conn_scan_actions = 0x7f0902e9;

        // aapt resource value: 0x7f0902ea
        public static int sl_conn_scan_avatar_action = 0x7f0902ea;

        // aapt resource value: 0x7f0902eb
        public static int sl_conn_scan_back = 0x7f0902eb;

        // aapt resource value: 0x7f0902ec
        public static int sl_conn_scan_camera_detail = 0x7f0902ec;

        // aapt resource value: 0x7f0902ed
        public static int sl_conn_scan_camera_illustration = 0x7f0902ed;

        // aapt resource value: 0x7f0902ee
        public static int sl_conn_scan_discovery_list = 0x7f0902ee;

        // aapt resource value: 0x7f0902ef
        public static int sl_conn_scan_discovery_not_found = 0x7f0902ef;

        // aapt resource value: 0x7f0902f0
        public static int sl_conn_scan_discovery_radar = 0x7f0902f0;

        // aapt resource value: 0x7f0902f1
        public static int sl_conn_scan_discovery_retry = 0x7f0902f1;

        // aapt resource value: 0x7f0902f2
        public static int sl_conn_scan_discovery_search = 0x7f0902f2;

        // aapt resource value: 0x7f0902f3
        public static int sl_conn_scan_discovery_title = 0x7f0902f3;

        // aapt resource value: 0x7f0902f4
        public static int sl_conn_scan_help = 0x7f0902f4;

        // aapt resource value: 0x7f0902f5
        public static int sl_conn_scan_help_got_it = 0x7f0902f5;

        // aapt resource value: 0x7f0902f6
        public static int sl_conn_scan_help_step_1 = 0x7f0902f6;

        // aapt resource value: 0x7f0902f7
        public static int sl_conn_scan_help_step_2 = 0x7f0902f7;

        // aapt resource value: 0x7f0902f8
        public static int sl_conn_scan_help_step_3 = 0x7f0902f8;

        // aapt resource value: 0x7f0902f9
        public static int sl_conn_scan_open_camera = 0x7f0902f9;

        // aapt resource value: 0x7f0902fa
        public static int sl_conn_scan_qr_action = 0x7f0902fa;

        // aapt resource value: 0x7f0902fb
        public static int sl_conn_scan_receiver_avatar = 0x7f0902fb;

        // aapt resource value: 0x7f0902fc
        public static int sl_conn_scan_receiver_name = 0x7f0902fc;

        // aapt resource value: 0x7f0902fd
        public static int sl_conn_scan_root = 0x7f0902fd;

        // aapt resource value: 0x7f0902fe
        public static int sl_conn_scan_send_pc = 0x7f0902fe;

        // aapt resource value: 0x7f0902ff
        public static int sl_conn_scan_stage = 0x7f0902ff;

        // aapt resource value: 0x7f090300
        public static int sl_conn_scan_surface = 0x7f090300;

        // aapt resource value: 0x7f090301
        public static int sl_conn_scan_tips = 0x7f090301;

        // aapt resource value: 0x7f090302
        public static int sl_conn_scan_tips_message = 0x7f090302;

        // aapt resource value: 0x7f090303
        public static int sl_conn_scan_title = 0x7f090303;

        // aapt resource value: 0x7f090304
        public static int sl_conn_scan_toolbar = 0x7f090304;

        // aapt resource value: 0x7f090305
        public static int sl_conn_scan_viewfinder = 0x7f090305;

        // aapt resource value: 0x7f090306
        public static int sl_conn_success_detail = 0x7f090306;

        // aapt resource value: 0x7f090307
        public static int sl_conn_success_hero = 0x7f090307;

        // aapt resource value: 0x7f090308
        public static int sl_conn_success_root = 0x7f090308;

        // aapt resource value: 0x7f090309
        public static int sl_conn_success_route = 0x7f090309;

        // aapt resource value: 0x7f09030a
        public static int sl_conn_success_send = 0x7f09030a;

        // aapt resource value: 0x7f09030b
        public static int sl_conn_success_title = 0x7f09030b;

        // aapt resource value: 0x7f09030c
        public static int sl_conn_success_warning = 0x7f09030c;

        // aapt resource value: 0x7f09030d
        public static int sl_history_avatar = 0x7f09030d;

        // aapt resource value: 0x7f09030e
        public static int sl_history_categories = 0x7f09030e;

        // aapt resource value: 0x7f09030f
        public static int sl_history_date = 0x7f09030f;

        // aapt resource value: 0x7f090310
        public static int sl_history_date_rule_end = 0x7f090310;

        // aapt resource value: 0x7f090311
        public static int sl_history_date_rule_start = 0x7f090311;

        // aapt resource value: 0x7f090312
        public static int sl_history_detail_empty = 0x7f090312;

        // aapt resource value: 0x7f090313
        public static int sl_history_detail_error = 0x7f090313;

        // aapt resource value: 0x7f090314
        public static int sl_history_detail_list = 0x7f090314;

        // aapt resource value: 0x7f090315
        public static int sl_history_detail_loading = 0x7f090315;

        // aapt resource value: 0x7f090316
        public static int sl_history_detail_retry = 0x7f090316;

        // aapt resource value: 0x7f090317
        public static int sl_history_detail_toolbar = 0x7f090317;

        // aapt resource value: 0x7f090318
        public static int sl_history_dialog_cancel = 0x7f090318;

        // aapt resource value: 0x7f090319
        public static int sl_history_dialog_confirm = 0x7f090319;

        // aapt resource value: 0x7f09031a
        public static int sl_history_dialog_message = 0x7f09031a;

        // aapt resource value: 0x7f09031b
        public static int sl_history_dialog_title = 0x7f09031b;

        // aapt resource value: 0x7f09031c
        public static int sl_history_direction = 0x7f09031c;

        // aapt resource value: 0x7f09031d
        public static int sl_history_empty = 0x7f09031d;

        // aapt resource value: 0x7f09031e
        public static int sl_history_error = 0x7f09031e;

        // aapt resource value: 0x7f09031f
        public static int sl_history_item_icon = 0x7f09031f;

        // aapt resource value: 0x7f090320
        public static int sl_history_item_more = 0x7f090320;

        // aapt resource value: 0x7f090321
        public static int sl_history_item_name = 0x7f090321;

        // aapt resource value: 0x7f090322
        public static int sl_history_item_size = 0x7f090322;

        // aapt resource value: 0x7f090323
        public static int sl_history_list = 0x7f090323;

        // aapt resource value: 0x7f090324
        public static int sl_history_loading = 0x7f090324;

        // aapt resource value: 0x7f090325
        public static int sl_history_more = 0x7f090325;

        // aapt resource value: 0x7f090326
        public static int sl_history_more_progress = 0x7f090326;

        // aapt resource value: 0x7f090327
        public static int sl_history_preview_error = 0x7f090327;

        // aapt resource value: 0x7f090328
        public static int sl_history_preview_image = 0x7f090328;

        // aapt resource value: 0x7f090329
        public static int sl_history_preview_loading = 0x7f090329;

        // aapt resource value: 0x7f09032a
        public static int sl_history_preview_pager = 0x7f09032a;

        // aapt resource value: 0x7f09032b
        public static int sl_history_preview_thumb = 0x7f09032b;

        // aapt resource value: 0x7f09032c
        public static int sl_history_preview_thumbnails = 0x7f09032c;

        // aapt resource value: 0x7f09032d
        public static int sl_history_preview_toolbar = 0x7f09032d;

        // aapt resource value: 0x7f09032e
        public static int sl_history_retry = 0x7f09032e;

        // aapt resource value: 0x7f09032f
        public static int sl_history_summary = 0x7f09032f;

        // aapt resource value: 0x7f090330
        public static int sl_history_toolbar = 0x7f090330;

        // aapt resource value: 0x7f090331
        public static int sl_history_zip_confirm = 0x7f090331;

        // aapt resource value: 0x7f090332
        public static int sl_history_zip_entries = 0x7f090332;

        // aapt resource value: 0x7f090333
        public static int sl_history_zip_entry_detail = 0x7f090333;

        // aapt resource value: 0x7f090334
        public static int sl_history_zip_entry_name = 0x7f090334;

        // aapt resource value: 0x7f090335
        public static int sl_history_zip_message = 0x7f090335;

        // aapt resource value: 0x7f090336
        public static int sl_history_zip_primary = 0x7f090336;

        // aapt resource value: 0x7f090337
        public static int sl_history_zip_progress = 0x7f090337;

        // aapt resource value: 0x7f090338
        public static int sl_history_zip_progress_bar = 0x7f090338;

        // aapt resource value: 0x7f090339
        public static int sl_history_zip_progress_text = 0x7f090339;

        // aapt resource value: 0x7f09033a
        public static int sl_history_zip_progress_title = 0x7f09033a;

        // aapt resource value: 0x7f09033b
        public static int sl_history_zip_result = 0x7f09033b;

        // aapt resource value: 0x7f09033c
        public static int sl_history_zip_result_title = 0x7f09033c;

        // aapt resource value: 0x7f09033d
        public static int sl_history_zip_secondary = 0x7f09033d;

        // aapt resource value: 0x7f09033e
        public static int sl_history_zip_toolbar = 0x7f09033e;

        // aapt resource value: 0x7f09033f
        public static int sl_home_history = 0x7f09033f;

        // aapt resource value: 0x7f090340
        public static int sl_home_illustration = 0x7f090340;

        // aapt resource value: 0x7f090341
        public static int sl_home_invite = 0x7f090341;

        // aapt resource value: 0x7f090342
        public static int sl_home_receive = 0x7f090342;

        // aapt resource value: 0x7f090343
        public static int sl_home_root = 0x7f090343;

        // aapt resource value: 0x7f090344
        public static int sl_home_scroll = 0x7f090344;

        // aapt resource value: 0x7f090345
        public static int sl_home_send = 0x7f090345;

        // aapt resource value: 0x7f090346
        public static int sl_home_send_btn_ios = 0x7f090346;

        // aapt resource value: 0x7f090347
        public static int sl_home_send_btn_pc = 0x7f090347;

        // aapt resource value: 0x7f090348
        public static int sl_home_send_btn_phone = 0x7f090348;

        // aapt resource value: 0x7f090349
        public static int sl_home_send_tvTitle = 0x7f090349;

        // aapt resource value: 0x7f09034a
        public static int sl_home_send_view_exit = 0x7f09034a;

        // aapt resource value: 0x7f09034b
        public static int sl_home_settings = 0x7f09034b;

        // aapt resource value: 0x7f09034c
        public static int sl_home_title = 0x7f09034c;

        // aapt resource value: 0x7f09034d
        public static int sl_home_toolbar = 0x7f09034d;

        // aapt resource value: 0x7f09034e
        public static int sl_import_close = 0x7f09034e;

        // aapt resource value: 0x7f09034f
        public static int sl_import_invite = 0x7f09034f;

        // aapt resource value: 0x7f090350
        public static int sl_import_mode_back = 0x7f090350;

        // aapt resource value: 0x7f090351
        public static int sl_import_mode_page = 0x7f090351;

        // aapt resource value: 0x7f090352
        public static int sl_import_mode_title = 0x7f090352;

        // aapt resource value: 0x7f090353
        public static int sl_import_partial = 0x7f090353;

        // aapt resource value: 0x7f090354
        public static int sl_import_progress = 0x7f090354;

        // aapt resource value: 0x7f090355
        public static int sl_import_share_file = 0x7f090355;

        // aapt resource value: 0x7f090356
        public static int sl_import_status = 0x7f090356;

        // aapt resource value: 0x7f090357
        public static int sl_import_summary = 0x7f090357;

        // aapt resource value: 0x7f090358
        public static int sl_import_web_share = 0x7f090358;

        // aapt resource value: 0x7f090359
        public static int sl_invite_btnRetry = 0x7f090359;

        // aapt resource value: 0x7f09035a
        public static int sl_invite_icon_link = 0x7f09035a;

        // aapt resource value: 0x7f09035b
        public static int sl_invite_icon_qr_code = 0x7f09035b;

        // aapt resource value: 0x7f09035c
        public static int sl_invite_icon_what_app = 0x7f09035c;

        // aapt resource value: 0x7f09035d
        public static int sl_invite_img_qr_code = 0x7f09035d;

        // aapt resource value: 0x7f09035e
        public static int sl_invite_layout_qr_code = 0x7f09035e;

        // aapt resource value: 0x7f09035f
        public static int sl_invite_layout_share_link = 0x7f09035f;

        // aapt resource value: 0x7f090360
        public static int sl_invite_layout_what_app = 0x7f090360;

        // aapt resource value: 0x7f090361
        public static int sl_invite_llError = 0x7f090361;

        // aapt resource value: 0x7f090362
        public static int sl_invite_toolbar = 0x7f090362;

        // aapt resource value: 0x7f090363
        public static int sl_native_ad_badge = 0x7f090363;

        // aapt resource value: 0x7f090364
        public static int sl_native_ad_body = 0x7f090364;

        // aapt resource value: 0x7f090365
        public static int sl_native_ad_cta = 0x7f090365;

        // aapt resource value: 0x7f090366
        public static int sl_native_ad_exit_close = 0x7f090366;

        // aapt resource value: 0x7f090367
        public static int sl_native_ad_exit_confirm = 0x7f090367;

        // aapt resource value: 0x7f090368
        public static int sl_native_ad_exit_host = 0x7f090368;

        // aapt resource value: 0x7f090369
        public static int sl_native_ad_guideline = 0x7f090369;

        // aapt resource value: 0x7f09036a
        public static int sl_native_ad_headline = 0x7f09036a;
    }
}
