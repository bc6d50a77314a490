package com.calrenix.gonilite;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_action_next_item=0x7f020000;
        public static final int ic_action_previous_item=0x7f020001;
        public static final int ic_action_remove=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int push=0x7f020005;
        public static final int settings=0x7f020006;
        public static final int splash=0x7f020007;
    }
    public static final class string {
        public static final int OKTitleWLServerUrl=0x7f050009;
        public static final int app_name=0x7f050000;
        public static final int cancel=0x7f050004;
        public static final int changeServerAddress=0x7f05000d;
        public static final int close=0x7f050003;
        public static final int directUpdateDownloadingMessage=0x7f050012;
        public static final int downloadingWebResourcesMessage=0x7f050011;
        public static final int error=0x7f050002;
        public static final int errorInvalidWLServerUrl=0x7f05000b;
        public static final int kb=0x7f050013;
        public static final int networkSettingsTitleWLServerUrl=0x7f050008;
        public static final int push_notification_title=0x7f050001;
        public static final int serverAddress=0x7f05000c;
        public static final int summaryWLServerUrl=0x7f050006;
        public static final int titleInvalidWLServerUrl=0x7f05000a;
        public static final int titleWLServerUrl=0x7f050007;
        public static final int wlAppIdTitle=0x7f05000f;
        public static final int wlAppVersionTitle=0x7f050010;
        public static final int wlWebResourcesCategory=0x7f05000e;
        public static final int worklightInitInternalError=0x7f050014;
        public static final int worklightInitNotEnoughSpace=0x7f050015;
        public static final int worklightSettingsTitle=0x7f050005;
    }
    public static final class xml {
        public static final int config=0x7f030000;
    }
}
