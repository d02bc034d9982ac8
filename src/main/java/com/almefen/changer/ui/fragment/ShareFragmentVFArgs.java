/*
 * Carries the share screen's two arguments, a video path and a RecordSize, between a Bundle and
 * typed getters. fromBundle reads and validates a Bundle, toBundle writes the same keys back, and
 * the nested Builder assembles a new instance either from scratch or from an existing one. Every
 * path into an instance either stores both keys with non-null values or throws. Instances have no
 * setters: changes go through a Builder, and its build method hands a copy of its map to the new
 * instance.
 */
package com.almefen.changer.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.io.Serializable;
import java.util.HashMap;

public class ShareFragmentVFArgs implements NavArgs {
  /**
   * Filled only while an instance is being constructed and never changed afterwards.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Creates an empty instance that only fromBundle uses; fromBundle fills both keys or throws
   * before returning it.
   */
  private ShareFragmentVFArgs() {
  }

  @SuppressWarnings("unchecked")
  private ShareFragmentVFArgs(@NonNull HashMap argumentsMap) {
    // Copies the builder's entries, so later setter calls on that builder do not alter this
    // instance.
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static ShareFragmentVFArgs fromBundle(@NonNull Bundle bundle) {
    ShareFragmentVFArgs __result = new ShareFragmentVFArgs();
    // Setting the class loader lets the Bundle unmarshal app classes, such as a Parcelable or
    // Serializable RecordSize.
    bundle.setClassLoader(ShareFragmentVFArgs.class.getClassLoader());
    // Required keys are checked in order, so a Bundle missing both keys reports videoPath. A key
    // that is present but holds null fails with a different message from a key that is absent.
    if (bundle.containsKey("videoPath")) {
      String videoPath;
      videoPath = bundle.getString("videoPath");
      if (videoPath == null) {
        throw new IllegalArgumentException("Argument \"videoPath\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("videoPath", videoPath);
    } else {
      throw new IllegalArgumentException("Required argument \"videoPath\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("recordSize")) {
      // The type test is on the declared class. A value of any other type stored under this key
      // fails the RecordSize cast with a ClassCastException.
      if (Parcelable.class.isAssignableFrom(RecordSize.class) || Serializable.class.isAssignableFrom(RecordSize.class)) {
        RecordSize recordSize = (RecordSize) bundle.get("recordSize");
        if (recordSize == null) {
          throw new IllegalArgumentException("Argument \"recordSize\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("recordSize", recordSize);
      } else {
        throw new UnsupportedOperationException(RecordSize.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      throw new IllegalArgumentException("Required argument \"recordSize\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings({"unchecked","GetterOnBuilder"})
  @NonNull
  public String getVideoPath() {
    return (String) arguments.get("videoPath");
  }

  @SuppressWarnings({"unchecked","GetterOnBuilder"})
  @NonNull
  public RecordSize getRecordSize() {
    return (RecordSize) arguments.get("recordSize");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __outBundle = new Bundle();
    // Writes the same keys that fromBundle reads, so a Bundle produced here can be read back by
    // fromBundle.
    if (arguments.containsKey("videoPath")) {
      String videoPath = (String) arguments.get("videoPath");
      __outBundle.putString("videoPath", videoPath);
    }
    if (arguments.containsKey("recordSize")) {
      RecordSize recordSize = (RecordSize) arguments.get("recordSize");
      // Same declared-type rule as in the direction classes: Parcelable first, then Serializable
      // (enums included), otherwise an exception.
      if (Parcelable.class.isAssignableFrom(RecordSize.class) || recordSize == null) {
        __outBundle.putParcelable("recordSize", Parcelable.class.cast(recordSize));
      } else if (Serializable.class.isAssignableFrom(RecordSize.class)) {
        __outBundle.putSerializable("recordSize", Serializable.class.cast(recordSize));
      } else {
        throw new UnsupportedOperationException(RecordSize.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __outBundle;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    ShareFragmentVFArgs that = (ShareFragmentVFArgs) object;
    // Compares key presence and values for both arguments. Unlike the direction classes, there is
    // no action id to compare.
    if (arguments.containsKey("videoPath") != that.arguments.containsKey("videoPath")) {
      return false;
    }
    if (getVideoPath() != null ? !getVideoPath().equals(that.getVideoPath()) : that.getVideoPath() != null) {
      return false;
    }
    if (arguments.containsKey("recordSize") != that.arguments.containsKey("recordSize")) {
      return false;
    }
    if (getRecordSize() != null ? !getRecordSize().equals(that.getRecordSize()) : that.getRecordSize() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // For a path hash p and a size hash s, the result is 31*(31+p)+s, with a null value counted as
    // 0.
    result = 31 * result + (getVideoPath() != null ? getVideoPath().hashCode() : 0);
    result = 31 * result + (getRecordSize() != null ? getRecordSize().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ShareFragmentVFArgs{"
        + "videoPath=" + getVideoPath()
        + ", recordSize=" + getRecordSize()
        + "}";
  }

  public static class Builder {
    /**
     * The builder's own mutable map: setters overwrite entries here, and build passes the map to a
     * constructor that copies it.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull ShareFragmentVFArgs original) {
      // Copies the entries of an existing instance into a new map, but the path and size objects
      // themselves are shared.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String videoPath, @NonNull RecordSize recordSize) {
      // Both values are checked before the builder is returned, so an instance built from this
      // builder holds both keys.
      if (videoPath == null) {
        throw new IllegalArgumentException("Argument \"videoPath\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("videoPath", videoPath);
      if (recordSize == null) {
        throw new IllegalArgumentException("Argument \"recordSize\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("recordSize", recordSize);
    }

    @NonNull
    public ShareFragmentVFArgs build() {
      // The constructor copies this map, so one builder can produce several independent instances.
      ShareFragmentVFArgs result = new ShareFragmentVFArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setVideoPath(@NonNull String videoPath) {
      if (videoPath == null) {
        throw new IllegalArgumentException("Argument \"videoPath\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("videoPath", videoPath);
      return this;
    }

    @NonNull
    public Builder setRecordSize(@NonNull RecordSize recordSize) {
      if (recordSize == null) {
        throw new IllegalArgumentException("Argument \"recordSize\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("recordSize", recordSize);
      return this;
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public String getVideoPath() {
      // Builder getters return the builder's current values, which may differ from those of the
      // instance it was copied from.
      return (String) arguments.get("videoPath");
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public RecordSize getRecordSize() {
      return (RecordSize) arguments.get("recordSize");
    }
  }
}
