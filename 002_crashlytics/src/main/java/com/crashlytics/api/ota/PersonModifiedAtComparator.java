package com.crashlytics.api.ota;

import java.util.Comparator;

/**
 * Orders people by the time their status last changed, the most recent first; people without a
 * time come last.
 */
public class PersonModifiedAtComparator implements Comparator<Person> {

  @Override
  public int compare(Person p1, Person p2) {
    if (p1.overallStatusModifiedAt == null) {
      // Two missing times compare as equal, which keeps the ordering consistent.
      return p2.overallStatusModifiedAt == null ? 0 : 1;
    }
    if (p2.overallStatusModifiedAt == null) {
      return -1;
    }
    // The arguments are swapped so that the later time sorts first.
    return p2.overallStatusModifiedAt.compareTo(p1.overallStatusModifiedAt);
  }
}
