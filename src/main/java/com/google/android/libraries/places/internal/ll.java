package com.google.android.libraries.places.internal;

public final class ll extends lm {
  public static mf a() {
    throw new NoSuchMethodError();
  }

  @Override
  public final int hashCode() {
    throw new NoSuchMethodError();
  }

  @Override
  public final boolean equals(Object object) {
    throw new NoSuchMethodError();
  }

  @Override
  public final String toString() {
    throw new NoSuchMethodError();
  }
}
