package cat.urysoft.legacy.rumbly;

public final class R {
	private R() { }
	public static final class layout {
		private layout() { }
		public static final int list = 2130903040;
	}
	public static final class id {
		private id() { }
		public static final int list = 2130837504;
	}
	public static final class xml {
		private xml() { }
		public static final int widget = 2130968576;
	}
	public static final class drawable {
		private drawable() { }
		public static final int icon = 2131034112;
	}
}
