package org.elderen.takeaway.client;

public class LogUtil {

  /**
   * For example, GlobalUtil.class gives "TakeawayElderen_GlobalUtil".
   */
  public static String makeLogTag(Class cls) {
      return "TakeawayElderen_" + cls.getSimpleName();
  }

}
