package me.dm7.barcodescanner.core;

public final class R {
    public static final class color {
        public static final int viewfinder_border = 2131493000;//0x7f0c0088
        public static final int viewfinder_laser = 2131493001;//0x7f0c0089
        public static final int viewfinder_mask = 2131493002;//0x7f0c008a
    }
    public static final class id {
        public static final int camera_preview = 2131558771;//0x7f0d0173
        public static final int view_finder_view = 2131558772;//0x7f0d0174
		}
    public static final class integer {
        public static final int viewfinder_border_length = 2131296256;//0x7f090000
        public static final int viewfinder_border_width = 2131296257;//0x7f090001
		}
    public static final class layout {
        public static final int merge_camera_preview_view_finder = 2130903107;//0x7f030043
		}
	}
