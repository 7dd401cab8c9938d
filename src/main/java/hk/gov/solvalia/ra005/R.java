package hk.gov.solvalia.ra005;

public final class R {

	private R() {}

	public static abstract class Ids {

		public static int idOne = 0x7f09004a;

		public static int idTwo = 0x7f09004b;

		public static int idThree = 0x7f09004c;

		public static int idFour = 0x7f09004d;

		public static int idFive = 0x7f09004f;

		public static int idSix = 0x7f090050;

		public static int idSeven = 0x7f090051;

		public static int idEight = 0x7f090052;

		public static int idNine = 0x7f090053;

		public static int idTen = 0x7f090054;

		public static int idEleven = 0x7f090055;

		public static int idTwelve = 0x7f090056;

		public static int idThirteen = 0x7f090057;

		public static int idFourteen = 0x7f090058;
	}

	public static abstract class Layouts {

		public static int layoutMain = 0x7f0c002d;
	}

	public static abstract class Dimens {

		public static int dimenOne = 0x7f0e0040;

		public static int dimenTwo = 0x7f0e0071;

		public static int dimenThree = 0x7f0e0074;

		public static int dimenFour = 0x7f0e007a;

		public static int dimenFive = 0x7f0e00bb;
	}
}
