/*
 * Builds the navigation action that leaves the permissions screen, carrying one CelebrityModel.
 * actionToRecord wraps the model, and getArguments writes it under "selectedModel", the key the
 * Args classes here read back. getActionId names the action that the NavController looks up in its
 * graph.
 */
package com.almefen.changer.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;
import com.almefen.changer.R;
import com.almefen.changer.models.CelebrityModel;
import java.io.Serializable;
import java.lang.IllegalArgumentException;
import java.lang.Override;
import java.lang.SuppressWarnings;
import java.lang.UnsupportedOperationException;
import java.util.HashMap;

/**
 * Entry point for the navigation action that leaves the permissions screen.
 */
public class PermissionsFragmentDirections {
  private PermissionsFragmentDirections() {
  }

  @NonNull
  public static ActionToRecord actionToRecord(@NonNull CelebrityModel selectedModel) {
    return new ActionToRecord(selectedModel);
  }

  public static class ActionToRecord implements NavDirections {
    /**
     * Holds the model under "selectedModel" until getArguments serialises it into a Bundle.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionToRecord(@NonNull CelebrityModel selectedModel) {
      // Rejects null at construction, so the map always holds a non-null model.
      if (selectedModel == null) {
        throw new IllegalArgumentException("Argument \"selectedModel\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("selectedModel", selectedModel);
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      // Only absent if the constructor never ran to completion, so in practice the model is always
      // written.
      if (arguments.containsKey("selectedModel")) {
        CelebrityModel selectedModel = (CelebrityModel) arguments.get("selectedModel");
        // Parcelable is tried first. The value-is-null test lets a null model go in as a
        // Parcelable without a cast failure.
        if (Parcelable.class.isAssignableFrom(CelebrityModel.class) || selectedModel == null) {
          __outBundle.putParcelable("selectedModel", Parcelable.class.cast(selectedModel));
        } else if (Serializable.class.isAssignableFrom(CelebrityModel.class)) {
          // The fallback for a type that is only Serializable. A type that is neither makes
          // getArguments throw.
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
    public int getActionId() {
      // The NavController resolves this id against the current destination's actions to find where
      // to go.
      return R.id.action_to_record;
    }
  }
}
