package com.github.florent37.longshadow;

public final class R {
  private R() {}

  public static final class attr {
    public static final int shadow_angle=0x7f040156;
    public static final int shadow_color=0x7f040157;

    private attr() {}
  }
  public static final class styleable {
    public static final int LongShadow_shadow_angle = 0;
    public static final int LongShadow_shadow_color = 1;
    public static final int[] LongShadow={
      0x7f040156, 0x7f040157
    };

    private styleable() {}
  }
}
