/*
 * Inflates or wraps the item_promise layout and holds its detail, emoji and title text views under
 * a LinearLayout root. bind is the single point where the views are looked up and checked, and the
 * inflate overloads only produce a root view and hand it to bind.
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

public final class ItemPromiseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextView emoji;

  @NonNull
  public final TextView title;

  private ItemPromiseBinding(@NonNull LinearLayout rootView, @NonNull TextView detail,
      @NonNull TextView emoji, @NonNull TextView title) {
    this.rootView = rootView;
    this.detail = detail;
    this.emoji = emoji;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPromiseBinding inflate(@NonNull LayoutInflater inflater) {
    // The row is built without a parent, so the inflater cannot resolve the root's layout params,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPromiseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_promise, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPromiseBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.detail;
      // The lookup searches the views below rootView and does not match rootView itself. If
      // rootView is not a ViewGroup, every lookup returns null and the first id, detail, is
      // reported.
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.emoji;
      TextView emoji = ViewBindings.findChildViewById(rootView, id);
      if (emoji == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // All three children exist at this point. The cast still requires the root to be a
      // LinearLayout, or it throws a ClassCastException.
      return new ItemPromiseBinding((LinearLayout) rootView, detail, emoji, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
