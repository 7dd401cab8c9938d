package hk.gov.solvalia.gas.ui;

public final class R {

	private R() {}

	public static abstract class Attributes {
		public static int[] attrsArray = {16842964, 2130968679, 2130968721, 2130968769, 2130968788};
		public static int attrB = 1;
		public static int attrC = 2;
		public static int attrD = 3;
		public static int attrE = 4;
	}

	public static abstract class Colors {
		public static int colorA = 2131099682;
		public static int colorB = 2131099706;
		public static int colorC = 2131099707;
	}

	public static abstract class Dimens {
		public static int dimenA = 2131165273;
		public static int dimenB = 2131165274;
		public static int dimenC = 2131165275;
	}

	public static abstract class Drawables {
		public static int drawableA = 2131230836;
		public static int drawableB = 2131230849;
		public static int drawableC = 2131230850;
		public static int drawableD = 2131230851;
		public static int drawableE = 2131230852;
		public static int drawableF = 2131230853;
		public static int drawableG = 2131230854;
		public static int drawableH = 2131230855;
		public static int drawableI = 2131230856;
		public static int drawableJ = 2131230857;
		public static int drawableK = 2131230858;
		public static int drawableL = 2131230859;
		public static int drawableM = 2131230861;
		public static int drawableN = 2131230864;
		public static int drawableO = 2131230865;
		public static int drawableP = 2131230866;
		public static int drawableQ = 2131230869;
		public static int drawableR = 2131230872;
		public static int drawableS = 2131230873;
		public static int drawableT = 2131230877;
		public static int drawableU = 2131230878;
	}

	public static abstract class Ids {
		public static int idA = 2131296401;
		public static int idB = 2131296403;
		public static int idC = 2131296405;
		public static int idD = 2131296406;
		public static int idE = 2131296407;
		public static int idF = 2131296409;
		public static int idG = 2131296417;
		public static int idH = 2131296418;
		public static int idI = 2131296419;
		public static int idJ = 2131296420;
		public static int idK = 2131296421;
		public static int idL = 2131296422;
		public static int idM = 2131296425;
		public static int idN = 2131296426;
		public static int idO = 2131296427;
		public static int idP = 2131296428;
		public static int idQ = 2131296429;
		public static int idR = 2131296448;
		public static int idS = 2131296449;
		public static int idT = 2131296450;
		public static int idU = 2131296452;
		public static int idV = 2131296453;
		public static int idW = 2131296454;
		public static int idX = 2131296458;
		public static int idY = 2131296459;
		public static int idZ = 2131296471;
		public static int idLowerA = 2131296262;
		public static int idLowerA0 = 2131296476;
		public static int idLowerB = 2131296263;
		public static int idLowerB0 = 2131296479;
		public static int idLowerC = 2131296326;
		public static int idLowerC0 = 2131296487;
		public static int idLowerD = 2131296327;
		public static int idLowerD0 = 2131296512;
		public static int idLowerE = 2131296328;
		public static int idLowerE0 = 2131296513;
		public static int idLowerF = 2131296348;
		public static int idLowerF0 = 2131296514;
		public static int idLowerG = 2131296351;
		public static int idLowerG0 = 2131296516;
		public static int idLowerH = 2131296352;
		public static int idLowerH0 = 2131296517;
		public static int idLowerI = 2131296353;
		public static int idLowerI0 = 2131296518;
		public static int idLowerJ = 2131296354;
		public static int idLowerJ0 = 2131296519;
		public static int idLowerK = 2131296363;
		public static int idLowerK0 = 2131296521;
		public static int idLowerL = 2131296365;
		public static int idLowerL0 = 2131296522;
		public static int idLowerM = 2131296366;
		public static int idLowerM0 = 2131296523;
		public static int idLowerN = 2131296367;
		public static int idLowerN0 = 2131296524;
		public static int idLowerO = 2131296368;
		public static int idLowerO0 = 2131296525;
		public static int idLowerP = 2131296369;
		public static int idLowerP0 = 2131296526;
		public static int idLowerQ = 2131296370;
		public static int idLowerQ0 = 2131296536;
		public static int idLowerR = 2131296371;
		public static int idLowerR0 = 2131296537;
		public static int idLowerS = 2131296373;
		public static int idLowerT = 2131296374;
		public static int idLowerU = 2131296377;
		public static int idLowerV = 2131296382;
		public static int idLowerW = 2131296383;
		public static int idLowerX = 2131296384;
		public static int idLowerY = 2131296385;
		public static int idLowerZ = 2131296393;
	}

	public static abstract class Integers {
		public static int integerA = 2130903040;
		public static int integerB = 2130903041;
	}

	public static abstract class Arrays {
		public static int arrayA = 2131361799;
		public static int arrayB = 2131361800;
	}

	public static abstract class Layouts {
		public static int layoutA = 2131492922;
		public static int layoutB = 2131492925;
		public static int layoutC = 2131492926;
		public static int layoutD = 2131492927;
		public static int layoutE = 2131492928;
		public static int layoutF = 2131492929;
		public static int layoutG = 2131492930;
		public static int layoutH = 2131492931;
		public static int layoutI = 2131492932;
		public static int layoutJ = 2131492933;
		public static int layoutK = 2131492934;
		public static int layoutL = 2131492935;
		public static int layoutM = 2131492936;
		public static int layoutN = 2131492938;
		public static int layoutO = 2131492939;
		public static int layoutP = 2131492946;
		public static int layoutLowerA = 2131492892;
		public static int layoutLowerB = 2131492893;
		public static int layoutLowerC = 2131492894;
		public static int layoutLowerD = 2131492895;
		public static int layoutLowerE = 2131492896;
		public static int layoutLowerF = 2131492897;
		public static int layoutLowerG = 2131492898;
		public static int layoutLowerH = 2131492901;
		public static int layoutLowerI = 2131492903;
		public static int layoutLowerJ = 2131492904;
		public static int layoutLowerK = 2131492905;
		public static int layoutLowerL = 2131492906;
		public static int layoutLowerM = 2131492907;
		public static int layoutLowerN = 2131492908;
		public static int layoutLowerO = 2131492910;
		public static int layoutLowerP = 2131492911;
		public static int layoutLowerQ = 2131492912;
		public static int layoutLowerR = 2131492913;
		public static int layoutLowerS = 2131492914;
		public static int layoutLowerT = 2131492915;
		public static int layoutLowerU = 2131492916;
		public static int layoutLowerV = 2131492917;
		public static int layoutLowerW = 2131492918;
		public static int layoutLowerX = 2131492919;
		public static int layoutLowerY = 2131492920;
		public static int layoutLowerZ = 2131492921;
	}

	public static abstract class Strings {
		public static int stringA = 2131624054;
		public static int stringB = 2131624055;
		public static int stringC = 2131624056;
		public static int stringD = 2131624059;
		public static int stringE = 2131624060;
		public static int stringF = 2131624061;
		public static int stringG = 2131624062;
		public static int stringH = 2131624063;
		public static int stringI = 2131624064;
		public static int stringJ = 2131624065;
		public static int stringK = 2131624097;
		public static int stringL = 2131624098;
		public static int stringM = 2131624101;
		public static int stringN = 2131624102;
		public static int stringO = 2131624104;
		public static int stringP = 2131624107;
		public static int stringQ = 2131624110;
		public static int stringR = 2131624111;
		public static int stringS = 2131624112;
		public static int stringT = 2131624115;
		public static int stringU = 2131624118;
		public static int stringV = 2131624119;
		public static int stringW = 2131624120;
		public static int stringX = 2131624126;
		public static int stringLowerA = 2131623963;
		public static int stringLowerB = 2131623966;
		public static int stringLowerC = 2131623967;
		public static int stringLowerD = 2131623968;
		public static int stringLowerE = 2131623969;
		public static int stringLowerF = 2131623970;
		public static int stringLowerG = 2131623971;
		public static int stringLowerH = 2131623972;
		public static int stringLowerI = 2131623987;
		public static int stringLowerJ = 2131623993;
		public static int stringLowerK = 2131624028;
		public static int stringLowerL = 2131624030;
		public static int stringLowerM = 2131624031;
		public static int stringLowerN = 2131624032;
		public static int stringLowerO = 2131624033;
		public static int stringLowerP = 2131624034;
		public static int stringLowerQ = 2131624035;
		public static int stringLowerR = 2131624036;
		public static int stringLowerS = 2131624037;
		public static int stringLowerT = 2131624038;
		public static int stringLowerU = 2131624039;
		public static int stringLowerV = 2131624041;
		public static int stringLowerW = 2131624042;
		public static int stringLowerX = 2131624044;
		public static int stringLowerY = 2131624045;
		public static int stringLowerZ = 2131624053;
	}

	public static abstract class Styles {
		public static int styleA = 2131689637;
	}
}
