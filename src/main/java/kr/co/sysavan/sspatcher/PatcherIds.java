/*
 * Holds integer IDs for boolean and string resources in two nested classes. The values are
 * compile-time constants, so each must equal the ID the packaged resources use. Otherwise a lookup
 * returns a different resource or fails.
 */
package kr.co.sysavan.sspatcher;

public final class PatcherIds {
	/**
	 * IDs for boolean resources.
	 */
	public final static class BoolIds {
    	public static final int sspatcher_ssipdp_use_check_signature = 2131296264;
        public static final int sspatcher_ssudid_use_external_force = 2131296265;
        public static final int sspatcher_ssudid_use_external_under_android_m = 2131296266;
    }
	
	/**
	 * IDs for string resources.
	 */
	public final static class StringIds {
		public static final int sspatcher_check_update = 2131230785;
    	public static final int sspatcher_dlg_cancel = 2131230786;
    	public static final int sspatcher_dlg_confirm = 2131230787;
    	public static final int sspatcher_dlg_exit = 2131230788;
    	public static final int sspatcher_dlg_retry = 2131230789;
    	public static final int sspatcher_dlg_update = 2131230790;
    	public static final int sspatcher_fatal_dlg_title = 2131230791;
    	public static final int sspatcher_fatal_failed_to_connect_to_server = 2131230792;
    	public static final int sspatcher_network_airplane = 2131230793;
    	public static final int sspatcher_network_file_invalid = 2131230794;
    	public static final int sspatcher_network_file_not_downloaded = 2131230795;
    	public static final int sspatcher_network_not_available = 2131230796;
    	public static final int sspatcher_network_timeout = 2131230797;
    	public static final int sspatcher_notice_dlg_title = 2131230798;
    	public static final int sspatcher_patcher_updating_now = 2131230799;
	}
}
