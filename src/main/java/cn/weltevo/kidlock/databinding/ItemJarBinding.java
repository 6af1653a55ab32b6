/*
 * Inflates or wraps the item_jar layout, whose root is a MaterialCardView holding a progress bar,
 * two text rows, a name and a LinearLayout of icons. Inflation and wrapping both go through bind,
 * so a holder exists only when every required child was found and the root has the expected class.
 * Callers fill the public fields and place the card through getRoot.
 */
package cn.weltevo.kidlock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.weltevo.kidlock.R;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ItemJarBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearProgressIndicator bar;

  @NonNull
  public final TextView hint;

  @NonNull
  public final LinearLayout icons;

  @NonNull
  public final TextView left;

  @NonNull
  public final TextView name;

  private ItemJarBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearProgressIndicator bar, @NonNull TextView hint, @NonNull LinearLayout icons,
      @NonNull TextView left, @NonNull TextView name) {
    this.rootView = rootView;
    this.bar = bar;
    this.hint = hint;
    this.icons = icons;
    this.left = left;
    this.name = name;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemJarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemJarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent but attaching by hand keeps one bind path for both cases. The
    // root still picks up layout params from the parent when a parent is given.
    View root = inflater.inflate(R.layout.item_jar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemJarBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.bar;
      // findChildViewById is generic, so the result is cast on this assignment. A child with this
      // id but a different class throws a ClassCastException instead of jumping to the missing-id
      // report.
      LinearProgressIndicator bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      // Checks run in the order bar, hint, icons, left, name. If hint and left are both absent,
      // the exception names only hint, because the block is left at the first gap.
      id = R.id.icons;
      LinearLayout icons = ViewBindings.findChildViewById(rootView, id);
      if (icons == null) {
        break missingId;
      }

      id = R.id.left;
      TextView left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The root is cast only after all five children are found. A layout whose root is not a
      // MaterialCardView therefore fails here with a ClassCastException, not with the missing-id
      // message.
      return new ItemJarBinding((MaterialCardView) rootView, bar, hint, icons, left, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
