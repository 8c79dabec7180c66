package jp.co.lanridex.PRJ013.resources;

public final class R {

	private R() {
	}

	public static final class drawable {

		private drawable() {
		}

		public static final int notify_col = 0x7f060063;
	}
}
