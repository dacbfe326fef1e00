package com.melvavel.customdialogs;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040001;
        public static final int fade_out=0x7f040002;
    }
    public static final class attr {
        public static final int btnPopBg=0x7f01000e;
        public static final int popPasswordIcon=0x7f010010;
        public static final int popupBg=0x7f01000f;
        public static final int popupListLine=0x7f010012;
        public static final int popupTopbarBg=0x7f010011;
    }
    public static final class color {
        public static final int ad_btn_text_color=0x7f08000b;
        public static final int dialog_ui_msg_color=0x7f08000d;
        public static final int dialog_ui_title_color=0x7f08000c;
        public static final int transparent=0x7f080008;
    }
    public static final class dimen {
        public static final int dialog_btn_group_height=0x7f090006;
        public static final int dialog_btn_height=0x7f090005;
        public static final int dialog_padding_top=0x7f090002;
        public static final int dialog_topbar_padding_left=0x7f090003;
        public static final int dialog_topbar_padding_right=0x7f090004;
    }
    public static final class drawable {
        public static final int ad_btn_blue_large=0x7f020006;
        public static final int ad_btn_blue_large_n=0x7f020007;
        public static final int ad_btn_blue_large_p=0x7f020008;
        public static final int ad_btn_white_large=0x7f020009;
        public static final int ad_btn_white_large_n=0x7f02000a;
        public static final int ad_btn_white_large_p=0x7f02000b;
        public static final int contact_edit_del=0x7f02003f;
        public static final int contact_edit_del_f=0x7f020040;
        public static final int dlg_bottom=0x7f020048;
        public static final int dlg_middle=0x7f020049;
        public static final int dlg_top=0x7f02004a;
        public static final int dp_normal=0x7f02004f;
        public static final int dp_press=0x7f020050;
        public static final int menu_titile_icon=0x7f0203c2;
    }
    public static final class id {
        public static final int RLBtnGroup=0x7f0a01bb;
        public static final int body=0x7f0a01bd;
        public static final int cancelbutton=0x7f0a01bc;
        public static final int content=0x7f0a0171;
        public static final int file_counter=0x7f0a01ba;
        public static final int id=0x7f0a0008;
        public static final int ivIcon=0x7f0a0176;
        public static final int ivTitleIcon=0x7f0a01c4;
        public static final int lLTitleBar=0x7f0a01b4;
        public static final int llBtnPane=0x7f0a01c5;
        public static final int message=0x7f0a006c;
        public static final int midLayout=0x7f0a01b6;
        public static final int negativeButton=0x7f0a01c7;
        public static final int positiveButton=0x7f0a01c6;
        public static final int progress=0x7f0a01b7;
        public static final int progress_number=0x7f0a01b9;
        public static final int progress_percent=0x7f0a01b8;
        public static final int title=0x7f0a0076;
        public static final int topLayout=0x7f0a01c3;
        public static final int tvTitle=0x7f0a01b5;
    }
    public static final class integer {
        public static final int fade_ani_time=0x7f0c0001;
        public static final int slide_ani_time=0x7f0c0000;
    }
    public static final class layout {
        public static final int custom_alert_dialog_progress=0x7f030042;
        public static final int custom_progress_dialog=0x7f030043;
        public static final int dialog_custom_alert=0x7f030046;
    }
    public static final class string {
        public static final int cancel=0x7f0b007d;
        public static final int no=0x7f0b007f;
        public static final int std_picture=0x7f0b007c;
        public static final int yes=0x7f0b007e;
    }
    public static final class style {
        public static final int Dialog=0x7f0d0000;
        public static final int DialogText=0x7f0d0001;
        public static final int DialogText_Title=0x7f0d0002;
        public static final int DimLess_Transparent=0x7f0d0003;
        public static final int Theme_Transparent=0x7f0d0004;
    }
    public static final class styleable {
        public static final int[] CustomDialog={
            0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
            0x7f010012
        };
        public static final int CustomDialog_btnPopBg = 0;
        public static final int CustomDialog_popPasswordIcon = 2;
        public static final int CustomDialog_popupBg = 1;
        public static final int CustomDialog_popupListLine = 4;
        public static final int CustomDialog_popupTopbarBg = 3;
    }
}
