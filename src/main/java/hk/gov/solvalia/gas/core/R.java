package hk.gov.solvalia.gas.core;

public final class R {
   private R() {
   }

   public abstract static class ResourceIds {
      public static int first = 2131624026;
      public static int second = 2131624027;
      public static int third = 2131624048;
   }
}
