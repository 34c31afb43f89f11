/*
 * Names two policies, DEFAULT and STRING, whose empty bodies add no behaviour.
 */
package app.serial;

public enum LongPolicy {
  DEFAULT {},

  STRING {},
}
