package com.crashlytics.tools.android.onboard.dsl;

/**
 * A static method call looked for inside a given method of a class, such as Fabric.with inside
 * onCreate. Equal descriptions are equal objects, so they serve as map keys.
 */
public class NestedMethodInvocation {
  public final String className;
  public final String fullyQualifiedClass;
  public final String methodName;
  public final String parentMethod;

  /**
   * No argument may be null: equals and hashCode call methods on all four fields.
   */
  public NestedMethodInvocation(String className, String fullyQualifiedClass, String methodName,
      String parentMethod) {
    this.className = className;
    this.fullyQualifiedClass = fullyQualifiedClass;
    this.methodName = methodName;
    this.parentMethod = parentMethod;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }

    NestedMethodInvocation that = (NestedMethodInvocation) o;

    return className.equals(that.className)
        && fullyQualifiedClass.equals(that.fullyQualifiedClass)
        && methodName.equals(that.methodName)
        && parentMethod.equals(that.parentMethod);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal objects hash alike; a new field must go into
    // both.
    int result = className.hashCode();
    result = 31 * result + fullyQualifiedClass.hashCode();
    result = 31 * result + methodName.hashCode();
    result = 31 * result + parentMethod.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // For example "Fabric.with() in onCreate()"; fullyQualifiedClass is left out.
    return className + "." + methodName + "() in " + parentMethod + "()";
  }
}
