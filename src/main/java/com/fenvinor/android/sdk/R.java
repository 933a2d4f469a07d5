package com.fenvinor.android.sdk;

public final class R {
    public static final class string {
        public static final int appdavis_app_name = 0x7f100022;
        public static final int appdavis_instream_ad_desc = 0x7f100023;
        public static final int appdavis_instream_ad_image_desc = 0x7f100024;
        public static final int appdavis_instream_ad_image_load_key = 0x7f100025;
        public static final int appdavis_instream_ad_sponsored = 0x7f100026;
        public static final int appdavis_instream_ad_title = 0x7f100027;
    }
    public static final class layout {
        public static final int appdavis_instream_internal_ad_view_landscape_photo = 0x7f0b0034;
        public static final int appdavis_instream_internal_ad_view_photo_bottom = 0x7f0b0035;
        public static final int appdavis_instream_internal_ad_view_photo_middle = 0x7f0b0036;
        public static final int appdavis_instream_internal_ad_view_text_only = 0x7f0b0037;
        public static final int appdavis_instream_internal_ad_view_thumbnail_middle = 0x7f0b0038;
        public static final int appdavis_instream_internal_ad_view_thumbnail_small = 0x7f0b0039;
        public static final int appdavis_instream_internal_ad_view_web = 0x7f0b003a;
    }
    public static final class drawable {
        public static final int appdavis_instream_placeholder = 0x7f08005b;
    }
    public static final class id {
        public static final int appdavis_instream_ad_image = 0x7f090024;
        public static final int appdavis_instream_ad_indicator = 0x7f090025;
        public static final int appdavis_instream_ad_sponsored = 0x7f090026;
        public static final int appdavis_instream_ad_text = 0x7f090027;
        public static final int appdavis_instream_ad_webview = 0x7f090028;
        public static final int appdavis_instream_ad_webview_frame = 0x7f090029;
        public static final int appdavis_instream_advertiser_icon = 0x7f09002a;
        public static final int appdavis_instream_advertiser_icon_indicator = 0x7f09002b;
        public static final int appdavis_instream_advertiser_name = 0x7f09002c;
    }
    public static final class dimen {
        public static final int appdavis_icon_device_zoom = 0x7f07004d;
        public static final int appdavis_instream_ls_p_desc_size = 0x7f07004e;
        public static final int appdavis_instream_ls_p_icon_image_h = 0x7f07004f;
        public static final int appdavis_instream_ls_p_icon_image_mr = 0x7f070050;
        public static final int appdavis_instream_ls_p_icon_image_w = 0x7f070051;
        public static final int appdavis_instream_ls_p_ll2_mb = 0x7f070052;
        public static final int appdavis_instream_ls_p_ll_mb = 0x7f070053;
        public static final int appdavis_instream_ls_p_ll_ml = 0x7f070054;
        public static final int appdavis_instream_ls_p_ll_mr = 0x7f070055;
        public static final int appdavis_instream_ls_p_main_image_h = 0x7f070056;
        public static final int appdavis_instream_ls_p_main_image_mb = 0x7f070057;
        public static final int appdavis_instream_ls_p_main_image_mr = 0x7f070058;
        public static final int appdavis_instream_ls_p_name_size = 0x7f070059;
        public static final int appdavis_instream_ls_p_sponsored_ml = 0x7f07005a;
        public static final int appdavis_instream_ls_p_sponsored_mr = 0x7f07005b;
        public static final int appdavis_instream_ls_p_sponsored_size = 0x7f07005c;
        public static final int appdavis_instream_ph_b_desc_size = 0x7f07005d;
        public static final int appdavis_instream_ph_b_icon_image_h = 0x7f07005e;
        public static final int appdavis_instream_ph_b_icon_image_mr = 0x7f07005f;
        public static final int appdavis_instream_ph_b_icon_image_w = 0x7f070060;
        public static final int appdavis_instream_ph_b_ll2_mb = 0x7f070061;
        public static final int appdavis_instream_ph_b_ll2_ml = 0x7f070062;
        public static final int appdavis_instream_ph_b_ll2_mr = 0x7f070063;
        public static final int appdavis_instream_ph_b_ll3_mb = 0x7f070064;
        public static final int appdavis_instream_ph_b_ll_pb = 0x7f070065;
        public static final int appdavis_instream_ph_b_ll_pt = 0x7f070066;
        public static final int appdavis_instream_ph_b_main_image_h = 0x7f070067;
        public static final int appdavis_instream_ph_b_main_image_mt = 0x7f070068;
        public static final int appdavis_instream_ph_b_name_size = 0x7f070069;
        public static final int appdavis_instream_ph_b_sponsored_ml = 0x7f07006a;
        public static final int appdavis_instream_ph_b_sponsored_mr = 0x7f07006b;
        public static final int appdavis_instream_ph_b_sponsored_size = 0x7f07006c;
        public static final int appdavis_instream_ph_m_desc_size = 0x7f07006d;
        public static final int appdavis_instream_ph_m_icon_image_h = 0x7f07006e;
        public static final int appdavis_instream_ph_m_icon_image_mr = 0x7f07006f;
        public static final int appdavis_instream_ph_m_icon_image_w = 0x7f070070;
        public static final int appdavis_instream_ph_m_ll_pb = 0x7f070071;
        public static final int appdavis_instream_ph_m_ll_pl = 0x7f070072;
        public static final int appdavis_instream_ph_m_ll_pr = 0x7f070073;
        public static final int appdavis_instream_ph_m_ll_pt = 0x7f070074;
        public static final int appdavis_instream_ph_m_main_image_h = 0x7f070075;
        public static final int appdavis_instream_ph_m_main_image_mb = 0x7f070076;
        public static final int appdavis_instream_ph_m_main_image_mt = 0x7f070077;
        public static final int appdavis_instream_ph_m_name_size = 0x7f070078;
        public static final int appdavis_instream_ph_m_sponsored_ml = 0x7f070079;
        public static final int appdavis_instream_ph_m_sponsored_mr = 0x7f07007a;
        public static final int appdavis_instream_ph_m_sponsored_size = 0x7f07007b;
        public static final int appdavis_instream_th_m_desc_size = 0x7f07007c;
        public static final int appdavis_instream_th_m_icon_image_h = 0x7f07007d;
        public static final int appdavis_instream_th_m_icon_image_mr = 0x7f07007e;
        public static final int appdavis_instream_th_m_icon_image_w = 0x7f07007f;
        public static final int appdavis_instream_th_m_ll2_mb = 0x7f070080;
        public static final int appdavis_instream_th_m_ll_pb = 0x7f070081;
        public static final int appdavis_instream_th_m_ll_pl = 0x7f070082;
        public static final int appdavis_instream_th_m_ll_pr = 0x7f070083;
        public static final int appdavis_instream_th_m_ll_pt = 0x7f070084;
        public static final int appdavis_instream_th_m_main_image_h = 0x7f070085;
        public static final int appdavis_instream_th_m_main_image_mb = 0x7f070086;
        public static final int appdavis_instream_th_m_main_image_mr = 0x7f070087;
        public static final int appdavis_instream_th_m_main_image_mt = 0x7f070088;
        public static final int appdavis_instream_th_m_main_image_w = 0x7f070089;
        public static final int appdavis_instream_th_m_name_size = 0x7f07008a;
        public static final int appdavis_instream_th_m_sponsored_ml = 0x7f07008b;
        public static final int appdavis_instream_th_m_sponsored_mr = 0x7f07008c;
        public static final int appdavis_instream_th_m_sponsored_size = 0x7f07008d;
        public static final int appdavis_instream_th_s_desc_size = 0x7f07008e;
        public static final int appdavis_instream_th_s_icon_image_h = 0x7f07008f;
        public static final int appdavis_instream_th_s_icon_image_mr = 0x7f070090;
        public static final int appdavis_instream_th_s_icon_image_w = 0x7f070091;
        public static final int appdavis_instream_th_s_ll2_mb = 0x7f070092;
        public static final int appdavis_instream_th_s_ll_pb = 0x7f070093;
        public static final int appdavis_instream_th_s_ll_pl = 0x7f070094;
        public static final int appdavis_instream_th_s_ll_pr = 0x7f070095;
        public static final int appdavis_instream_th_s_ll_pt = 0x7f070096;
        public static final int appdavis_instream_th_s_main_image_h = 0x7f070097;
        public static final int appdavis_instream_th_s_main_image_mr = 0x7f070098;
        public static final int appdavis_instream_th_s_main_image_w = 0x7f070099;
        public static final int appdavis_instream_th_s_name_size = 0x7f07009a;
        public static final int appdavis_instream_th_s_sponsored_ml = 0x7f07009b;
        public static final int appdavis_instream_th_s_sponsored_mr = 0x7f07009c;
        public static final int appdavis_instream_th_s_sponsored_size = 0x7f07009d;
        public static final int appdavis_instream_txt_desc_size = 0x7f07009e;
        public static final int appdavis_instream_txt_icon_image_h = 0x7f07009f;
        public static final int appdavis_instream_txt_icon_image_mr = 0x7f0700a0;
        public static final int appdavis_instream_txt_icon_image_w = 0x7f0700a1;
        public static final int appdavis_instream_txt_ll_pb = 0x7f0700a2;
        public static final int appdavis_instream_txt_ll_pl = 0x7f0700a3;
        public static final int appdavis_instream_txt_ll_pr = 0x7f0700a4;
        public static final int appdavis_instream_txt_ll_pt = 0x7f0700a5;
        public static final int appdavis_instream_txt_main_image_h = 0x7f0700a6;
        public static final int appdavis_instream_txt_main_image_mr = 0x7f0700a7;
        public static final int appdavis_instream_txt_main_image_w = 0x7f0700a8;
        public static final int appdavis_instream_txt_name_size = 0x7f0700a9;
        public static final int appdavis_instream_txt_sponsored_ml = 0x7f0700aa;
        public static final int appdavis_instream_txt_sponsored_mr = 0x7f0700ab;
        public static final int appdavis_instream_txt_sponsored_size = 0x7f0700ac;
        public static final int appdavis_instream_web_js_document_body_style_zoom = 0x7f0700ad;
    }
    public static final class color {
        public static final int dark_gray = 0x7f060062;
        public static final int gray = 0x7f060089;
    }
    public static final class attr {
        public static final int contentHeight = 0x7f010235;
        public static final int contentWidth = 0x7f010236;
        public static final int imageHeight = 0x7f010237;
        public static final int imageWidth = 0x7f010238;
        public static final int titlePadding = 0x7f010239;
    }
    public static final class styleable {
        public static final int[] IconAdView = {
            0x7f010235, 0x7f010236, 0x7f010237, 0x7f010238, 0x7f010239
        };
        public static final int IconAdView_contentHeight = 0;
        public static final int IconAdView_contentWidth = 1;
        public static final int IconAdView_imageHeight = 2;
        public static final int IconAdView_imageWidth = 3;
        public static final int IconAdView_titlePadding = 4;
    }
}
