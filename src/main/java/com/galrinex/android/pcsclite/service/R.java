package com.galrinex.android.pcsclite.service;

public final class R {
	public static final class attr {
	}

	public static final class color {
		public static final int aqua = 0x7f070009;
		public static final int black = 0x7f07000f;
		public static final int blue = 0x7f07000d;
		public static final int fuchsia = 0x7f070002;
		public static final int gray = 0x7f070005;
		public static final int green = 0x7f07000c;
		public static final int lime = 0x7f07000a;
		public static final int lite_blue = 0x7f070010;
		public static final int maroon = 0x7f070008;
		public static final int navy = 0x7f07000e;
		public static final int olive = 0x7f070006;
		public static final int purple = 0x7f070007;
		public static final int red = 0x7f070003;
		public static final int silver = 0x7f070004;
		public static final int teal = 0x7f07000b;
		public static final int white = 0x7f070000;
		public static final int yellow = 0x7f070001;
	}

	public static final class drawable {
		public static final int galrinex3000mp = 0x7f020000;
		public static final int copyright_blue = 0x7f020001;
		public static final int copyright_grey = 0x7f020002;
		public static final int ic_launcher = 0x7f020003;
		public static final int icon_about_tab = 0x7f020004;
		public static final int icon_license_tab = 0x7f020005;
		public static final int icon_status_tab = 0x7f020006;
		public static final int info_blue = 0x7f020007;
		public static final int info_grey = 0x7f020008;
		public static final int tool_blue = 0x7f020009;
		public static final int tool_grey = 0x7f02000a;
	}

	public static final class id {
		public static final int aboutScrollView = 0x7f080003;
		public static final int aboutTableDescription = 0x7f080004;
		public static final int iconImage = 0x7f080000;
		public static final int licenseOpenSSL1 = 0x7f08000c;
		public static final int licenseOpenSSL10 = 0x7f080015;
		public static final int licenseOpenSSL2 = 0x7f08000d;
		public static final int licenseOpenSSL3 = 0x7f08000e;
		public static final int licenseOpenSSL4 = 0x7f08000f;
		public static final int licenseOpenSSL5 = 0x7f080010;
		public static final int licenseOpenSSL6 = 0x7f080011;
		public static final int licenseOpenSSL7 = 0x7f080012;
		public static final int licenseOpenSSL8 = 0x7f080013;
		public static final int licenseOpenSSL9 = 0x7f080014;
		public static final int licensePcsc1 = 0x7f080017;
		public static final int licensePcsc2 = 0x7f080018;
		public static final int licensePcsc3 = 0x7f080019;
		public static final int licensePcsc4 = 0x7f08001a;
		public static final int licensePcsc5 = 0x7f08001b;
		public static final int licensePcsc6 = 0x7f08001c;
		public static final int licensePcsc7 = 0x7f08001d;
		public static final int licensePcsc8 = 0x7f08001e;
		public static final int licensePcsc9 = 0x7f08001f;
		public static final int licenseScrollView = 0x7f080009;
		public static final int licenseSrp1 = 0x7f080021;
		public static final int licenseSrp2 = 0x7f080022;
		public static final int licenseSrp3 = 0x7f080023;
		public static final int licenseSrp4 = 0x7f080024;
		public static final int licenseSrp5 = 0x7f080025;
		public static final int licenseSrp6 = 0x7f080026;
		public static final int licenseSrp7 = 0x7f080027;
		public static final int licenseSrp8 = 0x7f080028;
		public static final int licenseSrp9 = 0x7f080029;
		public static final int licenseTableItems = 0x7f08000a;
		public static final int licenseTitle = 0x7f080008;
		public static final int licenseTitleOpenSSL = 0x7f08000b;
		public static final int licenseTitlePcsc = 0x7f080016;
		public static final int licenseTitleSRP = 0x7f080020;
		public static final int mainCompanyInfo = 0x7f080007;
		public static final int mainDescription = 0x7f080005;
		public static final int mainPcscVersion = 0x7f080002;
		public static final int mainTitle = 0x7f080001;
		public static final int mainURL = 0x7f080006;
		public static final int statusScrollView = 0x7f08002b;
		public static final int statusTableHeading = 0x7f08002a;
		public static final int statusTableLayout = 0x7f08002c;
	}

	public static final class layout {
		public static final int about = 0x7f030000;
		public static final int license = 0x7f030001;
		public static final int main = 0x7f030002;
		public static final int status = 0x7f030003;
	}

	public static final class string {
		public static final int about_company = 0x7f050029;
		public static final int about_title = 0x7f05002b;
		public static final int activity_name = 0x7f050003;
		public static final int app_name = 0x7f050001;
		public static final int credential_interface_state_attached = 0x7f050033;
		public static final int credential_interface_state_detached = 0x7f050034;
		public static final int credential_state_available = 0x7f05002e;
		public static final int credential_state_exclusive = 0x7f050030;
		public static final int credential_state_in_use = 0x7f05002f;
		public static final int credential_state_not_present = 0x7f05002d;
		public static final int hello = 0x7f050000;
		public static final int license_heading = 0x7f050009;
		public static final int license_open_ssl_1 = 0x7f05000a;
		public static final int license_open_ssl_10 = 0x7f050013;
		public static final int license_open_ssl_2 = 0x7f05000b;
		public static final int license_open_ssl_3 = 0x7f05000c;
		public static final int license_open_ssl_4 = 0x7f05000d;
		public static final int license_open_ssl_5 = 0x7f05000e;
		public static final int license_open_ssl_6 = 0x7f05000f;
		public static final int license_open_ssl_7 = 0x7f050010;
		public static final int license_open_ssl_8 = 0x7f050011;
		public static final int license_open_ssl_9 = 0x7f050012;
		public static final int license_open_ssl_title = 0x7f050014;
		public static final int license_pcsc_1 = 0x7f050015;
		public static final int license_pcsc_2 = 0x7f050016;
		public static final int license_pcsc_3 = 0x7f050017;
		public static final int license_pcsc_4 = 0x7f050018;
		public static final int license_pcsc_5 = 0x7f050019;
		public static final int license_pcsc_6 = 0x7f05001a;
		public static final int license_pcsc_7 = 0x7f05001b;
		public static final int license_pcsc_8 = 0x7f05001c;
		public static final int license_pcsc_9 = 0x7f05001d;
		public static final int license_pcsc_title = 0x7f05001e;
		public static final int license_srp_1 = 0x7f050020;
		public static final int license_srp_2 = 0x7f050021;
		public static final int license_srp_3 = 0x7f050022;
		public static final int license_srp_4 = 0x7f050023;
		public static final int license_srp_5 = 0x7f050024;
		public static final int license_srp_6 = 0x7f050025;
		public static final int license_srp_7 = 0x7f050026;
		public static final int license_srp_8 = 0x7f050027;
		public static final int license_srp_9 = 0x7f050028;
		public static final int license_srp_title = 0x7f05001f;
		public static final int license_title = 0x7f05002c;
		public static final int main_default_description = 0x7f050005;
		public static final int main_icon_description = 0x7f050007;
		public static final int main_pcsc_version = 0x7f050006;
		public static final int main_title = 0x7f050004;
		public static final int main_url = 0x7f050008;
		public static final int pcsc_service_name = 0x7f050031;
		public static final int service_name = 0x7f050002;
		public static final int status_credential_interface = 0x7f050032;
		public static final int status_title = 0x7f05002a;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f060000;
		public static final int AppTheme = 0x7f060001;
		public static final int Theme_Transparent = 0x7f060002;
	}

	public static final class xml {
		public static final int device_filter_bt = 0x7f040000;
		public static final int device_filter_usb = 0x7f040001;
	}
}
