/*
 * Reads the record destination's Bundle back into a typed argument holder whose only entry is the
 * chosen CelebrityModel. fromBundle is the only way to build one. It rejects a missing or null
 * selectedModel, so the getter never returns null.
 */
package com.almefen.changer.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;
import com.almefen.changer.models.CelebrityModel;
import java.io.Serializable;
import java.lang.IllegalArgumentException;
import java.lang.Object;
import java.lang.SuppressWarnings;
import java.lang.UnsupportedOperationException;
import java.util.HashMap;

/**
 * Typed view of the one required argument, selectedModel, that this destination receives.
 */
public class RecordFragmentVFArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private RecordFragmentVFArgs() {
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static RecordFragmentVFArgs fromBundle(@NonNull Bundle bundle) {
    RecordFragmentVFArgs __result = new RecordFragmentVFArgs();
    // Sets the app's class loader so that the Bundle can rebuild the CelebrityModel it carries.
    bundle.setClassLoader(RecordFragmentVFArgs.class.getClassLoader());
    if (bundle.containsKey("selectedModel")) {
      CelebrityModel selectedModel;
      // A check on the declared type alone; if CelebrityModel were neither Parcelable nor
      // Serializable, every call would throw.
      if (Parcelable.class.isAssignableFrom(CelebrityModel.class) || Serializable.class.isAssignableFrom(CelebrityModel.class)) {
        selectedModel = (CelebrityModel) bundle.get("selectedModel");
      } else {
        throw new UnsupportedOperationException(CelebrityModel.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      if (selectedModel == null) {
        throw new IllegalArgumentException("Argument \"selectedModel\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("selectedModel", selectedModel);
    } else {
      // A required argument with no default: reaching the record screen without a model fails
      // here.
      throw new IllegalArgumentException("Required argument \"selectedModel\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings({"unchecked","GetterOnBuilder"})
  @NonNull
  public CelebrityModel getSelectedModel() {
    // Unchecked cast from the raw map; only fromBundle writes this key, always with a
    // CelebrityModel.
    return (CelebrityModel) arguments.get("selectedModel");
  }
}
