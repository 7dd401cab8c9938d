package hk.gov.solvalia.govhkapps;

public final class R {

	private R() {}
}
