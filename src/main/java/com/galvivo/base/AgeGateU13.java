/*
 * Keeps one process-wide on/off flag. The singleton loads it from the shared Property store under
 * a fixed key when it is built, and writes it back only when setAgeGateU13 changes its value.
 */
package com.galvivo.base;

/**
 *
 * 캐이지 게이트 U13 설정 용
 *
 */
public class AgeGateU13 {

  private static final String KEY_AGE_GATE_U13 = "common.age_gate_u13";

  private static final AgeGateU13 ourInstance = new AgeGateU13();

  public static AgeGateU13 getInstance() {
    return ourInstance;
  }

  private boolean ageGateU13 = false;

  private AgeGateU13() {
    loadFromProperty();
    Logger.i("AgeGateU13", "\ncreate : Age Gate U13 = " + ageGateU13);
  }

  private void loadFromProperty() {
    Property prop = Property.getInstance();

    if(prop.isLoaded() == false) {
      prop.loadProperties();
    }

    String value = prop.getValue(KEY_AGE_GATE_U13);
    // A missing key leaves the flag false. parseBoolean returns true only for "true" in any letter
    // case, so any other text reads as false.
    if(value != null) {
      try {
        ageGateU13 = Boolean.parseBoolean(value);
      }
      catch (Exception e) {
        ageGateU13 = false;
      }
    }
  }

  private void saveToProperty() {
    Property.getInstance().setValue(KEY_AGE_GATE_U13, String.valueOf(ageGateU13));
    Property.getInstance().writeProperties();
  }

  /**
   * 나이 게이트를 설정한다.
   * @param ageGateU13 : 나이 제한 여부
   */
  public void setAgeGateU13(boolean ageGateU13) {
    // Skipping unchanged values avoids rewriting the property file on every call.
    if(this.ageGateU13 != ageGateU13) {
      this.ageGateU13 = ageGateU13;
      saveToProperty();
    }

    Logger.i("AgeGateU13", "\nsetAgeGateU13 : Age Gate U13 = " + this.ageGateU13);
  }

  /**
   * 나이 게이트의 설정 값을 얻음
   * @return 나이 제한 여부
   */
  public boolean getAgeGateU13() {
    return ageGateU13;
  }

  @Override
  public String toString() {
    return String.valueOf(ageGateU13);
  }

}
