/*
 * Builds the navigation request from the search screen to the record screen by wrapping the chosen
 * CelebrityModel in an ActionMainToRecord. The model is null-checked in the constructor and in the
 * setter and kept in a private map under "selectedModel". getArguments turns that map into a
 * Bundle, while equals, hashCode and toString read the model back together with the action id.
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

public class SearchFragmentVFDirections {
  /**
   * Only the static factory below creates actions, so every action starts with a non-null model.
   */
  private SearchFragmentVFDirections() {
  }

  @NonNull
  public static ActionMainToRecord actionMainToRecord(@NonNull CelebrityModel selectedModel) {
    return new ActionMainToRecord(selectedModel);
  }

  public static class ActionMainToRecord implements NavDirections {
    /**
     * Maps argument names to values; the only key ever written is "selectedModel".
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionMainToRecord(@NonNull CelebrityModel selectedModel) {
      if (selectedModel == null) {
        throw new IllegalArgumentException("Argument \"selectedModel\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("selectedModel", selectedModel);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionMainToRecord setSelectedModel(@NonNull CelebrityModel selectedModel) {
      if (selectedModel == null) {
        throw new IllegalArgumentException("Argument \"selectedModel\" is marked as non-null but was passed a null value.");
      }
      // Replaces the model on this same instance and returns it for chaining, which changes this
      // instance's equals and hashCode.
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
        // The writer is picked from the declared type of CelebrityModel: Parcelable first, then
        // Serializable, which covers enums. Any other type throws when the arguments are read.
        if (Parcelable.class.isAssignableFrom(CelebrityModel.class) || selectedModel == null) {
          __outBundle.putParcelable("selectedModel", Parcelable.class.cast(selectedModel));
        } else if (Serializable.class.isAssignableFrom(CelebrityModel.class)) {
          __outBundle.putSerializable("selectedModel", Serializable.class.cast(selectedModel));
        } else {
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
      ActionMainToRecord that = (ActionMainToRecord) object;
      // Equality requires matching key presence, equal models (null equal to null) and the same
      // action id.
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
      // For a model hash h and an action id a, the result is 31*(31+h)+a.
      result = 31 * result + (getSelectedModel() != null ? getSelectedModel().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionMainToRecord(actionId=" + getActionId() + "){"
          + "selectedModel=" + getSelectedModel()
          + "}";
    }

    @Override
    public int getActionId() {
      // This resource id of the navigation action takes part in equals, hashCode and toString.
      return R.id.action_main_to_record;
    }
  }
}
