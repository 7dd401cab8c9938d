package hk.gov.solvalia.ogcms.rm;

public final class R {

	private R() {}

	public static abstract class Drawables {

		public static int drawableId = 0x7f0d0000;
	}
}
