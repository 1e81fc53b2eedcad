package dmp.smarthome.client.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int bg=0x7f020000;
		public static final int closed=0x7f020001;
		public static final int empty=0x7f020002;
		public static final int ic_launcher=0x7f020003;
		public static final int lock=0x7f020004;
		public static final int lock_red=0x7f020005;
		public static final int open=0x7f020006;
		public static final int open_red=0x7f020007;
		public static final int preview=0x7f020008;
	}
	public static final class id {
		public static final int imageButton1=0x7f060008;
		public static final int imageViewBg=0x7f060000;
		public static final int imageViewClosed=0x7f060001;
		public static final int imageViewLock=0x7f060004;
		public static final int imageViewLockRed=0x7f060005;
		public static final int imageViewMask=0x7f060007;
		public static final int imageViewOpen=0x7f060002;
		public static final int imageViewOpenRed=0x7f060003;
		public static final int update=0x7f060006;
	}
	public static final class layout {
		public static final int main=0x7f030000;
		public static final int widget_layout=0x7f030001;
	}
	public static final class string {
		public static final int app_name=0x7f050000;
	}
	public static final class xml {
		public static final int widget_info=0x7f040000;
	}
}
