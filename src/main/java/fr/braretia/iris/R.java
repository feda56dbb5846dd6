package fr.braretia.iris;

/* Auto-generated classes for resources */
public final class R {

	private R() {
		// class only contains nested resource classes
	}

	/**
	 * Layout resources used in application.
	 */
	public static final class layout {
		/** Layout for "note" widget. */
		public static int note_widget = 0x7f0b001f;

		/** Layout for "doc" widget. */
		public static int widget_doc = 0x7f0b0020;

		private layout() {
			// class only contains static int fields
		}
	} // class layout

	/**
	 * Drawable resources used in application.
	 */
	public static final class drawable {
		/** "Mail" contact icon. */
		public static int ic_contact_mail = 0x7f070072;

		/** "Phone" contact icon. */
		public static int ic_contact_phone = 0x7f070073;

		/** Launcher icon background. */
		public static int ic_launcher_bg = 0x7f070074;

		/** Launcher icon foreground. */
		public static int ic_launcher_fg = 0x7f070075;

		/** Magician image. */
		public static int magicien = 0x7f070076;

		/** Note icon. */
		public static int note_icon = 0x7f070077;

		private drawable() {
			// class only contains static int fields
		}
	} // class drawable

	/**
	 * Text string resources used in application.
	 */
	public static final class string {
		/** Application name. */
		public static int app_name = 0x7f0e0021;

		/** Phone number to display in user dialog boxes. */
		public static int activation_contact_phone_display = 0x7f0e001d;

		/** Phone number to contact for activation. */
		public static int activation_contact_phone = 0x7f0e001c;

		/** Complete mail address to send an activation email to. */
		public static int activation_contact_mail = 0x7f0e001b;

		/** Subject of mail message to send for activation. */
		public static int activation_mail_subject = 0x7f0e001e;

		/** Welcome title. */
		public static int welcome_title = 0x7f0e003e;

		/** Welcome text. */
		public static int welcome_text = 0x7f0e003d;

		/** Administration copyright text. */
		public static int admin_copyright = 0x7f0e001f;

		private string() {
			// class only contains static int fields
		}
	} // class string

	/**
	 * App's styles.
	 */
	public static final class style {
		/**
		 * Default theme.
		 */
		public static int AppTheme = 0x7f0f0005;

		/**
		 * Theme which removes everything from its screen.
		 */
		public static int Invisible = 0x7f0f00a2;

		private style() {
			// class only contains static int fields
		}
	} // class style

	/**
	 * Help page resources.
	 */
	public static final class raw {
		/** Help part 1: installation. */
		public static int aide_1_installer = 0x7f0d0000;

		/** Help part 2: licence. */
		public static int aide_2_licence = 0x7f0d0001;

		/** Help part 3: permissions. */
		public static int aide_3_autorisations = 0x7f0d0002;

		/** Help part 4: administration. */
		public static int aide_4_administration = 0x7f0d0003;

		private raw() {
			// class only contains static int fields
		}
	} // class raw

	/**
	 * XMLs used in app.
	 */
	public static final class xml {
		/** File paths resource. */
		public static int file_paths = 0x7f110000;

		/** Xml file describing note widget parameters. */
		public static int note_widget_info = 0x7f110002;

		/**
		 * Xml file describing note folder parameters.
		 */
		public static int note_folder_info = 0x7f110001;

		private xml() {
			// class only contains static int fields
		}
	} // class xml

	/**
	 * Identifiers used in app.
	 */
	public static final class id {
		/**
		 * Id of icon in "note" widget layout.
		 */
		public static int note_icon = 0x7f080077;

		/** Id of label in "note" widget layout. */
		public static int note_label = 0x7f080078;

		/** Id of root in "note" widget layout. */
		public static int note_root = 0x7f080079;

		/** Id of root in "doc" widget layout. */
		public static int doc_root = 0x7f08007a;

		/** Id of icon in "doc" widget layout. */
		public static int doc_icon = 0x7f08007b;

		/** Id of title in "doc" widget layout. */
		public static int doc_title = 0x7f08007c;

		private id() {
			// class only contains static int fields
		}
	} // class id

	/**
	 * Mipmaps used in app.
	 */
	public static final class mipmap {
		/** App icon. */
		public static int ic_launcher = 0x7f0c0000;

		private mipmap() {
			// class only contains static int fields
		}
	} // class mipmap
}
