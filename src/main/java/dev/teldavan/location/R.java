package dev.teldavan.location;

/** Resources for the location library. */
public final class R {

  private R() {}

  public static final class drawable {
    public static int teldavan_location_notification = 0x7f08011a;

    private drawable() {}
  }
}
