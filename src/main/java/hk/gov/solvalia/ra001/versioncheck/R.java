package hk.gov.solvalia.ra001.versioncheck;

public final class R {

	private R() {}
}
