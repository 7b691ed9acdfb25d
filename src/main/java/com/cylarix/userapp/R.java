package com.cylarix.userapp;

public final class R {
    private R() {
    }

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 2130903040;
        public static int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static int com_google_android_gms_fonts_certs_prod = 2130903042;
        public static int preloaded_fonts = 2130903043;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int button_bg = 2131099688;
        public static int dark_yellow = 2131099708;
        public static int dashboard_bg_color = 2131099709;
        public static int gray = 2131099758;
        public static int gray_2 = 2131099759;
        public static int green = 2131099760;
        public static int history_transparent_color = 2131099764;
        public static int login_text_color = 2131099766;
        public static int navigation_selector_icon_text_color = 2131100421;
        public static int red = 2131100433;
        public static int selector_bottom_nav_colors = 2131100440;
        public static int stroke_color = 2131100441;
        public static int tab_text_color = 2131100448;
        public static int toolbar_color = 2131100452;
        public static int white = 2131100455;
        public static int yellow = 2131100456;

        private color() {
        }
    }

    public static final class drawable {
        public static int add_money_background = 2131230840;
        public static int add_users = 2131230841;
        public static int amount_item_deselect = 2131230842;
        public static int b_nav_profile = 2131230845;
        public static int bank = 2131230846;
        public static int bannar = 2131230847;
        public static int baseline_account_box_24 = 2131230848;
        public static int bell = 2131230849;
        public static int bill = 2131230850;
        public static int boy = 2131230851;
        public static int businessman = 2131230860;
        public static int circle_tap = 2131230863;
        public static int close = 2131230864;
        public static int code = 2131230865;
        public static int dashboard_topbar_bg = 2131230885;
        public static int dateoffbirth = 2131230886;
        public static int document = 2131230898;
        public static int drive = 2131230899;
        public static int dropdown = 2131230900;
        public static int economy = 2131230901;
        public static int edit_text_stroke = 2131230902;
        public static int edittext_stroke_bg = 2131230903;
        public static int emailll = 2131230904;
        public static int folder = 2131231154;
        public static int history = 2131231157;
        public static int history_bg = 2131231158;
        public static int ic_launcher_background = 2131231171;
        public static int ic_launcher_foreground = 2131231172;
        public static int img = 2131231181;
        public static int img_1 = 2131231182;
        public static int img_2 = 2131231183;
        public static int insurance = 2131231185;
        public static int left_arrow = 2131231186;
        public static int link = 2131231187;
        public static int lockkkk = 2131231188;
        public static int login_reg_button_bg = 2131231189;
        public static int logout = 2131231190;
        public static int menu = 2131231212;
        public static int messenger = 2131231213;
        public static int messenger_bg = 2131231214;
        public static int monneeyyy = 2131231215;
        public static int nav_home = 2131231253;
        public static int nav_shopping_cart = 2131231254;
        public static int nav_video = 2131231255;
        public static int next = 2131231257;
        public static int nidcard = 2131231258;
        public static int order_history = 2131231272;
        public static int pin_code = 2131231273;
        public static int progress_drawable = 2131231274;
        public static int regular = 2131231275;
        public static int remittance = 2131231276;
        public static int right_arrow = 2131231277;
        public static int send_money = 2131231278;
        public static int smartphonbe = 2131231279;
        public static int spinner_with_icon = 2131231280;
        public static int splash_logo = 2131231281;
        public static int splash_logo_three = 2131231282;
        public static int splash_logo_two = 2131231283;
        public static int support = 2131231284;
        public static int tap = 2131231285;
        public static int telegram = 2131231286;
        public static int telegram_bg = 2131231287;
        public static int topup = 2131231291;
        public static int transfer = 2131231292;
        public static int users = 2131231293;
        public static int wallet = 2131231294;
        public static int whatsapp = 2131231295;
        public static int whatsapp_bg = 2131231296;
        public static int youtube = 2131231297;
        public static int youtube_bg = 2131231298;

        private drawable() {
        }
    }

    public static final class font {
        public static int poppins = 2131296256;
        public static int poppins_bold = 2131296257;
        public static int poppins_extrabold = 2131296258;
        public static int poppins_medium = 2131296259;
        public static int poppins_semibold = 2131296260;

        private font() {
        }
    }

    public static final class id {
        public static int aboutTv = 2131361888;
        public static int acNumberEt = 2131361889;
        public static int ac_numberEt = 2131361890;
        public static int accountImg = 2131361925;
        public static int accountLay = 2131361926;
        public static int accountNameEt = 2131361927;
        public static int accountNumberEt = 2131361928;
        public static int accountTv = 2131361929;
        public static int addMoneyBtn = 2131361953;
        public static int addMoneyTabLayout = 2131361954;
        public static int addMoneyViewPager = 2131361955;
        public static int addUserLay = 2131361956;
        public static int amount1Lay = 2131361964;
        public static int amount2Lay = 2131361965;
        public static int amount3Lay = 2131361966;
        public static int amount4Lay = 2131361967;
        public static int amountEt = 2131361968;
        public static int amountTv = 2131361969;
        public static int animationView = 2131361972;
        public static int appLogo = 2131361975;
        public static int autoPayLay = 2131361983;
        public static int autoPayment = 2131361984;
        public static int backBtn = 2131361986;
        public static int balanceTv = 2131361987;
        public static int balance_lay = 2131361988;
        public static int bankLogo = 2131361989;
        public static int bankNameTv = 2131361990;
        public static int bankTransferLay = 2131361991;
        public static int bannerTv = 2131361992;
        public static int billingDateEt = 2131361998;
        public static int bottomNavView = 2131362001;
        public static int branchTv = 2131362006;
        public static int cardView = 2131362011;
        public static int cardView2 = 2131362012;
        public static int cardView3 = 2131362013;
        public static int cardView4 = 2131362014;
        public static int cardView7 = 2131362015;
        public static int closeBtn = 2131362034;
        public static int complainLay = 2131362037;
        public static int conPassEt = 2131362039;
        public static int confirmBtn = 2131362040;
        public static int confirmPasswordEt = 2131362041;
        public static int confirmPinEt = 2131362042;
        public static int countryCodePicker = 2131362054;
        public static int countryLay = 2131362055;
        public static int countryTv = 2131362056;
        public static int create_account_btn = 2131362058;
        public static int create_account_login_btn = 2131362059;
        public static int customer_nameEt = 2131362063;
        public static int customer_numberEt = 2131362064;
        public static int date_tv = 2131362068;
        public static int details = 2131362080;
        public static int details_lay = 2131362081;
        public static int discount_tv = 2131362090;
        public static int districtNameEt = 2131362092;
        public static int divider = 2131362093;
        public static int divider2 = 2131362094;
        public static int divider3 = 2131362095;
        public static int docUpload = 2131362096;
        public static int drawer_layout = 2131362105;
        public static int drivePackLay = 2131362106;
        public static int duration_tv = 2131362108;
        public static int emailEt = 2131362118;
        public static int emailTv = 2131362119;
        public static int forgotPassBtn = 2131362145;
        public static int forgotPinBtn = 2131362146;
        public static int frameLayout = 2131362148;
        public static int gBanking = 2131362151;
        public static int gBankingImg = 2131362152;
        public static int gRecharge = 2131362153;
        public static int gRechargeImg = 2131362154;
        public static int g_m_bankingLay = 2131362155;
        public static int g_m_rechargeLay = 2131362156;
        public static int header_item = 2131362171;
        public static int header_menu = 2131362172;
        public static int historyLay = 2131362176;
        public static int history_type = 2131362177;
        public static int holderNameTv = 2131362178;
        public static int ibnTv = 2131362183;
        public static int imageView = 2131362191;
        public static int imageView2 = 2131362192;
        public static int imageView3 = 2131362193;
        public static int imageView4 = 2131362194;
        public static int imageView5 = 2131362195;
        public static int imageView6 = 2131362196;
        public static int imageView7 = 2131362197;
        public static int imageView8 = 2131362198;
        public static int imageView9 = 2131362199;
        public static int image_slider = 2131362202;
        public static int itemLogo = 2131362213;
        public static int itemRecycler = 2131362214;
        public static int itemRecyclerView = 2131362215;
        public static int item_icon = 2131362216;
        public static int item_logo = 2131362217;
        public static int item_name = 2131362218;
        public static int item_title = 2131362219;
        public static int lay_1 = 2131362224;
        public static int linearLayout = 2131362233;
        public static int linearLayout2 = 2131362234;
        public static int linearLayout3 = 2131362235;
        public static int linearLayout4 = 2131362236;
        public static int linearLayout5 = 2131362237;
        public static int linearLayout6 = 2131362238;
        public static int linearLayout7 = 2131362239;
        public static int linearLayout8 = 2131362240;
        public static int loginBtn = 2131362246;
        public static int mBankLogo = 2131362249;
        public static int main = 2131362250;
        public static int mainBalanceTv = 2131362251;
        public static int marqueeText = 2131362253;
        public static int messenger_img = 2131362279;
        public static int msCardLay = 2131362289;
        public static int msgTv = 2131362290;
        public static int myUserLay = 2131362315;
        public static int nameEt = 2131362316;
        public static int nameTv = 2131362317;
        public static int nav_container = 2131362318;
        public static int nav_ecommerce = 2131362319;
        public static int nav_email = 2131362320;
        public static int nav_home = 2131362321;
        public static int nav_name = 2131362322;
        public static int nav_phone = 2131362323;
        public static int nav_profile = 2131362324;
        public static int nav_video = 2131362325;
        public static int navigation_view = 2131362333;
        public static int newPasswordEt = 2131362337;
        public static int newPinEt = 2131362338;
        public static int no_data = 2131362341;
        public static int notification = 2131362345;
        public static int numberEt = 2131362349;
        public static int numberTv = 2131362350;
        public static int offerTv = 2131362352;
        public static int offer_name_tv = 2131362353;
        public static int okBtn = 2131362354;
        public static int oldPasswordEt = 2131362355;
        public static int oldPinEt = 2131362356;
        public static int operatorLogo = 2131362373;
        public static int order_id = 2131362374;
        public static int otpT = 2131362375;
        public static int otp_desc = 2131362376;
        public static int otp_four = 2131362377;
        public static int otp_one = 2131362378;
        public static int otp_three = 2131362379;
        public static int otp_two = 2131362380;
        public static int passEt = 2131362391;
        public static int payBillLay = 2131362395;
        public static int payBtn = 2131362396;
        public static int phnTv = 2131362399;
        public static int phoneEt = 2131362400;
        public static int pinEt = 2131362402;
        public static int pin_four = 2131362403;
        public static int pin_one = 2131362404;
        public static int pin_three = 2131362405;
        public static int pin_two = 2131362406;
        public static int postpaidBtn = 2131362409;
        public static int prepaidBtn = 2131362411;
        public static int priceTv = 2131362413;
        public static int price_tv = 2131362414;
        public static int profileImg = 2131362415;
        public static int progressBar = 2131362416;
        public static int rechargeLay = 2131362421;
        public static int recipient_name = 2131362422;
        public static int recipient_number = 2131362423;
        public static int referenceEt = 2131362426;
        public static int registerBtn = 2131362427;
        public static int regularPackLay = 2131362428;
        public static int relativeLayout = 2131362429;
        public static int remittanceLay = 2131362430;
        public static int resendBtn = 2131362432;
        public static int resend_lay = 2131362433;
        public static int secondLay = 2131362466;
        public static int sendBtn = 2131362470;
        public static int sendMoneyLay = 2131362471;
        public static int sendOtpBtn = 2131362472;
        public static int senderNumberEt = 2131362473;
        public static int sender_name = 2131362474;
        public static int sender_number = 2131362475;
        public static int spinner = 2131362494;
        public static int statusTv = 2131362511;
        public static int status_tv = 2131362512;
        public static int submitBtn = 2131362516;
        public static int tabLayout = 2131362519;
        public static int tapImage = 2131362534;
        public static int telegram_img = 2131362535;
        public static int textView = 2131362543;
        public static int textView2 = 2131362544;
        public static int textView3 = 2131362545;
        public static int textView4 = 2131362546;
        public static int textView6 = 2131362547;
        public static int textView7 = 2131362548;
        public static int textView8 = 2131362549;
        public static int tgCardLay = 2131362565;
        public static int timeTv = 2131362567;
        public static int titleTv = 2131362570;
        public static int toolbar = 2131362573;
        public static int toolbar2 = 2131362574;
        public static int toolbarNameTv = 2131362575;
        public static int toolbarNumberTv = 2131362576;
        public static int toolbar_profile_view = 2131362577;
        public static int toolbar_title = 2131362578;
        public static int transactionTypeTv = 2131362582;
        public static int transfer_amount = 2131362583;
        public static int trxIdEt = 2131362595;
        public static int updateBtn = 2131362600;
        public static int updatePasswordBtn = 2131362601;
        public static int updatePinBtn = 2131362602;
        public static int uploadProfile = 2131362603;
        public static int verifyBtn = 2131362605;
        public static int view = 2131362607;
        public static int viewPager = 2131362608;
        public static int whatsapp_img = 2131362619;
        public static int wpCardLay = 2131362624;
        public static int youtubeCardLay = 2131362630;
        public static int youtube_img = 2131362631;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_add_money = 2131558428;
        public static int activity_add_user = 2131558429;
        public static int activity_addmoney = 2131558430;
        public static int activity_bank_gateway = 2131558431;
        public static int activity_bank_transfer = 2131558432;
        public static int activity_change_password = 2131558433;
        public static int activity_complain = 2131558434;
        public static int activity_dev = 2131558435;
        public static int activity_drive_package = 2131558436;
        public static int activity_forgot = 2131558437;
        public static int activity_global_banking = 2131558438;
        public static int activity_global_recharge = 2131558439;
        public static int activity_history = 2131558440;
        public static int activity_login = 2131558441;
        public static int activity_main = 2131558442;
        public static int activity_mobile_banking = 2131558443;
        public static int activity_my_user = 2131558444;
        public static int activity_notification = 2131558445;
        public static int activity_pay_bill = 2131558446;
        public static int activity_pin = 2131558447;
        public static int activity_profile = 2131558448;
        public static int activity_recharge = 2131558449;
        public static int activity_refer_earn = 2131558450;
        public static int activity_register = 2131558451;
        public static int activity_regular_package = 2131558452;
        public static int activity_remittance = 2131558453;
        public static int activity_send_money = 2131558454;
        public static int activity_splash = 2131558455;
        public static int activity_verify = 2131558456;
        public static int bank_item_layout = 2131558457;
        public static int circular_progress_button = 2131558458;
        public static int drive_item_lay = 2131558476;
        public static int drive_purchase_layout = 2131558477;
        public static int fragment_add_money = 2131558479;
        public static int fragment_airtel = 2131558480;
        public static int fragment_auto_add_money = 2131558481;
        public static int fragment_banglalink = 2131558482;
        public static int fragment_dashboard = 2131558483;
        public static int fragment_grammen = 2131558484;
        public static int fragment_history = 2131558485;
        public static int fragment_inbox = 2131558486;
        public static int fragment_manual_add_money = 2131558487;
        public static int fragment_robi = 2131558488;
        public static int header_drawer_layout = 2131558489;
        public static int history_item_lay = 2131558490;
        public static int loading_layout = 2131558498;
        public static int m_banking_item_lay = 2131558504;
        public static int mobile_gateway_layout = 2131558519;
        public static int nav_item_custom = 2131558552;
        public static int response_dialog = 2131558560;
        public static int users_lay = 2131558568;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131689472;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int login_lottie = 2131886120;
        public static int signup_lottie = 2131886121;
        public static int splass = 2131886122;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951644;
        public static int did_you_not_receive_the_otp = 2131951682;
        public static int enter_your_4_digit_otp_here_and_if_you_don_t_find_the_otp_in_the_mail_box_then_check_the_spam_folder = 2131951684;
        public static int gcm_defaultSenderId = 2131951691;
        public static int google_api_key = 2131951692;
        public static int google_app_id = 2131951693;
        public static int google_crash_reporting_api_key = 2131951694;
        public static int google_storage_bucket = 2131951695;
        public static int project_id = 2131951806;
        public static int resend = 2131951807;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_CodeTele = 2132017241;
        public static int Theme_CodeTele = 2132017747;
        public static int bottom_style = 2132018329;
        public static int tab_text = 2132018330;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148225;
        public static int network_security_config = 2132148226;

        private xml() {
        }
    }
}
