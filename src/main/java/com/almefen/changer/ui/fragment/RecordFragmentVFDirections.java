/*
 * Builds navigation requests from the record screen: a static factory creates an action object.
 * The action keeps its arguments in a private map keyed by argument name and turns them into a
 * Bundle when getArguments is called. ActionToPermissions carries one CelebrityModel, and
 * ActionRecordToShare carries a video path and a RecordSize. Every argument is null-checked in the
 * constructor and in each setter, so once an action exists its map holds all of its keys. The
 * Bundle keys written here must match the keys the receiving side reads, such as
 * ShareFragmentVFArgs.fromBundle for videoPath and recordSize.
 */
package com.almefen.changer.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.almefen.changer.R;
import com.almefen.changer.models.CelebrityModel;

import java.io.Serializable;
import java.util.HashMap;

public class RecordFragmentVFDirections {
  /**
   * The private constructor leaves the static factories as the only way to use this class.
   */
  private RecordFragmentVFDirections() {
  }

  @NonNull
  public static ActionToPermissions actionToPermissions(@NonNull CelebrityModel selectedModel) {
    return new ActionToPermissions(selectedModel);
  }

  @NonNull
  public static ActionRecordToShare actionRecordToShare(@NonNull String videoPath,
      @NonNull RecordSize recordSize) {
    return new ActionRecordToShare(videoPath, recordSize);
  }

  public static class ActionToPermissions implements NavDirections {
    /**
     * Raw map from argument name to value. The constructor and the setter both write the
     * "selectedModel" key, so getSelectedModel and getArguments always find it.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionToPermissions(@NonNull CelebrityModel selectedModel) {
      // Rejecting null here means that no action returned by the factory lacks a model.
      if (selectedModel == null) {
        throw new IllegalArgumentException("Argument \"selectedModel\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("selectedModel", selectedModel);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionToPermissions setSelectedModel(@NonNull CelebrityModel selectedModel) {
      if (selectedModel == null) {
        throw new IllegalArgumentException("Argument \"selectedModel\" is marked as non-null but was passed a null value.");
      }
      // Replaces the model on this same object and returns it, so calls can be chained. Because
      // the action is mutable, its equals and hashCode results change with it.
      this.arguments.put("selectedModel", selectedModel);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      if (arguments.containsKey("selectedModel")) {
        CelebrityModel selectedModel = (CelebrityModel) arguments.get("selectedModel");
        // The writer is chosen from the declared class, not the runtime object. If CelebrityModel
        // implements Parcelable, the model is always written with putParcelable; otherwise a
        // Serializable type, which includes any enum, goes through putSerializable.
        if (Parcelable.class.isAssignableFrom(CelebrityModel.class) || selectedModel == null) {
          __outBundle.putParcelable("selectedModel", Parcelable.class.cast(selectedModel));
        } else if (Serializable.class.isAssignableFrom(CelebrityModel.class)) {
          __outBundle.putSerializable("selectedModel", Serializable.class.cast(selectedModel));
        } else {
          // Reached only when the model type is neither Parcelable nor Serializable. The failure
          // therefore surfaces when the arguments are read, not when the action is built.
          throw new UnsupportedOperationException(CelebrityModel.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __outBundle;
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public CelebrityModel getSelectedModel() {
      return (CelebrityModel) arguments.get("selectedModel");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionToPermissions that = (ActionToPermissions) object;
      // Two actions are equal only when they hold the same keys, equal models (null matching null)
      // and the same action id.
      if (arguments.containsKey("selectedModel") != that.arguments.containsKey("selectedModel")) {
        return false;
      }
      if (getSelectedModel() != null ? !getSelectedModel().equals(that.getSelectedModel()) : that.getSelectedModel() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Uses the 31-multiplier pattern over the model and the action id. For a model hash of 5 and
      // an action id of 7, the result is 31*(31*1+5)+7 = 1123.
      result = 31 * result + (getSelectedModel() != null ? getSelectedModel().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionToPermissions(actionId=" + getActionId() + "){"
          + "selectedModel=" + getSelectedModel()
          + "}";
    }

    @Override
    public int getActionId() {
      // This resource id takes part in equals, hashCode and toString, as well as telling the
      // navigation framework which action to run.
      return R.id.action_to_permissions;
    }
  }

  public static class ActionRecordToShare implements NavDirections {
    /**
     * Holds "videoPath" and "recordSize"; the constructor fills both after checking each one for
     * null.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionRecordToShare(@NonNull String videoPath, @NonNull RecordSize recordSize) {
      // The checks run in order, so a null videoPath is reported even when recordSize is also
      // null. No half-filled action escapes, because the constructor throws before returning.
      if (videoPath == null) {
        throw new IllegalArgumentException("Argument \"videoPath\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("videoPath", videoPath);
      if (recordSize == null) {
        throw new IllegalArgumentException("Argument \"recordSize\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("recordSize", recordSize);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionRecordToShare setVideoPath(@NonNull String videoPath) {
      if (videoPath == null) {
        throw new IllegalArgumentException("Argument \"videoPath\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("videoPath", videoPath);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionRecordToShare setRecordSize(@NonNull RecordSize recordSize) {
      if (recordSize == null) {
        throw new IllegalArgumentException("Argument \"recordSize\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("recordSize", recordSize);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      if (arguments.containsKey("videoPath")) {
        String videoPath = (String) arguments.get("videoPath");
        // The path goes in with putString under the same key that ShareFragmentVFArgs.fromBundle
        // reads back with getString.
        __outBundle.putString("videoPath", videoPath);
      }
      if (arguments.containsKey("recordSize")) {
        RecordSize recordSize = (RecordSize) arguments.get("recordSize");
        // Same declared-type rule as for the model: Parcelable first, then Serializable (enums
        // included), otherwise an exception.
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

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionRecordToShare that = (ActionRecordToShare) object;
      // Key presence and values are compared in a fixed order: videoPath, then recordSize, then
      // the action id.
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
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Folds videoPath, recordSize and the action id in that order, counting a null value as 0.
      result = 31 * result + (getVideoPath() != null ? getVideoPath().hashCode() : 0);
      result = 31 * result + (getRecordSize() != null ? getRecordSize().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionRecordToShare(actionId=" + getActionId() + "){"
          + "videoPath=" + getVideoPath()
          + ", recordSize=" + getRecordSize()
          + "}";
    }

    @Override
    public int getActionId() {
      return R.id.action_record_to_share;
    }
  }
}
