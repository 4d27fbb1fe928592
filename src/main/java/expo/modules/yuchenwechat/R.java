package expo.modules.yuchenwechat;

public final class R {
  private R() {}
}
