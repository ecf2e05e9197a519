/*
 * Supplies a per-install random identifier. The singleton loads a UUID from the Property store, or
 * creates and stores a new random one the first time, and renders it as compact Base64 text for
 * payloads.
 */
package com.galvivo.base;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 *
 * 하이브 애널리틱스에서 사용하는 데이터
 *
 */
class AnalyticsID {

  final static String KEY_ANALYTICS_ID = "common.analytics_id";

  private static final AnalyticsID ourInstance = new AnalyticsID();

  static AnalyticsID getInstance() {
    return ourInstance;
  }

  UUID uuid = null;

  private AnalyticsID() {
    loadFromProperty();

    // A new ID is generated and saved only when none is stored, so later instances reuse the same
    // one and the identifier stays stable.
    if(uuid == null) {
      createNewUUID();
      saveToProperty();
    }
  }

  private void loadFromProperty() {
    Property prop = Property.getInstance();

    if(prop.isLoaded() == false) {
      prop.loadProperties();
    }

    String value = prop.getValue(KEY_ANALYTICS_ID);
    if(value != null) {
      uuid = UUID.fromString(value);
    }
  }

  private void createNewUUID() {
    uuid = UUID.randomUUID();
  }

  private void saveToProperty() {
    if(uuid != null) {
      Property.getInstance().setValue(KEY_ANALYTICS_ID, uuid.toString());
      Property.getInstance().writeProperties();
    }
  }

  public void toDebugString() {

    // Logs the same 16 bytes three ways. BigInteger reads them as signed big-endian, so the
    // decimal form can be negative.
    ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.putLong(uuid.getLeastSignificantBits());
    bb.putLong(uuid.getMostSignificantBits());
    String base64Exp = Base64.encodeToString(bb.array(), Base64.NO_WRAP);
    BigInteger bi = new BigInteger(bb.array());

    Log.e("TEST", "\n UUID (HEX) = " + uuid.toString() + " [Size:" + uuid.toString().length() + "]");
    Log.e("TEST", "\n UUID (DEC) = " + bi.toString() + " [Size:" + bi.toString().length() + "]");
    Log.e("TEST", "\n UUID (Base64) = " + base64Exp + " [Size:" + base64Exp.length() + "]");
  }

  /**
   *
   * 스트링 형태로 제작 (base64)
   *
   * @return base64 UUID
   */
  @Override
  public String toString() {
    String str = null;
    if(uuid != null) {
      // Writes the low 64 bits and then the high 64 bits, each little-endian, into 16 bytes.
      // Base64 of 16 bytes is always 24 characters, ending in two padding signs.
      ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      bb.putLong(uuid.getLeastSignificantBits());
      bb.putLong(uuid.getMostSignificantBits());
      str = Base64.encodeToString(bb.array(), Base64.NO_WRAP);
    }
    else {
      // Falls back to Object's default text when no UUID is held.
      str = super.toString();
    }
    return str;
  }
}
