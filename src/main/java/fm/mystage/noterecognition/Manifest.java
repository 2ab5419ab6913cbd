/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package fm.mystage.noterecognition;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="fm.mystage.noterecognition.permission.C2D_MESSAGE";
  }
}
