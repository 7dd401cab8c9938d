package hk.gov.solvalia.httputils;

public final class R {

	private R() {}
}
