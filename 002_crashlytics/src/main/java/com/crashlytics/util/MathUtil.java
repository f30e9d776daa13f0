/*
 * Integer helpers giving the start coordinate that centers an item in a span, at a weighted point
 * or around a position.
 */
package com.crashlytics.util;

public class MathUtil {
  public static int middleAlign(int fullSize, int alignedSize) {
    return fullSize/2 - alignedSize/2;
  }
  
  public static int weightedAlign(int fullSize, int alignedSize, double weight) {
    return (int)(fullSize * weight - alignedSize/2.0);
  }
  
  public static int centerAt(int centerPosition, int height) {
    
    return centerPosition - height / 2;
  }
}
