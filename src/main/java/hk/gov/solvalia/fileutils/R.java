package hk.gov.solvalia.fileutils;

public final class R {
   private R() {
   }
}
